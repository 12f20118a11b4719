// Stand-in for the printer cn.weipass.pos.sdk.Printer of the POS SDK (written from cz.calnora.DeviceAclass); not
// vendor code. It prints into stubs.PrintLog as device "weipos"; an image arrives as encoded (PNG) bytes.
package cn.weipass.pos.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import stubs.PrintLog;

public class Printer implements IPrint {
  private static final String DEVICE = "weipos";

  public enum FontFamily {
    SONG
  }

  public enum FontSize {
    SMALL
  }

  public enum FontStyle {
    BOLD
  }

  private OnEventListener listener;

  @Override
  public void setOnEventListener(OnEventListener listener) {
    this.listener = listener;
  }

  public void printImage(byte[] image, Gravity gravity) {
    Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
    if (bitmap != null) PrintLog.bitmap(DEVICE, bitmap);
    else PrintLog.append(DEVICE, "[image " + image.length + " bytes]");
  }

  public void printQrCode(String data, int size, Gravity gravity) {
    PrintLog.append(DEVICE, "[qr " + data + "]");
  }

  public void printText(String text, FontFamily family, FontSize size, FontStyle style, Gravity gravity) {
    PrintLog.append(DEVICE, text);
  }
}
