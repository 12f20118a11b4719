/*
 * Drives a receipt printer and a small customer display through a bound IWoyouService. Each public
 * call stores its payload in toPrint, or in toLcd1 and toLcd2. If the service is not bound yet,
 * start binds it and onServiceConnected sends the stored request; otherwise the request is sent at
 * once. Only the latest payloads are kept, and the callback only logs results.
 */
package cz.calnora;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.IBinder;
import android.util.Log;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class SunmiPrinter {
    private static final String TAG = "SunmiPrinter";

    private static SunmiPrinter instance;

    private IWoyouService woyouService;
    /**
     * Stored so the request can run once the service connects; only the values from the latest
     * call survive.
     */
    private byte[] toPrint;
    private String toLcd1, toLcd2;

    private SunmiPrinter() {}

    public static SunmiPrinter getInstance() {
        if(instance == null)
            instance = new SunmiPrinter();

        return instance;
    }

    private ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected...");
            woyouService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected...");

            woyouService = IWoyouService.Stub.asInterface(service);

            // A stored print job takes precedence over display text. A null toLcd2 selects the
            // one-line display; otherwise the two-line bitmap is used.
            if(toPrint != null)
                print();
            else if(toLcd1 != null && toLcd2 == null)
                lcd1();
            else if(toLcd1 != null)
                lcd2();
        }
    };

    private ICallback callback = new ICallback.Stub() {
        @Override
        public void onRunResult(boolean isSuccess) {
            Log.d(TAG, "ICallback--->" + isSuccess);
        }

        @Override
        public void onReturnString(String value) {
            Log.d(TAG, "ICallback--->" + value);
        }

        @Override
        public void onRaiseException(int code, String msg) {
            Log.d(TAG, "onRaiseException--->" + msg);
        }

        @Override
        public void onPrintResult(int code, String msg) {
            Log.d(TAG, "ICallback--->" + msg);
        }
    };

    private void print() {
        Log.d(TAG, "print()...");
        try {
            Log.d(TAG, "printerInit...");
            // printerInit runs before each raw data block, and both calls report through the
            // logging callback.
            woyouService.printerInit(callback);
            Log.d(TAG, "sendRAWData... " + toPrint.length + " bytes.");
            woyouService.sendRAWData(toPrint, callback);
            Log.d(TAG, "sendRAWData ends.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void lcd1() {
        try {
            // An amount of zero, written with either decimal separator, sends command 3 instead of
            // 2 before the text.
            if(toLcd1.equals("0,00") || toLcd1.equals("0.00"))
                woyouService.sendLCDCommand(3);
            else
                woyouService.sendLCDCommand(2);

            woyouService.sendLCDString(toLcd1, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void lcd2() {
        try {
            woyouService.sendLCDCommand(2);

            // Draws the two lines as a 128 by 40 bitmap: a white background, then black 14-pixel
            // bold monospace text with baselines at 16 and 36.
            Bitmap bitmap = Bitmap.createBitmap(128, 40, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();

            paint.setColor(Color.WHITE);
            paint.setTypeface(Typeface.MONOSPACE);
            paint.setFakeBoldText(true);
            canvas.drawRect(0, 0, 128, 40, paint);

            paint.setColor(Color.BLACK);
            paint.setTextSize(14);
            canvas.drawText(toLcd1, 0, 16, paint);
            canvas.drawText(toLcd2, 0, 36, paint);

            woyouService.sendLCDBitmap(bitmap, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binding is asynchronous; the 200 ms sleep only pauses the caller, and the stored request
     * runs from onServiceConnected.
     */
    private void start(Context context) {
        Intent intent = new Intent();
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        context.startService(intent);
        context.bindService(intent, connService, Context.BIND_AUTO_CREATE);

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the service is already bound, null data is stored but nothing is sent.
     */
    public void print(Context context, byte[] data) {
        toPrint = data;
        if(woyouService == null)
            start(context);
        else
            if(toPrint != null)
                print();
    }

    public void show(Context context, String line1) {
        toLcd1 = line1;
        toLcd2 = null;
        if(woyouService == null)
            start(context);
        else
            if(line1 != null)
                lcd1();
    }

    /**
     * When the service is not bound, a null line2 makes onServiceConnected use the one-line form
     * instead of lcd2.
     */
    public void show(Context context, String line1, String line2) {
        toLcd1 = line1;
        toLcd2 = line2;
        if(woyouService == null)
            start(context);
        else
            if(line1 != null)
                lcd2();
    }
}
