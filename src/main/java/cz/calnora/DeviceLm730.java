/*
 * Shows text on a USB device driven through UsbHost, encoding it as CP852. While the device is not
 * ready, show stores the encoded text and creates the UsbHost with the listener only once. When
 * the listener receives the permission action, it sends the START and CLS sequences followed by
 * the stored text and marks the device ready. After that, each show call sends the CLS byte and
 * the new text directly, and a detach action clears the ready flag so later text is stored again.
 */
package cz.calnora;

import android.content.Context;
import android.hardware.usb.UsbManager;

public class DeviceLm730
{
    private static final String DEVICE_ID = "";

    private static DeviceLm730 instance = null;

    private UsbHost usb;
    private byte[] data;
    private boolean isInitialized;

    private DeviceLm730(){}

    public static DeviceLm730 getInstance()
    {
        if (instance == null) instance = new DeviceLm730();
        return instance;
    }

    public void show(Context context, String text1, String text2)
    {
        String text = text1 + text2;

        // After a detach, usb is already set, so the stored text waits for a new permission event
        // from the existing UsbHost.
        if (!isInitialized) {
            data = Utils.getBytesAsCP852(text);
            if (usb == null)
            {
                usb = new UsbHost(context, listener);
                usb.init(DEVICE_ID);
            }
        }
        else
        {
            byte[] CLS = {0x0B};
            usb.sendData(CLS);
            usb.sendData(Utils.getBytesAsCP852(text));
        }
    }

    private UsbHost.UsbListener listener = new UsbHost.UsbListener()
    {
        @Override
        public void onUsbEvent(String action)
        {
            if ("cz.calnora.ekasa.action.USB_PERMISSION".equals(action))
            {
                byte[] START = {};
                byte[] CLS = {};
                usb.sendData(START);
                usb.sendData(CLS);
                if (data != null)
                    usb.sendData(data);
                // The flag is set after the stored text is sent, so only later show calls take the
                // direct-send branch.
                isInitialized = true;
            }
            else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
            {
                isInitialized = false;
            }
        }
    };
}
