package sk.meldelor.qrpay_lib;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * USB serial link to the device matched by vendor and product ID. Text sent while the port is
 * closed is queued and written once the port opens.
 */
public class HemiSerial {
    public static final int HEMI_VID = 0x303a;
    public static final int HEMI_PID = 0x4001;

    private static final int BAUDRATE = 115200;
    /**
     * Timeout of each port write, in milliseconds.
     */
    private static final int WRITE_TIMEOUT = 1000;

    private final Context appContext;
    private final UsbManager usbManager;
    private UsbSerialPort port;
    private UsbDeviceConnection connection;

    // prevent multiple requests
    private volatile boolean connectingOrRequested = false;

    // Background thread executor for writes
    private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

    // Pending text queue
    private final Queue<byte[]> pendingQueue = new ConcurrentLinkedQueue<>();

    // Use this for broadcast
    public final String ACTION_USB_PERMISSION;

    private UsbDevice device;

    // Constructor accepts a Context and stores the application context
    public HemiSerial(Context context) {
        this.appContext = context.getApplicationContext();
        this.usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        // The action is prefixed with the package name so it stays distinct per app. The host must
        // register a receiver for it and pass the intent to onPermissionResult.
        ACTION_USB_PERMISSION = appContext.getPackageName() + ".USB_PERMISSION";

    }

    // Scan connected USB devices for our HEMI device
    public UsbDevice findDevice() {
        // Returns the first matching device, or null if none is attached.
        for (Map.Entry<String, UsbDevice> entry : usbManager.getDeviceList().entrySet()) {
            UsbDevice dev = entry.getValue();
            if (dev.getVendorId() == HEMI_VID &&  dev.getProductId() == HEMI_PID) {
                return dev;
            }
        }
        return null;
    }

    // Called to initiate connection; if permission not granted, request it
    public synchronized void connectOrRequestPermission() {
        if (isOpen()) return;  // already connected

        device = findDevice();
        if (device == null) return;

        if (usbManager.hasPermission(device)) {
            // Permission is already held, so no request is pending.
            connectingOrRequested = false;
            openSerial(device);
        } else {
            // Stops repeated calls from stacking permission dialogs until onPermissionResult
            // clears the flag.
            if (connectingOrRequested) return; // already requested
            connectingOrRequested = true;
            Intent intent = new Intent(ACTION_USB_PERMISSION);
            // Fixed request code 0 and a fixed action mean repeated requests reuse the same
            // PendingIntent.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            usbManager.requestPermission(device, permissionIntent);
        }
    }

    // Called when the ACTION_USB_PERMISSION broadcast is received
    public void onPermissionResult(Intent intent) {
        // Cleared on both grant and denial, so a later call can ask again.
        connectingOrRequested = false;
        // The permission PendingIntent is immutable, so the grant extra is never filled in.
        if (device == null || !usbManager.hasPermission(device)) return;
        openSerial(device);
    }

    // Open the serial port for the given device
    private synchronized void openSerial(UsbDevice device) {
        if (isOpen()) return;

        connection = usbManager.openDevice(device);
        if (connection == null) return;

        // Falls back to the CDC-ACM driver if the prober has no entry for this device.
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
        if (driver == null) {
            driver = new CdcAcmSerialDriver(device);
        }

        if (driver.getPorts().isEmpty()) {
            // Releases the connection opened above.
            close();
            return;
        }

        // Only the first port is used.
        port = driver.getPorts().get(0);
        try {
            port.open(connection);
            // Parameters are set before the queue is flushed, so queued data goes out with the
            // right line settings.
            port.setParameters(BAUDRATE, 8, 1, UsbSerialPort.PARITY_NONE);
            // flush pending commands
            flushPending();
        } catch (IOException e) {
            // The port and connection are released, so isOpen reports false and later text is
            // queued again.
            close();
        }
    }

    // Send text (non-blocking, queued if not connected)
    public void sendText(String text) {
        if (text == null) return;

        // Encoded as UTF-8 when called, so the queue holds bytes, not strings.
        byte[] data = text.getBytes(StandardCharsets.UTF_8);

        if (isOpen()) {
            writeAsync(data);
        } else {
            pendingQueue.add(data); // store in queue
        }
    }

    // Flush any queued commands after reconnect
    private void flushPending() {
        byte[] data;
        // Drains the queue in order onto the write thread, so queued text goes out before text
        // sent later.
        while ((data = pendingQueue.poll()) != null) {
            writeAsync(data);
        }
    }

    // clear any pending commands
    public void clearPending() {
        pendingQueue.clear();
    }

    // Internal async write
    private void writeAsync(byte[] data) {
        // A single worker thread keeps the writes in submission order.
        writeExecutor.execute(() -> {
            try {
                if (port != null) {
                    port.write(data, WRITE_TIMEOUT);
                } else {
                    pendingQueue.add(data); // queue if port got closed in meantime
                }
            } catch (Exception e) {
                // A failed write is only printed. Its data is not queued again.
                e.printStackTrace();
            }
        });
    }

    public boolean isOpen() {
        // Open only when both the port and the connection exist.
        return (port != null && connection != null);
    }

    /**
     * Can be called when nothing is open. The pending queue is kept, so queued text is sent after
     * the next open.
     */
    public void close() {
        try {
            if (port != null) port.close();
        } catch (IOException ignored) {}
        port = null;

        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
