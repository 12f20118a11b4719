package sk.meldelor.qrpay.kverkom;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.Locale;

public class PaymentLink {
    /**
     * Locale.US keeps a dot as the decimal separator in the URL whatever the device locale, e.g.
     * 1050 gives "10.50".
     */
    public static String create(String baseLink, String iban, long totalInCents, String externalId, String name, String comment) {
        String amount = String.format(Locale.US, "%.2f", totalInCents / 100.0);
        iban    = iban.replaceAll("\\s+", "").toUpperCase();
        // NFD splits accented letters into base letter plus mark, and removing \p{M} leaves plain
        // ASCII such as "Žilina" to "Zilina". Spaces become "+", and other reserved characters
        // such as & are percent-encoded.
        name    = encode(Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", ""));
        comment = encode(Normalizer.normalize(comment, Normalizer.Form.NFD).replaceAll("\\p{M}", ""));

        StringBuilder builder = new StringBuilder();
        builder.append("https://").append(baseLink)
                .append("/?V=1&IBAN=")
                .append(iban)
                .append("&AM=")
                .append(amount)
                .append("&CC=EUR")
                .append("&PI=").append(externalId)
                .append("&CN=").append(name);

        // comment must not be null. An empty comment leaves out the MSG parameter completely.
        if(!comment.isEmpty()) {
            builder.append("&MSG=").append(comment);
        }

        return builder.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
