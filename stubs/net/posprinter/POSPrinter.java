// Stand-in for the command builder net.posprinter.POSPrinter of the printer SDK (written from cz.calnora.PrinterP502a);
// not vendor code. Each call sends plain ESC/POS (stubs.EscPos) over the connection and returns this for chaining.
package net.posprinter;

import android.graphics.Bitmap;

import stubs.EscPos;

public class POSPrinter {
  private final IDeviceConnection connection;

  public POSPrinter(IDeviceConnection connection) {
    this.connection = connection;
  }

  public POSPrinter initializePrinter() {
    return sendData(EscPos.init());
  }

  public POSPrinter selectCodePage(int page) {
    return sendData(EscPos.codePage(page));
  }

  public POSPrinter sendData(byte[] data) {
    connection.sendData(data);
    return this;
  }

  public POSPrinter printBitmap(Bitmap bitmap, int alignment, int width) {
    sendData(EscPos.align(alignment));
    return sendData(EscPos.raster(bitmap, width));
  }

  public POSPrinter printQRCode(String content) {
    return sendData(EscPos.qr(content));
  }

  public POSPrinter feedLine() {
    return sendData(new byte[]{'\n'});
  }

  public POSPrinter cutHalfAndFeed(int lines) {
    return sendData(EscPos.cut(lines));
  }
}
