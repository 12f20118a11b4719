// Stand-in for the connection interface net.posprinter.IDeviceConnection of the printer SDK (written from
// cz.calnora.PrinterP502a, which implements it); not vendor code.
package net.posprinter;

import net.posprinter.posprinterface.IDataCallback;
import net.posprinter.posprinterface.IStatusCallback;

import java.util.List;

/**
 * Declares a printer connection: connect, send, read and close in callback and synchronous forms,
 * plus accessors for the connect info and type.
 */
public interface IDeviceConnection {
  void sendData(byte[] data);

  void sendData(List<byte[]> data);

  void readData(IDataCallback readCallback);

  void readData(int expectedByteNum, IDataCallback readCallback);

  void startReadLoop(IDataCallback readCallback);

  byte[] readSync(int expectedByteNum);

  void close();

  void closeSync();

  void connect(String connectInfo, IConnectListener connectListener);

  boolean connectSync(String connectInfo, IConnectListener connectListener);

  void connect(String connectInfo, IPOSListener posListener);

  boolean connectSync(String connectInfo, IPOSListener posListener);

  boolean isConnect();

  void isConnect(byte[] data, IStatusCallback isConnCallback);

  void setConnectInfo(String connInfo);

  String getConnectInfo();

  int getConnectType();

  void setSendCallback(IStatusCallback sendCallback);

  int sendSync(byte[] data);
}
