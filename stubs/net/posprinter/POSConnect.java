// Stand-in for the connection factory net.posprinter.POSConnect of the printer SDK (written from
// cz.calnora.PrinterP502a); not vendor code. Every connection type reaches the stand-in printer, which prints what
// it is sent into stubs.PrintLog as device "posprinter" and sends nothing back. connect reports its status on the
// main looper, as the SDK does asynchronously.
package net.posprinter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.posprinter.posprinterface.IDataCallback;
import net.posprinter.posprinterface.IStatusCallback;

import java.util.List;

import stubs.PrintLog;

/**
 * createDevice throws unless init ran first. A connection counts as connected only for a non-empty
 * connect string. Each sent array is logged as ESC/POS and reported as fully sent. Reads never
 * call their callbacks, and readSync returns an empty array.
 */
public class POSConnect {
  private static boolean initialized;

  public static void init(Context context) {
    initialized = true;
  }

  public static IDeviceConnection createDevice(int type) {
    if (!initialized) throw new IllegalStateException("POSConnect.init not called");
    return new Connection(type);
  }

  private static final class Connection implements IDeviceConnection {
    private final int type;
    private volatile boolean connected;
    private String connectInfo;

    Connection(int type) {
      this.type = type;
    }

    private void check() {
      if (!connected) throw new IllegalStateException("printer not connected");
    }

    @Override
    public void sendData(byte[] data) {
      sendSync(data);
    }

    @Override
    public void sendData(List<byte[]> data) {
      for (byte[] d : data) sendSync(d);
    }

    @Override
    public void readData(IDataCallback readCallback) {
      check();
    }

    @Override
    public void readData(int expectedByteNum, IDataCallback readCallback) {
      check();
    }

    @Override
    public void startReadLoop(IDataCallback readCallback) {
      check();
    }

    @Override
    public byte[] readSync(int expectedByteNum) {
      check();
      return new byte[0];
    }

    @Override
    public void close() {
      closeSync();
    }

    @Override
    public void closeSync() {
      connected = false;
    }

    @Override
    public void connect(String connectInfo, IConnectListener connectListener) {
      new Handler(Looper.getMainLooper()).post(() -> {
        boolean ok = connectSync(connectInfo, (IConnectListener) null);
        if (connectListener != null) connectListener.onStatus(ok ? 1 : 4, connectInfo, ok ? "connected" : "no printer");
      });
    }

    @Override
    public boolean connectSync(String connectInfo, IConnectListener connectListener) {
      this.connectInfo = connectInfo;
      connected = connectInfo != null && !connectInfo.isEmpty();
      return connected;
    }

    @Override
    public void connect(String connectInfo, IPOSListener posListener) {
      // Unlike the listener overload, this connects without reporting any status.
      new Handler(Looper.getMainLooper()).post(() -> connectSync(connectInfo, (IConnectListener) null));
    }

    @Override
    public boolean connectSync(String connectInfo, IPOSListener posListener) {
      return connectSync(connectInfo, (IConnectListener) null);
    }

    @Override
    public boolean isConnect() {
      return connected;
    }

    @Override
    public void isConnect(byte[] data, IStatusCallback isConnCallback) {
    }

    @Override
    public void setConnectInfo(String connInfo) {
      this.connectInfo = connInfo;
    }

    @Override
    public String getConnectInfo() {
      return connectInfo;
    }

    @Override
    public int getConnectType() {
      return type;
    }

    @Override
    public void setSendCallback(IStatusCallback sendCallback) {
    }

    @Override
    public int sendSync(byte[] data) {
      check();
      PrintLog.escPos("posprinter", data);
      return data.length;
    }
  }
}
