/*
 * Asks a payment app on the device for a card sale over HTTP and hands back either a Transaction
 * or a Failure. processPayment posts a JSON sale with a fresh request id to the configured URL on
 * a new thread, then delivers the outcome through the main looper. An answer with code 200 is
 * wrapped in AppTransaction, whose getters read the JSON at each call. Other codes and any
 * exception become a Failure, and code2text turns its code into text. createInfo formats scheme,
 * partial card number, audit number and terminal id into three lines.
 */
package cz.calnora.eet.babisjevul;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.UUID;

import cz.calnora.SoapCommunicator;
import io.renbeza.client.Entity;
import io.renbeza.client.Failure;
import io.renbeza.client.OutputType;
import io.renbeza.client.Tier;
import io.renbeza.client.domain.Acquirer;
import io.renbeza.client.domain.Aid;
import io.renbeza.client.domain.Amount;
import io.renbeza.client.domain.BatchType;
import io.renbeza.client.domain.CardToken;
import io.renbeza.client.domain.LoyaltyToken;
import io.renbeza.client.domain.Receipt;
import io.renbeza.client.domain.ReceiptToken;
import io.renbeza.client.domain.Scheme;
import io.renbeza.client.domain.Store;
import io.renbeza.client.domain.Transaction;
import io.renbeza.client.domain.TransactionCvm;
import io.renbeza.client.domain.TransactionState;
import io.renbeza.client.domain.TransactionType;

/**
 * RenbeZa payment app on this device, reached at the terminal URL (nexoUrl, "localhost"): a sale
 * request is posted to URL/transaction, the app answers the transaction (HTTP 200) or a failure
 * (other HTTP code, JSON with "message").
 */
public class TerminalRenbeza {
    /**
     * Seconds passed as the HTTP timeout of one sale request.
     */
    private static final int TIMEOUT_SECONDS = 180;

    public interface OnPaymentDoneListener {
        void onDone(Transaction transaction, Failure failure);
    }

    /**
     * Runs the sale in the background; the listener gets the transaction or the failure on the UI
     * thread.
     */
    public void processPayment(Application application, long amountCent, String currency, OnPaymentDoneListener listener) {
        // The URL is read on the calling thread, before the worker starts.
        String url = Configuration.getNexoUrl(application) + "/transaction";
        new Thread(() -> {
            Transaction transaction = null;
            Failure failure;
            try {
                JSONObject request = new JSONObject();
                // A new random id on every call, so no two requests share an id.
                request.put("requestId", UUID.randomUUID().toString());
                request.put("type", "sale");
                request.put("amount", amountCent);
                request.put("currency", currency);

                SoapCommunicator communicator = new SoapCommunicator();
                int httpCode = communicator.https(url, new HashMap<>(), request.toString(), TIMEOUT_SECONDS);
                String data = communicator.getResponseData();
                // Only a body starting with "{" is parsed; otherwise an empty object makes the
                // message lookup fall back to the communicator's error text.
                JSONObject json = (data != null && data.trim().startsWith("{")) ? new JSONObject(data) : new JSONObject();
                if (httpCode == 200) {
                    // The JSON is kept as it came; AppTransaction reads its fields only when
                    // asked.
                    transaction = new AppTransaction(json);
                    failure = null;
                } else {
                    failure = new Failure(httpCode, json.optString("message", communicator.getErrorMessage()));
                }
            } catch (Exception e) {
                // Code 0 marks that no answer was obtained, which code2text reports as an
                // unreachable payment app.
                failure = new Failure(0, e.toString());
            }

            // Final copies are needed because the lambda cannot capture locals that are assigned
            // more than once.
            final Transaction _transaction = transaction;
            final Failure _failure = failure;
            // Posting to the main looper runs the listener on the UI thread, whatever thread
            // started the payment.
            new Handler(Looper.getMainLooper()).post(() -> listener.onDone(_transaction, _failure));
        }).start();
    }

    public static String createInfo(Context ctx, Transaction transaction) {
        return transaction.getScheme() + " " + transaction.getPartialPan() + "\n" +
               ctx.getResources().getString(R.string.Transaction_code) + " " + transaction.getAuditNumber() + "\n" +
               "TID " + transaction.getTerminalId();
    }

