// Stand-in for the print element com.cylalix.smartpos.tysmartposapi.modules.printer.PrintElement of the smart-POS SDK
// (written from cz.calnora.DeviceTianyu); not vendor code. An element is a bitmap, a QR code (the one-string form,
// as DeviceTianyu uses it) or a line of text with alignment and font type.
package com.cylalix.smartpos.tysmartposapi.modules.printer;

import android.graphics.Bitmap;

public class PrintElement {
  final Bitmap bitmap;
  final String qr;
  final String text;

  public PrintElement(Bitmap bitmap) {
    this.bitmap = bitmap;
    this.qr = null;
    this.text = null;
  }

  public PrintElement(String qrData) {
    this.bitmap = null;
    this.qr = qrData;
    this.text = null;
  }

  public PrintElement(String text, int align, int fontType) {
    this.bitmap = null;
    this.qr = null;
    this.text = text;
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  public String getQr() {
    return qr;
  }

  public String getText() {
    return text;
  }
}
