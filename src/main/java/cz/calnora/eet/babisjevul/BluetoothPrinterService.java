/*
 * Runs as a foreground service that keeps a Bluetooth serial connection to a printer and is driven
 * by START, STOP and PRINT intents. START shows the notification and calls connect, which replaces
 * any previous BtThread with a new one. That thread loops: it opens an RFCOMM socket, reads until
 * the link drops, and tries again no more often than every two seconds. Every state change goes
 * through setState, which updates the notification text and icon and beeps on connection. PRINT
 * hands data to write only while connected, and STOP ends the service, whose onDestroy closes the
 * connection.
 */
package cz.calnora.eet.babisjevul;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

//tento service se už nepoužívá
@Deprecated
public class BluetoothPrinterService extends Service {

    private static final String TAG = "BluetoothPrinterService";

    /**
     * Status handlera pro připojení k BT
     */
    static final String[] STATE_NAME = new String[5];
    /**
     * These five values index STATE_NAME, which onCreate fills with their display texts. The array
     * is static and shared by all instances, so setState must only be given values 0 to 4.
     */
    static final int STATE_OFF = 0;             //neinicializovany
    static final int STATE_BT_OFF = 1;          //neni zapnuty bluetooth
    static final int STATE_DISCONNECTED = 2;    //není připojen
    static final int STATE_CONNECTING = 3;      //probiha vyhledavani a prubeh pripojovani
    static final int STATE_CONNECTED = 4;       //je připojen

    // SPP (Serial Port Profile) UUID
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Null when the device has no Bluetooth. In that case START is ignored and onDestroy skips
     * disconnect.
     */
    private BluetoothAdapter adapter;   // Local Bluetooth adapter
    private BtThread btThread;          // Thread pro komunikaci s připojeným BT zařízením
    /**
     * Starts at -2, outside the state range, so it is not STATE_OFF and the first setState call
     * goes through.
     */
    private int mState = -2;            // Stav komunikačního vlákna
    /**
     * The same ID is used for startForeground and for every update, so each update replaces the
     * service's notification instead of adding a new one.
     */
    private static final int NOTIFICATION_ID = 1100;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Binding is not supported; the service is used only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get local Bluetooth adapter
        adapter = BluetoothAdapter.getDefaultAdapter();

        STATE_NAME[STATE_OFF] = "OFF";
        STATE_NAME[STATE_BT_OFF] = getString(R.string.BT_IS_OFF);
        STATE_NAME[STATE_DISCONNECTED] = getString(R.string.PRINTER_IS_DISCONNECTED);
        STATE_NAME[STATE_CONNECTING] = getString(R.string.SEARCHING_);
        STATE_NAME[STATE_CONNECTED] = getString(R.string.PRINTER_IS_CONNECTED);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()...");
        if (adapter != null) {
            disconnect();
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //START
        if (intent != null) {
            // START needs the printer's MAC address in the ADDRESS extra. The service goes to the
            // foreground before connecting, so the notification builder exists when the thread
            // reports its first state.
            if ("START".equals(intent.getAction()) && adapter != null) {
                Log.d(TAG, "BT START");
                String address = intent.getStringExtra("ADDRESS");

                startForegroundService();

                connect(address);

            } else if ("STOP".equals(intent.getAction())) {
                //STOP
                Log.d(TAG, "BT STOP");
                // stopSelf leads to onDestroy, which closes the connection.
                stopForeground(true);
                stopSelf();

            } else if ("PRINT".equals(intent.getAction())) {
                // Print data that arrives while the printer is not connected is dropped without
                // notice.
                if (mState == STATE_CONNECTED) {
                    byte[] bytes = intent.getByteArrayExtra("DATA");
                    if (bytes != null) {
                        write(bytes);
                    }
                }

            }
        }


        // A sticky restart can deliver a null intent, which the null check above ignores.
        return START_STICKY;
    }

