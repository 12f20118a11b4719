package cz.calnora.printer;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Image helpers for printing.
 */
public class Other {

  /**
   * Scales the bitmap to exactly w x h pixels.
   */
  public static Bitmap resizeImage(Bitmap bitmap, int w, int h) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    Matrix matrix = new Matrix();
    // Each axis scales separately, so the aspect ratio changes unless w:h matches width:height.
    // The true flag enables filtering.
    matrix.postScale((float) w / width, (float) h / height);
    return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
  }
}
