/*
 * Restores settings or a full backup from a file in external storage. A click checks storage
 * permission and opens a file picker filtered by namePrefix and the type attribute. The chosen
 * file goes through startImportSettings to setPreferences for XML, or through startImportAll to
 * importAll for a zip. importAll is public and static so ImportFromGmailPreference reuses it for
 * downloaded attachments. The static isRefresh and unsentReceiptsNuber are written on the worker
 * thread, read afterwards in onPostExecute, and shared by all instances.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import cz.calnora.DialogFragmentSelectFile;
import cz.calnora.Utils;
import cz.calnora.eet.babisjevul.Configuration;
import cz.calnora.eet.babisjevul.DataHelper;
import cz.calnora.eet.babisjevul.EetDb;
import cz.calnora.eet.babisjevul.EkasaUtils;
import cz.calnora.eet.babisjevul.Item;
import cz.calnora.eet.babisjevul.R;
import cz.calnora.eet.babisjevul.Receipt;
import cz.calnora.eet.babisjevul.TaskLongOperation;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;

public class ImportPreference extends Preference implements DialogFragmentSelectFile.OnFileSelectedListener {

    /**
     * Set true after a successful import and false for an empty settings file or a failed zip;
     * onPostExecute uses it to choose between recreating or restarting and a plain report.
     */
    private static boolean isRefresh;
    private static final String TAG_FRAGMENT = "dialogSelectFile";
    private static final String MOBILECITYNS = "http://calnora.cz";
    private String namePrefix;
    private String type;
    /**
     * Number of receipts counted as unsent by EkasaUtils.checkUnsentReceipts in the last
     * setReceipts call, shown in the importAll summary.
     */
    private static int unsentReceiptsNuber;

    public ImportPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.namePrefix = attrs.getAttributeValue(MOBILECITYNS, "namePrefix");
        this.type = attrs.getAttributeValue(MOBILECITYNS, "type");
    }

    @Override
    protected void onClick() {
        super.onClick();

        if(!PreferenceHelper.isStoragePermissionsGranted((Activity)getContext(), 13))
            return;

        String dir = Environment.getExternalStorageDirectory() + "/";
        // Type "all" gives the pattern namePrefix followed by "*.zip"; any other type, including
        // null, gives namePrefix followed by "*.xml".
        String name = namePrefix + ("all".equals(type) ? "*.zip" : "*.xml");
        DialogFragmentSelectFile dialog = DialogFragmentSelectFile.newInstance(dir, name, false);
        dialog.setListener(this);
        dialog.show(((Activity)getContext()).getFragmentManager(), TAG_FRAGMENT);
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        try {
            // After a recreation, a picker restored under TAG_FRAGMENT gets this preference as its
            // listener again so the selection still reaches onFileSelected; failures here are
            // ignored.
            DialogFragmentSelectFile dialogFileSelect = (DialogFragmentSelectFile)((Activity)getContext()).getFragmentManager().findFragmentByTag(TAG_FRAGMENT);
            if (dialogFileSelect != null) {
                dialogFileSelect.setListener(this);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onFileSelected(String fileName) {
        if ("all".equals(type)) {
            startImportAll(getContext(), fileName);
        } else{
            startImportSettings(getContext(), fileName);
        }
    }

    private void startImportSettings(final Context context, final String fileName) {
        new TaskLongOperation(context, R.string.Settings) {
            @Override
            protected String doInBackground(String... strings) {
                // Runs off the main thread; the outcome is passed back only through isRefresh, so
                // an empty file leaves the activity as it is.
                importSettings(ImportPreference.this.getContext(), fileName);
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if(isRefresh)
                    ((Activity)context).recreate();
            }
        }.execute();
    }

    private void importSettings(Context context, String fileName) {
        String xml = Utils.loadFile(context, fileName);
        // An empty file is skipped without touching preferences.
        if(xml.length() > 0) {
            setPreferences(context, xml);
            isRefresh = true;
        }
        else {
            isRefresh = false;
        }
    }

    private void startImportAll(final Context context, final String fileName) {
        new TaskLongOperation(context, R.string.Complete_backup) {
            @Override
            protected String doInBackground(String... strings) {
                return importAll(ImportPreference.this.getContext(), fileName, this);
            }

            @Override
            protected void onPostExecute(String s) {
                // On success the done dialog shows the summary and offers an exit; on failure the
                // task's own onPostExecute handles the message s.
                if(isRefresh)
                    DialogFragmentDone
                            .newInstance(context.getString(R.string.Complete_backup), s, isRefresh)
                            .show(((Activity) context).getFragmentManager(), "dialog");
                else
                    super.onPostExecute(s);
            }
        }.execute();
    }

    /**
     * Each entry is read completely as UTF-8 text, line by line with "\n" appended, then
     * dispatched by its exact name: nastaveni.xml to setPreferences, uctenky.json to setReceipts
     * and zbozi.json to setWares; other entries are read and ignored. The counters stay 0 for
     * missing entries, and any exception, including bad JSON or a bad number, turns the result
     * into an error text with isRefresh false. task may be null and is passed on to
     * checkUnsentReceipts.
     */
    public static String importAll(Context context, String fileName, TaskLongOperation task) {
        String res;
        try {
            ZipFile zipFile = new ZipFile(fileName);
            int r1 = 0, r2 = 0, r3 = 0;
            Enumeration zipEntries = zipFile.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry ze = (ZipEntry)zipEntries.nextElement();
                String fn = ze.getName();
                InputStream is = zipFile.getInputStream(ze);
                StringBuilder sb = new StringBuilder(1024);
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF8"));
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                br.close();
                String json = sb.toString();

                switch (fn) {
                    case "nastaveni.xml": {
                        r1 = setPreferences(context, json);
                        break;
                    }
                    case "uctenky.json": {
                        r2 = setReceipts(context, json, task);
                        break;
                    }
                    case "zbozi.json": {
                        r3 = setWares(context, json);
                        break;
                    }
                }
            }
            zipFile.close();
            // Four summary lines: settings OK, or "neobnoveno" when no nastaveni.xml was present,
            // then receipts imported, unsent receipts and wares imported.
            res = context.getString(R.string.Settings) + " ................... " + (r1 == 1 ? "OK" : "neobnoveno")+"\n" +
                    context.getString(R.string.receipts) + " ......................... " + r2 +"\n" +
                        context.getString(R.string.Not_sent_by_CHDU) + " ... " + unsentReceiptsNuber +"\n" +
                    context.getString(R.string.wares) + " ............................ " + r3;

            isRefresh = true;
        }
        catch (Exception e) {
            res = context.getString(R.string.Error_occured_) + "\n\n" + e.getMessage();
            isRefresh = false;
        }
        return res;
    }

    /**
     * Applies settings XML while keeping the next receipt numbers from going backwards: old "120"
     * and imported "95" restore 120. It always returns 1, which importAll reports as OK.
     */
    private static int setPreferences(Context context, String xml) {
        String oldReceiptNumber = Configuration.getNextReceiptNumber(context);
        String oldNoregReceiptNumber = Configuration.getNextNoregReceiptNumber(context);
        PreferenceHelper.setPreferencesByXml(PreferenceManager.getDefaultSharedPreferences(context), xml);
        String newReceiptNumber = Configuration.getNextReceiptNumber(context);
        if(Integer.parseInt(oldReceiptNumber) > Integer.parseInt(newReceiptNumber))
            Configuration.setNextReceiptNumber(context, oldReceiptNumber);
        String newNoregReceiptNumber = Configuration.getNextNoregReceiptNumber(context);
        if(Integer.parseInt(oldNoregReceiptNumber) > Integer.parseInt(newNoregReceiptNumber))
            Configuration.setNextNoregReceiptNumber(context, oldNoregReceiptNumber);
        return 1;
    }

    private static int setReceipts(Context context, String json, TaskLongOperation task) throws JSONException {
        List<Receipt> receipts = new ArrayList<>();
        // Parsing comes before any deletion, so malformed JSON throws while the stored receipts
        // are still in place.
        DataHelper.setReceiptsByJsonString(json, receipts);
        unsentReceiptsNuber = EkasaUtils.checkUnsentReceipts(receipts, task);
        EetDb db = new EetDb();
        // Existing receipts and items of type 0 are deleted and replaced by the parsed list; the
        // number of receipts inserted is returned.
        db.deleteReceipts(context);
        db.deleteItemsByType(context, 0);
        db.insertListReceipts(context, receipts);
        return receipts.size();
    }

    private static int  setWares(Context context, String json) {
        // The list is parsed first, then items of types 1 and 2 are replaced by it; its size is
        // the count returned.
        List<Item> wares = DataHelper.getItemsByJsonString(json);
        EetDb db = new EetDb();
        db.deleteItemsByType(context, 1);
        db.deleteItemsByType(context, 2);
        db.insertListItems(context, wares);
        return wares.size();
    }


    /**
     * Shows the full backup summary. The isRefresh flag is kept in the arguments bundle so it
     * survives recreation, and when true the OK button calls System.exit(0), ending the process
     * after a successful restore.
     */
    public static class DialogFragmentDone extends DialogFragment {

        public static DialogFragmentDone newInstance(String s, String msg, boolean isRefresh){
            DialogFragmentDone dialogFrag = new DialogFragmentDone();

            Bundle args = new Bundle();
            args.putString("title", s);
            args.putString("message", msg);
            args.putBoolean("isRefresh", isRefresh);
            dialogFrag.setArguments(args);

            return dialogFrag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getArguments().getString("title");
            String message = getArguments().getString("message");
            final boolean isRefresh = getArguments().getBoolean("isRefresh");

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (isRefresh)
                        System.exit(0);
                }
            };
            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK", listener)
                    .create();
        }
    }

}
