// Stand-in for the driver lookup com.hoho.android.usbserial.driver.UsbSerialProber (written from
// sk.meldelor.qrpay_lib.HemiSerial); not vendor code. It knows one kind of device: a USB CDC (communications class)
// device, served by CdcAcmSerialDriver; for any other it returns null.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

public class UsbSerialProber {
  private static final UsbSerialProber DEFAULT = new UsbSerialProber();

  public static UsbSerialProber getDefaultProber() {
    return DEFAULT;
  }

  public UsbSerialDriver probeDevice(UsbDevice device) {
    if (device.getDeviceClass() == UsbConstants.USB_CLASS_COMM) return new CdcAcmSerialDriver(device);
    for (int i = 0; i < device.getInterfaceCount(); i++)
      if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) return new CdcAcmSerialDriver(device);
    return null;
  }
}
