/*
 * Mails a backup to the Gmail address of the last signed-in Google account, sending it from and to
 * that same address. A click checks Gmail permissions and runs GmailTask. The task shows a
 * progress fragment, builds the backup in the app's private files directory, sends it, deletes the
 * file and reports the outcome. The "type" attribute "all" selects the full ZIP built by
 * ExportPreference.exportAll; any other value, including none, selects the settings XML.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import cz.calnora.DialogFragmentOk;
import cz.calnora.DialogFragmentProgress;
import cz.calnora.Utils;
import cz.calnora.email.GoogleMail;

import java.io.File;

public class ExportToGmailPreference extends Preference {

    private static final String MOBILECITYNS = "http://calnora.cz";

    private String type;
    private String namePrefix;

    public ExportToGmailPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        namePrefix = attrs.getAttributeValue(MOBILECITYNS, "namePrefix");
        // No default is applied, so type may be null; exportToGmail uses "all".equals(type) so
        // null falls to the settings branch.
        type = attrs.getAttributeValue(MOBILECITYNS, "type");
    }

    @Override
    protected void onClick() {
        super.onClick();

        // Without Gmail permissions nothing is sent.
        if (!Utils.checkGmailPermissions(getContext(), 13)) return;

        new GmailTask().execute();
    }

    // ------------------

    private class GmailTask extends AsyncTask<String, Integer, Integer> {

        private static final String TAG_FRAGMENT = "dialogProgress";

        private String subject;
        private String attachmentFilename;
        /**
         * Text of the last failure, shown in the dialog for result 2.
         */
        private String errorMessage;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            Utils.lockScreenOrientation((Activity)getContext());

            FragmentManager fragmentManager = ((Activity)getContext()).getFragmentManager();
            DialogFragmentProgress dialog = DialogFragmentProgress.newInstance("Probíhá komunikace s Gmailem...");
            dialog.show(fragmentManager, TAG_FRAGMENT);
        }

        @Override
        protected Integer doInBackground(String... params) {

            // Result codes for onPostExecute: 0 sent, 1 authorization needed, 2 any other error.
            int result;

            try {
                exportToGmail();
                result = 0;
            }catch (UserRecoverableAuthIOException e) {
                // The exception carries an intent for the consent screen. It is started, and the
                // user must repeat the action after granting access.
                Intent intent = e.getIntent();
                getContext().startActivity(intent);
                result = 1;
            }
            catch (Exception ex){
                ex.printStackTrace();
                errorMessage = Utils.getExceptionMessage(ex);
                result = 2;
            }

            // The temporary attachment is deleted whatever the outcome; attachmentFilename is set
            // only after the file was written.
            if(attachmentFilename != null) (new File(attachmentFilename)).delete();

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {

            FragmentManager fragmentManager = ((Activity)getContext()).getFragmentManager();
            DialogFragmentProgress dlg = (DialogFragmentProgress)fragmentManager.findFragmentByTag(TAG_FRAGMENT);
            // commitAllowingStateLoss lets the progress fragment be removed even if the activity
            // has already saved its state.
            fragmentManager.beginTransaction().remove(dlg).commitAllowingStateLoss();

            String txt = null;
            switch (result){
                case 0:
                    txt = "Odeslána na Gmail jako:\n" + subject;
                    break;

                case 1:
                    txt = "Nebyla odeslána kvůli chybějícímu oprávnění. Pokud je nyní oprávnění povolené, zkuste akci znovu.";
                    break;

                default:
                    txt = "Nastala chyba při ukládání souboru " + subject + "\n\n" + errorMessage;
            }

            // A failure to show the result dialog is ignored, so the orientation unlock still
            // runs.
            try {
                DialogFragmentOk dialog = DialogFragmentOk.newInstance("Záloha nastavení", txt);
                dialog.show(fragmentManager, "dialogOk");
            }catch (Exception ex){}

            Utils.unlockScreenOrientation((Activity)getContext());
        }

        // Metoda volaná v threadu
        private void exportToGmail() throws Exception {

            // Runs on the worker thread; subject is kept in a field so onPostExecute can show it.
            String to = GoogleSignIn.getLastSignedInAccount(getContext()).getEmail();
            String path = getContext().getFilesDir() + "/";
            subject = namePrefix + Utils.getDatetimeAsFixedString(System.currentTimeMillis());
            String text;
            String fname, extension;

            if("all".equals(type)) {
                fname = "kompletni_zaloha." + Utils.getFileTimestamp();
                int exportResult = ExportPreference.exportAll(getContext(), path, fname);
                if (exportResult != 0) throw new Exception("Chyba při vytváření kompletní zálohy (" + exportResult + ")");
                text = "Účtenky, zboží, nastavení.";
                extension = ".zip";
            }else{
                fname = "nastaveni_" + Utils.getFileTimestamp();
                String xml = PreferenceHelper.getXmlByPreferences(PreferenceManager.getDefaultSharedPreferences(getContext()));
                if (Utils.saveFile(getContext(), path, fname, Utils.MIME_XML, xml) != 0) throw new Exception(Utils.lastError);
                text = "Nastavení.";
                extension = ".xml";
            }
            // The attachment path appends the extension to the name passed to the save call, for
            // example path + "nastaveni_" + timestamp + ".xml".
            attachmentFilename = path + fname + extension;

            GoogleMail googleMail = new GoogleMail();
            // init is called before sending, with the same address that both sends and receives.
            googleMail.init(getContext(), to);
            googleMail.sendMessageAsText(to, to, subject, text, attachmentFilename);
        }


    }
}
