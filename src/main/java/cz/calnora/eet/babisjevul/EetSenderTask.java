/*
 * Runs one receipt through registration on a background thread while a non-cancelable progress
 * dialog is shown and the screen orientation is locked. doInBackground sends the receipt to a
 * configured API (processReceiptViaApi) or through the CHDU device (processEkasaReceipt), then
 * renders the printable text, optionally writes an HTML copy and stores data files. Every sending
 * method returns a string that is empty on success and otherwise holds a user-facing message.
 * onPostExecute turns that string into a mail, a listener call or a warning dialog. The fields
 * dataContent, dataSentence, textReceipt and fname carry results between the sending, saving and
 * mailing steps.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cz.calnora.EetData;
import cz.calnora.EetUtil;
import cz.calnora.EetXml;
import cz.calnora.HtmlCreator;
import cz.calnora.Logger;
import cz.calnora.SoapCommunicator;
import cz.calnora.Utils;

import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

import sk.meldelor.ekasa.Ekasa;
import sk.meldelor.ekasa.EkasaConfiguration;
import sk.meldelor.ekasa.EkasaException;
import sk.meldelor.ekasa.datamessages.DataMessage;
import sk.meldelor.ekasa.datamessages.ResponseMessage;

/**
 * The String progress type carries one message for the dialog, and the String result is empty on
 * success or an error text to show. The Object arguments to execute are not read.
 */
public class EetSenderTask extends AsyncTask<Object, String, String> {

    /**
     * Must be an Activity, because onPreExecute, onPostExecute and printPickingIfConfirmed cast it
     * to lock orientation, unlock it and reach the UI thread.
     */
    private Context context;
    /**
     * Created in onPreExecute, so onProgressUpdate may only run after that; it is dismissed in
     * onPostExecute whatever the result.
     */
    private ProgressDialog dialog;
    private final Receipt receipt;
    /**
     * Path of the HTML copy written by createReceiptsPdfIfNeeded and attached in onPostExecute; it
     * stays null when that method writes nothing.
     */
    private String fname;
    private final OnDoneListener onDoneListener;
    /**
     * Printable receipt text built after the CHDU send; processEetReceipt reuses whatever value it
     * holds when saving verify-receipt files.
     */
    public String textReceipt;
    /**
     * Full outgoing message (XML, or compact JSON for the Hungarian path), overwritten by each
     * sender that builds a message and read when data files are saved.
     */
    public String dataContent = null;
    /**
     * Readable body of the outgoing message: the XML data sentence, or the same JSON indented by
     * four spaces on the Hungarian path.
     */
    public String dataSentence = null;

    public interface OnDoneListener {
        void onTaskDone(Receipt receipt);
    }

    /**
     * Replaces the receipt's item list with copies of its non-blank lines, so the caller's Receipt
     * is changed before the task starts. Discounts are then recalculated over the new list.
     */
    EetSenderTask(Context context, Receipt receipt, OnDoneListener onDoneListener) {
        this.context = context;
        this.receipt = receipt;
        this.onDoneListener = onDoneListener;

        // The list is built even when the receipt has no items, so the receipt always ends up with
        // a non-null list.
        java.util.List<Item> items = new ArrayList<Item>();
        if (receipt.getItems() != null) {
            for (Item item : receipt.getItems()) {
                // A line is dropped only when its name is empty and its amount is 0. For example,
                // ("", 0) is removed, while ("", 2) and ("Tea", 0) are kept.
                if (!item.name.isEmpty() || item.amount != 0) {
                    items.add(new Item(item));
                }
            }
        }
        receipt.setItems(items);
        // Runs on the filtered copies, so removed blank lines take no part in the discount split.
        ReceiptHelper.recalculateDiscountAll(context, items);
    }

    /**
     * The dialog cannot be cancelled, so the user cannot leave it while the send is running.
     * Locking the orientation keeps a rotation from recreating the Activity that the task holds as
     * its context.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.show();
        Utils.lockScreenOrientation((Activity) context);
    }

    @Override
    protected String doInBackground(Object... args) {
        String result;
        try {

            // When API mode is configured, the API result is returned at once, and the CHDU path,
            // the text rendering and the file saving below are skipped.
            if (Configuration.isApiClientForReceipts(context)) {
                result = processReceiptViaApi(context, receipt);
                return result;
            } else if (receipt.getType() == EetDb.RECEIPT_TYPE_PLU_STATEMENT && "PLU statement".equals(receipt.getReceiptId())) {
                result = processReceiptViaApi(context, receipt);
                return result;
            }

            // The CHDU send runs first, because the text printed next uses values it sets, such as
            // the number, receipt id, OKP and PKP.
            result = processEkasaReceipt(context, receipt, true);
            textReceipt = EkasaUtils.getReceiptPrintByConfig(context, receipt, false);
            createReceiptsPdfIfNeeded();
            Sam4s.processSam4sSending(context, receipt);
            // Saves with the dataContent and dataSentence left by processEkasaReceipt. On its
            // early-return types (picking, invalid, deposit, withdraw) these keep their earlier
            // values, which are null on a fresh task.
            saveReceiptsDataIfNeeded(context, receipt, textReceipt, dataContent, dataSentence);

        } catch (EkasaException e) {
            // Messages from EkasaException are meant for the user, so they become the result
            // unchanged; any other exception is shown with its stack trace.
            result = e.getMessage();
        } catch (Exception e) {
            result = "Nastala neočekávaná chyba:\n" + e + "\n\n" + Log.getStackTraceString(e);
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(String... items) {
        // Only the first string of each publishProgress call is shown.
        dialog.setMessage(items[0]);
    }

    /**
     * An empty result counts as success. Mailing and the listener depend on it, while the dialog
     * is closed and the orientation unlocked on every path.
     */
    @Override
    protected void onPostExecute(String result) {

        // send receipt file by mail
        if (Configuration.isMailRecipts(context)) {
            String subject = context.getString(R.string.EET_receipt) + " " + Receipt.getDatetimeAsString(receipt.getDatetime());
            String text = context.getString(R.string.Your_receipt_) + "\n\n" + Configuration.getReceiptFooter(context);
            // Mails only on success and only when the receipt has an address. processEkasaReceipt
            // clears the address on a non-200 CHDU response, which stops the mail in that case.
            if (result.isEmpty() && receipt.getEmail()!=null) {
                Utils.sendTo(context, receipt.getEmail(), subject, text, fname);
            }
        }

        // The listener hears only about successful receipts; failures show up only in the warning
        // dialog below.
        if (onDoneListener != null && result.isEmpty()) {
            onDoneListener.onTaskDone(receipt);
        }
        dialog.dismiss();
        Utils.unlockScreenOrientation((Activity) context);

        if (!result.isEmpty()) {
            Utils.showDialogOK(context, context.getString(R.string.Warning), result);
        }
    }

