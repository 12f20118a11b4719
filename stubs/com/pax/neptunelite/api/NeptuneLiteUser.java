// Stand-in for the terminal SDK entry com.pax.neptunelite.api.NeptuneLiteUser (written from cz.calnora.DevicePax);
// not vendor code. Its printer collects bitmaps after init and prints them into stubs.PrintLog as device "pax" on
// start (a bitmap rendered by com.pax.gl.page.PaxGLPage logs its text).
package com.pax.neptunelite.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.pax.dal.IDAL;
import com.pax.dal.IPrinter;

import java.util.ArrayList;
import java.util.List;

import stubs.PrintLog;

public class NeptuneLiteUser {
  private static final NeptuneLiteUser INSTANCE = new NeptuneLiteUser();

  private final IPrinter printer = new IPrinter() {
    private final List<Bitmap> page = new ArrayList<>();

    @Override
    public void init() {
      page.clear();
    }

    @Override
    public void setGray(int level) {
    }

    @Override
    public void setAlignMode(short mode) {
    }

    @Override
    public void printBitmap(Bitmap bitmap) {
      page.add(bitmap);
    }

    @Override
    public void start() {
      for (Bitmap b : page) PrintLog.bitmap("pax", b);
      page.clear();
    }
  };

  public static NeptuneLiteUser getInstance() {
    return INSTANCE;
  }

  public IDAL getDal(Context context) {
    return () -> printer;
  }
}
