package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Report totals computed from receipts stored through EetDb. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void overviewSumsSalesPaymentsCashAndVatOfTheInterval() {
    Configuration.init(context);
    long t = 1700000000000L;
    Receipt cash = receipt(EetDb.RECEIPT_TYPE_NORMAL, t, 26.10, new Item("Káva", 2, 10.00, 23), new Item("Koláč", 1, 6.10, 19));
    cash.setPaidBy0(26.10);
    store(cash);
    Receipt card = receipt(EetDb.RECEIPT_TYPE_NORMAL, t + 1, 12.45, new Item("Káva", 1, 10.00, 23), new Item("Kniha", 1, 2.47, 5));
    card.setRounding(-0.02);
    card.setPaidBy1(12.45);
    store(card);
    store(receipt(EetDb.RECEIPT_TYPE_DEPOSIT, t + 2, 50.00));
    store(receipt(EetDb.RECEIPT_TYPE_WITHDRAW, t + 3, -20.00));
    store(receipt(EetDb.RECEIPT_TYPE_NORMAL, t + 10, 99.00, new Item("Káva", 9, 11.00, 23)));

    String text = new Reports().createReportAsText(context, Reports.TYPE_OVERVIEW, 42, new EetDb(),
        new Report("Deň", "Deň", t, t + 10, Double.NaN));

    assertRow(text, context.getString(R.string.receipts), "2");
    assertRow(text, context.getString(R.string.Amount), "38.55");
    assertRow(text, context.getString(R.string.Rounding), "-0.02");
    assertRow(text, context.getString(R.string.By_cash), "26.10");
    assertRow(text, context.getString(R.string.By_card), "12.45");
    assertRow(text, context.getString(R.string.Deposit), "50.00");
    assertRow(text, context.getString(R.string.Withdraw), "-20.00");
    assertRow(text, context.getString(R.string.Cashdesk), "56.10");
    assertTrue(text, text.contains("23%      24.39       5.61\n"));
    assertTrue(text, text.contains("19%       5.13       0.97\n"));
    assertTrue(text, text.contains(" 5%       2.35       0.12\n"));
    assertRow(text, context.getString(R.string.TOTAL), "38.55 " + EkasaUtils.getCurrency());
  }

  @Test
  public void pluClosingMergesTheSoldLinesOfTheIntervalOnly() {
    Configuration.init(context);
    long from = 1700000000000L;
    long to = from + 3600000;
    store(receipt(EetDb.RECEIPT_TYPE_NORMAL, from, 23.00, new Item("Káva", 2, 10.00, 23), new Item("Káva", 1, 3.00, 19)));
    store(receipt(EetDb.RECEIPT_TYPE_NORMAL, to - 1, 15.00, new Item("Káva", 1.5, 10.00, 23)));
    store(receipt(EetDb.RECEIPT_TYPE_NORMAL, to, 99.00, new Item("Káva", 9, 11.00, 23)));
    store(receipt(EetDb.RECEIPT_TYPE_NORMAL, from - 1, 99.00, new Item("Káva", 9, 11.00, 23)));

    Reports reports = new Reports();
    String text = reports.createReportAsText(context, Reports.TYPE_PLU, 42, new EetDb(), new Report("PLU", "PLU", from, to, 0));

    List<Item> merged = reports.getLastItemsList();
    assertEquals(2, merged.size());
    assertEquals(Arrays.asList(3.5, 35.00, 23.0), Arrays.asList(merged.get(0).amount, merged.get(0).price, merged.get(0).vat));
    assertEquals(Arrays.asList(1.0, 3.00, 19.0), Arrays.asList(merged.get(1).amount, merged.get(1).price, merged.get(1).vat));
    assertTrue(text, text.contains("23%      28.46       6.54\n"));
    assertTrue(text, text.contains("19%       2.52       0.48\n"));
    assertRow(text, context.getString(R.string.TOTAL), "38.00 " + EkasaUtils.getCurrency());
  }

  private static void assertRow(String text, String left, String right) {
    for (String line : text.split("\n")) {
      if (line.startsWith(left) && line.endsWith(" " + right)) return;
    }
    throw new AssertionError("no row " + left + " ... " + right + " in\n" + text);
  }

  private static Receipt receipt(int type, long datetime, double sum, Item... items) {
    Receipt receipt = new Receipt();
    receipt.setType(type);
    receipt.setDatetime(datetime);
    receipt.setSum(sum);
    receipt.setItems(new java.util.ArrayList<>(Arrays.asList(items)));
    return receipt;
  }

  private void store(Receipt receipt) {
    new EetDb().insertReceipt(context, receipt);
  }
}
