/*
 * Builds a printer byte stream from a list of strings and bitmaps. createData first calls
 * setProperties, which stores the options and creates a fresh shared ByteBuffer. It then hands
 * each item to addText, addQr or addImage, which all append to that buffer. getData finishes the
 * stream with the optional drawer and cut bytes and a trailing init. setProperties must run before
 * any add method, because the buffer is null until then. Text may carry three-character brace tags
 * that switch centering and character size, and bitmaps become raster bands of up to 24 rows.
 */
package cz.calnora;

import android.graphics.Bitmap;
import android.graphics.Color;

import cz.calnora.printer.PrinterCommand;

import java.util.ArrayList;
import java.util.List;

import sk.meldelor.epson.EpsonUtils;

public class EpsonDataCreatorEx {
    /**
     * Compared in addQr, getData and stringToData and passed on to EpsonPrinter.createTextData;
     * here only the Sunmi group, P2000, ZKC and IMACHINE_A5 pick a different branch.
     */
    public static final int HARDWARE_NOT_DETECTED = -1;
    public static final int HARDWARE_GENERIC = 0;
    public static final int HARDWARE_JALTEVEX_IDT800 = 1;
    public static final int HARDWARE_JALTEVEX_ANYPOS100 = 2;
    public static final int HARDWARE_SUNMI_V1 = 3;
    public static final int HARDWARE_SUNMI_T1 = 4;
    public static final int HARDWARE_SUNMI = 5;
    public static final int HARDWARE_P2000 = 6;
    public static final int HARDWARE_ZKC = 7;
    public static final int HARDWARE_IMACHINE_A5 = 10;

    public static final String QR_PREFIX = "";

    /**
     * Replaced by setProperties, so calling it again discards everything appended so far.
     */
    private ByteBuffer buf;
    /**
     * Sent ahead of every text chunk and once more at the very end by getData.
     */
    private byte[] init;
    /**
     * Chosen once in setProperties: narrowLineSpacing when the narrow font is on, otherwise
     * lineSpacing.
     */
    private byte[] lineSpacing;
    private boolean isBold;
    private boolean removeDiacritics;
    private boolean isNarrowFont;
    private boolean isOpenCash;
    private boolean isCutPaper;
    private int hw;
    /**
     * Characters per line used for centering; it is halved while double width is on, so 48 becomes
     * 24.
     */
    private int lineLen;

    /**
     * Every non-Bitmap item is cast to String, so any other type throws ClassCastException. A null
     * item fails with NullPointerException at startsWith.
     */
    public byte[] createData(boolean isNarrowFont, boolean isBold, boolean removeDiacritics, boolean isOpenCash, boolean isCutPaper, int lineSpacing, int narrowLineSpacing, int hw, List<Object> data, int lineLen) {
        setProperties(isNarrowFont, isBold, removeDiacritics, isOpenCash, isCutPaper, lineSpacing, narrowLineSpacing, hw, lineLen);

        for (Object o : data) {
            if (o instanceof Bitmap) {
                addImage((Bitmap) o);
            } else {
                String str = (String) o;
                if (str.startsWith(QR_PREFIX)) {
                    // Drops the first four characters and every newline before the rest is encoded
                    // as a QR payload.
                    addQr(str.substring(4).replace("\n", ""));
                } else {
                    addText(str);
                }
            }
        }

        return getData();
    }

    /**
     * Must precede addText, addImage, addQr and getData. It is the only place that creates buf and
     * the init and spacing bytes.
     */
    public void setProperties(boolean isNarrowFont, boolean isBold, boolean removeDiacritics, boolean isOpenCash, boolean isCutPaper, int lineSpacing, int narrowLineSpacing, int hw, int lineLen) {
        this.isNarrowFont = isNarrowFont;
        this.isBold = isBold;
        this.removeDiacritics = removeDiacritics;
        this.isOpenCash = isOpenCash;
        this.isCutPaper = isCutPaper;
        this.hw = hw;
        this.lineLen = lineLen;
        buf = new ByteBuffer();
        init = PrinterCommand.POS_Set_PrtInit();
        this.lineSpacing = PrinterCommand.POS_Set_LineSpace((isNarrowFont ? narrowLineSpacing : lineSpacing));
    }

    /**
     * Each call sends the init and spacing bytes again before its own text, instead of once per
     * document.
     */
    public void addText(String text) {
        buf.add(init);
        buf.add(lineSpacing);
        byte[] textBytes = stringToData(text);
        buf.add(textBytes);
    }

    /**
     * Always uses image type 0. Unlike text, no init bytes are sent before the raster data.
     */
    public void addImage(Bitmap image) {
        byte[] imgBytes = rasterBmpToSendData(image, 0);
        buf.add(imgBytes);
    }

