// Stand-in for the CDC-ACM driver com.hoho.android.usbserial.driver.CdcAcmSerialDriver (written from
// sk.meldelor.qrpay_lib.HemiSerial); not vendor code. Its one port moves bytes through the line of the device's name
// (UsbDevice.getDeviceName()) in stubs.SerialLines: a peer a test attached there, or the line's buffer.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import stubs.SerialLines;

public class CdcAcmSerialDriver implements UsbSerialDriver {
  private final UsbDevice device;
  private final UsbSerialPort port = new Port();

  public CdcAcmSerialDriver(UsbDevice device) {
    this.device = device;
  }

  @Override
  public List<UsbSerialPort> getPorts() {
    return Collections.singletonList(port);
  }

  private final class Port implements UsbSerialPort {
    private SerialLines.Port line;

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
      if (connection == null) throw new IOException("no connection");
      if (line != null) throw new IOException("already open");
      line = SerialLines.get(device.getDeviceName()).open();
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
      // Baud rate, data and stop bits and parity are ignored here; the library sends them to the
      // device.
      if (line == null) throw new IOException("not open");
    }

    @Override
    public void write(byte[] src, int timeout) throws IOException {
      if (line == null) throw new IOException("not open");
      line.output.write(src);
    }

    @Override
    public int read(byte[] dest, int timeout) throws IOException {
      if (line == null) throw new IOException("not open");
      return line.read(dest, timeout);
    }

    @Override
    public void close() throws IOException {
      if (line == null) throw new IOException("not open");
      line.close();
      line = null;
    }
  }
}
