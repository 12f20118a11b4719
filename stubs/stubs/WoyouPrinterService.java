// Stand-in for the device's printer service behind woyou.aidlservice.jiuiv5.IWoyouService (the app binds it with
// the action "woyou.aidlservice.jiuiv5.IWoyouService"): prints raw ESC/POS data and shows customer-display text
// and bitmaps into stubs.PrintLog, as devices "woyou" and "woyou-lcd". A test binds it, e.g. through Robolectric's
// ShadowApplication.setComponentNameAndServiceForBindService.
package stubs;

import android.graphics.Bitmap;
import android.os.RemoteException;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class WoyouPrinterService extends IWoyouService.Stub {
  @Override
  public void printerInit(ICallback callback) throws RemoteException {
    if (callback != null) callback.onRunResult(true);
  }

  @Override
  public void sendRAWData(byte[] data, ICallback callback) throws RemoteException {
    PrintLog.escPos("woyou", data);
    if (callback != null) callback.onRunResult(true);
  }

  @Override
  public void sendLCDCommand(int flag) {
    // display control (the app sends 2 or 3 before text); it changes nothing the log shows
  }

  @Override
  public void sendLCDString(String string, ICallback callback) throws RemoteException {
    PrintLog.append("woyou-lcd", string);
    if (callback != null) callback.onRunResult(true);
  }

  @Override
  public void sendLCDBitmap(Bitmap bitmap, ICallback callback) throws RemoteException {
    PrintLog.bitmap("woyou-lcd", bitmap);
    if (callback != null) callback.onRunResult(true);
  }
}
