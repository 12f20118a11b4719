/*
 * Shows the license's dates in the summary and, on a click, refreshes the license in a background
 * task. The persisted value is a license string, which createSummary parses together with a DIČ
 * taken from the stored certificate. LicenseTask locks orientation and shows a progress dialog. It
 * then loads and persists a new license string off the main thread, and afterwards removes the
 * dialog, reports any error and unlocks orientation. The summary field is shared by the
 * constructor, the task and onBindView.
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
import android.text.style.ForegroundColorSpan;
import android.text.style.TabStopSpan;
import android.util.AttributeSet;
import android.view.View;

import cz.calnora.DialogFragmentOk;
import cz.calnora.DialogFragmentProgress;
import cz.calnora.EetUtil;
import cz.calnora.Utils;
import cz.calnora.eet.babisjevul.License;
import cz.calnora.eet.babisjevul.ReceiptHelper;

public class LicensePreference extends Preference {

    private CharSequence summary;

    public LicensePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // If building the summary fails here, summary stays null and no summary is shown.
        try {
            summary = createSummary();
        } catch (Exception e) {
            //ignore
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

        SpannableStringBuilder sb = new SpannableStringBuilder();

        // prvni radek
        String licenseString = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), "");

        // If loading the certificate or reading the DIČ fails, dic stays null and License is built
        // with null; the exception is only printed.
        String dic = null;
        try {
            dic = EetUtil.getDic(ReceiptHelper.loadCertificate(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        License license = new License(licenseString, dic);
        // The tab after each label aligns the four values at the single tab stop set below.
        String rad2 = "Licence je aktivní\t: " + license.info.activeFromAsString +
                "\nTechnická podpora\t: " + license.info.supportToAsString +
                "\nPrémiové funkce  \t: " + license.info.premiumToAsString +
                "\nPoslední ověření \t: " + license.info.lastCheckAsString;
        int color = 0xff03a9f4;
        // Converts 132 dp to pixels, e.g. at 320 dpi, 2 × 132 = 264 px.
        int colGap = (int) (getContext().getResources().getDisplayMetrics().densityDpi / 160F * 132F);
        SpannableString ss2 = new SpannableString(rad2);
        ss2.setSpan(new ForegroundColorSpan(color), 0, ss2.length(), 0);
        ss2.setSpan(new TabStopSpan.Standard(colGap), 0, ss2.length(), 0);
        sb.append(ss2);

        return sb;
    }

    private class LicenseTask extends AsyncTask<String, Integer, Integer> {

        /**
         * onPostExecute uses this tag to find and remove the progress dialog.
         */
        private static final String TAG_FRAGMENT = "dialogProgress";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A locked orientation avoids a rotation restart of the activity while the task runs;
            // the lock is released at the end of onPostExecute.
            Utils.lockScreenOrientation((Activity) getContext());

            FragmentManager fm = ((Activity) getContext()).getFragmentManager();
            DialogFragmentProgress.newInstance("Probíhá komunikace s server.example...")
                    .show(fm, TAG_FRAGMENT);
        }

        @Override
        protected Integer doInBackground(String... params) {

            int result;
            try {
                // This runs off the main thread; on any exception nothing is persisted and summary
                // keeps its previous value.
                String licenseString = License.loadLicense(getContext());
                persistString(licenseString);
                // The summary is rebuilt here in the background but applied to the view only in
                // onPostExecute.
                summary = createSummary();
                result = 0;
            } catch (Exception e) {
                // 0 means success, 9 means the message mentions PKCS12 and is treated as a
                // certificate error, and 1 means any other failure; onPostExecute chooses the
                // dialog title and message from this code.
                result = e.getMessage() != null && e.getMessage().contains("PKCS12") ? 9 : 1; // rozlisim
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer errCode) {
            // This is applied even after a failure, in which case summary is still the previous
            // one.
            setSummary(summary);

            FragmentManager fm = ((Activity) getContext()).getFragmentManager();
            DialogFragmentProgress dialog = (DialogFragmentProgress) fm.findFragmentByTag(TAG_FRAGMENT);
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state.
            fm.beginTransaction().remove(dialog).commitAllowingStateLoss();
            if (errCode != 0) {
                try {
                    String title = errCode == 9 ? "Chyba certifikátu" : "Chyba komunikace";
                    String message = errCode == 9 ? "Nastala chyba u kontroly certifikátu." : "Nastala chyba u komunikace s server.example.";
                    // Both messages get the same suffix.
                    message += " Licenci nelze ověřit";
                    DialogFragmentOk.newInstance(title, message).show(fm, "dialogOk");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Utils.unlockScreenOrientation((Activity) getContext());
        }
    }

}
