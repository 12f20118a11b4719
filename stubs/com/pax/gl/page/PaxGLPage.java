// Stand-in for the page renderer com.pax.gl.page.PaxGLPage (written from cz.calnora.DevicePax); not vendor code.
// pageToBitmap draws the page's text lines (black on white) into a bitmap of the given width and tells
// stubs.PrintLog the text, so printing that bitmap logs it.
package com.pax.gl.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

import stubs.PrintLog;

/**
 * Renders a page by splitting each unit's text on newlines, giving each row its unit's font size
 * plus 4 pixels of height, drawing all rows left-aligned in black on white, and logging the joined
 * text.
 */
public class PaxGLPage {
  private static final PaxGLPage INSTANCE = new PaxGLPage();

  public static PaxGLPage getInstance(Context context) {
    return INSTANCE;
  }

  public IPage createPage() {
    return new Page();
  }

  public Bitmap pageToBitmap(IPage iPage, int width) {
    Page page = (Page) iPage;
    Paint paint = new Paint();
    paint.setColor(Color.BLACK);
    if (page.typeface != null) paint.setTypeface(page.typeface);
    List<String> rows = new ArrayList<>();
    List<Integer> sizes = new ArrayList<>();
    int height = 0;
    for (int i = 0; i < page.texts.size(); i++) {
      for (String row : page.texts.get(i).split("\n", -1)) {
        rows.add(row);
        sizes.add(page.sizes.get(i));
        height += page.sizes.get(i) + 4;
      }
    }
    Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, height), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);
    int y = 0;
    for (int i = 0; i < rows.size(); i++) {
      paint.setTextSize(sizes.get(i));
      y += sizes.get(i);
      canvas.drawText(rows.get(i), 0, y, paint);
      y += 4;
    }
    PrintLog.rendered(bitmap, String.join("\n", rows));
    return bitmap;
  }

  private static final class Page implements IPage {
    Typeface typeface;
    final List<String> texts = new ArrayList<>();
    final List<Integer> sizes = new ArrayList<>();

    @Override
    public void setTypefaceObj(Typeface typeface) {
      this.typeface = typeface;
    }

    @Override
    public ILine addLine() {
      return new ILine() {
        @Override
        public ILine addUnit(String text, int fontSize, EAlign align, int weight) {
          texts.add(text);
          sizes.add(fontSize);
          return this;
        }
      };
    }
  }
}
