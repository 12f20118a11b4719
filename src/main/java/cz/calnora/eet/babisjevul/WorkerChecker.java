/*
 * Runs as a WorkManager worker that makes one background pass. It resends unsent eKasa receipts,
 * resends pending messages, reloads the license and then runs Checker, in that order.
 * resendEetReceipts is a separate static entry point and is not called from doWork. Each step
 * catches and logs its own errors, so a failing receipt or message does not stop the others.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cz.calnora.BatteryStatusReceiver;
import cz.calnora.Utils;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import sk.meldelor.ekasa.chdu.Chdu;

public class WorkerChecker extends Worker {
    private static final String TAG = "WorkerChecker";

    public WorkerChecker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Returns success once all four steps have returned, whatever the individual resends did.
     */
    @Override
    public @NonNull Result doWork() {
        Log.d(TAG, "Zacina...");
        processEkasaReceipts(getApplicationContext());
        processMessages(getApplicationContext());

        DataHelper.reloadAxisLicense(getApplicationContext());
        cz.calnora.eet.babisjevul.Checker.getInstance().check(getApplicationContext());

        Log.d(TAG, "Konci.");

        return Result.success();
    }

    /**
     * Znovu odesle uctenky bez FIK (v HU bez uspesneho stavu),
     * ktere nejsou starsi nez 5 dni (10 dni ve zjednodusenem rezimu).
     *
     * @param context kontext
     */
    public static void resendEetReceipts(Context context) {
        Log.d(TAG, "Zacina kontrola neodeslanych uctenek...");
        try {
            // One keystore is loaded and shared by every resend. If loading it fails, the outer
            // catch ends the whole pass.
            KeyStore keyStore = ReceiptHelper.loadCertificate(context);
            List<Receipt> receipts = new ArrayList<>();
            EetDb db = new EetDb();
            // In HU mode, receipts without the "TELJESEN_SIKERES" status are selected. Otherwise,
            // receipts without a FIK are selected.
            if (Configuration.IS_HU) {
                db.getReceiptsNoStatus(context, receipts, "TELJESEN_SIKERES");
            }
            else {
                db.getReceiptsNoFik(context, receipts);
            }
            for (Receipt receipt : receipts) {
                // The window is 5 days, which is 432,000,000 ms, or 10 days in simplified mode. A
                // normal receipt issued 6 days ago is skipped.
                long archiveTime = receipt.isSimplifiedMode() ? 10 : 5;
                if ((receipt.getDatetime() + archiveTime * 24 * 60 * 60 * 1000) >= System.currentTimeMillis()) {
                    try {
                        // A receipt's lines are the items of type 0 whose parent id is the
                        // receipt's id.
                        receipt.setItems(db.getItemsByTypeAndParentId(context, 0, receipt.getId()));
                        new EetResenderTask().resendEetReceipt(context, keyStore, receipt);
                    } catch (Exception e) {
                        Log.d(TAG, "Nastala chyba při odesílání účtenky:\n" + e.getLocalizedMessage());
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Nastala chyba:\n" + e.getLocalizedMessage());
        }
        Log.d(TAG, "Kontrola neodeslanych uctenek konci.");
    }

    /**
     * Spusti kontrolu (background task) neodeslanych dokladu eKasa
     * @param context kontext
     */
    public static void processEkasaReceipts(Context context) {
        Log.d(TAG, "Začíná kontrola neodeslaných dokladů ...");

        // If low on battery don't start sending process
        float battery = BatteryStatusReceiver.getBatteryLevel(context);
        // Below a battery level of 7 the method returns before querying the database.
        if (battery < 7) {
            Log.d(TAG, " - nedostatečná kapacita baterie. Konec.");
            return;
        }

        // If network not available don't start sending process
        if (!Utils.isNetworkAvailable(context)) {
            Log.d(TAG, " - chybí internetové připojení. Konec.");
            return;
        }

        Chdu chdu = Chdu.getInstance();
        try {
            EetDb db = new EetDb();
            List<Receipt> receipts = new ArrayList<>();
            db.getReceiptsNotSent(context, receipts);
            Log.d(TAG, "Bude zkontrolováno " + receipts.size() + " neodeslných dokladů");

            // The CHDU is initialized only when there is at least one receipt to send.
            if (!receipts.isEmpty()) {
                /* Pokud není inicializováno CHDU, inicializuj ho */
                if (!chdu.isInitialized()) {
                    // Only "Swissbit" and "Internal" are mapped to a CHDU type. Any other device
                    // id returns from the whole method and leaves every receipt unsent.
                    switch (Configuration.getChduDeviceId(context)) {
                        case "Swissbit":
                            chdu.setChduType(Chdu.TYPE_SWISSBIT, context);
                            break;
                        case "Internal":
                            chdu.setChduType(Chdu.TYPE_INTERNAL, context);
                            break;
                        default:
                            Log.d(TAG, "Automatická kontrola neodeslaných dokladů na pozadí předčasně končí, zatím je podporovaná jen pro WORM Swissbit.");
                            return;
                    }
                }

                for (Receipt receipt : receipts) {
                    // Only receipts that have no receipt id yet and a sending count of 100 or less
                    // are retried, so one counted at 101 is never sent from here.
                    if ((receipt.getReceiptId() == null) && (receipt.getSendingCount() <= 100)) {
                        try {
                            receipt.setItems(db.getItemsByTypeAndParentId(context, 0, receipt.getId()));
                            EetResenderTask.resendEkasaReceipt(context, receipt, null);
                        } catch (Exception e) {
                            Log.d(TAG, "Nastala chyba při odesílání dat:\n" + e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Nastala chyba:\n" + e);
        }

        Log.d(TAG, "Kontrola neodeslaných dokladů končí.");
    }

    /**
     * Znovu odesle neodeslane zpravy (back-office nebo e-mailem)
     * @param context kontext
     */
    public static void processMessages(Context context) {
        Log.d(TAG, "Zacina kontrola neodeslanych zprav...");
        try {
            List<cz.calnora.eet.babisjevul.Message> messages;
            EetDb db = new EetDb();
            messages = db.getMessages(context);
            if (!messages.isEmpty()) {
                GmailHelper gmailHelper = null;
                for (cz.calnora.eet.babisjevul.Message message : messages) {
                    try {
                        // The BACK-OFFICE subject is checked first, so such a message goes to
                        // Backoffice even if its src contains '@'. Messages that match neither
                        // test are skipped.
                        if (message.subject.equals("BACK-OFFICE")) {
                            Backoffice.getInstance().resendReceipt(context, message);
                        }
                        else if (message.src.contains("@")) {
                            // A single GmailHelper is created for the first e-mail message and
                            // reused for the rest, so passes with no e-mail messages never create
                            // one.
                            if (gmailHelper == null) {
                                gmailHelper = new GmailHelper(context);
                            }
                            gmailHelper.resendMessage(message);
                        }
                    } catch (Exception e) {
                        // A failed message is logged and the loop goes on to the next one.
                        Log.d(TAG, "Nastala chyba při odesílání zprávy:\n" + e.getLocalizedMessage());
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Nastala chyba:\n" + e.getLocalizedMessage());
        }
        Log.d(TAG, "Kontrola neodeslanych zprav konci.");
    }

}
