// Stand-in support (not part of any vendor SDK): the one print log that every printer and customer-display
// stand-in in stubs/ writes to, one "device: text" line per printed or shown line. Kept in memory and, when the
// system property stubs.printlog names a file, appended to that file too.
package stubs;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class PrintLog {
  private static final List<String> LINES = new ArrayList<>();
  // bitmaps a stand-in rendered from text (a page to bitmap call): printing one logs that text
  private static final Map<Bitmap, String> RENDERED = Collections.synchronizedMap(new WeakHashMap<>());

  private PrintLog() {}

  /** Appends text as printed by device: each line of it (a last newline ends the text) becomes one log line. */
  public static void append(String device, String text) {
    if (text == null) return;
    if (text.endsWith("\n")) text = text.substring(0, text.length() - 1);
    StringBuilder sb = new StringBuilder();
    List<String> add = new ArrayList<>();
    for (String line : text.split("\n", -1)) {
      String l = device + ": " + line.replace("\r", "");
      add.add(l);
      sb.append(l).append('\n');
    }
    synchronized (LINES) {
      LINES.addAll(add);
      String file = System.getProperty("stubs.printlog");
      if (file != null) {
        try (OutputStream os = new FileOutputStream(file, true)) {
          os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /** A printed or shown bitmap: the text it was rendered from, else "[bitmap WxH]". */
  public static void bitmap(String device, Bitmap bitmap) {
    if (bitmap == null) return;
    String text = RENDERED.get(bitmap);
    append(device, text != null ? text : "[bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]");
  }

  /** ESC/POS bytes as the printer prints them: commands dropped, text decoded (see EscPos.decode). */
  public static void escPos(String device, byte[] data) {
    String text = EscPos.decode(data);
    if (!text.isEmpty()) append(device, text);
  }

  /** A printer at the far end of a line (see SerialLines.attach): what is written to it is printed as ESC/POS. */
  public static OutputStream printer(String device) {
    return new OutputStream() {
      @Override
      public void write(int b) {
        write(new byte[]{(byte) b}, 0, 1);
      }

      @Override
      public void write(byte[] b, int off, int len) {
        escPos(device, Arrays.copyOfRange(b, off, off + len));
      }
    };
  }

  /** Called by a stand-in that renders text into a bitmap, so printing that bitmap logs the text. */
  public static void rendered(Bitmap bitmap, String text) {
    RENDERED.put(bitmap, text);
  }

  public static List<String> lines() {
    synchronized (LINES) {
      return new ArrayList<>(LINES);
    }
  }

  public static String text() {
    StringBuilder sb = new StringBuilder();
    for (String l : lines()) sb.append(l).append('\n');
    return sb.toString();
  }

  public static void clear() {
    synchronized (LINES) {
      LINES.clear();
    }
  }
}