    public void addQr(String text) {
        byte[] data1;
        byte[] data2;
        byte[] data3;
        byte[] data4;

        int qrSize = text.length() > 40 ? 5 : 7;
        if (hw == HARDWARE_IMACHINE_A5) {
            qrSize = 7;
        }

        // The stored length is the text length plus 3, split into low and high bytes: 300
        // characters give 303, sent as 47 and 1, because 47 + 1 × 256 = 303.
        int storeLen = text.length() + 3;
        int storeLen1 = storeLen % 256;
        int storeLen2 = storeLen / 256;
        data1 = new byte[]{};
        data2 = new byte[]{};
        data3 = new byte[]{};
        data4 = new byte[]{};
        byte[] data5 = new byte[]{29, 40, 107, (byte) storeLen1, (byte) storeLen2, 49, 80, 48};
        byte[] data6 = new byte[]{};

        buf.add(data1);
        buf.add(data2);
        buf.add(data3);
        buf.add(data4);
        buf.add(data5);
        // Encoded with the platform default charset.
        buf.add(text.getBytes());
        buf.add(data6);
    }

    /**
     * Appends to the same buffer without resetting it, so a second call adds the trailing bytes
     * again.
     */
    public byte[] getData() {
        if (isOpenCash) {
            byte[] cashBytes;
            if (hw == HARDWARE_SUNMI_V1 || hw == HARDWARE_SUNMI_T1 || hw == HARDWARE_SUNMI) {
                cashBytes = new byte[]{};
            } else {
                cashBytes = new byte[]{};
            }
            buf.add(cashBytes);
        }

        if (isCutPaper) {
            // Goes through addText, so init and spacing bytes come first and three empty lines are
            // fed before the cut bytes.
            addText("\n\n\n");
            byte[] cutData = new byte[]{};
            buf.add(cutData);
        }

        buf.add(init);
        return buf.getBytes();
    }

    /**
     * Chooses between two paths. With removeDiacritics on, the whole string is stripped and
     * encoded in one call, and brace tags are not parsed. Sunmi, P2000 and ZKC use
     * POS_Print_Text4; all other hardware uses POS_Print_Text2.
     */
    private byte[] stringToData(String text) {
        if (removeDiacritics) {
            if (hw == HARDWARE_SUNMI_V1 || hw == HARDWARE_SUNMI_T1 || hw == HARDWARE_SUNMI || hw == HARDWARE_P2000 || hw == HARDWARE_ZKC) {
                return PrinterCommand.POS_Print_Text4(EpsonUtils.removeDiacritics(text), "", 0, 0, 0, isNarrowFont ? 1 : 0);
            } else {
                return PrinterCommand.POS_Print_Text2(EpsonUtils.removeDiacritics(text), "", 0, 0, 0, isNarrowFont ? 1 : 0);
            }
        } else {
            // Scans character by character. Plain characters collect in line, which is flushed
            // with the current size flags at each euro sign, at each tag and at the end.
            ByteBuffer data = new ByteBuffer();
            boolean width = false;
            boolean height = false;
            StringBuilder line = new StringBuilder(256);
            boolean center = false;

            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);

                // The pending text is flushed without centering, and the symbol is then sent as
                // its own chunk with the same size and font flags.
                if (c == '€') {
                    // print euro symbol
                    data.add(EpsonPrinter.createTextData(hw, line.toString(), removeDiacritics, width ? 1 : 0, height ? 1 : 0, isNarrowFont, isBold));
                    line.setLength(0);
                    data.add(PrinterCommand.POS_Print_Text3(EpsonUtils.getBytesAsCP858(""), 19, width ? 1 : 0, height ? 1 : 0, isNarrowFont ? 1 : 0, isBold));
                } else {
                    // Text before the tag is flushed with the old size and centering state, and
                    // only then does the tag change that state.
                    if (c == '{') {
                        if (line.length() > 0) {
                            StringBuffer b = new StringBuffer();
                            if (center) {
                                // The width for centering is lineLen divided by 2 in double width
                                // and by 1 otherwise.
                                EpsonPrinter.appendCentered(b, line.toString(), lineLen / ((width ? 1 : 0) + 1));
                            } else {
                                b.append(line);
                            }
                            data.add(EpsonPrinter.createTextData(hw, b.toString(), removeDiacritics, width ? 1 : 0, height ? 1 : 0, isNarrowFont, isBold));
                        }
                        line.setLength(0);
                        // The letter after the brace picks the mode. The third character of the
                        // tag is skipped without being checked.
                        c = text.charAt(i + 1);
                        switch (c) {
                            // Once set, center is never cleared within this call, so it applies to
                            // every later flush of the text.
                            case 'c':
                                center = true;
                                break;
                            case 'l':
                                width = true;
                                height = true;
                                break;
                            case 'w':
                                width = true;
                                height = false;
                                break;
                            case 'h':
                                width = false;
                                height = true;
                                break;
                            // Resets both size flags but leaves centering on.
                            case 's':
                                width = false;
                                height = false;
                                break;
                        }
                        // skip the whole three-character tag
                        i += 3;
                        continue;
                    }
                    line.append(c);
                }

                i += 1;
            }

