/*
 * Static helpers shared by the preference classes. Some build colored or tab-aligned summary text,
 * and one checks a value against a regex and colors the part that fails. Others check or request
 * storage and Bluetooth permissions. The rest expand a numeric format template and convert
 * SharedPreferences to and from a simple XML form. getXmlByPreferences writes the same <map>
 * element layout that setPreferencesByXml reads back, so the two can round-trip int, long, boolean
 * and string entries.
 */
package cz.calnora.preference;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TabStopSpan;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PreferenceHelper {

    /**
     * Returns the input unchanged when regex or input is null, or when the whole input matches.
     * Otherwise it returns a copy with the failing part colored.
     */
    public static CharSequence checkValue(CharSequence input, String regex) {
        if (regex != null && input != null) {
            CharSequence inputStr = input;
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(inputStr);
            if (!matcher.matches()) {
                SpannableStringBuilder sb = new SpannableStringBuilder();
                CharSequence red = new SpannableString(input);

                SpannableString s;
                int start = 0;
                int end = input.length();
                // After a failed full match, lookingAt tries a match anchored at the start; if a prefix matches,
                // only the text after it is coloured, e.g. "12ab" against "\d+" colours "ab".
                if (matcher.lookingAt())
                    start = matcher.end();
                // An empty non-matching input has nothing to color, so a single "•" is shown and
                // colored over its one character.
                if (input.length() == 0) {
                    s = new SpannableString("•");
                    end = 1;
                } else
                    s = new SpannableString(red);

                // Uses the same color constant as getRedText. The span runs from the end of any
                // matching prefix to the end of the text.
                s.setSpan(new ForegroundColorSpan(-769226), start, end, 0);
                sb.append(s);
                return sb;
            }
        }
        return input;
    }

    /**
     * Colors the whole input with the warning color and returns it as a new
     * SpannableStringBuilder.
     */
    public static CharSequence getRedText(CharSequence input) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        CharSequence red = new SpannableString(input);
        SpannableString s = new SpannableString(red);

        s.setSpan(new ForegroundColorSpan(-769226), 0, input.length(), 0);
        sb.append(s);

        return sb;
    }

    public static SpannableString createFormattedText(Context context, String sTabText, int color) {
        // make a space based on density
        float pointsDensity = (context.getResources().getDisplayMetrics().densityDpi / 160.0F);
        int tabWidth = (int) (80 * pointsDensity);
        SpannableString spannableTabText = new SpannableString( sTabText );
        spannableTabText.setSpan( new ForegroundColorSpan( color ), 0, spannableTabText.length(), 0 );
        // The tab stop lets a "\t" in sTabText line up the text after it at the same offset in
        // every summary.
        spannableTabText.setSpan( new TabStopSpan.Standard (tabWidth), 0, spannableTabText.length(), 0);
        return spannableTabText;
    }

    /**
     * Returns true only when access is already granted. Otherwise it starts a request, whose
     * result arrives later under REQUEST_CODE, and returns false.
     */
    public static boolean isStoragePermissionsGranted(Activity context, int REQUEST_CODE)
    {
        // From API 33, all-files access is checked and this app's settings page is opened through
        // startActivityForResult. Below 33, the WRITE_EXTERNAL_STORAGE runtime permission is
        // requested.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:"+context.getPackageName()));
                context.startActivityForResult(intent, REQUEST_CODE);
            } else {
                return true;
            }
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
        } else {
            return true;
        }
        return false;
    }

    /**
     * From API 31 both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted. If either is missing,
     * both are requested and false is returned. Older versions always return true.
     */
    public static boolean isBluetoothPermissionsGranted(Activity activity, int REQUEST_CODE)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                (ContextCompat.checkSelfPermission(activity,Manifest.permission.BLUETOOTH_SCAN)!=PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(activity,Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED ) )
        {
            ActivityCompat.requestPermissions(activity,new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
                }, REQUEST_CODE
            );
            return false;
        }
        return true;
    }

    /**
     * Scans xref for conversions so that String.format gets one argument per conversion, in order.
     * "%t" adds the current time in milliseconds and "%d" adds val parsed as an int. Flag and
     * width characters ("-" and digits) after "%" are skipped. For example, "INV%05d" with val
     * "42" gives "INV00042". Any parse or format exception is printed and null is returned.
     */
    public static String getFormattedNumber(String xref, String val)  {
        String xrefExpanded = null;
        try {
            long date = System.currentTimeMillis();
            List<Object> list = new ArrayList<Object>();
            boolean jePercento = false;
            for (int i = 0; i < xref.length(); i++) {
                char c = xref.charAt(i);
                if (c == '%') jePercento = true;
                else if (jePercento && c == 't') {
                    list.add(date);
                    jePercento = false;
                }
                else if (jePercento && c == 'd') {
                    list.add(Integer.parseInt(val));
                    jePercento = false;
                }
                else if (jePercento && "-0123456789".indexOf(c) != -1)
                    continue;
                else
                    jePercento = false;
            }
            // The time value is read once before the loop, so every %t in one template shows the
            // same instant.
            xrefExpanded = String.format(xref, list.toArray());
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return xrefExpanded;
    }

    /**
     * Writes each entry as an element named after its type, inside a root <map>. Ints, longs and
     * booleans go in a "value" attribute. Strings go in text content. Values of any other type are
     * skipped. Returns null if building or transforming fails.
     */
    public static String getXmlByPreferences(SharedPreferences pref){
        String xmlString = null;
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            //have the object build the document
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            //creates an instance of the Document class to build the DOM tree
            Document document = documentBuilder.newDocument();
            //creates the root element to the XML tree
            Element map =  document.createElement("map");
            Node rootElement = document.appendChild(map);
            Map<String,?> allEntries = pref.getAll();
            for (String key : allEntries.keySet()) {
                Object value = allEntries.get(key);
                if(value instanceof Integer) {
                    int val_int = (int) value;
                    Element intTag =  document.createElement("int");
                    intTag.setAttribute("name",key);
                    intTag.setAttribute("value",""+val_int);
                    rootElement.appendChild(intTag);
                } else
                if(value instanceof Long) {
                    long val_long = (long) value;
                    Element intTag =  document.createElement("long");
                    intTag.setAttribute("name",key);
                    intTag.setAttribute("value",""+val_long);
                    rootElement.appendChild(intTag);
                } else
                if(value instanceof Boolean) {
                    boolean val_bool = (boolean) value;
                    Element intTag =  document.createElement("boolean");
                    intTag.setAttribute("name",key);
                    intTag.setAttribute("value",""+val_bool);
                    rootElement.appendChild(intTag);
                } else
                if(value instanceof String) {
                    String val_str = (String) value;
                    Element intTag =  document.createElement("string");
                    intTag.setAttribute("name",key);
                    intTag.appendChild(document.createTextNode(val_str));
                    rootElement.appendChild(intTag);
                }
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Indentation adds whitespace text nodes between elements. setPreferencesByXml skips
            // them because their node name matches no case.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            //collect the output in a string
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            DOMSource source = new DOMSource(document);
            transformer.transform(source, result);
            xmlString = writer.getBuffer().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmlString;
    }

    /**
     * Adds the entries from xmlRecord to the existing preferences. Keys absent from the XML are
     * kept, not removed.
     */
    public static void setPreferencesByXml(SharedPreferences pref, String xmlRecord)
    {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // refuse DOCTYPE declarations where the parser supports it
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            // Expects the <map> element to be the document's first child and casts it directly.
            Element map = (Element) factory.newDocumentBuilder().parse(new InputSource(new StringReader(xmlRecord))).getFirstChild();
            NodeList para = map.getChildNodes();
            SharedPreferences.Editor ed = pref.edit();
            for (int i = 0; i < para.getLength(); i++) {
                Node xmlNode = para.item(i);
                int type = -1;
                // Maps the element name to a type code. Any other node, such as indentation text,
                // keeps -1 and is ignored.
                switch(xmlNode.getNodeName())
                {
                    case "int":
                        type = 0;
                        break;
                    case "long":
                        type = 1;
                        break;
                    case "boolean":
                        type = 2;
                        break;
                    case "string":
                        type = 3;
                        break;
                }
                switch(type)
                {
                    case 0:
                        ed.putInt(xmlNode.getAttributes().getNamedItem("name").getNodeValue(), Integer.parseInt(xmlNode.getAttributes().getNamedItem("value").getNodeValue()));
                        break;
                    case 1:
                        ed.putLong(xmlNode.getAttributes().getNamedItem("name").getNodeValue(), Long.parseLong(xmlNode.getAttributes().getNamedItem("value").getNodeValue()));
                        break;
                    case 2:
                        ed.putBoolean(xmlNode.getAttributes().getNamedItem("name").getNodeValue(), Boolean.parseBoolean(xmlNode.getAttributes().getNamedItem("value").getNodeValue()));
                        break;
                    case 3:
                        // A string element with no text child, as written for an empty string, is
                        // stored as "".
                        ed.putString(xmlNode.getAttributes().getNamedItem("name").getNodeValue(), xmlNode.getFirstChild()!=null?xmlNode.getFirstChild().getNodeValue():"");
                        break;
                }
            }
            // The editor is applied once, after all entries. An exception partway through means
            // none of the parsed values are written.
            ed.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
