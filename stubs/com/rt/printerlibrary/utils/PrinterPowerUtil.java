// Stand-in for com.rt.printerlibrary.utils.PrinterPowerUtil of the thermal-printer library (written from cz.calnora.DeviceImachine, DeviceImachineSerial
// and DeviceImachineUsb). Not vendor code: it keeps the printer's power state.
package com.rt.printerlibrary.utils;

import android.content.Context;

public class PrinterPowerUtil {
  private static boolean power;

  public PrinterPowerUtil(Context context) {
  }

  public void setPrinterPower(boolean on) {
    power = on;
  }
}
