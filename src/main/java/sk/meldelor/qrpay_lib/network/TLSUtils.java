package sk.meldelor.qrpay_lib.network;

import android.util.Log;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TLSUtils {
    private static final String TAG = "TLSUtils";

    private TLSUtils() {

    }

    public static final class SslPair {
        public final SSLSocketFactory socketFactory;
        public final X509TrustManager trustManager;

        SslPair(SSLSocketFactory f, X509TrustManager tm) {
            this.socketFactory = f;
            this.trustManager = tm;
        }
    }

    /**
     * Builds a socket factory and its matching trust manager; a failure reading the custom CA
     * propagates, it never falls back to system trust only.
     */
    public static SslPair createSslPair(KeyStore clientKeyStore, char[] clientKeyPassword, InputStream customCaStream) throws Exception {
        // 1. Vytvoríme zoznam dôveryhodných manažérov
        List<X509TrustManager> trustManagers = new ArrayList<>();

        // 2. Pridáme systémový TrustManager (pre verejné CAs)
        // Vytvoríme TMF, ktorý použije systémový zoznam CAs.
        TrustManagerFactory systemTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Inicializácia s 'null' znamená, že sa použije predvolený systémový zoznam CAs
        systemTmf.init((KeyStore) null);
        // Only the first X509TrustManager the factory returns is used; null means the platform
        // offered none.
        X509TrustManager systemTM = findX509TrustManager(systemTmf);
        if (systemTM != null) {
            trustManagers.add(systemTM);
        } else {
            Log.w(TAG, "System X509TrustManager not found.");
        }

        // 3. Pridáme vlastný TrustManager
        // Ak nám bol dodaný stream s certifikátom, načítame ho z neho.
        if (customCaStream != null) {
            try {
                // 3.1. Načíta certifikát z dodaného streamu.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // Reads one certificate from the stream; the stream is not closed here, so the
                // caller still owns it.
                Certificate caCert = cf.generateCertificate(customCaStream);

                // 3.2. Vytvorí nový KeyStore a vloží do neho našu certifikačnú autoritu.
                KeyStore customKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with nulls creates an empty store, which must happen before any entry
                // can be set.
                customKeyStore.load(null, null);
                customKeyStore.setCertificateEntry("custom-ca", caCert);

                // 3.3. Vytvorí TrustManager, ktorý dôveruje práve tomuto KeyStore.
                TrustManagerFactory customTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                customTmf.init(customKeyStore);
                X509TrustManager customTM = findX509TrustManager(customTmf);
                if (customTM != null) {
                    trustManagers.add(customTM);
                    Log.i(TAG, "Successfully loaded custom CA from InputStream.");
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to load custom CA from InputStream.", e);
                // Pri chybe vyhodíme výnimku ďalej.
                throw e;
            }
        }

        // With no custom CA and no system manager the list is empty, and an SSLContext would have
        // nothing to check peers against.
        if (trustManagers.isEmpty()) {
            throw new IllegalStateException("No TrustManagers could be created.");
        }

        // 4. Vytvoríme náš CompositeTrustManager zo všetkých TrustManagerov
        X509TrustManager compositeTrustManager = new CompositeTrustManager(trustManagers.toArray(new X509TrustManager[0]));

        // 5. Vytvoríme KeyManager (pre klientské certifikáty)
        KeyManagerFactory kmf = null;
        if (clientKeyStore != null) {
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // A null password is passed as an empty array, so a key store without a password still
            // initialises.
            kmf.init(clientKeyStore, clientKeyPassword != null ? clientKeyPassword : new char[0]);
        }

        // 6. Vytvoríme finálny SSLContext a SSLSocketFactory
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; null random uses the default
        // source.
        sslContext.init(
                kmf != null ? kmf.getKeyManagers() : null,
                new TrustManager[]{compositeTrustManager},
                null
        );

        // The same composite instance backs the socket factory, so callers can pass both as a
        // matching pair.
        return new SslPair(sslContext.getSocketFactory(), compositeTrustManager);
    }

    /**
     * Pomocná metóda na nájdenie X509TrustManager v TrustManagerFactory.
     */
    private static X509TrustManager findX509TrustManager(TrustManagerFactory tmf) {
        // Returns null when the factory has no X509 manager; callers must check for it.
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        return null;
    }
}
