package sk.meldelor.ekasa.chdu;

import java.io.ByteArrayOutputStream;

import sk.meldelor.ekasa.EkasaException;

/**
 * eBox command protocol and the file layer on top of its records.
 *
 * This command set is the project's own assumption, written from the app's callers; it is no published
 * device protocol.
 *
 * A command is 8 bytes: two letters, two parameter bytes and a little-endian int, e.g.
 * "RDxx" + index reads one record. "WRxx" + length is followed by the record to append. The reply
 * is a status byte (0 = OK), a little-endian 16-bit length and the payload.
 *
 * A record holds RECORD_SIZE bytes: the file type, the record of the file's first block, the
 * file length (both little-endian ints) and up to CHUNK_SIZE bytes of the file. A file longer
 * than one chunk takes the following records, so every record tells which file it belongs to.
 */
public class Ebox {

    public static final int RECORD_SIZE = 508;
    public static final int HEADER_SIZE = 9;
    /**
     * 499 bytes of file data per record: 508 minus the 9-byte header (1 type byte, 4 bytes first
     * record, 4 bytes length).
     */
    public static final int CHUNK_SIZE = RECORD_SIZE - HEADER_SIZE;

    public static final String CMD_READ = "RD";
    public static final String CMD_WRITE = "WR";
    public static final String CMD_COUNT = "NR";
    public static final String CMD_SERIAL = "SN";
    public static final String CMD_VERSION = "VR";
    public static final String CMD_PRINTER_CONTROL = "PC";
    public static final String CMD_PRINTER_BAUDRATE = "PB";

    private static final int REPLY_TIMEOUT = 3000; // ms

    protected DeviceDriver driver;

