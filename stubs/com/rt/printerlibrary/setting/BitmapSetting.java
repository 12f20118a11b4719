// Stand-in for com.rt.printerlibrary.setting.BitmapSetting of the thermal-printer library (written from cz.calnora.DeviceImachine, DeviceImachineSerial
// and DeviceImachineUsb). Not vendor code.
package com.rt.printerlibrary.setting;

import com.rt.printerlibrary.enumerate.BmpPrintMode;

public class BitmapSetting {
  private int bimtapLimitWidth;
  private BmpPrintMode bmpPrintMode;

  public void setBimtapLimitWidth(int bimtapLimitWidth) {
    this.bimtapLimitWidth = bimtapLimitWidth;
  }

  public int getBimtapLimitWidth() {
    return bimtapLimitWidth;
  }

  public void setBmpPrintMode(BmpPrintMode bmpPrintMode) {
    this.bmpPrintMode = bmpPrintMode;
  }
}
