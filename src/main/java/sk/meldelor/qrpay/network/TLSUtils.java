/*
 * Builds client TLS material: a PKCS#12 keystore supplies the client key and certificate, and
 * trust comes from a caller-supplied PEM CA bundle or from the default JSSE trust store.
 * createSslPairFromP12 loads the stream and delegates to createSslPairFromKeyStore, which builds
 * an SSLContext and returns its socket factory with the trust manager it used.
 */
package sk.meldelor.qrpay.network;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TLSUtils {

    private TLSUtils() {}

    /**
     * Keeps the socket factory next to the exact trust manager its context was built with.
     */
    public static final class SslPair {
        public final SSLSocketFactory socketFactory;
        public final X509TrustManager trustManager;

        public SslPair(SSLSocketFactory f, X509TrustManager tm) {
            this.socketFactory = f;
            this.trustManager = tm;
        }
    }

    /**
     * Create SSLSocketFactory and TrustManager from a PKCS#12 keystore stream.
     * @param p12Stream input stream (p12)
     * @param password password (char[])
     * @param caPemInput optional PEM CA (if null, use default JSSE trust)
     * @return SslPair
     * @throws Exception if something goes wrong
     */
    public static SslPair createSslPairFromP12(InputStream p12Stream, char[] password, InputStream caPemInput) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The caller's stream is closed here once loading finishes.
        try (InputStream in = p12Stream) {
            ks.load(in, password);
        }
        return createSslPairFromKeyStore(ks, password, caPemInput);
    }

    /**
     * Create SslPair from a loaded KeyStore.
     */
    public static SslPair createSslPairFromKeyStore(KeyStore ks, char[] password, InputStream caPemInput) throws Exception {
        // A null password becomes an empty array before it is passed to the key manager factory.
        char[] pw = (password == null) ? new char[0] : password;

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        if (caPemInput != null) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Collection<? extends Certificate> caCerts;
            try (InputStream caIn = caPemInput) {
                caCerts = cf.generateCertificates(caIn);
            }
            // When a PEM bundle is given, only its certificates are trusted, not the default
            // store. A bundle with two certificates gets the aliases ca0 and ca1.
            KeyStore trustKS = KeyStore.getInstance(KeyStore.getDefaultType());
            trustKS.load(null);
            int i = 0;
            for (Certificate c : caCerts) trustKS.setCertificateEntry("ca" + (i++), c);
            tmf.init(trustKS);
        } else {
            // A null keystore selects the default trust store.
            tmf.init((KeyStore) null);
        }

        // Uses the first X509TrustManager the factory returns.
        X509TrustManager tm = null;
        for (TrustManager t : tmf.getTrustManagers()) {
            if (t instanceof X509TrustManager) {
                tm = (X509TrustManager) t;
                break;
            }
        }
        if (tm == null) throw new IllegalStateException("No X509TrustManager found");

        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(kmf.getKeyManagers(), new TrustManager[]{tm}, new SecureRandom());
        return new SslPair(sc.getSocketFactory(), tm);
    }
}
