// Stand-in for com.rt.printerlibrary.enumerate.BmpPrintMode of the thermal-printer library (written from cz.calnora.DeviceImachine, DeviceImachineSerial
// and DeviceImachineUsb). Not vendor code.
package com.rt.printerlibrary.enumerate;

public enum BmpPrintMode {
  MODE_SINGLE_COLOR
}
