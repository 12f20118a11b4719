// Stand-in for the text format com.fentavel.sdk.print.PrnStrFormat of the smart-POS SDK (written from
// cz.calnora.DeviceZ108); not vendor code.
package com.fentavel.sdk.print;

import android.text.Layout;

public class PrnStrFormat {
  private PrnTextFont font;
  private int textSize;
  private float textScaleX;
  private Layout.Alignment ali;

  public void setFont(PrnTextFont font) {
    this.font = font;
  }

  public void setTextSize(int textSize) {
    this.textSize = textSize;
  }

  public void setTextScaleX(float textScaleX) {
    this.textScaleX = textScaleX;
  }

  public void setAli(Layout.Alignment ali) {
    this.ali = ali;
  }
}
