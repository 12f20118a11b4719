/*
 * Converts text to and from printer byte form. It strips accents, encodes text in code page 858,
 * and recovers the printed text from ESC/POS data by skipping each command with its parameter
 * bytes. A code page the runtime lacks falls back to ISO-8859-1.
 */
package sk.meldelor.epson;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.Normalizer;

/**
 * Text helpers for ESC/POS printers.
 */
public class EpsonUtils {

    private static final byte ESC = 0x1b;
    private static final byte GS = 0x1d;
    private static final byte DLE = 0x10;

    public static String removeDiacritics(String text) {
        if (text == null) {
            return null;
        }
        // NFD splits a letter from its accent, and the nonspacing marks are then removed, so "č"
        // becomes "c".
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{Mn}", "");
    }

    /**
     * Text in code page 858 (code page 850 with the euro sign at 0xD5).
     */
    public static byte[] getBytesAsCP858(String text) {
        return text.getBytes(charset("IBM00858"));
    }

    private static Charset charset(String name) {
        try {
            return Charset.forName(name);
        } catch (Exception e) {
            return Charset.forName("ISO-8859-1");
        }
    }

    /**
     * The printed text of ESC/POS data: commands, images and codes are dropped, the text is read
     * in code page 852 (858 after ESC t 19).
     */
    public static String removeEpsonCommands(byte[] data) {
        StringBuilder sb = new StringBuilder();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        Charset cp = charset("IBM852");
        int i = 0;
        while (i < data.length) {
            int b = data[i] & 0xff;
            // Bytes from 0x20 up and line feeds are text; any other control byte starts a command.
            if (b >= 0x20 || b == '\n') {
                text.write(b);
                i++;
                continue;
            }
            // The text gathered so far is decoded before the command, so a code page switch
            // affects only the text after it.
            sb.append(new String(text.toByteArray(), cp));
            text.reset();
            // c is the byte after the control byte, or 0 at the end of the data.
            int c = i + 1 < data.length ? data[i + 1] & 0xff : 0;
            if (b == ESC) {
                i += 2;
                if (c == 't') {
                    cp = charset(i < data.length && data[i] == 19 ? "IBM00858" : "IBM852");
                    i++;
                } else if (c == 'p') {
                    i += 3;
                } else if (c == '*') {
                    int n = i + 2 < data.length ? (data[i + 1] & 0xff) + 256 * (data[i + 2] & 0xff) : 0;
                    // ESC * m nL nH takes n columns of 3 bytes each when m is 32 or more, and of 1
                    // byte otherwise. With m 33 and n 200, 3 + 600 bytes are skipped.
                    i += 3 + n * (i < data.length && (data[i] & 0xff) >= 32 ? 3 : 1);
                } else if (c != '@' && c != '2') {
                    i++;
                }
            } else if (b == GS) {
                i += 2;
                if (c == 'v') { // raster image: 0 m xL xH yL yH data
                    int x = i + 3 < data.length ? (data[i + 2] & 0xff) + 256 * (data[i + 3] & 0xff) : 0;
                    int y = i + 5 < data.length ? (data[i + 4] & 0xff) + 256 * (data[i + 5] & 0xff) : 0;
                    // For x 48 and y 100 this skips 6 + 4800 bytes.
                    i += 6 + x * y;
                } else if (c == '(') { // pL pH data, e.g. QR code
                    int n = i + 2 < data.length ? (data[i + 1] & 0xff) + 256 * (data[i + 2] & 0xff) : 0;
                    i += 3 + n;
                } else if (c == 'k') { // barcode
                    int m = i < data.length ? data[i] & 0xff : 0;
                    // For barcode modes m 0 to 6 the data ends with a NUL byte. For higher m, the
                    // next byte gives the data length.
                    if (m <= 6) {
                        i++;
                        while (i < data.length && data[i] != 0) i++;
                        i++;
                    } else {
                        i += 2 + (i + 1 < data.length ? data[i + 1] & 0xff : 0);
                    }
                } else if (c == 'V') {
                    // GS V with m of 65 or more carries one extra byte.
                    i += (i < data.length && (data[i] & 0xff) >= 65) ? 2 : 1;
                } else if (c == 'L' || c == 'W') {
                    i += 2;
                } else {
                    i++;
                }
            } else if (b == DLE && c == 0x14) {
                // Skips DLE, DC4 and their three parameter bytes.
                i += 5;
            } else {
                i++;
            }
        }
        // A skip can run past the end of the data, which ends the loop; the remaining text is
        // flushed here.
        sb.append(new String(text.toByteArray(), cp));
        return sb.toString();
    }
}
