// Stand-in for com.rt.printerlibrary.bean.SerialPortConfigBean of the thermal-printer library (written from cz.calnora.DeviceImachine, DeviceImachineSerial
// and DeviceImachineUsb). Not vendor code.
package com.rt.printerlibrary.bean;

import android.content.Context;

import java.io.File;

public class SerialPortConfigBean {
  private File file;
  private int baudrate;
  private Context context;

  public SerialPortConfigBean getDefaultConfig() {
    return this;
  }

  public void setFile(File file) {
    this.file = file;
  }

  public void setBaudrate(int baudrate) {
    this.baudrate = baudrate;
  }

  // DeviceImachine calls it through reflection
  public void setContext(Context context) {
    this.context = context;
  }
}
