package cz.calnora.printer;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * ESC/POS command builders for the receipt printers. Every method returns a complete byte block
 * that can be appended to a print job.
 */
public class PrinterCommand {

  /**
   * ESC @ resets the printer to its default settings.
   */
  public static byte[] POS_Set_PrtInit() {
    return new byte[]{0x1B, 0x40};
  }

  /**
   * ESC 3 n sets the line spacing to n dots.
   */
  public static byte[] POS_Set_LineSpace(int nHeight) {
    // Out-of-range values yield null, which callers must check before appending.
    if (nHeight < 0 || nHeight > 255) return null;
    return new byte[]{0x1B, 0x33, (byte) nHeight};
  }

  /**
   * Text in the given encoding, preceded by the code page (ESC t), the character size (GS !) and
   * the font (ESC M). An empty encoding means GBK, the printers' own one.
   */
  public static byte[] POS_Print_Text2(String pszString, String encoding, int codepage, int nWidthTimes, int nHeightTimes, int fontType) {
    // Null when the text is null or the encoding is unsupported.
    byte[] data = getBytes(pszString, encoding);
    if (data == null) return null;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The code page must match the encoding of the bytes, or the printer shows the wrong
    // characters.
    write(out, new byte[]{0x1B, 0x74, (byte) codepage});
    write(out, characterSize(nWidthTimes, nHeightTimes));
    // In ESC M, 0 selects font A and 1 selects font B.
    write(out, new byte[]{0x1B, 0x4D, (byte) fontType});
    write(out, data);
    return out.toByteArray();
  }

  /**
   * Like POS_Print_Text2 but without the code page command, which some printers (Sunmi, P2000,
   * ZKC) do not accept; they print the text in their own encoding.
   */
  public static byte[] POS_Print_Text4(String pszString, String encoding, int codepage, int nWidthTimes, int nHeightTimes, int fontType) {
    byte[] data = getBytes(pszString, encoding);
    if (data == null) return null;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    write(out, characterSize(nWidthTimes, nHeightTimes));
    write(out, new byte[]{0x1B, 0x4D, (byte) fontType});
    write(out, data);
    return out.toByteArray();
  }

  /**
   * Bytes already in the printer's code page (e.g. CP852 with code page 18), preceded by the code
   * page (ESC t), the character size (GS !), the font (ESC M) and bold on or off (ESC E).
   */
  public static byte[] POS_Print_Text3(byte[] data, int codepage, int nWidthTimes, int nHeightTimes, int fontType, boolean bold) {
    if (data == null) return null;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    write(out, new byte[]{0x1B, 0x74, (byte) codepage});
    write(out, characterSize(nWidthTimes, nHeightTimes));
    write(out, new byte[]{0x1B, 0x4D, (byte) fontType});
    // Bold stays on at the printer until changed, so each block sets it explicitly.
    write(out, new byte[]{0x1B, 0x45, (byte) (bold ? 1 : 0)});
    write(out, data);
    return out.toByteArray();
  }

  /**
   * Scaled variant of POS_Print_Text3: the size, font and bold go in one print mode command
   * (ESC !), where any width or height factor above 0 means double width or double height.
   */
  public static byte[] POS_Print_Text3b(byte[] data, int codepage, int nWidthTimes, int nHeightTimes, int fontType, boolean bold) {
    if (data == null) return null;
    int mode = 0;
    // ESC ! bits: 0x01 font B, 0x08 emphasized, 0x10 double height, 0x20 double width. Factors
    // above 1 still only double.
    if (fontType == 1) mode |= 0x01;
    if (bold) mode |= 0x08;
    if (nHeightTimes > 0) mode |= 0x10;
    if (nWidthTimes > 0) mode |= 0x20;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    write(out, new byte[]{0x1B, 0x74, (byte) codepage});
    write(out, new byte[]{0x1B, 0x21, (byte) mode});
    write(out, data);
    // back to the normal print mode, so the next block starts unscaled
    write(out, new byte[]{0x1B, 0x21, 0x00});
    return out.toByteArray();
  }

  /**
   * GS ! n: the width factor in the upper and the height factor in the lower four bits, each 0-7.
   */
  private static byte[] characterSize(int nWidthTimes, int nHeightTimes) {
    // Out-of-range factors are clamped. A factor of 0 is normal size, and width 1 with height 1
    // gives 0x11, double in both directions.
    int w = Math.max(0, Math.min(7, nWidthTimes));
    int h = Math.max(0, Math.min(7, nHeightTimes));
    return new byte[]{0x1D, 0x21, (byte) ((w << 4) | h)};
  }

  private static byte[] getBytes(String text, String encoding) {
    if (text == null) return null;
    try {
      return text.getBytes(encoding == null || encoding.isEmpty() ? "GBK" : encoding);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return null;
    }
  }

  private static void write(ByteArrayOutputStream out, byte[] b) {
    // This overload does not throw IOException, unlike write(byte[]).
    out.write(b, 0, b.length);
  }
}
