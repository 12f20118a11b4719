/*
 * Shows the installed and latest app version as a preference summary and, on click, refreshes the
 * license and offers to download and install a newer APK. createSummary reads two things: the
 * license JSON stored under this preference's key, and the cash register code from the
 * "xmlIdentity" XML. From them it fills lastAppVersion, lastAppDate, allowedUpdate, lastAppUrl and
 * licenseLevel, which showDialog later reads. A click runs LicenseTask, which persists a license
 * from EkasaLicense.loadLicense, rebuilds the summary and then calls showDialog on the UI thread.
 * Choosing Download runs downloadAndInstall, which passes the saved file to install once the
 * download succeeds.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TabStopSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.FileProvider;

import cz.calnora.DialogFragmentProgress;
import cz.calnora.SoapCommunicator;
import cz.calnora.Utils;
import cz.calnora.eet.babisjevul.Configuration;
import cz.calnora.eet.babisjevul.EkasaLicense;
import cz.calnora.eet.babisjevul.R;
import cz.calnora.eet.babisjevul.TaskLongOperation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.datamessages.IdentityData;

public class EkasaUpdatePreference extends Preference {

    /**
     * Styled summary text built by createSummary; written on LicenseTask's worker thread and
     * applied in onBindView and LicenseTask.onPostExecute.
     */
    private CharSequence summary;
    private String lastAppVersion;
    /**
     * Epoch milliseconds of the latest release parsed from the license, 0 when missing or
     * unparsable.
     */
    private long lastAppDate;
    private String lastAppUrl;
    /**
     * Epoch milliseconds of the license's allowed-update date, 0 when missing or unparsable;
     * showDialog offers a download only when it is later than lastAppDate.
     */
    private long allowedUpdate;
    /**
     * Level from the license; showDialog adds version advice only when it is above 0.
     */
    private int licenseLevel;

    /**
     * Opaque ARGB color applied to the version lines of the summary.
     */
    final static int BLUE = 0xFF03A9F4;

    public EkasaUpdatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Any failure while building the summary is ignored here, so summary can stay null until a
        // later LicenseTask rebuilds it.
        try {
            summary = createSummary();
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onBindView(View view) {
        // Set before super.onBindView so the bound view shows the stored summary text.
        setSummary(summary);

        super.onBindView(view);
    }

    @Override
    protected void onClick() {
        // Without storage permission the click stops here and no license check starts.
        if (!PreferenceHelper.isStoragePermissionsGranted(
                (Activity)getContext(), 13)) return;

        super.onClick();

        new LicenseTask().execute();
    }

    private CharSequence createSummary() {

        // License JSON persisted by LicenseTask under this preference's key; empty before the
        // first successful check.
        String licenseStr = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), "");
        String chduLabel = Configuration.getChduLabel(getContext());
        String vatNumber = Configuration.getLicenseCode(getContext());

        String chduSerial = null;
        // If the identity XML is missing or fails to parse, chduSerial stays null and is passed to
        // EkasaLicense as null.
        try {
            String xmlIdentity = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("xmlIdentity", "");
            IdentityData identityData = new IdentityData(xmlIdentity);
            chduSerial = identityData.getCashRegisterCode();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        EkasaLicense.INFO info = new EkasaLicense(licenseStr, chduSerial, chduLabel, vatNumber).info;

        // Reset before parsing so a failed parse of info.appDate leaves 0, which createSummaryText
        // shows as "?"; the y-M-d pattern also accepts unpadded month and day numbers.
        lastAppDate = 0;
        try {
            lastAppDate = (new SimpleDateFormat("y-M-d", Locale.getDefault())).parse(info.appDate).getTime();
        }catch (Exception ex){}

        // A failed parse leaves 0, which is not later than any lastAppDate after the epoch, so
        // showDialog then reports the new version as not allowed.
        allowedUpdate = 0;
        try {
            allowedUpdate = (new SimpleDateFormat("y-M-d", Locale.getDefault())).parse(info.allowedUpdate).getTime();
        }catch (Exception ex){}

        lastAppVersion = info.appVersion;
        lastAppUrl = info.appUrl;

        licenseLevel = info.level;

        // Datum sestavení aktuální verze
        CharSequence str = createSummaryText(Utils.getAppVersion(getContext()), 1784530110701L,
                                    lastAppVersion, lastAppDate);
        return str;
    }

    // Text souhrnu s aktuální a nejnovější verzí
    private CharSequence createSummaryText(String currApp, long currBuilt, String lastApp, long lastBuilt) {

        // First line: the installed version and the fixed build timestamp formatted as d.M.y.
        // Second line: the latest version, or "?" when the license gave none, and its date, or "?"
        // when lastBuilt is 0.
        StringBuilder builder = new StringBuilder();
        builder.append(getContext().getString(R.string.Your_version_X_from_Y,
                currApp,
                (new SimpleDateFormat("d.M.y", Locale.getDefault())).format(currBuilt))
        ).append("\n");

        builder.append(getContext().getString(R.string.Latest_version_X_from_Y,
                TextUtils.isEmpty(lastApp) ? "?" : lastApp,
                lastBuilt > 0 ? (new SimpleDateFormat("d.M.y", Locale.getDefault())).format(lastBuilt) : "?")
        );

        // Converts 132 dp to pixels. At 320 dpi the factor is 320/160 = 2, giving a 264 px tab
        // stop so tab-separated parts of the version lines align.
        int tabstop = (int) (132 * (getContext().getResources().getDisplayMetrics().densityDpi / 160f));
        SpannableStringBuilder builder2 = new SpannableStringBuilder();
        // The refresh hint comes first and stays uncolored; only the version block appended after
        // it gets the blue and tab-stop spans.
        builder2.append(getContext().getString(R.string.Click_to_refresh_)).append("\n\n");
        SpannableString span = new SpannableString(builder.toString());
        span.setSpan(new ForegroundColorSpan(BLUE), 0, span.length(), 0);
        span.setSpan(new TabStopSpan.Standard(tabstop), 0, span.length(), 0);	// Zarovnat za-tab-mi
        builder2.append(span);

        return builder2;
    }

    /**
     * Compares dot-separated versions part by part, padding the shorter one with "0" parts, and
     * returns negative, 0 or positive like a comparator. Parts that both parse as long compare
     * numerically, so "1.10" against "1.9" compares 10 with 9 and is positive, while "1.2" and
     * "1.2.0" are equal. If either part is not a number, the pair falls back to String.compareTo,
     * so "2a" against "10" compares '2' with '1' and is positive.
     */
    public static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String sa = i < pa.length ? pa[i].trim() : "0";
            String sb = i < pb.length ? pb[i].trim() : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(sa), Long.parseLong(sb));
            } catch (NumberFormatException ex) {
                c = sa.compareTo(sb);
            }
            if (c != 0) return c;
        }
        return 0;
    }

    /**
     * Appends version advice to msg and shows it in a dialog with OK. With licenseLevel 0 or
     * below, only msg is shown. An installed version equal to or newer than lastAppVersion adds
     * the up-to-date note. An older one adds the new-version note, then either the not-allowed
     * note or a Download button.
     */
    private void showDialog(String msg){

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                                            .setTitle(R.string.App_update)
                                            .setPositiveButton(R.string.OK, null);

        if(licenseLevel > 0) {
            if (compareVersions(Utils.getAppVersion(getContext()), lastAppVersion) >= 0) {
                msg += " " + getContext().getString(R.string.Your_version_is_latest);                   // Je aktuální, aktualizaci není třeba stahovat
            } else {
                String dateStr = (new SimpleDateFormat("d.M.y", Locale.getDefault())).format(lastAppDate);
                msg += " " + getContext().getString(R.string.New_version_is_available,
                        lastAppVersion, dateStr);

                // Download is offered only when the allowed-update date is later than the release
                // date of the newest version.
                if(allowedUpdate <= lastAppDate ){
                    String allowedStr = (new SimpleDateFormat("d.M.y", Locale.getDefault())).format(allowedUpdate);
                    msg += " " + getContext().getString(R.string.Version_not_allowed, allowedStr);      // Povolená pouze verze do allowedUpdate
                }else {
                    builder.setNegativeButton(R.string.Cancel, null);
                    // A second setPositiveButton replaces the OK set on the builder, so the dialog
                    // then has Cancel and Download.
                    builder.setPositiveButton(R.string.Download, (dialog, which) -> {
                                downloadAndInstall(lastAppUrl);
                            }
                    );
                }
            }
        }
        AlertDialog dialog = builder	.setMessage(msg)
                .create();
        dialog.show();
    }

    /**
     * Saves into the public Downloads directory under the URL's last path segment, so a link
     * ending in app.apk is written as app.apk in that directory.
     */
    private void downloadAndInstall(String link){

        String fname = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                + "/" + Uri.parse(link).getLastPathSegment();

        new TaskLongOperation(getContext(), R.string.App_update){

            @Override
            protected String doInBackground(String... params) {

                try {
                    SoapCommunicator commu = new SoapCommunicator();

                    // Download progress from the callback is forwarded to TaskLongOperation
                    // through publishProgress.
                    commu.download(link, fname, progress -> {
                        publishProgress(progress);
                    });
                } catch (Exception ex) {
                    // A non-null result carries the error text; null means success.
                    return EkasaUpdatePreference.this.getContext().getString(R.string.Error_occured_) + "\n\n" + ex.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {

                super.onPostExecute(result);

                // Only a successful download, signalled by a null result, leads to install.
                if(result == null) install(fname);
            }

        }.execute();

    }

    private void install(String path){

        Uri uri;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            uri = FileProvider.getUriForFile(getContext(), getContext().getString(R.string.file_provider_authority_ekasa), new File(path));
        else uri = Uri.fromFile(new File(path));

        Intent intent = new Intent(Intent.ACTION_VIEW );
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Marks the request as not coming from an unknown source; the APK MIME type set next
        // routes the intent to the package installer.
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        intent.setDataAndType( uri, "application/vnd.android.package-archive" );
        try{
            getContext().startActivity( intent );
        }catch(Exception ex){
            // If no activity handles the intent or starting fails, the exception message is shown
            // in a warning dialog.
            Utils.showDialogOK(getContext(), getContext().getString(R.string.Warning), ex.getMessage());
        }
    }

    /**
     * Refreshes the license off the UI thread behind a progress dialog and returns the text for
     * showDialog. onPreExecute locks orientation and shows the fragment under TAG_FRAGMENT;
     * onPostExecute removes that fragment and unlocks.
     */
    private class LicenseTask extends AsyncTask<String, Integer, String> {

        private static final String TAG_FRAGMENT = "dialogProgress";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Locking keeps a rotation from recreating the activity while the task still reaches
            // it through getContext().
            Utils.lockScreenOrientation((Activity)getContext());

            FragmentManager fragmentManager = ((Activity)getContext()).getFragmentManager();
            DialogFragmentProgress dialog = DialogFragmentProgress.newInstance(
                    getContext().getString(R.string.Communication_with_meldelor));

            dialog.show(fragmentManager, TAG_FRAGMENT);
        }

        @Override
        protected String doInBackground(String... params) {

            String msg;
            try {
                // Without an initialized CHDU the check fails early with the not-connected
                // message.
                if (!Chdu.getInstance().isInitialized()) throw new Exception(getContext().getString(R.string.CHDU_is_not_connected_));

                String licenseStr = EkasaLicense.loadLicense(getContext());          // JSON

                // Uloží licenci do preference
                persistString(licenseStr);
                // The license is persisted before the summary is rebuilt, because createSummary
                // reads it back from shared preferences.
                summary = createSummary();

                JSONObject json = new JSONObject(licenseStr);
                // The "message" field of the license JSON becomes the dialog text; any failure
                // above yields the license-check-failed text plus the exception message instead.
                msg = json.getString("message");
            }catch (Exception ex){
                msg = getContext().getString(R.string.License_check_failed) + "\n\n" + ex.getMessage();
            }

            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
            setSummary(summary);

            // Zavřít dialog
            FragmentManager fragmentManager = ((Activity)getContext()).getFragmentManager();

            // The progress fragment is looked up by tag rather than kept in a field;
            // commitAllowingStateLoss lets the removal proceed even after the activity saved its
            // state.
            DialogFragmentProgress dlg = (DialogFragmentProgress)fragmentManager.findFragmentByTag(TAG_FRAGMENT);
            fragmentManager.beginTransaction().remove(dlg).commitAllowingStateLoss();
            try {
                // Errors from showDialog are only printed, so the orientation unlock below still
                // runs.
                showDialog(msg);
            }catch (Exception ex){ex.printStackTrace();}

            Utils.unlockScreenOrientation((Activity)getContext());
        }

    }
}
