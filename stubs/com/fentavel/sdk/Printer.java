// Stand-in for the printer com.fentavel.sdk.Printer of the smart-POS SDK (written from cz.calnora.DeviceZ108); not
// vendor code. Appended strings, bitmaps and QR codes are printed into stubs.PrintLog as device "smartpos" on
// setPrintStart; openBox opens the cash drawer ("[drawer]").
package com.fentavel.sdk;

import android.graphics.Bitmap;
import android.text.Layout;

import com.fentavel.sdk.print.PrnStrFormat;

import java.util.ArrayList;
import java.util.List;

import stubs.PrintLog;

public class Printer {
  private static final String DEVICE = "smartpos";
  private final Sys sys;
  private final List<Object> page = new ArrayList<>();

  Printer(Sys sys) {
    this.sys = sys;
  }

  // 0: ready; -1 before the SDK is initialised
  public int getPrinterStatus() {
    return sys.initialized ? 0 : -1;
  }

  public void setPrintGray(byte gray) {
  }

  public synchronized void setPrintAppendString(String text, PrnStrFormat format) {
    page.add(text);
  }

  public synchronized void setPrintAppendBitmap(Bitmap bitmap, Layout.Alignment alignment) {
    page.add(bitmap);
  }

  public synchronized void setPrintAppendQRCode(String data, int width, int height, Layout.Alignment alignment) {
    page.add("[qr " + data + "]");
  }

  public void openBox() {
    PrintLog.append(DEVICE, "[drawer]");
  }

  public synchronized void setPrintStart() {
    for (Object o : page) {
      if (o instanceof Bitmap) PrintLog.bitmap(DEVICE, (Bitmap) o);
      else PrintLog.append(DEVICE, (String) o);
    }
    page.clear();
  }
}
