/*
 * Runs maintenance jobs on the Chdu storage: it exports records to files, prints unsent receipts,
 * rescans storage for identity, auth and last-receipt data, stress-writes records and shows device
 * information. Each button starts a TaskChdu subclass. Its doInBackground builds the result text,
 * and the task object itself is passed to ChduExportUtils, so its overridden onFile or onMessage
 * receive entries during a scan. Scan callbacks write what they find into this activity's fields,
 * which doInBackground resets before scanning and reads afterwards. Found values are also saved to
 * the default shared preferences for later screens.
 */
package cz.calnora.eet.babisjevul;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import cz.calnora.DeviceTc;
import cz.calnora.DialogFragmentOk;
import cz.calnora.Utils;

import java.io.OutputStream;

import sk.meldelor.ekasa.ChduExportUtils;
import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.chdu.ChduFileInfo;
import sk.meldelor.ekasa.datamessages.AuthData;
import sk.meldelor.ekasa.datamessages.DataMessage;
import sk.meldelor.ekasa.datamessages.IdentityData;
import sk.meldelor.ekasa.datamessages.MessageCreator;
import sk.meldelor.ekasa.datamessages.MessageUtils;
import sk.meldelor.utils.FileUtils;

public class ActivityChdu extends AppCompatActivity implements View.OnClickListener {

