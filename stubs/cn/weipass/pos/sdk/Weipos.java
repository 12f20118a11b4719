// Stand-in for the POS SDK service cn.weipass.pos.sdk.Weipos (written from cz.calnora.DeviceAclass); not vendor code.
// Implemented by cn.weipass.pos.sdk.impl.WeiposImpl.
package cn.weipass.pos.sdk;

import android.content.Context;

public interface Weipos {
  interface OnInitListener {
    void onInitOk();

    void onError(String message);

    void onDestroy();
  }

  void init(Context context, OnInitListener listener);

  Printer openPrinter();

  void destroy();
}
