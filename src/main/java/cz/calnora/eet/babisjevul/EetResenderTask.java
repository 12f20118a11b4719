/*
 * Background task that resends stored receipts while showing a progress dialog with the screen
 * orientation locked. doInBackground runs the eKasa loop, which sends each receipt through
 * resendEkasaReceipt, collects error texts and publishes progress. onPostExecute then closes the
 * dialog and reports either success or the joined errors. The per-receipt helpers return an empty
 * string on success and an error text otherwise, and callers use that to decide whether to stop. A
 * non-null buttonResend means a single-receipt run with step-by-step messages; a null one means a
 * bulk run with a counter per receipt.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Button;

import cz.calnora.EetData;
import cz.calnora.EetUtil;
import cz.calnora.EetXml;
import cz.calnora.SoapCommunicator;
import cz.calnora.Utils;

import java.security.KeyStore;
import java.util.List;

import org.json.JSONObject;

import sk.meldelor.ekasa.Ekasa;
import sk.meldelor.ekasa.EkasaConfiguration;
import sk.meldelor.ekasa.datamessages.DataMessage;
import sk.meldelor.ekasa.datamessages.ResponseMessage;

public class EetResenderTask extends AsyncTask<Object, String, String> {
    /**
     * The receipt being handled now. After the loop it is the last one attempted, which
     * onPostExecute uses for the button state and the success text.
     */
    private Receipt currentReceipt;
    private List<Receipt> receipts;
    private Activity activity;
    private Button buttonResend;
    /**
     * When false, the loops stop after the first receipt that returns an error.
     */
    private boolean continueAfterError;
    /**
     * Static, so it is shared by all instances; doInBackground raises it and lowers it again.
     */
    public static boolean isInProgress;
    /**
     * Set by the Czech path for each request, so the dialog's cancel listener can abort the
     * request.
     */
    private SoapCommunicator communicator;
    private ProgressDialog dialog;

    EetResenderTask(Activity activity, List<Receipt> receipts, Button buttonResend, boolean continueAfterError) {
        this.receipts = receipts;
        this.activity = activity;
        this.buttonResend = buttonResend;
        this.continueAfterError = continueAfterError;
    }

    EetResenderTask() {
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        dialog = new ProgressDialog(activity);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel(false) does not interrupt the worker, and AsyncTask then skips
                // onPostExecute. That is why, when a SOAP request exists, it is aborted and the
                // orientation unlocked here.
                cancel(false);
                if (communicator != null) {
                    communicator.cancel();
                    Utils.unlockScreenOrientation(activity);
                }
            }
        });

        dialog.show();

        Utils.lockScreenOrientation(activity);
    }

    @Override
    protected String doInBackground(Object... params) {
        isInProgress = true;
        String ret;

        try {
            // Only the eKasa loop runs here. Its result, empty on success, becomes the argument of
            // onPostExecute.
            ret = resendEkasaReceipts(continueAfterError);
        } catch (Exception e) {
            ret = "Unexpected error:\n" + e.getLocalizedMessage();
        }

        // Reached even after an exception, because the catch turns it into a message.
        isInProgress = false;
        return ret;
    }

    protected void onProgressUpdate(String... values) {
        // A non-null text updates the dialog. A call with no arguments, or one whose text is null,
        // refreshes the receipt list instead; the eKasa listener sends null for event 0 after each
        // receipt is saved.
        if (values.length > 0 && values[0] != null) {
            dialog.setMessage(values[0]);
            return;
        }

        ((ActivityReceipts)activity).refreshView();
    }

    @Override
    protected void onPostExecute(String errorMessage)
    {
        if (buttonResend != null && currentReceipt != null) {
            // Keeps the button enabled only while the receipt still has no receipt id, that is,
            // while it has not been accepted.
            buttonResend.setEnabled(currentReceipt.getReceiptId() == null);
        }

        dialog.dismiss();

        Utils.unlockScreenOrientation(activity);

        // Empty means no error was collected. A cancelled run never reaches this method, so in
        // bulk mode the count shown is the size of the whole list.
        if (errorMessage.isEmpty()) {
            if (buttonResend != null) {
                Utils.showDialogOK(activity, "Odesláno",
                        "Účtenka číslo " + currentReceipt.getNumber() + " byla nyní úspěšně odeslána.");
            } else if (receipts.size() > 0) {
                Utils.showDialogOK(activity, "Odesláno",
                        "Celkem odesláno účtenek: " + receipts.size());
            } else {
                Utils.showDialogOK(activity, null, "Nemáte neodeslané účtenky.");
            }
        } else {
            Utils.showDialogOK(activity, activity.getString(R.string.Warning), errorMessage);
        }
    }

    /**
     * Builds the EET XML message, posts it over HTTPS and stores the returned BKP and FIK on the
     * receipt. A reply without a FIK yields the server's error code and text and saves the message
     * as failed. If the task was cancelled during the request, the reply is ignored and an empty
     * string is returned. Exceptions from sending or parsing become a message instead of
     * propagating.
     */
    private String resendReceiptCZ(Receipt receipt, KeyStore keyStore) throws Exception {
        // Step messages appear only in single-receipt mode; bulk mode shows its own counter
        // instead.
        if (buttonResend != null) {
            publishProgress("Vytváření dat účtenky " + receipt.getNumber() + "...");
        }

        EetData eetData = ReceiptHelper.createEetConfig(activity, receipt, keyStore, "false");

        EetXml eetXml = new EetXml();
        String mesg = eetXml.makeMsg(eetData);

        if (buttonResend != null) {
            publishProgress("Odesílání účtenky " + receipt.getNumber() + "...");
        }

        String ret = "";

        try {
            String urlStr = EetUtil.getUrl(EetUtil.isTestCertificate(keyStore));
            communicator = new SoapCommunicator();
            String result = communicator.https(urlStr, mesg, 15);
            if (!isCancelled()) {
                eetXml.processResponse(result);
                String fik = eetXml.getFik();
                if (fik == null)
                {
                    ret = "EET server hlásí chybu " + eetXml.getChybaKod() + ":\n" + eetXml.getChybaText();
                    ReceiptHelper.saveFailedReceipt(activity, mesg);
                } else {
                    receipt.setBkp(eetXml.getBkp());
                    receipt.setFik(fik);
                    // A call with no arguments makes onProgressUpdate refresh the list.
                    publishProgress();
                }
            }
        } catch (Exception e) {
            ret = "Nastala chyba při odesílání dat:\n" + e.getLocalizedMessage();
        }

        return ret;
    }

    /**
     * Sends the receipt as JSON to the Hungarian service and passes the request and response to
     * the EetSenderTask save helpers. A verify receipt gets the returned status, and any status
     * other than the success value is turned into verify errors. Other receipts keep the returned
     * system identifier in the FIK field. When the expected value is missing, the response's error
     * list is returned and the request is saved as failed.
     */
    private String resendReceiptHU(Context context, Receipt receipt, KeyStore keyStore) throws Exception {
        if (buttonResend != null) {
            publishProgress(activity.getString(R.string.Create_data_message) + " (" + receipt.getNumber() + ")");
        }

        JSONObject jsonObj = RmsHungary.getReceiptAsJsonObject(receipt);
        String request = jsonObj.toString();

        if (buttonResend != null) {
            publishProgress(activity.getString(R.string.Send_data_message) + " (" + receipt.getNumber() + ")");
        }

        String ret = "";
        String response = "";
        try {
            response = new RmsHungary().sendData(keyStore, Configuration.getCertPassword(context), request)
                    .getResponseData();
            EetSenderTask.saveReceiptsDataIfNeeded(context, receipt, "NOT IMPLEMENTED", request, request);
            EetSenderTask.saveResponseDataIfNeeded(context, receipt, response);

            if (!isCancelled()) {
                // 67 = verify receipt
                if (receipt.getType() == EetDb.RECEIPT_TYPE_VERIFY)
                {
                    String status = RmsHungary.getStatus(response);
                    if (status != null) {
                        receipt.setStatus(status);
                        if (!"TELJESEN_SIKERES".equals(status)) {
                            ret = new RmsHungary.ErrorResponse().getVerifyErrors(response);
                        }
                    } else {
                        ret = new RmsHungary.ErrorResponse().getErrors(response);
                        ReceiptHelper.saveFailedReceipt(context, request);
                    }
                } else {
                    String id = RmsHungary.getSystemIdentifier(response);
                    if (id != null) {
                        receipt.setFik(id);
                    } else {
                        ret = new RmsHungary.ErrorResponse().getErrors(response);
                        ReceiptHelper.saveFailedReceipt(context, request);
                    }
                }
            }
        } catch (Exception e) {
            ret = "Send data error:\n" + e.getLocalizedMessage();
        }

        return ret;
    }

    private String resendEetReceipts(boolean continueAfterError) throws Exception {
        String ret = "";
        KeyStore keyStore = null;

        try {
            if (buttonResend != null) {
                publishProgress("Kontrola certifikátu...");
            }

            keyStore = ReceiptHelper.loadCertificate(activity);
        } catch (Exception e) {
            ret = "Nastala chyba u kontroly certifikátu:\n" + e.getLocalizedMessage();
        }

        if (keyStore != null) {
            for (int i = 0; i < receipts.size() && !isCancelled() && (ret.isEmpty() || continueAfterError); i++) {
                currentReceipt = receipts.get(i);

                if (buttonResend == null) {
                    publishProgress("Sending receipt " + currentReceipt.getNumber() + " (" + (i + 1) + "/" + receipts.size() + ")...");
                }

                ret += resendEetReceipt(activity, keyStore, currentReceipt);
            }
        }

        return ret;
    }

    /**
     * Sends only receipts whose status is still empty, taking the Hungarian or the Czech path
     * according to Configuration.IS_HU. On success it saves the receipt, tells open activities to
     * refresh and forwards the receipt to the backoffice.
     */
    public String resendEetReceipt(Context context, KeyStore keyStore, Receipt receipt) throws Exception {
        String ret = "";

        if (TextUtils.isEmpty(receipt.getStatus())) {
            if (Configuration.IS_HU) {
                ret = resendReceiptHU(context, receipt, keyStore);
            } else {
                ret = resendReceiptCZ(receipt, keyStore);
            }

            if (ret.isEmpty()) {
                EetDb db = new EetDb();
                db.updateReceipt(context, receipt);
                EetSenderTask.boadcastMessageToActivities(context, "Sender", "Refresh");
                Backoffice.getInstance().sendReceipt(context, receipt); // send to backoffice
            }
        }

        // In Hungary a verify request follows whenever nothing has failed. This includes receipts
        // skipped above because they already had a status. The verify status is copied back to the
        // receipt and saved.
        if (Configuration.IS_HU && ret.isEmpty()) {
            Receipt verify = RmsHungary.createVerifyReceipt(receipt);
            ret = resendReceiptHU(context, verify, keyStore);
            if (verify.getStatus() != null) {
                receipt.setStatus(verify.getStatus());
                EetDb db = new EetDb();
                db.updateReceipt(context, receipt);
                EetSenderTask.boadcastMessageToActivities(context, "Sender", "Refresh");
            }
        }

        // Non-empty results end with a blank line, so texts from several receipts can be joined.
        return ret.isEmpty() ? ret : ret + "\n\n";
    }

    private String resendEkasaReceipts(boolean continueAfterError) throws Exception {
        String ret = "";

        // The loop stops on cancel, or after the first error unless continueAfterError is set. ret
        // only grows, so once any error has been collected it stays non-empty.
        for (int i = 0; i < receipts.size() && !isCancelled() && (ret.isEmpty() || continueAfterError); i++) {
            currentReceipt = receipts.get(i);

            if (buttonResend == null) {
                publishProgress("Odesílání účtenky " + currentReceipt.getNumber() + " (" + (i + 1) + "/" + receipts.size() + ")...");
            }

            String result;
            try {
                // Maps eKasa event codes to dialog texts. Any other code, such as the 0 sent when
                // a receipt is done, passes null, which makes onProgressUpdate refresh the list.
                Ekasa.OnEventListener listener = new Ekasa.OnEventListener() {
                    @Override
                    public void onEvent(int nEventType) {
                        String message = null;
                        if (nEventType == 2)
                            message = activity.getString(R.string.Create_data_message);
                        else if (nEventType == 3)
                            message = activity.getString(R.string.Send_data_message);
                        else if (nEventType == 4)
                            message = activity.getString(R.string.Save_to_CHDU);
                        else if (nEventType == 1)
                            message = activity.getString(R.string.Reading_from_CHDU);

                        publishProgress(message);
                    }
                };

                result = resendEkasaReceipt(activity, currentReceipt, listener);
            } catch (Exception e) {
                // A thrown error is reported the same way as a returned one; only the text
                // collected in ret, checked by the loop condition, ends the loop.
                result = e.getMessage();
            }

            if (!result.isEmpty()) {
                // Blank lines inside one result are collapsed, so a blank line only separates
                // receipts. For example, "A:\n\nB" becomes "A:\nB\n\n".
                ret += result.replaceAll("\n\n", "\n") + "\n\n";
            }
        }

        return ret;
    }

    public static String resendEkasaReceipt(Context context, Receipt receipt, final Ekasa.OnEventListener listener) throws Exception
    {
        String errorMessage = "";
        String strIdIdentityFilename = Configuration.getChduIdentityFileName(context);
        String strAuthFilename = Configuration.getChduAuthFileName(context);
        String strCertPassword = Configuration.getCertPassword(context);


        Ekasa ekasa = new Ekasa();

        // 1 = reading from CHDU
        if(listener != null)
            listener.onEvent(1);
        ekasa.loadChduData(strIdIdentityFilename, strAuthFilename, strCertPassword);
        // Counted before the message is built, so saved file names carry this attempt's number,
        // for example _2 on the second try. The count is saved below whatever the outcome.
        receipt.setSendingCount(receipt.getSendingCount() + 1);

        DataMessage dataMessage = new DataMessage();
        EkasaUtils.receiptToDataMessage(receipt, dataMessage);


        // These are static fields of EkasaConfiguration, so they are set again before each
        // request.
        EkasaConfiguration.timeout = Configuration.getTimeout(context);
        EkasaConfiguration.url = EkasaUtils.getUrlByIdentity(ekasa.getIdentityData());
        // The wrapper forwards events only when a listener was given, so null is accepted.
        ResponseMessage responseMessage = ekasa.processMessage(dataMessage,new Ekasa.OnEventListener() {
            @Override
            public void onEvent(int nEventType) {
                if (listener != null) {
                    listener.onEvent(nEventType);
                }
            }
        });

        String xmlMessage = ekasa.getXmlMessage();
        String xmlMessageBody = ekasa.getXmlMessageBody();

        if (Configuration.isSaveReceiptsSentence(context) && xmlMessageBody != null) {
            String xmlFileName = "uctenka_" + Utils.getFileTimestamp(receipt.getDatetime()) + "_" + receipt.getNumber() + "_" +
                    receipt.getSendingCount() + "_data";
            Utils.saveFile(context, Configuration.getStoragePath(context, true), xmlFileName, Utils.MIME_XML, xmlMessageBody);
        }

        if (Configuration.isSaveReceiptsXml(context) && xmlMessage != null) {
            String xmlFileName = "uctenka_" + Utils.getFileTimestamp(receipt.getDatetime()) +
                    "_" + receipt.getNumber() + "_" + receipt.getSendingCount();

            Utils.saveFile(context, Configuration.getStoragePath(context, true),
                    xmlFileName, Utils.MIME_XML, xmlMessage);
        }

        // Non-200 codes are split as follows: 100 is a CHDU storage error, any other code below
        // 200 is a connection error, and 499 is a message from the tax authority. Anything else
        // reports the authority's error code and text. Validation errors are appended in every
        // case.
        if (responseMessage.getResponseCode() != 200)
        {
            if(responseMessage.getResponseCode() == 100)
                errorMessage = "Chyba CHDÚ pri ukladaní odoslané správy:\n\n" + responseMessage.getResponseErrorMessage();
            else if (responseMessage.getResponseCode() < 200)
                errorMessage = "Chyba internetového pripojenia:\n\n" + responseMessage.getResponseErrorMessage();
            else if (responseMessage.getResponseCode() == 499)
                errorMessage = "financnasprava.sk hlási:\n\n" + responseMessage.getResponseErrorMessage();
            else
                errorMessage ="financnasprava.sk hlási chybu " + responseMessage.getEkasaErrorCode() + ":\n\n" + responseMessage.getText();

            for(String strValidationError: responseMessage.getValidationErrors())
                errorMessage += "\n\n" + strValidationError;
        }
        else {
            // A 200 reply without a receipt id still marks the receipt as sent with "OK", so
            // onPostExecute disables the resend button.
            if (responseMessage.getReceiptId() == null)
                receipt.setReceiptId("OK");
            else
                receipt.setReceiptId(responseMessage.getReceiptId());

            receipt.setOkp(dataMessage.getOkp());
            receipt.setPkp(dataMessage.getPkp());

            // Send to backoffice
            Backoffice.getInstance().sendReceipt(context, receipt);
        }

        // Saved after both success and failure, so the sending count and any ids persist.
        EetDb db = new EetDb();
        db.updateReceipt(context, receipt);

        // 0 = done
        if(listener != null)
            listener.onEvent(0);

        // A 200 reply can still carry an error message, which is then returned as the error.
        if(errorMessage.isEmpty() && responseMessage.getResponseErrorMessage() != null)
            errorMessage = responseMessage.getResponseErrorMessage();

        return errorMessage;
    }


}
