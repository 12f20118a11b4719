/*
 * Restores settings or a full backup from Gmail messages. A click checks storage permission, then
 * TaskGetList searches Gmail in the background for messages whose subject matches namePrefix and
 * offers them in a selection dialog. Choosing one runs TaskGetMessage, which calls
 * downloadAndImport. The type attribute picks the mode: "all" saves the message's attachments to
 * external storage and hands the first one to ImportPreference.importAll, while any other value
 * treats the message body as settings XML. Both tasks lock screen orientation and show a progress
 * dialog until their onPostExecute removes it.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import cz.calnora.DialogFragmentOk;
import cz.calnora.DialogFragmentProgress;
import cz.calnora.DialogFragmentSelectGmail;
import cz.calnora.FileInfo;
import cz.calnora.Utils;
import cz.calnora.eet.babisjevul.Configuration;
import cz.calnora.eet.babisjevul.GmailHelper;

import java.util.List;

public class ImportFromGmailPreference extends Preference implements DialogFragmentSelectGmail.OnGmailSelectedListener {

    private static final String MOBILECITYNS = "http://calnora.cz";
    private static final String TAG_SELECT_GMAIL = "dialogSelect";
    /**
     * Both values come from the preference's XML attributes in the custom namespace; namePrefix
     * builds the Gmail search and type selects the import mode, where null counts as the non-"all"
     * mode.
     */
    private String namePrefix;
    private String type;

    public ImportFromGmailPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.namePrefix = attrs.getAttributeValue(MOBILECITYNS, "namePrefix");
        this.type = attrs.getAttributeValue(MOBILECITYNS, "type");
    }

    @Override
    protected void onClick() {
        super.onClick();

        // Without storage permission the click stops here; in "all" mode attachments are written
        // to external storage.
        if(!PreferenceHelper.isStoragePermissionsGranted((Activity)getContext(), 13))
            return;

        new TaskGetList().execute();
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        try {
            // After the activity is recreated, a selection dialog restored under TAG_SELECT_GMAIL
            // is given this preference as its listener again, so a later pick still reaches
            // onFileSelected; any failure here, such as a context that is not an Activity, is
            // ignored.
            DialogFragmentSelectGmail dialog = (DialogFragmentSelectGmail)((Activity)getContext()).getFragmentManager().findFragmentByTag(TAG_SELECT_GMAIL);
            if (dialog != null) {
                dialog.setListener(this);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onFileSelected(FileInfo file) {
        new TaskGetMessage().execute(file);
    }

    /**
     * Runs on the TaskGetMessage worker thread; every failure is thrown so that the task can
     * report it together with the file name.
     */
    private void downloadAndImport(String id) throws Exception {
        GmailHelper gmail = new GmailHelper(getContext());
        if("all".equals(type)) {
            String fileName = Environment.getExternalStorageDirectory() + "/";
            String[] zipNames;
            // Attachments are saved under the external storage root, and only the first returned
            // name is imported, so a message with several files imports just one.
            zipNames = gmail.loadMessageAttachments(id, fileName);
            if(zipNames.length < 1)
                throw new Exception("Žádný soubor nebyl nalezen.");
            // A null task is passed because no TaskLongOperation exists on this path.
            ImportPreference.importAll(getContext(), zipNames[0], null);
        }
        else {
            String body = gmail.loadMessageBody(id);
            if (body.isEmpty())
                throw new Exception("Soubor je prázdný.");
            if (!body.startsWith("<?xml"))
                throw new Exception("Soubor není XML.");

            // The next receipt numbers are read before the XML overwrites preferences, so an older
            // backup cannot move them backwards. Example: current "120" and imported "95" give 120
            // > 95, so 120 is written back, while an imported "130" is kept. Non-numeric values
            // make Integer.valueOf throw, which the task shows as an error.
            String oldReceiptNumber = Configuration.getNextReceiptNumber(getContext());
            String oldNoregReceiptNumber = Configuration.getNextNoregReceiptNumber(getContext());
            PreferenceHelper.setPreferencesByXml(
                    PreferenceManager.getDefaultSharedPreferences(getContext()),
                    body);
            String newReceiptNumber = Configuration.getNextReceiptNumber(getContext());
            if(Integer.valueOf(oldReceiptNumber) > Integer.valueOf(newReceiptNumber))
                Configuration.setNextReceiptNumber(getContext(), oldReceiptNumber);
            String newNoregReceiptNumber = Configuration.getNextNoregReceiptNumber(getContext());
            if(Integer.valueOf(oldNoregReceiptNumber) > Integer.valueOf(newNoregReceiptNumber))
                Configuration.setNextNoregReceiptNumber(getContext(), oldNoregReceiptNumber);
        }
    }

    /**
     * Lists candidate messages; doInBackground returns 0 when the list loaded, 1 when Gmail needs
     * user consent and 2 on any other error, and onPostExecute picks the dialog from that code.
     */
    private class TaskGetList extends AsyncTask<String, Integer, Integer> {

        private static final String TAG_PROGRESS = "dialogProgress";
        private List<FileInfo> files;
        private String errorMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.lockScreenOrientation((Activity) getContext());
            FragmentManager fm = ((Activity) getContext()).getFragmentManager();
            DialogFragmentProgress.newInstance("Probíhá komunikace s Gmailem...").show(fm, TAG_PROGRESS);
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                GmailHelper gmail = new GmailHelper(getContext());
                // Gmail search syntax: matches messages whose subject contains namePrefix.
                files = gmail.loadListMessages("subject:"+namePrefix);
                return 0; //ok
            }
            catch (UserRecoverableAuthIOException e) {
                // The exception carries an intent for the consent screen, which is started at
                // once; the user has to run the import again after granting access.
                Intent permissionRequestIntent = e.getIntent();
                getContext().startActivity(permissionRequestIntent);
                return 1; //permission
            }
            catch (Exception e) {
                e.printStackTrace();
                errorMessage = Utils.getExceptionMessage(e);
                return 2; //error
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            FragmentManager fm = ((Activity) getContext()).getFragmentManager();
            DialogFragmentProgress df = (DialogFragmentProgress) fm.findFragmentByTag(TAG_PROGRESS);
            // The progress dialog is looked up by tag rather than kept in a field, and
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state.
            fm.beginTransaction().remove(df).commitAllowingStateLoss();

            if(result == 0) {
                // An empty search result shows only an informational dialog and no selection list.
                if(files.size() == 0) {
                    try {
                        DialogFragmentOk.newInstance(null, "Nebyl nalezen žádný soubor.").show(fm, "dialogOk");
                    }
                    catch (Exception ignored) {}
                }
                else {
                    DialogFragmentSelectGmail dialog = DialogFragmentSelectGmail.newInstance(files);
                    // The listener is set here directly and is set again in onAttachedToActivity
                    // if the dialog outlives a recreation.
                    dialog.setListener(ImportFromGmailPreference.this);
                    try {
                        dialog.show(fm, TAG_SELECT_GMAIL);
                    }
                    catch (Exception ignored) {}
                }
            }
            else {
                String message;
                if(result == 1) {
                    message = "Přístup na Gmail byl odmítnut kvůli chybějícímu oprávnění. Pokud je nyní oprávnění povolené, zkuste akci znovu.";
                }
                else {
                    message = "Nastala chyba u přístupu k Gmailu.\n\n" + errorMessage;
                }
                try {
                    DialogFragmentOk.newInstance("Obnovení nastavení", message).show(fm, "dialogOk");
                }
                catch (Exception ignored) {}
            }

            // Orientation stays locked from onPreExecute until every dialog change is done, so a
            // rotation cannot recreate the activity while the task still uses getContext().
            Utils.unlockScreenOrientation((Activity) getContext());
        }
    }

    /**
     * Downloads and imports the chosen message; params[0] is the single FileInfo passed by
     * onFileSelected and is kept in file so onPostExecute can name it. Result 0 means success and
     * 2 means downloadAndImport threw.
     */
    private class TaskGetMessage extends AsyncTask<FileInfo, Integer, Integer> {

        private static final String TAG_PROGRESS = "dialogProgress2";
        private String errorMessage;
        private FileInfo file;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.lockScreenOrientation((Activity) getContext());
            FragmentManager fm = ((Activity) getContext()).getFragmentManager();
            DialogFragmentProgress.newInstance("Probíhá komunikace s Gmailem...").show(fm, TAG_PROGRESS);
        }

        @Override
        protected Integer doInBackground(FileInfo... params) {
            int result = 0;
            file = params[0];
            try {
                downloadAndImport(file.id);
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = Utils.getExceptionMessage(e);
                result = 2; //error
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            FragmentManager fm = ((Activity)getContext()).getFragmentManager();
            DialogFragmentProgress df = (DialogFragmentProgress)fm.findFragmentByTag(TAG_PROGRESS);
            fm.beginTransaction().remove(df).commitAllowingStateLoss();

            // In "all" mode only a failure is reported to the user here and the activity is not
            // recreated.
            if(!"all".equals(type) || result != 0) {
                String message;
                if (result == 0) {
                    message = "Podle souboru\n" + file.name;
                } else {
                    message = "Nastala chyba u čtení konfigurace ze souboru\n" + file.name + "\n\n" + errorMessage;
                }
                try {
                    DialogFragmentOk.newInstance("Obnovení nastavení", message).show(fm, "dialogOk");
                } catch (Exception ignored) {
                }
            }

            Utils.unlockScreenOrientation((Activity) getContext());

            // Only a successful settings import recreates the activity, so the preference screens
            // reload the values just written.
            if(result == 0 && !"all".equals(type))
                ((Activity)getContext()).recreate();
        }
    }

}
