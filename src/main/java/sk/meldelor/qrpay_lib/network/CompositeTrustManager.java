/*
 * Combines several X509 trust managers so that a chain passes as soon as one of them, tried in
 * array order, accepts it. Both check methods return on the first success and throw only when
 * every manager refuses. getAcceptedIssuers joins the issuers of all managers. The constructor
 * keeps the array reference it is given and does not copy it.
 */
package sk.meldelor.qrpay_lib.network;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a certificate chain when any of the given trust managers trusts it (system CAs and the
 * custom CA of TLSUtils).
 */
public class CompositeTrustManager implements X509TrustManager {
    /**
     * Tried in array order. An empty array makes every check fail.
     */
    private final X509TrustManager[] trustManagers;

    public CompositeTrustManager(X509TrustManager[] trustManagers) {
        this.trustManagers = trustManagers;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Holds only the latest rejection, so the exception thrown at the end comes from the last
        // manager in the array.
        CertificateException last = null;
        for (X509TrustManager tm : trustManagers) {
            try {
                tm.checkClientTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        // Reached only when every manager refused or the array was empty. An empty array leaves no
        // exception to rethrow, so a generic one is built.
        throw last != null ? last : new CertificateException("No trust manager");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        CertificateException last = null;
        for (X509TrustManager tm : trustManagers) {
            try {
                tm.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        throw last != null ? last : new CertificateException("No trust manager");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> issuers = new ArrayList<>();
        for (X509TrustManager tm : trustManagers) {
            // Duplicates are kept, so a CA held by two managers appears twice in the result.
            issuers.addAll(Arrays.asList(tm.getAcceptedIssuers()));
        }
        return issuers.toArray(new X509Certificate[0]);
    }
}
