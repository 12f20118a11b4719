/*
 * Prints a list of bitmaps and marked-up text on a terminal driven by the DriverManager SDK, as a
 * lazily created singleton. Each printObjects call re-runs init, which starts the SDK, powers the
 * system on and retries once if needed, then checks printer status. Only when both pass does print
 * queue the items and start printing. printText handles text: it reads {s}, {l}, {h}, {w} and {c}
 * marks and appends each run using one PrnStrFormat that is changed in place.
 */
package cz.calnora;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Layout;

import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.Printer;
import com.fentavel.sdk.Sys;
import com.fentavel.sdk.print.PrnStrFormat;
import com.fentavel.sdk.print.PrnTextFont;

import java.util.List;

public class DeviceZ108 {

    private static DeviceZ108 instance;
    /**
     * Reset at the start of each init, so a failed init blocks printing even after an earlier
     * success.
     */
    private boolean isInitialized = false;
    private Printer printer;

    public static DeviceZ108 getInstance() {
        if (instance == null) {
            instance = new DeviceZ108();
        }
        return instance;
    }

    private void init() {
        isInitialized = false;
        DriverManager sdkManager = DriverManager.getInstance();
        Sys sysDevice = sdkManager.getBaseSysDevice();
        // A nonzero return means failure. The power-on and one-second wait give the SDK one more
        // attempt before giving up.
        int ret = sysDevice.sdkInit();
        if (ret != 0) {
            sysDevice.sysPowerOn();

            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
                // ignored
            }

            ret = sysDevice.sdkInit();
        }

        if (ret != 0) {
            return;
        }

        printer = sdkManager.getPrinter();
        // This status value also aborts initialization, leaving isInitialized false.
        if (printer.getPrinterStatus() == -1403) {
            return;
        }
        isInitialized = true;
    }

    private void print(List<Object> list) {

        int nDensity = 6;
        // Density 6 is applied before any element is appended.
        printer.setPrintGray((byte) nDensity);

        for (Object item : list) {

            if (item instanceof Bitmap) {
                Bitmap bm = (Bitmap) item;
                printer.setPrintAppendBitmap(bm, Layout.Alignment.ALIGN_CENTER);
            } else if (((String) item).startsWith("")) {
                // Strings taking this branch lose their first four characters and all newlines.
                // They are then appended as a centered 256 by 256 element through
                // setPrintAppendQRCode.
                String data = ((String) item).substring(4).replace("\n", "");
                printer.setPrintAppendQRCode(data, 256, 256, Layout.Alignment.ALIGN_CENTER);
            } else if (item.equals("<OPEN_DRAWER/>")) {
                printer.openBox();
            } else {
                printText((String) item);
            }
        }
        printer.setPrintStart();
    }

    /**
     * One format object serves all runs of a string, so a size carries over until the next mark
     * and {c} keeps centering to the end. Sizes: {s} is 21 at scale 1, {l} is 42 at scale 1, {h}
     * is 42 at scale 0.5, and {w} is 21 at scale 2. Example: "{l}TOTAL\n{s}9.90" appends "TOTAL"
     * at size 42 (its trailing newline removed), then "9.90" at size 21.
     */
    private void printText(String text) {
        PrnStrFormat printStrFormat = new PrnStrFormat();
        printStrFormat.setFont(PrnTextFont.MONOSPACE);
        printStrFormat.setTextSize(FONT_SIZE);
        printStrFormat.setTextScaleX(1.0f);
        char ch;
        StringBuilder out = new StringBuilder(256);
        for (int i = 0; i < text.length(); i++) {
            ch = text.charAt(i);
            if (ch == '{') {
                if (out.length() > 0) {
                    // If last char is new line, then need to remove last char.
                    if (out.charAt(out.length() - 1) == '\n') {
                        out.setLength(out.length() - 1);
                    }
                    printer.setPrintAppendString(out.toString(), printStrFormat);
                    out.setLength(0);
                }

                // A '{' needs a following code letter and one more character; the loop step plus i
                // += 2 skips all three.
                char c = text.charAt(i + 1);
                switch (c) {
                    case 's':
                        printStrFormat.setTextScaleX(1.0f);
                        printStrFormat.setTextSize(FONT_SIZE);
                        break;
                    case 'l':
                        printStrFormat.setTextScaleX(1.0f);
                        printStrFormat.setTextSize(FONT_SIZE * 2);
                        break;
                    case 'h':
                        printStrFormat.setTextScaleX(0.5f);
                        printStrFormat.setTextSize(FONT_SIZE * 2);
                        break;
                    case 'w':
                        printStrFormat.setTextScaleX(2.0f);
                        printStrFormat.setTextSize(FONT_SIZE);
                        break;
                    case 'c':
                        printStrFormat.setAli(Layout.Alignment.ALIGN_CENTER);
                        break;
                }
                i += 2;
            } else {
                out.append(ch);
            }
        }
        // Only one trailing newline is removed, and the remainder is appended even when empty.
        int index = out.length() - 1;
        if (index >= 0 && out.charAt(index) == '\n') {
            out.setLength(out.length() - 1);
        }
        printer.setPrintAppendString(out.toString(), printStrFormat); // print text MONOSPACE and FONT_SIZE
    }

    /**
     * Print given objects.
     * @param ctx app context
     * @param numberOfCopies number of copies
     * @param list list of objects - either String or Bitmap
     */
    public void printObjects(final Context ctx, int numberOfCopies, final List<Object> list) {

        // init runs on every call, so the SDK start and status check repeat for each print job.
        init();

        if (!isInitialized) {
            return;
        }

        print(list);
    }

    private final static int  FONT_SIZE = 21;
}
