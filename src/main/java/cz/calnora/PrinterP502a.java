/*
 * Prints receipt jobs on a point-of-sale printer through the net.posprinter library, using one
 * shared instance whose connection opens on demand and closes itself after 30 idle seconds.
 * printObjects and printData store a pending job in objects or data. If not connected, they start
 * a connection, and status 1 from the listener calls print(), which sends the job, clears it and
 * restarts the auto-close thread. The static lastPrintTime lets initNoryox queue a single reset
 * command ahead of any job and keeps a three-second gap after it. bitmpapToData reuses the printer
 * command builder with a connection that only collects bytes in memory.
 */
package cz.calnora;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.posprinter.IConnectListener;
import net.posprinter.IDeviceConnection;
import net.posprinter.IPOSListener;
import net.posprinter.POSConnect;
import net.posprinter.POSPrinter;
import net.posprinter.posprinterface.IDataCallback;
import net.posprinter.posprinterface.IStatusCallback;

public class PrinterP502a {
    /**
     * Replaced by each initAndPrint call; print() and the auto-close thread always use the latest
     * one.
     */
    IDeviceConnection conn;
    POSPrinter printer;
    /**
     * These hold the pending job: printObjects clears data and printData clears objects, so at
     * most one kind is pending, and print() sets the one it sent back to null.
     */
    List<Object> objects;
    byte[] data;
    /**
     * Set true on connect status 1, and false on status 4, in close() and when the auto-close
     * thread shuts the connection.
     */
    boolean isConnected = false;

    private static final int SECONDS_TO_CLOSE = 30;

    private Thread autocloseThread;

    private static PrinterP502a instance;

    private PrinterP502a(){}

    public static PrinterP502a getInstance() {
        if(instance == null)
            instance = new PrinterP502a();

        return instance;
    }

    /**
     * The device type is chosen from the port text: a comma gives type 4, a leading slash gives
     * type 1 (for example "/dev/ttyS1") and anything else gives type 2. connect() returns before
     * the link is up, so printing happens later from connectListener.
     */
    void initAndPrint(Context context, String printerPort){
        POSConnect.init(context);

        if(printerPort.contains(","))
            conn = POSConnect.createDevice(4);
        else if(printerPort.startsWith("/"))
            conn = POSConnect.createDevice(1);
        else
            conn = POSConnect.createDevice(2);

        conn.connect(printerPort, connectListener);
        printer = new POSPrinter(conn);
    }

    IConnectListener connectListener=new IConnectListener() {
        @Override
        public void onStatus(int status, String connInfo, String message) {
            switch (status){
                // Status 1 triggers the pending job: the jobs that came while connecting, in order.
                case 1:
                    isConnected = true;
                    print();
                    break;
                // Clearing the flag makes the next job reconnect through initAndPrint instead of
                // printing at once.
                case 4:
                    isConnected = false;
                    break;
            }
        }
    };

    /**
     * Zero means the init command was never sent, -2 that print() is to send it, a positive
     * value is when it was sent, and -1 means the post-init delay has been used.
     */
    static long lastPrintTime;

    /**
     * Being synchronized, this cannot run while a public call is replacing the pending job, and a
     * public call cannot replace the job while it is being sent.
     */
    private synchronized void print() {
        try {
            if (lastPrintTime == -2) {
                conn.sendData(new byte[]{(byte)0x1B, '@'});
                lastPrintTime = System.currentTimeMillis();
            }
            // A job is printed once: a later connect callback finds none and only restarts the
            // auto-close.
            if (data == null && objects == null) {
                stopCloseTimer();
                startCloseTimer();
                return;
            }

            // keep at least 3 seconds between the init command and the next print
            if(lastPrintTime > 0) {
                long difference = System.currentTimeMillis() - lastPrintTime;
                lastPrintTime = -1;
                if (difference >= 0 && difference < 3000)
                    Thread.sleep(3000 - difference);
            }

            // The auto-close thread is stopped before sending so it cannot close the connection
            // during a long job.
            stopCloseTimer();

            // Raw bytes go out unchanged and take precedence over objects.
            if (data != null) {
                conn.sendData(data);
                data = null;
                startCloseTimer();
                return;
            }

            // Every object starts with initializePrinter and ends with a half cut, so each bitmap,
            // QR code or text prints as its own slip; any element that is not a Bitmap is cast to
            // String.
            for (Object obj : objects) {
                if (obj instanceof Bitmap) {
                    Bitmap bitmap = (Bitmap) obj;
                    printer.initializePrinter()
                            .printBitmap(bitmap, 1, bitmap.getWidth())
                            .feedLine()
                            .cutHalfAndFeed(1);
                } else if(((String)obj).startsWith("QR: ")) {
                    String str = ((String) obj).substring(4).replace("\n", "");
                    printer.initializePrinter()
                            .printQRCode(str)
                            .feedLine()
                            .cutHalfAndFeed(1);
                } else {
                    // Text is encoded as IBM852 bytes and sent after selectCodePage(18).
                    byte[] b = ((String)obj).getBytes("IBM852");
                    printer.initializePrinter()
                            .selectCodePage(18)
                            .sendData(b)
                            .cutHalfAndFeed(1);
                }
            }

            objects = null;
            startCloseTimer();
        } catch (Exception e) {
            // On failure the auto-close timer is restarted, so the connection still closes after
            // 30 seconds.
            e.printStackTrace();
            stopCloseTimer();
            startCloseTimer();
        }
    }

