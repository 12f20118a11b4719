// Stand-in for the USB serial port com.hoho.android.usbserial.driver.UsbSerialPort (written from
// sk.meldelor.qrpay_lib.HemiSerial); not vendor code. Implemented by CdcAcmSerialDriver's port.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
  int PARITY_NONE = 0;

  void open(UsbDeviceConnection connection) throws IOException;

  void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

  void write(byte[] src, int timeout) throws IOException;

  int read(byte[] dest, int timeout) throws IOException;

  void close() throws IOException;
}
