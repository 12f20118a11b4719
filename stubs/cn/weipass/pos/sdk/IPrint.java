// Stand-in for the printing interface cn.weipass.pos.sdk.IPrint of the POS SDK (written from cz.calnora.DeviceAclass);
// not vendor code.
package cn.weipass.pos.sdk;

public interface IPrint {
  enum Gravity {
    LEFT, CENTER
  }

  interface OnEventListener {
    void onEvent(int event, String message);
  }

  void setOnEventListener(OnEventListener listener);
}
