// Stand-in for the built-in printer service's AIDL interface com.iposprinter.iposprinterservice.IPosPrinterService
// (written from cz.calnora.DeviceTc). Only an in-process service is understood: asInterface returns the service a
// binder carries locally (e.g. stubs.IposPrinterService bound through Robolectric), else null.
package com.iposprinter.iposprinterservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPosPrinterService extends IInterface {
  void printerInit(IPosPrinterCallback callback) throws RemoteException;

  void setPrinterPrintAlignment(int alignment, IPosPrinterCallback callback) throws RemoteException;

  void printBitmap(int alignment, int bitmapSize, Bitmap bitmap, IPosPrinterCallback callback) throws RemoteException;

  void printBlankLines(int lines, int height, IPosPrinterCallback callback) throws RemoteException;

  void printQRCode(String data, int moduleSize, int errorLevel, IPosPrinterCallback callback) throws RemoteException;

  void printText(String text, IPosPrinterCallback callback) throws RemoteException;

  void printSpecifiedTypeText(String text, String typeface, int fontSize, IPosPrinterCallback callback) throws RemoteException;

  void printerPerformPrint(int feedLines, IPosPrinterCallback callback) throws RemoteException;

  /**
   * Unlike an AIDL-generated Stub, there is no onTransact, so only in-process calls reach it.
   */
  abstract class Stub extends Binder implements IPosPrinterService {
    private static final String DESCRIPTOR = "com.iposprinter.iposprinterservice.IPosPrinterService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IPosPrinterService asInterface(IBinder obj) {
      if (obj == null) return null;
      IInterface local = obj.queryLocalInterface(DESCRIPTOR);
      // Generated AIDL code wraps a remote binder in a proxy; this stub gives null.
      return local instanceof IPosPrinterService ? (IPosPrinterService) local : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
