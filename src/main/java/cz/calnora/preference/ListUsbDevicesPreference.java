/*
 * Shows a chosen USB device as a preference whose summary is the persisted string. Clicking lists
 * the attached devices and can offer a trailing "do not use device" entry. When a value is already
 * saved, the dialog still opens with no devices attached, so the user can clear it. Picking an
 * entry persists the whole entry text. Picking the empty entry persists an empty string.
 */
package cz.calnora.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.R;

import java.util.HashMap;

public class ListUsbDevicesPreference extends Preference {
    private final static String MOBILECITYNS = "http://calnora.cz";
    /**
     * Read from the custom namespace attribute "isEmptyValueEnabled". It defaults to true, which
     * adds one extra list entry that clears the value.
     */
    private final boolean isEmptyValueEnabled;

    public ListUsbDevicesPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        isEmptyValueEnabled = attrs.getAttributeBooleanValue(MOBILECITYNS, "isEmptyValueEnabled", true);
    }

    @Override
    protected void onClick() {
        super.onClick();
        showDialog();
    }

    @Override
    protected void onBindView(View view) {
        // Shows the raw persisted string, which is either the full "label\nid" entry or empty.
        setSummary(getPersistedString(""));
        super.onBindView(view);
    }


    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if("P2000".equals(Build.MODEL))
            builder.getContext().setTheme(R.style.Theme_AppCompat_Light_Dialog_Alert);
        UsbManager manager = (UsbManager)getContext().getSystemService(Context.USB_SERVICE);
        if(manager == null)
        {
            builder.setMessage(cz.calnora.eet.babisjevul.R.string.USB_support_not_found);
            builder.setPositiveButton(cz.calnora.eet.babisjevul.R.string.OK, null);
        }
        else {
            HashMap<String, UsbDevice> mDeviceList = manager.getDeviceList();
            // The list opens if a device is attached or a value is already saved. Without either,
            // a "not found" message with an OK button is shown instead.
            if (mDeviceList.size() > 0 || !getPersistedString("").isEmpty()) {
                // Reserves one more slot than there are devices when the empty choice is enabled.
                // For example, two devices give three entries.
                String [] list = new String[mDeviceList.size()+(isEmptyValueEnabled ? 1 : 0)]; // mozne nepouzit zariadenie
                int index = 0;
                for (final UsbDevice usbDevice : mDeviceList.values()) {
                    String pid = String.format("%04x:%04x", usbDevice.getVendorId(), usbDevice.getProductId());
                    String productName = Build.VERSION.SDK_INT>=21?usbDevice.getProductName():null;
                    if(productName != null) productName = productName.trim();
                    else productName = getContext().getString(cz.calnora.eet.babisjevul.R.string.Device)+" "+pid;
                    list[index++] = productName + "\n" + pid;
                }
                // After the loop, index equals the device count, so the empty choice always fills
                // the last slot.
                if(isEmptyValueEnabled) list[index] = getContext().getString(cz.calnora.eet.babisjevul.R.string.Do_not_use_device);
                builder.setTitle(getTitle());
                builder.setItems(list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Indexes below the device count keep the full entry text, label and id
                        // included. The last slot maps to "". With two devices and the empty
                        // choice enabled, item 2 stores "".
                        String pidSelected = item < list.length - (isEmptyValueEnabled ? 1 : 0) ? list[item] : "";
                        setSummary(pidSelected);
                        persistString(pidSelected);
                    }
                });
            } else {
                builder.setMessage(cz.calnora.eet.babisjevul.R.string.No_USB_device_found);
                builder.setPositiveButton(cz.calnora.eet.babisjevul.R.string.OK, null);
            }

        }
        AlertDialog alert = builder.create();
        alert.show();
    }


}
