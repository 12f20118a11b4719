// Stand-in for the built-in printer/customer-display service's AIDL interface woyou.aidlservice.jiuiv5.IWoyouService
// (written from cz.calnora.SunmiPrinter). Only an in-process service is understood: asInterface returns the
// service a binder carries locally (e.g. stubs.WoyouPrinterService bound through Robolectric), else null.
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWoyouService extends IInterface {
  void printerInit(ICallback callback) throws RemoteException;

  void sendRAWData(byte[] data, ICallback callback) throws RemoteException;

  void sendLCDCommand(int flag) throws RemoteException;

  void sendLCDString(String string, ICallback callback) throws RemoteException;

  void sendLCDBitmap(Bitmap bitmap, ICallback callback) throws RemoteException;

  abstract class Stub extends Binder implements IWoyouService {
    private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IWoyouService asInterface(IBinder obj) {
      if (obj == null) return null;
      IInterface local = obj.queryLocalInterface(DESCRIPTOR);
      // A remote binder gives null here; AIDL-generated code returns a proxy instead.
      return local instanceof IWoyouService ? (IWoyouService) local : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
