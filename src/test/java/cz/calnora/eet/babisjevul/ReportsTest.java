/*
 * Stores receipts through EetDb and checks what Reports builds from them for three report types:
 * PLU, sales by categories and receipt details. Each test initialises Configuration, writes
 * receipts with the receipt and store helpers, then asks a fresh Reports for a report over a
 * Report interval. It then asserts on the returned text or on the merged list from
 * getLastItemsList.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The PLU closing's interval and merging, from receipts stored through EetDb. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void pluClosingMergesTheSoldLinesOfTheIntervalOnly() {
    Configuration.init(context);
    long from = 1700000000000L;
    // The interval is one hour (3600000 ms). The four receipts below sit at from, to - 1, to and
    // from - 1 to probe both edges.
    long to = from + 3600000;
    store(receipt(EetDb.RECEIPT_TYPE_NORMAL, from, 23.00, new Item("Káva", 2, 10.00, 23), new Item("Káva", 1, 3.00, 19)));
    store(receipt(EetDb.RECEIPT_TYPE_NORMAL, to - 1, 15.00, new Item("Káva", 1.5, 10.00, 23)));
    // This receipt lies at exactly to and the next one a millisecond before from. Neither shows up
    // in the merge, so the interval includes from and excludes to.
    store(receipt(EetDb.RECEIPT_TYPE_NORMAL, to, 99.00, new Item("Káva", 9, 11.00, 23)));
    store(receipt(EetDb.RECEIPT_TYPE_NORMAL, from - 1, 99.00, new Item("Káva", 9, 11.00, 23)));

    Reports reports = new Reports();
    String text = reports.createReportAsText(context, Reports.TYPE_PLU, 42, new EetDb(), new Report("PLU", "PLU", from, to, 0));

    List<Item> merged = reports.getLastItemsList();
    assertEquals(2, merged.size());
    // Worked merge: 2 × 10.00 plus 1.5 × 10.00 at 23% gives amount 3.5 and price 35.00. The 3.00
    // line at 19% stays a line of its own.
    assertEquals(Arrays.asList(3.5, 35.00, 23.0), Arrays.asList(merged.get(0).amount, merged.get(0).price, merged.get(0).vat));
    assertEquals(Arrays.asList(1.0, 3.00, 19.0), Arrays.asList(merged.get(1).amount, merged.get(1).price, merged.get(1).vat));
    // 35.00 at 23% splits into base 35.00 / 1.23 = 28.46 and VAT 6.54. Likewise 3.00 at 19% splits
    // into 2.52 and 0.48.
    assertTrue(text, text.contains("23%      28.46       6.54\n"));
    assertTrue(text, text.contains("19%       2.52       0.48\n"));
  }

  /** A sold line is found in the category it was sold from (WareButtons sets its categoryId). */
  @Test
  public void reportByGroupsAndCategoryFiltersFindTheCategoryOfASoldLine() {
    Configuration.init(context);
    new EetDb().insertItem(context, new Item(2, 0, 7, "Nápoje", 0, 0, "#607D8B"));
    Item tea = new Item("Čaj", 2, 1.20, 23);
    // The sold line carries category id 7, which the asserts below expect to resolve to the Nápoje
    // category stored above.
    tea.categoryId = 7;
    store(receipt(EetDb.RECEIPT_TYPE_NORMAL, 1700000000000L, 2.40, tea));

    // The interval is one millisecond long, starting at the sale's time, so only that receipt
    // falls inside.
    String text = new Reports().createReportAsText(context, Reports.TYPE_SALES_BY_CATEGORIES, 42, new EetDb(),
        new Report("Skupiny", "Skupiny", 1700000000000L, 1700000000001L, 0));
    assertTrue(text, text.contains("Nápoje"));
    assertTrue(EkasaUtils.isItemCategoryInList(context, tea, "Nápoje"));
  }

  /** The receipts report lists the sale and not an unpaid open account of the same day. */
  @Test
  public void receiptsReportListsNoOpenAccount() {
    Configuration.init(context);
    Receipt sale = receipt(EetDb.RECEIPT_TYPE_NORMAL, 1700000000000L, 1.75, new Item("Zmrzlina veľká", 2, 0.87, 23));
    sale.setNumber("1");
    store(sale);
    // An unpaid open account inside the same interval; its sum 1.96 must appear nowhere in the
    // report text.
    store(receipt(EetDb.RECEIPT_TYPE_OPEN, 1700000001000L, 1.96, new Item("Zmrzlina obria", 1, 1.96, 23)));

    String text = new Reports().createReportAsText(context, Reports.TYPE_DETAILS, 32, new EetDb(),
        new Report("Dnes", "Dnes", 1700000000000L, 1700000002000L, 0));
    // A listed receipt shows its number, a space, then its time formatted by Receipt.
    assertTrue(text, text.contains("1 " + Receipt.getDatetimeAsString(1700000000000L)));
    assertFalse(text, text.contains("1.96"));
  }

  /**
   * Builds an unsaved receipt of the given type, time and sum. The items are copied into an
   * ArrayList instead of keeping the fixed-size list Arrays.asList returns.
   */
  private static Receipt receipt(int type, long datetime, double sum, Item... items) {
    Receipt receipt = new Receipt();
    receipt.setType(type);
    receipt.setDatetime(datetime);
    receipt.setSum(sum);
    receipt.setItems(new java.util.ArrayList<>(Arrays.asList(items)));
    return receipt;
  }

  /**
   * Each call writes through a new EetDb using the test application's context.
   */
  private void store(Receipt receipt) {
    new EetDb().insertReceipt(context, receipt);
  }
}
