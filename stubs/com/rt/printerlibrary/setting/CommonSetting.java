// Stand-in for com.rt.printerlibrary.setting.CommonSetting of the thermal-printer library (written from cz.calnora.DeviceImachine, DeviceImachineSerial
// and DeviceImachineUsb). Not vendor code.
package com.rt.printerlibrary.setting;

public class CommonSetting {
  private int align;

  public void setAlign(int align) {
    this.align = align;
  }

  public int getAlign() {
    return align;
  }
}
