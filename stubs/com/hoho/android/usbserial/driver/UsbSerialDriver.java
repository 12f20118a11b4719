// Stand-in for the USB serial driver type com.hoho.android.usbserial.driver.UsbSerialDriver (written from
// sk.meldelor.qrpay_lib.HemiSerial); not vendor code.
package com.hoho.android.usbserial.driver;

import java.util.List;

public interface UsbSerialDriver {
  List<UsbSerialPort> getPorts();
}
