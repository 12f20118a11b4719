/*
 * Shows a text line on a customer display reached through UsbHost, as a lazily created singleton.
 * The first show call before initialization stores the encoded line, then creates and starts
 * UsbHost. When the listener receives the permission action, it runs a fixed series of control
 * transfers, sends the stored bytes and marks the display ready. Later calls write a home byte and
 * the new line directly. A detach event clears the ready flag but keeps the UsbHost, so lines
 * shown afterwards are only stored until the next permission event.
 */
package cz.calnora;

import android.content.Context;

/**
 * Customer display connected via USB.
 */
public class DeviceVfd {

    private static DeviceVfd instance;

    private DeviceVfd() {

    }

    public static DeviceVfd getInstance() {
        if (instance == null) {
            instance = new DeviceVfd();
        }
        return instance;
    }

    /**
     * Runs when UsbHost reports an event. The transfers are issued in order, only on the
     * permission action, and before any data is written.
     */
    private UsbHost.UsbListener listener = new UsbHost.UsbListener() {
        @Override
        public void onUsbEvent(String action) {
            if ("cz.calnora.ekasa.action.USB_PERMISSION".equals(action)) {
                // Configure the USB serial adapter
                usb.usbConnection.controlTransfer(192, 1, 33924, 0, new byte[]{}, 1, 0);
                usb.usbConnection.controlTransfer(64, 1, 1028, 0, null, 0, 0);
                usb.usbConnection.controlTransfer(192, 1, 33924, 0, new byte[]{}, 1, 0);
                usb.usbConnection.controlTransfer(192, 1, 33667, 0, new byte[]{}, 1, 0);
                usb.usbConnection.controlTransfer(192, 1, 33924, 0, new byte[]{}, 1, 0);
                usb.usbConnection.controlTransfer(64, 1, 1028, 1, null, 0, 0);
                usb.usbConnection.controlTransfer(192, 1, 33924, 0, new byte[]{}, 1, 0);
                usb.usbConnection.controlTransfer(192, 1, 33667, 0, new byte[]{}, 1, 0);
                usb.usbConnection.controlTransfer(64, 1, 0, 1, null, 0, 0);
                usb.usbConnection.controlTransfer(64, 1, 1, 0, null, 0, 0);
                usb.usbConnection.controlTransfer(64, 1, 2, 68, null, 0, 0);
                usb.usbConnection.controlTransfer(33, 34, 3, 0, null, 0, 0);
                usb.usbConnection.controlTransfer(33, 32, 0, 0, new byte[]{}, 7, 0);
                usb.usbConnection.controlTransfer(64, 1, 1285, 4881, null, 0, 0);
                usb.sendData(new byte[]{});
                usb.sendData(new byte[]{});

                // Only the most recent line stored by show before initialization is sent, because
                // each call overwrote the previous one.
                if (data != null) {
                    usb.sendData(data);
                }
                isInitialized = true;
            } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                isInitialized = false;
            }
        }
    };
    private UsbHost usb;
    private boolean isInitialized;
    private byte[] data;

    /**
     * Joins both lines with no separator, so any line break must already be in the arguments.
     */
    public void show(Context ctx, String clientLine, String chduLine) {

        final String line = clientLine + chduLine;
        if (!isInitialized) {
            // not initialized
            data = Utils.getBytesAsCP852(line);
            // The null check means repeated calls while waiting for permission create just one
            // UsbHost.
            if (usb == null) {
                usb = new UsbHost(ctx, listener);
                usb.init(DEVICE_ID); // after initialization the data will be sent
            }
        } else {
            usb.sendData(new byte[]{VFD_HOME}); // Reset oznamovacieho displeja
            usb.sendData(Utils.getBytesAsCP852(line));
        }
    }

    private static final String DEVICE_ID = "";

    private final static byte VFD_HOME = 0xB;
}
