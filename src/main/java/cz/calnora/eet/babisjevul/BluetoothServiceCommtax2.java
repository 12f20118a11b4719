/*
 * Runs a foreground Android service that keeps a Bluetooth RFCOMM link to the address from a START
 * intent, retrying at most every two seconds, and turns framed bytes it receives into receipts for
 * ActivityMain. onStartCommand handles START, STOP and SEND; START posts the notification, then
 * connect replaces any running BtThread. BtThread repeats doWork, which reports progress through
 * setState (notification text and icon, plus a beep on connect) and passes each read chunk to
 * onRead on the same thread. onRead assembles a frame in the shared data and len fields and calls
 * processData when an ETX follows a NUL within 5000 ms.
 */
package cz.calnora.eet.babisjevul;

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
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothServiceCommtax2 extends Service {
    private static final String TAG = "BluetoothServiceCommtax";

    /**
     * These values index STATE_NAME, so a new state needs a matching entry and a larger array, or
     * setState throws ArrayIndexOutOfBoundsException.
     */
    static final int STATE_OFF = 0;
    static final int STATE_BT_OFF = 1;
    static final int STATE_DISCONNECTED = 2;
    static final int STATE_CONNECTING = 3;
    static final int STATE_CONNECTED = 4;

    static final String[] STATE_NAME = new String[5]; static {
        STATE_NAME[STATE_OFF]              = "OFF";
        STATE_NAME[STATE_BT_OFF]           = "Bluetooth je vypnuté.";
        STATE_NAME[STATE_DISCONNECTED]     = "Taxameter je odpojený.";
        STATE_NAME[STATE_CONNECTING]       = "Hledá se Taxameter...";
        STATE_NAME[STATE_CONNECTED]        = "Taxameter je připojený.";
    }

    private BluetoothAdapter adapter;
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord on every connection attempt.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Starts at -2, outside the STATE_ constants, so the first setState logs -2 as the previous
     * state; setState applies changes unless mState equals STATE_OFF.
     */
    private int mState = -2;

    /**
     * Used by both startForeground and updateNotification, so each state change replaces the
     * foreground notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 1000;

    private BtThread btThread;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Frame buffer of 10240 bytes; len counts bytes stored since the last SOH or STX. Both persist
     * across read() calls, so a frame split over several chunks is joined.
     */
    private byte[] data = new byte[1024*10];
    private int len = 0;
    /**
     * Time of the last NUL byte, 0 when none is pending; an ETX leads to processing only within
     * 5000 ms of it.
     */
    private long printTime = 0;

    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running with the screen off so reading and
        // reconnecting continue; it has no timeout and is held until onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ekasaBtService:LOCK");
        wakeLock.acquire();
        // Null on a device without Bluetooth, in which case START is ignored and onDestroy skips
        // disconnect.
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // If you do want to recieve onRebind() callbacks, return true.
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()...");
        if (adapter != null) {
            disconnect();
        }
        wakeLock.release();
    }

    @Override
    public IBinder onBind(Intent i) {
        // Returning null means clients cannot bind; the service is driven only through
        // onStartCommand intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int userId) {
        // START_STICKY lets the system restart the service with a null intent after killing it;
        // such a restart does nothing and does not reconnect.
        if (intent == null) return START_STICKY;
        if ("START".equals(intent.getAction()) && adapter != null) {
            Log.d(TAG, "BT START");
            String address = intent.getStringExtra("ADDRESS");
            // Must run before connect: BtThread calls setState at once, and updateNotification
            // uses notificationBuilder, which is created here.
            startForegroundService(address);
            // Each START stops the previous BtThread before creating a new one.
            connect(address);
        }
        else if ("STOP".equals(intent.getAction())) {
            Log.d(TAG, "BT STOP");
            // Removes the notification; stopSelf then leads to onDestroy, which stops BtThread and
            // releases the wake lock.
            stopForeground(true);
            stopSelf();
        }
        else if ("SEND".equals(intent.getAction())) {
            byte[] data = intent.getByteArrayExtra("DATA");
            if (data != null) {
                write(data);
            }
        }

        return START_STICKY;
    }

    private void startForegroundService(String address) {
        Log.d(TAG, "Start foreground service.");

        Intent notificationIntent = new Intent(this, ActivityMain.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions;
        // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and replaces its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String CHANNEL_ID = "ekasa_channel_bt_commtax2";
        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_warning_red)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_ekasa))
                .setContentTitle("Bluetooth Taxameter")
                .setVibrate(new long[] { 0 })
                .setDefaults(0);

        // Channels exist only from Android O, where the channel settings (no lights, vibration or
        // sound) apply; setVibrate and setDefaults(0) keep older versions quiet.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "CommTax2 Notification", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }

        startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Rebuilds from the shared builder, so title, icons and content intent set in
     * startForegroundService stay and only text and small icon change.
     */
    private void updateNotification(String text, int iconId) {
        notificationBuilder.setContentText(text);
        notificationBuilder.setSmallIcon(iconId);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Runs on BtThread and is synchronized with getState, connect and disconnect; state must be 0
     * to 4 because it indexes STATE_NAME.
     */
    private synchronized void setState(int state) {
        Log.d(TAG, "setState() " + mState + " -> " + state + "(" + STATE_NAME[state] + ")");
        if (mState != STATE_OFF) {
            mState = state;
            updateNotification(STATE_NAME[state], state == STATE_CONNECTED ? R.mipmap.ic_local_taxi_green : R.mipmap.ic_warning_red);
            System.out.println("    *** BLUETOOTH STATE = " + mState + " (" + STATE_NAME[state] + ") ***");
        }

        // poradna pipnutie kedze sa zmenil stav z disconnected => connected
        if (mState == STATE_CONNECTED) {
            // Sounds once per successful connection, because doWork calls
            // setState(STATE_CONNECTED) once before entering its read loop.
            this.beep();
        }
    }

    public synchronized void connect(String address) {
        // checkBluetoothAddress rejects null and malformed strings, so a START without a valid
        // ADDRESS leaves any current thread running.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // The old thread is flagged and its streams closed before the replacement starts; it
        // leaves its own loop once it sees isStopping.
        disconnect();
        btThread = new BtThread(device);
        btThread.start();
    }

    public synchronized void disconnect() {
        if (btThread != null) {
            // Set before cancel so the IOException that closing causes inside connect() or read()
            // is not reported as STATE_DISCONNECTED and run does not retry.
            btThread.isStopping = true;
            btThread.cancel();
            btThread = null;
        }
    }

    public void write(byte[] out) {
        BtThread tmp;
        synchronized (this) {
            // Only the reference is read under the lock; the write happens outside it, so a slow
            // stream does not block connect or disconnect.
            tmp = btThread;
        }
        // Nothing is written when no thread exists; before a connection the thread's outStream is
        // null as well.
        if (tmp == null) return;
        tmp.write(out);
    }

    /**
     * One instance per connect call; each attempt replaces socket, and the streams are replaced
     * only after a successful connection.
     */
    private class BtThread extends Thread {
        private BluetoothSocket socket;
        private BluetoothDevice device;
        private InputStream inStream;
        private OutputStream outStream;
        /**
         * volatile because disconnect sets it from another thread while run and doWork poll it.
         */
        volatile boolean isStopping = false;

        BtThread(BluetoothDevice device) {
            this.device = device;
        }

        public void run() {
            Log.i(TAG, "ConnectThread startuje...");
            setName("BtThread");

            while (!Thread.currentThread().isInterrupted() && !isStopping) {
                // vykonam prácu a odmerím si čas
                long start = System.currentTimeMillis();
                doWork();
                long end = System.currentTimeMillis();

                // každé 2 sekundy skúsim znovu pripojiť
                if (!isStopping) {
                    // Attempts start no more often than every 2000 ms: a connect failing after 300
                    // ms sleeps 1700 ms, while a session that lasted minutes reconnects at once.
                    long delay = end - start;
                    if (delay < 2000) {
                        try {
                            Thread.sleep(2000 - delay);
                        } catch (InterruptedException e) {
                            // sleep clears the interrupt flag when it throws, so the loop goes on;
                            // stopping relies on isStopping.
                            e.printStackTrace();
                        }
                    }
                }

            }
        }

        private void doWork() {
            // Set on every attempt, so while the device is unreachable the notification alternates
            // between connecting and disconnected.
            setState(STATE_CONNECTING);
            try {
                this.socket = device.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (Exception e) {
                Log.i(TAG, "create() failed", e);
                // No state change here; run retries after the delay.
                return;
            }

            if (this.socket == null) {
                setState(STATE_BT_OFF);
                return;
            }

            // Discovery slows down a connection, so it is cancelled before connect().
            adapter.cancelDiscovery();

            try {
                // Blocks until connected or failed; disconnect aborts it by closing the socket
                // through cancel.
                this.socket.connect();
            } catch (IOException e) {
                if (!isStopping) {
                    setState(STATE_DISCONNECTED);
                }
                try {
                    this.socket.close();
                } catch (IOException e2) {
                    Log.i(TAG, "    unable to close() socket during connection failure.", e2);
                }
                return;
            }

            // Reported before the streams exist, so a SEND arriving in between is dropped by the
            // null check in write.
            setState(STATE_CONNECTED);

            try {
                inStream = this.socket.getInputStream();
                outStream = this.socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "    stream not created", e);
                return;
            }

            // Each read blocks until data arrives, and the chunk is parsed by onRead on this same
            // thread, including the ACK reply it writes.
            while (!isStopping) {
                try {
                    byte[] buffer = new byte[2048];
                    int bytes = inStream.read(buffer);
                    Log.i(TAG, "    reading: " + toDump(buffer, bytes));
                    onRead(buffer, bytes);
                } catch (IOException e) {
                    if (!isStopping) {
                        setState(STATE_DISCONNECTED);
                    }
                    try {
                        // Only the socket is closed here; the loop ends, doWork returns and run
                        // schedules the next attempt.
                        this.socket.close();
                    } catch (IOException e2) {
                        Log.i(TAG, "    unable to close() socket after read failure.", e2);
                    }
                    break;
                }
            }
        }

        public void write(byte[] buffer) {
            try {
                // Null until this thread's first successful connection.
                if (outStream == null) return;
                Log.i(TAG, "    writing: " + toDump(buffer, buffer.length));
                // Bytes are written one at a time and flushed once; an IOException stops
                // mid-buffer and is only logged, so callers get no failure signal.
                for (int i = 0; i < buffer.length; i++) {
                    outStream.write(buffer[i]);
                }
                outStream.flush();
            } catch (IOException e) {
                Log.e(TAG, "    Exception during write", e);
            }
        }

        public void cancel() {
            // Each close has its own catch, so a stream still null before any connection, or a
            // failing close, does not skip the rest; closing the socket also aborts a blocking
            // connect() or read().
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

    /**
     * Bytes of 32 and above appear as characters and control bytes as bracketed hex, e.g. {0x02,
     * 'A', 0x03} gives "3 bytes: [02]A[03]".
     */
    private String toDump(byte[] byteBuffer, int bytes) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(bytes).append(" bytes: ");
        for (int i = 0; i < bytes; i++) {
            int c = 255 & byteBuffer[i];
            if (c >= 32) {
                buffer.append(String.format("%c", c));
            } else {
                buffer.append(String.format("[%02X]", c));
            }
        }
        return buffer.toString();
    }

    private void beep() {
        // A new ToneGenerator on the alarm stream at volume 100 is made for each beep; the tone
        // lasts 200 ms.
        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
        toneGenerator.startTone(93, 200);
    }

    /**
     * synchronized so callers on other threads see the value that setState wrote on BtThread.
     */
    public synchronized int getState() {
        return mState;
    }

    /**
     * Runs on BtThread. For NUL, STX, '1', '2' in one chunk and '3', ETX in the next, len ends at
     * 3 holding "123", ACK 0x06 is sent back and processData runs because the NUL came less than
     * 5000 ms earlier.
     */
    public void onRead(byte[] buffer, int bytes) {
        for (int i = 0; i < bytes; i++) {
            int c = buffer[i] & 0xFF;
            switch (c) {
                case 0x00: // NUL
                    printTime = System.currentTimeMillis();
                    break;
                case 0x01: // SOH
                    len = 0;
                    break;
                case 0x02: // STX
                    len = 0;
                    break;
                case 0x03: // ETX
                    // The ACK is sent for every ETX, even when the frame is not processed.
                    write(new byte[] {0x06});
                    if (System.currentTimeMillis() - printTime < 5000) {
                        Receipt receipt = processData();
                        if (receipt != null) {
                            // Clearing printTime puts a later ETX without a fresh NUL outside the
                            // 5000 ms window; after a failed parse printTime stays, so a further
                            // ETX within the window processes the buffer again.
                            printTime = 0;
                        }
                    }
                    break;
                case 0x04: // EOT
                case 0x06: // ACK
                case 0x15: // NAK
                    break;
                default:
                    // Bytes past 10240 are dropped without any signal, so len never exceeds
                    // data.length.
                    if (len < data.length) {
                        data[len++] = buffer[i];
                    }
                    break;
            }
        }
    }

    /**
     * A fresh CommTax2 per frame, given the default VAT from Configuration, parses the first len
     * bytes of data; any exception is printed and yields null, so onRead keeps printTime.
     */
    private Receipt processData() {
        Receipt receipt = null;
        try {
            CommTax2 commtax = new CommTax2();
            commtax.setVat(Configuration.getDefaultVat(this));
            receipt = commtax.processData(data, len);
            if (receipt != null) {
                beep();
                Intent i = new Intent(this, ActivityMain.class);
                i.setAction("ACTION_PROCESS_RECEIPT");
                // Items are passed as the string from DataHelper.getItemsAsJsonString, with the
                // receipt comment alongside.
                i.putExtra("items", DataHelper.getItemsAsJsonString(receipt.getItems()));
                i.putExtra("comment", receipt.getComment());
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service
                // context.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.getApplicationContext().startActivity(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return receipt;
    }
}
