/*
 * Watches battery broadcasts and, once the charge drops below MIN_PERCENTS, warns and shuts the
 * app down after a countdown. register installs one shared receiver; each broadcast is decoded by
 * getStatusByIntent, and the first low reading shows a countdown dialog. Its callback starts a
 * thread that waits for EetResenderTask to finish, stops Chdu if initialized and kills the
 * process. getStatus and getBatteryLevel read the current sticky broadcast without a receiver.
 */
package cz.calnora;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import cz.calnora.eet.babisjevul.DialogCountdown;
import cz.calnora.eet.babisjevul.EetResenderTask;

import sk.meldelor.ekasa.chdu.Chdu;

public class BatteryStatusReceiver extends BroadcastReceiver {
    /**
     * The single registered receiver; null means none is registered, which makes repeated register
     * or unregister calls harmless.
     */
    private static BatteryStatusReceiver instance;
    private static final int DIALOG_TIMEOUT = 10;
    public static final int MIN_PERCENTS = 7;
    /**
     * Static and never reset here, so at most one shutdown dialog is shown per process.
     */
    private static boolean isDialogDisplayed;

    @Override
    public void onReceive(Context context, Intent intent) {
        BatteryStatus status = getStatusByIntent(intent);
        if (status == null) return;

        // batteryPct is a float, so 6.5 triggers the shutdown path while exactly 7.0 does not.
        if (status.batteryPct < MIN_PERCENTS) {
            String msg = "Battery is low, less than " + MIN_PERCENTS + "%.";
            Log.d("BatteryStatusReceiver", msg);
            // The warning sound plays on every low broadcast, including ones after the dialog is
            // already up.
            Sounds.getInstance().warning(context);

            if (!isDialogDisplayed) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running through the countdown and the shutdown
                // thread; the process is killed at the end of that path.
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ekasaUsbService:LOCK");
                wakeLock.acquire();

                // The receiver's context must be an AppCompatActivity, otherwise this cast throws.
                AppCompatActivity ac = (AppCompatActivity) context;
                Utils.lockScreenOrientation(ac);
                FragmentManager fm = ac.getSupportFragmentManager();
                // The text keeps %% for a literal percent sign next to %d for the seconds; the
                // last argument runs waitForChduAndExit.
                DialogCountdown dialog = DialogCountdown.newInstance("Vybitá batéria.", "Batéria je vybitá, zostáva menej ako " + MIN_PERCENTS + " %%. Aplikácia bude ukončená za %d sekúnd.", DIALOG_TIMEOUT, null, di -> {
                    waitForChduAndExit(context);
                });
                dialog.show(fm, "DialogCountdown");
                isDialogDisplayed = true;
            }
        }
    }

    public static void register(Context context) {
        if (instance == null) {
            instance = new BatteryStatusReceiver();
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering also delivers the
            // current state at once.
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            context.registerReceiver(instance, filter);
        }
    }

    public static void unregister(Context context) {
        if (instance != null) {
            try {
                // A failure here is only logged, and instance is still cleared so a later register
                // can install a fresh receiver.
                context.unregisterReceiver(instance);
            } catch (Exception e) {
                e.printStackTrace();
            }

            instance = null;
        }
    }

    public static class BatteryStatus {
        public float batteryPct;
        public boolean isCharging;
        public boolean usbCharge;
        public boolean acCharge;
        public boolean wirelessCharge;
    }

    public static BatteryStatus getStatusByIntent(Intent intent) {
        BatteryStatus status = new BatteryStatus();

        int chargeStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        // Unknown status yields null; onReceive then ignores the broadcast and getBatteryLevel
        // reports 100.
        if (chargeStatus == BatteryManager.BATTERY_STATUS_UNKNOWN) {
            return null;
        }

        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // A full battery counts as charging as well as one that is actively charging.
        status.isCharging = (chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING || chargeStatus == BatteryManager.BATTERY_STATUS_FULL);
        // The plug flags exclude each other; the -1 default sets none, which the log shows as
        // "Battery".
        status.usbCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_USB);
        status.acCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_AC);
        status.wirelessCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS);

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Float division: level 45 with scale 50 gives 4500 / 50.0 = 90.0. If both extras are
        // missing, -100 / -1.0 gives 100.
        float batteryPct = level * 100 / (float) scale;
        status.batteryPct = batteryPct;

        Log.d("BatteryStatusReceiver", "Battery Level: " + status.batteryPct + "%");
        Log.d("BatteryStatusReceiver", "Is Charging  : " + status.isCharging);
        Log.d("BatteryStatusReceiver", "Charging via : " + (status.usbCharge ? "USB" : status.acCharge ? "AC Adapter" : status.wirelessCharge ? "Wireless" : "Battery"));

        return status;
    }

    public static BatteryStatus getStatus(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return getStatusByIntent(intent);
    }

    public static float getBatteryLevel(Context context) {
        BatteryStatus status = getStatus(context);
        // Unknown state is reported as full, so callers never treat it as low.
        return status == null ? 100 : status.batteryPct;
    }

    private void exit(Context context) {
        AppCompatActivity ac = (AppCompatActivity) context;

        // From API 21 the task is also removed from recents; older versions finish all activities
        // of the affinity.
        if (Build.VERSION.SDK_INT >= 21) {
            ac.finishAndRemoveTask();
        } else {
            ac.finishAffinity();
        }

        // Killing the process ends every thread, including the one that called exit.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void waitForChduAndExit(Context context) {
        new Thread(() -> {
            // Polls every 500 ms with no time limit, so exit waits for as long as the resend flag
            // stays set.
            while (EetResenderTask.isInProgress) {
                Utils.sleep(500);
            }

            // Chdu is stopped only when it was initialized, so the device is shut down before the
            // process dies.
            if (Chdu.getInstance().isInitialized()) {
                Chdu.getInstance().stop();
            }

            exit(context);
        }).start();
    }
}
