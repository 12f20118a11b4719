// Stand-in for the customer display cn.jaltevex.wtandroidjar.DspPos of the POS device SDK (written from
// cz.calnora.eet.babisjevul.CustomerDisplay); not vendor code. Shown lines go into stubs.PrintLog as device
// "dsppos" ("[clear]" for DSP_Init), as "line N: text".
package cn.jaltevex.wtandroidjar;

import stubs.PrintLog;

public class DspPos {
  private final String port;
  private boolean open = true;

  public DspPos(String port, ComIO.Baudrate baudrate) {
    this.port = port;
  }

  private void check() {
    if (!open) throw new IllegalStateException("display " + port + " closed");
  }

  public void DSP_Init() {
    check();
    PrintLog.append("dsppos", "[clear]");
  }

  public void DSP_DisplayLine(int line, String text, String charset) {
    check();
    PrintLog.append("dsppos", "line " + line + ": " + text);
  }

  public void DSP_Close() {
    open = false;
  }
}
