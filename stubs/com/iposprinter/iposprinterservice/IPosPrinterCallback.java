// Stand-in for the printer service's AIDL callback com.iposprinter.iposprinterservice.IPosPrinterCallback
// (written from cz.calnora.DeviceTc, which implements IPosPrinterCallback.Stub). Not vendor code.
package com.iposprinter.iposprinterservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPosPrinterCallback extends IInterface {
  void onRunResult(boolean isSuccess) throws RemoteException;

  void onReturnString(String result) throws RemoteException;

  abstract class Stub extends Binder implements IPosPrinterCallback {
    private static final String DESCRIPTOR = "com.iposprinter.iposprinterservice.IPosPrinterCallback";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
