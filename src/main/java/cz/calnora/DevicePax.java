/*
 * Prints a list of logos and text blocks on a PAX terminal printer obtained through the
 * NeptuneLite DAL. printObjects fetches the printer on first use and caches it; if the lookup
 * fails, it stays null, the call prints nothing and the next call tries again. print initializes
 * the printer and queues each Bitmap centered. Each String is rendered into a monospace bitmap 384
 * pixels wide and queued as well, and start is called only after the whole list has been queued.
 */
package cz.calnora;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.pax.dal.IDAL;
import com.pax.dal.IPrinter;
import com.pax.gl.page.IPage;
import com.pax.gl.page.PaxGLPage;
import com.pax.neptunelite.api.NeptuneLiteUser;

import java.util.List;

public class DevicePax
{
    private static DevicePax instance = null;

    /**
     * Null until the DAL lookup in printObjects succeeds; print is reached only when it is set.
     */
    private IPrinter printer = null;

    private DevicePax(){}

    public static DevicePax getInstance()
    {
        if (instance == null)
            instance = new DevicePax();

        return instance;
    }

    private static final String QR_PREFIX = "";


    /**
     * Renders one text block into a page bitmap at font size 20, left aligned, 384 pixels wide.
     */
    private Bitmap createBitmapWithText(Context context, String s)
    {
        PaxGLPage device = PaxGLPage.getInstance(context);
        IPage iPage = device.createPage();

        Typeface typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        iPage.setTypefaceObj(typeface);

        s = s.replaceAll("", "");
        // Removes one trailing newline so the page does not end with an empty line; a string that
        // is only "\n" is kept as it is.
        if (s.endsWith("\n") && s.length() > 1) s = s.substring(0, s.length()-1);

        iPage.addLine().addUnit(s, 20, IPage.EAlign.LEFT, 1);

        return device.pageToBitmap(iPage, 384);
    }

    private void print(Context context, List<Object> objects)
    {
        try {
            printer.init();
            printer.setGray(250);

            for (Object obj : objects)
            {
                if (obj instanceof Bitmap) // logo
                {
                    Bitmap bmp = (Bitmap) obj;
                    printer.setAlignMode((short) 1);
                    printer.printBitmap(bmp);
                    // Restores left alignment so that the text bitmaps that follow are not
                    // centered.
                    printer.setAlignMode((short) 0); // revert align mode
                }
                else
                {
                    String s = (String)obj;

                    if (s.startsWith(QR_PREFIX))
                    {
                        String data = s.substring(4).replace("\n", "");
                        continue;
                    }

                    Bitmap text = createBitmapWithText(context, s);
                    printer.printBitmap(text);
                }
            }

            // Nothing is started until the loop finishes, and any Throwable in the loop skips the
            // start call entirely.
            printer.start();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    public void printObjects(Context context, int width, List<Object> objects)
    {
        if (printer == null)
        {
            try
            {
                NeptuneLiteUser user = NeptuneLiteUser.getInstance();
                IDAL dal = user.getDal(context);
                printer = dal.getPrinter();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if (printer != null)
        {
            print(context, objects);
        }
    }
}
