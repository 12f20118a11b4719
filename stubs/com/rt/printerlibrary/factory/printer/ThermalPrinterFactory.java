// Stand-in for com.rt.printerlibrary.factory.printer.ThermalPrinterFactory of the thermal-printer library (written from cz.calnora.DeviceImachine, DeviceImachineSerial
// and DeviceImachineUsb). Not vendor code.
package com.rt.printerlibrary.factory.printer;

import com.rt.printerlibrary.printer.RTPrinter;

public class ThermalPrinterFactory {
  public RTPrinter create() {
    return new RTPrinter();
  }
}
