package cz.calnora;

import android.content.Context;

/**
 * Sends data to a USB printer.
 * The data is sent once the USB permission is granted, then the connection is stopped.
 */
public class DevicesUsb {
    private final Context context;
    private final String deviceId;
    private byte[] data;

    public DevicesUsb(Context context, String deviceId) {

        this.context = context;
        this.deviceId = deviceId;
    }
    private UsbHost usb;

    public void send(byte[] data) {
        if (usb == null) {
            this.data = data;
            usb = new UsbHost(context, listener);
            usb.init(this.deviceId); // after initialization the data will be sent
        }
    }

    private final UsbHost.UsbListener listener = new UsbHost.UsbListener() {
        @Override
        public void onUsbEvent(String action) {
            if ("cz.calnora.ekasa.action.USB_PERMISSION".equals(action)) {
                if (data != null) {
                    usb.sendData(data);
                }
                usb.stop();
            }
        }
    };

}
