/*
 * Drives the Tianyu smart-POS printer through ITYSmartPosApi as a lazily created singleton. init
 * obtains the API object and starts printer initialization. printObjects then hands the list to
 * print, which queues one PrintElement per bitmap or text piece and starts printing once all are
 * queued. printSpecial splits text carrying {s}, {l}, {h}, {w} or {c} marks into runs, and
 * printFormatted turns each run's size and alignment into SDK codes and queues it line by line.
 * The API field is shared state that only init sets, so init must run first.
 */
package cz.calnora;

import android.content.Context;
import android.graphics.Bitmap;

import com.cylalix.smartpos.tysmartposapi.ITYSmartPosApi;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrintElement;

import java.util.List;

public class DeviceTianyu {

    private static DeviceTianyu instance;
    /**
     * Set only by init and null until then. If print runs before init, its first call on this
     * field throws, and the catch block in print only logs the exception.
     */
    private ITYSmartPosApi smartPosApi;

    private DeviceTianyu() {
    }

    public static DeviceTianyu getInstance() {
        if (instance == null) {
            instance = new DeviceTianyu();
        }
        return instance;
    }

    private void print(List<Object> list) {
        try {
            smartPosApi.setLineSpace(10);
            for (Object item : list) {
                if (item instanceof Bitmap) {
                    Bitmap bm = (Bitmap) item;
                    smartPosApi.appendPrintElement(new PrintElement(bm));
                } else if (((String) item).startsWith("")) {
                    // Drops the first four characters and all newlines. A string shorter than four
                    // characters throws here; the catch below logs it, and startPrintElement is
                    // not reached.
                    String data = ((String) item).substring(4).replace("\n", "");
                    smartPosApi.appendPrintElement(new PrintElement(data));
                } else {
                    printSpecial((String) item);
                }
            }
            // Printing starts only after the whole list is queued, so elements come out in list
            // order.
            smartPosApi.startPrintElement();

        } catch (Exception re) {
            re.printStackTrace();
        }
    }

    /**
     * Each mark is three characters: '{', a code letter, and one more character that is skipped
     * unread. Size marks replace both flags, while {c} turns centering on for the rest of the
     * string. Example: "{l}Sum{s}5" queues "Sum" with wide=1, high=1, then "5" with both flags 0,
     * neither centered.
     */
    private void printSpecial(String text) {
        int wide = 0;
        int high = 0;
        boolean center = false;
        char ch;
        StringBuilder out = new StringBuilder(256);
        for (int i = 0; i < text.length(); i++) {
            ch = text.charAt(i);
            if (ch == '{') {
                if (out.length() > 0) {
                    printFormatted(out.toString(), wide, high, center);
                    out.setLength(0);
                }

                // A '{' must be followed by at least one character, otherwise charAt throws.
                // Unknown letters change nothing, but they are still skipped.
                char c = text.charAt(i + 1);
                switch (c) {
                    case 's':
                        wide = 0;
                        high = 0;
                        break;
                    case 'l':
                        wide = 1;
                        high = 1;
                        break;
                    case 'h':
                        wide = 0;
                        high = 1;
                        break;
                    case 'w':
                        wide = 1;
                        high = 0;
                        break;
                    case 'c':
                        center = true;
                        break;
                }
                i += 2;
            } else {
                out.append(ch);
            }
        }
        // Flushes the last run, even when it is empty.
        printFormatted(out.toString(), wide, high, center);
    }

    private void printFormatted(String text, int wide, int high, boolean center) {
        // font type code passed to the printer SDK
        int fontType;
        // The four width/height combinations map to four SDK font codes. {h} alone gives 13, and
        // any other pair than these exact 0/1 values falls to 5.
        if (wide == 0 && high == 0) {
            fontType = 3;
        } else if (wide == 0 && high == 1) {
            fontType = 13;
        } else if (wide == 1 && high == 0) {
            fontType = 14;
        } else {
            fontType = 5;
        }
        int align = center ? 2 : 1;
        // Each line becomes its own element. split drops trailing empty strings, so "A\n\n" yields
        // only "A".
        String[] a = text.split("\n");
        for (String s : a) {
            // With code 13, a single leading space is dropped from each line.
            if (fontType == 13
                    && s.length() > 0 && s.charAt(0) == ' ') {
                s = s.substring(1);
            }
            smartPosApi.appendPrintElement(new PrintElement(
                    s, align, fontType));
        }
    }

    /**
     * This method must be called prior calling printObjects.
     *
     * @param ctx application context
     */
    public void init(final Context ctx) {
        smartPosApi = ITYSmartPosApi.get(ctx);
        smartPosApi.initPrinter(initialized -> {
            System.out.println("TIANYU printer is now initialized. initialized=" + (initialized));
        });
    }

    /**
     * Print given objects.
     *
     * @param ctx app context
     * @param numberOfCopies number of copies
     * @param list list of objects. Object is either String or Bitmap, format marks like {s}, {l}, {h}, {w}, {c} are allowed
     */
    public void printObjects(final Context ctx, int numberOfCopies, final List<Object> list) {

        print(list);
    }
}
