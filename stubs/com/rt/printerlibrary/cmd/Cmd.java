// Stand-in for com.rt.printerlibrary.cmd.Cmd of the thermal-printer library (written from cz.calnora.DeviceImachine, DeviceImachineSerial
// and DeviceImachineUsb). Not vendor code: it builds plain ESC/POS (stubs.EscPos).
package com.rt.printerlibrary.cmd;

import android.graphics.Bitmap;

import com.rt.printerlibrary.enumerate.BarcodeType;
import com.rt.printerlibrary.exception.SdkException;
import com.rt.printerlibrary.setting.BarcodeSetting;
import com.rt.printerlibrary.setting.BitmapSetting;
import com.rt.printerlibrary.setting.CommonSetting;
import com.rt.printerlibrary.setting.TextSetting;

import java.io.ByteArrayOutputStream;

import stubs.EscPos;

/**
 * Collects command bytes in memory and builds plain ESC/POS, ignoring the text setting and the
 * barcode type and setting, so every barcode comes out as a QR code.
 */
public class Cmd {
  private final ByteArrayOutputStream cmds = new ByteArrayOutputStream();

  public void append(byte[] cmd) {
    if (cmd != null) cmds.write(cmd, 0, cmd.length);
  }

  public byte[] getAppendCmds() {
    return cmds.toByteArray();
  }

  public byte[] getHeaderCmd() {
    return EscPos.init();
  }

  public byte[] getTextCmd(TextSetting textSetting, String text) {
    return EscPos.text(text);
  }

  public byte[] getCommonSettingCmd(CommonSetting commonSetting) {
    return EscPos.align(commonSetting.getAlign());
  }

  public byte[] getBitmapCmd(BitmapSetting bitmapSetting, Bitmap bitmap) throws SdkException {
    if (bitmap == null) throw new SdkException("no bitmap");
    return EscPos.raster(bitmap, bitmapSetting.getBimtapLimitWidth());
  }

  public byte[] getBarcodeCmd(BarcodeType barcodeType, BarcodeSetting barcodeSetting, String content) throws SdkException {
    if (content == null || content.isEmpty()) throw new SdkException("no barcode content");
    return EscPos.qr(content);
  }
}
