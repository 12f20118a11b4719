/*
 * Shows a line on a serial customer display by writing bytes through PrinterP502a, as a singleton.
 * show starts a new thread per call, and the synchronized showText makes those threads run one at
 * a time on the instance. The first successful call sends two setup writes and waits 100 ms before
 * marking the display ready. A failure beeps on every attempt but raises an error dialog only
 * once, and the next call retries.
 */
package cz.calnora;

import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class DeviceVfdSerial {

    private static DeviceVfdSerial instance;
    private boolean isErrorReported;
    private boolean isInitialized;

    private DeviceVfdSerial() {

    }

    public static DeviceVfdSerial getInstance() {
        if (instance == null) {
            instance = new DeviceVfdSerial();
        }
        return instance;
    }

    private synchronized void showText(final Context ctx, String line) {
        String deviceId = "";
        if (!"".equals(Build.ID)) {
            deviceId = "";
        }
        if (!isInitialized) {
            // not initialized
            try {
                PrinterP502a.getInstance().printData(ctx, deviceId, new byte[]{});
                PrinterP502a.getInstance().printData(ctx, deviceId, new byte[]{});
                Utils.sleep(100L);
                isInitialized = true;
            } catch (Throwable t) {
                Sounds.beep();
                if (!isErrorReported) {
                    isErrorReported = true;
                    // The dialog is posted to the UI thread because showText runs on a worker
                    // thread; ctx must therefore be an AppCompatActivity.
                    final String devId = deviceId;
                    ((AppCompatActivity) ctx).runOnUiThread(() -> new AlertDialog.Builder(ctx)
                            .setTitle("Error")
                            .setMessage("Error on init serial device " + devId + "\n\n" + t)
                            .setPositiveButton(android.R.string.ok, null).show());
                }
            }
        }

        if (isInitialized) {
            // Diacritics are stripped, and the text is encoded with the platform default charset,
            // before the write.
            byte[] LCDDisplay = Utils.removeDiacriticsChars(line).getBytes();
            PrinterP502a.getInstance().printData(ctx, deviceId, new byte[]{});
            PrinterP502a.getInstance().printData(ctx, deviceId, LCDDisplay);
        }
    }

    public void show(final Context ctx, String clientLine, String chduLine) {
        final String line = clientLine + chduLine;
        new Thread(() -> {
            showText(ctx, line);
        }).start();
    }
}
