/*
 * Keeps one shared Chdu, reached through getInstance, that talks to the CHDU through the
 * DeviceDriver held in the inherited driver field. setChduType, setUserDeviceDriver and
 * setupUsbDevice each pick a driver and pass it to open. open stops a different previous driver,
 * initializes the new one if asked, and queries the serial number, whose answer sets
 * isInitialized. USB events from UsbHost reopen the eBox or mark it as gone, and are then passed
 * on to the caller's listener. WormDriver and InternalDevice turn the eBox command stream into
 * card transactions or file operations.
 */
package sk.meldelor.ekasa.chdu;

import android.content.Context;

import com.dravozo.wormapi.WORM_ERROR;
import com.dravozo.wormapi.WormAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.SecureRandom;

/**
 * The CHDU of the register. The device is chosen by setChduType: 0 eBox (over USB, see
 * setupUsbDevice, or over the driver set by setUserDeviceDriver, e.g. a serial port),
 * 1 WORM Swissbit card, 9 internal storage in the app's files. All of them speak the eBox
 * protocol (see Ebox).
 */
public class Chdu extends Ebox {

    /**
     * setChduType opens a driver itself only for TYPE_SWISSBIT and TYPE_INTERNAL. For TYPE_EBOX
     * the driver comes from setupUsbDevice or setUserDeviceDriver.
     */
    public static final int TYPE_EBOX = 0;
    public static final int TYPE_SWISSBIT = 1;
    public static final int TYPE_INTERNAL = 9;

    private static Chdu instance;

    /**
     * Application context taken from setChduType or startUsb. setupUsbDevice needs it to start USB
     * by itself.
     */
    private Context context;
    private int chduType = TYPE_EBOX;
    private boolean initialized;
    private DeviceDriver userDeviceDriver;
    private UsbHost usbHost;
    private String usbDeviceId;
    private UsbHost.UsbListener listener;

