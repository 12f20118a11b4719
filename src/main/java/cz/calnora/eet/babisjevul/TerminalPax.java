/*
 * Sends one card payment to a terminal over HTTP and turns its JSON answer into a PaymentResponse.
 * startPayment runs payment on a new thread and hands the response to the listener on the
 * activity's UI thread. payment never throws: a code other than 200 or any exception, a missing
 * resultState included, yields resultState ERROR with a message.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;

import org.json.JSONObject;

import java.util.HashMap;

import cz.calnora.SoapCommunicator;

/**
 * PAX card terminal reached over HTTP at the terminal URL (nexoUrl): one payment request, one
 * JSON answer with the result state and the card data.
 */
public class TerminalPax {
    /**
     * Seconds passed as the HTTP timeout of one payment request.
     */
    private static final int TIMEOUT_SECONDS = 180;

    public interface OnPaymentDoneListener {
        void onDone(PaymentResponse response);
    }

    public static class PaymentResponse {
        public String resultState;
        public String errorMessage;
        public String cardBrandName;
        public String maskedCardNumber;
        public String authorizationCode;
    }

    /**
     * Runs the payment in the background and hands the answer to the listener on the UI thread.
     */
    public void startPayment(Activity activity, String url, double amount, String currency, String requestId, OnPaymentDoneListener listener) {
        new Thread(() -> {
            PaymentResponse response = payment(url, amount, currency, requestId);
            activity.runOnUiThread(() -> listener.onDone(response));
        }).start();
    }

    PaymentResponse payment(String url, double amount, String currency, String requestId) {
        PaymentResponse response = new PaymentResponse();
        try {
            JSONObject request = new JSONObject();
            request.put("requestId", requestId);
            // Rounded to whole minor units, so 12.5 becomes 1250.
            request.put("amount", Math.round(amount * 100)); // v centech
            request.put("currency", currency);

            SoapCommunicator communicator = new SoapCommunicator();
            int httpCode = communicator.https(url, new HashMap<>(), request.toString(), TIMEOUT_SECONDS);
            if (httpCode == 200) {
                JSONObject json = new JSONObject(communicator.getResponseData());
                // resultState is required: getString throws when it is missing, and the catch
                // turns that into an ERROR response; the other fields default to an empty string.
                response.resultState = json.getString("resultState");
                response.errorMessage = json.optString("errorMessage");
                response.cardBrandName = json.optString("cardBrandName");
                response.maskedCardNumber = json.optString("maskedCardNumber");
                response.authorizationCode = json.optString("authorizationCode");
            } else {
                response.resultState = "ERROR";
                response.errorMessage = "Communication Error " + httpCode + ". " + communicator.getErrorMessage();
            }
        } catch (Exception e) {
            response.resultState = "ERROR";
            response.errorMessage = "System Error. " + e;
        }
        return response;
    }
}
