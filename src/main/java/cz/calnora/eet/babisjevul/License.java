/*
 * Fetches a license record from a remote service and turns a license JSON into millisecond
 * timestamps and display strings. The constructor checks an MD5 checksum over the serial and three
 * of the dates, and falls back to all-zero values on any error. loadLicense posts the value taken
 * from the loaded keystore and returns the raw JSON reply, which loadAndSaveLicenseInThread stores
 * in the default SharedPreferences.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cz.calnora.EetUtil;
import cz.calnora.SoapCommunicator;
import cz.calnora.Utils;

import java.security.cert.X509Certificate;

import org.json.JSONObject;

public class License {
    public INFO info;

    public static class INFO {
        public long supportTo, premiumTo, activeFrom, lastCheck;
        public String supportToAsString, premiumToAsString, activeFromAsString, lastCheckAsString;
    }

    /**
     * The JSON holds timestamps in seconds, which are multiplied by 1000 into milliseconds. The
     * checksum input is serial, activeFrom, premiumTo and supportTo concatenated as decimal text
     * in that order; for example, serial "S" with 1, 2 and 3 hashes "S123".
     */
    public License(String json, String serial) {
        info = new INFO();

        try {
            JSONObject j = new JSONObject(json);

            long activeFrom = j.getLong("activeFrom");
            long supportTo = j.getLong("supportTo");
            long premiumTo = j.getLong("premiumTo");
            long lastCheck = j.getLong("lastCheck");

            String checkSum = j.getString("checkSum");

            String test = Utils.md5(serial + activeFrom + premiumTo + supportTo);
            if (!test.equals(checkSum)) throw new Exception("Checksum failed.");

            info.activeFrom =  activeFrom * 1000;
            info.supportTo = supportTo * 1000;
            info.premiumTo = premiumTo * 1000;
            info.lastCheck = lastCheck * 1000;

            // A zero timestamp means no date, so a fixed word replaces the formatted date.
            info.activeFromAsString = info.activeFrom == 0 ? "ano" : "od " + Utils.getDateAsString(info.activeFrom);
            info.supportToAsString = info.supportTo == 0 ? "ne" : "do " + Utils.getDateAsString(info.supportTo);
            info.premiumToAsString = info.premiumTo == 0 ? "ne" : "do " + Utils.getDateAsString(info.premiumTo);
            info.lastCheckAsString = Utils.getDatetimeAsStringWithoutSeconds(info.lastCheck);

        } catch (Exception e) {
            info.activeFrom = 0;
            info.premiumTo = 0;
            info.supportTo = 0;
            info.lastCheck = 0;
            info.activeFromAsString = "ano";
            info.supportToAsString = " ne";
            info.premiumToAsString = " ne";
            info.lastCheckAsString = "  ?";
        }
    }

    /**
     * Throws on any failure, including a reply that is not a JSON object; on success the reply
     * text is returned unchanged.
     */
    public static String loadLicense(Context context) throws Exception {
        java.security.KeyStore certificate = ReceiptHelper.loadCertificate(context);

        JSONObject j = new JSONObject();
        j.put("dic", EetUtil.getDic(certificate));

        SoapCommunicator communicator = new SoapCommunicator();
        String response = communicator.https("https://licensing.example/eet/check_license.php", j.toString(), 15);
        // validate that the response is a JSON object
        j = new JSONObject(response);
        return response;
    }

    /**
     * Runs the request on a new thread and stores the raw reply under the key license. On failure
     * the exception is only printed, and the stored value stays as it was.
     */
    public static void loadAndSaveLicenseInThread(Context context) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    String license = loadLicense(context);
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    sp.edit().putString("license", license).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }
}
