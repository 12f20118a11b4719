/*
 * Checks whether a USB device is attached and eligible, gets the user's permission to use it, and
 * reports the result as events on the shared bus. discover() re-reads the connected device into
 * mDevice, then asks SoloUsbIdentifier whether nothing is connected or the device is not eligible,
 * and posts a UsbConnectionFailedEvent with the matching reason in either case. Otherwise
 * handleUsbPermission() posts UsbConnectionEvent at once if permission is already held. If not, it
 * registers mUsbReceiver and requests permission, and the receiver unregisters itself and posts
 * success or PERMISSION_DENIED when the system replies.
 */
package com.fenvevo.merchant.reader.controllers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.events.UsbConnectionEvent;
import com.fenvevo.merchant.reader.events.UsbConnectionFailedEvent;
import com.fenvevo.merchant.reader.helpers.SoloUsbIdentifier;
import com.fenvevo.merchant.reader.util.ReaderOSUtils;

import javax.inject.Inject;

public class UsbDiscoveryController {
    /**
     * The same action string builds the PendingIntent and the IntentFilter, so the receiver
     * matches only the reply to this controller's permission request.
     */
    private static final String ACTION_USB_PERMISSION = "com.fenvevo.merchant.USB_PERMISSION";
    private SoloUsbIdentifier mSoloUsbIdentifier;
    private Context mContext;
    /**
     * Set in the constructor and refreshed at the start of each discover(); every permission check
     * and request acts on whatever device was last retrieved here.
     */
    public UsbDevice mDevice;
    private ReaderOSUtils mReaderOSUtils;

    public UsbManager mUsbManager;

    @Inject
    public UsbDiscoveryController(ReaderOSUtils readerOsUtils, SoloUsbIdentifier soloUsbIdentifier) {
        mContext = ReaderModuleCoreState.Instance().getContext();
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mSoloUsbIdentifier = soloUsbIdentifier;
        mReaderOSUtils = readerOsUtils;
        mDevice = mReaderOSUtils.retrieveConnectedUsbDevice(mContext);
    }

    /**
     * Only reached from discover() after both eligibility checks pass, so mDevice is the device
     * just retrieved.
     */
    private void handleUsbPermission() {
        if (mUsbManager.hasPermission(mDevice)) {
            ReaderModuleCoreState.getBus().post(new UsbConnectionEvent());
            return;
        }
        // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to the broadcast, and
        // setPackage keeps the broadcast inside this app.
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()),
                PendingIntent.FLAG_MUTABLE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // The receiver is registered before the request is sent, so a reply cannot arrive before
        // anything is listening for it.
        mContext.registerReceiver(mUsbReceiver, filter);
        mUsbManager.requestPermission(mDevice, pi);

    }

    private void unregister() {
        mContext.unregisterReceiver(mUsbReceiver);
    }

    /**
     * The receiver is registered for one request and unregisters itself on either outcome, so each
     * permission request gets one registration and one unregistration.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                // A missing extra defaults to false, so it is treated the same as a denial.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    unregister();
                    ReaderModuleCoreState.getBus().post(new UsbConnectionEvent());
                } else {
                    Log.w("Permission denied");

                    unregister();
                    ReaderModuleCoreState.getBus().post(new UsbConnectionFailedEvent(UsbConnectionFailedEvent.Reason.PERMISSION_DENIED));
                }
            }
        }
    };


    public void discover() {
        // The device is fetched again because what is plugged in may have changed since
        // construction or the last call.
        mDevice = mReaderOSUtils.retrieveConnectedUsbDevice(mContext);

        // The no-device check comes first; the eligibility check runs only when something is
        // attached, and the permission step runs only after both pass.
        if (mSoloUsbIdentifier.isNoUsbConnected()) {
            ReaderModuleCoreState.getBus().post(new UsbConnectionFailedEvent(UsbConnectionFailedEvent.Reason.NO_USB_DEVICE));
        } else if (!mSoloUsbIdentifier.isEligibleToConnect()) {
            Log.w("UsbDevice plugged in is not Solo");
            ReaderModuleCoreState.getBus().post(new UsbConnectionFailedEvent(UsbConnectionFailedEvent.Reason.NO_SOLO_USB_DEVICE));
        } else {
            handleUsbPermission();
        }
    }


    /**
     * Answers for the device from the last retrieval, not for whatever is plugged in now.
     */
    public boolean isPermissionGranted() {
        return mUsbManager.hasPermission(mDevice);
    }
}
