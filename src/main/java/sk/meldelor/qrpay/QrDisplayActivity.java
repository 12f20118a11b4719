/*
 * Shows a payment QR code for an amount taken from the launching intent, then returns the payment
 * fields to the caller as the activity result. Without confirmation it builds the payment link at
 * once with an empty transaction id and encodes it on a background thread. With confirmation it
 * first fetches a transaction id and timestamp from the REST API using the client keystore, then
 * builds the link, shows the code, and subscribes over MQTT to a topic for that id, turning an
 * incoming message into a confirmed or error state. While waiting, a one-second handler tick
 * drives the timeout bar. processDone disconnects the subscriber, hides the presentation display
 * and finishes with the collected fields.
 */
package sk.meldelor.qrpay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import sk.meldelor.qrpay.ekasa.AuthData;
import sk.meldelor.qrpay.ekasa.IdentityData;
import sk.meldelor.qrpay.kverkom.KverkomUtils;
import sk.meldelor.qrpay.kverkom.PaymentLink;
import sk.meldelor.qrpay.network.ApiClient;
import sk.meldelor.qrpay.network.MqttKeyStoreSubscriberAsync;

public class QrDisplayActivity extends AppCompatActivity {
    /**
     * Extra keys serve both as input from the caller and as keys of the result intent built in
     * processDone; the amount is a long in cents.
     */
    public static final String EXTRA_AMOUNT_IN_CENTS     = "amount_in_cents";
    public static final String EXTRA_IBAN                = "iban";
    public static final String EXTRA_CREDITOR_NAME       = "creditor_name";
    public static final String EXTRA_DIC                 = "dic";
    public static final String EXTRA_IDENTITY_DATA       = "identity_data";
    public static final String EXTRA_AUTH_DATA           = "auth_data";
    public static final String EXTRA_AUTH_PASSWORD       = "auth_password";
    public static final String EXTRA_MESSAGE             = "message";
    public static final String EXTRA_TRANSACTION_ID      = "transaction_id";
    public static final String EXTRA_CREATED_AT          = "created_at";
    public static final String EXTRA_QR_DATA             = "qr_data";
    public static final String EXTRA_CONFIRMATION_REQUIRED = "confirmation_required";
    /**
     * Action of the broadcast sent by printQr, which carries the QR data, transaction id and
     * creation time.
     */
    public static final String ACTION_PRINT_QR           = "sk.meldelor.qrpay.PRINT_QR";

    /**
     * Used both as the MQTT wait passed to the subscriber and as the maximum of the timeout bar,
     * which ticks once per second, so the bar fills over the same span.
     */
    private static final int TIMEOUT_SECONDS = 120;

    private ImageView ivQr;
    private ProgressBar progressBarWait;
    private LinearLayout layoutTimeout;
    private ProgressBar progressBarTimeout;
    private ImageButton btnCancel;
    private ImageButton btnOk,btnPrint;
    private TextView tvTitle;
    private TextView tvSubtitle;
    /**
     * Assigned only in waitForPayment, so it stays null in the no-confirmation path; processDone
     * checks for that.
     */
    private MqttKeyStoreSubscriberAsync mqttKeyStoreSubscriber;
    private IdentityData identity;
    private String identityData;
    private AuthData auth;
    private String authData;
    private String authPassword;
    private String iban;
    private String message;
    /**
     * Empty string without confirmation, the server value otherwise, and null until that response
     * arrives.
     */
    private String transactionId;
    private String qrData;
    private long amountInCents;
    /**
     * Epoch millis: the device clock without confirmation, the parsed server created_at otherwise.
     */
    private long createdAt;
    /**
     * Raw payload of the latest MQTT message, stored before parsing, so a rejected payload is kept
     * too.
     */
    private String confirmationData;
    private boolean isConfirmationRequired;