    /**
     * Text of a failure code: the HTTP code of the app's answer, 0 when the app did not answer.
     */
    public static String code2text(int code) {
        // Codes follow the HTTP status of the app's answer; any other non-zero code reads as a
        // generic failure.
        switch (code) {
            case 0:
                return "Payment app not reachable";
            case 402:
                return "Payment declined";
            case 408:
                return "Payment timed out";
            case 409:
                return "Terminal busy";
            case 410:
                return "Payment cancelled";
            default:
                return "Payment failed";
        }
    }

    /**
     * Transaction as the payment app answers it (JSON fields named as the getters).
     */
    static class AppTransaction implements Transaction {
        /**
         * Held as given; nothing is copied or checked when the wrapper is built.
         */
        final JSONObject json;

        AppTransaction(JSONObject json) {
            this.json = json;
        }

        /**
         * A missing field reads as an empty string here, while the getters that pass null as
         * default return null.
         */
        @Override public String getRequestId() { return json.optString("requestId"); }
        @Override public String getPosReferenceNumber() { return json.optString("posReferenceNumber", null); }
        /**
         * Missing numbers read as 0.
         */
        @Override public long getStoreId() { return json.optLong("storeId"); }
        @Override public String getTerminalId() { return json.optString("terminalId"); }
        @Override public String getBatchNumber() { return json.optString("batchNumber", null); }
        /**
         * Typed domain fields are not mapped from the JSON and return null.
         */
        @Override public BatchType getBatchType() { return null; }
        @Override public long getDate() { return json.optLong("date"); }
        @Override public String getAuditNumber() { return json.optString("auditNumber", null); }
        @Override public String getPartialPan() { return json.optString("partialPan"); }
        @Override public TransactionCvm getCvm() { return null; }
        /**
         * Wraps the JSON scheme name in an anonymous Scheme whose toString gives that name, which
         * is what createInfo prints.
         */
        @Override public Scheme getScheme() {
            String name = json.optString("scheme");
            return new Scheme() {
                @Override public String toString() { return name; }
            };
        }
        @Override public ReceiptToken getReceiptId() { return null; }
        @Override public ReceiptToken getReceiptToken() { return null; }
        @Override public LoyaltyToken getLoyaltyId() { return null; }
        @Override public LoyaltyToken getLoyaltyToken() { return null; }
        @Override public Amount getAmount() { return null; }
        @Override public Aid getAid() { return null; }
        @Override public TransactionType getType() { return null; }
        @Override public TransactionState getState() { return null; }
        @Override public String getAcquirerStoreId() { return json.optString("acquirerStoreId", null); }
        @Override public Acquirer getAcquirer() { return null; }
        @Override public CardToken getCardToken() { return null; }
        @Override public Boolean getCardStored() { return null; }
        @Override public Store getStore() { return null; }
        @Override public Tier getOrigin() { return null; }
        @Override public Entity getEntity() { return null; }
        @Override public Receipt getReceipt() { return null; }
        @Override public String getPar() { return json.optString("par", null); }
        /**
         * A new empty bundle on each call.
         */
        @Override public PersistableBundle getAppData() { return new PersistableBundle(); }
        @Override public Long getSurcharge() { return null; }
        /**
         * Conversion to the client's output types is not supported and always throws.
         */
        @Override public <T> T toOutput(OutputType<T> type, Integer index, Integer logLevel, String tag) { throw new UnsupportedOperationException(); }
        /**
         * Ordering, equality and hash go by request id only; a missing id reads as empty, so two
         * such transactions are equal.
         */
        @Override public int compareTo(Transaction other) { return getRequestId().compareTo(other.getRequestId()); }
        @Override public boolean equals(Object other) { return (other instanceof Transaction) && getRequestId().equals(((Transaction) other).getRequestId()); }
        @Override public int hashCode() { return getRequestId().hashCode(); }
        @Override public String toString() { return json.toString(); }
        /**
         * Nothing in this wrapper changes its JSON after construction.
         */
        @Override public boolean immutable() { return true; }
    }
}
