/*
 * Fetches a license description from a remote license service and checks it. loadLicense sends the
 * shop's identity as JSON and returns the reply only if it parses as JSON. loadAndSaveLicense
 * stores that reply in shared preferences and resets the cached level. The constructor later turns
 * such a string into an INFO whose level is accepted only when an MD5 checksum over the same
 * identity values matches. getDicByElio and getIkpByElio take the tax and cash-register codes from
 * the certificate or identity data, falling back to configuration.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.preference.PreferenceManager;

import cz.calnora.EetUtil;
import cz.calnora.SoapCommunicator;
import cz.calnora.Utils;

import org.json.JSONObject;

import sk.meldelor.ekasa.datamessages.IdentityData;

public class ElioLicense {
    public EkasaLicense.INFO info;

    /**
     * Any parse error or checksum mismatch leaves the level at 0; the optional fields read before
     * the check keep their values either way.
     */
    public ElioLicense(String jsonString, String email, String dic, String ico, String corporation, String installationId, String licenseCode) {
        info = new EkasaLicense.INFO();
        try {
            JSONObject obj = new JSONObject(jsonString);
            int licenseLevel = obj.getInt("licenseLevel");
            String checkSum = obj.getString("checkSum");
            info.appVersion = obj.optString("appVersion");
            info.appDate = obj.optString("appDate");
            info.appUrl = obj.optString("appUrl");
            info.allowedUpdate = obj.optString("allowedUpdate", "");
            // The server time arrives in seconds and is stored in milliseconds, so 1,700,000
            // becomes 1,700,000,000.
            info.timestamp = obj.optLong("timestamp") * 1000;
            info.suspended = obj.optString("suspended");

            // The checksum input is the plain concatenation of the identity strings, license code,
            // level and allowedUpdate, in exactly this order. A difference in any one value,
            // including configuration changed since the license was fetched, makes the level 0.
            String md5 = Utils.md5(email + dic + ico + corporation + installationId + licenseCode + licenseLevel + info.allowedUpdate);
            if (md5.equals(checkSum)) {
                info.level = licenseLevel;
            } else {
                throw new Exception("Checksum failed.");
            }
        } catch (Exception e) {
            info.level = 0;
        }
    }

    // load a "licenseLevel" from elio server
    public static String loadLicense(Context context) throws Exception {
        String url;
        // The endpoint is chosen by country flag: HU first, then CZ, otherwise the third one.
        if      (Configuration.IS_HU) url = "https://license-server.example/elioKassza/check_license.php";
        else if (Configuration.IS_CZ) url = "https://license-server.example/elioEET/check_license.php";
        else url = "https://license-server.example/elioKasaEU/check_license.php";

        String email = Configuration.getEmail(context);
        // For HU the tax ID comes straight from configuration; elsewhere it is resolved through
        // getDicByElio.
        String dic = Configuration.IS_HU ? Configuration.getDic(context) : getDicByElio(context);
        String ico = Configuration.getIco(context);
        String corporation = Configuration.getCorporation(context);
        String installationId = States.getString(context, "installationId");
        String licenseCode = Configuration.getLicenseCode(context);

        JSONObject request = new JSONObject()
                .put("email", email)
                .put("dic", dic)
                .put("ico", ico)
                .put("corporation", corporation)
                .put("licenseCode", licenseCode)
                .put("installationId", installationId)
                .put("version", Utils.getAppVersion(context));

        SoapCommunicator soapCommunicator = new SoapCommunicator();
        String responseString = soapCommunicator.https(url, request.toString(), 60);
        // overenie, že odpoveď je platný JSON
        new JSONObject(responseString);
        return responseString;
    }

    public static void loadAndSaveLicense(Context context) {
        String responseString = null;
        try {
            // On any failure the previously stored license stays untouched and the error is only
            // printed.
            responseString = loadLicense(context);

            // uloz do vlastností (SharedPreferennces)
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ekasaLicense", responseString).apply();

            // reset úrovne licencie - potrebuje sa znovu nacitat
            DataHelper.resetLicenseLevel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getDicByElio(Context context) {
        String dicConfig = Configuration.getDic(context);
        String dic;
        try {
            // The configured DIC replaces the certificate's only for a test certificate with a
            // non-empty setting; errors while loading the certificate also fall back to
            // configuration.
            if (EetUtil.isTestCertificate(ReceiptHelper.loadCertificate(context)) && !dicConfig.isEmpty()) {
                dic = dicConfig;
            } else {
                dic = EetUtil.getDic(ReceiptHelper.loadCertificate(context));
            }
        } catch (Exception ex) {
            dic = dicConfig;
        }
        return dic;
    }

    public static String getIkpByElio(Context context) {
        String ikpConfig = Configuration.getIkp(context);
        String ikp;
        try {
            String xmlIdentity = PreferenceManager.getDefaultSharedPreferences(context).getString("xmlIdentity", "");
            String ikpCert = new IdentityData(xmlIdentity).getCashRegisterCode();
            // The identity code is used unless it equals this fixed value, in which case the
            // configured code is used; missing or unparsable identity XML also falls back to
            // configuration.
            ikp = ikpCert.equals("88812345678900001") ? ikpConfig : ikpCert;
        } catch(Exception ex) {
            ikp = ikpConfig;
        }
        return ikp;
    }
}
