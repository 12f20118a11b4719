/*
 * Checks and fetches the eKasa license. The constructor parses a license JSON message and accepts
 * its level only when an MD5 checksum matches; that checksum covers the device, corporation, RMS,
 * level and allowedUpdate values. Otherwise the level is LICENSE_NONE. loadLicense builds a
 * request from the stored identity and the CHDU serial number, posts it and returns the raw JSON
 * reply. loadAndSaveLicense stores that reply in preferences and then resets the level held by
 * DataHelper.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cz.calnora.SoapCommunicator;
import cz.calnora.Utils;

import org.json.JSONObject;

import sk.meldelor.ekasa.EkasaException;
import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.datamessages.IdentityData;

public class EkasaLicense {

    /**
     * A level is a bit mask with one bit per LICENSE_PART_* value. For example, BASIC | BACKOFFICE
     * = 1 + 16 = 17.
     */
    public static final int LICENSE_NONE = 0;
    public static final int LICENSE_PART_BASIC = 0x000001; // 1
    public static final int LICENSE_PART_SUMUP = 0x000002; // 2
    public static final int LICENSE_PART_REST_API = 0x000004; // 4
    public static final int LICENSE_PART_PREMIUM = 0x000008; // 8
    public static final int LICENSE_PART_BACKOFFICE = 0x000010; // 16
    public static final int LICENSE_PART_NOTUSED1 = 0x000020; // 32
    public static final int LICENSE_PART_NOTUSED2 = 0x000040; // 64
    public static final int LICENSE_PART_NOTUSED3 = 0x000080; // 128
    public static final int LICENSE_PART_COMMTAX2 = 0x000100; // 256

    public static final int LICENSE_PART_NO_ONLINE_CHECK = 0x000400; // 1024
    public static final int LICENSE_PART_TATRABANKA = 0x000800; // 2048
    public static final int LICENSE_PART_EXTERNAL_PRINTERS = 0x004000; // 16384

    public INFO info;

    public static class INFO {
        public int level;
        public String appVersion;
        public String appDate;
        public String appUrl;
        public String allowedUpdate;
        public long timestamp;
        public String suspended;
    }

    /**
     * A missing key, bad JSON or a checksum mismatch all land in the catch and set LICENSE_NONE.
     * Any info fields parsed before the failure keep their values.
     */
    public EkasaLicense(String ekasaMs, String deviceId, String corporation, String rms)
    {
        info = new INFO();
        try {
            JSONObject json = new JSONObject(ekasaMs);

            int level = json.getInt("licenseLevel");
            String checkSum = json.getString("checkSum");
            info.appVersion = json.optString("appVersion");
            info.appDate = json.optString("appDate");
            info.appUrl = json.optString("appUrl");
            info.allowedUpdate = json.optString("allowedUpdate", "");
            // Converts seconds to milliseconds; a missing timestamp gives 0.
            info.timestamp = json.optLong("timestamp") * 1000L;
            info.suspended = json.optString("suspended");

            // The level is joined as decimal text, so level 17 adds "17" to the hashed string.
            String md5 = Utils.md5(deviceId + corporation + rms + level + info.allowedUpdate);
            if(md5.equals(checkSum)) {
                info.level = level;
            } else {
                // problem při vyhodnocení licenčního balíčku
                throw new Exception("Checksum failed.");
            }
        } catch (Exception e) {
            info.level = LICENSE_NONE;
        }
    }

    public static String loadLicense(Context context) throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String strXmlIdentity = prefs.getString("xmlIdentity", "");
        IdentityData info = new IdentityData(strXmlIdentity);

        int chduDeviceId;
        // Prefers the live CHDU serial number. Without an initialised CHDU it falls back to the
        // last saved one, which defaults to 0.
        if (Chdu.getInstance().isInitialized())
            chduDeviceId = Chdu.getInstance().getSerialNumber();
        else
            chduDeviceId = prefs.getInt("prevChduSerial", 0);

        // Both 0 and -1 mean the serial number is unknown, and then no request is sent.
        if (chduDeviceId != -1 && chduDeviceId != 0) {
            JSONObject json = new JSONObject();

            String data = json.put("corporation", info.getCorporateBodyFullName())
                    .put("ico", info.getIco())
                    .put("dic", info.getDic())
                    .put("cashRegisterCode", info.getCashRegisterCode())
                    .put("chduLabel", Configuration.getChduLabel(context))
                    .put("licenseCode", Configuration.getLicenseCode(context))
                    .put("chduSerialNumber", chduDeviceId)
                    .put("version", Utils.getAppVersion(context)).toString();

            String result = new SoapCommunicator().https("http://license.example/check_license_ekasa.php", data, 60);

            // Validates that the response is JSON
            JSONObject respJson = new JSONObject(result);
            return result;
        } else {
            throw new EkasaException("CHDU serial number is not known (" + chduDeviceId + "). Licence check aborted.");
        }
    }

    /**
     * Errors are only printed, so a failed check leaves the previously saved license message in
     * place.
     */
    public static void loadAndSaveLicense(Context context) {
        try {
            String licenseMessage = loadLicense(context); // ekasa license message
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ekasaLicense", licenseMessage).apply();
            // Runs only after the new message has been stored.
            DataHelper.resetLicenseLevel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
