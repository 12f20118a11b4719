/*
 * Prints a list of texts, QR codes and bitmaps on a Weipos terminal printer through a lazily
 * created singleton. print stores the list; the first call starts SDK initialization and printing
 * happens in onInitOk, while later calls print at once. The list field is read only when printing
 * runs, so a print call made before initialization completes replaces what will be printed.
 */
package cz.calnora;

import android.content.Context;
import android.graphics.Bitmap;

import cn.weipass.pos.sdk.IPrint;
import cn.weipass.pos.sdk.Printer;
import cn.weipass.pos.sdk.Weipos;
import cn.weipass.pos.sdk.impl.WeiposImpl;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class DeviceAclass {
    Weipos.OnInitListener listener = new Weipos.OnInitListener() {
        @Override
        public void onInitOk() {
            // Set before printing so later print calls go straight to printObjects.
            isInitialized = true;
            printObjects();
        }

        // Errors are ignored; isInitialized stays false, so the next print call starts
        // initialization again.
        @Override
        public void onError(String message) {
        }

        @Override
        public void onDestroy() {
        }
    };

    private boolean isInitialized;
    private List<Object> printObject;
    private static DeviceAclass instance;

    private DeviceAclass() {}

    public static DeviceAclass getInstance() {
        if (instance == null) {
            instance = new DeviceAclass();
        }
        return instance;
    }

    private void printObjects() {
        try {
            Printer printer = WeiposImpl.as().openPrinter();
            printer.setOnEventListener(new IPrint.OnEventListener() {
                @Override
                public void onEvent(int event, String s) {
                }
            });

            // Elements must be Bitmap or String; any other type throws a ClassCastException caught
            // below, which stops the remaining items after earlier ones were sent.
            for (Object obj : printObject) {
                if (obj instanceof Bitmap) {
                    printer.printImage(bitmap2Bytes((Bitmap) obj), IPrint.Gravity.CENTER);
                } else {
                    String s = (String) obj;
                    // The 4-character "QR: " prefix is cut and newlines removed, e.g. "QR: abc\n"
                    // becomes "abc", printed centred with size 300.
                    if (s.startsWith("QR: ")) {
                        printer.printQrCode(s.substring(4).replace("\n", ""), 300, IPrint.Gravity.CENTER);
                    } else {
                        printer.printText(s, Printer.FontFamily.SONG, Printer.FontSize.SMALL, Printer.FontStyle.BOLD, IPrint.Gravity.LEFT);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[] bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the bytes.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    public void close() {
        WeiposImpl.as().destroy();
    }

    public void print(Context context, int paperWidthMM, List<Object> printObject) {
        this.printObject =  printObject;

        if (!isInitialized) {
            WeiposImpl.as().init(context, listener);
        } else {
            printObjects();
        }
    }
}
