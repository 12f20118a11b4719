/*
 * Exports data to storage from a preference whose XML attributes choose what to write. The "type"
 * value "dbdump" writes one CSV file per database table, and "all" writes a ZIP with settings,
 * receipts and items. Any other value, including a missing type, writes the settings as XML. A
 * click checks storage permission and runs ExportTask: a non-cancelable progress dialog, export on
 * a worker thread, then an OK dialog titled by the same type. Each export helper returns 0 for
 * success and 1 for failure, leaving the error text in Utils.lastError for the message.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import cz.calnora.DialogFragmentOk;
import cz.calnora.Utils;
import cz.calnora.eet.babisjevul.Configuration;
import cz.calnora.eet.babisjevul.DataHelper;
import cz.calnora.eet.babisjevul.EetDb;
import cz.calnora.eet.babisjevul.Item;
import cz.calnora.eet.babisjevul.R;
import cz.calnora.eet.babisjevul.Receipt;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExportPreference extends Preference {

    /**
     * Namespace of the custom attributes read in the constructor.
     */
    private static final String MOBILECITYNS = "http://calnora.cz";

    private String type;
    private String keyStoragePath;
    private final String namePrefix;

    public ExportPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        keyStoragePath = attrs.getAttributeValue(MOBILECITYNS, "keyStoragePath");
        namePrefix = attrs.getAttributeValue(MOBILECITYNS, "namePrefix");
        // A missing type becomes "", so the switches in export and onPostExecute fall to their
        // default settings branch.
        type = attrs.getAttributeValue(MOBILECITYNS, "type");      type = (type != null) ? type : "";
    }

    @Override
    protected void onClick() {
        super.onClick();

        // Without storage permission no export task starts.
        if (!PreferenceHelper.isStoragePermissionsGranted((Activity)getContext(), 13)) return;

        new ExportTask().execute();
    }

    // Provede uložení
    private String export(){

        // All three export kinds write to the same configured storage path.
        String path = Configuration.getStoragePath(getContext(), false);
        String fname, mimeType;
        int result;
        switch (type){
            case "dbdump":
                String timestamp = Utils.getFileTimestamp();

                result = databaseDump(getContext(), path, timestamp);
                // Used only for the result message; databaseDump names each real file
                // dump_<table>_<timestamp>.
                fname = "dump_{TABLES}_" + timestamp;
                mimeType = Utils.MIME_CSV;
                break;

            case "all":
                timestamp = Utils.getFileTimestamp();

                // The same name goes to exportAll and to the message, so the displayed name
                // matches the created file.
                result = exportAll(getContext(), path, namePrefix + "_" + timestamp);
                fname = namePrefix + "_" + timestamp;
                mimeType = Utils.MIME_ZIP;
                break;

            default:
                timestamp = Utils.getFileTimestamp();
                fname = namePrefix + "_" + timestamp;
                result = exportPreferences(getContext(), path, fname);
                mimeType = Utils.MIME_XML;
        }

        // On failure the message names the intended file and appends Utils.lastError; on success
        // the display name is appended after the success text.
        String msg = (result == 0) ?
                getContext().getString(R.string.File_successfully_created) :
                getContext().getString(R.string.Error_on_create_file) + "\n" + Utils.getDisplayName(path, fname, mimeType) + "\n\n" + Utils.lastError;

        if(result == 0) msg += "\n" + Utils.getDisplayName(path, fname, mimeType);

        return msg;
    }

    // Uloží do XML
    private int exportPreferences(Context ctx, String path, String fname){

        // Serializes the whole default SharedPreferences into XML and saves it with the XML MIME
        // type, returning Utils.saveFile's code unchanged.
        String xml = PreferenceHelper.getXmlByPreferences(PreferenceManager.getDefaultSharedPreferences(getContext()));

        int result = Utils.saveFile(ctx, path, fname, Utils.MIME_XML, xml);
        return result;
    }

    // Uloží kompletní zálohu - preferences, účtenky, zboží
    public static int exportAll(Context ctx, String path, String fname){

        // Public and static so the Gmail export can build the same ZIP. Writes three entries in
        // order: settings XML, all receipts with their items as JSON, then items as JSON. Any
        // exception, including while opening the file, returns 1 and stores its message in
        // Utils.lastError.
        int result = 0;
        try {
            OutputStream out = Utils.openFile(ctx, path, fname, Utils.MIME_ZIP);

            BufferedOutputStream bi = new BufferedOutputStream(out);
            ZipOutputStream zo = new ZipOutputStream(bi);

            String xmlPrefs = PreferenceHelper.getXmlByPreferences(PreferenceManager.getDefaultSharedPreferences(ctx));
            zo.putNextEntry(new ZipEntry("nastaveni.xml"));
            zo.setComment("Nastavení aplikace.");
            zo.write(xmlPrefs.getBytes());
            zo.closeEntry();

            ArrayList<Receipt> receipts = new ArrayList<>();
            // Loads receipts over the widest range, 0 to Long.MAX_VALUE, with no further filters.
            new EetDb().getReceiptsWithItems(ctx, receipts, null, 0, Long.MAX_VALUE, null, null);
            String jsonReceipts = DataHelper.getReceiptsAsJsonString(receipts);
            zo.putNextEntry(new ZipEntry("uctenky.json"));
            zo.setComment("Účtenky.");
            zo.write(jsonReceipts.getBytes());
            zo.closeEntry();

            // Items of type 2 come first; type 1 items are appended to the same list before
            // conversion to JSON.
            List<Item> items = new EetDb().getItemsByType(ctx, 2);
            items.addAll(new EetDb().getItemsByType(ctx, 1));
            String jsonItems = DataHelper.getItemsAsJsonString(items);
            zo.putNextEntry(new ZipEntry("zbozi.json"));
            zo.setComment("Zboží včetně kategorií.");
            zo.write(jsonItems.getBytes());
            zo.closeEntry();

            // Closing the ZIP stream finishes the archive and closes the buffered and underlying
            // streams with it.
            zo.close();
        }catch (Exception ex){
            System.out.println(ex.getMessage());
            Utils.lastError = ex.getMessage();
            result = 1;
        }
        return result;
    }

    /**
     * EetDb.dump drives this through a listener. Each table opens its own UTF-8 CSV file named
     * dump_<table>_<timestamp>; its lines are written there, and the file is closed at the table's
     * end. failed is a one-element array so the anonymous listener can set it.
     */
    private int databaseDump(Context ctx, String path, String timestamp){

        final boolean[] failed = {false};
        try {
            new EetDb().dump(ctx, new EetDb.DumpListener() {

                Writer writer;

                @Override
                public void onDumpTableStart(String tableName) {
                    String fname = "dump_" + tableName + "_" + timestamp;
                    try {
                        // On an open failure writer is null; the catches in onDumpLine and
                        // onDumpTableEnd then absorb the exceptions, and failed[0] already makes
                        // the result 1.
                        writer = new BufferedWriter(new OutputStreamWriter(Utils.openFile(ctx, path, fname, Utils.MIME_CSV), "utf-8"));
                    }catch (Exception ex){ex.printStackTrace(); writer = null; Utils.lastError = ex.getMessage(); failed[0] = true;}
                }

                @Override
                public void onDumpLine(String line) {
                    try {
                        writer.write(line);
                    }catch (Exception ex){ex.printStackTrace();}
                }

                @Override
                public void onDumpTableEnd() {
                    try {
                        writer.close();
                    }catch (Exception ex){ex.printStackTrace();}
                }
            });
        }catch (Exception ex){ ex.printStackTrace(); Utils.lastError = ex.getMessage(); return 1; }

        // Returns 1 if any table file could not be opened, even when the dump itself ran to the
        // end.
        return failed[0] ? 1 : 0;
    }

    // ------------------

    private class ExportTask extends AsyncTask<String, Integer, String> {

        /**
         * Progress dialog shown while export runs; dismissed in onPostExecute before the result
         * dialog appears.
         */
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(getContext());
            // Not cancelable, so the dialog stays until the export finishes.
            dialog.setCancelable(false);
            dialog.setMessage(getContext().getString(R.string.In_progress_));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs on a worker thread; the returned message is handed to onPostExecute.
            return export();
        }

        @Override
        protected void onPostExecute(String resultMsg) {

            dialog.dismiss();
            String title;
            // The title follows the same type values as export, with settings backup as the
            // default.
            switch (type){
                case "dbdump":
                    title = getContext().getString(R.string.Database_dump);
                    break;

                case "all":
                    title = getContext().getString(R.string.Complete_backup);
                    break;

                default:
                    title = getContext().getString(R.string.Backup_of_settings);
            }

            DialogFragmentOk dialog = DialogFragmentOk.newInstance(title, resultMsg);
            dialog.show(((Activity)getContext()).getFragmentManager(), "dialogOk");
        }
    }

}
