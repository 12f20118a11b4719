package sk.meldelor.qrpay_lib.kverkom;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.Locale;

/**
 * Utility builder for payment links.
 */
public class PaymentLink {

    /**
     * Builds the appropriate payment link depending on the API version.
     * @param linkBase Root host to use.
     * @param apiVersion Version identifier - "1.3" uses the "/?V=1&" parameter set.
     * @param ibanRaw Raw IBAN possibly containing whitespace; normalized automatically.
     * @param amountCents Total amount in cents.
     * @param paymentIdentification Optional PI identifier (may be null).
     * @param creditorNameRaw Merchant name (diacritics stripped).
     * @param messageRaw Optional message (diacritics stripped).
     * @return Payment link URL.
     */
    public static String create(String linkBase,
                                String apiVersion,
                                String ibanRaw,
                                 long amountCents,
                                String paymentIdentification,
                                String creditorNameRaw,
                                String messageRaw
    ) {
        StringBuilder requestUrl = new StringBuilder();
        requestUrl.append("https://");
        requestUrl.append(linkBase);

        // Only the exact string "1.3" selects the older parameter set; any other value, including
        // null, uses the /2/m/PME path.
        if ("1.3".equals(apiVersion)) {
            requestUrl.append("/?V=1&");
        } else {
            requestUrl.append("/2/m/PME?");
        }

        // Drops all whitespace and uppercases, e.g. "sk12 3456" becomes "SK123456". A null IBAN
        // throws.
        String iban = ibanRaw.replaceAll("\\s+", "").toUpperCase();
        requestUrl.append("IBAN=").append(iban);

        // Locale.US forces a dot decimal separator; e.g. 1234 cents gives "12.34", 5 gives "0.05".
        String amountEur = String.format(Locale.US,"%.2f", amountCents / 100.0);
        requestUrl.append("&AM=").append(amountEur);

        String currency = "EUR";
        requestUrl.append("&CC=").append(currency);

        if (!TextUtils.isEmpty(paymentIdentification)) {
            // Only the slash is escaped; other reserved characters are appended unchanged.
            String pi = paymentIdentification.replaceAll("/", "%2F");
            requestUrl.append("&PI=").append(pi);
        }

        // Spaces become "+" for the query string and reserved characters such as & are
        // percent-encoded. The creditor name is required, and null throws.
        String creditorName = encode(removeDiacritics(creditorNameRaw));
        requestUrl.append("&CN=").append(creditorName);

        if (!TextUtils.isEmpty(messageRaw)) {
            String message = encode(removeDiacritics(messageRaw));
            requestUrl.append("&MSG=").append(message);
        }

        return requestUrl.toString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * NFD splits accented letters into base letter plus combining mark, and the marks are then
     * removed, e.g. "č" becomes "c".
     */
    private static String removeDiacritics(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
    }
}