    /**
     * Created with the activity on the main thread, so its posted ticks run there and may touch
     * views directly.
     */
    private final Handler handler = new Handler();
    /**
     * Seconds elapsed on the timeout bar, from 0 up to TIMEOUT_SECONDS; reaching the maximum ends
     * the ticking.
     */
    int progressStatus = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qr_display);

        // Initialised before any callback can call beep1 or beep2.
        Sounds.init(this);

        ivQr = findViewById(R.id.ivQr);
        progressBarWait = findViewById(R.id.progressbar_wait);
        layoutTimeout = findViewById(R.id.layout_timeout);
        progressBarTimeout = findViewById(R.id.progressbar_timeout);
        btnCancel = findViewById(R.id.btnCancel);
        btnOk = findViewById(R.id.btnOk);
        btnPrint = findViewById(R.id.btnPrint);
        tvTitle = findViewById(R.id.tvTitle);
        tvSubtitle = findViewById(R.id.tvSubtitle);

        // Shows the error state and returns before any extra is read, so the fields keep their
        // defaults.
        if (getIntent() == null) {
            tvTitle.setText(getString(R.string.Error));
            tvSubtitle.setText(R.string.Invalid_input_parameters);
            ivQr.setImageResource(R.drawable.error_circle_red);
            progressBarWait.setVisibility(View.GONE);
            btnOk.setEnabled(false);
            return;
        }

        // A missing amount defaults to 0 cents and a missing confirmation flag to false.
        amountInCents = getIntent().getLongExtra(EXTRA_AMOUNT_IN_CENTS, 0);
        iban = getIntent().getStringExtra(EXTRA_IBAN);
        identityData = getIntent().getStringExtra(EXTRA_IDENTITY_DATA);
        authData = getIntent().getStringExtra(EXTRA_AUTH_DATA);
        authPassword = getIntent().getStringExtra(EXTRA_AUTH_PASSWORD);
        message = getIntent().getStringExtra(EXTRA_MESSAGE);
        isConfirmationRequired = getIntent().getBooleanExtra(EXTRA_CONFIRMATION_REQUIRED, false);

        // INVISIBLE keeps the layout's space reserved, so showing it later does not move other
        // views.
        layoutTimeout.setVisibility(View.INVISIBLE);

        // A parse failure of identity or auth data is rethrown unchecked and aborts onCreate.
        try {
            identity = new IdentityData(identityData);
            auth = new AuthData(authData, authPassword);
        }catch (Exception e){
            throw new RuntimeException(e);
        }

        // For example 1234 cents gives 12.34 with the default locale's decimal separator, such as
        // "12,34 €" in a comma locale.
        String amountFormatted = String.format(Locale.getDefault(), "%.2f €", amountInCents / 100.0);
        tvTitle.setText(amountFormatted);
        btnCancel.setOnClickListener(v -> { processDone(RESULT_CANCELED); });
        btnOk.setOnClickListener(v -> { processDone(RESULT_OK); });
        btnPrint.setOnClickListener(v -> { printQr(); });

        if (isConfirmationRequired){
            // The lambda reads the transactionId field at press time, so it uses the id that has
            // arrived by then.
            if (isTest()) {
                ivQr.setOnLongClickListener(v -> simulatePayment(this, transactionId, amountInCents, iban));
            }
            // Ok stays hidden until a confirmed payment shows it, leaving only Cancel during the
            // wait.
            btnOk.setVisibility(View.GONE);

            // Asynchronous; the QR is drawn only after the id arrives.
            generateTransactionId(this);

        }else{
            transactionId = "";
            createdAt = System.currentTimeMillis();
            String creditorName = identity.getCorporateBodyFullName();
            qrData = PaymentLink.create("payme.sk", iban, amountInCents, transactionId, creditorName, message);
            // Encoding runs off the UI thread; generateQrAndShow posts the view updates back.
            new Thread(() -> {
                generateQrAndShow(qrData); }
            ).start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.enableFullScreen(this, true);
    }

    // Encodes the QR bitmap, then updates the views on the UI thread
    private void generateQrAndShow(String data) {
        try {
            int size = Utils.calculateQrSize(this);
            Bitmap bmp = Utils.encodeAsBitmap(data, size, size);
            runOnUiThread(()-> {
                ivQr.setImageBitmap(bmp);
                progressBarWait.setVisibility(View.GONE);
                tvSubtitle.setText(R.string.Scan_qr_code);
                if (isConfirmationRequired) {
                    layoutTimeout.setVisibility(View.VISIBLE);
                }
                // The presentation display gets the amount, the same bitmap and the confirmation
                // flag.
                PresentationDisplay.getInstance().show(this, amountInCents, bmp, isConfirmationRequired);
                }
            );
        } catch (Exception e) {
            // An encoding failure is only logged; the wait spinner stays and the subtitle is
            // unchanged.
            e.printStackTrace();
        }
    }

    /**
     * Picks the test or production host via isTest and builds an ApiClient with no idempotency key
     * and an empty body, authenticated by the keystore and password. On success it reads both
     * fields, builds the link, shows the QR and starts the MQTT wait. Any exception in that chain,
     * including a missing JSON field, is routed to onFailure.
     */
    public void generateTransactionId(Context context) {
        try {
            String baseUrl;
            if (isTest()) {
                baseUrl = "https://api-erp-i.kverkom.sk/api/v1/" + "generateNewTransactionId";
            } else {
                baseUrl = "https://api-erp.kverkom.sk/api/v1/" + "generateNewTransactionId";
            }

            ApiClient client = new ApiClient(
                    context,
                    baseUrl,
                    null,
                    "",
                    auth.getKeystore(),
                    authPassword.toCharArray(),
                    null);

            client.generateNewTransactionIdAsync(new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(int httpCode, String responseBody, String headers) {
                    System.out.println("HTTP code: " + httpCode + ", response: " + responseBody + ", headers: " + headers);
                    try {
                        transactionId = new org.json.JSONObject(responseBody).getString("transaction_id");
                        String createdAtStr = new org.json.JSONObject(responseBody).getString("created_at");
                        createdAt = KverkomUtils.parseIsoDateToMillis(createdAtStr);

                        System.out.println("Transaction ID: " + transactionId);
                        System.out.println("Created at   :  " + createdAt);

                        String creditorName = identity.getCorporateBodyFullName();
                        qrData = PaymentLink.create("payme.sk", iban, amountInCents, transactionId, creditorName, message);
                        // Called directly here rather than on a new thread; its view updates are
                        // still posted to the UI thread.
                        generateQrAndShow(qrData);
                        // The subscription starts only after the QR is shown, using the id just
                        // received.
                        waitForPayment(getApplicationContext(), transactionId);
                    }catch (Exception e){
                        onFailure(e);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                    // View changes are posted with runOnUiThread because views may only be updated
                    // on the UI thread.
                    runOnUiThread(() -> {
                        Sounds.beep2();
                        progressBarWait.setVisibility(View.GONE);
                        ivQr.setImageResource(R.drawable.error_circle_red);
                        tvSubtitle.setText("Nelze načíst ID pro kód.");
                    });
                }
            });

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribes with QoS 1 to a topic derived from DIC, cash register code and transaction id, on
     * the test or production broker. The listener confirms a payment only when status, amount and
     * currency match the request; any mismatch goes to onError.
     */
    public void waitForPayment(Context context, String transactionId){
        try {
            String baseUrl;
            // For DIC X, register Y and id abc this gives "VATSK-X/POKLADNICA-Y/abc".
            String topic = "VATSK-" + auth.getDic() + "/POKLADNICA-" + auth.getCashRegisterCode() + "/" + transactionId;
            if (isTest()) {
                baseUrl = "ssl://mqtt-i.kverkom.sk:8883";
            } else {
                baseUrl = "ssl://mqtt.kverkom.sk:8883";
            }
            mqttKeyStoreSubscriber = new MqttKeyStoreSubscriberAsync(
                    context,
                    baseUrl,
                    auth.getKeystore(),
                    authPassword.toCharArray(),
                    TIMEOUT_SECONDS,
                    true
            );

            mqttKeyStoreSubscriber.connectAndSubscribe(
                    topic,
                    1,
                    new MqttKeyStoreSubscriberAsync.MessageListener() {

                        @Override
                        public void onMessage(String messageTopic, String payload, int qos) {
                            System.out.println("Received message on topic " + messageTopic + ": " + payload + " (qos=" + qos + ")");

                            confirmationData = payload;
                            try {
                                JSONObject paymentResult = new JSONObject(payload);
                                // Despite its name, payId holds the transaction status compared
                                // against ACCC below.
                                String payId = paymentResult.getString("transactionStatus");
                                String endToEndId = paymentResult.getString("endToEndId");
                                String dataIntegrityHash = paymentResult.getString("dataIntegrityHash");
                                // The amount arrives as a decimal string; the check converts it to
                                // cents with rounding, e.g. "0.29" times 100 is 28.999999999999996
                                // and Math.round makes it 29.
                                String amountValue = paymentResult.getJSONObject("transactionAmount").getString("amount");
                                String amountCurrency = paymentResult.getJSONObject("transactionAmount").getString("currency");

                                System.out.println("Payment details - Status: " + payId +
                                        ", EndToEndId: " + endToEndId +
                                        ", Amount: " + amountValue + " " + amountCurrency);

                                // Only a settled payment (ACCC) of the requested amount in EUR is confirmed.
                                if (!"ACCC".equals(payId) || amountInCents != Math.round(Double.parseDouble(amountValue) * 100)
                                        || !"EUR".equals(amountCurrency)) {
                                    // Rejection reuses this listener's onError, so a wrong amount
                                    // or status shows the same error state.
                                    onError(new Exception("Payment not confirmed: " + payId + ", " + amountValue + " " + amountCurrency));
                                    return;
                                }

                                // Hiding Cancel and showing Ok leaves RESULT_OK as the only way
                                // out after confirmation.
                                runOnUiThread(() -> {
                                            Sounds.beep1();
                                            ivQr.setImageResource(R.drawable.check_circle_green);
                                            tvSubtitle.setText(R.string.Payment_confirmed);

                                            btnOk.setVisibility(View.VISIBLE);
                                            btnCancel.setVisibility(View.GONE);
                                            layoutTimeout.setVisibility(View.INVISIBLE);
                                        }
                                );

                            } catch (JSONException e) {
                                // A malformed payload or missing field is only logged; the screen
                                // keeps waiting.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onTimeout(long waitedMillis) {
                            // Cancel stays visible, so the user can still leave with
                            // RESULT_CANCELED.
                            runOnUiThread(() -> {
                                        Sounds.beep2();
                                        ivQr.setImageResource(R.drawable.error_circle_red);
                                        tvSubtitle.setText(R.string.Timeout);
                                        layoutTimeout.setVisibility(View.INVISIBLE);
                                    }
                            );
                        }

                        @Override
                        public void onError(Exception e) {
                            runOnUiThread(() -> {
                                        Sounds.beep2();
                                        progressBarWait.setVisibility(View.GONE);
                                        ivQr.setImageResource(R.drawable.error_circle_red);
                                        tvSubtitle.setText("Chyba čekání na platbu.");
                                        layoutTimeout.setVisibility(View.INVISIBLE);
                                    }
                            );
                        }

                        @Override
                        public void onConnected() {
                            // The timeout bar starts on broker connection, not when the QR
                            // appears.
                            startProgressTimeout();
                            System.out.println("MQTT connected");
                        }

                        @Override
                        public void onDisconnected() {
                            System.out.println("MQTT disconnected");
                        }
                    });
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Bound to the QR long-press in test mode only; posts a simulated payment for the shown id to
     * the bank endpoint with a fresh UUID idempotency key, so each press is a distinct request.
     * The outcome is only logged, and it returns true so the long click counts as consumed.
     */
    public boolean simulatePayment(Context context, String transactionId, long amount, String ibanFrom){
        try {
            String baseUrl;
            if (isTest()) {
                baseUrl = "https://api-banka-i.kverkom.sk/api/v1/payments";
            } else {
                baseUrl = "https://api-banka.kverkom.sk/api/v1/payments";
            }
            // Locale.US forces a dot separator, e.g. 1234 cents gives "12.34" on any device
            // locale.
            String transactionAmount = String.format(Locale.US, "%.2f", amount / 100.0);
            String payload = KverkomUtils.createPayloadForPaymentSimulation(ibanFrom, transactionAmount, "EUR", transactionId);
            String idempotencyKey = UUID.randomUUID().toString();

            ApiClient client = new ApiClient(
                    context,
                    baseUrl,
                    idempotencyKey,
                    payload,
                    auth.getKeystore(),
                    authPassword.toCharArray(),
                    null);

            client.generateNewTransactionIdAsync(new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(int httpCode, String responseBody, String headers) {
                    System.out.println("HTTP code: " + httpCode + ", response: " + responseBody + ", headers: " + headers);

                    if (httpCode == 200) {
                        System.out.println("Payment simulated successfully.");
                    } else {
                        System.out.println("Failed to simulate payment.");
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                }
            });

        }catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


    /**
     * True when the DIC equals one of three fixed values or the ICO equals a fixed value; this
     * selects the test REST, MQTT and bank hosts and enables payment simulation.
     */
    private boolean isTest(){
        return "0987654321".equals(auth.getDic()) || "1234567890".equals(auth.getDic()) || "1122334455".equals(auth.getDic()) || "76543210".equals(identity.getIco());
    }

    /**
     * The first tick runs after one second; each tick adds one, updates this bar and the
     * presentation display, and reposts itself. After 120 ticks the else branch stops.
     * progressStatus is never reset here, so a second call continues from its current value.
     */
    private void startProgressTimeout(){
        progressBarTimeout.setMax(TIMEOUT_SECONDS);
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (progressStatus< TIMEOUT_SECONDS) {
                            progressStatus++;
                            progressBarTimeout.setProgress(progressStatus);
                            handler.postDelayed(this, 1000);
                            PresentationDisplay.getInstance().setProgress(TIMEOUT_SECONDS, progressStatus);
                        }else{
                            handler.removeCallbacks(this);
                        }
                    }
                }, 1000);
    }

    private void stopProgressTimeout() {
        // Setting the maximum makes the next tick take the else branch and stop reposting.
        progressStatus = TIMEOUT_SECONDS;
    }

    /**
     * Shared by Ok and Cancel. Disconnecting first stops further MQTT callbacks, and the result
     * intent carries every field on either outcome; transactionId may still be null if the id
     * never arrived.
     */
    private void processDone(int result) {
        if (mqttKeyStoreSubscriber != null){
            mqttKeyStoreSubscriber.disconnect();
        }
        PresentationDisplay.getInstance().hide();

        Intent data = new Intent();
        data.putExtra(EXTRA_CONFIRMATION_REQUIRED, isConfirmationRequired);
        data.putExtra(EXTRA_AMOUNT_IN_CENTS, amountInCents);
        data.putExtra(EXTRA_IBAN, iban);
        data.putExtra(EXTRA_MESSAGE, message);
        data.putExtra(EXTRA_TRANSACTION_ID, transactionId);
        data.putExtra(EXTRA_CREATED_AT, createdAt);
        data.putExtra(EXTRA_CREDITOR_NAME, identity.getCorporateBodyFullName());
        data.putExtra(EXTRA_DIC, auth.getDic());
        data.putExtra(EXTRA_QR_DATA, qrData);

        setResult(result, data);
        finish();
        // Zero resource ids turn off the exit animation.
        overridePendingTransition(0,0);
    }
    private void printQr(){
        // qrData is null until the link is built, so printing does nothing while the id is still
        // pending.
        if (TextUtils.isEmpty(qrData)) {
            return;
        }
        Intent intent = new Intent(ACTION_PRINT_QR);
        intent.putExtra(EXTRA_QR_DATA, qrData);
        intent.putExtra(EXTRA_TRANSACTION_ID, transactionId);
        intent.putExtra(EXTRA_CREATED_AT, createdAt);
        sendBroadcast(intent);
    }
}
