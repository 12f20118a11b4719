package cz.calnora.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns a bitmap into an ESC/POS raster image (GS v 0).
 */
public class PrintPicture {

  /**
   * Every pixel darker than middle grey prints black; transparent pixels stay white. The width is
   * padded to whole bytes. Returns null for a missing or empty bitmap.
   *
   * @param mBitmap image
   * @param mode    raster mode of GS v 0 (0 normal, 1 double width, 2 double height, 3 both)
   */
  public static byte[] POS_PrintNormalizedBMP(Bitmap mBitmap, int mode) {
    if (mBitmap == null || mBitmap.getWidth() == 0 || mBitmap.getHeight() == 0) return null;
    int width = mBitmap.getWidth();
    int height = mBitmap.getHeight();
    // For example, width 384 gives 48 bytes per row, and width 10 gives 2, whose last 6 bits stay
    // 0 (white).
    int bytesPerRow = (width + 7) / 8;

    // The 8-byte header is GS v 0 m xL xH yL yH.
    byte[] data = new byte[8 + bytesPerRow * height];
    data[0] = 0x1D;
    data[1] = 0x76;
    data[2] = 0x30;
    data[3] = (byte) mode;
    // Row bytes and height are sent low byte first.
    data[4] = (byte) (bytesPerRow % 256);
    data[5] = (byte) (bytesPerRow / 256);
    data[6] = (byte) (height % 256);
    data[7] = (byte) (height / 256);

    int[] row = new int[width];
    for (int y = 0; y < height; y++) {
      mBitmap.getPixels(row, 0, width, 0, y, width, 1);
      for (int x = 0; x < width; x++) {
        int pixel = row[x];
        // The bit stays 0, so a mostly transparent pixel prints white.
        if (Color.alpha(pixel) < 128) continue;
        // luminance by the usual weights, 0 black to 255 white
        int gray = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
        if (gray < 128) {
          // The high bit is the leftmost of the byte's 8 pixels.
          data[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
        }
      }
    }
    return data;
  }
}
