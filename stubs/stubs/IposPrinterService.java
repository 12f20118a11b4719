// Stand-in for the device's printer service behind com.iposprinter.iposprinterservice.IPosPrinterService (bound
// with the action "com.iposprinter.iposprinterservice.IPosPrintService"): collects the page and prints it into
// stubs.PrintLog as device "ipos" when printerPerformPrint is called. A test binds it, e.g. through Robolectric's
// ShadowApplication.setComponentNameAndServiceForBindService.
package stubs;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.iposprinter.iposprinterservice.IPosPrinterCallback;
import com.iposprinter.iposprinterservice.IPosPrinterService;

/**
 * Alignment, blank lines, feed lines, typeface, font size and bitmap size are ignored, unlike the
 * device service, which applies them to the printout; every method reports success to a non-null
 * callback at once.
 */
public class IposPrinterService extends IPosPrinterService.Stub {
  private final StringBuilder page = new StringBuilder();

  private void done(IPosPrinterCallback callback) throws RemoteException {
    if (callback != null) callback.onRunResult(true);
  }

  private void line(String s) {
    page.append(s);
    if (!s.endsWith("\n")) page.append('\n');
  }

  @Override
  public synchronized void printerInit(IPosPrinterCallback callback) throws RemoteException {
    page.setLength(0);
    done(callback);
  }

  @Override
  public void setPrinterPrintAlignment(int alignment, IPosPrinterCallback callback) throws RemoteException {
    done(callback);
  }

  @Override
  public synchronized void printBitmap(int alignment, int bitmapSize, Bitmap bitmap, IPosPrinterCallback callback) throws RemoteException {
    line("[bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]");
    done(callback);
  }

  @Override
  public void printBlankLines(int lines, int height, IPosPrinterCallback callback) throws RemoteException {
    done(callback);
  }

  @Override
  public synchronized void printQRCode(String data, int moduleSize, int errorLevel, IPosPrinterCallback callback) throws RemoteException {
    line("[qr " + data + "]");
    done(callback);
  }

  @Override
  public synchronized void printText(String text, IPosPrinterCallback callback) throws RemoteException {
    page.append(text);
    done(callback);
  }

  @Override
  public synchronized void printSpecifiedTypeText(String text, String typeface, int fontSize, IPosPrinterCallback callback) throws RemoteException {
    page.append(text);
    done(callback);
  }

  @Override
  public synchronized void printerPerformPrint(int feedLines, IPosPrinterCallback callback) throws RemoteException {
    if (page.length() > 0) PrintLog.append("ipos", page.toString());
    page.setLength(0);
    done(callback);
  }
}
