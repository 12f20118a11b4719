/*
 * Shows a payment QR code for an amount and creditor taken from the launching intent, mirrors it
 * to an external display, and returns the finished transaction as the activity result. onCreate
 * checks the extras, the identity and auth data and the license. It then either builds the payment
 * link at once with a timestamp ID or, when confirmation is required, asks a server for a
 * transaction ID, shows the QR and waits on an MQTT topic for the payment notification. Each
 * outcome ends in processError, which keeps the screen open with only Cancel usable, or in
 * processDone, which cleans up, stores or prints, and finishes. One TransactionEntity collects the
 * data along the way, and display commands go through HemiEkasa when Utils.isEkasaInstalled is
 * true and through the HemiSerial field otherwise.
 */
package sk.meldelor.qrpay_lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import sk.meldelor.qrpay_lib.database.TransactionEntity;
import sk.meldelor.ekasa.datamessages.AuthData;
import sk.meldelor.qrpay_lib.ekasa.IdentityData;
import sk.meldelor.qrpay_lib.kverkom.KverkomUtils;
import sk.meldelor.qrpay_lib.kverkom.PaymentLink;
import sk.meldelor.qrpay_lib.network.ApiClient;
import sk.meldelor.qrpay_lib.network.MqttKeyStoreSubscriberAsync;

public class QrDisplayActivity extends AppCompatActivity {

    /**
     * Keys for the launching intent's extras; onCreate reads the action, identity, auth, password,
     * version, amount, IBAN, DIC, creditor name, message, confirmation flag and transaction ID
     * keys.
     */
    public static final String EXTRA_ACTION_PRINT = "action_print";

    public static final String EXTRA_IDENTITY_DATA = "identity_data";
    public static final String EXTRA_AUTH_DATA = "auth_data";
    public static final String EXTRA_AUTH_PASSWORD = "auth_password";

    /**
     * These keys are not read anywhere in this class; most match fields of the TransactionEntity
     * (status, errorText, qrData, confirmationData, createdAt, doneAt) that this activity fills
     * in.
     */
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ERROR_TEXT = "error_text";
    public static final String EXTRA_QR_DATA = "qr_data";
    public static final String EXTRA_CONFIRMATION_DATA = "confirmation_data";

    public static final String EXTRA_VERSION = "version";
    public static final String EXTRA_AMOUNT_IN_CENTS = "amount_in_cents";
    public static final String EXTRA_IBAN = "iban";
    public static final String EXTRA_DIC = "dic";
    public static final String EXTRA_CREDITOR_NAME = "creditor_name";
    public static final String EXTRA_CONFIRMATION_REQUIRED = "confirmation_required";
    public static final String EXTRA_TRANSACTION_ID = "transaction_id";

    public static final String EXTRA_CREATED_AT = "created_at";
    public static final String EXTRA_DONE_AT = "done_at";

    public static final String EXTRA_PRINT_TEXT = "print_text";
    public static final String EXTRA_PRINT_LINE_LENGTH = "print_line_length";

    /**
     * Used both as the MQTT subscriber timeout and as the maximum of the countdown bar, so the bar
     * fills in step with the wait; change both uses together.
     */
    private static final int TIMEOUT_SECONDS = 90;

