/*
 * Talks to a Zonerich printer through ZQPrinterSDK and to an A1088 customer display through
 * PrnDspA1088. Each public method opens its own connection, does its work and disconnects, so no
 * connection is kept between calls. printObjects prints bitmaps row by row, QR codes and plain
 * text. It strips diacritics from the text when Configuration asks for it.
 */
package cz.calnora;

import a1088sdk.PrnDspA1088;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.zqprintersdk.ZQPrinterSDK;

import cz.calnora.eet.babisjevul.Configuration;

import java.util.List;
import java.util.Locale;

import sk.meldelor.epson.EpsonUtils;

public class DeviceZonerich {

    /**
     * Opens the display on every call. A zero amount clears it; any other amount is formatted with
     * Locale.US and shown, and the LED status is set. Every Throwable is caught and logged, so
     * display faults never reach the caller.
     */
    public static void lcd(Context ctx, double cashReceived) {
        try {
            PrnDspA1088 dispZq1 = new PrnDspA1088(ctx);
            String driver = "";
            dispZq1.DSP_Open(driver, 2400, 0);
            if (cashReceived == 0.00) {
                dispZq1.DSP_Clear();
            } else {
                dispZq1.DSP_DisplayString(String.format(Locale.US, "", cashReceived));
                dispZq1.DSP_LED_SetStatus(50);
            }
            dispZq1.DSP_Close();
        } catch (Throwable ex) {
            System.out.println("Chyba ovládání zákaznického displeje ZQ-A1010: " + ex);
        }
    }

    public void printData(Context ctx, byte[] data) {
        try {
            ZQPrinterSDK sdk = new ZQPrinterSDK();
            sdk.Prn_Connect(getPrnDevice(), ctx);
            sdk.Prn_SendData(data);
            sdk.Prn_Disconnect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike the other methods, this one has no try block, so SDK exceptions reach the caller.
     */
    public void selftest(Context ctx) {
        ZQPrinterSDK sdk = new ZQPrinterSDK();
        sdk.Prn_Connect(getPrnDevice(), ctx);
        sdk.Prn_PrinterInit();
        sdk.Prn_SendData(new byte[]{});
        sdk.Prn_Disconnect();
    }


    public void printObjects(Context ctx, List<Object> list) {
        try {
            ZQPrinterSDK sdk = new ZQPrinterSDK();
            sdk.Prn_Connect(getPrnDevice(), ctx);
            sdk.Prn_PrinterInit();

            for (Object item : list) {
                if (item instanceof Bitmap) {
                    Bitmap bm = (Bitmap) item;
                    sdk.Prn_SetAlignment(1);

                    // print the bitmap row by row
                    for (int rownum = 0; rownum < bm.getHeight(); rownum++) {
                        // Each row is cut into a one-pixel-high bitmap and printed after a 2 ms
                        // sleep. A 300-row image therefore makes 300 print calls and sleeps at
                        // least 600 ms.
                        Thread.sleep(2);
                        sdk.Prn_PrintBitmap(Bitmap.createBitmap(bm, 0, rownum, bm.getWidth(), 1), 0);
                    }
                } else if (((String) item).startsWith("")) { // QR
                    String data = ((String) item).substring(4).replace("\n", "");
                    sdk.Prn_SetAlignment(1);
                    sdk.Prn_PrintQRCode(1, data);
                } else {
                    String data = (String) item;
                    // Diacritics are removed only when the configuration asks for it; bitmaps and
                    // QR data are left as they are.
                    if (Configuration.isRemoveDiacritics(ctx)) {
                        data = EpsonUtils.removeDiacritics(data);
                    }
                    sdk.Prn_SetAlignment(0);
                    sdk.Prn_PrintString(data);
                }
            }

            sdk.Prn_Disconnect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Falls back to USB0:15000 unless the Build.MODEL check selects another connection string for
     * Prn_Connect.
     */
    private String getPrnDevice() {
        String prnDevice = "USB0:15000";
        if (Build.MODEL.contains("")) {
            prnDevice = "";
        }
        return prnDevice;
    }
}
