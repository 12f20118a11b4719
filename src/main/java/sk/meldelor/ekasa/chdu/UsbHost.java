/*
 * Opens a USB serial port to the device whose vendor and product id match deviceId and serves it
 * as a DeviceDriver byte channel. The constructor registers one receiver for attach, detach and
 * the app's own permission action, and init finds the device, asks for permission and opens it. A
 * detach event closes the port, so the next init opens it again. The port and connection are
 * shared by init, the I/O methods and closePort, and a null port means closed. stop closes the
 * port and unregisters the receiver.
 */
package sk.meldelor.ekasa.chdu;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

/**
 * eBox connected over a USB serial converter (e.g. "10c4:ea60"). Watches the device being
 * attached and detached, asks for the USB permission and reports each change to the listener.
 */
public class UsbHost extends DeviceDriver {

    public static final String EVENT_ATTACHED = "attached";
    public static final String EVENT_DETACHED = "detached";
    public static final String EVENT_PERMISSION = "permission";

    private static final int BAUDRATE = 38400;
    private static final int READ_TIMEOUT = 100;
    private static final int WRITE_TIMEOUT = 1000;

    private final Context context;
    private final UsbManager usbManager;
    /**
     * The package name is part of the action, so this app's permission broadcast is told apart
     * from those of other apps.
     */
    private final String actionUsbPermission;
    private final UsbListener listener;
    /**
     * The id given to setDeviceId. While it is null, init fails and every event that carries a
     * device is dropped.
     */
    private String deviceId;
    private UsbDeviceConnection connection;
    private UsbSerialPort port;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String event;
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                event = EVENT_ATTACHED;
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                event = EVENT_DETACHED;
            } else {
                event = EVENT_PERMISSION;
            }
            // An event with a device is passed on only for the configured device; an event without
            // one passes through.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null && !getId(device).equals(deviceId)) {
                return;
            }
            if (EVENT_DETACHED.equals(event)) {
                // A detached device leaves the port unusable, so it is closed here and init has to
                // open it again.
                closePort();
            }
            if (listener != null) {
                listener.onUsbEvent(event);
            }
        }
    };

    public UsbHost(Context context, UsbListener listener) {
        // The application context keeps the registered receiver from holding on to an activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
        usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        actionUsbPermission = this.context.getPackageName() + ".USB_PERMISSION.chdu";

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(actionUsbPermission);
        // From API 33 a receiver must state whether it is exported. Not exported keeps other apps
        // from sending the permission action, while the system USB broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, filter);
        }
    }

    private static String getId(UsbDevice device) {
        // Lowercase hex padded to four digits, e.g. vendor 0x12 and product 0xab give "0012:00ab".
        // This is the form deviceId is compared in.
        return String.format("%04x:%04x", device.getVendorId(), device.getProductId());
    }

    /**
     * @param deviceId vendor and product id as "vvvv:pppp"
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Opens the device; without the USB permission it asks for it and returns false, the
     * listener then gets EVENT_PERMISSION.
     */
    @Override
    public synchronized boolean init() {
        // When the port is already open this returns at once, so init can be called before every
        // command at little cost.
        if (port != null) {
            return true;
        }
        if (usbManager == null || deviceId == null) {
            return false;
        }
        UsbDevice device = null;
        // There is no break, so if several devices match, the last one listed is used.
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            if (getId(d).equals(deviceId)) {
                device = d;
            }
        }
        if (device == null) {
            return false;
        }
        if (!usbManager.hasPermission(device)) {
            // The explicit package delivers the permission result broadcast only to this app.
            Intent intent = new Intent(actionUsbPermission).setPackage(context.getPackageName());
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
            return false;
        }

        connection = usbManager.openDevice(device);
        if (connection == null) {
            return false;
        }
        // A device the prober does not recognise is tried as CDC ACM, the standard USB serial
        // class.
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
        if (driver == null) {
            driver = new CdcAcmSerialDriver(device);
        }
        // closePort also releases the connection opened above.
        if (driver.getPorts().isEmpty()) {
            closePort();
            return false;
        }
        try {
            // Only the first port is used, at 38400 baud, 8 data bits, 1 stop bit and no parity.
            port = driver.getPorts().get(0);
            port.open(connection);
            port.setParameters(BAUDRATE, 8, 1, UsbSerialPort.PARITY_NONE);
        } catch (Exception e) {
            // This clears port, so a failed open is not taken for an open port by the check at the
            // top.
            closePort();
            return false;
        }
        return true;
    }

    @Override
    public int sendData(byte[] cmd) {
        // A null port (not initialised, or detached) throws inside the try and gives -1. On
        // success the full length is returned, because Ebox.comm compares the count with the
        // command length.
        try {
            port.write(cmd, WRITE_TIMEOUT);
        } catch (Exception e) {
            return -1;
        }
        return cmd.length;
    }

    @Override
    public int recvData(byte[] readBuffer) {
        try {
            // Waits up to READ_TIMEOUT ms. A count of 0 lets Ebox.comm keep polling until its own
            // deadline.
            return port.read(readBuffer, READ_TIMEOUT);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Synchronized with init, so the receiver's detach handling cannot clear the port while init
     * is opening it. Close errors are ignored because the fields are cleared either way.
     */
    private synchronized void closePort() {
        try {
            if (port != null) port.close();
        } catch (Exception ignored) {
        }
        port = null;
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    @Override
    public void stop() {
        closePort();
        // unregisterReceiver throws if the receiver is already unregistered, e.g. on a second
        // stop; that exception is ignored.
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
    }

    public interface UsbListener {
        /**
         * Receives one of the EVENT_ strings. A permission event does not say whether permission
         * was granted, so init has to be called again to find out.
         */
        void onUsbEvent(String event);
    }
}