    /**
     * True only when this app's package name equals one fixed value; it skips the
     * license-level-zero check and the database write in processDone.
     */
    private boolean isEkasaAAR;
    /**
     * Created during construction on the main thread, so the countdown ticks it posts run on the
     * UI thread even when onConnected is called from elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Stays null when Utils.isEkasaInstalled is true; in that case display commands go through
     * HemiEkasa instead and the USB receiver is never registered.
     */
    private HemiSerial hemi = null;
    /**
     * Registered only when hemi is created; it forwards USB permission answers to hemi and closes
     * the serial link when a USB device is detached.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts without an action are ignored.
            if (action == null) {
                return;
            }
            if (action.equals(hemi.ACTION_USB_PERMISSION)) {
                try {
                    hemi.onPermissionResult(intent);
                } catch (Exception exception) {
                    // A failure while applying the permission result is shown as a toast and does
                    // not stop the payment screen.
                    Toast.makeText(context, "Error: " + exception.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                hemi.close();
                Toast.makeText(context, R.string.Device_disconnected, Toast.LENGTH_SHORT).show();
            }
        }
    };
    private MqttKeyStoreSubscriberAsync mqttKeyStoreSubscriber;
    private TransactionEntity transaction;
    private IdentityData identity;
    private AuthData auth;
    private String authPassword;
    private ImageView imageviewQr;
    private ProgressBar progressBarWait;
    private LinearLayout layoutTimeout;
    private ProgressBar progressBarTimeout;
    private ImageButton buttonCancel;
    private ImageButton buttonOk;
    private ImageButton buttonPrint;
    private TextView textviewTitle;
    private TextView textviewSubtitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_display);

        // Sounds must be loaded before beep1 or beep2 are played by showSuccess or processError.
        Sounds.init(this); // nacitaj zvuky

        // Skontroluj, ci je podporovane USB pripojenie chcejlivku HEMI K
        isEkasaAAR = ("sk.meldelor.ekasa.elio".equals(getPackageName()));
        // The direct USB link is used only without the Ekasa app; from API 26 the receiver is
        // registered as not exported so only this app's broadcasts reach it.
        if (!Utils.isEkasaInstalled(this)) {
            hemi = new HemiSerial(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(hemi.ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                registerReceiver(usbReceiver, filter);
            } else {
                registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
            try {
                // Either opens the serial link now or asks for USB permission, whose answer
                // arrives later through usbReceiver.
                hemi.connectOrRequestPermission();   // pripoj, alebo poziadaj o permission
            } catch (Exception e) {
                Toast.makeText(this, "Connect error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // Priprav widgety
        imageviewQr = findViewById(R.id.ivQr);
        progressBarWait = findViewById(R.id.progressbar_wait);
        layoutTimeout = findViewById(R.id.layout_timeout);
        progressBarTimeout = findViewById(R.id.progressbar_timeout);
        buttonCancel = findViewById(R.id.btnCancel);
        buttonOk = findViewById(R.id.btnOk);
        buttonPrint = findViewById(R.id.btnPrint);
        textviewTitle = findViewById(R.id.tvTitle);
        textviewSubtitle = findViewById(R.id.tvSubtitle);

        // The timestamp is taken before any check, so even a transaction that fails validation
        // carries createdAt.
        transaction = new TransactionEntity();
        transaction.createdAt = System.currentTimeMillis();

        // Over prijate parametre
        if (getIntent() == null) {
            processError(getString(R.string.Invalid_input_parameters));
            return;
        }
        // A missing amount becomes 0 cents; a missing string extra becomes null.
        transaction.amountInCents = getIntent().getLongExtra(EXTRA_AMOUNT_IN_CENTS, 0L);    // suma platby v centoch
        transaction.version = getIntent().getStringExtra(EXTRA_VERSION);                    // verzia QR (predvolena 2.0)
        transaction.iban = getIntent().getStringExtra(EXTRA_IBAN);                          // IBAN
        transaction.dic = getIntent().getStringExtra(EXTRA_DIC);                            // DIC
        transaction.creditorName = getIntent().getStringExtra(EXTRA_CREDITOR_NAME);         // nazov
        transaction.message = getIntent().getStringExtra(EXTRA_MESSAGE);                    // sprava
        transaction.confirmationRequired = getIntent().getBooleanExtra(EXTRA_CONFIRMATION_REQUIRED, false);  // mame riesit potvrdenie platby?
        transaction.transactionId = getIntent().getStringExtra(EXTRA_TRANSACTION_ID);       // mame pouzit uz pridelene ID transakcie?
        String identityData = getIntent().getStringExtra(EXTRA_IDENTITY_DATA);                    // mame ziskat identitu z externeho zdroja?
        String authData = getIntent().getStringExtra(EXTRA_AUTH_DATA);                      // mame pouzit externe certifikaty?
        authPassword = getIntent().getStringExtra(EXTRA_AUTH_PASSWORD);                     // mame pouzit externe certifikaty?
        DataHelper.actionPrint = getIntent().getStringExtra(EXTRA_ACTION_PRINT);                     // mame pouzit vlastny broadcast pre tlac?

        // Any version other than exactly "1.3", null included, is normalised to "2.0".
        if (!"1.3".equals(transaction.version)) {
            transaction.version = "2.0";
        }

        layoutTimeout.setVisibility(View.INVISIBLE);

        // The amount is shown in the device locale, for example 1234 cents gives "12.34 €" or
        // "12,34 €".
        String amount = String.format(Locale.getDefault(), "%.2f €", transaction.amountInCents / 100.0d);
        textviewTitle.setText(amount);
        // Listeners are attached before the checks below, so after any processError the Cancel
        // button can still close the screen and return the result.
        buttonCancel.setOnClickListener(v -> processDone(RESULT_CANCELED));
        buttonOk.setOnClickListener(v -> processDone(RESULT_OK));
        buttonPrint.setOnClickListener(v -> {
            DataHelper.sendPrintBroadcast(this, QrUtils.generatePrintQR(31, transaction), transaction);
        });

        if (TextUtils.isEmpty(transaction.iban)) {
            processError(getString(R.string.Invalid_IBAN));
            return;
        }

        // If either constructor throws, identity or auth may stay null; this only stops the flow
        // when confirmation is required, because only that path uses them.
        try {
            identity = new IdentityData(identityData);
            auth = new AuthData(authData, authPassword);
        } catch (Exception exception) {
            if (transaction.confirmationRequired) {
                processError(getString(R.string.Invalid_A_I_data) + "\n\n" + exception.getMessage());
                return;
            }
        }

        // An explicit DIC or creditor name from the extras wins; the identity data only fills
        // gaps.
        if (TextUtils.isEmpty(transaction.dic) && identity != null) {
            transaction.dic = identity.getDic();
        }

        if (TextUtils.isEmpty(transaction.creditorName) && identity != null) {
            transaction.creditorName = identity.getCorporateBodyFullName();
        }

        if (TextUtils.isEmpty(transaction.creditorName)) {
            processError(getString(R.string.Missing_corporation));
            return;
        }

        // Ak nemame platnu licenciu, skonci
        if (License.getLicenseLevel(this) == 0 && isEkasaAAR == false) {
            processError(getString(R.string.License_invalid));
            return;
        }

        // Ak licencia nepokryva potvrdenie platby, skonci
        if (License.getLicenseLevel(this) < 2 && transaction.confirmationRequired) {
            processError(getString(R.string.License_for_confirmation));
            return;
        }

        // Reaching this branch means both IdentityData and AuthData were built, which isTest,
        // generateTransactionId and waitForPayment rely on.
        if (transaction.confirmationRequired) {
            // Dlhym podrzanim simuluj platbu
            imageviewQr.setOnLongClickListener(v -> simulatePayment(this, transaction.transactionId, transaction.amountInCents, transaction.iban));
            generateTransactionId(this);
            // OK stays disabled on this path; success is finished automatically by showSuccess.
            buttonOk.setEnabled(false);
            buttonOk.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#c0c0c0")));
        } else {
            // Without confirmation any transaction ID from the extras is replaced by a timestamp
            // string built from createdAt.
            transaction.transactionId = Utils.getTimestampAsString(transaction.createdAt);
            transaction.qrData = PaymentLink.create("payme.sk", transaction.version, transaction.iban, transaction.amountInCents, transaction.transactionId, transaction.creditorName, transaction.message);

            // QR encoding and display commands run off the UI thread; generateQrAndShow posts its
            // view changes back with runOnUiThread.
            Thread thread = new Thread(() -> {
                generateQrAndShow(transaction.qrData);
            });
            thread.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // hemi being non-null is the sign that usbReceiver was registered, so unregistering is
        // tied to it.
        if (hemi != null) {
            unregisterReceiver(usbReceiver);
            hemi.close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.enableFullScreen(this, true);
    }

    /**
     * Sends the QR data and the formatted amount to the external display, encodes the bitmap at a
     * size from Utils.calculateQrSize, then updates the screen and the presentation display on the
     * UI thread.
     */
    private void generateQrAndShow(final String qrData) {
        try {
            // Formatted with the device locale, so the same text as the title is sent to the
            // external display.
            String amount = String.format(Locale.getDefault(), "%.2f €", transaction.amountInCents / 100.0d);

            if (Utils.isEkasaInstalled(this)) {
                HemiEkasa.getInstance().sendAtCommand(this, "AT+QR_DISPLAY=0," + qrData + "\r\n");
                HemiEkasa.getInstance().sendAtCommand(this, "AT+STR_DISPLAY=0,32," + amount + "\r\n");
            } else {
                hemi.sendText("AT+QR_DISPLAY=0," + qrData + "\r\n");
                hemi.sendText("AT+STR_DISPLAY=0,32," + amount + "\r\n");
            }

            int qrSize = Utils.calculateQrSize(this);
            Bitmap bitmap = Utils.encodeAsBitmap(qrData, qrSize, qrSize);
            runOnUiThread(() -> {
                imageviewQr.setImageBitmap(bitmap);
                progressBarWait.setVisibility(View.GONE);
                textviewSubtitle.setText(R.string.Scan_qr_code);
                // The countdown area appears only when a payment notification is awaited.
                if (transaction.confirmationRequired) {
                    layoutTimeout.setVisibility(View.VISIBLE);
                }
                PresentationDisplay.getInstance().show(this, transaction.amountInCents, bitmap, transaction.confirmationRequired);
            });
        } catch (Exception exception) {
            // Any failure in display commands or encoding is reported through processError, which
            // leaves the screen open.
            processError("Error on generating QR code. " + exception.getMessage());
        }
    }


