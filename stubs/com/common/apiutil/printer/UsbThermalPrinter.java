// Stand-in for the built-in printer class com.common.apiutil.printer.UsbThermalPrinter (written from
// cz.calnora.DeviceTelpo); not vendor code. Strings are collected and printed on printString (or before a logo, to
// keep the order), logos and raw ESC/POS at once, all into stubs.PrintLog as device "usbthermal".
package com.common.apiutil.printer;

import android.content.Context;
import android.graphics.Bitmap;

import stubs.PrintLog;

public class UsbThermalPrinter {
  private static final String DEVICE = "usbthermal";
  private final StringBuilder text = new StringBuilder();
  private boolean started;

  public UsbThermalPrinter(Context context) {
  }

  private void check() {
    if (!started) throw new IllegalStateException("printer not started (reset)");
  }

  public void reset() {
    started = true;
    text.setLength(0);
  }

  public void stop() {
    started = false;
  }

  public void setMonoSpace(boolean mono) {
    check();
  }

  public void setLineSpace(int space) {
    check();
  }

  public void setTextSize(int size) {
    check();
  }

  public void setLeftIndent(int indent) {
    check();
  }

  public void setGray(int gray) {
    check();
  }

  public void setAlgin(int align) {
    check();
  }

  public void enlargeFontSize(int width, int height) {
    check();
  }

  public void addString(String s) {
    check();
    text.append(s).append('\n');
  }

  public void printString() {
    check();
    if (text.length() > 0) PrintLog.append(DEVICE, text.toString());
    text.setLength(0);
  }

  public void printLogo(Bitmap bitmap, boolean center) {
    printString();
    PrintLog.bitmap(DEVICE, bitmap);
  }

  public void EscPosCommandExe(byte[] data) {
    check();
    PrintLog.escPos(DEVICE, data);
  }
}
