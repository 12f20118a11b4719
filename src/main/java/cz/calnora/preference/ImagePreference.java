/*
 * Lets the user attach a picture that is reduced to a black-and-white PNG and kept as a Base64
 * string in this preference's value. createBitmapInTask converts an image URI on a background
 * task: it loads, downsamples and scales to a printer width chosen from "lineLength", then
 * converts to greyscale, thresholds, encodes and persists. The view adds the image with a red
 * clear button under the default row. Clearing persists an empty string and hides the frame. Both
 * background tasks write bitmapBW and show it in onPostExecute only when the view already exists.
 */
package cz.calnora.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cz.calnora.eet.babisjevul.R;
import cz.calnora.printer.Other;

import java.io.ByteArrayOutputStream;

public class ImagePreference extends Preference {

    /**
     * Shared between the AsyncTasks and the UI thread. It stays null until a decode or conversion
     * finishes.
     */
    private Bitmap bitmapBW;
    private CharSequence summary;
    private ImageView imageView;
    private FrameLayout frame;

    public ImagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Keeps the summary from the XML attributes, because setSummary("") later overwrites it
        // while an image is shown and clearing must restore it.
        summary = getSummary();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The default row is wrapped in a vertical layout with the image frame placed below it.
        View view = super.onCreateView(parent);
        try {
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);

            frame = new FrameLayout(getContext());

            ImageView imageView = this.imageView = new ImageView(getContext());
            imageView.setAdjustViewBounds(true);
            imageView.setImageBitmap(bitmapBW);
            // The first view creation decodes the persisted string in the background. Later
            // creations reuse the cached bitmap.
            if (bitmapBW == null) {
                decodeBitmapInTask(getPersistedString(""));
            }