    public static synchronized Chdu getInstance() {
        if (instance == null) {
            instance = new Chdu();
        }
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getChduType() {
        return chduType;
    }

    public DeviceDriver getUserDeviceDriver() {
        return userDeviceDriver;
    }

    public void setListener(UsbHost.UsbListener listener) {
        this.listener = listener;
    }

    /**
     * A device that answers its serial number counts as initialized; a serial port powered on
     * later becomes initialized at its first answer.
     */
    @Override
    public int getSerialNumber() {
        int serial = super.getSerialNumber();
        // -1 counts as no device, and any other answer marks the device ready. InternalDevice
        // always answers with a serial from 1 to Integer.MAX_VALUE - 1.
        initialized = serial != -1;
        return serial;
    }

    private void open(DeviceDriver deviceDriver, boolean init) {
        // Reopening the same driver, as the USB callback does, skips stop. stop would otherwise
        // drop usbHost.
        if (driver != null && driver != deviceDriver) {
            stop();
        }
        driver = deviceDriver;
        // The driver stays set even when init fails, but then no serial is asked for. With init
        // false, used for a caller's already opened driver, the query runs at once.
        if (init && !deviceDriver.init()) {
            initialized = false;
        } else {
            getSerialNumber();
        }
    }

    public synchronized void setChduType(int type, Context context) {
        this.context = context.getApplicationContext();
        // Stops unless both the old and the new type are eBox. For example, eBox to eBox keeps a
        // running USB or serial driver, while 1 to 1 closes the card and opens it again. Switching
        // to eBox from another type leaves no driver until one is set up.
        if (type != chduType || type != TYPE_EBOX) {
            stop();
        }
        chduType = type;
        if (type == TYPE_SWISSBIT) {
            open(new WormDriver(this.context), true);
        } else if (type == TYPE_INTERNAL) {
            open(new InternalDevice(new File(this.context.getFilesDir(), "chdu")), true);
        }
    }

    /**
     * Uses the given driver, already initialized, for the eBox, e.g. a serial port.
     */
    public synchronized void setUserDeviceDriver(DeviceDriver deviceDriver) {
        // stop also clears userDeviceDriver, so the new driver is stored after it.
        stop();
        chduType = TYPE_EBOX;
        userDeviceDriver = deviceDriver;
        open(deviceDriver, false);
    }

    /**
     * Starts watching USB devices; setupUsbDevice then picks the eBox among them.
     */
    public synchronized void startUsb(Context context, UsbHost.UsbListener listener) {
        this.context = context.getApplicationContext();
        if (listener != null) {
            this.listener = listener;
        }
        if (usbHost == null) {
            usbHost = new UsbHost(this.context, new UsbHost.UsbListener() {
                @Override
                public void onUsbEvent(String event) {
                    // The state change runs under the Chdu lock, so it cannot interleave with
                    // setupUsbDevice or stop. The outside listener is called after the lock is
                    // released.
                    synchronized (Chdu.this) {
                        if (driver == usbHost) {
                            if (UsbHost.EVENT_DETACHED.equals(event)) {
                                initialized = false;
                            } else {
                                // Any event other than EVENT_DETACHED reopens the eBox with init.
                                // Since driver already equals usbHost, open does not stop it
                                // first.
                                open(usbHost, true);
                            }
                        }
                    }
                    if (Chdu.this.listener != null) {
                        Chdu.this.listener.onUsbEvent(event);
                    }
                }
            });
        }
        // Applies a device id that was given before USB started.
        if (usbDeviceId != null) {
            setupUsbDevice(usbDeviceId);
        }
    }

    /**
     * @param deviceId vendor and product id of the eBox as "vvvv:pppp"
     */
    public synchronized void setupUsbDevice(String deviceId) {
        usbDeviceId = deviceId;
        // Without a UsbHost, startUsb is run with the stored context, and it calls back here
        // because usbDeviceId is now set. With no context from an earlier call, the id waits for
        // startUsb.
        if (usbHost == null) {
            if (context == null) {
                return;
            }
            startUsb(context, null);
            return;
        }
        chduType = TYPE_EBOX;
        usbHost.setDeviceId(deviceId);
        open(usbHost, true);
    }

    public synchronized void stop() {
        if (driver != null) {
            driver.stop();
        }
        // Drops the stopped USB host, so the next startUsb builds a new one.
        if (driver == usbHost) {
            usbHost = null;
        }
        driver = null;
        userDeviceDriver = null;
        initialized = false;
    }

    /**
     * eBox on a WORM Swissbit card: each command is one card transaction whose response is the
     * reply.
     */
    private static class WormDriver extends DeviceDriver {
        private final Context context;
        private WormAccess worm;
        private byte[] response = new byte[0];

        WormDriver(Context context) {
            this.context = context;
        }

        @Override
        public boolean init() {
            try {
                worm = new WormAccess();
                return worm.init(context) == 0;
            } catch (Throwable e) { // the card's native library is missing
                worm = null;
                return false;
            }
        }

        @Override
        public int sendData(byte[] cmd) {
            // Room for up to 512 reply units. size goes in as the buffer length and comes back as
            // the reply length. Each unit keeps only its low 8 bits when cast to byte below.
            short[] buf = new short[512];
            int[] size = {buf.length};
            if (worm == null || worm.DataTransact(cmd, cmd.length, buf, size, null, 0) != WORM_ERROR.WORM_ERROR_NOERROR) {
                return -1;
            }
            response = new byte[Math.min(size[0], buf.length)];
            for (int i = 0; i < response.length; i++) {
                response[i] = (byte) buf[i];
            }
            return cmd.length;
        }

        @Override
        public int recvData(byte[] readBuffer) {
            // Hands out the stored reply in pieces. For example, a 10-byte reply read into a
            // 4-byte buffer gives 4 bytes now and keeps 6 for the next call.
            int n = Math.min(response.length, readBuffer.length);
            System.arraycopy(response, 0, readBuffer, 0, n);
            byte[] rest = new byte[response.length - n];
            System.arraycopy(response, n, rest, 0, rest.length);
            response = rest;
            return n;
        }

        @Override
        public void stop() {
            if (worm != null) {
                worm.exit();
            }
        }
    }

    /**
     * eBox kept in a folder: the records are appended to the file "records", the serial number is
     * made once and kept in the file "serial".
     */
    public static class InternalDevice extends DeviceDriver {
        protected final File dir;
        protected boolean printerControl;
        /**
         * Null before init and after stop; while it is null, sendData answers -1.
         */
        private RandomAccessFile records;
        private int serial;
        /**
         * input collects command bytes until a whole command has arrived. output holds the replies
         * until recvData takes them.
         */
        private byte[] input = new byte[0];
        private byte[] output = new byte[0];

        public InternalDevice(File dir) {
            this.dir = dir;
        }

        @Override
        public synchronized boolean init() {
            if (records != null) {
                return true;
            }
            try {
                dir.mkdirs();
                File serialFile = new File(dir, "serial");
                if (!serialFile.exists() || serialFile.length() == 0) {
                    FileOutputStream os = new FileOutputStream(serialFile);
                    // Random serial from 1 to Integer.MAX_VALUE - 1, written as decimal text. It
                    // is made only when the file is missing or empty, so it stays the same across
                    // restarts.
                    os.write(("" + (new SecureRandom().nextInt(Integer.MAX_VALUE - 1) + 1)).getBytes());
                    os.close();
                }
                // The longest serial has 10 digits, so 16 bytes hold the file as written above.
                byte[] buf = new byte[16];
                FileInputStream is = new FileInputStream(serialFile);
                int n = is.read(buf);
                is.close();
                serial = Integer.parseInt(new String(buf, 0, n).trim());
                records = new RandomAccessFile(new File(dir, "records"), "rw");
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public synchronized int sendData(byte[] cmd) {
            if (records == null) {
                return -1;
            }
            input = concat(input, cmd);
            // Each command has an 8-byte header: a two-character code and an int argument read at
            // offset 4. Only CMD_WRITE carries data, arg bytes long. A partial command waits: 5
            // buffered bytes stay until 3 more arrive, and one call may run several commands.
            while (input.length >= 8) {
                String code = new String(input, 0, 2);
                int arg = getInt(input, 4);
                int len = CMD_WRITE.equals(code) ? arg : 0;
                if (input.length < 8 + len) {
                    break;
                }
                byte[] data = new byte[len];
                System.arraycopy(input, 8, data, 0, len);
                byte[] rest = new byte[input.length - 8 - len];
                System.arraycopy(input, 8 + len, rest, 0, rest.length);
                input = rest;
                output = concat(output, execute(code, arg, data));
            }
            return cmd.length;
        }

        private byte[] execute(String code, int arg, byte[] data) {
            byte[] payload = new byte[0];
            try {
                // The record count comes from the file length. For example, 3 * RECORD_SIZE bytes
                // hold records 0 to 2, and a shorter tail is not counted, so the next write lands
                // over it.
                int count = (int) (records.length() / RECORD_SIZE);
                switch (code) {
                    case CMD_READ:
                        // An index outside 0 to count - 1 gets the error reply: status 1 and
                        // length 0.
                        if (arg < 0 || arg >= count) {
                            return new byte[]{1, 0, 0};
                        }
                        payload = new byte[RECORD_SIZE];
                        records.seek((long) arg * RECORD_SIZE);
                        records.readFully(payload);
                        break;
                    case CMD_WRITE:
                        if (data.length != RECORD_SIZE) {
                            return new byte[]{1, 0, 0};
                        }
                        // Records are only appended, at index count, and synced to disk before the
                        // hook and the reply. The reply carries the new index, for example 3 for
                        // the fourth record.
                        records.seek((long) count * RECORD_SIZE);
                        records.write(data);
                        records.getFD().sync();
                        // An exception from the hook turns the reply into the error reply,
                        // although the record is already stored.
                        onRecordWritten(count, data);
                        payload = new byte[4];
                        putInt(payload, 0, count);
                        break;
                    case CMD_COUNT:
                        payload = new byte[4];
                        putInt(payload, 0, count);
                        break;
                    case CMD_SERIAL:
                        payload = new byte[4];
                        putInt(payload, 0, serial);
                        break;
                    case CMD_VERSION:
                        payload = new byte[4];
                        putInt(payload, 0, 1);
                        break;
                    case CMD_PRINTER_CONTROL:
                        printerControl = arg != 0;
                        break;
                    case CMD_PRINTER_BAUDRATE:
                        break;
                    default:
                        return new byte[]{1, 0, 0};
                }
            } catch (Exception e) {
                return new byte[]{1, 0, 0};
            }
            // A success reply has status byte 0, then the payload length low byte first, then the
            // payload. For example, a 4-byte count gives 0, 4, 0 and the four bytes.
            byte[] reply = new byte[3 + payload.length];
            reply[1] = (byte) (payload.length & 0xff);
            reply[2] = (byte) (payload.length >> 8);
            System.arraycopy(payload, 0, reply, 3, payload.length);
            return reply;
        }

        /**
         * Called after a record is stored; the internal storage has no printer.
         */
        protected void onRecordWritten(int index, byte[] record) throws Exception {
        }

        @Override
        public synchronized int recvData(byte[] readBuffer) {
            int n = Math.min(output.length, readBuffer.length);
            System.arraycopy(output, 0, readBuffer, 0, n);
            byte[] rest = new byte[output.length - n];
            System.arraycopy(output, n, rest, 0, rest.length);
            output = rest;
            return n;
        }

        @Override
        public synchronized void stop() {
            try {
                // If close fails, records is still cleared, so the next init reopens the file and
                // reads the serial again.
                if (records != null) records.close();
            } catch (Exception ignored) {
            }
            records = null;
        }

        private static byte[] concat(byte[] a, byte[] b) {
            byte[] c = new byte[a.length + b.length];
            System.arraycopy(a, 0, c, 0, a.length);
            System.arraycopy(b, 0, c, a.length, b.length);
            return c;
        }
    }
}
