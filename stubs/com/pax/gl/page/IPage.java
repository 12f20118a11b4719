// Stand-in for the page-layout interface com.pax.gl.page.IPage (written from cz.calnora.DevicePax); not vendor code.
// A page is lines of text units; com.pax.gl.page.PaxGLPage renders it.
package com.pax.gl.page;

import android.graphics.Typeface;

public interface IPage {
  enum EAlign {
    LEFT
  }

  interface ILine {
    ILine addUnit(String text, int fontSize, EAlign align, int weight);
  }

  void setTypefaceObj(Typeface typeface);

  ILine addLine();
}
