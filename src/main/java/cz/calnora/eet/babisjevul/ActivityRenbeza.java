/*
 * Starts a card payment through TerminalRenbeza on first creation, with the amount sent in cents,
 * and turns its callback into one local broadcast before finishing. The static current field lets
 * the callback reach whichever instance is alive, so a recreated activity still gets the outcome.
 * The isDone flag in sendResult lets only the first outcome out: success, failure, or leaving with
 * back.
 */
package cz.calnora.eet.babisjevul;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Card payment through the RenbeZa payment app for the REST API (extras amount, currency), in the
 * same way as the payment dialog; the outcome goes out as the local broadcast "RenbezaPaymentData"
 * (Result, Message).
 */
public class ActivityRenbeza extends AppCompatActivity {
    /**
     * Every onCreate sets this, and only the instance it points to clears it, so the new instance
     * keeps it during recreation. When it is null there is no activity to report to, and the
     * callback drops the result.
     */
    private static ActivityRenbeza current;
    private boolean isDone;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        double amount = getIntent().getDoubleExtra("amount", 0);
        String currency = getIntent().getStringExtra("currency");
        toolbar.setTitle(DataHelper.formatNumber(amount, 2) + " " + currency + " - RenbeZa");
        current = this;
        // Only the first creation starts the payment. After a configuration change the new
        // instance waits for the callback of the payment already running.
        if (savedInstanceState == null) {
            // částka v centech
            new TerminalRenbeza().processPayment(getApplication(), Math.round(amount * 100), currency, (transaction, failure) -> {
                ActivityRenbeza activity = current;
                if (activity == null) return;
                if (transaction != null) {
                    activity.finishPayment("Success", TerminalRenbeza.createInfo(activity, transaction));
                } else {
                    String failureMessage = (failure.getFailureMessage() != null) ? failure.getFailureMessage() + " " : "";
                    activity.finishPayment("Failure", failureMessage + TerminalRenbeza.code2text(failure.getCode()) + " (code " + failure.getCode() + ").");
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // left without a result (back): the waiting REST request must not wait for ever
        if (isFinishing()) sendResult("Failure", getString(R.string.Transaction_error));
        if (current == this) current = null;
        super.onDestroy();
    }

    private void finishPayment(String resultText, String message) {
        sendResult(resultText, message);
        finish();
    }

    private void sendResult(String resultText, String message) {
        // finishPayment broadcasts and then calls finish(), which leads to onDestroy. This flag
        // blocks the second, failure broadcast sent from there.
        if (isDone) return;
        isDone = true;
        Intent intent = new Intent("RenbezaPaymentData");
        intent.putExtra("Result", resultText);
        intent.putExtra("Message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
