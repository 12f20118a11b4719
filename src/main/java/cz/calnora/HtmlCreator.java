/*
 * Builds a standalone HTML page from an ordered list of receipt parts, for display or PDF output.
 * createDocument walks the list in order: bitmaps are embedded inline as base64 images, strings
 * prefixed "QR: " are drawn as QR code images first, and all other strings become escaped
 * monospace bold text. The width and height arguments do not change the output.
 */
package cz.calnora;

import android.graphics.Bitmap;
import android.util.Base64;

import cz.calnora.eet.babisjevul.ReceiptHelper;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Metody pro vytvoreni HTML dokumentu zobrazitelneho v prohlizeci nebo formou PDF
 */

public class HtmlCreator {

    /**
     * Vytvori HTML dokument pro zobrazovani nebo tisk
     * @param printObjects Soupis objektu (Bitmap/String, QR kod jako text zacinajici "QR: ")
     * @param width sirka (nevyuzita)
     * @param height vyska (nevyuzita)
     * @return HTML text dokumentu
     */
    public String createDocument(List<Object> printObjects, int width, int height) {
        StringBuffer sb = new StringBuffer();

        sb.append("<!doctype html>\n");
        sb.append("<html>\n");
        sb.append("<head>\n");
        sb.append("<meta charset=\"UTF-8\">\n");
        sb.append("<title>Doklad</title>");
        sb.append("</head>\n");
        sb.append("<body>\n");

        try {
            for (Object object : printObjects) {
                if (object instanceof Bitmap) {
                    addImage(sb, (Bitmap) object, width);
                } else if (object instanceof String) {
                    String text = (String) object;
                    //Je to QR ?
                    if (text.startsWith("QR: ")) addQr(sb, text.substring(4).replace("\n",""), width);
                    else addText(sb, text, 3);
                } else {
                    // An unsupported object ends the loop. The exception is caught below, so the
                    // returned HTML keeps the parts added so far but lacks the closing body and
                    // html tags.
                    throw new Exception("Not supported data format...");
                }
            }
            sb.append("</body>\n");
            sb.append("</html>\n");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    private void addText(StringBuffer sb, String text, int size) {
        // & must be escaped first; otherwise the & inside the &lt; and &gt; entities added next
        // would be escaped again.
        text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // Spaces become &nbsp; so runs of spaces keep receipt columns aligned in the monospace
        // font. The inserted <br/> tags contain no spaces, so this order leaves them intact.
        text = text.replaceAll("\\n", "<br/>\n").replaceAll(" ","&nbsp;");
        sb.append("\n");
        sb.append("<font size=\"").append(size).append("\"px face=\"Courier New\">");
        sb.append("<b>\n");
        sb.append(text);
        sb.append("\n");
        sb.append("</b>");
        sb.append("</font>\n");
    }

    private void addImage(StringBuffer sb, Bitmap bitmap, int width) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The image is embedded inline, so the page needs no separate files. Its width and height
        // attributes come from the bitmap's pixel size.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] ba = baos.toByteArray();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        sb.append("\n");
        sb.append("<img width=\"").append(w).append("\" height=\"").append(h).append("\" src=\"data:image/gif;base64,\n");
        // Base64.DEFAULT wraps the output into lines; trim removes only the trailing line break.
        sb.append(Base64.encodeToString(ba, Base64.DEFAULT).trim());
        sb.append("\" />\n");
    }

    private void addQr(StringBuffer sb, String text, int width) {
        // The QR bitmap is requested with 288 as its size argument.
        Bitmap qr = ReceiptHelper.encodeAsQrBitmap(text.replace("\n",""), 288);
        addImage(sb, qr, width);
    }
}
