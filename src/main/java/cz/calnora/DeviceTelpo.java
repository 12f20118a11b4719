/*
 * Prints to a USB thermal printer through UsbThermalPrinter, either from a list of objects or as
 * raw ESC/POS bytes. print creates and resets a new printer object on every call and applies fixed
 * text settings. It then prints each Bitmap as a centered logo, and turns each QR string into a
 * 288×288 bitmap with ZXing through CreateCode. Other strings go through printSpecial and
 * printFormatted, which add tagged segments with addString. printString is called once after the
 * loop, followed by stop. printData sends raw bytes through EscPosCommandExe on its own fresh
 * printer object.
 */
package cz.calnora;

import android.content.Context;
import android.graphics.Bitmap;

import com.common.apiutil.printer.UsbThermalPrinter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;
import java.util.List;

public class DeviceTelpo
{
    private static DeviceTelpo instance = null;

    private DeviceTelpo(){}

    public static DeviceTelpo getInstance()
    {
        if (instance == null)
            instance = new DeviceTelpo();

        return instance;
    }

    private void print(Context context, List<Object> objects)
    {
        try
        {
            UsbThermalPrinter printer = new UsbThermalPrinter(context);

            // The settings below apply to every item in this call, because each call starts from a
            // new, reset printer object.
            printer.reset();

            printer.setMonoSpace(true);
            printer.setLineSpace(0);

            printer.setTextSize(22);

            printer.setLeftIndent(10);
            printer.setGray(7);

            for (Object obj : objects)
            {
                if (obj instanceof Bitmap)
                {
                    Bitmap bitmap = (Bitmap) obj;
                    printer.setAlgin(1);
                    printer.printLogo(bitmap, true);
                }
                else
                {
                    String s = (String)obj;

                    if (s.startsWith(""))
                    {
                        String data = s.substring(4).replace("\n", "");
                        Bitmap qr = CreateCode(data, BarcodeFormat.QR_CODE, 288, 288);
                        printer.setAlgin(1);
                        printer.printLogo(qr, true);
                    }
                    else
                    {
                        // Keeps a logo's or QR code's centering from carrying over, although
                        // printFormatted also sets the alignment for each segment.
                        printer.setAlgin(0); // reset
                        printSpecial(printer, s); // tisk radky, ktera muze byt rozlicne formatovana
                    }
                }
            }

            printer.printString();
            printer.stop();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Tag state is local to a single string: big, wide and center start false on each call, so a
     * {w} does not affect the next line. A {c} centers the rest of the string, and no tag turns it
     * off again. For example, "{c}{l}SUM" adds "SUM" centered at 2×2.
     */
    private void printSpecial(UsbThermalPrinter printer, String s)
    {
        StringBuilder sb = new StringBuilder(256);

        boolean big = false;
        boolean wide = false;
        boolean center = false;

        for (int i=0; i<s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '{')
            {
                if (sb.length()>0)
                {
                    printFormatted(printer, sb.toString(), big, wide, center);
                    sb.setLength(0);
                }

                char command = s.charAt(++i);
                switch (command)
                {
                    case 'c':
                        center = true;
                        break;
                    case 's':
                        big = false;
                        wide = false;
                        break;
                    case 'w':
                        big = false;
                        wide = true;
                        break;
                    case 'h':
                        big = true;
                        wide = false;
                        break;
                    case 'l':
                        big = true;
                        wide = true;
                        break;
                }
                // Skips the closing brace of the three-character tag.
                i++;
            }
            else
            {
                sb.append(c);
            }
        }

        // Adds the text after the last tag, even when it is empty.
        printFormatted(printer, sb.toString(), big, wide, center);
    }

    private void printFormatted(UsbThermalPrinter printer, String s, boolean big, boolean wide, boolean center)
    {
        // Removes one trailing newline, so "Total\n" is added as "Total".
        if (s.endsWith("\n")) s = s.substring(0, s.length()-1);

        // Size factors: for example, wide with not big gives enlargeFontSize(2, 1).
        int w = wide ? 2 : 1;
        int h = big ? 2 : 1;
        try
        {
            printer.enlargeFontSize(w, h);
            printer.setAlgin(center ? 1 : 0);
            printer.addString(s);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Encodes str with the UTF-8 character set hint. The bitmap takes its width and height from
     * the returned matrix rather than the requested size. Set modules become opaque black and the
     * rest opaque white, stored row by row at index y * width + x.
     */
    public Bitmap CreateCode(String str, BarcodeFormat type, int bmpWidth, int bmpHeight) throws WriterException
    {
        Hashtable hst = new Hashtable();
        hst.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix = new MultiFormatWriter().encode(str, type, bmpWidth, bmpHeight, hst);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                if (matrix.get(x, y))
                    pixels[y * width + x] = 0xff000000;
                else
                    pixels[y * width + x] = 0xffffffff;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public void printObjects(Context context, int width, List<Object> objects)
    {
        print(context, objects);
    }

    /**
     * Uses a separate printer object, reset before the raw bytes and stopped afterwards; failures
     * are only logged.
     */
    public void printData(Context context, byte[] data)
    {
        try
        {
            UsbThermalPrinter printer = new UsbThermalPrinter(context);
            printer.reset();
            printer.EscPosCommandExe(data);
            printer.stop();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void init(Context context)
    {
    }
}
