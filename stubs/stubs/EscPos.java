// Stand-in support (not part of any vendor SDK): plain ESC/POS for the printer stand-ins. Encodes the few commands
// the stand-in SDKs emit and decodes a byte stream the way a receipt printer prints it: commands are dropped,
// text is decoded in the selected code page (CP852 unless ESC t picks another), raster images and bit images
// become "[bitmap WxH]", QR codes "[qr data]", barcodes "[barcode data]", a drawer kick "[drawer]".
package stubs;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class EscPos {
  private static final String DEFAULT_CODE_PAGE = "IBM852";

  private EscPos() {}

  public static byte[] init() {
    return new byte[]{0x1B, '@'};
  }

  public static byte[] align(int n) {
    return new byte[]{0x1B, 'a', (byte) n};
  }

  public static byte[] codePage(int n) {
    return new byte[]{0x1B, 't', (byte) n};
  }

  public static byte[] text(String s) {
    return s.getBytes(charset(DEFAULT_CODE_PAGE));
  }

  public static byte[] cut(int feed) {
    return new byte[]{0x1D, 'V', 66, (byte) feed};
  }

  /** GS ( k: store the data of a QR code, then print it. */
  public static byte[] qr(String data) {
    byte[] d = data.getBytes(StandardCharsets.UTF_8);
    int len = d.length + 3;
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    os.write(0x1D); os.write('('); os.write('k'); os.write(len & 0xFF); os.write(len >> 8); os.write(49); os.write(80); os.write(48);
    os.write(d, 0, d.length);
    byte[] print = {0x1D, '(', 'k', 3, 0, 49, 81, 48};
    os.write(print, 0, print.length);
    return os.toByteArray();
  }

  /** GS v 0: the bitmap as a 1-bit raster image, dark pixels printed, scaled to width dots if it is wider. */
  public static byte[] raster(Bitmap bitmap, int width) {
    if (width > 0 && bitmap.getWidth() > width)
      bitmap = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), false);
    int w = bitmap.getWidth(), h = bitmap.getHeight(), wb = (w + 7) / 8;
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    byte[] head = {0x1D, 'v', '0', 0, (byte) wb, (byte) (wb >> 8), (byte) h, (byte) (h >> 8)};
    os.write(head, 0, head.length);
    for (int y = 0; y < h; y++) {
      for (int xb = 0; xb < wb; xb++) {
        int b = 0;
        for (int bit = 0; bit < 8; bit++) {
          int x = xb * 8 + bit;
          if (x < w) {
            int c = bitmap.getPixel(x, y);
            int lum = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
            if (Color.alpha(c) > 127 && lum < 128) b |= 0x80 >> bit;
          }
        }
        os.write(b);
      }
    }
    return os.toByteArray();
  }

  /** What a printer prints for these bytes, as text lines. */
  public static String decode(byte[] data) {
    StringBuilder out = new StringBuilder();
    ByteArrayOutputStream run = new ByteArrayOutputStream();
    String cp = DEFAULT_CODE_PAGE;
    int i = 0, n = data == null ? 0 : data.length;
    while (i < n) {
      int b = data[i] & 0xFF;
      if (b >= 0x20 && b != 0x7F) {
        run.write(b);
        i++;
        continue;
      }
      flush(run, cp, out);
      int c = i + 1 < n ? data[i + 1] & 0xFF : -1;
      if (b == 0x0A || b == 0x0C) {
        out.append('\n');
        i++;
      } else if (b == 0x09) {
        out.append(' ');
        i++;
      } else if (b == 0x1B) {
        i += 2;
        switch (c) {
          case '@':
            cp = DEFAULT_CODE_PAGE;
            break;
          case 't':
            if (i < n) cp = codePageName(data[i] & 0xFF);
            i += 1;
            break;
          case 'd': case 'e': case 'J':
            endLine(out);
            i += 1;
            break;
          case 'i': case 'm':
            endLine(out);
            break;
          case 'p':
            endLine(out);
            out.append("[drawer]\n");
            i += 3;
            break;
          case '*': {
            int m = i < n ? data[i] & 0xFF : 0;
            int cols = i + 2 < n ? (data[i + 1] & 0xFF) + 256 * (data[i + 2] & 0xFF) : 0;
            i += 3 + cols * (m == 32 || m == 33 ? 3 : 1);
            image(out, cols, m == 32 || m == 33 ? 24 : 8);
            break;
          }
          case '$': case '\\':
            i += 2;
            break;
          case '2': case '<': case 'S': case 'L': case 'F':
            break;
          case 'B': case 'C': case 'c':
            i += 2;
            break;
          case 'D':
            while (i < n && data[i] != 0) i++;
            i++;
            break;
          // Any other ESC command, ESC a alignment among them, is skipped with one parameter byte,
          // so the decoded text carries no alignment, where a printer would move the line to the
          // center or the right.
          default:
            i += 1;
        }
      } else if (b == 0x1D) {
        i += 2;
        switch (c) {
          case 'v': {
            int wb = i + 4 < n ? (data[i + 2] & 0xFF) + 256 * (data[i + 3] & 0xFF) : 0;
            int h = i + 5 < n ? (data[i + 4] & 0xFF) + 256 * (data[i + 5] & 0xFF) : 0;
            i += 6 + wb * h;
            image(out, wb * 8, h);
            break;
          }
          case '(': {
            int len = i + 2 < n ? (data[i + 1] & 0xFF) + 256 * (data[i + 2] & 0xFF) : 0;
            int start = i + 3;
            if (i < n && data[i] == 'k' && len >= 3 && start + len <= n && (data[start] & 0xFF) == 49 && (data[start + 1] & 0xFF) == 80) {
              endLine(out);
              out.append("[qr ").append(new String(data, start + 3, len - 3, StandardCharsets.UTF_8)).append("]\n");
            }
            i = start + len;
            break;
          }
          case 'k': {
            int m = i < n ? data[i] & 0xFF : 0;
            int start, end;
            if (m <= 6) {
              start = i + 1;
              end = start;
              while (end < n && data[end] != 0) end++;
              i = end + 1;
            } else {
              int len = i + 1 < n ? data[i + 1] & 0xFF : 0;
              start = i + 2;
              end = Math.min(n, start + len);
              i = end;
            }
            endLine(out);
            out.append("[barcode ").append(new String(data, start, Math.max(0, end - start), StandardCharsets.US_ASCII)).append("]\n");
            break;
          }
          // A cut only ends the current line and leaves no marker in the decoded text, where a
          // printer would cut the paper.
          case 'V': {
            int m = i < n ? data[i] & 0xFF : 0;
            i += (m == 65 || m == 66 || m == 97 || m == 98) ? 2 : 1;
            endLine(out);
            break;
          }
          case 'L': case 'W': case 'P':
            i += 2;
            break;
          case '*': {
            int x = i < n ? data[i] & 0xFF : 0, y = i + 1 < n ? data[i + 1] & 0xFF : 0;
            i += 2 + x * y * 8;
            break;
          }
          default:
            i += 1;
        }
      } else if (b == 0x1C) {
        i += 2;
        if (c == 'p') i += 2;
        else if (c != '&' && c != '.') i += 1;
      } else if (b == 0x10) {
        i += 2;
        if (c == 0x14) i += 3;
        else if (c == 0x04 || c == 0x05) i += 1;
      } else {
        i++;
      }
    }
    flush(run, cp, out);
    return out.toString();
  }

  private static void flush(ByteArrayOutputStream run, String cp, StringBuilder out) {
    if (run.size() == 0) return;
    out.append(new String(run.toByteArray(), charset(cp)));
    run.reset();
  }

  private static void endLine(StringBuilder out) {
    if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append('\n');
  }

  private static void image(StringBuilder out, int w, int h) {
    endLine(out);
    out.append("[bitmap ").append(w).append('x').append(h).append("]\n");
  }

  private static String codePageName(int n) {
    switch (n) {
      case 0: return "IBM437";
      case 2: return "IBM850";
      case 16: return "windows-1252";
      case 17: return "IBM866";
      case 45: return "windows-1250";
      default: return DEFAULT_CODE_PAGE;
    }
  }

  private static Charset charset(String name) {
    try {
      return Charset.forName(name);
    } catch (Exception e) {
      return StandardCharsets.ISO_8859_1;
    }
  }
}
