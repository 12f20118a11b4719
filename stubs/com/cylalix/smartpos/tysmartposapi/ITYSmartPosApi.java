// Stand-in for the printer part of the smart-POS SDK entry com.cylalix.smartpos.tysmartposapi.ITYSmartPosApi
// (written from cz.calnora.DeviceTianyu); not vendor code. Appended elements are printed into stubs.PrintLog as
// device "tysmartpos" on startPrintElement, after initPrinter.
package com.cylalix.smartpos.tysmartposapi;

import android.content.Context;

import com.cylalix.smartpos.tysmartposapi.modules.printer.PrintElement;

import java.util.ArrayList;
import java.util.List;

import stubs.PrintLog;

public class ITYSmartPosApi {
  public interface InitCallback {
    void onInit(boolean initialized);
  }

  private static final ITYSmartPosApi INSTANCE = new ITYSmartPosApi();
  private final List<PrintElement> elements = new ArrayList<>();
  private boolean initialized;

  public static ITYSmartPosApi get(Context context) {
    return INSTANCE;
  }

  public void initPrinter(InitCallback callback) {
    initialized = true;
    callback.onInit(true);
  }

  public void setLineSpace(int space) {
  }

  public synchronized void appendPrintElement(PrintElement element) {
    elements.add(element);
  }

  public synchronized void startPrintElement() {
    if (!initialized) throw new IllegalStateException("printer not initialised");
    for (PrintElement e : elements) {
      if (e.getBitmap() != null) PrintLog.bitmap("tysmartpos", e.getBitmap());
      else if (e.getQr() != null) PrintLog.append("tysmartpos", "[qr " + e.getQr() + "]");
      else PrintLog.append("tysmartpos", e.getText());
    }
    elements.clear();
  }
}
