// Stand-in for com.rt.printerlibrary.exception.SdkException of the thermal-printer library (written from cz.calnora.DeviceImachine, DeviceImachineSerial
// and DeviceImachineUsb). Not vendor code.
package com.rt.printerlibrary.exception;

public class SdkException extends RuntimeException {
  public SdkException(String message) {
    super(message);
  }
}