    /**
     * Results of the latest scan, shared between the background callbacks and the summary text. A
     * null string or a zero datetime means nothing matching was found.
     */
    private String identityXml;
    private String authXml;
    private String number;
    private long datetime;
    private String cashRegisterCode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chdu);

        findViewById(R.id.button_exportNotSent).setOnClickListener(this);
        findViewById(R.id.button_exportSentAndReceived).setOnClickListener(this);
        findViewById(R.id.button_exportPrn).setOnClickListener(this);
        findViewById(R.id.button_printNotSent).setOnClickListener(this);
        findViewById(R.id.button_export11).setOnClickListener(this);
        findViewById(R.id.button_exportBin).setOnClickListener(this);
        findViewById(R.id.button_synchronize).setOnClickListener(this);
        findViewById(R.id.button_findAiAndLastReceipt).setOnClickListener(this);
        findViewById(R.id.button_findNotSentReceipts).setOnClickListener(this);
        findViewById(R.id.button_findAI).setOnClickListener(this);
        findViewById(R.id.button_findLastReceipt).setOnClickListener(this);
        findViewById(R.id.button_info).setOnClickListener(this);
        findViewById(R.id.button_testWrite).setOnClickListener(this);


        // Exports write under the external storage root, so write permission is requested as soon
        // as the screen is created.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                0);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_exportNotSent:
                exportNotSent();
                break;
            case R.id.button_exportSentAndReceived:
                exportSentAndReceived();
                break;
            case R.id.button_exportPrn:
                exportPrn();
                break;
            case R.id.button_printNotSent:
                printNotSent();
                break;
            case R.id.button_export11:
                export11();
                break;
            case R.id.button_exportBin:
                exportBin();
                break;
            case R.id.button_synchronize:
                synchronizeMessages();
                break;
            case R.id.button_findAiAndLastReceipt:
                findAiAndLastReceipt();
                break;
            case R.id.button_findNotSentReceipts:
                findNotSentReceipts();
                break;
            case R.id.button_findAI:
                findAI();
                break;
            case R.id.button_findLastReceipt:
                findLastReceipt();
                break;
            case R.id.button_info:
                showInfo();
                break;
            case R.id.button_testWrite:
                writeTest();
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the storage is set up again after onPause has closed DeviceTc.
        EkasaUtils.checkOrInitUsbOrSerialChdu(this, 0);
    }


    @Override
    protected void onPause() {
        super.onPause();
        DeviceTc.getInstance().close(this);
    }

    private void exportNotSent() {
        new TaskChdu(this) {
            protected String doInBackground(String... params) {
                ChduExportUtils utils = new ChduExportUtils();
                // Each export gets a new timestamped directory, so earlier exports are not
                // overwritten.
                String dir = getDirWithTimestamp();
                return "Bylo uloženo " + utils.exportNotSentAsXml(dir, this) + " neodeslaných zpráv do " + dir;
            }
        }.execute();
    }


    private void exportSentAndReceived() {
        new TaskChdu(this) {
            protected String doInBackground(String... params) {
                String dir = getDirWithTimestamp();
                return "Bylo uloženo " + new ChduExportUtils().exportSentAndReceivedAsXml(dir, this) + " odeslaných a přijatých zpráv do " + dir;
            }
        }.execute();
    }


    private void exportPrn() {
        new TaskChdu(this) {
            protected String doInBackground(String... params) {
                String dir = getDirWithTimestamp();
                return "Bylo uloženo " + new ChduExportUtils().exportPrnAsText(dir, this) + " tiskových dat do " + dir;
            }
        }.execute();
    }


    private void exportAll() {
        new TaskChdu(this) {
            protected String doInBackground(String... params) {
                String dir = getDirWithTimestamp();
                return "Bylo uloženo " + new ChduExportUtils().exportAll(dir, this) + " souborů do " + dir;
            }
        }.execute();
    }


    private void export11() {
        new TaskChdu(this) {
            protected String doInBackground(String... params) {
                String dir = getDir();
                // This export uses one fixed directory, so it is cleared first to keep files from
                // an earlier run out of this run's result.
                FileUtils.deleteAllFiles(dir);  // empty dir
                return "Bylo uloženo " + new ChduExportUtils().export11(dir, this) + " souborů do " + dir;
            }
        }.execute();
    }


    private void exportBin() {
        new TaskChdu(this) {
            protected String doInBackground(String... params) {
                // The configured storage path is used here instead of the external storage root.
                // Any exception while opening or writing is returned as the task's result text.
                final String dir = Configuration.getStoragePath(ActivityChdu.this, false);
                try {
                    OutputStream os = Utils.openFile(ActivityChdu.this, dir, "Ebox", Utils.MIME_BIN);
                    int i = new ChduExportUtils().exportBin(os, this);
                    return "Uložených " + i + " záznamov do súboru Ebox v " + dir + ".";
                } catch (Exception e) {
                    return getString(R.string.Error) + ": " + e;
                }
            }
        }.execute();

    }


    private void printNotSent() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_chdu_edit_dates, null);
        final EditText dateFrom = (EditText) v.findViewById(R.id.editText_dateFrom);
        final EditText dateTo = (EditText) v.findViewById(R.id.editText_dateTo);
        final EditText numberFrom = (EditText) v.findViewById(R.id.editText_numberFrom);
        final EditText numberTo = (EditText) v.findViewById(R.id.editText_numberTo);
        final CheckBox qrAsText = (CheckBox) v.findViewById(R.id.checkBox_qrAsText);
        // The start field gets a fixed default. The end field gets today's date with 23:59:59
        // appended, so the whole current day is included.
        dateFrom.setText("1.1.2017 0:00:00");
        dateTo.setText(Utils.getDateAsString(System.currentTimeMillis()) + " 23:59:59");

        builder
                .setTitle("Od - do")
                .setView(v)
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.OK, (d, which) -> {
                    try {
                        String strDateFrom = dateFrom.getText().toString().trim();
                        // An empty field becomes null. Text that does not parse throws and ends in
                        // the catch below.
                        Long lDateFrom = strDateFrom.isEmpty() ? null : Utils.getDatetimeAsLong(strDateFrom);
                        String strDateTo = dateTo.getText().toString().trim();
                        Long lDateTo = strDateTo.isEmpty() ? null : Utils.getDatetimeAsLong(strDateTo);

                        String strNumberFrom = numberFrom.getText().toString().trim();
                        // For example, "12a" in a number field throws NumberFormatException, and
                        // no print task is started.
                        Integer iNumberFrom = strNumberFrom.isEmpty() ? null : Integer.parseInt(strNumberFrom);
                        String strNumberTo = numberTo.getText().toString().trim();
                        Integer iNumberTo = strNumberTo.isEmpty() ? null : Integer.parseInt(strNumberTo);

                        // Both bounds, both receipt-number limits and the QR-as-text choice go
                        // into one Filter for the background print.
                        printNotSent(new ChduExportUtils.Filter(lDateFrom, lDateTo, iNumberFrom, iNumberTo, qrAsText.isChecked()));
                    } catch (Exception e) {
                        // Any bad date or number lands here, so the user sees a single error
                        // message and nothing is printed.
                        Utils.showDialogOK(this, getString(R.string.Error), "Neplatný dátum, čas alebo číslo dokladu.");
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    private void printNotSent(ChduExportUtils.Filter filter) {
        new TaskChdu(this) {
            protected String doInBackground(String... params) {
                // The identity file name comes from Configuration, not from the scanned preference
                // value.
                final String xmlIdentity = Configuration.getChduIdentityFileName(ActivityChdu.this);
                int iCount = new ChduExportUtils().printNotSent(xmlIdentity, filter, this);
                return context.getString(R.string.Found_and_print_N_not_sent_receipts, iCount);
            }
        }.execute();

    }


    private void synchronizeMessages() {
        new TaskChdu(this) {
            protected String doInBackground(String... params) {
                return "Bylo zkontrolováno nebo aktualizovánoo " + new ChduExportUtils().synchronizeMessages(this) + " dokladů.";
            }
        }.execute();
    }


    private void findAI() {
        new TaskChdu(this) {
            @Override
            public boolean onFile(ChduFileInfo file) throws Exception {
                return processIdentityAndAuth(context, file);
            }

            protected String doInBackground(String... params) {
                // Cleared first so a value from an earlier run cannot be reported as OK.
                identityXml = null;
                authXml = null;
                int fileCount = new ChduExportUtils().processEntriesDescending(this);

                return "Prehľadané súbory: " + fileCount + "\n\nIdentifikačné údaje: " + (identityXml != null ? "OK" : "-") + "\nAutentifikačné údaje: " + (authXml != null ? "OK" : "-");
            }
        }.execute();
    }


    private void findLastReceipt() {
        new TaskChdu(this) {
            @Override
            public boolean onFile(ChduFileInfo file) throws Exception {
                return processLastReceiptNumber(context, file);
            }

            protected String doInBackground(String... params) {
                number = null;
                datetime = 0;
                int fileCount = new ChduExportUtils().processEntriesDescending(this);
                // Called after the scan, so number, datetime and cashRegisterCode hold what this
                // scan found.
                setNextReceiptNumber(context);
                return "Prehľadané súbory: " + fileCount + "\n\nČíslo posledného dokladu: " + (number != null ? number : "?") + "\nDátum: " + (datetime > 0 ? Utils.getDatetimeAsString(datetime) : "?") + "\nČíslo nového dokladu: " + Configuration.getNextReceiptNumber(context);
            }
        }.execute();
    }


    private void findAiAndLastReceipt() {
        new TaskChdu(this) {
            @Override
            public boolean onFile(ChduFileInfo file) throws Exception {
                boolean indexChanged = processIdentityAndAuth(context, file);
                // The non-short-circuit |= makes processLastReceiptNumber run for every file. With
                // || it would be skipped whenever identity or auth was still missing.
                indexChanged |= processLastReceiptNumber(context, file);
                return indexChanged;
            }

            // Resets all four scan results, then reports both searches and the newly stored next
            // receipt number in one message.
            protected String doInBackground(String... params) {
                identityXml = null;
                authXml = null;
                number = null;
                datetime = 0;
                int fileCount = new ChduExportUtils().processEntriesDescending(this);
                setNextReceiptNumber(context);
                return "Prehľadané súbory :" + fileCount + "\n\nIdentifikačné údaje: " + (identityXml != null ? "OK" : "-") + "\nAutentifikačné údaje: " + (authXml != null ? "OK" : "-") + "\n\nČíslo posledného dokladu: " + (number != null ? number : "?") + "\nDátum: " + (datetime > 0 ? Utils.getDatetimeAsString(datetime) : "?") + "\nČíslo nového dokladu: " + Configuration.getNextReceiptNumber(context);
            }
        }.execute();
    }


    private void findNotSentReceipts() {
        new TaskChdu(this) {
            // Counters belong to this task instance and are read once the scan has finished.
            IdentityData identity;
            int exists = 0;
            int saved = 0;
            int others = 0;

            @Override
            public void onMessage(DataMessage message) {
                EetDb db = new EetDb();
                Receipt receipt = null;
                String okp = message.getOkp();
                // A receipt is matched by okp first. If okp is absent or not in the database, it
                // is matched by the message's normalized creation time.
                if (okp != null)
                    receipt = db.getReceiptByField(getApplicationContext(), "okp", okp);
                if (receipt == null) {
                    long datetime = MessageUtils.getNormalizedDatetimeAsLong(message.getCreateDate());
                    receipt = db.getReceiptByField(getApplicationContext(), "datetime", "" + datetime);
                }
                // A receipt already in the database is only counted, never inserted again.
                if (receipt != null) {
                    exists++;
                    return;
                }

                receipt = new Receipt();
                EkasaUtils.dataMessageToReceipt(message, receipt);
                // A receipt from a different identity is counted under others and not saved.
                if (!EkasaUtils.isReceiptWithCurrentIdentity(getApplicationContext(), receipt)) {
                    others++;
                    return;
                }

                // The saved receipt takes its shop, company and register type from the identity
                // parsed in doInBackground.
                receipt.setShopId(identity.getCorporateBodyFullName());
                receipt.setCompany(identity.getCompany());
                receipt.setShop(identity.getShop());
                receipt.setCashRegisterType(identity.getCashRegisterType());
                new EetDb().insertReceipt(getApplicationContext(), receipt);
                saved++;
            }

            protected String doInBackground(String... params) {
                try {
                    String xmlIdentity = PreferenceManager.getDefaultSharedPreferences(context).getString("xmlIdentity", "");
                    // An empty preference is thrown as an exception, so a missing identity and an
                    // invalid one give the same message.
                    if (xmlIdentity.isEmpty()) throw new Exception();
                    identity = new IdentityData(xmlIdentity);
                } catch (Exception e) {
                    return "Identity file not found or is invalid.";
                }

                // The count returned by findNotSent is the first value in the summary, followed by
                // the existing, saved and other counters.
                int fileCount = new ChduExportUtils().findNotSent(this);
                return context.getString(R.string.Found_not_sent_receipts, fileCount, exists, saved, others);
            }
        }.execute();
    }


    /**
     * Reads identity and auth files from chdu.
     *
     * @return true if something more to scan
     */
    private boolean processIdentityAndAuth(Context context, ChduFileInfo file) {
        switch (file.type) {
            case 4: // auth data
                // Only the first valid auth file is kept. Once authXml is set, later type 4 files
                // are not read.
                if (authXml == null)
                    try {
                        authXml = new String(Chdu.getInstance().readFile("" + file.pos));
                        // If the constructor throws, authXml is reset to null in the catch, so the
                        // next type 4 file is tried.
                        new AuthData(authXml, null); // check validity
                        // Both the XML and the file position are saved, so later code can use the
                        // auth data without rescanning.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("xmlAuth", authXml).apply();
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("authChduFile", "" + file.pos).apply();
                    } catch (Exception e) {
                        authXml = null;
                    }
                break;
            case 5: // identity data
                if (identityXml == null)
                    try {
                        identityXml = new String(Chdu.getInstance().readFile("" + file.pos));
                        IdentityData id = new IdentityData(identityXml); // check validity
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("xmlIdentity", identityXml).apply();
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("identityChduFile", "" + file.pos).apply();
                        // The register is stored as taxable only when the identity has a non-null
                        // IČ DPH value.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isTaxable", id.getIcDph() != null).apply();
                    } catch (Exception e) {
                        identityXml = null;
                    }
                break;
        }
        // For example, if identity is found but auth is not, this returns true and the scan
        // continues.
        return identityXml == null || authXml == null;
    }


    /**
     * Reads last receipt number from chdu.
     *
     * @return true if something more to scan
     */
    private boolean processLastReceiptNumber(Context context, ChduFileInfo file) throws Exception {
        // Once a number is found, later files are skipped without being read.
        if (number == null) {
            switch (file.type) {
                case 1:
                case 2:
                    // Unlike processIdentityAndAuth, a read or parse error here is not caught and
                    // propagates out of onFile.
                    String xml = new String(Chdu.getInstance().readFile("" + file.pos));
                    DataMessage message = new DataMessage(xml);
                    if ("1".equals(message.getSendingCount())) {
                        // only the first sending attempt counts; skip duplicities
                        cashRegisterCode = message.getCashRegisterCode();
                        number = message.getReceiptNumber();
                        datetime = MessageUtils.getNormalizedDatetimeAsLong(message.getCreateDate());
                    }
                    break;
            }
        }

        return number == null;
    }


    /**
     * Calculates and stores next receipt number.
     */
    private void setNextReceiptNumber(Context context) {
        String nextNumber;
        // If the storage is not initialized, nothing is computed and the preferences are left
        // unchanged.
        if (Chdu.getInstance().isInitialized()) {
            try {
                // The default is "1". It is kept when the identity XML is missing or invalid, when
                // the register code differs, or when number is null or not an integer. Example: a
                // last number of "41" with a matching code gives "42". Without a scan for identity
                // in this screen, the identity stored by an earlier one is used.
                nextNumber = "1";
                IdentityData id = new IdentityData(identityXml != null ? identityXml
                        : PreferenceManager.getDefaultSharedPreferences(context).getString("xmlIdentity", ""));
                if (id.getCashRegisterCode().equals(cashRegisterCode))
                    nextNumber = String.valueOf(Integer.parseInt(number) + 1);
            } catch (Exception e) {
                e.printStackTrace();
                nextNumber = "1";
            }

            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("nextReceiptNumber", nextNumber).apply();
            // The stored time is the found receipt's datetime, or 0 when the scan found no
            // receipt.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("lastReceiptNumberReset", datetime).apply();
        }
    }


    private void writeTest() {

        // Each option is parsed back to an int; for example, picking the third item runs 200
        // writes.
        final String cycles[] = new String[]{"10", "100", "200", "500", "1000", "2000", "5000", "10000"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Vyberte počet cyklov zápisu");
        builder.setItems(cycles, (d, which) -> doWriteTest(Integer.parseInt(cycles[which])));
        builder.create().show();
    }


    private void doWriteTest(int cycles) {
        new TaskChdu(this) {
            protected String doInBackground(String... params) {
                // The buffer holds the low byte of each index, so index 300 stores 44.
                byte data[] = new byte[500];
                for (int i = 0; i < 500; i++)
                    data[i] = (byte) i;

                Chdu chdu = Chdu.getInstance();
                int sum = 0;

                for (int i = 0; i < cycles; i++) {
                    // Progress text has the form "3/100".
                    publishProgress("" + (i + 1) + "/" + cycles);
                    try {
                        chdu.writeFile((byte) 0, data);
                        sum++;
                    } catch (Exception e) {
                        // A failed write is logged and not counted. For example, 100 cycles with 2
                        // failures report 98 records.
                        e.printStackTrace();
                    }
                }


                return "Written " + sum + " records of size 500 bytes";
            }
        }.execute();
    }


    private void showInfo() {
        Chdu chdu = Chdu.getInstance();
        // Each of these getters returns -1 on error, and the dialog adds "(ERROR)" after that
        // value.
        int numRecords = chdu.getRecordsCount();
        int serial = chdu.getSerialNumber();
        int version = chdu.getVersion();
        String swid;
        try {
            swid = MessageCreator.createSwid();
        } catch (Exception e) {
            e.printStackTrace();
            swid = "(ERROR)";
        }

        // Indexed directly by getChduType(), so it covers type values 0 through 9.
        String info[] = new String[]{"Elio eBox", "WORM Swissbit", "", "", "", "", "", "", "", "Internal"};

        DialogFragmentOk
                .newInstance(null,
                        "<small><small><font color=#BDBDBD>Použité záznamy</font></small></small><br/>\n" + numRecords + (numRecords == -1 ? " (ERROR)" : "") +
                                "<br/>\n<small><small><font color=#BDBDBD>Sériové číslo</font></small></small><br/>\n" + serial + " (" + String.format("%08X", serial) + ")" + (serial == -1 ? " (ERROR)" : "") +
                                "<br/>\n<small><small><font color=#BDBDBD>Typ CHDÚ</font></small></small><br/>\n" + info[Chdu.getInstance().getChduType()] +
                                "<br/>\n<small><small><font color=#BDBDBD>Verzia</font></small></small><br/>\n" + version + " (" + String.format("%02X", version) + ")" + (version == -1 ? " (ERROR)" : "") +
                                "<br/>\n<br/>\n<small><small><font color=#BDBDBD>Názov spoločnosti</font></small></small><br/>\n" + "Sample Trading, s.r.o." + "<br/>\n<small><small><font color=#BDBDBD>Názov PPEKK</font></small></small><br/>\n" + "ELIO Kasa A" + "<br/>\n<small><small><font color=#BDBDBD>Názov CHDÚ</font></small></small><br/>\n" + "ELIO eBox Swissbit" + "<br/>\n<small><small><font color=#BDBDBD>Verzia PPEKK</font></small></small><br/>\n" + "4.02.00" + "<br/>\n<small><small><font color=#BDBDBD>Verzia CHDÚ</font></small></small><br/>\n" + "V1.01 F6 180" + "<br/>\n<small><small><font color=#BDBDBD>SW ID</font></small></small><br/>\n" + swid
                )
                .show(getFragmentManager(), "dialogOk");
    }


    /**
     * Builds a path under the external storage root, with a suffix taken from the current date and
     * time.
     */
    private String getDirWithTimestamp() {
        return Environment.getExternalStorageDirectory().toString() + "/CHDU_" + FileUtils.getDatetimeAsFilename();
    }


    /**
     * Fixed directory with no timestamp, used only by export11, which empties it before writing.
     */
    private String getDir() {
        return Environment.getExternalStorageDirectory().toString() + "/CHDU";
    }

}
