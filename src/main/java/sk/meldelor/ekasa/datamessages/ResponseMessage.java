/*
 * Holds one eKasa server reply. The caller sets the HTTP status, the error message and the raw
 * text. parseXml extracts the receipt id, the error, the validation details and the signature
 * parts, and checkSignature verifies the raw text against those parts. Because checkSignature
 * needs both, parseXml and the setters must be given the same reply before it runs. Parsing makes
 * one pass through the document and keeps only the elements it recognises by local name.
 */
package sk.meldelor.ekasa.datamessages;

import android.util.Base64;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sk.meldelor.ekasa.EkasaException;

/**
 * Reply of the eKasa server: the HTTP status, the receipt id of a registered receipt, or the
 * eKasa error (Error element with its Code) or SOAP fault with its validation details. The reply
 * is signed by the server like a data message: the Body is digested as sent and the SignedInfo is
 * signed with the key of the certificate in the BinarySecurityToken.
 */
public class ResponseMessage {
    /**
     * These are set by the caller from the HTTP exchange, not by parseXml.
     */
    private int responseCode;
    private String responseErrorMessage;
    private String responseData;

    private String receiptId;
    private String ekasaErrorCode;
    private String text;
    private List<String> validationErrors = new ArrayList<>();

    /**
     * Signature parts, filled by parseXml and read only by checkSignature.
     */
    private String bodyId;
    private String referenceUri;
    private String digestValue;
    private String signatureValue;
    private String securityToken;

    public void parseXml(String xml) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Namespace awareness makes getName return local names, so "soap:Body" and "Body" both
        // match the cases below.
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(xml));
        boolean inDetail = false;
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (xpp.getName()) {
                    case "Body":
                        // The attribute is found by local name whatever its prefix.
                        // getAttributeValue("", "Id") would miss an Id attribute that has a
                        // namespace prefix.
                        bodyId = getAttributeByName(xpp, "Id");
                        break;
                    case "Receipt":
                        receiptId = xpp.getAttributeValue("", "ReceiptId");
                        break;
                    case "Error":
                        ekasaErrorCode = xpp.getAttributeValue("", "Code");
                        // nextText leaves the parser on the end tag and throws if the element has
                        // child elements. The Error text wins over a later Text element.
                        text = xpp.nextText();
                        break;
                    case "Text":
                        if (text == null) {
                            text = xpp.nextText();
                        }
                        break;
                    case "Detail":
                        inDetail = true;
                        break;
                    case "Reference":
                        // Only the first Reference is kept; it is the one compared with the Body
                        // id.
                        if (referenceUri == null) {
                            referenceUri = xpp.getAttributeValue("", "URI");
                        }
                        break;
                    case "DigestValue":
                        digestValue = xpp.nextText();
                        break;
                    case "SignatureValue":
                        signatureValue = xpp.nextText();
                        break;
                    case "BinarySecurityToken":
                        securityToken = xpp.nextText();
                        break;
                }
            } else if (eventType == XmlPullParser.TEXT && inDetail) {
                // each text of the fault detail is one validation error
                if (!xpp.getText().trim().isEmpty()) {
                    validationErrors.add(xpp.getText().trim());
                }
            } else if (eventType == XmlPullParser.END_TAG && "Detail".equals(xpp.getName())) {
                inDetail = false;
            }
            eventType = xpp.next();
        }
    }

    private static String getAttributeByName(XmlPullParser xpp, String name) {
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            if (name.equals(xpp.getAttributeName(i))) {
                return xpp.getAttributeValue(i);
            }
        }
        return null;
    }

    /**
     * Returns the element with the given local name as it is written in the reply.
     */
    private static String getElementText(String xml, String localName) {
        // The group captures the prefix, so the closing tag must use the same one. [\s>] after the
        // name keeps "Body" from matching a longer name, and DOTALL with the lazy .*? takes the
        // element up to its first closing tag. For "<s:Body Id=\"b\">x</s:Body>" the whole string
        // is returned.
        Matcher m = Pattern.compile("<((?:[\\w.-]+:)?)" + localName + "[\\s>].*?</\\1" + localName + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group() : null;
    }

    /**
     * Checks the server's signature of a reply with status 200, the one the register stores as
     * received. Other replies carry no receipt and are not checked.
     */
    public void checkSignature() throws EkasaException {
        if (responseCode != 200) {
            return;
        }
        if (responseData == null || signatureValue == null || digestValue == null || securityToken == null) {
            throw new EkasaException("Odpoveď eKasa nie je podpísaná.");
        }
        try {
            String signedInfo = getElementText(responseData, "SignedInfo");
            String body = getElementText(responseData, "Body");
            // The signature counts only if its Reference points at this Body; e.g. Id "b" needs
            // URI "#b".
            if (signedInfo == null || body == null || bodyId == null || !("#" + bodyId).equals(referenceUri)) {
                throw new EkasaException("Podpis odpovede eKasa sa nevzťahuje na jej telo.");
            }

            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // The digest covers the raw body text as UTF-8 and is Base64-encoded without line
            // breaks. The expected value is trimmed because the element text may carry whitespace.
            String digest = Base64.encodeToString(sha256.digest(body.getBytes("UTF-8")), Base64.NO_WRAP);
            if (!digest.equals(digestValue.trim())) {
                throw new EkasaException("Telo odpovede eKasa nezodpovedá podpisu.");
            }

            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.decode(securityToken, Base64.DEFAULT)));
            // Throws for a certificate outside its validity period at the device's current time;
            // the catch below wraps that exception.
            cert.checkValidity();
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(cert.getPublicKey());
            // The signed bytes are the SignedInfo element exactly as it appears in the reply text.
            signature.update(signedInfo.getBytes("UTF-8"));
            if (!signature.verify(Base64.decode(signatureValue, Base64.DEFAULT))) {
                throw new EkasaException("Neplatný podpis odpovede eKasa.");
            }
        } catch (EkasaException e) {
            // The method's own exceptions pass through unchanged, so their message is not wrapped
            // a second time.
            throw e;
        } catch (Exception e) {
            throw new EkasaException("Podpis odpovede eKasa nie je možné overiť: " + e.getMessage(), e);
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseErrorMessage() {
        return responseErrorMessage;
    }

    public void setResponseErrorMessage(String responseErrorMessage) {
        this.responseErrorMessage = responseErrorMessage;
    }

    public String getResponseData() {
        return responseData;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }

    public String getEkasaErrorCode() {
        return ekasaErrorCode;
    }

    public String getText() {
        return text;
    }

    public List<String> getValidationErrors() {
        // Filled by parseXml with each non-empty trimmed text inside Detail.
        return validationErrors;
    }
}
