// Stand-in for the eKasa server of the Slovak financial administration (the SOAP registration service behind
// https://[i]ekasa.financnasprava.sk/mdu/soap/services/v2); not vendor code. It listens on 127.0.0.1:443 with
// the TLS key it is given, takes the registration requests of receipts and locations, checks them as the
// server does (the WS-Security signature of the Body with the certificate sent in the request, the
// certificate's validity and its DIC and cash register code against the data, the PKP and OKP) and answers
// a new receipt id in a reply signed with its own key pair made at start, or a SOAP fault with the eKasa error.
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EkasaServer {
    public static final String PATH = "/mdu/soap/services/v2";
    private static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
    private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String EKASA = "http://financnasprava.sk/ekasa/schema/v2";

    private final KeyStore tls;
    private final char[] tlsPassword;
    private PrivateKey signKey;
    private X509Certificate signCert;
    private HttpsServer server;
    private java.net.ServerSocket line;
    // OKP of a registered receipt (or Uuid of a location) -> its receipt id, in the order registered
    private final Map<String, String> registered = new LinkedHashMap<>();

    public EkasaServer(KeyStore tls, char[] tlsPassword) {
        this.tls = tls;
        this.tlsPassword = tlsPassword;
    }

    public synchronized void start() throws Exception {
        if (server != null) return;
        closeLine();
        if (signKey == null) {
            char[] pw = "ekasa-server".toCharArray();
            KeyStore ks = newKeyStore("CN=eKasa, O=Financna sprava SR", 3650, pw);
            String alias = ks.aliases().nextElement();
            signKey = (PrivateKey) ks.getKey(alias, pw);
            signCert = (X509Certificate) ks.getCertificate(alias);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(tls, tlsPassword);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 443);
        // another register's run on this machine may hold the port for a while
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpsServer.create(address, 0);
            } catch (java.net.BindException e) {
                if (tries == 240) throw e;
                Thread.sleep(500);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext(PATH, exchange -> {
            int status = 200;
            String reply;
            try {
                reply = register(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            } catch (Refusal r) {
                status = 500;
                reply = fault(r);
            } catch (Exception e) {
                status = 500;
                reply = fault(new Refusal("-3", "Správa nie je platná: " + e));
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
    }

    /**
     * Takes the server offline, e.g. to test the register offline: the port stays held (so no other run on
     * this machine answers in its place) but every connection is dropped, as on a line that is down.
     * start() runs it again with the same keys; close() frees the port.
     */
    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
        try {
            line = new java.net.ServerSocket(443, 50, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
            java.net.ServerSocket held = line;
            Thread t = new Thread(() -> {
                while (!held.isClosed()) {
                    try {
                        held.accept().close();
                    } catch (Exception ignored) {
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        } catch (Exception e) {
            line = null;
        }
    }

    /** Stops the server and frees its port. */
    public synchronized void close() {
        stop();
        closeLine();
    }

    private void closeLine() {
        try {
            if (line != null) line.close();
        } catch (Exception ignored) {
        }
        line = null;
    }

    /** The receipt ids issued so far, oldest first. */
    public synchronized List<String> receiptIds() {
        return new ArrayList<>(registered.values());
    }

    private String register(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Element body = first(doc.getDocumentElement(), SOAP, "Body");
        String bodyText = elementText(xml, "Body");
        String signedInfo = elementText(xml, "SignedInfo");
        Element token = first(doc.getDocumentElement(), WSSE, "BinarySecurityToken");
        if (body == null || bodyText == null || signedInfo == null || token == null) {
            throw new Refusal("-2", "Správa nie je podpísaná.");
        }

        X509Certificate cert;
        try {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(token.getTextContent())));
            cert.checkValidity();
        } catch (Exception e) {
            throw new Refusal("-4", "Certifikát autentifikačných údajov nie je platný: " + e.getMessage());
        }
        Element reference = first(doc.getDocumentElement(), "http://www.w3.org/2000/09/xmldsig#", "Reference");
        String digest = text(doc.getDocumentElement(), "http://www.w3.org/2000/09/xmldsig#", "DigestValue");
        String signatureValue = text(doc.getDocumentElement(), "http://www.w3.org/2000/09/xmldsig#", "SignatureValue");
        // The digest is checked against the Body exactly as it was written in the message. XML
        // Signature verification would first apply the exclusive canonicalization named in the
        // Transform, so a Body whose bytes differ only in ways canonicalization removes fails
        // here.
        if (reference == null || !("#" + body.getAttributeNS(WSU, "Id")).equals(reference.getAttribute("URI"))
                || digest == null || !digest.equals(sha256(bodyText))) {
            throw new Refusal("-2", "Podpis sa nevzťahuje na telo správy.");
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cert.getPublicKey());
        // The signature is checked over the raw SignedInfo text as written. The canonicalization
        // that XML Signature applies to SignedInfo before verifying it is not applied here.
        verifier.update(signedInfo.getBytes(StandardCharsets.UTF_8));
        if (signatureValue == null || !verifier.verify(Base64.getMimeDecoder().decode(signatureValue))) {
            throw new Refusal("-2", "Neplatný podpis správy.");
        }

        Element request = firstChild(body);
        boolean receipt = request != null && "RegisterReceiptRequest".equals(request.getLocalName());
        if (request == null || !receipt && !"RegisterLocationRequest".equals(request.getLocalName())) {
            throw new Refusal("-3", "Neznáma požiadavka.");
        }
        Element header = first(request, EKASA, "Header");
        Element data = first(request, EKASA, receipt ? "ReceiptData" : "LocationData");
        List<String> errors = new ArrayList<>();
        if (header == null || data == null) {
            throw new Refusal("-3", "Chýba hlavička alebo údaje požiadavky.");
        }
        for (String name : new String[]{"Uuid", "RequestDate", "SendingCount", "SwId"}) {
            if (header.getAttribute(name).isEmpty()) errors.add("Chýba atribút Header/@" + name + ".");
        }
        String subject = cert.getSubjectX500Principal().getName();
        if (!subject.contains("CN=VATSK-" + data.getAttribute("Dic") + ",")
                && !subject.endsWith("CN=VATSK-" + data.getAttribute("Dic"))) {
            errors.add("DIČ " + data.getAttribute("Dic") + " nezodpovedá certifikátu.");
        }
        if (!subject.contains("OU=" + data.getAttribute("CashRegisterCode") + ",")
                && !subject.endsWith("OU=" + data.getAttribute("CashRegisterCode"))) {
            errors.add("Kód pokladnice " + data.getAttribute("CashRegisterCode") + " nezodpovedá certifikátu.");
        }
        if (data.getAttribute("CreateDate").isEmpty()) errors.add("Chýba atribút CreateDate.");

        String key;
        if (receipt) {
            String type = data.getAttribute("ReceiptType");
            if (!type.matches("PD|ND|VK|VY|UF")) errors.add("Neplatný typ dokladu: " + type);
            if (data.getAttribute("Amount").isEmpty()) errors.add("Chýba atribút Amount.");
            String pkp = text(request, EKASA, "PKP");
            String okp = text(request, EKASA, "OKP");
            Signature pkpVerifier = Signature.getInstance("SHA256withRSA");
            pkpVerifier.initVerify(cert.getPublicKey());
            pkpVerifier.update((attr(data, "Dic") + "|" + attr(data, "CashRegisterCode") + "|" + attr(data, "ReceiptType") + "|"
                    + attr(data, "ReceiptNumber") + "|" + attr(data, "CreateDate") + "|" + attr(data, "Amount")).getBytes(StandardCharsets.UTF_8));
            if (pkp == null || !pkpVerifier.verify(Base64.getMimeDecoder().decode(pkp))) {
                errors.add("PKP nezodpovedá údajom dokladu.");
            } else if (!okpOf(pkp).equals(okp)) {
                errors.add("OKP nezodpovedá PKP.");
            }
            key = okp;
        } else {
            if (first(data, EKASA, "Location") == null || firstChild(first(data, EKASA, "Location")) == null) {
                errors.add("Chýba miesto predaja.");
            }
            key = header.getAttribute("Uuid");
        }
        if (!errors.isEmpty()) {
            Refusal r = new Refusal("-3", "Požiadavka obsahuje chyby.");
            r.details.addAll(errors);
            throw r;
        }

        String receiptId;
        synchronized (this) {
            receiptId = registered.get(key);
            if (receiptId == null) {
                receiptId = "O-" + UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
                registered.put(key, receiptId);
            }
        }
        String processDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).format(new Date());
        String name = receipt ? "RegisterReceiptResponse" : "RegisterLocationResponse";
        return signed("<ekasa:" + name + " xmlns:ekasa=\"" + EKASA + "\">"
                + "<ekasa:Header ProcessDate=\"" + processDate + "\" Uuid=\"" + header.getAttribute("Uuid") + "\"/>"
                + (receipt ? "<ekasa:Receipt ReceiptId=\"" + receiptId + "\"/>" : "")
                + "</ekasa:" + name + ">");
    }

    /** The reply envelope: the Body digested as sent, the SignedInfo signed with the server's key. */
    private String signed(String content) throws Exception {
        String bodyId = "id-" + UUID.randomUUID();
        String body = "<soap:Body xmlns:soap=\"" + SOAP + "\" xmlns:wsu=\"" + WSU + "\" wsu:Id=\"" + bodyId + "\">" + content + "</soap:Body>";
        String signedInfo = "<ds:SignedInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">"
                + "<ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"/>"
                + "<ds:SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"/>"
                + "<ds:Reference URI=\"#" + bodyId + "\"><ds:Transforms><ds:Transform Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"/></ds:Transforms>"
                + "<ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>"
                + "<ds:DigestValue>" + sha256(body) + "</ds:DigestValue></ds:Reference></ds:SignedInfo>";
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(signKey);
        signer.update(signedInfo.getBytes(StandardCharsets.UTF_8));
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<soap:Envelope xmlns:soap=\"" + SOAP + "\">"
                + "<soap:Header><wsse:Security xmlns:wsse=\"" + WSSE + "\" xmlns:wsu=\"" + WSU + "\">"
                + "<wsse:BinarySecurityToken EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\""
                + " ValueType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3\">"
                + Base64.getEncoder().encodeToString(signCert.getEncoded()) + "</wsse:BinarySecurityToken>"
                + "<ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">" + signedInfo
                + "<ds:SignatureValue>" + Base64.getEncoder().encodeToString(signer.sign()) + "</ds:SignatureValue></ds:Signature>"
                + "</wsse:Security></soap:Header>" + body + "</soap:Envelope>";
    }

    private static String fault(Refusal r) {
        StringBuilder details = new StringBuilder();
        for (String d : r.details) details.append("<ekasa:Message>").append(escape(d)).append("</ekasa:Message>");
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body><soap:Fault>"
                + "<soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code>"
                + "<soap:Reason><soap:Text xml:lang=\"sk\">" + escape(r.getMessage()) + "</soap:Text></soap:Reason>"
                + "<soap:Detail><ekasa:Error xmlns:ekasa=\"" + EKASA + "\" Code=\"" + r.code + "\">" + escape(r.getMessage()) + "</ekasa:Error>"
                + (details.length() > 0 ? "<ekasa:Messages xmlns:ekasa=\"" + EKASA + "\">" + details + "</ekasa:Messages>" : "")
                + "</soap:Detail></soap:Fault></soap:Body></soap:Envelope>";
    }

    /**
     * A key pair with a self-signed certificate for dname, made by the JDK's keytool, in a PKCS#12 store
     * with the given password.
     */
    public static KeyStore newKeyStore(String dname, int validityDays, char[] password) throws Exception {
        File dir = Files.createTempDirectory("keytool").toFile();
        File file = new File(dir, "key.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "key",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "" + validityDays, "-dname", dname,
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", new String(password), "-keypass", new String(password))
                .redirectErrorStream(true).start();
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool: " + out);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, password);
        }
        file.delete();
        dir.delete();
        return ks;
    }

    private static String okpOf(String pkp) throws Exception {
        byte[] sha1 = MessageDigest.getInstance("SHA1").digest(Base64.getMimeDecoder().decode(pkp));
        StringBuilder hex = new StringBuilder();
        for (byte b : sha1) hex.append(String.format("%02x", b & 0xff));
        return hex.substring(0, 8) + "-" + hex.substring(8, 16) + "-" + hex.substring(16, 24) + "-" + hex.substring(24, 32) + "-" + hex.substring(32, 40);
    }

    private static String sha256(String text) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The element with the given local name exactly as written in the message. */
    private static String elementText(String xml, String localName) {
        Matcher m = Pattern.compile("<((?:[\\w.-]+:)?)" + localName + "[\\s>].*?</\\1" + localName + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group() : null;
    }

    // an attribute as the register put it into the PKP: a missing one is the text "null"
    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : "null";
    }

    private static Element first(Element root, String ns, String localName) {
        if (root == null) return null;
        NodeList list = root.getElementsByTagNameNS(ns, localName);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    private static String text(Element root, String ns, String localName) {
        Element e = first(root, ns, localName);
        return e == null ? null : e.getTextContent().trim();
    }

    private static Element firstChild(Element e) {
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static class Refusal extends Exception {
        final String code;
        final List<String> details = new ArrayList<>();

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
