/*
 * Checks and fetches a license tied to a random ID created once per installation. getLicenseLevel
 * reads stored license JSON from the default preferences and accepts its level only if an MD5 of
 * the license code, installation ID and level matches the stored checksum; otherwise it returns 0.
 * downloadLicense posts the license code, installation ID, contact fields and device model to the
 * license server. It returns the response text after checking that the text parses as JSON. The
 * installation ID is kept in a private "states" preferences file.
 */
package sk.meldelor.qrpay_lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import okhttp3.Response;

import org.json.JSONObject;

import sk.meldelor.qrpay_lib.network.ApiClient;

public class License {

    static final String URL_LICENSE = "https://license.example/check_license.php";
    private static final String FILENAME_STATES = "states";
    private static final String KEY_INSTALLATION_ID = "installationId";

    /**
     * Last level computed by getLicenseLevel; 0 means no valid license.
     */
    static int licenseLevel = 0;

    public static int getLicenseLevel(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String licenseCode = preferences.getString(DataHelper.KEY_LICENSE_CODE, "");
        String licenseData = preferences.getString(DataHelper.KEY_LICENSE_DATA, "");
        String installationId = License.getInstallationId(context);
        try {
            // Any parse error, missing field or checksum mismatch lands in the catch and yields
            // level 0.
            JSONObject obj_license = new JSONObject(licenseData);
            licenseLevel = obj_license.getInt("licenseLevel");
            String checkSum = obj_license.getString("checkSum");
            // The level is appended as decimal text after the code and the ID, so a level of 2
            // hashes the text code + ID + "2".
            String checkSumTest = Utils.md5(licenseCode + installationId + licenseLevel);
            if (!checkSumTest.equals(checkSum)) throw new Exception("Checksum failed.");
        } catch (Exception e) {
            licenseLevel = 0;
        }
        return licenseLevel;
    }

    public static String downloadLicense(Context context) throws Exception {
        SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("licenseCode", preferences.getString(DataHelper.KEY_LICENSE_CODE, ""));
        jsonObj.put("installationId", getInstallationId(context));
        jsonObj.put("email", preferences.getString(DataHelper.KEY_EMAIL, ""));
        jsonObj.put("dic", preferences.getString(DataHelper.KEY_DIC, ""));
        jsonObj.put("cashRegisterCode", preferences.getString(DataHelper.KEY_CASH_REGISTER_CODE, ""));
        jsonObj.put("company", preferences.getString(DataHelper.KEY_COMPANY, ""));
        jsonObj.put("device", Build.MODEL);

        Response response = new ApiClient(context, URL_LICENSE, jsonObj.toString()).executeHttpRequst();
        // The body is decoded with the platform's default charset.
        String result = new String((response.body().bytes()));
        // throws if the response is not valid JSON
        new JSONObject(result);
        return result;
    }

    public static String getInstallationId(Context context) {
        String id = getString(context, KEY_INSTALLATION_ID);
        if (id == null) {
            // Formats two random ints as 8 upper-case hex digits each, giving a 16-character ID,
            // for example 255 and 4096 become "000000FF00001000".
            id = String.format("%08X%08X", Utils.rnd(Integer.MAX_VALUE), Utils.rnd(Integer.MAX_VALUE));
            // Saved on the first call, so later calls return the same ID.
            putString(context, KEY_INSTALLATION_ID, id);
        }
        return id;
    }

    public static String getString(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(FILENAME_STATES, Context.MODE_PRIVATE);
        // Returns null when the key is absent, which is how getInstallationId detects the first
        // call.
        return preferences.getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(FILENAME_STATES, Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but reads in the same process see the new value at
        // once.
        preferences.edit().putString(key, value).apply();
    }

}
