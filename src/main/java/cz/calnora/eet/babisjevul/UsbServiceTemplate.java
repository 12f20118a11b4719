/*
 * Runs an Android foreground service that keeps one USB device connected and passes bulk data to
 * and from it. The device is chosen by a lowercase hex "vendor:product" string delivered in a
 * START intent. START closes any open link, shows the notification and asks permission for
 * matching attached devices. The permission broadcast then opens the device, claims interface 0,
 * calls setSerialParams and starts a ReadThread that loops recvData, filterData and onRead. SEND
 * intents write bytes through sendData while a connection exists, and attach or detach broadcasts
 * beep, update the notification and re-request permission or close. setSerialParams, filterData
 * and onRead are overridable hooks that do nothing or pass data through here.
 */
package cz.calnora.eet.babisjevul;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.util.Map;

public class UsbServiceTemplate extends Service {
    private static final String TAG = "UsbServiceTemplate";
    /**
     * Broadcast action for the permission reply; it is both registered in onCreate and put into
     * the PendingIntent built by checkPermission, so the two must match.
     */
    private static final String ACTION_USB_PERMISSION = "cz.calnora.eet.babisjevul.USB_PERMISSION.commtax2";
    private static final int NOTIFICATION_ID = 1001;

    private UsbManager usbManager;
    private UsbDeviceConnection usbConnection;
    private UsbInterface usbInterface;
    private UsbEndpoint usbEndPointOut;
    protected UsbEndpoint usbEndPointIn;
    private ReadThread readThread;
    private PowerManager.WakeLock wakeLock;
    /**
     * Null until a START intent supplies it, and isConfiguredDevice compares against it, so no
     * device matches before START.
     */
    private String deviceId;
    /**
     * Built in startForegroundService and reused by updateNotification, so the receiver's
     * notification updates depend on START having run first.
     */
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public void onCreate() {
        super.onCreate();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Partial wake lock taken without a timeout; it stays held until onDestroy releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ekasaUsbService:LOCK");
        wakeLock.acquire();

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        // Registered before findAndConnectDevice so the permission reply it triggers reaches
        // usbReceiver.
        registerReceiver(usbReceiver, filter);
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            // deviceId is still null here, so this pass requests permission for nothing unless
            // deviceId was already set.
            findAndConnectDevice();
        }
    }

    @Override
    public void onDestroy() {
        closeDevice();
        unregisterReceiver(usbReceiver);
        wakeLock.release();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent i) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a sticky restart; there is no command to act on.
        if (intent == null)
            return Service.START_STICKY;

        if ("START".equals(intent.getAction())) {
            deviceId = intent.getStringExtra("ADDRESS");
            // Any previous thread and connection are torn down first, so a new id never leaves the
            // old reader running.
            closeDevice();
            startForegroundService();
            findAndConnectDevice();

        } else if ("SEND".equals(intent.getAction()) && usbConnection != null) {
            byte[] data = intent.getByteArrayExtra("DATA");
            sendData(data);
        }
        return Service.START_STICKY;
    }

    BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only the device whose id equals deviceId is handled; others are ignored.
                if (isConfiguredDevice(usbDevice)) {
                    beep();
                    checkPermission(usbDevice);
                    updateNotification("Taxameter čeká na potvrzení připojení...", R.mipmap.ic_warning_red);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (isConfiguredDevice(usbDevice)) {
                    beep();
                    closeDevice();
                    updateNotification("Taxameter je odpojený.", R.mipmap.ic_warning_red);
                }
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // setupDevice always uses interface 0, so a device with no interfaces is
                        // skipped.
                        if (usbDevice != null && usbDevice.getInterfaceCount() > 0) {
                            setupDevice(usbDevice);
                            updateNotification("Taxameter je připojený.", R.mipmap.ic_local_taxi_green);
                            // Order matters: setupDevice opens the connection, serial parameters
                            // are applied, and only then does the reader start bulk reads.
                            setSerialParams(usbConnection);
                            readThread = new ReadThread();
                            readThread.start();
                        }
                    } else {
                        updateNotification("USB není uživatelem  povolené.", R.mipmap.ic_warning_red);
                    }
                }
            }
        }
    };

    private void setupDevice(UsbDevice usbDevice) {
        usbInterface = usbDevice.getInterface(0);

        // With several endpoints in one direction, the last one found wins.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            int dir = usbInterface.getEndpoint(i).getDirection();
            if (dir == UsbConstants.USB_DIR_OUT) {
                usbEndPointOut = usbInterface.getEndpoint(i);
            } else if (dir == UsbConstants.USB_DIR_IN) {
                usbEndPointIn = usbInterface.getEndpoint(i);
            }
        }
        usbConnection = usbManager.openDevice(usbDevice);
        // Passing true forces the claim, disconnecting a kernel driver bound to the interface.
        usbConnection.claimInterface(usbInterface, true);
    }

    private void findAndConnectDevice() {
        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice usbDevice : deviceList.values()) {
            if (isConfiguredDevice(usbDevice))
                checkPermission(usbDevice);
        }
    }

    private void checkPermission(UsbDevice usbDevice){
        // From API 31 the PendingIntent must be mutable so the system can add EXTRA_DEVICE and
        // EXTRA_PERMISSION_GRANTED to the broadcast.
        int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), flags);
        usbManager.requestPermission(usbDevice, permissionIntent);
    }

    private void closeDevice() {
        // The thread only sees the flag after its current blocking read returns, which takes at
        // most about 3 s. This waits for the thread to end before the connection is closed.
        if (readThread != null) {
            readThread.isStopping = true;
            try {
                readThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            readThread = null;
        }
        if (usbConnection != null) {
            // The interface is released before the connection closes; nulling the field marks the
            // service as disconnected.
            usbConnection.releaseInterface(usbInterface);
            usbConnection.close();
            usbConnection = null;
        }
    }

    private boolean isConfiguredDevice(UsbDevice device) {
        // For example, vendor 4660 and product 22136 give "1234:5678"; equals on a null deviceId
        // returns false.
        String id = String.format("%04x:%04x", device.getVendorId(), device.getProductId());
        return id.equals(deviceId);
    }

    /**
     * Called once per connection, right after setupDevice and before the reader starts.
     */
    public void setSerialParams(UsbDeviceConnection usbConnection) {
    }

    private void startForegroundService() {
        Log.d(TAG, "Start foreground service.");
        Intent notificationIntent = new Intent(this, ActivityMain.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Tapping the notification opens ActivityMain as a launcher would.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, flags);

        notificationBuilder = new NotificationCompat.Builder(this, "ekasa_channel_usbCommtax2")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_warning_red)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_ekasa))
                .setContentTitle("USB Taxameter")
                .setContentText("USB is diconnected.")
                .setVibrate(new long[]{ 0L })
                .setDefaults(0);

        // From Android O a notification needs a channel with this same id; lights, vibration and
        // sound are turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("ekasa_channel_usbCommtax2", "CommTax2 Notification", NotificationManager.IMPORTANCE_HIGH);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void updateNotification(String text, int icon) {
	    notificationBuilder.setContentText(text);
        notificationBuilder.setSmallIcon(icon);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    public void beep() {
        // A new ToneGenerator is made per call; the tone lasts 200 ms.
        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
        toneGenerator.startTone(93, 200);
    }

    private class ReadThread extends Thread {
        private volatile boolean isStopping = false;

        @Override
        public void run() {
            // isStopping is read only between reads, so a stop request waits for the current bulk
            // transfer to finish or time out.
            while (!Thread.currentThread().isInterrupted() && !isStopping) {
                // A fresh buffer each pass means onRead may keep the array without it being
                // overwritten by the next read.
                byte[] bytes = new byte[2048];
                int length = recvData(bytes);
                // onRead is called even when length is zero or negative (timeout or error).
                onRead(bytes, length);
            }
        }
    }

    /**
     * Receives every read result from ReadThread on that thread, not on the main thread.
     */
    public void onRead(byte[] receiveBuffer, int length) {
    }

    /**
     * Bytes below 0x20 become bracketed hex and others their character, e.g. 0x0D then 0x41 gives
     * "[0D]A"; a negative length yields "".
     */
    private String toDump(byte[] bytes, int length) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int nibble = bytes[i] & 0xff;
            if (nibble < 0x20)
                s.append(String.format("[%02X]", nibble));
            else
                s.append(String.format("%c", nibble));
        }
        return s.toString();
    }

    public int sendData(byte[] data) {
        // bulkTransfer waits up to 3000 ms and returns the byte count or a negative value on
        // failure.
        int ret = usbConnection.bulkTransfer(usbEndPointOut, data, data.length, 3000);
        Log.i(TAG, "sent: " + toDump(data, ret));
        return ret;
    }

    public int recvData(byte[] data) {
        int ret = usbConnection.bulkTransfer(usbEndPointIn, data, data.length, 3000);
        // filterData runs only on a positive count and may shrink it; its result is what recvData
        // returns.
        if (ret > 0)
            ret = filterData(data, ret);
        if (ret > 0)
            Log.i(TAG, "received " + ret + " bytes: " + toDump(data, ret));
        return ret;
    }

    /**
     * Default passes the length through unchanged.
     */
    public int filterData(byte[] data, int length) {
        return length;
    }
}
