// Stand-in for com.rt.printerlibrary.factory.connect.SerailPortFactory of the thermal-printer library (written from cz.calnora.DeviceImachine, DeviceImachineSerial
// and DeviceImachineUsb). Not vendor code.
package com.rt.printerlibrary.factory.connect;

import com.rt.printerlibrary.connect.PrinterInterface;

public class SerailPortFactory {
  public PrinterInterface create() {
    return new PrinterInterface();
  }
}
