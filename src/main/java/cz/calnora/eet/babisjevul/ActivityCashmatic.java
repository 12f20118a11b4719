/*
 * Runs a payment or deposit through DeviceCashmatic on a background thread and shows its progress.
 * onCreate starts processAction only on a fresh launch. The worker posts intermediate results to
 * showResult and the final one to finishAction, always through the static current, so an instance
 * recreated after a configuration change inherits the device object and flags and receives the
 * updates. The button's effect depends on isError, isWarning, isPaymentCanceled and the action.
 * finishAction broadcasts the inserted and dispensed amounts locally and also returns them as the
 * activity result.
 */
package cz.calnora.eet.babisjevul;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cz.calnora.DeviceCashmatic;

public class ActivityCashmatic extends AppCompatActivity {

    TextView textviewRequested;
    TextView textviewInserted;
    TextView textviewDispensed;
    TextView textviewNotDispensed;
    TextView textviewResult;
    private double amount;
    boolean isPaymentCanceled;
    Button button;
    boolean isError;
    boolean isWarning;
    int action;
    DeviceCashmatic cashmatic;
    /**
     * The newest instance; every UI update from the worker thread is posted to it, so results
     * reach whichever instance is on screen.
     */
    private static ActivityCashmatic current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashmatic);
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        button = findViewById(R.id.buttonCancel);
        textviewRequested = findViewById(R.id.textviewRequested);
        textviewInserted = findViewById(R.id.textviewInserted);
        textviewDispensed = findViewById(R.id.textviewDispensed);
        textviewNotDispensed = findViewById(R.id.textviewNotDispensed);
        textviewResult = findViewById(R.id.textviewResult);

        action = getIntent().getIntExtra("action", DeviceCashmatic.ACTION_PAYMENT);
        amount = getIntent().getDoubleExtra("amount", 0);
        // The action starts only on first creation, so a recreated activity does not send a second
        // command to the device; it takes over the running one from the previous instance.
        if (savedInstanceState == null) {
            textviewResult.setText("");

            // The device works in integer hundredths, rounded; for example, 12.5 becomes 1250.
            int amountInt = (int)Math.round(amount * 100.0);
            new Thread(() -> processAction(action, amountInt)).start();
        } else if (current != null) {
            cashmatic = current.cashmatic;
            isPaymentCanceled = current.isPaymentCanceled;
            isError = current.isError;
            isWarning = current.isWarning;
            textviewResult.setText(current.textviewResult.getText());
            textviewResult.setTextColor(current.textviewResult.getTextColors());
        }
        // The running action reports to the newest instance.
        current = this;

        // Enabled to acknowledge an error or warning, or while not cancelled and there is an
        // amount to pay or a deposit to end.
        button.setEnabled(isError || isWarning || !isPaymentCanceled && (amount > 0 || action == DeviceCashmatic.ACTION_DEPOSIT));
        if (isError || isWarning) {
            button.setText(R.string.OK);
        } else if (action == DeviceCashmatic.ACTION_DEPOSIT) {
            button.setText("Done");
        }
        button.setOnClickListener((v) -> onClickButton());
    }

    private void processAction(int action, int amount) {
        try {
            String host = Configuration.getCashmaticHost(this);
            String user = Configuration.getCashmaticUser(this);
            String password = Configuration.getCashmaticPassword(this);
            cashmatic = new DeviceCashmatic();
            // Published on the UI thread through current so that onClickButton in a recreated
            // instance reaches the same device object.
            runOnUiThread(()->current.cashmatic = cashmatic);
            // Blocks until the device action ends; the callback posts each intermediate result to
            // the current instance.
            DeviceCashmatic.Result result = cashmatic.processAction(action, amount, host, user, password,
                    (r)->runOnUiThread(()->current.showResult(r)));
            runOnUiThread(()->current.finishAction(result));
        } catch (Exception ex) {
            runOnUiThread(()-> {
                ActivityCashmatic activity = current;
                // An IllegalStateException counts as a warning (yellow; OK then finishes with the
                // device's last result). Any other exception counts as an error (red; OK only
                // closes the activity).
                activity.isWarning = ex instanceof IllegalStateException;
                activity.isError = !activity.isWarning;
                activity.textviewResult.setText(ex.getMessage());
                activity.textviewResult.setTextColor(activity.isWarning ? 0xFFFFFF00 : 0xFFF44336);
                activity.button.setText(R.string.OK);
                activity.button.setEnabled(true);
            });
        }
    }

    private void onClickButton() {
        if (isWarning) {
            // A warning still reports the device's last result, so inserted and dispensed amounts
            // reach the caller.
            finishAction(cashmatic.getResult());
        } else if (isError) {
            finish();
        } else if (action == DeviceCashmatic.ACTION_DEPOSIT) {
            // A deposit ends by stopping the action; the worker's finishAction then closes the
            // activity.
            cashmatic.stopAction();
        } else if (!isPaymentCanceled && amount > 0) {
            // The flag is set before stopAction so that the later finishAction returns
            // RESULT_CANCELED; disabling the button blocks a second cancel.
            isPaymentCanceled = true;
            button.setEnabled(false);
            cashmatic.stopAction();
        } else {
            finish();
        }
    }

    private void showResult(DeviceCashmatic.Result result) {
        if (result.code == 0) {
            // Amounts arrive in hundredths and are shown with two decimals, so 1250 displays as
            // 12.50.
            String requested = DataHelper.formatNumber(result.data.requested / 100f, 2);
            String inserted  = DataHelper.formatNumber(result.data.inserted / 100f, 2);
            String dispensed = DataHelper.formatNumber(result.data.dispensed / 100f, 2);
            String notDispensed = DataHelper.formatNumber(result.data.notDispensed / 100f, 2);
            textviewRequested.setText(requested);
            textviewRequested.setTextColor(0xFF03A9F4);
            textviewInserted.setText(inserted);
            // Inserted turns red while a payment is still short of the requested amount.
            textviewInserted.setTextColor(amount > 0 && result.data.inserted < result.data.requested ? 0xFFF44336 : 0xFF4CAF50);
            textviewDispensed.setText(dispensed);
            textviewDispensed.setTextColor(result.data.inserted > result.data.requested ? 0xFFF44336 : 0xFF4CAF50);
            textviewNotDispensed.setText(notDispensed);
            textviewNotDispensed.setTextColor(result.data.notDispensed > 0 ? 0xFFF44336 : 0xFFA0A0A0);
            // Once the payment is covered, cancelling is disabled because only completion remains.
            if (action == DeviceCashmatic.ACTION_PAYMENT && result.data.inserted >= result.data.requested) {
                button.setEnabled(false);
            }
        } else {
            textviewResult.setText(result.message);
            textviewResult.setTextColor(0xFFF44336);
        }
    }

    private void finishAction(DeviceCashmatic.Result result) {
        Intent data = new Intent("CashmaticData");
        // Converted back to units for the broadcast and the result, so 1250 becomes 12.5.
        data.putExtra("inserted", result.data.inserted / 100.0);
        data.putExtra("dispensed", result.data.dispensed / 100.0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(data);

        // RESULT_CANCELED only follows a user cancel of a payment; exceptions in processAction
        // never reach this method.
        setResult(isPaymentCanceled ? RESULT_CANCELED : RESULT_OK, data);
        finish();
    }

}
