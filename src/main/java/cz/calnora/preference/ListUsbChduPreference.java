/*
 * Shows a USB-connected CHDU device as a clickable preference whose summary reports whether it is
 * chosen and connected. When the preference is attached, it registers a USB listener on the shared
 * Chdu instance and reconnects to the saved device if the instance is not yet initialized.
 * Clicking opens a dialog listing the attached USB devices. A chosen device's "vendor:product" id
 * is persisted and handed to Chdu.setupUsbDevice. The summary is cached in a field so that
 * onBindView can reapply it after the listener or the dialog changes it.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.R;

import cz.calnora.eet.babisjevul.EkasaUtils;

import java.util.HashMap;

import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.chdu.UsbHost;

public class ListUsbChduPreference extends Preference {
    /**
     * Holds the latest result of createSummary, so a rebind shows the last computed state instead
     * of the plain persisted value.
     */
    private CharSequence summary;

    public ListUsbChduPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        super.onClick();
        showDialog();
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        try {
            // Any exception here, including from the Activity casts, is only printed, so the
            // preference still shows but may have no listener or summary.
            final Chdu chdu = Chdu.getInstance();
            chdu.setListener(new UsbHost.UsbListener() {
                                @Override
                                public void onUsbEvent(String message) {
                                    // Each USB event recomputes the connected or disconnected
                                    // summary, because Chdu.isInitialized may have changed.
                                    summary = createSummary();
                                    setSummary(summary);
                                    // When the device's serial number differs from the known one,
                                    // the stored "xmlIdentity" and "xmlAuth" values are blanked
                                    // and the activity is recreated. This requires the context to
                                    // be an Activity.
                                    if(EkasaUtils.isChduSerialNumberChanged(getContext()))
                                    {
                                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("xmlIdentity", "").apply();
                                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("xmlAuth", "").apply();
                                        ((Activity)getContext()).recreate();
                                    }
                                }
            });

            // An empty string means no device has been chosen yet, so no reconnection is
            // attempted. A saved id is only set up when Chdu is not already initialized.
            String persistedDeviceName = getPersistedString("");
            if(!persistedDeviceName.isEmpty() && !chdu.isInitialized())
                chdu.setupUsbDevice(persistedDeviceName);

            summary = createSummary();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

    }

    @Override
    protected void onBindView(View view) {
        setSummary(summary);
        super.onBindView(view);
    }

    void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Only on devices whose Build.MODEL is "P2000", the dialog context gets the AppCompat
        // light alert theme.
        if("P2000".equals(Build.MODEL))
            builder.getContext().setTheme(R.style.Theme_AppCompat_Light_Dialog_Alert);
        UsbManager manager = (UsbManager)getContext().getSystemService(Context.USB_SERVICE);
        if(manager == null)
        {
            builder.setMessage(getContext().getString(cz.calnora.eet.babisjevul.R.string.Usb_support_not_found));
            builder.setPositiveButton(cz.calnora.eet.babisjevul.R.string.OK, null);
        }
        else {
            HashMap<String, UsbDevice> mDeviceList = manager.getDeviceList();
            if (mDeviceList.size() > 0) {
                String[] list = new String[mDeviceList.size()];
                int index = 0;
                for (UsbDevice usbDevice : mDeviceList.values()) {
                    // Builds the id as four lowercase hex digits each for vendor and product. For
                    // example, vendor 0x1234 and product 0xAB give "1234:00ab".
                    String pid = String.format("%04x:%04x", usbDevice.getVendorId(), usbDevice.getProductId());
                    // UsbDevice.getProductName exists only from API 21. Below that, or when the
                    // name is null, the label falls back to a fixed prefix plus the id.
                    String productName = Build.VERSION.SDK_INT>=21?usbDevice.getProductName():null;
                    if(productName != null) productName = productName.trim();
                    else productName = "Zařízení "+pid;
                    // Each entry is "label\nid". The click handler relies on the id being the text
                    // after the first newline.
                    list[index++] = productName + "\n" + pid;
                }
                builder.setTitle(getContext().getString(cz.calnora.eet.babisjevul.R.string.Select_CHDU_device));
                builder.setItems(list, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int item)
                            {
                                // Takes only the text after the newline, so just the
                                // "vendor:product" id is persisted and passed to setupUsbDevice,
                                // not the product label.
                                String pidSelected = list[item].substring(list[item].indexOf("\n")+1);
                                persistString(pidSelected);
                                Chdu.getInstance().setupUsbDevice(pidSelected);
                                summary = createSummary();
                                setSummary(summary);
                            }
                        }
                );
            } else {
                builder.setMessage(getContext().getString(cz.calnora.eet.babisjevul.R.string.Not_found_any_Usb_device));
                builder.setPositiveButton(cz.calnora.eet.babisjevul.R.string.OK, null);
            }

        }
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Chooses one of three texts. With no saved id, it shows a prompt in the default color. With
     * an id and an initialized Chdu, it shows the id, a tab and "Connected" in the second color.
     * Otherwise it shows the id, a tab and "Disconnected".
     */
    private CharSequence createSummary() {


        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Reads the value under this preference's key from the default SharedPreferences. This
        // assumes the preference persists there.
        String summary = sharedPref.getString(getKey(), "");
        String sTabText = "";
        int textColor = -769226;
        if (summary.isEmpty()) {
            sTabText = getContext().getString(cz.calnora.eet.babisjevul.R.string.Select_CHDU_device_connected_to_USB_);
        } else if (Chdu.getInstance().isInitialized()) {
            sTabText = summary + " \t" + getContext().getString(cz.calnora.eet.babisjevul.R.string.Connected);
            textColor = -16537100;
        } else {
            sTabText = summary + " \t" + getContext().getString(cz.calnora.eet.babisjevul.R.string.Disconnected);
        }

        SpannableStringBuilder sb = new SpannableStringBuilder();
        // createFormattedText adds the tab stop that aligns the status after " \t".
        sb.append(PreferenceHelper.createFormattedText(getContext(), sTabText, textColor));

        return sb;
    }

}
