// Stand-in for the device's printer service behind recieptservice.com.recieptservice.PrinterInterface (the app binds
// recieptservice.com.recieptservice/.service.PrinterService): prints what it is sent into stubs.PrintLog as device
// "receiptservice"; style settings change nothing the log shows. A test binds it, e.g. through Robolectric's
// ShadowApplication.setComponentNameAndServiceForBindService.
package stubs;

import android.graphics.Bitmap;

import recieptservice.com.recieptservice.PrinterInterface;

/**
 * Logs each print call into PrintLog as device "receiptservice": table cells are joined by spaces
 * and codes become bracketed data such as "[qr data]", while the style, spacing and setCode
 * setters have empty bodies.
 */
public class ReceiptPrinterService extends PrinterInterface.Stub {
  private static final String DEVICE = "receiptservice";

  @Override
  public void printEpson(byte[] data) {
    PrintLog.escPos(DEVICE, data);
  }

  @Override
  public void printText(String text) {
    PrintLog.append(DEVICE, text);
  }

  @Override
  public void printBitmap(Bitmap bitmap) {
    PrintLog.bitmap(DEVICE, bitmap);
  }

  @Override
  public void printBarCode(String data, int symbology, int height, int width) {
    PrintLog.append(DEVICE, "[barcode " + data + "]");
  }

  @Override
  public void printQRCode(String data, int moduleSize, int errorLevel) {
    PrintLog.append(DEVICE, "[qr " + data + "]");
  }

  @Override
  public void setAlignment(int alignment) {
  }

  @Override
  public void setTextSize(float textSize) {
  }

  @Override
  public void nextLine(int lines) {
  }

  @Override
  public void printTableText(String[] text, int[] weight, int[] alignment) {
    PrintLog.append(DEVICE, String.join(" ", text));
  }

  @Override
  public void setTextBold(boolean bold) {
  }

  @Override
  public void setDark(int value) {
  }

  @Override
  public void setLineHeight(float lineHeight) {
  }

  @Override
  public void setTextDoubleWidth(boolean enable) {
  }

  @Override
  public void setTextDoubleHeight(boolean enable) {
  }

  @Override
  public void printPDF417Code(String data, int width, int height) {
    PrintLog.append(DEVICE, "[pdf417 " + data + "]");
  }

  @Override
  public void setCode(String code) {
  }

  @Override
  public void print128BarCode(String data, int symbology, int height, int width) {
    PrintLog.append(DEVICE, "[barcode " + data + "]");
  }
}
