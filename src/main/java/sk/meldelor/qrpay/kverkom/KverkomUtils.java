/*
 * Static helpers for payment handling. They build a simulated payment-status JSON whose
 * dataIntegrityHash is a SHA-256 over account, amount, currency and id, parse UTC timestamps to
 * epoch milliseconds, and format a plain-text receipt and date strings. The methods share no
 * state; each creates its own SimpleDateFormat, so concurrent calls never share a formatter.
 */
package sk.meldelor.qrpay.kverkom;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class KverkomUtils {

    // Vytvori simulovany JSON pre transakciu
    public static String createPayloadForPaymentSimulation(
            String accountNumber,
            String amount,
            String currency,
            String externalId
    ) throws JSONException {

        // The hash is built from the same four values placed in the JSON, with externalId as
        // endToEndId, so it can be recomputed from the payload's own fields.
        String dataIntegrityHash = generateDataIntegrityHash(
                accountNumber, amount, currency, externalId
        );

        JSONObject root = new JSONObject();
        root.put("transactionStatus", "ACCC");

        JSONObject transactionAmount = new JSONObject();
        transactionAmount.put("currency", currency);
        transactionAmount.put("amount", amount);
        root.put("transactionAmount", transactionAmount);

        root.put("endToEndId", externalId);
        root.put("dataIntegrityHash", dataIntegrityHash);

        JSONObject creditorAccount = new JSONObject();
        creditorAccount.put("iban", accountNumber);
        root.put("creditorAccount", creditorAccount);

        return root.toString();
    }

    public static String generateDataIntegrityHash(String accountNumber, String amount, String currency, String endToEndId) {
        // Fields are joined with | in a fixed order, e.g. "SK12...|12.50|EUR|abc". The order and
        // the separator define the hash, so changing either changes every value.
        String input = accountNumber + "|" + amount + "|" + currency + "|" + endToEndId;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));

            return bytesToHex(hashBytes);
        } catch (Exception e) {
            // Java platforms are required to provide SHA-256, so this branch is not expected to
            // run in practice.
            throw new RuntimeException("Failed to compute SHA-256", e);
        }
    }

    private static String bytesToHex(byte[] bytes) {
        final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns the signed byte into 0..255. For example, byte -81 becomes 175 = 0xAF,
            // giving 'a' from the high nibble 10 and 'f' from the low nibble 15. The 32 digest
            // bytes yield 64 lowercase hex characters.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Accepts only the form with three fraction digits and a literal Z, read as UTC. Non-lenient
     * mode rejects out-of-range fields such as month 13, and a ParseException is rethrown as
     * IllegalArgumentException.
     */
    public static long parseIsoDateToMillis(String isoDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdf.setLenient(false);

        try {
            Date date = sdf.parse(isoDate);
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Chyba při parsování datumu: " + isoDate, e);
        }
    }

    public static String generateReceipt(long totalInCents, long timestampMillis, String externalId, String payee, String dic) {
        String received = getDatetimeAsString(timestampMillis);
        // Converts cents to two decimals in the device locale: 1250 becomes 12.50, or 12,50 where
        // the locale uses a decimal comma. The receipt time uses the device's default time zone.
        String amount = String.format(Locale.getDefault(), "%.2f", totalInCents / 100.0);
        String line = "--------------------------------";

        return line + "\n"
                + " POTVRDENIE NEPROVEDENÉ PLATBY  " + "\n"
                + line + "\n"
                + payee + "\n\n"
                + "DIČ        : " + dic + "\n"
                + "Čiastka    : " + amount + " €" + "\n"
                + "Dátum a čas: " + received + "\n"
                + "Transakcia : " + externalId.substring(0, 19) + "\n             " + externalId.substring(19) + "\n";
    }

    public static String getDateAsString(long timestampMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("d.M.yyyy", Locale.getDefault());
        Date date = new Date(timestampMillis);
        return sdf.format(date);
    }


    public static String getDatetimeAsString(long timestampMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("d.M.yyyy H:mm:ss", Locale.getDefault());
        Date date = new Date(timestampMillis);
        return sdf.format(date);
    }

}
