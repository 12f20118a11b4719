/*
 * Builds the JSON body for a simulated payment notification together with the SHA-256 integrity
 * hash embedded in it. createPayloadForPaymentSimulation hashes the same IBAN, amount, currency
 * and end-to-end id strings that it writes into the JSON, so a receiver can recompute the hash
 * from the fields.
 */
package sk.meldelor.qrpay_lib.kverkom;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class KverkomUtils {

    /**
     * Creates JSON payload used for payment simulation.
     */
    public static String createPayloadForPaymentSimulation(
            String creditorIbanRaw,
            String amount,
            String currencyStr,
            String endToEndId
    ) throws JSONException {
        String creditorIban = creditorIbanRaw;
        // The amount is hashed and stored exactly as given, so "12.50" stays "12.50" in both
        // places; reformatting it in only one place would make the hash disagree with the payload.
        String hash = generateDataIntegrityHash(creditorIban, amount, currencyStr, endToEndId);

        JSONObject root = new JSONObject();
        root.put("transactionStatus", "ACCC");

        JSONObject amountObj = new JSONObject();
        amountObj.put("currency", currencyStr);
        amountObj.put("amount", amount);
        root.put("transactionAmount", amountObj);

        root.put("endToEndId", endToEndId);
        root.put("dataIntegrityHash", hash);

        JSONObject creditorAccount = new JSONObject();
        creditorAccount.put("iban", creditorIban);
        root.put("creditorAccount", creditorAccount);

        return root.toString();
    }

    /**
     * Calculates the SHA-256 data integrity hash as a lowercase hex string.
     */
    public static String generateDataIntegrityHash(String creditorIban, String amount, String currency, String endToEndId){
        // Fields are joined with "|" in a fixed order, e.g. "SK00|12.50|EUR|E2E1". A null field
        // becomes the text "null".
        String concatenatedValue = creditorIban + "|" +
                amount + "|" +
                currency + "|" +
                endToEndId;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(concatenatedValue.getBytes(StandardCharsets.UTF_8));
            return bytesToHex(hashBytes);
        } catch (Exception e) {
            throw new RuntimeException("Failed to compute SHA-256", e);
        }
    }

    private static String bytesToHex(byte[] bytes) {
        char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++) {
            // Masking gives 0..255 instead of a negative int. For byte 0xAB, v is 171, the high
            // nibble 10 gives 'a' and the low nibble 11 gives 'b', so SHA-256's 32 bytes become 64
            // characters.
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }
}
