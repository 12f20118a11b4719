// Stand-in for the serial-port class android.com.portablepowerbankctrldemo.SerialPort (written from
// cz.calnora.DeviceDriverSerial and DeviceDriverSerialTc); not vendor code. The port is the line of that device
// file in stubs.SerialLines: a peer a test attached there, or the line's buffers.
package android.com.portablepowerbankctrldemo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import stubs.SerialLines;

public class SerialPort {
  private final SerialLines.Port port;

  public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
    port = SerialLines.get(device.getPath()).open();
  }

  public InputStream getInputStream() {
    return port.input;
  }

  public OutputStream getOutputStream() {
    return port.output;
  }

  public void close() {
    port.close();
  }

  public void seriaPortClose() {
    port.close();
  }
}
