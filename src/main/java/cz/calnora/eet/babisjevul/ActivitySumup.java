/*
 * Takes the amount and currency from the intent and, on first creation, either starts an installed
 * payment app through its start action, with the amount formatted to two decimals, or opens the
 * SumUp login. onActivityResult reads the SumUp result bundle. A successful login hands the charge
 * to DialogFragmentPayment.sumupCharge. A successful payment reports the card type, last four
 * digits and transaction code, and anything else reports the message and result code. Every
 * outcome goes through sendResult, whose isDone flag lets only the first one out, so the failure
 * sent from onDestroy after finish() is dropped.
 */
package cz.calnora.eet.babisjevul;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvevo.merchant.reader.api.SumUpAPI;
import com.fenvevo.merchant.reader.api.SumUpLogin;
import com.fenvevo.merchant.reader.models.TransactionInfo;

import cz.calnora.Utils;

/**
 * Card payment on the SumUp terminal for the REST API (extras amount, currency), in the same way as
 * the payment dialog; the outcome goes out as the local broadcast "SumupPaymentData" (Result,
 * Message).
 */
public class ActivitySumup extends AppCompatActivity {
    private static final int SUMUP_REQUEST_CODE_LOGIN = 101;
    private static final int SUMUP_REQUEST_CODE_PAYMENT = 102;
    /**
     * Kept in fields because the login result arrives later, and sumupCharge needs them then.
     */
    private double amount;
    private String currency;
    private boolean isDone;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        amount = getIntent().getDoubleExtra("amount", 0);
        currency = getIntent().getStringExtra("currency");
        toolbar.setTitle(DataHelper.formatNumber(amount, 2) + " " + currency + " - SumUp");
        // Only the first creation starts the login or the payment. After recreation the result
        // still arrives through onActivityResult.
        if (savedInstanceState == null) {
            if (Utils.isPackageInstalled(this, "sk.meldelor.sumupnew")) {
                Intent intent = new Intent("sk.meldelor.sumupnew.ACTION_START");
                intent.putExtra("AMOUNT", DataHelper.formatNumber(amount, 2));
                intent.putExtra("CURRENCY", currency);
                startActivityForResult(intent, SUMUP_REQUEST_CODE_PAYMENT);
            } else {
                SumUpLogin sumupLogin = SumUpLogin.builder("YOUR_SUMUP_AFFILIATE_KEY").build();
                SumUpAPI.openLoginActivity(this, sumupLogin, SUMUP_REQUEST_CODE_LOGIN);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result from the started activity ends as a failure with the generic
        // transaction error.
        if (data == null || data.getExtras() == null) {
            finishPayment("Failure", getString(R.string.Transaction_error));
            return;
        }

        Bundle result = data.getExtras();
        // getInt gives 0 when the key is absent. That matches neither success code, so it falls
        // through to the failure branch.
        int resultCodeSumUp = result.getInt("smp-result-code");
        String msg = result.getString("smp-message");

        // 1 = úspěch, 11 = již přihlášen
        if (requestCode == SUMUP_REQUEST_CODE_LOGIN && (resultCodeSumUp == 1 || resultCodeSumUp == 11)) {
            DialogFragmentPayment.sumupCharge(this, amount, currency);
        } else if (requestCode == SUMUP_REQUEST_CODE_PAYMENT && resultCodeSumUp == 1) {
            TransactionInfo transInfo = result.getParcelable("tx-info");
            String cardInfo = transInfo.getCard().getType() + " **** **** **** " + transInfo.getCard().getLast4Digits() + "\n" +
                    getString(R.string.Transaction_code) + " " + transInfo.getTransactionCode();
            finishPayment("Success", cardInfo);
        } else {
            finishPayment("Failure", msg + "\n\n" + getString(R.string.Transaction_code) + ": " + resultCodeSumUp);
        }
    }

    @Override
    protected void onDestroy() {
        // left without a result (back): the waiting REST request must not wait for ever
        if (isFinishing()) sendResult("Failure", getString(R.string.Transaction_error));
        super.onDestroy();
    }

    private void finishPayment(String resultText, String message) {
        sendResult(resultText, message);
        finish();
    }

    private void sendResult(String resultText, String message) {
        if (isDone) return;
        isDone = true;
        Intent intent = new Intent("SumupPaymentData");
        intent.putExtra("Result", resultText);
        intent.putExtra("Message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
