package cz.calnora.eet.babisjevul.hemi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;

import sk.meldelor.qrpay_lib.HemiSerial;

/**
 * Bound service (action "sk.meldelor.ekasa.HEMI_SERVICE") through which the QR payment screen,
 * also of another app, sends AT commands to the HEMI QR display on this register's USB port.
 */
public class HemiEkasaService extends Service {
    private HemiSerial hemi;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the USB permission answer and the detach arrive here. After a detach, the next
            // sendAtCommand calls connectOrRequestPermission again.
            if (hemi.ACTION_USB_PERMISSION.equals(intent.getAction())) {
                hemi.onPermissionResult(intent);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                hemi.close();
            }
        }
    };

    /**
     * A remote client's calls run on binder threads, not on the main thread.
     */
    private final IHemiEkasaService.Stub binder = new IHemiEkasaService.Stub() {
        @Override
        public void sendAtCommand(String cmd) {
            // not connected yet: the text waits in the queue of HemiSerial until the port opens
            hemi.connectOrRequestPermission();
            hemi.sendText(cmd);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        hemi = new HemiSerial(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(hemi.ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The overload with flags exists from API 26. Not exporting the receiver keeps other apps
        // from sending these actions to it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            registerReceiver(usbReceiver, filter);
        } else {
            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        // Connect early, so the permission prompt or the open port can be ready before the first
        // command.
        hemi.connectOrRequestPermission();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Unregister first, so no USB broadcast reaches hemi after it is closed.
        unregisterReceiver(usbReceiver);
        hemi.close();
        super.onDestroy();
    }
}