    private void startForegroundService() {
        Log.d(TAG, "Start foreground service.");

        Intent intent = new Intent(this, ActivityMain.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Newer Android versions require a mutability flag, and FLAG_UPDATE_CURRENT reuses an
        // existing pending intent with this intent's extras.
        int intentFlag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, 0, intent, intentFlag);

        notificationBuilder = new NotificationCompat
                .Builder(this, "eet_channel_bt_printer")
                .setContentIntent(notificationPendingIntent)
                .setSmallIcon(R.mipmap.printer_error)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_ekasa))
                .setContentTitle(getString(R.string.Bluetooth_printer))
                .setVibrate(new long[]{0L})
                .setDefaults(0)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);

        // From Android 8 on, the channel must exist before the notification is posted. It is
        // created with lights, vibration and sound off, while the builder's zero vibration and
        // zero defaults keep older versions quiet as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel("eet_channel_bt_printer", "Bluetooth Printer Notification", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);
            serviceChannel.setSound(null, null);
            manager.createNotificationChannel(serviceChannel);
        }

        Notification notification = notificationBuilder.build();
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * notificationBuilder is set only in startForegroundService, so this may only run after a
     * START has been handled.
     */
    private void updateNotification(String text, int icon) {
        notificationBuilder.setContentText(text);
        notificationBuilder.setSmallIcon(icon);

        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.notify(NOTIFICATION_ID, notificationBuilder.build());

    }

    /**
     * Synchronized because BtThread calls it. Once mState is STATE_OFF, no later call changes it
     * or the notification. Every call that leaves the state connected also beeps, including a
     * repeated STATE_CONNECTED.
     */
    private synchronized void setState(int state) {
        int prevState = mState;
        Log.d(TAG, "setState() " + prevState + " -> " + state + "(" + STATE_NAME[state] + ")");
        if (mState != STATE_OFF) {
            mState = state;
            String text = STATE_NAME[state];
            int icon = state == STATE_CONNECTED ? R.mipmap.ic_print_white_24dp : R.mipmap.printer_error;
            updateNotification(text, icon);
            System.out.println("    *** BLUETOOTH STATE = " + mState + " (" + STATE_NAME[state] + ") ***");
        }
        if (mState == STATE_CONNECTED) {
            beep();
        }
    }

    /**
     * Výzva k připojení k zadanému tiskárnovému zařízení
     */
    public synchronized void connect(String deviceAddress) {
        // Valid BT deviceAddress
        if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            // An invalid or missing address returns without changing the state or the running
            // thread.
            return;
        }

        BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);

        // Start the thread to connect with the given device
        disconnect();
        // The old thread is stopped before the new one starts, so only one thread owns a socket at
        // a time.
        btThread = new BtThread(device);
        btThread.start();
    }

    /**
     * Výzva k ukončení komunikačního vlákna
     */
    public synchronized void disconnect() {
        // isStopping is set before the streams close, so the read error this causes is not
        // reported as a disconnect and both loops of the thread end.
        if (btThread != null) {
            btThread.isStopping = true;
            btThread.cancel();
            btThread = null;
        }
    }

    /**
     * Výzva k odeslání dat na připojené zařízení
     */
    public void write(byte[] out) {
        // Synchronize a copy of the BtThread
        BtThread r;
        // Only reading the thread reference is locked. The write itself runs outside the lock, so
        // a slow write does not block connect, disconnect or setState.
        synchronized (this) {
            r = btThread;
        }
        // Perform the write unsynchronized
        r.write(out);
    }

    //Obsluhu této metody si subclass může přegenerovat podle potřeby
    public void onRead(byte[] data, int data_length) {
    }

    //Pouze pro developera - pomocný debug výstup
    private String toDump(byte[] data, int data_length) {
        // Bytes below 0x20 appear as bracketed hex and all others as characters, so 0x1B 0x40 0x41
        // gives "3 bytes: [1B]@A". A length of -1 at end of stream prints "-1 bytes: " with
        // nothing after it.
        StringBuilder sb = new StringBuilder();
        sb.append(data_length).append(" bytes: ");
        for (int i = 0; i < data_length; i++) {
            int b = data[i] & 0x0ff;
            sb.append(String.format(b < 0x20 ? "[%02X]" : "%c", b));
        }
        return sb.toString();
    }

    /**
     * Any failure to play the tone is ignored, so it cannot break the state update that called it.
     */
    private void beep() {
        try {
            int duration = 200;
            ToneGenerator beeper = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            beeper.startTone(93, duration);
        } catch (Exception ignored) {
        }
    }


    /**
     * Vlákno, které běží při připojení k tiskárnovému zařízení.<br/>
     * Zajišťuje odesílání a příjem dat.
     */
    private class BtThread extends Thread {
        /**
         * The socket and streams are assigned in doWork on this thread, but cancel closes them
         * from another thread.
         */
        private final BluetoothDevice device;
        private InputStream inStream;
        private OutputStream outStream;
        private BluetoothSocket socket;
        /**
         * Volatile because disconnect sets it from another thread while both loops here poll it.
         */
        private volatile boolean isStopping = false;

        BtThread(BluetoothDevice device) {
            this.device = device;
        }

        /**
         * Samotně běžící vlákno
         */
        public void run() {
            // Each pass of the loop is one connection attempt and, if that succeeds, one reading
            // session. A pass shorter than 2000 ms is padded out, so a failure after 500 ms waits
            // 1500 ms before the next try.
            Log.i(TAG, "BtThread startuje...");

            setName("BtThread");
            while (!Thread.currentThread().isInterrupted() && !isStopping) {
                long t1 = System.currentTimeMillis();
                doWork();
                long t2 = System.currentTimeMillis();
                if ((!isStopping) && (t2 - t1 < 2000)) {
                    try {
                        Thread.sleep(2000 - (t2 - t1));
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        private void doWork() {
            // Reports CONNECTING at the start of every attempt, including each retry.
            setState(STATE_CONNECTING);
            // Get a BluetoothSocket for a connection with the
            // given BluetoothDevice
            try {
                // 1. navázat spojení zadaným zařízením
                socket = device.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (Exception ex) {
                // If the socket cannot be created, the state stays at CONNECTING and the outer
                // loop retries.
                Log.i(TAG, "create() failed", ex);
                return;
            }

            // A null socket is shown to the user as Bluetooth being off.
            if (socket == null) {
                setState(STATE_BT_OFF);
                return;
            }

            // Cancel discovery because it will slow down a connection
            adapter.cancelDiscovery();

            // connect blocks until it succeeds or fails. A failure caused by disconnect closing
            // the socket is not reported, because isStopping is already set.
            try {
                // 2. připojit se
                socket.connect();
            } catch (IOException e) {
                // Close the socket
                if (!isStopping) {
                    setState(STATE_DISCONNECTED);
                }
                try {
                    socket.close();
                } catch (IOException e2) {
                    Log.i(TAG, "    unable to close() socket during connection failure.", e2);
                }
                return;
            }

            // Connected is reported before the streams are obtained.
            setState(STATE_CONNECTED);

            try {
                inStream = socket.getInputStream();
                outStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "    stream not created", e);
                return;
            }

            // Keep listening to the InputStream while connected
            while (!isStopping) {
                // An IOException after a stop request is swallowed, and the loop then ends on the
                // isStopping check.
                try {
                    // try to read after timeout or buffer filled
                    byte[] buffer = new byte[2048];
                    // nRead can be -1 at end of stream, and that value is passed unchanged to the
                    // log and to onRead.
                    int nRead = inStream.read(buffer);
                    Log.i(TAG, "    reading: " + toDump(buffer, nRead));
                    onRead(buffer, nRead);

                } catch (IOException e) {
                    if (!isStopping) {
                        setState(STATE_DISCONNECTED);
                        try {
                            socket.close();
                        } catch (IOException e2) {
                            Log.i(TAG, "    unable to close() socket after read failure.", e2);
                        }
                        break;
                    }
                }
            }

        }

        /**
         * Runs on the caller's thread, not on BtThread. Any error, including a stream that is not
         * open yet, is logged and the rest of the data is dropped.
         */
        public void write(byte[] bytes) {
            try {
                Log.i(TAG, "    writing bytes: " + bytes.length);

                //po kouscich posle kratke casti dat...
                int cnt = 64;
                // Data goes out in 64-byte pieces, each one flushed, so 150 bytes are sent as 64,
                // 64 and 22.
                for (int n0 = 0; n0 < bytes.length; ) {
                    int n1 = n0 + cnt;
                    n1 = Math.min(n1, bytes.length);
                    outStream.write(bytes, n0, n1 - n0);
                    outStream.flush();
                    Thread.sleep(0);
                    n0 = n1;
                }
            } catch (Exception e) {
                Log.e(TAG, "    Exception during write", e);
            }

        }

        /**
         * Each close has its own try, so a failure, or a stream or socket that is still null
         * before a connection exists, does not skip the others. Closing the socket also unblocks a
         * pending connect or read.
         */
        public void cancel() {
            try {
                inStream.close();
            } catch (Exception e) {
                Log.i(TAG, "close() of inStream failed", e);
            }
            try {
                outStream.close();
            } catch (Exception e) {
                Log.i(TAG, "close() of outStream failed", e);
            }
            try {
                socket.close();
            } catch (Exception e) {
                Log.i(TAG, "close() of connect socket failed", e);
            }
        }
    }

}
