/*
 * Runs a card payment through an external payment app reached over HTTP by a Nexo helper, then
 * returns its outcome to the calling activity. On first creation, onCreate reads the amount and
 * currency from the launching intent. On a background thread it checks that the payment app is
 * installed and answering, sends a transaction request, and packs the decoded Nexo fields into the
 * result intent. The activity's nexo instance is shared by that thread and onBackPressed, which
 * cancels it.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cz.calnora.Utils;

public class ActivityNexo extends AppCompatActivity {
    /**
     * Filled by processNexoPayment and then read by finishNexoPayment, so both must get this same
     * instance.
     */
    Nexo nexo = new Nexo();
    private static final String PACKAGE_NAME_TEST = "com.pc3k.p2pro.paymentapp";
    private static final String PACKAGE_NAME_PROD = "com.pc3k.p2pro.paymentapp.sia";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nexo);
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar sab = getSupportActionBar();
        sab.setDisplayHomeAsUpEnabled(true);
        // A recreated activity gets a non-null bundle, so a rotation does not start a second
        // payment.
        if (savedInstanceState == null) {
            String amountStr = getIntent().getStringExtra("amount");
            String currencyStr = getIntent().getStringExtra("currency");
            toolbar.setTitle(amountStr + " " + currencyStr + " - NEXO Terminal");
            // The network calls and sleeps run off the UI thread, in order: app check,
            // transaction, result. An exception is only printed, so finish is then never reached
            // and the activity stays open.
            new Thread(() -> {
                try {
                    checkNexoPaymentApp(ActivityNexo.this);
                    processNexoPayment(ActivityNexo.this, nexo, amountStr, currencyStr);
                    finishNexoPayment(nexo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Cancels the in-flight request before the activity closes.
        nexo.cancel();
        super.onBackPressed();
    }

    /**
     * Proces platby na NEXO terminálu
     */
    public static void processNexoPayment(Context context, Nexo nexo, String amount, String currency) {
        // The first generated string is current millis modulo 10000, in 0–9999 (1712345678901
        // gives "8901"). The second is the full millis value. The timeout argument is far larger
        // than the status test's 5, and the response is decoded only on HTTP 200.
        if (nexo.http(Configuration.getNexoUrl(context), "user", "pass", nexo.createTransactionRequest(amount, currency, Configuration.getDeviceId(context), "PB0219AQxxxxx", "" + (System.currentTimeMillis() % 10000), "" + System.currentTimeMillis()), 300) == 200) {
            nexo.decodeTransactionResponse(nexo.data);
        }
    }

    /**
     * Nastavení parametrů a ukončení aktivity
     */
    private void finishNexoPayment(Nexo nexo) {
        // Nastav návratové hodnoty a ukonči aktivitu
        Intent returnIntent = new Intent("PaymentData");
        returnIntent.putExtra("Result", nexo.result);
        returnIntent.putExtra("AdditionalResponse", nexo.additionalResponse);
        returnIntent.putExtra("Brand", nexo.brand);
        returnIntent.putExtra("MaskedPan", nexo.maskedPan);
        returnIntent.putExtra("TransactionID", nexo.transactionID);
        // RESULT_OK is set even when the HTTP call did not return 200, so the caller has to
        // inspect Result.
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Nexo test operačnosti
     */
    private static boolean nexoTest(Context context) {
        // A fresh Nexo keeps the status check from overwriting the fields of the activity's
        // transaction object.
        Nexo nexo = new Nexo();
        // Returns true only when HTTP 200 comes back and the decoded result equals "Success"; any
        // other status gives false.
        if (nexo.http(Configuration.getNexoUrl(context), "user", "pass", nexo.createHostStatusRequest(Configuration.getDeviceId(context), "PB0219AQxxxxx", "" + (System.currentTimeMillis() % 10000)), 5) == 200) {
            nexo.decodeTestResponse(nexo.data);
            return "Success".equals(nexo.result);
        } else {
            return false;
        }
    }

    public static void checkNexoPaymentApp(Activity activity) {
        try {
            String packageName = PACKAGE_NAME_PROD;
            PackageManager packageManager = activity.getPackageManager();
            // The production package is preferred and the test package is used only when
            // production is absent. With neither installed, the exception is caught below and the
            // payment still goes ahead.
            if (!isPackageInstalled(PACKAGE_NAME_PROD, packageManager)) {
                if (!isPackageInstalled(PACKAGE_NAME_TEST, packageManager)) {
                    throw new Exception("Payment app not installed!");
                } else
                    packageName = PACKAGE_NAME_TEST;
            }
            if (!nexoTest(activity)) {
                Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
                // Request code 12345 lets finishActivity below close the launched app once polling
                // ends.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                activity.startActivityForResult(launchIntent, 12345);
                // Polling sleeps 2000 ms, then up to ten tests 400 ms apart, so at most 6000 ms of
                // sleep plus test time.
                Utils.sleep(2000);
                // pak otestuj 10x jestli funguje
                for (int i = 0; i < 10; i++) {
                    if (nexoTest(activity)) break;
                    Utils.sleep(400);
                }
                // uzavři NEXO
                activity.finishActivity(12345);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void checkNexoPaymentApp(Context context) {
        try {
            String packageName = PACKAGE_NAME_PROD;
            PackageManager packageManager = context.getPackageManager();
            if (!isPackageInstalled(PACKAGE_NAME_PROD, packageManager)) {
                if (!isPackageInstalled(PACKAGE_NAME_TEST, packageManager)) {
                    throw new Exception("Payment app not installed!");
                } else
                    packageName = PACKAGE_NAME_TEST;
            }
            if (!nexoTest(context)) {
                Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
                // There is no activity here to start for a result, so the app is launched as a new
                // task and cannot be closed afterwards.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
                Utils.sleep(2000);
                // pak otestuj 10x jestli funguje
                for (int i = 0; i < 10; i++) {
                    if (nexoTest(context)) break;
                    Utils.sleep(400);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            // A missing package throws NameNotFoundException, which maps to false; flag 0 requests
            // no extra package details.
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
