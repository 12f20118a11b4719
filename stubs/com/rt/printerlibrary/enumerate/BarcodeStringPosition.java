// Stand-in for com.rt.printerlibrary.enumerate.BarcodeStringPosition of the thermal-printer library (written from cz.calnora.DeviceImachine, DeviceImachineSerial
// and DeviceImachineUsb). Not vendor code.
package com.rt.printerlibrary.enumerate;

public enum BarcodeStringPosition {
  BELOW_BARCODE
}
