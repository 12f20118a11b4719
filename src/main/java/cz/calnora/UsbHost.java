/*
 * Finds a USB device by its vendor and product id, listens for permission and detach broadcasts,
 * and on permission opens the device and claims the first interface that has a bulk OUT endpoint.
 * init must come first; sendData writes only while a connection and endpoint are held, and stop
 * releases both and unregisters the receiver. The connection fields are shared by the receiver,
 * open, sendData and close.
 */
package cz.calnora;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.Locale;

/**
 * A USB device ("vid:pid" in hex) written to through its bulk OUT endpoint.
 * The listener hears USB_PERMISSION once the connection is open, and USB_DEVICE_DETACHED.
 */
public class UsbHost {
    public interface UsbListener {
        void onUsbEvent(String action);
    }

    private static final String ACTION_USB_PERMISSION = "cz.calnora.ekasa.action.USB_PERMISSION";

    private final Context context;
    private final UsbListener listener;
    private final UsbManager usbManager;
    /**
     * Null until open succeeds and null again after close.
     */
    public UsbDeviceConnection usbConnection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointOut;
    private UsbDevice device;

    public UsbHost(Context context, UsbListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * A denied permission does nothing. A detach is handled only when it names the device chosen
     * by init, so other devices coming and going are ignored.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) open();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice detached = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null && detached != null && device.getDeviceName().equals(detached.getDeviceName())) {
                    close();
                    listener.onUsbEvent(action);
                }
            }
        }
    };

    public void init(String deviceId) {
        if (usbManager == null) return;
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            // For example, vendor 0x1A2B and product 0x0C3D format as "1a2b:0c3d", which matches
            // "1A2B:0C3D" because case is ignored. The first matching device wins.
            if (String.format(Locale.US, "%04x:%04x", d.getVendorId(), d.getProductId()).equalsIgnoreCase(deviceId)) {
                device = d;
                break;
            }
        }
        // With no match nothing is registered, and stop then skips unregistering because device is
        // still null.
        if (device == null) return;
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33 a runtime receiver must state whether it is exported. Not exported means
        // only broadcasts from this app reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        if (usbManager.hasPermission(device)) {
            open();
        } else {
            // setPackage makes the broadcast explicit. FLAG_MUTABLE lets the system add
            // EXTRA_PERMISSION_GRANTED and the device to it.
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
        }
    }

    private void open() {
        usbConnection = usbManager.openDevice(device);
        // When the device cannot be opened, the listener is not told.
        if (usbConnection == null) return;
        // The outer loop stops once an endpoint is found. If no interface has a bulk OUT endpoint,
        // the listener is still told, but sendData writes nothing.
        for (int i = 0; i < device.getInterfaceCount() && endpointOut == null; i++) {
            UsbInterface intf = device.getInterface(i);
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint endpoint = intf.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    usbInterface = intf;
                    endpointOut = endpoint;
                    // true forces the kernel driver off the interface, so this app can use it.
                    usbConnection.claimInterface(intf, true);
                    break;
                }
            }
        }
        listener.onUsbEvent(ACTION_USB_PERMISSION);
    }

    public void sendData(byte[] data) {
        if (usbConnection != null && endpointOut != null) {
            // Sends the whole array in one transfer, with a timeout of 1000 ms.
            usbConnection.bulkTransfer(endpointOut, data, data.length, 1000);
        }
    }

    /**
     * device and the receiver are kept, so a detach leaves the receiver registered until stop.
     */
    private void close() {
        if (usbConnection != null) {
            if (usbInterface != null) usbConnection.releaseInterface(usbInterface);
            usbConnection.close();
        }
        usbConnection = null;
        usbInterface = null;
        endpointOut = null;
    }

    public void stop() {
        close();
        if (device != null) context.unregisterReceiver(receiver);
        device = null;
    }
}
