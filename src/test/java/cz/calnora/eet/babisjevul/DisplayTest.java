/*
 * Checks what a customer sees while ActivityMain builds a receipt: the bitmap sent through a bound
 * printer service to the terminal's small display, and the receipt text on a Presentation opened
 * on a second display. The test answers the service bind with a WoyouPrinterService subclass that
 * records every bitmap, adds two items and triggers the sum. It then compares the last recorded
 * bitmap with one drawn locally by lines. Last, it grows the receipt past the screen height and
 * checks that the presentation scrolls to its end.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Presentation;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import stubs.WoyouPrinterService;
import woyou.aidlservice.jiuiv5.ICallback;

/** The customer displays of the main screen: the device's display and a presentation on a second screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayTest {

  @Test
  public void customerDisplaysShowTheLastLineAndTheTotal() throws Exception {
    ShadowBuild.setModel("AX T2"); // a terminal with a two-line customer display
    // Adds a display besides the default one (id 0), so the app has a second screen on which to
    // open the presentation checked below.
    ShadowDisplayManager.addDisplay("w480dp-h320dp");
    List<Bitmap> lcd = new ArrayList<>();
    Intent intent = new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5");
    // Any bind to this action in this package is answered with the recording service, so each
    // sendLCDBitmap call lands in lcd.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
        new ComponentName("woyou.aidlservice.jiuiv5", "Service"), new WoyouPrinterService() {
          @Override
          public void sendLCDBitmap(Bitmap bitmap, ICallback callback) {
            lcd.add(bitmap);
          }
        });

    ActivityMain main = TestApp.startMain();
    main.addItem(new Item("Káva", 2, 1.50, 23));
    main.addItem(new Item("Koláč", 1, 2.10, 19));
    main.showSum(main.findViewById(R.id.button_done));
    // Runs the queued main-looper work, including the binding and the drawing, before the
    // assertions read lcd.
    TestApp.idle();

    // the device's 128x40 display shows two lines: the last line and the total, price right-aligned on 16 columns
    Bitmap shown = lcd.get(lcd.size() - 1);
    // Pads the label to 11 columns plus a space, so 5.10 (two at 1.50 plus one at 2.10) starts at
    // column 12 and ends at column 16. This matches the first line, where "Koláč" plus seven
    // spaces fill 12 columns before 2.10.
    String total = String.format("%-11s %s", main.getString(R.string.TOTAL), "5.10");
    assertTrue(shown.sameAs(lines("Koláč       2.10", total)));
    // The pixel comparison must tell the last item from the first, so a display that kept the
    // first line would fail here.
    assertTrue(!shown.sameAs(lines("Káva        1.50", total)));

    Presentation presentation = null;
    // Keeps the last Presentation that is still showing, so a shown but since dismissed one is
    // skipped.
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog instanceof Presentation && dialog.isShowing()) presentation = (Presentation) dialog;
    }
    // A display id other than 0 shows that the presentation went to the added screen and not the
    // default one.
    assertTrue(presentation != null && presentation.getDisplay().getDisplayId() != 0);
    String text = ((TextView) presentation.findViewById(R.id.textView_receipt)).getText().toString();
    assertTrue(text, text.contains("Koláč"));
    assertTrue(text, text.contains("Káva"));
    assertTrue(text, text.contains(main.getString(R.string.TOTAL)));
    assertTrue(text, text.contains("5.10"));

    // a receipt longer than the screen is shown from its end, where the total is
    for (int i = 0; i < 30; i++) main.addItem(new Item("Voda " + i, 1, 0.50, 23));
    main.showSum(main.findViewById(R.id.button_done));
    TestApp.idle();
    ScrollView scroll = presentation.findViewById(R.id.scrollView_receipt);
    // Maximum scroll offset: content height minus viewport height. It is positive only when the 32
    // lines overflow the screen, and the scroll must sit exactly there.
    int bottom = scroll.getChildAt(0).getHeight() - scroll.getHeight();
    assertTrue(bottom + " " + scroll.getScrollY(), bottom > 0 && scroll.getScrollY() == bottom);
  }

  /** Two lines of 14 px bold monospace text, black on white, on the baselines 16 and 36 of the display. */
  private static Bitmap lines(String line1, String line2) {
    // Must match the device display exactly, because Bitmap.sameAs compares size and configuration
    // as well as every pixel.
    Bitmap bitmap = Bitmap.createBitmap(128, 40, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);
    Paint paint = new Paint();
    paint.setTypeface(Typeface.MONOSPACE);
    paint.setFakeBoldText(true);
    paint.setTextSize(14);
    canvas.drawText(line1, 0, 16, paint);
    canvas.drawText(line2, 0, 36, paint);
    return bitmap;
  }
}
