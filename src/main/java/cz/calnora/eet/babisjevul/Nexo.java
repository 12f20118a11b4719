/*
 * Builds SaleToPOI JSON requests for a payment terminal and delivers them in one of two ways: by
 * an HTTP POST to the configured URL, or as an Intent extra to the first installed payment app
 * from a fixed list. The instance holds shared mutable state. http stores the reply body in data
 * and sets result and additionalResponse on any code other than 200. decodeTransactionResponse and
 * decodeTestResponse then fill result and the card fields from that body. Callers should read
 * these fields only after the sending method returns, and createInfo is meaningful only after a
 * transaction decode.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class Nexo {
    /**
     * Last opened connection, kept as a field so cancel can disconnect it while http is waiting
     * for the reply.
     */
    private HttpURLConnection conn;
    /**
     * Raw reply body from the last http call, with a '\n' after every line; null when the call
     * failed before the body was read.
     */
    String data;

    /**
     * Terminal Result text after a decode, "Nexo Error" or "HTTP Error" set by http, or "ERROR"
     * when a decode could not reach the Result object.
     */
    String result;
    /**
     * Card details copied by decodeTransactionResponse; each one becomes "ERROR" when its JSON
     * object is missing.
     */
    String brand;
    String transactionID;
    String aid;
    String maskedPan;
    String authorizationCode;
    String terminalId;
    /**
     * Detail for result: the terminal's AdditionalResponse, the error body of a non-200 reply, or
     * an exception message.
     */
    String additionalResponse;
    String sequenceNumber;
    String cardPresentationMethod;

    /**
     * Payment app packages probed in this order by getPackageName, so the four production packages
     * take precedence over the two test ones.
     */
    private static final String PACKAGE_NAME_PROD_1 = "com.pc3k.p2pro.paymentapp.sia.ipos";
    private static final String PACKAGE_NAME_PROD_2 = "com.pc3k.tianyu.paymentapp.prod";
    private static final String PACKAGE_NAME_PROD_3 = "com.pc3k.tianyu.paymentapp.sia";
    private static final String PACKAGE_NAME_PROD_4 = "com.pc3k.p2pro.paymentapp.sia";
    private static final String PACKAGE_NAME_TEST_1 = "com.pc3k.p2pro.paymentapp.mock";
    private static final String PACKAGE_NAME_TEST_2 = "com.pc3k.tianyu.paymentapp.mock";

    // POSTs dataToSend with basic auth; the response body ends up in data, -1 means a connection failure.
    public int http(final String uncodedUrl, final String userName,
                    final String userPass, final String dataToSend, final int timeout) {
        // Keeps the exception message so an "HTTP Error" can report why the call failed.
        String errorText = null;
        int responseCode = 0;
        InputStream is = null;
        // Cleared first so a failed call never leaves an earlier reply body in data.
        data = null;

        try {
            URL url = new URL(uncodedUrl);
            conn = (HttpURLConnection) url.openConnection();

            // Basic authentication header value: "name:pass" encoded in Base64 on one line
            // (NO_WRAP), because a line break would split the header.
            String userPassword = userName + ":" + userPass;
            String encoded = Base64.encodeToString(userPassword.getBytes(), Base64.NO_WRAP);

            conn.setRequestMethod("POST");

            // timeout is in seconds and applies to the connect and to each read separately; for
            // example, 5 becomes 5000 ms for each.
            conn.setReadTimeout(timeout * 1000);
            conn.setConnectTimeout(timeout * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            conn.setRequestProperty("Content-Type","application/json; charset=utf-8");
            conn.setRequestProperty("Content-Length", String.valueOf(dataToSend.length()));
            conn.setRequestProperty("Authorization", "Basic " + encoded);

            // Writing and closing the body sends the request; getResponseCode below then blocks
            // until the reply arrives.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(dataToSend);
            writer.flush();
            writer.close();
            os.close();

            responseCode=conn.getResponseCode();
            // Codes below 300 deliver their body on getInputStream and the rest on getErrorStream.
            // The error stream can be null, so an empty stream stands in and data becomes "".
            if (responseCode < 300) {
                is = conn.getInputStream();
            }
            else
                is = conn.getErrorStream();
            if (is == null)
                is = new ByteArrayInputStream(new byte[0]);

            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder builder = new StringBuilder();

            // readLine drops line endings, and each one is put back as '\n', so a one-line body
            // "x" is stored as "x\n".
            while ((line = in.readLine()) != null) {
                builder.append(line).append('\n');
            }

            data = builder.toString();  // Pull everything out of the buffer.
        } catch(Exception e) {
            // Any exception, from a malformed URL to a timeout or a disconnect by cancel, ends up
            // here with code -1.
            errorText = e.getMessage();
            responseCode = -1;
        }

        // Exactly 200 sets nothing here, so result keeps its previous value for the caller's
        // decode. Above 200, which includes 201 and any 4xx or 5xx, the reply body becomes the
        // detail. Below 200, which includes -1, the exception message becomes the detail.
        if (responseCode > 200 ) {
            result = "Nexo Error";
            additionalResponse = data;
        } else if (responseCode < 200 ) {
            result = "HTTP Error";
            additionalResponse = errorText;
        }
        return responseCode;
    }

    public void cancel() {
        // Disconnects the last opened connection; does nothing when no request has been made.
        if (conn != null) conn.disconnect();
    }

    // A negative amount is sent as a refund of its absolute value.
    public String createTransactionRequest(String amount, String currency, String deviceId, String serialNumber, String gid, String txID) {
        // ISO 8601 local time with an hour-only offset, used as the sale TimeStamp.
        String datetime = getDatetimeAsNormalizedString();
        String txType = "Normal";
        // A leading minus marks a refund: "-12.50" is sent as RequestedAmount 12.50 with
        // PaymentType "Refund".
        if (amount.startsWith("-")) {
            amount = amount.substring(1);
            txType = "Refund";
        }
        // Values are spliced into the text as they are, so none may contain a quote or backslash.
        // amount is written without quotes and must be a valid JSON number such as 12.50.
        // PrintReceipt false is sent under ProprietaryTags.
        String data = "{\n"+
                "	\"SaleToPOIRequest\": {\n"+
                "		\"MessageHeader\": {\n"+
                "			\"SaleID\": \"" + deviceId + "\",\n"+
                "			\"MessageClass\": \"Service\",\n"+
                "			\"POIID\": \"" + serialNumber + "\",\n"+
                "			\"ServiceID\": \"" + gid + "\",\n"+
                "			\"MessageType\": \"Request\",\n"+
                "			\"ProtocolVersion\": \"3.1\",\n"+
                "			\"MessageCategory\": \"Payment\"\n"+
                "		},\n"+
                "		\"PaymentRequest\": {\n"+
                "			\"SaleData\": {\n"+
                "				\"SaleTransactionID\": {\n"+
                "					\"TransactionID\": \""+ txID +"\",\n"+
                "					\"TimeStamp\": \"" + datetime + "\"\n"+
                "				}\n"+
                "			},\n"+
                "			\"PaymentTransaction\": {\n"+
                "				\"AmountsReq\": {\n"+
                "					\"Currency\": \""+ currency +"\",\n"+
                "					\"RequestedAmount\": " + amount+"\n"+
                "				},\n"+
                "				\"ProprietaryTags\" : {\n"+
                "					\"PrintReceipt\": false\n"+
                "				}\n"+
                "			},\n"+
                "			\"PaymentData\": {\n"+
                "				\"PaymentType\": \"" + txType +"\"\n"+
                "			}\n"+
                "			\n"+
                "		}\n"+
                "	}\n"+
                "}";
        return data;
    }

    /**
     * Builds a Diagnosis-category request with HostDiagnosisFlag set; decodeTestResponse reads its
     * DiagnosisResponse.
     */
    public String createHostStatusRequest(String saleId, String terminalId, String serviceId) {
        String data = "{  \n" +
                "    \"SaleToPOIRequest\": {  \n" +
                "        \"MessageHeader\": {  \n" +
                "            \"SaleID\": \""+ saleId +"\",\n" +
                "            \"MessageClass\": \"Service\",  \n" +
                "            \"POIID\": \"" + terminalId +"\",\n" +
                "            \"ServiceID\": \""+serviceId+"\",\n" +
                "            \"MessageType\": \"Request\",  \n" +
                "            \"ProtocolVersion\": \"3.1\",  \n" +
                "            \"MessageCategory\": \"Diagnosis\"  \n" +
                "        },  \n" +
                "        \"DiagnosisRequest\": {  \n" +
                "            \"HostDiagnosisFlag\": true  \n" +
                "        }  \n" +
                "    }  \n" +
                "} \n";
        return data;
    }

    /**
     * Builds a TransactionStatus request whose MessageReference points at an earlier Payment by
     * its ServiceID and this SaleID, and asks for cashier and customer receipts. None of this
     * class's methods calls it.
     */
    public String createStatusRequest(String saleId, String terminalId, String serviceId, String originalServiceId) {
        String data = "{  \n" +
                "    \"SaleToPOIRequest\": {  \n" +
                "        \"MessageHeader\": {  \n" +
                "            \"SaleID\": \""+ saleId +"\",\n" +
                "            \"MessageClass\": \"Service\",  \n" +
                "            \"POIID\": \"" + terminalId +"\",\n" +
                "            \"ServiceID\": \""+serviceId+"\",\n" +
                "            \"MessageType\": \"Request\",  \n" +
                "            \"ProtocolVersion\": \"3.1\",  \n" +
                "            \"MessageCategory\": \"TransactionStatus\"\n"+
                "          },\n"+
                " \"TransactionStatusRequest\": {\n"+
                " \"MessageReference\": {\n"+
                " \"MessageCategory\": \"Payment\",\n"+
                " \"ServiceID\": \""+ originalServiceId +"\",\n"+
                " \"SaleID\": \""+saleId+"\"\n"+
                " },\n"+
                " \"DocumentQualifier\": [\n"+
                " \"CashierReceipt\",\n"+
                " \"CustomerReceipt\"\n"+
                " ]\n"+
                " }\n"+
                " }\n"+
                " }";
        return data;
    }

    /**
     * Sends a host diagnosis with a 5 s timeout and a fresh random ServiceID. Returns true only
     * for HTTP 200 whose Result is "Success". It blocks on the network, so it must not run on the
     * Android main thread.
     */
    public boolean nexoTest(Context ctx) {
        int ret = http(Configuration.getNexoUrl(ctx),
                     "user",
                     "pass",
                       createHostStatusRequest(
                               Configuration.getDeviceId(ctx),
                               "PB0219AQxxxxx",
                               UUID.randomUUID().toString()
                               ),
                     5);
        // On any other code, http has already put an error text into result.
        if (ret == 200) {
            decodeTestResponse(data);
            return "Success".equals(result);
        } else {
            return false;
        }
    }

    /**
     * Transaction request for this device with a fresh random ServiceID and TransactionID, so
     * every call describes a new sale.
     */
    private String createJsonData(Context ctx, String amount, String currency) {
        return createTransactionRequest(amount,
             currency,
             Configuration.getDeviceId(ctx),
             "PB0219AQxxxxx",
             UUID.randomUUID().toString(),
             UUID.randomUUID().toString()
        );
    }

    /**
     * Hands the request to the payment app as the NEXO_REQUEST extra; the app's answer comes back
     * in the activity's onActivityResult under requestCode. Does nothing when no listed app is
     * installed.
     */
    public void processNexoPayment(Activity act, int requestCode, String amount, String currency) {
        String jsonData = createJsonData(act, amount, currency);
        String packageName = getPackageName(act);

        if (packageName != null) {
            Intent launchIntent = act.getPackageManager().getLaunchIntentForPackage(packageName);
            launchIntent.putExtra("NEXO_REQUEST", jsonData);
            // Clears the flags the launch intent carries by default, such as starting a new task,
            // so the started app can return a result to act.
            launchIntent.setFlags(0);
            act.startActivityForResult(launchIntent, requestCode);
        }
    }

    /**
     * Same hand-off as the activity variant, but no result is delivered back to the caller.
     */
    public void processNexoPayment(Context ctx, String amount, String currency) {
        String jsonData = createJsonData(ctx, amount, currency);
        String packageName = getPackageName(ctx);

        if (packageName != null) {
            Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
            launchIntent.putExtra("NEXO_REQUEST", jsonData);
            launchIntent.setFlags(0);
            ctx.startActivity(launchIntent);
        }
    }

    /**
     * Runs the payment over HTTP instead of through the app and blocks the calling thread for up
     * to 300 s. On 200 it decodes the reply into result and the card fields; otherwise http has
     * already set result.
     */
    public void processNexoPaymentRemote(Context ctx, String amount, String currency) {
        int ret = http(Configuration.getNexoUrl(ctx),
                       "user",
                       "pass",
                       createTransactionRequest(amount,
                                                currency,
                                                Configuration.getDeviceId(ctx),
                                                "PB0219AQxxxxx",
                                                UUID.randomUUID().toString(),
                                                UUID.randomUUID().toString()
                                ),
                300); // waits up to 300 s for the card payment

        // A 200 reply is decoded only here; with any other code the card fields keep their earlier
        // values.
        if (ret == 200)
            decodeTransactionResponse( data );
    }

    /**
     * Repeats the payment, pausing 1 s between tries, until an attempt leaves result non-null. A
     * maxAttempts of 0 or less sends nothing.
     */
    public void processNexoPaymentRemote(Context ctx, String amount, String currency, int maxAttempts) {
        for (int i=0; i<maxAttempts; i++) {
            processNexoPaymentRemote(ctx, amount, currency);
            if (result != null)
                break;
            sleep(1000);
        }
    }

    /**
     * Returns the first installed package from the list, or null when none is installed, which the
     * payment methods treat as nothing to launch.
     */
    private String getPackageName(Context act) {
        String packageName = null;
        PackageManager manager = act.getPackageManager();
        if (isPackageInstalled(PACKAGE_NAME_PROD_1, manager)) {
            packageName = PACKAGE_NAME_PROD_1;
        } else if (isPackageInstalled(PACKAGE_NAME_PROD_2, manager)) {
            packageName = PACKAGE_NAME_PROD_2;
        } else if (isPackageInstalled(PACKAGE_NAME_PROD_3, manager)) {
            packageName = PACKAGE_NAME_PROD_3;
        } else if (isPackageInstalled(PACKAGE_NAME_PROD_4, manager)) {
            packageName = PACKAGE_NAME_PROD_4;
        } else if (isPackageInstalled(PACKAGE_NAME_TEST_1, manager)) {
            packageName = PACKAGE_NAME_TEST_1;
        } else if (isPackageInstalled(PACKAGE_NAME_TEST_2, manager)) {
            packageName = PACKAGE_NAME_TEST_2;
        }
        return packageName;
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package; flags 0 requests no extra
     * details.
     */
    private boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Pauses the current thread; an interrupt only ends the pause early and is not passed on to
     * the caller.
     */
    public static void sleep(long delay) {
        try {
            Thread.sleep( delay );
        } catch (Exception ignored) {
        }
    }

    /**
     * Each field is read in its own try, so one missing part does not stop the others. A field
     * whose enclosing object is missing becomes "ERROR", while a missing key alone gives ""
     * through optString. Unparseable input leaves respNested null, so every field becomes "ERROR".
     */
    public void decodeTransactionResponse(String nexoResp) {
        JSONObject respJson = null;
        JSONObject respNested = null;
        try {
            respJson = new JSONObject(nexoResp);
            // All payment fields live under SaleToPOIResponse.PaymentResponse.
            respNested = respJson.getJSONObject("SaleToPOIResponse")
                    .getJSONObject("PaymentResponse");
        } catch (Exception ignored) {
        }

        try {
            result = respNested.getJSONObject("Response").optString("Result");
        } catch (Exception ignored) {
            result = "ERROR";
        }

        try {
            additionalResponse = respNested.getJSONObject("Response").optString("AdditionalResponse");
        } catch (Exception ignored) {
            additionalResponse = "ERROR";
        }

        try {
            // Brand, AID, codes, terminal id and presentation method come from
            // PaymentResult.ProprietaryTags.
            brand = respNested.getJSONObject("PaymentResult")
                    .getJSONObject("ProprietaryTags").optString("Brand");
        } catch (Exception ignored) {
            brand = "ERROR";
        }
        try {
            aid = respNested.getJSONObject("PaymentResult")
                    .getJSONObject("ProprietaryTags").optString("Aid");
        } catch (Exception ignored) {
            aid = "ERROR";
        }
        try {
            authorizationCode = respNested.getJSONObject("PaymentResult")
                    .getJSONObject("ProprietaryTags").optString("AuthorizationCode");
        } catch (Exception ignored) {
            authorizationCode = "ERROR";
        }
        try {
            sequenceNumber = respNested.getJSONObject("PaymentResult")
                    .getJSONObject("ProprietaryTags").optString("SequenceNumber");
        } catch (Exception ignored) {
            sequenceNumber = "ERROR";
        }
        try {
            terminalId = respNested.getJSONObject("PaymentResult")
                    .getJSONObject("ProprietaryTags").optString("TerminalId");
        } catch (Exception ignored) {
            terminalId = "ERROR";
        }
        try {
            cardPresentationMethod = respNested.getJSONObject("PaymentResult")
                    .getJSONObject("ProprietaryTags").optString("CardPresentationMethod");
        } catch (Exception ignored) {
            cardPresentationMethod = "ERROR";
        }

        try {
            // MaskedPan sits deeper than the other card fields, under
            // PaymentInstrumentData.CardData.
            maskedPan = respNested.getJSONObject("PaymentResult")
                    .getJSONObject("PaymentInstrumentData")
                    .getJSONObject("CardData").optString("MaskedPan");
        } catch (Exception ignored) {
            maskedPan = "ERROR";
        }

        try {
            // TransactionID is read from SaleData.SaleTransactionID, where the request carried its
            // own TransactionID.
            transactionID = respNested.getJSONObject("SaleData")
                    .getJSONObject("SaleTransactionID").optString("TransactionID");
        } catch (Exception ignored) {
            transactionID = "ERROR";
        }
    }

    /**
     * Reads only Result from SaleToPOIResponse.DiagnosisResponse.Response, and gives "ERROR" when
     * the JSON or that path is missing. The card fields are left untouched.
     */
    public void decodeTestResponse(String nexoResp) {
        JSONObject respJson = null;
        JSONObject respNested = null;
        try {
            respJson = new JSONObject(nexoResp);
            respNested = respJson.getJSONObject("SaleToPOIResponse")
                    .getJSONObject("DiagnosisResponse");
        } catch (Exception ignored) {
        }

        try {
            result = respNested.getJSONObject("Response").optString("Result");
        } catch (Exception ignored) {
            result = "ERROR";
        }
    }

    public String createInfo(Context ctx) {
        // Multi-line summary of the last decoded payment; labels come from string resources, and a
        // field that was never set prints as "null".
        return brand + " " +  maskedPan +  "\n" +
               ctx.getResources().getString(R.string.Transaction_code) + " " + transactionID +  "\n" +
               "AID " + aid +  "\n" +
               ctx.getResources().getString(R.string.Authorization_code) + " " + authorizationCode +  "\n" +
               ctx.getResources().getString(R.string.Sequence_number) + " " + sequenceNumber +  "\n" +
               "TID " + terminalId;
    }

    /**
     * Formats millis as local time with a UTC offset whose minutes are forced to zero. Returns ""
     * when formatting fails.
     */
    private String getDatetimeAsNormalizedString(long datum) {
        String ret = "";
        String dateString;
        SimpleDateFormat sdf;

        try {
            // Locale.UK keeps the digits and separators ASCII no matter what the device language
            // is.
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.UK);
            dateString = sdf.format(datum);

            // ZZZ yields an offset like +0530 after the 19 date-time characters. Keeping 22
            // characters leaves "+05", and appending ":00" gives "+05:00", so offset minutes are
            // dropped.
            dateString = dateString.substring(0, 22) + ":00";

            ret = dateString;
        } catch (Exception e) {
            // On failure the empty string is returned and ends up as the request TimeStamp.
            Log.d("", "Chyba: " + e);
        }
        return ret;
    }

    private String getDatetimeAsNormalizedString() {
        // Uses the current time.
        return getDatetimeAsNormalizedString(System.currentTimeMillis());
    }

}
