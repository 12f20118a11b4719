/*
 * Sends each finished receipt to a back-office server as XML over HTTPS, and queues failed sends
 * in the local database for a later retry. sendReceipt, or sendReceiptInThread on a new thread,
 * calls trySendReceipt; on any error it stores the receipt's JSON as a Message. resendReceipt
 * later rebuilds the receipt from that JSON, sends it the same way, and then either deletes or
 * updates the message. Both send paths build their request headers through createProperties.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cz.calnora.SoapCommunicator;
import cz.calnora.Utils;

import java.util.HashMap;
import java.util.Map;

public class Backoffice {
    public static final String BACKOFFICE_SUBJECT = "BACK-OFFICE";

    private Backoffice() {

    }

    private static Backoffice instance;

    /**
     * Creates the single instance lazily on the first call.
     */
    public static Backoffice getInstance() {
        if (instance == null) {
            instance = new Backoffice();
        }
        return instance;
    }

    public void sendReceipt(Context context, Receipt receipt) {
        // Location receipts are never sent. Nothing happens unless the back office is enabled in
        // the configuration and DataHelper allows it.
        if (receipt.getType() == EetDb.RECEIPT_TYPE_LOCATION) return;
        if (!Configuration.isBackoffice(context) || !DataHelper.isBackofficeAllowed(context)) return;

        try {
            int result;
            String report = null;
            try {
                report = trySendReceipt(context, receipt);
                // A null or empty report means success and gives 0. A non-empty report, holding
                // the HTTP code and body, gives 999. An exception gives -1, with its message or,
                // if it has none, its string form.
                result = TextUtils.isEmpty(report) ? 0 : 999;
            } catch (Exception e) {
                report = (e.getMessage() != null) ? e.getMessage() : "" + e;
                result = -1;
            }
            if (result != 0) {
                //chyba odeslání - zařadit do fronty
                String email = Configuration.getEmail(context);
                String data = receipt.getReceiptAsJsonString();
                // Any non-zero result queues the receipt's JSON under the back-office subject.
                // attempts starts at 1 because this send already counts as one try, and
                // resendReceipt adds to that count.
                Message message = new Message(email, "", BACKOFFICE_SUBJECT, data);
                message.attempts = 1;
                message.lastError = report;
                new EetDb().insertMessage(context, message);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Returns null when the server answers 200 or 201, and otherwise a report with the response
     * code and body. Network and data errors are thrown to the caller.
     */
    public String trySendReceipt(Context context, Receipt receipt) throws Exception {
        String url = Configuration.getBackofficeUrl(context);

        String user = Configuration.getBackofficeUser(context);
        String password = Configuration.getBackofficePassword(context);
        Map<String, String> props = createProperties(context, receipt, user, password);
        // The store ID is set on the receipt before the XML is generated from it.
        receipt.setStoreId(Configuration.getStoreId(context));
        // pripocitat atribut KP
        String kpAsHex = ElioLicense.getIkpByElio(context);
        // generovani dat
        Pohoda pohoda = new Pohoda();
        String xmlData = pohoda.createPohodaData(receipt, kpAsHex, Configuration.isTaxable(context), true, false);
        // odeslat data na server...
        SoapCommunicator communicator = new SoapCommunicator();
        int httpCode = communicator.https(url, props, xmlData);
        if (httpCode != 200 && httpCode != 201) {
            return "http code: " + communicator.getResponseCode() + "\nhttp data: " + communicator.getResponseData();
        }
        return null;
    }

    public void resendReceipt(Context context, Message message) {
        try {
            String report = null;
            int result;
            try {
                // The body holds the JSON that sendReceipt stored. Any exception while rebuilding
                // or sending counts as one failed attempt.
                Receipt receipt = new Receipt(message.body);
                receipt.setStoreId(Configuration.getStoreId(context));

                String url = Configuration.getBackofficeUrl(context);

                String user = Configuration.getBackofficeUser(context);
                String password = Configuration.getBackofficePassword(context);
                Map<String, String> props = createProperties(context, receipt, user, password);
                // pripocitat atribut KP
                String kpAsHex = ElioLicense.getIkpByElio(context);
                // generovani dat
                Pohoda pohoda = new Pohoda();
                String xmlData = pohoda.createPohodaData(receipt, kpAsHex, Configuration.isTaxable(context), true, false);
                // odeslat data na server...
                SoapCommunicator communicator = new SoapCommunicator();
                int httpCode = communicator.https(url, props, xmlData);
                // The report is built even on success, but it is stored only when the send fails.
                report = "http code: " + communicator.getResponseCode() + "\nhttp data: " + communicator.getResponseData();
                result = (httpCode == 200 || (httpCode == 201)) ? 0 : -1;
            } catch (Exception e) {
                report = (e.getMessage() != null) ? e.getMessage() : "" + e;
                result = -1;
            }
            // On success the queued message is deleted by its ID. On failure its attempt count
            // rises by one and the new error replaces the old one.
            if (result == 0) {
                //uspech, zaznam smazat
                new EetDb().deleteMessageById(context, message.id);
            } else {
                //chyba odeslání - zařadit do fronty
                message.attempts++;
                message.lastError = report;
                new EetDb().updateMessage(context, message);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Starts a new thread on each call and returns at once; the outcome can be seen only in the
     * message queue.
     */
    public void sendReceiptInThread(final Context context, final Receipt receipt) {
        new Thread() {
            public void run() {
                sendReceipt(context, receipt);
            }
        }.start();
    }

    /**
     * Builds the HTTP headers sent with every request from the configuration and the receipt. KP
     * is computed again here rather than passed in.
     */
    private Map<String, String> createProperties(Context context, Receipt receipt, String login, String password) {
        Map<String, String> props = new HashMap<String, String>();
        props.put("E-mail", Configuration.getEmail(context));
        String licenseCode = Configuration.getLicenseCode(context);
        props.put("License-Code", licenseCode);
        props.put("OKP", receipt.getOkp());
        props.put("UID", receipt.getReceiptId());
        props.put("DIC", receipt.getDic());
        props.put("KP", ElioLicense.getIkpByElio(context));
        props.put("ReceiptNumber", receipt.getNumber());
        // The Status header set after this one is ONLINE when the receipt ID is longer than 16
        // characters or is exactly "OK", and OFFLINE otherwise. For example, a null ID or "12345"
        // gives OFFLINE.
        props.put("Date", Utils.getDatetimeAsFixedString(receipt.getDatetime()));
        //ONLINE nebo OFFLINE
        props.put("Status", (receipt.getReceiptId() != null && (receipt.getReceiptId().length() > 16 || receipt.getReceiptId().equals("OK"))) ? "ONLINE" : "OFFLINE");
        props.put("Auth-Key", "YOUR_BACKOFFICE_AUTH_KEY");
        // Basic authorization is added when the login or the password is non-empty. Login "user"
        // and password "pw" are sent as Base64 of "user:pw", and NO_WRAP keeps the value on one
        // header line. An empty login with a password still sends ":pw".
        if (!TextUtils.isEmpty(login) || !TextUtils.isEmpty(password)) {
            props.put("Authorization", "Basic " + Base64.encodeToString((login + ":" + password).getBytes(), Base64.NO_WRAP));
        }
        return props;
    }
}
