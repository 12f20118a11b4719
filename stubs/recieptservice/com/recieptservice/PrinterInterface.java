// Stand-in for the built-in printer service's AIDL interface recieptservice.com.recieptservice.PrinterInterface
// (written from com.sr.SrPrinter). Only an in-process service is understood: asInterface returns the service a
// binder carries locally (e.g. stubs.ReceiptPrinterService bound through Robolectric), else null.
package recieptservice.com.recieptservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PrinterInterface extends IInterface {
  void printEpson(byte[] data) throws RemoteException;

  void printText(String text) throws RemoteException;

  void printBitmap(Bitmap bitmap) throws RemoteException;

  void printBarCode(String data, int symbology, int height, int width) throws RemoteException;

  void printQRCode(String data, int moduleSize, int errorLevel) throws RemoteException;

  void setAlignment(int alignment) throws RemoteException;

  void setTextSize(float textSize) throws RemoteException;

  void nextLine(int lines) throws RemoteException;

  void printTableText(String[] text, int[] weight, int[] alignment) throws RemoteException;

  void setTextBold(boolean bold) throws RemoteException;

  void setDark(int value) throws RemoteException;

  void setLineHeight(float lineHeight) throws RemoteException;

  void setTextDoubleWidth(boolean enable) throws RemoteException;

  void setTextDoubleHeight(boolean enable) throws RemoteException;

  void printPDF417Code(String data, int width, int height) throws RemoteException;

  void setCode(String code) throws RemoteException;

  void print128BarCode(String data, int symbology, int height, int width) throws RemoteException;

  abstract class Stub extends Binder implements PrinterInterface {
    private static final String DESCRIPTOR = "recieptservice.com.recieptservice.PrinterInterface";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static PrinterInterface asInterface(IBinder obj) {
      if (obj == null) return null;
      IInterface local = obj.queryLocalInterface(DESCRIPTOR);
      // A binder from another process gives null in this stub, unlike AIDL-generated code, whose
      // asInterface wraps such a binder in a proxy; this Stub also has no onTransact, so calls
      // that arrive through the binder from elsewhere are not passed on to its methods.
      return local instanceof PrinterInterface ? (PrinterInterface) local : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
