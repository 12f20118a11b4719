package cz.calnora;

import cn.jaltevex.wtandroidjar.ComIO;

/**
 * Inner printer of the Jaltevex terminals (IDT800, AnyPOS100): the ESC/POS bytes go to its serial
 * port.
 */
public class JaltevexPrinter {
  private static final String PRINTER_PORT = "/dev/ttySAC1";

  public void printData(byte[] data) {
    // Null or empty data opens no port.
    if (data == null || data.length == 0) return;
    ComIO comIO = new ComIO(PRINTER_PORT);
    try {
      comIO.write(data);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // In finally, so it also runs after a failed write.
      comIO.readFinish();
    }
  }
}
