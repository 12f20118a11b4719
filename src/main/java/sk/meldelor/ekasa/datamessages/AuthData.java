/*
 * Reads authentication data from an XML message and, when a keystore password is given, opens the
 * PKCS#12 keystore it carries. The constructor takes the text of the KeyStoreType, Data and
 * CertificateAlias elements. It then Base64-decodes Data, loads it with the password and reads the
 * certificate under the alias to fill the serial, validity dates and subject name, from which
 * getValue cuts two more values. Without a password every certificate-derived field stays null.
 */
package sk.meldelor.ekasa.datamessages;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AuthData {
    String data;
    String certificateAlias;
    String keyStoreType;
    BigInteger serial;
    Date dateFrom;
    Date dateUntil;
    // subject name, e.g. OU=<cash register code>,CN=VATSK-<dic> ...,C=SK
    String name;
    String dic;
    String cashRegisterCode;
    KeyStore keystore;

    public AuthData(String message, String keyStorePass) throws Exception{
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(message));
        int eventType = xpp.getEventType();
        // Elements are matched by local name only, and if an element repeats, the last one wins.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if(eventType == XmlPullParser.START_TAG) {
                switch (xpp.getName()) {
                    case "KeyStoreType":
                        keyStoreType = xpp.nextText();
                        break;
                    case "Data":
                        data = xpp.nextText();
                        break;
                    case "CertificateAlias":
                        certificateAlias = xpp.nextText();
                        break;
                }
            }
            eventType = xpp.next();
        }
        if(keyStorePass!=null) {
            // Flag 0 requests Android's default Base64 decoding.
            byte[] pkcs12bytes = Base64.decode(data, 0);
            InputStream is = new ByteArrayInputStream(pkcs12bytes);
            keystore = KeyStore.getInstance("pkcs12");
            keystore.load(is, keyStorePass.toCharArray());
            // The cast assumes the alias, taken verbatim from CertificateAlias, names an X.509
            // certificate.
            X509Certificate cert = (X509Certificate) keystore.getCertificate(certificateAlias);
            serial = cert.getSerialNumber();
            dateFrom = cert.getNotBefore();
            dateUntil = cert.getNotAfter();
            Principal principal = cert.getSubjectX500Principal();
            this.name = principal.getName();
            this.dic = getValue(this.name, "CN=VATSK-");
            this.cashRegisterCode = getValue(this.name, "OU=");
        }
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public String getData() {
        return data;
    }

    public String getCertificateAlias() {
        return certificateAlias;
    }

    public BigInteger getSerial() {
        return serial;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public Date getDateUntil() {
        return dateUntil;
    }

    public String getName() {
        return name;
    }

    public KeyStore getKeystore() {
        return keystore;
    }

    public String getDic() {
        return dic;
    }

    public String getCashRegisterCode() {
        return cashRegisterCode;
    }

    /**
     * Returns the text after pred up to the next comma or space: commas become spaces, then the
     * rest is cut at the first space. The start index comes from the field this.name, so name must
     * be that same string. Example: "OU=A1,CN=VATSK-123,C=SK" with "CN=VATSK-" leaves "123,C=SK",
     * which becomes "123 C=SK" and yields "123".
     */
    private String getValue(String name, String pred) {
        String s = name.substring(this.name.indexOf(pred)+pred.length()).replace(',',' ');
        int fs = s.indexOf((int)' ');
        if(fs>0) {
            return s.substring(0, fs);
        }
        return s;
    }
}
