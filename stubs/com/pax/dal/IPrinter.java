// Stand-in for the terminal's printer interface com.pax.dal.IPrinter (written from cz.calnora.DevicePax); not vendor
// code. Implemented by com.pax.neptunelite.api.NeptuneLiteUser's printer.
package com.pax.dal;

import android.graphics.Bitmap;

public interface IPrinter {
  void init();

  void setGray(int level);

  void setAlignMode(short mode);

  void printBitmap(Bitmap bitmap);

  void start();
}
