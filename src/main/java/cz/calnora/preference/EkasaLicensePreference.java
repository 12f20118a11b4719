/*
 * Shows the active license and refreshes it on click. createSummary decodes the stored license
 * using the identity's cash register code, the CHDU label and the license code, and records the
 * level and the allowed-update date in fields. createSummaryText turns the level bits into names.
 * A click runs LicenseTask, which loads a new license in the background, persists it, rebuilds the
 * summary and reports the returned message in a dialog, while onBindView keeps applying the shared
 * summary field.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import cz.calnora.DialogFragmentOk;
import cz.calnora.DialogFragmentProgress;
import cz.calnora.Utils;
import cz.calnora.eet.babisjevul.Configuration;
import cz.calnora.eet.babisjevul.EkasaLicense;
import cz.calnora.eet.babisjevul.ElioLicense;
import cz.calnora.eet.babisjevul.R;
import cz.calnora.eet.babisjevul.States;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.datamessages.IdentityData;

public class EkasaLicensePreference extends Preference {

    private CharSequence summary;
    /**
     * Milliseconds of the license's allowed-update date, 0 when it is missing or unparsable;
     * LicenseTask reads it after createSummary has run.
     */
    private long allowedUpdate;
    private int licenseLevel;

    public EkasaLicensePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            summary = createSummary();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onBindView(View view) {
        setSummary(summary);
        super.onBindView(view);
    }

    @Override
    protected void onClick() {
        super.onClick();
        new LicenseTask().execute();
    }

    private CharSequence createSummary() {
        //načtení
        String oldLicense = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), "");
        String cashRegisterCode = null;
        String chdu = null;
        String code = null;
        try {
            String identity = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getString("xmlIdentity", "");
            // If the identity XML is missing or invalid, the exception skips the rest of the
            // block, so the CHDU label and license code stay null as well.
            cashRegisterCode = new IdentityData(identity).getCashRegisterCode();

            chdu = Configuration.getChduLabel(getContext());
            code = Configuration.getLicenseCode(getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        EkasaLicense el = new EkasaLicense(oldLicense, cashRegisterCode, chdu, code);
        allowedUpdate = 0;
        try {
            // Parsed with the y-M-d pattern; a failed parse leaves allowedUpdate at 0.
            allowedUpdate = new SimpleDateFormat("y-M-d", Locale.getDefault())
                    .parse(el.info.allowedUpdate).getTime();
        } catch (Exception e) {
        }

        licenseLevel = el.info.level;
        return createSummaryText(licenseLevel);
    }

    /*ELIO*/
    private CharSequence createSummaryElio() {
        String oldLicense = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), "");

        //načtení

        String email = Configuration.getEmail(getContext());
        String dic = ElioLicense.getDicByElio(getContext());
        String ico = Configuration.getIco(getContext());
        String cor = Configuration.getCorporation(getContext());
        String code = Configuration.getLicenseCode(getContext());
        String uuid = States.getString(getContext(), "installationId");

        ElioLicense el = new ElioLicense(oldLicense, email, dic, ico, cor, code, uuid);

        return createSummaryText(el.info.level);
    }

    private CharSequence createSummaryText(int level) {
        String[] names = new String[] {
                getContext().getString(R.string.None),			    //0
                getContext().getString(R.string.Basic),			    //1
                "SumUp",						//2
                "REST API",					//3
                "Premium",					//4
                "Backoffice",					//5
                "",							//6
                "",							//7
                "",							//8
                "CommTax2",					//9
                "",							//10
                "No online check",			//11
                "",							//12
                "CHDÚ Swissbit",				//13
                "Internal CHDÚ",				//14
                "BT+USB printer",				//15
        };

        StringBuilder result = new StringBuilder();

        // Level 2 is widened to 3, so Basic is listed along with SumUp.
        if(level == 2) level = 3;
        if(level == 0) {
            result.append(names[0]);
        } else {
            //pro všechny platné bity, které je možné uvést nebo je v licensem = 1, vypsat konkrétní licensem
            int i = 1;
            // j indexes names while i is the matching bit 1<<(j-1), so names[1] belongs to bit 0
            // and names[3] to bit 2; bits with an empty name are skipped. For example, level 0x25
            // sets bits 0, 2 and 5 and gives "Basic, REST API (max. 3 clients)", because bit 5
            // maps to an empty name.
            for(int j = 1; j < 16; j++) {
                if ((level & i) > 0 && !names[j].isEmpty()) {
                    result.append(result.length() == 0 ? "" : ", ");
                    result.append(names[j]);

                    //maximální počet pokladen
                    if (i == 4) {
                        // Bits 4 to 6 hold the client count minus one: 0x25 & 0x70 = 0x20, shifted
                        // right by 4 gives 2, plus 1 is 3.
                        int max = ((level & 0x0070) >> 4) + 1;
                        result.append(" (max. ").append(max).append(" ").append(max == 1 ? "client" : "clients").append(")");
                    }
                }
                i <<= 1;
            }
        }

        result = new StringBuilder(getContext().getString(R.string.Active_license) + ": " + result + ".");

        //text
        SpannableStringBuilder styledText = new SpannableStringBuilder();
        styledText
                .append(getContext().getString(R.string.Click_to_refresh_))
                .append("\n\n");

        int blue = 0xff03a9f4;
        SpannableString redSpannable = new SpannableString(result.toString());
        // One colour span covers the whole license line, and the refresh hint above it stays
        // unstyled.
        redSpannable.setSpan(new ForegroundColorSpan(blue),0,redSpannable.length(), 0);
        styledText.append(redSpannable);

        return styledText;
    }

    private class LicenseTask extends AsyncTask<String,Integer,String> {
        private static final String TAG_FRAGMENT = "dialogProgress";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Orientation stays locked until onPostExecute unlocks it, after the progress dialog
            // is removed.
            Utils.lockScreenOrientation((Activity)getContext());
            FragmentManager fm = ((Activity) getContext()).getFragmentManager();
            String title = getContext().getString(R.string.Communication_with_meldelor);
            DialogFragmentProgress newFragment = DialogFragmentProgress.newInstance(title);
            newFragment.show(fm, TAG_FRAGMENT);
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            try {
                if(!Chdu.getInstance().isInitialized()) {
                    throw new Exception(getContext().getString(R.string.CHDU_is_not_connected_));
                }
                String license = EkasaLicense.loadLicense(getContext());
                // The new license is stored first so that createSummary reads it and refreshes
                // licenseLevel and allowedUpdate, which the check below depends on.
                persistString(license);
                summary = createSummary();
                JSONObject info = new JSONObject(license);
                // A license without the message or suspended field throws, and the whole result
                // becomes the failure text.
                result = info.getString("message");
                //kontrola aktualizace
                if (licenseLevel > 0 && allowedUpdate < 1784530110701L) {
                    String inspectDate = new SimpleDateFormat("d.M.y", Locale.getDefault()).format(allowedUpdate);
                    result = result +  " " + getContext().getString(R.string.Version_not_allowed, inspectDate);
                }
                String suspended = new JSONObject(license).getString("suspended");
                if(!TextUtils.isEmpty(suspended)) {
                    result = result + " " + suspended;
                }
            } catch (Exception e) {
                // Any failure, including a missing CHDU connection, replaces the result with the
                // failure heading and the exception message.
                result = getContext().getString(R.string.License_check_failed) + "\n\n" + e.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Applies the summary built in doInBackground, then removes the progress dialog by its
            // tag; commitAllowingStateLoss lets the removal go through even after the activity
            // state has been saved.
            setSummary(summary);
            FragmentManager fm = ((Activity) getContext()).getFragmentManager();
            DialogFragmentProgress fragment = (DialogFragmentProgress) fm.findFragmentByTag(TAG_FRAGMENT);
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
            try {
                DialogFragmentOk newFragment = DialogFragmentOk.newInstance(getContext().getString(R.string.License), result);
                newFragment.show(fm, "dialogOk");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Utils.unlockScreenOrientation((Activity)getContext());
        }
    }
}
