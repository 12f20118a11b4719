// Stand-in for com.rt.printerlibrary.bean.UsbConfigBean of the thermal-printer library (written from cz.calnora.DeviceImachine, DeviceImachineSerial
// and DeviceImachineUsb). Not vendor code.
package com.rt.printerlibrary.bean;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDevice;

public class UsbConfigBean {
  final UsbDevice usbDevice;

  public UsbConfigBean(Context context, UsbDevice usbDevice, PendingIntent permissionIntent) {
    this.usbDevice = usbDevice;
  }

  public UsbDevice getUsbDevice() {
    return usbDevice;
  }
}