    /**
     * Asks the server for a transaction ID with a client-certificate request, then builds the
     * link, shows the QR and starts waitForPayment; it needs auth and authPassword to be non-null,
     * and a null one throws and is reported by processError.
     */
    public void generateTransactionId(Context context) {
        try {
            String url = isTest()
                    ? "https://api-erp-i.kverkom.sk/api/v1/generateNewTransactionId"
                    : "https://api-erp.kverkom.sk/api/v1/generateNewTransactionId";
            // The idempotency key is null and the body empty, unlike simulatePayment.
            ApiClient client = new ApiClient(context, url, null, "", auth.getKeystore(), authPassword.toCharArray());
            client.generateNewTransactionIdAsync(new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(int statusCode, String responseBody, String headers) {
                    // statusCode is only logged here; a body without created_at or transaction_id
                    // throws JSONException and ends in processError.
                    System.out.println("HTTP code: " + statusCode + ", response: " + responseBody + ", headers: " + headers);
                    try {
                        // Assuming the response body is a JSON object with created_at
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        String formattedDate = jsonResponse.getString("created_at");
                        // The server's created_at replaces the local createdAt set in onCreate.
                        transaction.createdAt = Utils.parseIsoDateToMillis(formattedDate);
                        transaction.transactionId = new JSONObject(responseBody).getString("transaction_id");
                        System.out.println("Transaction ID: " + transaction.transactionId);
                        System.out.println("Created at   :  " + transaction.createdAt);
                        transaction.qrData = PaymentLink.create("payme.sk", transaction.version, transaction.iban, transaction.amountInCents, transaction.transactionId, transaction.creditorName, transaction.message);
                        // The QR is shown before the MQTT subscription starts, and in the same
                        // callback thread.
                        generateQrAndShow(transaction.qrData);
                        waitForPayment(getApplicationContext(), transaction.transactionId);
                    } catch (Exception exception) {
                        processError("Error on reading transaction ID. " + exception.getMessage());
                    }
                }

                @Override
                public void onFailure(Exception exception) {
                    processError("Error on reading transaction ID. " + exception.getMessage());
                }
            });
        } catch (Exception exception) {
            processError("Error on getting transaction ID. " + exception.getMessage());
        }
    }

    /**
     * Subscribes with QoS 1 to a topic built from the DIC, the cash register code and the
     * transaction ID, for example "VATSK-<dic>/POKLADNICA-<code>/<id>", and turns the first
     * message, a timeout or an error into showSuccess or processError.
     */
    public void waitForPayment(Context context, final String transactionId) {
        try {
            String topic = "VATSK-" + transaction.dic + "/POKLADNICA-" + auth.getCashRegisterCode() + "/" + transactionId;
            String mqttBroker = isTest()
                    ? "ssl://mqtt-i.kverkom.sk:8883"
                    : "ssl://mqtt.kverkom.sk:8883";

            mqttKeyStoreSubscriber = new MqttKeyStoreSubscriberAsync(
                    context,
                    mqttBroker,
                    auth.getKeystore(),
                    authPassword.toCharArray(),
                    TIMEOUT_SECONDS,
                    true
            );

            mqttKeyStoreSubscriber.connectAndSubscribe(topic, 1, new MqttKeyStoreSubscriberAsync.MessageListener() {

                @Override
                public void onMessage(String topic, String msg, int qos) {
                    System.out.println("Received message on topic " + topic + ": " + msg + " (qos=" + qos + ")");
                    try {
                        // The raw message is stored before parsing, so it is kept even when
                        // parsing or the checks fail.
                        transaction.confirmationData = msg;
                        JSONObject transactionData = new JSONObject(msg);
                        String transactionStatus = transactionData.getString("transactionStatus");
                        String endToEndId = transactionData.getString("endToEndId");
                        String dataIntegrityHash = transactionData.getString("dataIntegrityHash");
                        String amount = transactionData.getJSONObject("transactionAmount").getString("amount");
                        String currency = transactionData.getJSONObject("transactionAmount").getString("currency");
                        System.out.println("Payment details - Status: " + transactionStatus + ", EndToEndId: " + endToEndId + ", Amount: " + amount + " " + currency + ", Hash: " + dataIntegrityHash);

                        // Any status other than ACCC is treated as a rejected payment.
                        if (!"ACCC".equals(transactionStatus)) {
                            processError("Platba nebola prijatá, stav " + transactionStatus + ".");
                        } else if (transaction.amountInCents == Math.round(Double.parseDouble(amount) * 100) && "EUR".equals(currency)) {
                            showSuccess();
                        } else {
                            // Locale.US keeps a dot separator so the expected amount reads like
                            // the received one in the mismatch message.
                            String wantedAmount = String.format(Locale.US, "%.2f", transaction.amountInCents / 100.0d);
                            processError(getString(R.string.Amount_mismatch, wantedAmount, "EUR", amount, currency));
                        }
                    } catch (JSONException exception) {
                        processError("Neplatná odozva. " + exception.getMessage());
                    }
                }

                @Override
                public void onTimeout(long timeoutSeconds) {
                    processError(getString(R.string.Timeout));
                }

                @Override
                public void onError(Exception exception) {
                    processError("Error on waiting for payment notification. " + exception.getMessage());
                }

                @Override
                public void onConnected() {
                    // The countdown starts only once the broker connection is up, not when the QR
                    // first appears.
                    startProgressTimeout();
                    System.out.println("MQTT connected");
                }

                @Override
                public void onDisconnected() {
                    System.out.println("MQTT disconnected");
                }
            });
        } catch (Exception exception) {
            processError("Error on waiting for payment notification. " + exception.getMessage());
        }
    }

    /**
     * Simuluje platbu cez bankove API
     */
    public boolean simulatePayment(Context context, String transactionId, long amountInCents, String iban) {
        try {
            String url = isTest()
                    ? "https://api-banka-i.kverkom.sk/api/v1/payments"
                    : "https://api-banka.kverkom.sk/api/v1/payments";
            // Locale.US always gives a dot separator, for example 1234 cents becomes "12.34".
            String amount = String.format(Locale.US, "%.2f", amountInCents / 100.0d);
            String payload = KverkomUtils.createPayloadForPaymentSimulation(iban, amount, "EUR", transactionId);
            // A fresh random key per call, so each long press is sent as a separate request.
            String idempotentKey = UUID.randomUUID().toString();
            ApiClient client = new ApiClient(context, url, idempotentKey, payload, auth.getKeystore(), authPassword.toCharArray());
            client.generateNewTransactionIdAsync(new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(int statusCode, String responseBody, String headers) {
                    System.out.println("HTTP code: " + statusCode + ", response: " + responseBody + ", headers: " + headers);
                    if (statusCode == 200) {
                        System.out.println("Payment simulated successfully.");
                    } else {
                        System.out.println("Failed to simulate payment.");
                    }
                }

                @Override
                public void onFailure(Exception exception) {
                    System.out.println(exception.getMessage());
                }
            });
            // Returns true on both paths so the long click is always reported as handled.
            return true;
        } catch (Exception exception) {
            System.out.println(exception.getMessage());
            return true;
        }
    }

    // Testovacie DIC / ICO pouzivaju testovacie prostredie
    private boolean isTest() {
        return ("0987654321".equals(transaction.dic))
                || ("1234567890".equals(transaction.dic))
                || ("1122334455".equals(transaction.dic))
                || ("76543210".equals(identity.getIco()));
    }

    /**
     * Ticks once per second starting one second after the call; each tick raises progressStatus by
     * one and reposts itself, and when progressStatus reaches TIMEOUT_SECONDS the next tick stops,
     * so a full run is 90 ticks.
     */
    private void startProgressTimeout() {
        progressBarTimeout.setMax(TIMEOUT_SECONDS);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressStatus < TIMEOUT_SECONDS) {
                    progressStatus++;
                    progressBarTimeout.setProgress(progressStatus);
                    handler.postDelayed(this, 1000); // update every second
                    PresentationDisplay.getInstance().setProgress(TIMEOUT_SECONDS, progressStatus);
                } else {
                    handler.removeCallbacks(this);
                }
            }
        }, 1000);
    }

    /**
     * Setting the counter to the maximum makes the next pending tick take the stop branch.
     */
    private void stopProgressTimeout() {
        progressStatus = TIMEOUT_SECONDS;
    }

    /**
     * Shared counter for the countdown ticks; it starts at 0 and nothing here resets it.
     */
    int progressStatus = 0;

    /**
     * Shows the success state on the UI thread, then waits 1.5 s on a worker thread so the check
     * mark stays visible before processDone closes the activity with RESULT_OK.
     */
    private void showSuccess() {
        Thread thread = new Thread(() -> {
            runOnUiThread(() -> {
                if (Utils.isEkasaInstalled(this)) {
                    HemiEkasa.getInstance().sendAtCommand(this, "AT+PIC_DISPLAY=9999,2\r\n");
                } else {
                    hemi.sendText("AT+PIC_DISPLAY=9999,2\r\n");
                }
                Sounds.beep1();
                imageviewQr.setImageResource(R.drawable.check_circle_green);
                textviewSubtitle.setText(R.string.Payment_confirmed);
                layoutTimeout.setVisibility(View.INVISIBLE);
            });
            Utils.sleep(1500);
            processDone(RESULT_OK);
        });
        thread.start();
    }

    /**
     * Records the text on the transaction so it is returned by processDone, shows the error state
     * and disables OK; the activity stays open until Cancel is pressed.
     */
    private void processError(String text) {
        transaction.errorText = text;
        runOnUiThread(() -> {
            if (Utils.isEkasaInstalled(this)) {
                HemiEkasa.getInstance().sendAtCommand(this, "AT+PIC_DISPLAY=9999,1\r\n");
            } else {
                hemi.sendText("AT+PIC_DISPLAY=9999,1\r\n");
            }
            Sounds.beep2();
            progressBarWait.setVisibility(View.GONE);
            imageviewQr.setImageResource(R.drawable.error_circle_red);
            textviewSubtitle.setText(text);
            layoutTimeout.setVisibility(View.INVISIBLE);
            buttonOk.setEnabled(false);
            buttonOk.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#c0c0c0")));
        });
    }

    /**
     * status becomes 1 for RESULT_OK and 0 for anything else; doneAt is stamped before cleanup.
     */
    private void processDone(int resultCode) {
        transaction.doneAt = System.currentTimeMillis();
        transaction.status = (resultCode == RESULT_OK) ? 1 : 0;

        // The MQTT subscriber exists only after waitForPayment ran, hence the null check.
        if (mqttKeyStoreSubscriber != null) {
            mqttKeyStoreSubscriber.disconnect();
        }

        if (Utils.isEkasaInstalled(this)) {
            HemiEkasa.getInstance().sendAtCommand(this, "AT+PIC_DISPLAY=9999,0\r\n");
        } else {
            hemi.sendText("AT+PIC_DISPLAY=9999,0\r\n");
        }

        if (hemi != null) {
            hemi.close();
        }

        // Transactions are stored unless isEkasaAAR is true.
        if (!isEkasaAAR) {
            DataHelper.storeTransactionToDatabase(this, transaction);
        }

        // A receipt is printed only for a cancelled or failed confirmed payment that already had a
        // transaction ID from the server.
        if (resultCode != RESULT_OK && transaction.confirmationRequired && transaction.transactionId != null) {
            DataHelper.sendPrintBroadcast(this, QrUtils.generatePrintReceipt(31, transaction), transaction);
        }

        PresentationDisplay.getInstance().hide();

        Intent resultIntent = new Intent();
        // The result intent is filled from the transaction after status, doneAt and any error text
        // are set.
        DataHelper.setIntentData(resultIntent, transaction);

        setResult(resultCode, resultIntent);
        finish();
        // Zero animation resources make the activity close with no transition.
        overridePendingTransition(0, 0);
    }

}
