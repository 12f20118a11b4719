// Stand-in for com.rt.printerlibrary.connect.PrinterInterface of the thermal-printer library (written from cz.calnora.DeviceImachine, DeviceImachineSerial
// and DeviceImachineUsb). Not vendor code: the line to the printer; what is written to it is printed into stubs.PrintLog as device "rt" (the stand-in printer sends nothing back).
package com.rt.printerlibrary.connect;

import stubs.PrintLog;

public class PrinterInterface {
  private Object configObject;

  public void setConfigObject(Object configObject) {
    this.configObject = configObject;
  }

  public Object getConfigObject() {
    return configObject;
  }

  public void writeMsg(byte[] msg) {
    PrintLog.escPos("rt", msg);
  }
}
