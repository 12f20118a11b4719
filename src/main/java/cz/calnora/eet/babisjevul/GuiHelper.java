/*
 * Static helpers for the app's screens. getIconWithSum paints the last receipt's total onto a
 * printer icon and leaves that receipt in lastReceipt. setToolbarColor picks the action bar color
 * from the launching intent and two flags, and getDefaulNumColumns derives a grid column count
 * from screen width.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class GuiHelper {

    /**
     * Refreshed by every getIconWithSum call, and null when EetDb returns no receipt.
     */
    static public Receipt lastReceipt;

    public static Drawable getIconWithSum(Context ctx){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoded bitmap must be mutable, because the Canvas below draws the sum directly onto
        // it.
        options.inMutable = true;
        Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.printer_last, options);

        lastReceipt = new EetDb().getLastReceipt(ctx);
        if(lastReceipt != null){
            double sum = lastReceipt.getSum();
            String txt = String.format(Locale.getDefault(), "%.2f", sum);
            // The text size is 14 dp for sums under 100 and 12 dp otherwise, converted to pixels;
            // at densityDpi 320 a sum of 50 gets 28 px.
            int px = (int) ((sum < 100 ? 14 : 12) * (ctx.getResources().getDisplayMetrics().densityDpi / 160f));
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setTextSize(px);
            Canvas canvas = new Canvas(bmp);
            Rect rect = new Rect();
            paint.getTextBounds(txt, 0, txt.length(), rect);
            // px divided by the dp size is roughly the density factor, subtracted before halving
            // to nudge the text left; the baseline at the text height puts the sum against the top
            // edge.
            canvas.drawText(txt, (bmp.getWidth() - rect.width() - px / (sum < 100 ? 14 : 12)) / 2, rect.height(), paint);
        }
        return new BitmapDrawable(ctx.getResources(), bmp);
    }

    public static void setToolbarColor(AppCompatActivity activity, boolean isError, boolean isSpecial){
        // The intent action takes priority over both flags, and isError is only consulted when
        // neither the action nor isSpecial applies.
        if("ACTION_PROCESS_RECEIPT".equals(activity.getIntent().getAction())){
            activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4CAF50")));
        } else if(isSpecial){
            activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#E91E63")));
        } else {
            activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(isError ? "#f44336" : "#039BE5")));
        }
    }

    public static int getDefaulNumColumns(Context ctx){
        Configuration config = ctx.getResources().getConfiguration();
        int dens=config.screenWidthDp;
        int columnWidth = (int)(ctx.getResources().getDimension(R.dimen.gridView_columnWidth)/ctx.getResources().getDisplayMetrics().density);
        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
            dens /= 2;
        }
        // Column width is turned back into dp so it matches screenWidthDp, and landscape halves
        // the width first; for example 800 dp in landscape with 120 dp columns gives 400 / 120 =
        // 3.
        return dens/columnWidth;
    }


}