    /**
     * Jobs merge only while waiting for the connection: with [a, b] pending and no connection, a
     * call with [c] leaves [a, b, c]. Once connected, the new list replaces the old one and
     * print() runs at once on the caller's thread, including any sleep after the reset.
     */
    public synchronized void printObjects(Context context, String printerPort, List<Object> objects) {
        // A job that comes while an earlier one waits for the connection is printed after it.
        if (!isConnected && this.objects != null) {
            List<Object> jobs = new ArrayList<>(this.objects);
            jobs.addAll(objects);
            objects = jobs;
        }
        this.objects = objects;
        this.data = null;

        if(isConnected)
            print();
        else
            initAndPrint(context, printerPort);
    }

    /**
     * Any pending object job is dropped. Waiting byte jobs are concatenated, so 10 pending bytes
     * plus 5 new ones are sent as 15 bytes in one write.
     */
    public void printData(Context context, String printerPort, byte[] data) {
        synchronized (this) {
            objects = null;
            // A job that comes while an earlier one waits for the connection is printed after it.
            if (!isConnected && this.data != null) {
                ByteArrayOutputStream jobs = new ByteArrayOutputStream();
                jobs.write(this.data, 0, this.data.length);
                jobs.write(data, 0, data.length);
                data = jobs.toByteArray();
            }
            this.data = data;

            if (isConnected)
                print();
            else
                initAndPrint(context, printerPort);
        }
    }

    public void close() {
        if(conn != null) {
            conn.close();
            // The timer is stopped before isConnected is cleared, because stopCloseTimer
            // interrupts only while the flag is true.
            stopCloseTimer();
            isConnected = false;
        }
    }

    /**
     * The output buffer os is replaced on each call, and connEmpty writes every command byte into
     * it, so the result holds only the bitmap commands and no printer connection is involved.
     */
    public byte[] bitmpapToData(Bitmap bitmap) {
        POSPrinter printer = new POSPrinter(connEmpty);

        os = new ByteArrayOutputStream();

        printer.printBitmap(bitmap, 1, bitmap.getWidth());

        return os.toByteArray();
    }

    /**
     * Only the two sendData methods do anything; every other member does nothing and returns
     * false, zero, null or an empty array.
     */
    IDeviceConnection connEmpty = new IDeviceConnection() {
        @Override
        public void sendData(byte[] data) {
            try {
                os.write(data);
            } catch(IOException io) {
                throw new RuntimeException(io);
            }
        }

        @Override
        public void sendData(List<byte[]> data) {
            try {
                for(byte[] buf : data)
                    os.write(buf);
            } catch(IOException io) {
                throw new RuntimeException(io);
            }
        }

        @Override
        public void readData(IDataCallback readCallback) {

        }

        @Override
        public void readData(int expectedByteNum, IDataCallback readCallback) {

        }

        @Override
        public void startReadLoop(IDataCallback readCallback) {

        }

        @Override
        public byte[] readSync(int expectedByteNum) {
            return new byte[0];
        }

        @Override
        public void close() {

        }

        @Override
        public void closeSync() {

        }

        @Override
        public void connect(String connectInfo, IConnectListener connectListener) {

        }

        @Override
        public boolean connectSync(String connectInfo, IConnectListener connectListener) {
            return false;
        }

        @Override
        public void connect(String connectInfo, IPOSListener posListener) {

        }

        @Override
        public boolean connectSync(String connectInfo, IPOSListener posListener) {
            return false;
        }

        @Override
        public boolean isConnect() {
            return false;
        }

        @Override
        public void isConnect(byte[] data, IStatusCallback isConnCallback) {

        }

        @Override
        public void setConnectInfo(String connInfo) {

        }

        @Override
        public String getConnectInfo() {
            return null;
        }

        @Override
        public int getConnectType() {
            return 0;
        }

        @Override
        public void setSendCallback(IStatusCallback sendCallback) {

        }

        @Override
        public int sendSync(byte[] data) {
            return 0;
        }
    };

    private ByteArrayOutputStream os;

    private void startCloseTimer() {
        // The thread sleeps in 30 one-second steps. An interrupt ends the sleep with an exception
        // that the empty catch swallows, so the thread exits without closing the connection.
        autocloseThread = new Thread(() -> {
            try {
                for(int i = 0; i < SECONDS_TO_CLOSE; i++)
                    Thread.sleep(1000);

                conn.close();
                isConnected = false;
            } catch (Exception e) {}
        });

        autocloseThread.start();
    }

    /**
     * Interrupts only the most recent timer thread, and only while connected.
     */
    private void stopCloseTimer() {
        if(isConnected && autocloseThread != null)
            autocloseThread.interrupt();
    }

    public synchronized void initNoryox(Context context, String printerPort) {
        if(lastPrintTime == 0) {
            // ESC @ resets the printer; print() sends it on the connection, ahead of any job, and
            // notes the time. It is sent once per process because lastPrintTime then stops being
            // zero.
            lastPrintTime = -2;
            // When already connected, print() sends the reset at once; with no job pending, it
            // then only restarts the auto-close.
            if (isConnected)
                print();
            else
                initAndPrint(context, printerPort);
        }
    }
}