            ImageButton imageButton = new ImageButton(getContext());
            imageButton.setImageResource(R.mipmap.ic_content_clear_grey_36dp);
            imageButton.setColorFilter(IdentityPreference.RED);
            // Scaled by dp2px, e.g. 28dp at 480 dpi gives a 84x84 px button.
            imageButton.setLayoutParams(new ViewGroup.LayoutParams(dp2px(28), dp2px(28)));
            imageButton.setBackgroundResource(R.drawable.bg_transparent);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing empties the stored value, brings back the original summary and
                    // hides the frame in one step.
                    persistString("");
                    setSummary(summary);
                    frame.setVisibility(View.GONE);
                }
            });

            frame.addView(imageView);
            frame.addView(imageButton);

            layout.addView(view);
            layout.addView(frame);

            // Visibility follows the stored value: empty means no image and the original summary,
            // otherwise the summary is blanked because the picture is shown.
            String blockKey = getPersistedString("");
            if (blockKey.isEmpty())
            {
                setSummary(summary);
                frame.setVisibility(View.GONE);
            }
            else
            {
                setSummary("");
            }
            return layout;
        } catch (Exception e) {
            // On any failure the plain default row is returned without the image frame.
            return view;
        }
    }


    private void decodeBitmapInTask(String base64) {
        new DataProcessTask().execute(base64);
    }
    public void createBitmapInTask(Uri uri) {
        new BitmapProcessTask().execute(uri);
    }

    /**
     * The steps must run in this order: scaling before greyscale and thresholding keeps the
     * per-pixel loop small, and encoding comes last. An exception is only logged, and the method
     * returns whatever bitmap was last assigned, possibly null.
     */
    private Bitmap createNormalizedBitmap(Context context, Uri uri, int targetWidth)
    {
        Bitmap scaledBitmap = null;
        try {
            Bitmap orginal = createBitmapByUri(context, uri);

            scaledBitmap = resizeBitmap(orginal, targetWidth);
            scaledBitmap = creteMonochromeBitmap(scaledBitmap);
            monochromeToBW(scaledBitmap);
            String base64 = encodeToBase64(scaledBitmap);
            persistString(base64);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return scaledBitmap;
    }

    private int dp2px(float dp) {
        // 160 DPI = 1 DP to PX
        return (int) (dp * (getContext().getResources().getDisplayMetrics().densityDpi / 160f));
    }

    private static Bitmap createBitmapByUri(Context context, Uri uri) {
        // retrive file path
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        // Resolves the content URI to a file path through the DATA column of the first row.
        Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String imagePath = cursor.getString(columnIndex);
        cursor.close();

        // get bitmap size
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight so the sample size can be chosen
        // without loading pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        // nastavenie vzorkovania
        options.inJustDecodeBounds = false;
        int MAX_WIDTH = 1200;
        if (options.outWidth > MAX_WIDTH)
            options.inSampleSize = options.outWidth / MAX_WIDTH;
        return BitmapFactory.decodeFile(imagePath, options);
    }
    private static Bitmap resizeBitmap(Bitmap bitmap, int targetWidth)
    {
        // width and height must be multiples of 8
        int width = (targetWidth + 7) / 8 * 8;
        int height = bitmap.getHeight() * width / bitmap.getWidth();
        height = (height + 7) / 8 * 8;

        // Only the width is compared, so a bitmap already at the target width is returned
        // unchanged.
        if (bitmap.getWidth() != width)
            return Other.resizeImage(bitmap, width, height);
        else
            return bitmap;
    }
    private static Bitmap creteMonochromeBitmap(Bitmap src)
    {
        // Create another bitmap that will hold the results of the filter.
        Bitmap bmpGrayscale = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        // Create a canvas to draw on the new image.
        Canvas canvas = new Canvas(bmpGrayscale);

        // Create a color matrix for the grayscale image.
        ColorMatrix cm = new ColorMatrix();

        // Identify the location in the color matrix for saturation, and change it to 0 (grayscale).
        cm.setSaturation(0);

        // Create a paint filter to draw the original image pixels through the saturation matrix.
        Paint p = new Paint();
        p.setColorFilter(new ColorMatrixColorFilter(cm));

        // Draw the original image to the new image, using the grayscale paint filter.
        canvas.drawBitmap(src, 0, 0, p);

        return bmpGrayscale;
    }
    /**
     * Thresholds in place. Weighted luminance is scaled by 1000, so 128000 marks mid-grey 128. A
     * grey of 100 gives 100000, which is black, while 200 gives white. Pixels with alpha 128 or
     * below become white. x walks rows and y columns, matching getPixel(y, x).
     */
    private static void monochromeToBW(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        for (int x = 0; x < height; x++) {
            for (int y = 0; y < width; y++) {
                int color = bmp.getPixel(y, x);

                // vazeny jas (x1000)
                int avg = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color));
                int a = Color.alpha(color);
                color = (avg < 128000 && a > 128) ? Color.BLACK : Color.WHITE;
                bmp.setPixel(y, x, color);
            }
        }
    }
    private static String encodeToBase64(Bitmap scaledBitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }
    public static Bitmap decodeBase64(String input) {
        byte[] decodedByte = Base64.decode(input, 0);
        return BitmapFactory
                .decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    /**
     * Decodes the stored string off the UI thread. The bitmap appears only if onCreateView has
     * already created imageView.
     */
    private class DataProcessTask extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(String... strings) {
            bitmapBW = decodeBase64(strings[0]);
            return (long) 0;
        }
        @Override
        protected void onPostExecute(Long result) {
            if (imageView != null)
                imageView.setImageBitmap(bitmapBW);
        }
    }
    private class BitmapProcessTask extends AsyncTask<Uri, Integer, Long> {
        @Override
        protected Long doInBackground(Uri... uris) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
            // sirka textu v znakoch
            int lineLength = Integer.valueOf(sp.getString("lineLength", "32"));
            // sirka tlace v bodoch
            int width = lineLength < 48 ? 384 : 576;

            bitmapBW = createNormalizedBitmap(getContext(), uris[0], width);
            return (long) 0;
        }
        @Override
        protected void onPostExecute(Long result) {
            // Shows the frame and blanks the summary only when the view exists. Otherwise the new
            // image appears on the next view creation, through the cached bitmap.
            if (imageView != null) {
                imageView.setImageBitmap(bitmapBW);
                frame.setVisibility(View.VISIBLE);
                setSummary("");
            }
        }
    }
}
