package cz.calnora;

import android.content.Context;
import android.graphics.Bitmap;

import android.com.portablepowerbankctrldemo.SerialPort;

import java.io.File;
import java.io.OutputStream;

/**
 * Inner printer of the older ZKC terminals. They take the ready ESC/POS stream on their serial
 * port; like P2000Printer, the printing happens in the constructor.
 */
public class ZkcOldmodelsPrinter {
  private static final String PRINTER_PORT = "/dev/ttyS1";
  private static final int BAUDRATE = 115200;

  public ZkcOldmodelsPrinter(Context context, byte[] epsonData, int lineLength, String textReceiptData, Bitmap headerImage, Bitmap footerImage) {
    // The images are already part of epsonData, built by EpsonPrinter.createEpsonData.
    send(epsonData);
  }

  /**
   * Does nothing for null or empty data. A failure to open or write the port is only logged, so
   * the caller never learns whether the receipt was printed.
   */
  static void send(byte[] data) {
    if (data == null || data.length == 0) return;
    SerialPort serialPort = null;
    try {
      serialPort = new SerialPort(new File(PRINTER_PORT), BAUDRATE, 0);
      OutputStream os = serialPort.getOutputStream();
      os.write(data);
      os.flush();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // The port is closed even when the write failed. It stays null when opening threw, so there
      // is nothing to close then.
      if (serialPort != null) serialPort.close();
    }
  }
}
