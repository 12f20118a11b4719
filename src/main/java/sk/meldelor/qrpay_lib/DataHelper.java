/*
 * Packages a transaction's fields into broadcast Intent extras for printing, and saves a copy of a
 * transaction through the database DAO on a background thread. sendPrintBroadcast builds an Intent
 * whose action is actionPrint, fills it through setIntentData and then adds the receipt text.
 * actionPrint must therefore be assigned before any print call. The database path copies the
 * entity field by field before inserting it.
 */
package sk.meldelor.qrpay_lib;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sk.meldelor.qrpay_lib.database.TransactionDatabase;
import sk.meldelor.qrpay_lib.database.TransactionEntity;

public class DataHelper {
    /**
     * Used as the action of every print broadcast; it is assigned outside this class and must be
     * set before sendPrintBroadcast runs.
     */
    public static String actionPrint;

    /**
     * Preference keys shared with License, which reads the license code, license data, email, cash
     * register code, DIC and company stored under these names.
     */
    public static final String KEY_LICENSE_CODE = "license_code";
    public static final String KEY_LICENSE_DATA = "license_data";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_CASH_REGISTER_CODE = "cash_register_code";
    public static final String KEY_DIC = "dic";
    public static final String KEY_COMPANY = "company";

    public static void sendPrintBroadcast(Context context, String receiptText, TransactionEntity transaction) {
        Intent intent = new Intent(actionPrint);
        // Transaction extras go in first and "print_text" is added after them, so the receiver
        // gets every transaction field plus the formatted text.
        setIntentData(intent, transaction);
        intent.putExtra("print_text", receiptText);
        context.sendBroadcast(intent);
    }

    /**
     * Writes all fourteen entity fields as extras under snake_case keys; a receiver must read each
     * one by the same key and type.
     */
    public static void setIntentData(Intent intent, TransactionEntity transaction) {
        intent.putExtra("created_at", transaction.createdAt);
        intent.putExtra("done_at", transaction.doneAt);
        intent.putExtra("amount_in_cents", transaction.amountInCents);
        intent.putExtra("confirmation_required", transaction.confirmationRequired);
        intent.putExtra("version", transaction.version);
        intent.putExtra("iban", transaction.iban);
        intent.putExtra("transaction_id", transaction.transactionId);
        intent.putExtra("qr_data", transaction.qrData);
        intent.putExtra("confirmation_data", transaction.confirmationData);
        intent.putExtra("creditor_name", transaction.creditorName);
        intent.putExtra("dic", transaction.dic);
        intent.putExtra("message", transaction.message);
        intent.putExtra("error_text", transaction.errorText);
        intent.putExtra("status", transaction.status);
    }

    // Stores a copy of the transaction in the database
    public static void storeTransactionToDatabase(Context context, TransactionEntity transaction) {
        // Use ExecutorService to run the database operation asynchronously
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // Each call creates a new single-thread executor and runs the task off the caller's
        // thread, so the method returns before the insert finishes and reports no result or error.
        executorService.execute(() -> {
            // Builds a new entity from the passed one's fields, so the inserted object is separate
            // from the one the caller keeps using.
            TransactionEntity transactionEntity = new TransactionEntity(
                    transaction.createdAt,
                    transaction.doneAt,
                    transaction.amountInCents,
                    transaction.confirmationRequired,
                    transaction.version,
                    transaction.iban,
                    transaction.transactionId,
                    transaction.qrData,
                    transaction.confirmationData,
                    transaction.creditorName,
                    transaction.dic,
                    transaction.message,
                    transaction.errorText,
                    transaction.status
            );

            // Get database instance and insert transaction
            TransactionDatabase db = TransactionDatabase.getInstance(context);
            // Both the database lookup and the insert run on the worker thread, not the caller's.
            db.transactionDao().insertTransaction(transactionEntity);
        });
    }
}
