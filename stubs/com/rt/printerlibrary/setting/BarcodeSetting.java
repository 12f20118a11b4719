// Stand-in for com.rt.printerlibrary.setting.BarcodeSetting of the thermal-printer library (written from cz.calnora.DeviceImachine, DeviceImachineSerial
// and DeviceImachineUsb). Not vendor code.
package com.rt.printerlibrary.setting;

import com.rt.printerlibrary.enumerate.BarcodeStringPosition;
import com.rt.printerlibrary.enumerate.EscBarcodePrintOritention;

/**
 * Only stores the given values and nothing reads them back, so they never change the printed QR
 * code.
 */
public class BarcodeSetting {
  private int heightInDot, barcodeWidth, qrcodeDotSize;
  private BarcodeStringPosition barcodeStringPosition;
  private EscBarcodePrintOritention escBarcodePrintOritention;

  public void setHeightInDot(int heightInDot) {
    this.heightInDot = heightInDot;
  }

  public void setBarcodeWidth(int barcodeWidth) {
    this.barcodeWidth = barcodeWidth;
  }

  public void setQrcodeDotSize(int qrcodeDotSize) {
    this.qrcodeDotSize = qrcodeDotSize;
  }

  public void setBarcodeStringPosition(BarcodeStringPosition barcodeStringPosition) {
    this.barcodeStringPosition = barcodeStringPosition;
  }

  public void setEscBarcodePrintOritention(EscBarcodePrintOritention escBarcodePrintOritention) {
    this.escBarcodePrintOritention = escBarcodePrintOritention;
  }
}
