/*
 * Forwards USB permission results to a single static callback. For the USB_PERMISSION action it
 * reads the device and the granted flag, which is false when absent, and passes both on. Other
 * actions and a null callback are ignored.
 */
package sk.meldelor.qrpay_lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class UsbPermissionReceiver extends BroadcastReceiver
{
	public static UsbPermissionCallback callback;

	@Override
	public void onReceive(Context ctx, Intent intent) 
	{
		if("USB_PERMISSION".equals(intent.getAction())) 
		{
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

			if(callback != null) 
			{
				callback.onUsbPermission(device, granted);
			}
		}
	}

	public interface UsbPermissionCallback 
	{
		void onUsbPermission(UsbDevice device, boolean granted);
	}
}
