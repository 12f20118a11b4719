// Stand-in for com.rt.printerlibrary.observer.PrinterObserver of the thermal-printer library (written from cz.calnora.DeviceImachine, DeviceImachineSerial
// and DeviceImachineUsb). Not vendor code.
package com.rt.printerlibrary.observer;

import com.rt.printerlibrary.connect.PrinterInterface;

public interface PrinterObserver {
  // state 1: connected, 0: disconnected
  void printerObserverCallback(PrinterInterface printerInterface, int state);

  void printerReadMsgCallback(PrinterInterface printerInterface, byte[] msg);
}
