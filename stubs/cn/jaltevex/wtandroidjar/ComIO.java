// Stand-in for the serial-port class cn.jaltevex.wtandroidjar.ComIO of the POS device SDK (written from
// cz.calnora.eet.babisjevul.CustomerDisplay, which uses its baud rates, and cz.calnora.JaltevexPrinter); not vendor
// code. The port is the line of that device name in stubs.SerialLines: a peer a test attached there (for a printer
// on the port, e.g. stubs.PrintLog.printer(..)), or the line's buffer. readFinish releases the port.
package cn.jaltevex.wtandroidjar;

import java.io.IOException;

import stubs.SerialLines;

public class ComIO {
  public enum Baudrate {
    BAUD_9600
  }

  private final SerialLines.Port port;

  public ComIO(String device) {
    port = SerialLines.get(device).open();
  }

  public void write(byte[] data) throws IOException {
    port.output.write(data);
  }

  public void readFinish() {
    port.close();
  }
}
