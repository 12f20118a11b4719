// Stand-in for com.rt.printerlibrary.cmd.EscFactory of the thermal-printer library (written from cz.calnora.DeviceImachine, DeviceImachineSerial
// and DeviceImachineUsb). Not vendor code.
package com.rt.printerlibrary.cmd;

public class EscFactory {
  public Cmd create() {
    return new Cmd();
  }
}
