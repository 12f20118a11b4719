// Stand-in for the printer SDK com.zqprintersdk.ZQPrinterSDK (written from cz.calnora.DeviceZonerich); not vendor
// code. It prints into stubs.PrintLog as device "zq"; bitmap rows sent one after another make one "[bitmap WxH]".
package com.zqprintersdk;

import android.content.Context;
import android.graphics.Bitmap;

import stubs.PrintLog;

public class ZQPrinterSDK {
  private static final String DEVICE = "zq";
  private boolean connected;
  private int rowsWidth, rows;

  private void check() {
    if (!connected) throw new IllegalStateException("printer not connected");
    if (rows > 0) {
      PrintLog.append(DEVICE, "[bitmap " + rowsWidth + "x" + rows + "]");
      rows = 0;
    }
  }

  public void Prn_Connect(String device, Context context) {
    connected = true;
  }

  public void Prn_Disconnect() {
    if (connected) check();
    connected = false;
  }

  public void Prn_PrinterInit() {
    check();
  }

  public void Prn_SendData(byte[] data) {
    check();
    PrintLog.escPos(DEVICE, data);
  }

  public void Prn_SetAlignment(int alignment) {
    check();
  }

  public void Prn_PrintBitmap(Bitmap bitmap, int mode) {
    if (!connected) throw new IllegalStateException("printer not connected");
    if (rows > 0 && rowsWidth != bitmap.getWidth()) check();
    rowsWidth = bitmap.getWidth();
    rows += bitmap.getHeight();
  }

  public void Prn_PrintQRCode(int size, String data) {
    check();
    PrintLog.append(DEVICE, "[qr " + data + "]");
  }

  public void Prn_PrintString(String text) {
    check();
    PrintLog.append(DEVICE, text);
  }
}