    /**
     * Prepares a receipt and sends it through the Czech or Hungarian path chosen by
     * Configuration.IS_HU. Picking, deposit and withdraw receipts are handled locally and return
     * "" before any sending or backoffice upload. Like the other senders, it returns an empty
     * string on success or a message for the user.
     */
    public String processEetReceipt(Context context, Receipt receipt, boolean isProgress) throws Exception {

        if (isProgress) publishProgress("Příprava účtenky...");

        // A PLU statement keeps the timestamp it already has; every other type is stamped now.
        if (receipt.getType() != EetDb.RECEIPT_TYPE_PLU_STATEMENT) receipt.setDatetime();
        // The non-short-circuit & on booleans reads both settings; taxes are excluded only when
        // both are true.
        boolean taxable = Configuration.isExcludeTax(context) & Configuration.isTaxable(context);
        receipt.checkItemsTaxes(taxable);

        if (receipt.getType() != EetDb.RECEIPT_TYPE_DEPOSIT && receipt.getType() != EetDb.RECEIPT_TYPE_WITHDRAW && receipt.getType() != EetDb.RECEIPT_TYPE_PLU_STATEMENT) {
            ReceiptHelper.createAmountAndVats(receipt, Configuration.isTaxable(context), Configuration.getVats(context));
        }

        if (receipt.getShopId() == null || receipt.getShopId().isEmpty()) {
            receipt.setShopId(Configuration.getShopId(context));
        }
        // The device id is always taken from configuration, while the shop id is only a fallback
        // for an empty one.
        receipt.setDeviceId(Configuration.getDeviceId(context));
        receipt.setSimplifiedMode(Configuration.isSimplifiedMode(context));

        if (receipt.getType() == EetDb.RECEIPT_TYPE_PICKING) { // picking receipt
            processPicking(context, receipt);
            return "";

        } else if (receipt.getType() == EetDb.RECEIPT_TYPE_DEPOSIT || receipt.getType() == EetDb.RECEIPT_TYPE_WITHDRAW) { // vklady a vybery
            processDepositOrWithdraw(context, receipt);
            return "";
        }

        String result;
        if (Configuration.IS_HU) {
            result = processReceiptHU(context, receipt, isProgress);

            // A fik of exactly 36 characters means the Hungarian send returned a system
            // identifier, so a verify receipt is sent for it and its status is copied to this
            // receipt.
            if (receipt.getFik() != null && receipt.getFik().length() == 36) {
                // The verify send overwrites the shared message fields, so they are saved here and
                // restored after the verify files are written. That way the caller's later save
                // still stores the original receipt's message.
                String tmpDataContent = dataContent;
                String tmpDataSentence = dataSentence;
                Receipt verifyReceipt = RmsHungary.createVerifyReceipt(receipt);
                processReceiptHU(context, verifyReceipt, isProgress);
                receipt.setStatus(verifyReceipt.getStatus());
                saveReceiptsDataIfNeeded(context, verifyReceipt, textReceipt, dataContent, dataSentence);
                dataContent = tmpDataContent;
                dataSentence = tmpDataSentence;
            }
        } else {
            result = processReceiptCZ(context, receipt, isProgress);
        }

        // The backoffice upload happens whether or not the send succeeded.
        Backoffice.getInstance().sendReceiptInThread(context, receipt);

        // After a success, a background thread waits 1000 ms and then retries earlier unsent
        // receipts. The task does not wait for that thread.
        if (TextUtils.isEmpty(result)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(1000);
                    } catch (Exception e) {
                        // interruption is ignored
                    }
                    WorkerChecker.resendEetReceipts(context);
                }
            }.start();
        }

        return result;
    }

    /**
     * Numbers, stores and sends a receipt through the EET SOAP service. It returns "" on success,
     * or a certificate or server error message. The receipt is written to the database in every
     * branch, and stock is adjusted before any network call, so it is kept even if sending fails.
     */
    private String processReceiptCZ(Context context, Receipt receipt, boolean isProgress) throws Exception {
        String result = "";

        // The literal "NEREGISTROVAT" in the fik marks a receipt that is not to be registered. It
        // draws its number from the counter selected by the true flag and is stored without being
        // sent.
        boolean isSimplyfied = "NEREGISTROVAT".equals(receipt.getFik());
        receipt.setNumber(ReceiptHelper.getAndUpdateReceiptNumber(context, isSimplyfied));

        boolean isTestCertificate = false;
        String dic = null;
        String cert = Configuration.getCertData(context);
        KeyStore keyStore = null;
        // With certificate data present, the DIC and the test-or-production choice come from the
        // certificate. A load failure leaves a message in result and keyStore null, so the receipt
        // is then only stored locally.
        if (!cert.isEmpty()) {
            try {
                if (isProgress) publishProgress("Kontrola certifikátu...");
                keyStore = ReceiptHelper.loadCertificate(context);
                isTestCertificate = EetUtil.isTestCertificate(keyStore);
                dic = EetUtil.getDic(keyStore);
            } catch (Exception e) {
                result = "Nastala chyba u kontroly certifikátu:\n" + e.getLocalizedMessage();
                keyStore = null;
            }
        } else {
            dic = Configuration.getDic(context);
        }
        receipt.setIco(Configuration.getIco(context));
        receipt.setDic(dic);

        // Orders and labels are processed before storing and sending, so they run even when the
        // send later fails.
        Order.processOrderByReceipt(context, receipt);
        Order.checkOrderForRemovedItems(context, receipt);
        Labels.processLabelsByReceipt(context, receipt);

        if (keyStore != null) {
            if (isProgress) publishProgress("Vytváření účtenky...");
            if (!isSimplyfied) {
                // The message is built before the insert so that the BKP and PKP it computes are
                // stored with the receipt.
                EetData eetData = ReceiptHelper.createEetConfig(context, receipt, keyStore, "true");
                EetXml eetXml = new EetXml();
                dataContent = eetXml.makeMsg(eetData);
                String bkp = eetXml.getBkp();
                String pkp = eetXml.getPkp();
                dataSentence = eetXml.getDataSentence();
                receipt.setBkp(bkp);
                receipt.setPkp(pkp);

                EetDb db = new EetDb();
                // Inserted before sending, so a network failure still leaves a stored receipt that
                // carries a PKP and no FIK.
                db.insertReceipt(context, receipt);
                processStock(context, receipt); //ulozeni zmeny skladu

                if (isProgress) publishProgress("Odesílání účtenky...");
                try {
                    String urlString = EetUtil.getUrl(isTestCertificate);
                    int timeout = Configuration.getTimeout(context);
                    String responseText = new SoapCommunicator().https2(urlString, "POST", dataContent, timeout);

                    // A FIK in the response replaces the PKP. Without one, the server's error code
                    // and text become the result and the message is saved as failed.
                    eetXml.processResponse(responseText);
                    String fik = eetXml.getFik();
                    if (fik != null) {
                        receipt.setFik(fik);
                        receipt.setPkp(null);
                        db.updateReceipt(context, receipt); //update fik and remove pkp
                    } else {
                        // server reported an error, keep the message as failed
                        result = "EET server hlásí chybu " + eetXml.getChybaKod() + ":\n" + eetXml.getChybaText();
                        ReceiptHelper.saveFailedReceipt(context, dataContent);
                    }

                } catch (Exception e) {
                    // sending exception, nothing to do here
                }
            } else {
                EetDb db = new EetDb();
                db.insertReceipt(context, receipt);
                processStock(context, receipt);
            }
        } else {
            EetDb db = new EetDb();
            db.insertReceipt(context, receipt);
            processStock(context, receipt);
        }

        return result;
    }

    /**
     * Hungarian counterpart of processReceiptCZ. It sends the receipt as JSON, or, for a verify
     * receipt, asks for the status of an earlier one. Identity data comes from the certificate
     * subject. After storing, a cancelled or reversed receipt marks its parent in the database. It
     * returns "" on success or an error text.
     */
    public String processReceiptHU(Context context, Receipt receipt, boolean isProgress) throws Exception {
        String result = "";

        boolean isSimplyfied = "NEREGISTROVAT".equals(receipt.getFik());
        // PLU statements and verify receipts do not use up a receipt number.
        if (receipt.getType() != EetDb.RECEIPT_TYPE_PLU_STATEMENT && receipt.getType() != EetDb.RECEIPT_TYPE_VERIFY) { // plu statement or verify receipt
            receipt.setNumber(ReceiptHelper.getAndUpdateReceiptNumber(context, isSimplyfied));
        }

        KeyStore keyStore = null;
        String cert = Configuration.getCertData(context);
        if (!cert.isEmpty()) {
            try {
                if (isProgress) publishProgress("Certificate check...");
                keyStore = ReceiptHelper.loadCertificate(context);
                // Only the first alias in the keystore is used. The subject DN in RFC 1779 form
                // supplies the ICO and the cash register type, built as identifier + "_" +
                // version.
                String alias = keyStore.aliases().nextElement();
                X509Certificate x509 = (X509Certificate) keyStore.getCertificate(alias);
                javax.security.auth.x500.X500Principal principal = x509.getSubjectX500Principal();
                String rfc1779 = principal.getName("RFC1779"); // get subject DN
                receipt.setDic(Configuration.getDic(context));
                receipt.setIco(RmsHungary.getProviderCateringNumber(rfc1779));
                String systemIdentifier = RmsHungary.getRmsSystemIdentifier(rfc1779);
                String systemVersion = RmsHungary.getRmsSystemVersion(rfc1779);
                receipt.setCashRegisterType(systemIdentifier + "_" + systemVersion);
                // A new random UUID is set on every call, so a verify receipt sent through this
                // method also gets an id of its own.
                receipt.setReceiptId(UUID.randomUUID().toString());
            } catch (Exception e) {
                result = context.getString(R.string.Error_occured_) + "\n" + e.getLocalizedMessage();
                keyStore = null;
            }
        }

        Order.processOrderByReceipt(context, receipt);
        Order.checkOrderForRemovedItems(context, receipt);
        Labels.processLabelsByReceipt(context, receipt);

        // The parent id is taken from the first item before sending, and -1 means no parent. For
        // example, a cancelled receipt whose first item has parentId 42 causes receipt 42 to be
        // flagged as cancelled at the end.
        long parentId = -1;
        long stornoParentId = -1;
        if (receipt.isCanceled()) {
            if (receipt.getItems().size() > 0) {
                parentId = receipt.getItems().get(0).parentId;
            }
        } else if (!TextUtils.isEmpty(receipt.getStornoNumber()) && receipt.getItems().size() > 0) {
            stornoParentId = receipt.getItems().get(0).parentId;
        }

        if (keyStore != null) {
            if (isProgress) publishProgress(context.getString(R.string.Create_data_message));
            if (!isSimplyfied) {
                // A verify receipt is not inserted, because its result updates the row of the
                // receipt it checks.
                if (receipt.getType() != EetDb.RECEIPT_TYPE_VERIFY) { // verify
                    EetDb db = new EetDb();
                    db.insertReceipt(context, receipt);
                    processStock(context, receipt); // Save stock change
                }

                dataContent = RmsHungary.getReceiptAsJsonObject(receipt).toString();
                // The compact JSON is parsed again only to produce the indented copy kept in
                // dataSentence.
                JSONObject json = new JSONObject(dataContent);
                dataSentence = json.toString(4);

                if (isProgress) publishProgress(context.getString(R.string.Send_data_message));
                try {
                    String password = Configuration.getCertPassword(context);
                    RmsHungary transaction = new RmsHungary();
                    SoapCommunicator communicator = transaction.sendData(keyStore, password, dataContent);
                    communicator.getResponseCode();
                    String responseData = communicator.getResponseData();

                    // The raw response is saved before it is interpreted, so it is kept even when
                    // it holds an error.
                    saveResponseDataIfNeeded(context, receipt, responseData);

                    if (receipt.getType() == EetDb.RECEIPT_TYPE_VERIFY) { // verify
                        String status = RmsHungary.getStatus(responseData);
                        if (status != null) {
                            EetDb db = new EetDb();
                            // The status is written both to the stored row with this id and to the
                            // in-memory receipt. processEetReceipt copies it from there onto the
                            // original receipt.
                            Receipt dbReceipt = db.getReceiptById(context, receipt.getId());
                            dbReceipt.setStatus(status);
                            db.updateReceipt(context, dbReceipt);
                            receipt.setStatus(status);
                            if (!"TELJESEN_SIKERES".equals(status)) { // TELJESEN_SIKERES = COMPLETE
                                RmsHungary.ErrorResponse eResponse = new RmsHungary.ErrorResponse();
                                result = eResponse.getVerifyErrors(responseData);
                            }
                        } else {
                            RmsHungary.ErrorResponse eResponse = new RmsHungary.ErrorResponse();
                            result = eResponse.getErrors(responseData);
                            ReceiptHelper.saveFailedReceipt(context, dataContent);
                        }
                        // Asks open activities, through a local broadcast, to refresh so that they
                        // show the new status.
                        if (isProgress) boadcastMessageToActivities(context, "Sender", "Refresh");
                    } else {
                        String systemIdentifier = RmsHungary.getSystemIdentifier(responseData);
                        if (systemIdentifier != null) {
                            // The system identifier from the response is stored as the fik. Its
                            // length is what processEetReceipt checks before sending a verify
                            // receipt.
                            receipt.setFik(systemIdentifier);
                            EetDb db = new EetDb();
                            db.updateReceipt(context, receipt);
                        } else {
                            RmsHungary.ErrorResponse eResponse = new RmsHungary.ErrorResponse();
                            result = eResponse.getErrors(responseData);
                            ReceiptHelper.saveFailedReceipt(context, dataContent);
                        }
                    }

                } catch (Exception e) {
                    // sending exception, nothing to do here
                }
            } else {
                EetDb db = new EetDb();
                db.insertReceipt(context, receipt);
                processStock(context, receipt);
            }
        } else {
            EetDb db = new EetDb();
            db.insertReceipt(context, receipt);
            processStock(context, receipt);
        }

        // This runs after the receipt is stored, even if sending failed. A reversal turns the
        // parent into RECEIPT_TYPE_INVALID instead of flagging it as cancelled.
        if (parentId != -1) { // zrusena
            EetDb db = new EetDb();
            Receipt parentReceipt = db.getReceiptById(context, parentId);
            parentReceipt.setCanceled(true);
            db.updateReceipt(context, parentReceipt);
        } else if (stornoParentId != -1) { // stornovana
            EetDb db = new EetDb();
            Receipt parentReceipt = db.getReceiptById(context, stornoParentId);
            parentReceipt.setType(EetDb.RECEIPT_TYPE_INVALID);
            db.updateReceipt(context, parentReceipt);
        }

        return result;
    }

    /**
     * Posts the receipt to the configured HTTP API, or a PLU statement to its own URL. It returns
     * "" for 201, and also for 200 on a PLU statement. It returns a connection, bad-request or
     * HTTP error text for every other code, so a 200 for a normal receipt falls to the last
     * branch.
     */
    public String processReceiptViaApi(Context context, Receipt receipt) throws Exception {
        publishProgress(context.getString(R.string.Send_data_message));
        String body = null;

        if (receipt.getType() == EetDb.RECEIPT_TYPE_NORMAL ||
            receipt.getType() == EetDb.RECEIPT_TYPE_INVALID) { // vystavení dokladu, storno dokladu
            EkasaUtils.createAmountsAndVats(receipt);
        }
        // The store id is set before the body is built, so both the Pohoda data and the JSON body
        // can include it.
        receipt.setStoreId(Configuration.getStoreId(context));

        if (receipt.getType() == EetDb.RECEIPT_TYPE_PLU_STATEMENT) { // pohoda plu statement

            String ikpByElio = ElioLicense.getIkpByElio(context);
            boolean includeVat = Configuration.isTaxable(context);
            // The data format setting is compared without regard to case, so any spelling of
            // "json" selects JSON.
            boolean useJson = Configuration.getApiDataFormat(context).equalsIgnoreCase("json");
            Pohoda pohoda = new Pohoda();
            body = pohoda.createPohodaData(receipt, ikpByElio, includeVat, false, useJson);

        } else {

            // check ic dph
            if (TextUtils.isEmpty(receipt.getIcDph())) {
                // An empty IC DPH is replaced by a single space instead of being left empty in the
                // JSON.
                receipt.setIcDph(" ");
            }

            EkasaUtils.createAmountsAndVats(receipt);

            java.util.List<Item> items = receipt.getItems();
            for (int i=0; i<items.size(); i++) {
                Item item = items.get(i);
                // Only the first line with this exact name is moved into the note, as name, colon
                // and price with two decimals in the default locale. For example, price 3.5 with
                // note "Table 4" gives the note "Table 4", a newline, then the name with ": 3.50",
                // with the decimal separator depending on the locale.
                if (item.name.equals("Nevyužitá suma poukazu")) { // moved from items to the note
                    String line = String.format(Locale.getDefault(), "%s: %.2f", item.name, item.price);
                    String note = receipt.getNote();
                    line = TextUtils.isEmpty(note) ? line : note + "\n" + line;
                    receipt.setNote(line);
                    items.remove(i);
                    break;
                }
            }

            for (Item item : items) {
                // Every item is typed again here. A "K" item in the PACKAGE category is then
                // changed to "PO".
                item.itemType = EkasaUtils.determineItemType(item);
                if ("K".equals(item.itemType) && "PACKAGE".equals(item.category)) {
                    item.itemType = "PO";
                }
            }

            body = receipt.getReceiptAsJsonString();
        }

        String result = "";
        SoapCommunicator communicator = new SoapCommunicator();
        int code;
        int timeout = Configuration.getTimeout(context);
        // Normal receipts with a positive first payment get 300 seconds instead of the configured
        // timeout.
        if (receipt.getType() == EetDb.RECEIPT_TYPE_NORMAL && receipt.getPaidBy1() > 0) { // vystavení účtenky => 5 minut
            timeout = 5 * 60;
        }

        String urlString;
        if (receipt.getType() == EetDb.RECEIPT_TYPE_PLU_STATEMENT) urlString = Configuration.getApiUrlPlu(context);
        else urlString = Configuration.getApiUrl(context) + "/receipt";

        String response = communicator.https2(urlString, "POST", body, timeout);
        code = communicator.getResponseCode();

        if (code == 201) {
            if (Configuration.isSaveReceiptsData(context)) {
                String timestamp = Utils.getFileTimestamp(System.currentTimeMillis());
                // The saved file uses the time of saving, not the receipt's own timestamp.
                Utils.saveFile(context, Configuration.getStoragePath(context, true), "receipt_via_api_" + timestamp, Utils.MIME_JSON, receipt.getReceiptAsJsonString());
            }
            if (Configuration.isSaveApiReceipts(context)) {
                // With API receipt saving on, the response data is added to the receipt and the
                // receipt is stored locally. Otherwise a receipt sent this way leaves no database
                // row.
                DataHelper.addDataToReceipt(receipt, communicator.getResponseData());
                new EetDb().insertReceipt(context, receipt);
            }

        } else if (code == 200 && receipt.getType() == EetDb.RECEIPT_TYPE_PLU_STATEMENT) {
            // plu statement, nothing to report
        } else if (code < 200) { // nejde se pripojit
            result = "Error " + code + "\n\n" + communicator.getErrorMessage();

        } else if (code == 400) { // bad data request
            // A 400 response is shown twice: once with HTML stripped, then in raw form.
            result = Utils.stripHtml(response) + "\n\n" + response;

        } else { // http error
            result = "Http error " + code + "\n\n" + response;
        }

        return result;
    }

    /**
     * Registers a receipt through the CHDU device. It first checks configuration, the device and
     * the number counter, and throws EkasaException with a user message when any of them fails. On
     * a successful or accepted response it stores, prints and reports the receipt. When the
     * service reports an error, it returns the message and stores nothing.
     */
    public String processEkasaReceipt(Context context, Receipt receipt, boolean isProgress) throws Exception {
        String result = "";
        String identityFilename = Configuration.getChduIdentityFileName(context);
        String authFilename = Configuration.getChduAuthFileName(context);
        String password = Configuration.getCertPassword(context);

        if (identityFilename.isEmpty()) {
            throw new EkasaException("Chýba nastavenie identifikačných údajov.");
        } else if (authFilename.isEmpty()) {
            throw new EkasaException("Chýba nastavenie autentifikačných údajov.");
        }

        if (isProgress) publishProgress(context.getString(R.string.Waiting_for_CHDU));

        // Waits for or starts the USB or serial CHDU before its data is read; the 2000 argument is
        // passed through unchanged.
        EkasaUtils.checkOrInitUsbOrSerialChdu(context, 2000);

        Ekasa ekasa = new Ekasa();
        if (isProgress) publishProgress(context.getString(R.string.Reading_from_CHDU));
        ekasa.loadChduData(identityFilename, authFilename, password);

        String devId = Configuration.getNextReceiptNumber(context);
        // A next number of "0" stops the send until the last receipt number has been found.
        if ("0".equals(devId)) {
            throw new EkasaException(context.getString(R.string.Find_last_receipt_number));
        }

        if (EkasaUtils.isChduSerialNumberChanged(context)) {
            throw new EkasaException(context.getString(R.string.Chdu_changed_warning));
        }

        String number;
        if (receipt.getType() == EetDb.RECEIPT_TYPE_NORMAL || receipt.getType() == EetDb.RECEIPT_TYPE_INVOICE) {
            // The normal number is only read here and is advanced later by updateReceiptNumber,
            // only after a successful send. A test receipt's counter is advanced at once.
            number = ReceiptHelper.geFormatedReceiptNumber(context, false);
        } else if (receipt.getType() == EetDb.RECEIPT_TYPE_INVALID) { // test receipt
            number = ReceiptHelper.getAndUpdateNextTestReceiptNumber(context);
        } else {
            number = "";
        }
        receipt.setNumber(number);
        receipt.setSimplifiedMode(Configuration.isSimplifiedMode(context));
        receipt.setSendingCount(1);
        receipt.setDatetime();

        // The receipt's identity fields always come from the CHDU, not from the app settings used
        // by the other paths.
        receipt.setDic(ekasa.getIdentityData().getDic());
        receipt.setIco(ekasa.getIdentityData().getIco());
        receipt.setIcDph(ekasa.getIdentityData().getIcDph());
        receipt.setShopId(ekasa.getIdentityData().getCorporateBodyFullName());
        receipt.setDeviceId(ekasa.getIdentityData().getCashRegisterCode());
        receipt.setCompany(ekasa.getIdentityData().getCompany());
        receipt.setShop(ekasa.getIdentityData().getShop());
        receipt.setCashRegisterType(ekasa.getIdentityData().getCashRegisterType());

        if (receipt.getType() == EetDb.RECEIPT_TYPE_NORMAL || // vystavení dokladu
            receipt.getType() == EetDb.RECEIPT_TYPE_INVALID || //  testovací doklad
            receipt.getType() == EetDb.RECEIPT_TYPE_PICKING) { // kusovnik
            EkasaUtils.createAmountsAndVats(receipt);
        }

        // Picking, invalid and deposit or withdraw receipts are handled locally and return before
        // any message is built. dataContent and dataSentence therefore keep their earlier values.
        if (receipt.getType() == EetDb.RECEIPT_TYPE_PICKING) { // kusovnik
            processPicking(context, receipt);
            return "";

        } else if (receipt.getType() == EetDb.RECEIPT_TYPE_INVALID) { // doklad potvrzující neplatnost původního dokladu
            processInvalidEkasaReceipt(context, receipt);
            return "";

        } else if (receipt.getType() == EetDb.RECEIPT_TYPE_DEPOSIT || receipt.getType() == EetDb.RECEIPT_TYPE_WITHDRAW) { // vklady a výběry
            processDepositOrWithdraw(context, receipt);
            return "";
        }

        DataMessage dataMessage =  new DataMessage();
        EkasaUtils.receiptToDataMessage(receipt, dataMessage);
        Logger logger = new Logger(Configuration.isEkasaLog(context), Configuration.isEkasaLogSave(context));

        String message;
        if (receipt.getType() != EetDb.RECEIPT_TYPE_LOCATION) { // loc
            message = "Odesílání dokladu " + dataMessage.getReceiptType() + " " + dataMessage.getAmount() + " EUR, číslo " + dataMessage.getReceiptNumber();
        } else {
            message = "Odesílání dokladu LOCATION";
        }
        logger.log(message);

        // These are static fields, so they apply to every later CHDU send until set again.
        EkasaConfiguration.timeout = Configuration.getTimeout(context);
        EkasaConfiguration.url = EkasaUtils.getUrlByIdentity(ekasa.getIdentityData());

        ResponseMessage responseMessage = ekasa.processMessage(dataMessage, new Ekasa.OnEventListener() {

            @Override
            public void onEvent(int state) {
                int messageId;
                // Only states 2 and 3 have their own text; any other state is reported as saving
                // to the CHDU.
                switch (state) {
                    case 2:
                        messageId = R.string.Create_data_message;
                        break;
                    case 3:
                        messageId = R.string.Send_data_message;
                        break;
                    default:
                        messageId = R.string.Save_to_CHDU;
                }

                String message = context.getString(messageId);
                if (isProgress) publishProgress(message);
                logger.log(message);
            }
        });

        logger.log("Odesílání končí s http kódem " + responseMessage.getResponseCode());
        dataContent = ekasa.getXmlMessage();
        dataSentence = ekasa.getXmlMessageBody();

        // An error needs both a code above 200 and an error code other than "-1". A 499 shows the
        // service's error message; other codes show the error code and text. Each validation error
        // is appended after a blank line.
        if (responseMessage.getResponseCode()>200 && !"-1".equals(responseMessage.getEkasaErrorCode())) { // -1 = no error
            if (responseMessage.getResponseCode() == 499) {
                result = "financnasprava.sk hlásí:\n\n" + responseMessage.getResponseErrorMessage();
            } else {
                result = "financnasprava.sk hlásí chybu " + responseMessage.getEkasaErrorCode() + ":\n\n" + responseMessage.getText();
            }
            for (String validationMessage : responseMessage.getValidationErrors()) {
                result += "\n\n" + validationMessage;
            }
        } else {
            // A 200 without a receipt id stores "OK". Any other accepted code stores whatever id
            // came back, which may be null.
            if (responseMessage.getReceiptId() == null && responseMessage.getResponseCode() == 200) {
                receipt.setReceiptId("OK");
            } else {
                receipt.setReceiptId(responseMessage.getReceiptId());
                logger.log("Bylo přečteno receipt_id " + responseMessage.getReceiptId());
            }
            receipt.setOkp(dataMessage.getOkp());
            receipt.setPkp(dataMessage.getPkp());

            if (responseMessage.getResponseCode() != 200) {
                // Clearing the address on a non-200 response stops onPostExecute from mailing and
                // makes the receipt print directly below.
                receipt.setEmail(null);
            }

            // The receipt number advances only here, after the service accepted the receipt.
            ReceiptHelper.updateReceiptNumber(context, false);
            logger.log("Bylo aktualizováno číslo dokladu na " + Configuration.getNextReceiptNumber(context) + ".");

            // process orders
            if (Configuration.getOrdersPrinter(context) > 0 || Configuration.getOrdersPrinter2(context) > 0) {
                logger.log("Zpracování objednávek...");
                if (isProgress) publishProgress(context.getString(R.string.Orders) + "…");
                Order.processOrderByReceipt(context, receipt);
                Order.checkOrderForRemovedItems(context, receipt);
            }

            Labels.processLabelsByReceipt(context, receipt);

            logger.log("Ukládání účtenky do databáze aplikace...");
            new EetDb().insertReceipt(context, receipt);
            processStock(context, receipt);
            Backoffice.getInstance().sendReceiptInThread(context, receipt);
            logger.log("... uloženo.");

            // tisk dokladu
            if (receipt.getEmail() == null || receipt.getEmail().isEmpty() || responseMessage.getResponseCode() != 200) {
                // pokud se neposila mail nebo je chyba spojeni s eKasou => tisk rovnou
                logger.log("Tisk...");
                if (isProgress) publishProgress(context.getString(R.string.Printing_receipt));
                EkasaUtils.printReceiptViaChdu(context, receipt, false);
                logger.log("... vytisknuto.");
            }

            // Only after a 200 response does a background thread wait 1000 ms and then process
            // pending CHDU receipts and messages.
            if (responseMessage.getResponseCode() == 200) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(1000);
                        } catch (Exception e) {
                            // interruption is ignored
                        }
                        WorkerChecker.processEkasaReceipts(context);
                        WorkerChecker.processMessages(context);
                    }
                }.start();
            }
        }
        // The logger is removed only on paths that reach this line; the early returns above skip
        // it.
        logger.remove();

        return result;
    }

    public void printEetReceipt(final String text) {
    }

    /**
     * When stock is enabled, each item with a matching stock item changes that item's amount, and
     * all changes are written in one batch. A code lookup is tried first and a name lookup is the
     * fallback. Lines matching nothing are skipped.
     */
    private void processStock(Context context, Receipt receipt) {
        if (Configuration.isStockSupported(context)) {
            EetDb db = new EetDb();
            List<Item> updateItems = new ArrayList<Item>();
            List<Item> items = receipt.getItems();
            Item wareItem;
            for (Item item : items) {
                wareItem = null;
                if (item.code != null && !item.code.isEmpty()) {
                    // Each line fetches its stock item anew, so two lines for the same product add
                    // two separate objects to the update list.
                    wareItem = db.getWareItemByCode(context, item.code);
                }
                if (wareItem == null) { // neni zadany kod nebo nebyl nalezen
                    wareItem = db.getWareItemByName(context, item.name);
                }
                if (wareItem != null) {
                    // The direction of the stock change follows the sign of price times amount: a
                    // zero or positive line value takes the amount out of stock, a negative one
                    // puts it back, so a zero price counts as a sale.
                    int sign = ((item.price * item.amount) >= 0) ? 1 : -1;
                    wareItem.amount -= item.amount * sign;
                    updateItems.add(wareItem);
                }
            }
            db.updateListItems(context, updateItems);
        }
    }

    /**
     * "-" as receipt id marks a receipt that is stored and printed without being sent to the
     * service.
     */
    private void processInvalidEkasaReceipt(Context context, Receipt receipt) {
        receipt.setReceiptId("-");
        EetDb db = new EetDb();
        db.insertReceipt(context, receipt);
        EkasaUtils.printReceiptViaChdu(context, receipt, false);
    }

    /**
     * A deposit or withdraw is stored and uploaded to the backoffice with its localized label as
     * the number and "-" as its id. It is printed only when its comment exactly matches the
     * localized text built below.
     */
    private void processDepositOrWithdraw(Context context, Receipt receipt) {
        String text = receipt.getType() == EetDb.RECEIPT_TYPE_DEPOSIT ? context.getString(R.string.Deposit) : context.getString(R.string.Withdraw);
        receipt.setNumber(text);
        receipt.setReceiptId("-");

        new EetDb().insertReceipt(context, receipt);
        Backoffice.getInstance().sendReceiptInThread(context, receipt);

        text = context.getString(R.string.Print) + ": " + context.getString(R.string.Yes);
        if (text.equals(receipt.getComment())) {
            EkasaUtils.printReceiptViaChdu(context, receipt, false);
        }
    }

    /**
     * Orders are updated first. The picking number is then read and stored with the receipt, and
     * the picking counter is advanced only after the insert. Printing is left to the user's
     * answer.
     */
    private void processPicking(Context context, Receipt receipt) {
        Order.processOrderByReceipt(context, receipt);
        Order.checkOrderForRemovedItems(context, receipt);

        String nextNumber = ReceiptHelper.geFormatedReceiptNumber(context, true); // kusovnik
        receipt.setNumber(nextNumber);
        receipt.setReceiptId("-");

        new EetDb().insertReceipt(context, receipt);

        ReceiptHelper.updateReceiptNumber(context, true);
        printPickingIfConfirmed(context, receipt);
    }

    /**
     * Called from the background thread, so the question is posted to the UI thread; the task does
     * not wait for the answer. Printing on the issues printer and label processing happen only
     * when the user confirms.
     */
    private void printPickingIfConfirmed(Context context, Receipt receipt) {
        ((Activity) context).runOnUiThread(() -> new AlertDialog.Builder(context)
                .setTitle(R.string.Print)
                .setMessage(R.string.Print_picking)
                .setPositiveButton(R.string.Yes, (di, i) -> {
                    String text = EkasaUtils.getReceiptPrintByConfig(context, receipt);
                    int printerId = Configuration.getIssuesPrinter(context);
                    Order.printText(context, text, printerId);
                    Labels.processLabelsByReceipt(context, receipt);
                })
                .setNegativeButton(R.string.No, null).create().show());
    }

    /**
     * Writes an HTML rendering of the receipt to "doklad.html" in external storage when mailing or
     * the print manager is enabled and the receipt has an address. The file name never changes, so
     * each receipt overwrites the last one. fname is set here for the mail in onPostExecute.
     */
    private void createReceiptsPdfIfNeeded() {
        if ((Configuration.isMailRecipts(context) || Configuration.isPrintManager(context))
                && receipt.getEmail() != null && !receipt.getEmail().isEmpty()) {
            publishProgress(context.getString(R.string.File_saving_));
            int width = Configuration.getLineLength(context);
            int fontSize = Configuration.getPdfFontSize(context);
            String externalPath;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop on, the first external media directory is used; older releases use
                // the shared external storage root.
                externalPath = context.getExternalMediaDirs()[0].getAbsolutePath();
            } else {
                externalPath = Environment.getExternalStorageDirectory().getPath();
            }
            fname = externalPath + "/doklad.html";
            List<Object> objects = EkasaUtils.getReceiptPrintObjects(context, receipt, false);
            String text = new HtmlCreator().createDocument(objects, width, fontSize);
            Utils.saveFileBinary(fname, text, "UTF-8");
        }
    }

    /**
     * Saves each copy its own setting enables: the text, the receipt JSON, the message body, the
     * full message, and a mail through ReceiptHelper.gmailReceipt. Names are built from the
     * receipt timestamp and number. Verify receipts get "_verify" so they do not share names with
     * the receipt they check.
     */
    public static void saveReceiptsDataIfNeeded(Context context, Receipt receipt, String text, String dataContent, String dataSentence) {
        String extName = receipt.getType() == EetDb.RECEIPT_TYPE_VERIFY ? "_verify" : ""; // verify

        if (Configuration.isSaveReceipts(context)) {
            String timestamp = Utils.getFileTimestamp(receipt.getDatetime());
            Utils.saveFile(context, Configuration.getStoragePath(context, true), "receipt_" + timestamp + "_" + receipt.getNumber() + extName, Utils.MIME_TXT, text);
        }

        if (Configuration.isSaveReceiptsData(context)) {
            String timestamp = Utils.getFileTimestamp(receipt.getDatetime());
            Utils.saveFile(context, Configuration.getStoragePath(context, true), "receipt_" + timestamp + "_" + receipt.getNumber() + extName, Utils.MIME_JSON, receipt.getReceiptAsJsonString());
        }

        if (Configuration.isSaveReceiptsSentence(context) && dataSentence != null) {
            String timestamp = Utils.getFileTimestamp(receipt.getDatetime());
            Utils.saveFile(context, Configuration.getStoragePath(context, true), "receipt_" + timestamp + "_" + receipt.getNumber() + "_data" + extName,
                    Configuration.IS_HU ? Utils.MIME_JSON : Utils.MIME_XML, dataSentence); // hungary - json, other xml
        }

        if (Configuration.isSaveReceiptsXml(context) && dataContent != null) {
            String timestamp = Utils.getFileTimestamp(receipt.getDatetime());
            Utils.saveFile(context, Configuration.getStoragePath(context, true), "receipt_" + timestamp + "_" + receipt.getNumber() + extName,
                    Configuration.IS_HU ? Utils.MIME_JSON : Utils.MIME_XML, dataContent); // hungary - json, other xml
        }

        // Mailing runs when its save option is on or when a recipient is set, even if the option
        // is off.
        if (Configuration.isGmailReceiptsSave(context) || !Configuration.getGmailReceiptsTo(context).isEmpty()) {
            String timestamp = Utils.getDatetimeAsFixedString(receipt.getDatetime());
            ReceiptHelper.gmailReceipt(context, "Účtenka " + receipt.getNumber() + extName + " / " + timestamp, text);
        }
    }

    /**
     * Response files depend on the same setting as the full message and are named like it, ending
     * in "_answer" and, for verify receipts, "_verify_answer".
     */
    public static void saveResponseDataIfNeeded(Context context, Receipt receipt, String responseText) {
        if (Configuration.isSaveReceiptsXml(context)) {
            String extName = receipt.getType() == EetDb.RECEIPT_TYPE_VERIFY ? "_verify" : ""; // verify
            extName += "_answer"; // response
            String timestamp = Utils.getFileTimestamp(receipt.getDatetime());
            Utils.saveFile(context, Configuration.getStoragePath(context, true), "receipt_" + timestamp + "_" + receipt.getNumber() + extName,
                    Configuration.IS_HU ? Utils.MIME_JSON : Utils.MIME_XML, responseText); // hungary - json, other xml
        }
    }

    /**
     * Delivered only inside this app through LocalBroadcastManager. Receivers match on the action
     * and read the text from the "Message" extra.
     */
    public static void boadcastMessageToActivities(Context context, String action, String message) {
        Intent intent = new Intent(action);
        intent.putExtra("Message", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
