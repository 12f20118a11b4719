// Stand-in for the customer display a1088sdk.PrnDspA1088 (written from cz.calnora.DeviceZonerich.lcd); not vendor
// code. What the display shows goes into stubs.PrintLog as device "a1088".
package a1088sdk;

import android.content.Context;

import stubs.PrintLog;

public class PrnDspA1088 {
  private boolean open;

  public PrnDspA1088(Context context) {
  }

  public void DSP_Open(String device, int baudrate, int flags) {
    open = true;
  }

  public void DSP_Clear() {
    if (!open) throw new IllegalStateException("display not open");
    PrintLog.append("a1088", "[clear]");
  }

  public void DSP_DisplayString(String text) {
    if (!open) throw new IllegalStateException("display not open");
    PrintLog.append("a1088", text);
  }

  public void DSP_LED_SetStatus(int status) {
  }

  public void DSP_Close() {
    open = false;
  }
}
