/*
 * Prints logos, QR codes and tagged text on a printer reached through SrPrinter, or sends raw
 * bytes through printEpson. Each public call fetches the SrPrinter instance from the library.
 * print sets the line height and walks the list, centering bitmaps and QR codes. Text items go
 * through printText, which splits a string at {x} tags: each tag flushes the text collected so far
 * and then changes the alignment or the double width and height for the text after it. These
 * settings live in the printer, so size flags carry over from one string to the next, while print
 * resets the alignment to left before each text item.
 */
package cz.calnora;

import android.content.Context;
import android.graphics.Bitmap;

import com.sr.SrPrinter;

import java.util.List;

public class DeviceSenraise
{
    private static DeviceSenraise instance = null;

    private DeviceSenraise(){}

    public static DeviceSenraise getInstance()
    {
        if (instance == null)
            instance = new DeviceSenraise();

        return instance;
    }

    private void print(SrPrinter printer, List<Object> objects)
    {
        try
        {
            printer.setLineHeight(1.0f);

            for (Object obj : objects)
            {
                if (obj instanceof Bitmap) // logo
                {
                    Bitmap bmp = (Bitmap)obj;
                    printer.setAlignment(1);
                    printer.printBitmap(bmp);
                    // Returns to left alignment so the text after a logo is not centered.
                    printer.setAlignment(0); // revert align mode
                }
                else
                {
                    String s = (String)obj;
                    if (s.startsWith(""))
                    {
                        // Drops the first four characters and all newlines; the rest is the
                        // payload passed to printQRCode, which is printed centered.
                        String data = s.substring(4).replace("\n", "");
                        printer.setAlignment(1);
                        printer.printQRCode(data, 7, 0);
                        printer.setAlignment(0);// revert align mode
                    }
                    else
                    {
                        // Needed because a {c} tag in an earlier string leaves the printer
                        // centered.
                        printer.setAlignment(0); // revert align mode
                        printText(printer, s);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Tags are exactly three characters, '{', a letter and '}'. For example, "{c}{w}TOTAL\n" sets
     * centering at i=0, then double width at i=3, and "TOTAL\n" is printed once at the end.
     * Letters not in the switch are skipped without effect, and each size tag sets both the width
     * and height flags.
     */
    private void printText(SrPrinter printer, String s)
    {
        // zpracovani znacek {x} pro zarovnani a velikost pisma

        StringBuilder sb = new StringBuilder(256);
        for (int i=0; i<s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '{')
            {
                if (sb.length()>0)
                {
                    printer.printText(sb.toString());
                    sb.setLength(0);
                }

                char command = s.charAt(++i);
                switch (command)
                {
                    case 'c':
                        printer.setAlignment(1);
                        break;
                    case 's':
                        printer.setTextDoubleWidth(false);
                        printer.setTextDoubleHeight(false);
                        break;
                    case 'w':
                        printer.setTextDoubleWidth(true);
                        printer.setTextDoubleHeight(false);
                        break;
                    case 'h':
                        printer.setTextDoubleWidth(false);
                        printer.setTextDoubleHeight(true);
                        break;
                    case 'l':
                        printer.setTextDoubleWidth(true);
                        printer.setTextDoubleHeight(true);
                        break;
                }
                // Skips the closing brace; the loop's own i++ then moves to the character after
                // the tag.
                i++; // '}'
            }
            else
            {
                sb.append(c);
            }
        }
        // Flushes the text after the last tag; this is an empty string when the input ends with a
        // tag.
        printer.printText(sb.toString());
    }

    public void printObjects(Context context, List<Object> objects)
    {
        SrPrinter printer = SrPrinter.getInstance(context);
        print(printer, objects);
    }

    public void printData(Context context, byte[] data)
    {
        SrPrinter printer = SrPrinter.getInstance(context);
        printer.printEpson(data);
    }
}
