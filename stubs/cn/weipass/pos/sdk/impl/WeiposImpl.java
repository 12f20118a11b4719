// Stand-in for the POS SDK entry cn.weipass.pos.sdk.impl.WeiposImpl (written from cz.calnora.DeviceAclass); not
// vendor code. init reports the built-in printer ready; openPrinter needs init first.
package cn.weipass.pos.sdk.impl;

import android.content.Context;

import cn.weipass.pos.sdk.Printer;
import cn.weipass.pos.sdk.Weipos;

public class WeiposImpl implements Weipos {
  private static final WeiposImpl INSTANCE = new WeiposImpl();
  private OnInitListener listener;

  public static Weipos as() {
    return INSTANCE;
  }

  @Override
  public void init(Context context, OnInitListener listener) {
    this.listener = listener;
    listener.onInitOk();
  }

  @Override
  public Printer openPrinter() {
    if (listener == null) throw new IllegalStateException("Weipos not initialised");
    return new Printer();
  }

  @Override
  public void destroy() {
    OnInitListener l = listener;
    listener = null;
    if (l != null) l.onDestroy();
  }
}
