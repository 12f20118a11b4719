/*
 * Lets the user choose one paired Bluetooth device, or none, and stores the choice as the text
 * "name\naddress" under this preference's key; the summary shows that stored text. showDialog
 * picks one of four dialog contents: no adapter, the paired devices plus a "do not use" entry, no
 * paired devices with Bluetooth on, or Bluetooth off.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.R;

import java.util.Set;

public class ListBtDevicesPreference extends Preference {

    public ListBtDevicesPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        super.onClick();

        showDialog();
    }

    @Override
    protected void onBindView(View view) {
        // The summary is read from the persisted value at each bind; it is empty while nothing is
        // chosen.
        String summary = getPersistedString("");
        setSummary(summary);
        super.onBindView(view);
    }

    void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // On the model "P2000", the builder's context gets the AppCompat light alert theme.
        if ("P2000".equals(Build.MODEL)) {
            builder.getContext().setTheme(R.style.Theme_AppCompat_Light_Dialog_Alert);
        }

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            builder.setMessage(cz.calnora.eet.babisjevul.R.string.BT_support_not_found);
            builder.setPositiveButton(cz.calnora.eet.babisjevul.R.string.OK, null);
        } else {

            // permissions check starts here:
            if (!PreferenceHelper.isBluetoothPermissionsGranted((Activity) getContext(), 13)) return; // no permissions granted

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            if (pairedDevices.size() > 0) {

                // One extra slot holds the final "do not use" entry, e.g. 2 paired devices give
                // length 3, with that entry at index 2.
                final String[] list = new String[pairedDevices.size() + 1];
                int i = 0;
                for (BluetoothDevice bt : pairedDevices) {
                    String deviceName = bt.getName();
                    String macAddress = bt.getAddress();
                    list[i++] = deviceName + "\n" + macAddress;
                }

                list[i] = getContext().getString(cz.calnora.eet.babisjevul.R.string.Do_not_use_device);

                builder.setTitle(getTitle());
                builder.setItems(list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String deviceName = "";
                        // Choosing the last entry stores an empty string and clears the selection;
                        // any other entry stores its "name\naddress" text.
                        if (which < list.length - 1) deviceName = list[which];
                        setSummary(deviceName);
                        persistString(deviceName);
                    }
                });
            } else if (mBluetoothAdapter.isEnabled()) {
                builder.setMessage(cz.calnora.eet.babisjevul.R.string.No_BT_device_found);
                builder.setPositiveButton(cz.calnora.eet.babisjevul.R.string.OK, null);
            } else {
                builder.setMessage(cz.calnora.eet.babisjevul.R.string.BT_is_OFF);
                builder.setPositiveButton(cz.calnora.eet.babisjevul.R.string.OK, null);
            }
        }

        AlertDialog alert = builder.create();
        alert.show();
    }
}
