// Stand-in for com.rt.printerlibrary.printer.RTPrinter of the thermal-printer library (written from cz.calnora.DeviceImachine, DeviceImachineSerial
// and DeviceImachineUsb). Not vendor code: connecting reports state 1 (0 for a USB config without a device) to the observers; writes go to the printer interface synchronously.
package com.rt.printerlibrary.printer;

import com.rt.printerlibrary.bean.SerialPortConfigBean;
import com.rt.printerlibrary.bean.UsbConfigBean;
import com.rt.printerlibrary.connect.PrinterInterface;
import com.rt.printerlibrary.observer.PrinterObserverManager;

public class RTPrinter {
  private PrinterInterface printerInterface;
  private boolean connected;

  public void setPrinterInterface(PrinterInterface printerInterface) {
    this.printerInterface = printerInterface;
  }

  public void connect(SerialPortConfigBean config) {
    connected = true;
    PrinterObserverManager.getInstance().notifyState(printerInterface, 1);
  }

  public void connect(UsbConfigBean config) {
    connected = config.getUsbDevice() != null;
    PrinterObserverManager.getInstance().notifyState(printerInterface, connected ? 1 : 0);
  }

  public void disConnect() {
    if (!connected) return;
    connected = false;
    PrinterObserverManager.getInstance().notifyState(printerInterface, 0);
  }

  public void writeMsg(byte[] msg) {
    if (!connected) throw new IllegalStateException("printer not connected");
    printerInterface.writeMsg(msg);
  }

  public void writeMsgAsync(byte[] msg) {
    writeMsg(msg);
  }
}