    /**
     * Sends one command and returns the reply payload, or null when the device is missing, does
     * not answer in time or reports an error.
     */
    public synchronized byte[] comm(byte[] cmd) {
        if (driver == null) {
            return null;
        }
        byte[] buf = new byte[1024];
        if (driver.sendData(cmd) != cmd.length) {
            return null;
        }

        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + REPLY_TIMEOUT;
        // The reply may come in several pieces, so bytes are collected until the 3-byte header and
        // its whole payload are in. The 3000 ms deadline covers the whole reply, not each read.
        while (System.currentTimeMillis() < deadline) {
            int n = driver.recvData(buf);
            if (n < 0) {
                return null;
            }
            reply.write(buf, 0, n);
            byte[] r = reply.toByteArray();
            if (r.length >= 3) {
                // The 16-bit length is little-endian, e.g. header bytes 00 F4 01 mean status OK
                // and a 500-byte payload.
                int len = (r[1] & 0xff) | (r[2] & 0xff) << 8;
                if (r.length >= 3 + len) {
                    if (r[0] != 0) {
                        return null;
                    }
                    byte[] payload = new byte[len];
                    System.arraycopy(r, 3, payload, 0, len);
                    return payload;
                }
            }
            // Sleeps only when nothing arrived, so a steady stream is read without pauses. An
            // interrupt aborts the command with null.
            if (n == 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
        return null;
    }

    public static byte[] createCommand(String code, int arg, byte[] data) {
        int len = data == null ? 0 : data.length;
        byte[] cmd = new byte[8 + len];
        cmd[0] = (byte) code.charAt(0);
        cmd[1] = (byte) code.charAt(1);
        // 0x78 is ASCII 'x', the "xx" of "RDxx" in the command layout.
        cmd[2] = 0x78;
        cmd[3] = 0x78;
        // For WR this is the length of the record that follows the 8 command bytes.
        putInt(cmd, 4, arg);
        if (data != null) {
            System.arraycopy(data, 0, cmd, 8, len);
        }
        return cmd;
    }

    public static void putInt(byte[] buf, int offset, int value) {
        buf[offset] = (byte) (value & 0xff);
        buf[offset + 1] = (byte) ((value >> 8) & 0xff);
        buf[offset + 2] = (byte) ((value >> 16) & 0xff);
        buf[offset + 3] = (byte) ((value >> 24) & 0xff);
    }

    public static int getInt(byte[] buf, int offset) {
        // Little-endian; each byte is masked so a negative byte does not sign-extend, e.g. F4 01
        // 00 00 gives 500.
        return (buf[offset] & 0xff) | (buf[offset + 1] & 0xff) << 8 | (buf[offset + 2] & 0xff) << 16 | (buf[offset + 3] & 0xff) << 24;
    }

    // -1 on error
    private int commInt(String code, int arg) {
        byte[] reply = comm(createCommand(code, arg, null));
        // A device value of -1 looks the same as an error to the callers.
        if (reply == null || reply.length < 4) {
            return -1;
        }
        return getInt(reply, 0);
    }

    public int getRecordsCount() {
        return commInt(CMD_COUNT, 0);
    }

    public int getSerialNumber() {
        return commInt(CMD_SERIAL, 0);
    }

    public int getVersion() {
        return commInt(CMD_VERSION, 0);
    }

    /**
     * With printer control on, the device prints the data of every print record (type 64) it
     * stores on the printer attached to it.
     */
    public void setPrinterControl(boolean enabled) {
        comm(createCommand(CMD_PRINTER_CONTROL, enabled ? 1 : 0, null));
    }

    public void setPrinterBaudrate(int baudrate) {
        comm(createCommand(CMD_PRINTER_BAUDRATE, baudrate, null));
    }

    private byte[] readRecord(int index) throws EkasaException {
        byte[] record = comm(createCommand(CMD_READ, index, null));
        // At least the 9 header bytes are required so readFileInfo can read the type, first record
        // and length.
        if (record == null || record.length < HEADER_SIZE) {
            throw new EkasaException("Chyba čítania záznamu " + index + " z CHDÚ.");
        }
        return record;
    }

    public ChduFileInfo readFileInfo(String fileName) throws Exception {
        // A file name is the decimal index of the file's first record; a non-numeric name throws
        // NumberFormatException.
        byte[] record = readRecord(Integer.parseInt(fileName));
        ChduFileInfo info = new ChduFileInfo();
        info.type = record[0] & 0xff;
        info.pos = getInt(record, 1);
        info.length = getInt(record, 5);
        // Rounds up, with at least one block so an empty file still maps to its one record. E.g.
        // length 1000: (1000 + 498) / 499 = 3 blocks.
        info.blocks = Math.max(1, (info.length + CHUNK_SIZE - 1) / CHUNK_SIZE);
        return info;
    }

    public byte[] readFile(String fileName) throws Exception {
        return readFile(readFileInfo(fileName));
    }

    public byte[] readFile(ChduFileInfo info) throws Exception {
        byte[] data = new byte[info.length];
        for (int i = 0; i < info.blocks; i++) {
            byte[] record = readRecord(info.pos + i);
            // Every block must carry the file's type and first-record index; a record of another
            // file at pos + i fails here.
            if ((record[0] & 0xff) != info.type || getInt(record, 1) != info.pos) {
                throw new EkasaException("Poškodený súbor " + info.pos + " v CHDÚ.");
            }
            int offset = i * CHUNK_SIZE;
            // Only the remainder is copied from the last block, e.g. length 1000, i = 2: offset
            // 998, 2 bytes.
            System.arraycopy(record, HEADER_SIZE, data, offset, Math.min(CHUNK_SIZE, info.length - offset));
        }
        return data;
    }

    /**
     * Appends the data as a new file and returns its name, the record of its first block.
     */
    public synchronized String writeFile(byte type, byte[] data) throws Exception {
        // The new file starts at the current record count, since the device appends records at the
        // end.
        int pos = getRecordsCount();
        if (pos < 0) {
            throw new EkasaException("CHDÚ neodpovedá.");
        }
        int offset = 0;
        // do-while so empty data still writes one record, as readFileInfo counts at least one
        // block.
        do {
            // A fresh buffer per record, so the bytes after a short last chunk are zero.
            byte[] record = new byte[RECORD_SIZE];
            record[0] = type;
            putInt(record, 1, pos);
            putInt(record, 5, data.length);
            int len = Math.min(CHUNK_SIZE, data.length - offset);
            System.arraycopy(data, offset, record, HEADER_SIZE, len);
            // The full RECORD_SIZE record is always sent, whatever the chunk length.
            byte[] reply = comm(createCommand(CMD_WRITE, RECORD_SIZE, record));
            if (reply == null || reply.length < 4) {
                throw new EkasaException("Chyba zápisu do CHDÚ.");
            }
            // The device answers with the index it stored the record at; it must be pos plus the
            // block number (e.g. third block of file 40 is record 42) because readFile reads the
            // blocks as pos + i.
            if (getInt(reply, 0) != pos + offset / CHUNK_SIZE) {
                throw new EkasaException("Chyba zápisu do CHDÚ: nečakaná pozícia záznamu " + getInt(reply, 0) + ".");
            }
            offset += len;
        } while (offset < data.length);
        // The name is pos in decimal, which readFileInfo parses back.
        return "" + pos;
    }
}
