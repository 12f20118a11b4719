/*
 * Static helpers for QR bitmap drawing and PNG data-URI encoding, screen sizing and full-screen
 * toggling, MD5 hex digests, random numbers, sleeping, date parsing and formatting, and
 * installed-package checks. The only shared state is one Random instance.
 */
package sk.meldelor.qrpay_lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class Utils {

    private static Random rnd = new Random();


    // velkost QR kodu: 3/4 kratsej strany displeja, najmenej 256 px
    public static int calculateQrSize(Context ctx)
    {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // For a 1080 x 1920 screen, 0.75 of 1080 gives 810; a shorter side under 342 px would give
        // less than 256 and is raised to 256.
        int size = (int)(Math.min(dm.widthPixels, dm.heightPixels) * 0.75f);
        size = Math.max(256, size);
        return size;
    }


    // raw QR text to bitmap
    public static Bitmap encodeAsBitmap(String contents, int dimension, int dimension1) throws WriterException {
        Bitmap bitmap;
        MultiFormatWriter qrCodeWriter = new MultiFormatWriter();
        // The matrix can come back larger than requested, so the bitmap is sized from the matrix
        // and each module is set to an opaque black or white pixel.
        BitMatrix result = qrCodeWriter.encode(contents, BarcodeFormat.QR_CODE, dimension, dimension1, null);
        int width = result.getWidth();
        int height = result.getHeight();
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = result.get(x, y) ? Color.BLACK : Color.WHITE;
                bitmap.setPixel(x, y, pixel);
            }
        }
        return bitmap;
    }

    // hides or shows the statusbar and the navigation bar
    public static void enableFullScreen(Activity act, boolean bFullScreenOn)
    {
        View decorView = act.getWindow().getDecorView();
        int uiOptions;
        // Full-screen sets the layout flags along with the hide flags so content keeps its place
        // as the bars appear; IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide
        // again. The off case leaves only LAYOUT_STABLE, which clears the hide flags.
        if (bFullScreenOn)
        {
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navbar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide statusbar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        else
        {
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }

        decorView.setSystemUiVisibility(uiOptions);
    }


    public static String md5(final String s) throws Exception
    {
        String MD5 = "MD5";
        MessageDigest digest = MessageDigest.getInstance(MD5);
        // Hashes the UTF-8 bytes of the string and returns 32 lowercase hex characters.
        digest.update(s.getBytes("UTF-8"));
        byte[] messageDigest = digest.digest();

        // Create Hex String
        StringBuilder hexString = new StringBuilder();
        for (byte aMessageDigest : messageDigest) {
            // Masking with 0xFF maps a negative byte into 0 to 255, e.g. -1 becomes ff, and
            // one-digit values are padded, so 10 gives 0a.
            String h = Integer.toHexString(0xFF & aMessageDigest);
            while (h.length() < 2)
                h = "0" + h;
            hexString.append(h);
        }
        return hexString.toString();

    }

    // Vracia nahodne cele cislo z rozsahu 0 az max_value - 1
    public static int rnd(int max_value)
    {
        // max_value must be positive, since zero makes the remainder throw ArithmeticException;
        // e.g. nextInt -7 with max_value 5 gives 7 % 5 = 2.
        return Math.abs(rnd.nextInt()) % max_value;
    }

    public static void sleep(int msec)
    {
        try {
            // An interrupt ends the wait early and the method returns normally.
            Thread.sleep(msec);
        }
        catch (InterruptedException ex)
        {
        }
    }

    public static long parseIsoDateToMillis(String sDateTime)
    {
        String yyyy_MM_dd_T_HH_mm_ss_SSS_Z = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(yyyy_MM_dd_T_HH_mm_ss_SSS_Z, Locale.getDefault());
        // Strict parsing rejects out-of-range fields such as month 13. The input must include
        // milliseconds and a literal Z and is read as UTC. A parse failure is rethrown as
        // IllegalArgumentException carrying the input text.
        simpleDateFormat.setLenient(false);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Date dt = simpleDateFormat.parse(sDateTime);
            return dt.getTime();
        }
        catch (ParseException ex)
        {
            ex.printStackTrace();
            throw new IllegalArgumentException("Chyba při parsování datumu: " + sDateTime, ex);
        }
    }

    public static String getDateAsString(long timeInMsec)
    {
        final SimpleDateFormat simpleDateFormat  = new SimpleDateFormat("d.M.yyyy", Locale.getDefault());
        return simpleDateFormat.format(new Date(timeInMsec));
    }

    public static String getDatetimeAsString(long timeInMsec)
    {
        // Formats in the device's time zone, with no leading zeros on day, month or hour and the
        // hour running from 0 to 23.
        final SimpleDateFormat simpleDateFormat  = new SimpleDateFormat("d.M.yyyy H:mm:ss", Locale.getDefault());
        return simpleDateFormat.format(new Date(timeInMsec));
    }


    public static String getTimestampAsString(long timeInMsec)
    {
        // Gives a 12-digit minute-resolution stamp in local time with no separators.
        final SimpleDateFormat simpleDateFormat  = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault());
        return simpleDateFormat.format(new Date(timeInMsec));
    }



    // bitmap to PNG data URI

    public static String bmpToPngDataUri(Bitmap bmp) {
        // A null bitmap gives null, and NO_WRAP keeps the Base64 text on one line so the data URI
        // has no line breaks.
        if (bmp == null) return null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG je bezstratový, quality argument je ignorovaný
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] png = bos.toByteArray();
        String b64 = Base64.encodeToString(png, Base64.NO_WRAP);
        return "data:image/png;base64," + b64;
    }


    // vrati true, ak je balik nainstalovany
    public static boolean isPackageInstalled(Context ctx, String packageName) {
        // getPackageInfo throws when the package is not found, and any exception is treated as not
        // installed.
        try {
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    public static boolean isEkasaInstalled(Context ctx)
    {
        return isPackageInstalled(ctx, "sk.meldelor.ekasa.elio");
    }

}
