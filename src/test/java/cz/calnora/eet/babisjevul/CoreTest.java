/*
 * Unit tests of ReceiptHelper's calculations, with Configuration.init loaded before each test.
 * Receipt numbers come from preference counters formatted by a pattern, with separate
 * non-registered and test series and a restart per reset interval. Discount lines are priced from
 * percentages. Receipt sums are split into tax bases and VAT per rate, with rounding and tax-free
 * parts. For a cancellation, discounts are folded into the lines of their rate.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Receipt numbering, discounts and VAT sums of ReceiptHelper. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

  @Before
  public void init() {
    Configuration.init(context);
  }

  @Test
  public void numbersTheRegularNoregAndTestSeries() {
    // With interval 0 the series does not restart, and A%05d pads 42 to A00042.
    prefs.edit().putString("receiptNumberResetInterval", "0").putString("nextReceiptNumber", "42")
        .putString("receiptNumberFormat", "A%05d").putString("nextTestReceiptNumber", "3").commit();

    assertEquals("A00042", ReceiptHelper.getAndUpdateReceiptNumber(context, false));
    assertEquals("A00043", ReceiptHelper.getAndUpdateReceiptNumber(context, false));
    // without their own numbering the non-registered receipts take the regular series
    assertEquals("A00044", ReceiptHelper.getAndUpdateReceiptNumber(context, true));

    prefs.edit().putBoolean("isOwnNoregNumbering", true).putString("nextNoregReceiptNumber", "7")
        .putString("noregReceiptNumberFormat", "N-%d").commit();
    // With own numbering on, the non-registered series starts from its own counter 7 in the N-%d
    // pattern.
    assertEquals("N-7", ReceiptHelper.getAndUpdateReceiptNumber(context, true));
    // a picking receipt reads the number first and moves the counter once it is stored
    assertEquals("N-8", ReceiptHelper.geFormatedReceiptNumber(context, true));
    assertEquals("N-8", ReceiptHelper.geFormatedReceiptNumber(context, true));
    // Only this call moves the counter, from 8 to 9. The regular counter stays at 45 after giving
    // 42, 43 and 44.
    ReceiptHelper.updateReceiptNumber(context, true);
    assertEquals("9", Configuration.getNextNoregReceiptNumber(context));
    assertEquals("45", Configuration.getNextReceiptNumber(context));

    // The test series is returned without a format: 3 is given and the counter moves to 4.
    assertEquals("3", ReceiptHelper.getAndUpdateNextTestReceiptNumber(context));
    assertEquals("4", Configuration.getNextTestReceiptNumber(context));
  }

  @Test
  public void restartsTheRegularSeriesOncePerResetInterval() {
    Calendar cal = Calendar.getInstance();
    long now = cal.getTimeInMillis();
    cal.add(Calendar.DAY_OF_YEAR, -1);
    long yesterday = cal.getTimeInMillis();
    cal.setTimeInMillis(now);
    cal.add(Calendar.MONTH, -1);
    long lastMonth = cal.getTimeInMillis();
    cal.setTimeInMillis(now);
    cal.add(Calendar.YEAR, -1);
    long lastYear = cal.getTimeInMillis();
    cal.setTimeInMillis(now);
    // January 1 of the current year at hour 0, with the minutes and seconds kept from now.
    cal.set(Calendar.DAY_OF_YEAR, 1);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    long startOfYear = cal.getTimeInMillis();

    // interval, last reset, the number given
    Object[][] cases = {
        {"0", lastYear, "50"},
        {"1", yesterday, "1"},
        {"1", now - 1, "50"},
        {"2", lastMonth, "1"},
        {"3", startOfYear, "50"},
        {"3", lastYear, "1"},
    };
    // Each case resets the counter to 50 with an empty format, so the plain number comes back. For
    // example, interval 1 with a reset yesterday restarts at 1, while a reset a millisecond ago
    // continues at 50.
    for (Object[] c : cases) {
      prefs.edit().putString("receiptNumberResetInterval", (String) c[0]).putLong("lastReceiptNumberReset", (Long) c[1])
          .putString("nextReceiptNumber", "50").putString("receiptNumberFormat", "").commit();
      String message = "interval " + c[0] + " last reset " + c[1];
      assertEquals(message, c[2], ReceiptHelper.getAndUpdateReceiptNumber(context, false));
      // the reset is remembered, so the next receipt of the period continues the series
      assertEquals(message, String.valueOf(Integer.parseInt((String) c[2]) + 1),
          ReceiptHelper.getAndUpdateReceiptNumber(context, false));
    }
  }

  @Test
  public void pricesDiscountLinesAndSumsVatPerRate() {
    // A is 2 × 10.00 = 20.00 at 23 %, and the -10 % line after it applies to A alone.
    Item a = new Item("A", 2, 10.00, 23);
    Item lineDiscount = percentLine(1, -10, 23);
    Item b = new Item("B", 1, 6.10, 19);
    Item c = new Item("C", 3, 1.30, 5);
    Item wholeDiscount = percentLine(2, -5, 23);
    List<Item> items = new ArrayList<>(Arrays.asList(a, lineDiscount, b, c, wholeDiscount));

    // -10 % of A's 20.00 prices the line discount at -2.00.
    ReceiptHelper.recalculateDiscountAll(context, items);
    assertEquals(-2.00, lineDiscount.price, 0);
    // the whole-purchase discount leaves out the line that has its own discount: 5 % of 6.10 + 3.90
    assertEquals(-0.50, wholeDiscount.price, 0);

    Receipt receipt = new Receipt();
    receipt.setItems(items);
    receipt.createSum();
    ReceiptHelper.createAmountAndVats(receipt, true, Configuration.getVats(context));
    // 20.00 - 2.00 + 6.10 + 3.90 - 0.50 = 27.50. The 23 % lines total 17.50, so 17.50 / 1.23 gives
    // a base of 14.23 and VAT of 3.27. 6.10 / 1.19 gives 5.13 and 0.97, and 3.90 / 1.05 gives 3.71
    // and 0.19.
    assertEquals(27.50, receipt.getSum(), 0);
    assertEquals(14.23, receipt.getTaxBaseBasic(), 0);
    assertEquals(3.27, receipt.getBasicVatAmount(), 0);
    assertEquals(5.13, receipt.getTaxBaseReduced(), 0);
    assertEquals(0.97, receipt.getReducedVatAmount(), 0);
    assertEquals(3.71, receipt.getTaxBaseReduced2(), 0);
    assertEquals(0.19, receipt.getReducedVatAmount2(), 0);
    assertEquals(0, receipt.getTaxFreeAmount(), 0);

    // a cash rounding and zero-rate lines are tax free; for a non-payer the whole sum is
    items.add(new Item("Z0", 1, 1.00, 0));
    receipt.setSum(28.45);
    ReceiptHelper.createAmountAndVats(receipt, true, Configuration.getVats(context));
    // The lines now total 28.50, so a sum of 28.45 leaves a rounding of -0.05. Added to the 1.00
    // zero-rate line it gives 0.95 tax free.
    assertEquals(-0.05, receipt.getRounding(), 0);
    assertEquals(0.95, receipt.getTaxFreeAmount(), 0);
    ReceiptHelper.createAmountAndVats(receipt, false, Configuration.getVats(context));
    assertEquals(28.45, receipt.getTaxFreeAmount(), 0);
    assertEquals(0, receipt.getTaxBaseBasic(), 0);

    items.add(new Item("X", 1, 1.00, 7));
    assertThrows(IllegalArgumentException.class,
        () -> ReceiptHelper.createAmountAndVats(receipt, true, Configuration.getVats(context)));
  }

  @Test
  public void spreadsDiscountsOverTheLinesOfTheirRateForACancellation() {
    Item a = new Item("A", 2, 10.00, 23);
    Item d = new Item("D", 1, 3.33, 23);
    Item b = new Item("B", 1, 6.10, 19);
    Item discount = new Item("Zľava", 1, -1.00, 23);
    discount.itemType = "Z";
    Item other = new Item("Zľava 19", 1, -0.10, 5);
    other.itemType = "Z";
    List<Item> items = new ArrayList<>(Arrays.asList(a, d, discount, b, other));

    // Discount lines with lines of their own rate are removed from the list, and their value is
    // spread over those lines.
    ReceiptHelper.includeDiscounts(context, items);

    // the rate keeps its total 22.33, shared in proportion to the lines' values
    assertEquals(Arrays.asList(a, d, b, other), items);
    // 20.00 × 22.33 / 23.33 = 19.14 and 3.33 × 22.33 / 23.33 = 3.19, which together make 22.33.
    assertEquals(19.14, DataHelper.multiply(a.price, a.amount, 2), 0);
    assertEquals(3.19, DataHelper.multiply(d.price, d.amount, 2), 0);
    assertEquals(6.10, b.price, 0);
    // a discount without lines of its rate stays as it is
    assertEquals(-0.10, other.price, 0);
    Receipt receipt = new Receipt();
    receipt.setItems(items);
    // Three rates remain, and the third is the 23 % one, whose VAT is 22.33 - 22.33 / 1.23 = 4.18.
    List<VatInfo> infos = ReceiptHelper.getTaxInfos(receipt.getUsedVats(), receipt, true);
    assertEquals(3, infos.size());
    assertEquals(22.33, infos.get(2).sum, 0);
    assertEquals(4.18, infos.get(2).tax, 0);
  }

  /**
   * A discount line whose price is computed later from percent. As the test above shows, type 1
   * discounts the line before it and type 2 the whole purchase.
   */
  private static Item percentLine(int type, double percent, double vat) {
    Item line = new Item();
    line.type = type;
    line.amount = 1;
    line.name = "Zľava";
    line.percent = percent;
    line.vat = vat;
    line.itemType = "Z";
    return line;
  }
}