            StringBuffer b = new StringBuffer();
            if (center) {
                EpsonPrinter.appendCentered(b, line.toString(), lineLen / ((width ? 1 : 0) + 1));
            } else {
                b.append(line);
            }
            // Called even when line is empty, for example when the text ends with a tag.
            data.add(EpsonPrinter.createTextData(hw, b.toString(), removeDiacritics, width ? 1 : 0, height ? 1 : 0, isNarrowFont, isBold));

            return data.getBytes();
        }
    }


    /**
     * Packs the bitmap as a one-bit raster after a line-spacing prefix, using width/8+1 bytes per
     * row. A 384-pixel-wide image gets 49 bytes per row, whose last byte stays zero. Only pixels
     * exactly equal to Color.BLACK set a bit, with the most significant bit first. Any exception
     * returns null.
     */
    public byte[] PRN_PrintDotBitmap(Bitmap bmp, int prit_mode) {
        byte[] bytes_data;
        try {
            int width = bmp.getWidth();
            int height = bmp.getHeight();

            // For width 10 and height 2 this gives (1+1)×2+11 = 15 bytes: an 11-byte header and
            // two 2-byte rows.
            bytes_data = new byte[(width / 8 + 1) * height + 11];
            bytes_data[0] = (byte) 0x1b; // ESC 3 0: line spacing 0
            bytes_data[1] = (byte) 0x33;
            bytes_data[2] = (byte) 0x00;

            bytes_data[3] = (byte) 0x1d;
            bytes_data[4] = (byte) 0x76;
            bytes_data[5] = (byte) 0x30;
            bytes_data[6] = (byte) prit_mode;
            bytes_data[7] = (byte) ((width / 8 + 1) % 256);
            bytes_data[8] = (byte) ((width / 8 + 1) / 256);
            bytes_data[9] = (byte) (height % 256);
            bytes_data[10] = (byte) (height / 256);

            for (int y = 0; y < height; y++) {
                for (int m = 0; m < (width / 8 + 1); m++) {
                    for (int n = 0; n < 8; n++) {
                        int x = n + 8 * m;
                        if (x < width) {
                            int i = bmp.getPixel(x, y);
                            if (i == Color.BLACK) {
                                // Each bit is added at most once per byte, so += acts as a bitwise
                                // OR here.
                                bytes_data[(width / 8 + 1) * y + 11 + m] += 0x80 >> n;
                            }
                        }

                    }
                }
            }
            return bytes_data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Same packing as PRN_PrintDotBitmap but with no line-spacing prefix, so pixel data starts
     * after an 8-byte header.
     */
    public byte[] PRN_PrintDotBitmap0(Bitmap bmp, int prit_mode) {
        byte[] bytes_data;
        try {
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            bytes_data = new byte[(width / 8 + 1) * height + 8];
            bytes_data[0] = (byte) 0x1d;
            bytes_data[1] = (byte) 0x76;
            bytes_data[2] = (byte) 0x30;
            bytes_data[3] = (byte) prit_mode;
            bytes_data[4] = (byte) ((width / 8 + 1) % 256);
            bytes_data[5] = (byte) ((width / 8 + 1) / 256);
            bytes_data[6] = (byte) (height % 256);
            bytes_data[7] = (byte) (height / 256);

            for (int y = 0; y < height; y++) {
                for (int m = 0; m < (width / 8 + 1); m++) {
                    for (int n = 0; n < 8; n++) {
                        int x = n + 8 * m;
                        if (x < width) {
                            int i = bmp.getPixel(x, y);
                            if (i == Color.BLACK) {
                                bytes_data[(width / 8 + 1) * y + 8 + m] += 0x80 >> n;
                            }
                        }

                    }
                }
            }
            return bytes_data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Converts a bitmap into consecutive bands of up to 24 rows. Each band has its own header
     * holding the byte width and row count. For width 384 and height 50, each row is 48 bytes and
     * there are 3 bands of 24, 24 and 2 rows.
     */
    public static byte[] rasterBmpToSendData(Bitmap bmp, int imageType) {

        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // Crops rather than scales, so columns beyond 1016 are dropped.
        if (width > 1016) {
            bmp = Bitmap.createBitmap(bmp, 0, 0, 1016, height);
            width = 1016;
        }
        int bmp_size = width * height;
        int[] bitmap_pixels = new int[bmp_size];
        bmp.getPixels(bitmap_pixels, 0, width, 0, 0, width, height);
        byte[] bytes;
        bytes = getbmpdata(bitmap_pixels, width, height);

        int imagetype = imageType;
        byte nH = (byte) (((width + 7) / 8) / 256);
        byte nL = (byte) (((width + 7) / 8) % 256);
        // Rounds up, so 50 rows give (50+23)/24 = 3 bands.
        int size = ((height + 23) / 24);
        List<Byte> list = new ArrayList<Byte>();

        // GS v 0 raster image header, sent once per band of up to 24 rows
        byte[] start = new byte[]{(byte) 0x1D, (byte) 0x76, (byte) 0x30, (byte) imagetype, nL, nH, (byte) 24, (byte) 0x00};
        int len;

        byte[] previewdata = null;
        for (int i = 0; i < size; i++) {
            // The last band holds height % 24 rows, or a full 24 when the height divides evenly.
            if (i == (size - 1)) {
                if (height % 24 == 0) {
                    // The shared header is changed only in the last iteration, after earlier bands
                    // were already copied into list with 24 rows.
                    start[6] = (byte) (24 & 0xff);
                    len = ((width + 7) / 8) * 24;
                    byte[] data = new byte[len];
                    System.arraycopy(bytes, i * 24 * ((width + 7) / 8), data, 0, len);
                    previewdata = data;
                } else {
                    start[6] = (byte) (height % 24 & 0xff);
                    len = ((width + 7) / 8) * (height % 24);
                    byte[] data = new byte[len];
                    System.arraycopy(bytes, i * 24 * ((width + 7) / 8), data, 0, len);
                    previewdata = data;
                }


            } else {
                len = ((width + 7) / 8) * 24;
                byte[] data = new byte[len];
                System.arraycopy(bytes, i * 24 * ((width + 7) / 8), data, 0, len);
                previewdata = data;
            }

            for (int j = 0; j < start.length; j++) {
                list.add(start[j]);
            }

            for (int j = 0; j < previewdata.length; j++) {
                list.add(previewdata[j]);
            }
        }

        // Unboxes the collected bytes into the array that is returned.
        byte[] temp = new byte[list.size()];
        for (int i = 0; i < temp.length; i++) {
            temp[i] = list.get(i).byteValue();
        }
        return temp;
    }

    /**
     * Packs pixels row by row into (width+7)/8 bytes per row, most significant bit first. A bit is
     * set when the red channel is nonzero, and the padding bits past width are set too. Inverting
     * everything afterwards turns red-zero pixels into printed dots and clears the padding. For
     * width 10, columns 10 to 15 of the second byte end up 0. Green, blue and alpha are ignored.
     */
    private static byte[] getbmpdata(int[] bitmap_pixels, int width, int height) {
        byte[] bytes = new byte[((width + 7) / 8) * height];
        int p, q, i, j, size;
        size = (width + 7) / 8;

        for (i = 0; i < height; i++) {
            for (j = 0; j < (size * 8); j++) {
                if (j < width) {
                    p = i * width + j;
                    q = (bitmap_pixels[p] & 0xFF0000) >> 16;
                    if (q != 0)
                        bytes[i * size + j / 8] |= (byte) (0x80 >> (j % 8));
                } else if(j >= width) {
                    bytes[i * size + j / 8] |= (byte) (0x80 >> (j % 8));
                }
            }
        }
        for (i = 0; i < bytes.length; i++) {
            // XOR with all ones is a bitwise NOT of the byte.
            bytes[i] = (byte) (bytes[i] ^ 0xFFFFFFFF);
        }
        return bytes;
    }

    /**
     * Growable byte array. Each add allocates a new array holding the old contents plus the new
     * bytes, and null arguments are ignored.
     */
    private static class ByteBuffer {
        byte buf[] = new byte[0];

        void add(byte b[]) {
            if (b != null) {
                int len = buf.length;
                byte tmp[] = buf;
                buf = new byte[len + b.length];
                System.arraycopy(tmp, 0, buf, 0, len);
                System.arraycopy(b, 0, buf, len, b.length);
            }
        }

        /**
         * Returns the internal array itself. A later add swaps in a new array and leaves the
         * returned one unchanged.
         */
        byte[] getBytes() {
            return buf;
        }
    }
}
