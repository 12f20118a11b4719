package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import stubs.PrintLog;

/**
 * The reports and the PLU closing, from the main screen's menu, after three issued receipts (two paid in
 * cash, one by card) and the storno of the last one.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsScreenTest {
  /**
   * Expected VAT rows as rate, base, tax: 23 % is Kava 3 x 2.50 = 7.50, base 7.50 / 1.23 = 6.10,
   * tax 1.40; 19 % is the one Kolac left after the storno, 1.80, base 1.51, tax 0.29; 5 % is Kniha
   * 12.00, base 11.43, tax 0.57.
   */
  private static final String[] VATS = {"23%       6.10       1.40", "19%       1.51       0.29", " 5%      11.43       0.57"};
  private ActivityMain main;

  @Before
  public void setUp() throws Exception {
    Fiscal.setUp();
    main = TestApp.startMain();
    int issued = Fiscal.server.receiptIds().size();
    Receipt cash = sale(new Item("Kava", 2, 2.50, 23), new Item("Kolac", 1, 1.80, 19));
    assertEquals("", Fiscal.issue(main, cash));
    Receipt card = sale(new Item("Kava", 1, 2.50, 23), new Item("Kniha", 1, 12.00, 5));
    card.setPaidBy1(14.50); // as the payment dialog's card button books it
    // Sent directly with main as listener rather than through Fiscal.issue, which would book the
    // rounded total as cash payment (setPaidBy0) on top of the card payment.
    EetSenderTask task = new EetSenderTask(main, card, main);
    task.execute();
    assertEquals("", Fiscal.await(task));
    Receipt canceled = sale(new Item("Kolac", 2, 1.80, 19));
    assertEquals("", Fiscal.issue(main, canceled));

    // The storno screen gets the cancelled receipt's database id; its done button issues the
    // storno, the fourth receipt.
    ActivityStorno storno = TestApp.start(ActivityStorno.class, new Intent().putExtra("RECEIPT_ID", canceled.getId()));
    storno.findViewById(R.id.button_done).performClick();
    Screens.waitFor(storno::isFinishing);
    // If the wait above ran out, this assertion reports it.
    assertTrue(storno.isFinishing());
    assertEquals(issued + 4, Fiscal.server.receiptIds().size());
  }

  @After
  public void tearDown() {
    Fiscal.tearDown();
  }

  @Test
  public void todaysOverviewAndWaresShowTheTotalsAndYesterdayIsEmpty() throws Exception {
    assertEquals("", Fiscal.issue(main, cashdesk(16, 50))); // a deposit and a withdrawal move only the cash desk
    assertEquals("", Fiscal.issue(main, cashdesk(17, -20)));
    ActivityReports reports = Screens.startNext(menu(R.id.action_reports), ActivityReports.class);
    // Row 0 is today with 21.30 and row 1 yesterday with 0.00; the deposit and withdrawal do not
    // enter the amount.
    assertEquals(Arrays.asList("21.30", "0.00"), Arrays.asList(sum(reports, 0), sum(reports, 1)));

    String today = text(show(reports, 0));
    assertRow(today, reports.getString(R.string.receipts), "4");
    assertRow(today, reports.getString(R.string.Storno), "1");
    assertRow(today, reports.getString(R.string.Amount), "21.30");
    // 6.80 + 3.60 - 3.60 from the storno = 6.80.
    assertRow(today, reports.getString(R.string.By_cash), "6.80");
    assertRow(today, reports.getString(R.string.By_card), "14.50");
    assertRow(today, reports.getString(R.string.Deposit), "50.00");
    assertRow(today, reports.getString(R.string.Withdraw), "-20.00");
    // Cash 6.80 + deposit 50.00 - withdrawal 20.00 = 36.80.
    assertRow(today, reports.getString(R.string.Cashdesk), "36.80");
    assertVatsAndTotal(today);

    String yesterday = text(show(reports, 1));
    assertRow(yesterday, reports.getString(R.string.receipts), "0");
    assertRow(yesterday, reports.getString(R.string.Amount), "0.00");
    // With no receipts no VAT rate rows are shown.
    assertFalse(yesterday, yesterday.contains("%"));
    assertRow(yesterday, reports.getString(R.string.TOTAL), "0.00 " + EkasaUtils.getCurrency());

    shadowOf(reports).clickMenuItem(R.id.action_wares);
    String wares = text(show(reports, 0));
    // Kava 2 + 1 = 3 pieces for 7.50.
    assertRow(wares, "Kava", "3       7.50");
    assertRow(wares, "Kolac", "1       1.80"); // two of three sold were cancelled
    assertRow(wares, "Kniha", "1      12.00");
    assertRow(wares, reports.getString(R.string.TOTAL), "21.30 " + EkasaUtils.getCurrency());
  }

  @Test
  public void todaysOverviewPrintsAndSharesAsPdfWithItsTotals() throws Exception {
    ActivityReports reports = Screens.startNext(menu(R.id.action_reports), ActivityReports.class);
    // Cleared so the print log holds only this report.
    PrintLog.clear();
    Dialog shown = show(reports, 0);
    String report = text(shown);
    shown.findViewById(R.id.button_print).performClick();
    TestApp.idle();
    // the CHDU path hands the text on as a code block (EpsonDataCreatorEx: its first 4 characters, line ends and the
    // currency sign do not reach the printer as text)
    String printed = PrintLog.text();
    // The compared part drops the first four characters and everything from the last space on, the
    // currency sign, and joins the lines.
    assertTrue(printed, printed.contains(report.substring(4, report.lastIndexOf(' ')).replace("\n", "")));

    File pdf = new File(reports.getExternalFilesDir(null), "report.pdf");
    // as on a device, the app's own folder (Android/data/...) lies inside the shared storage, which FileProvider shares
    ShadowEnvironment.setExternalStorageDirectory(pdf.getParentFile().getParentFile().getParentFile().getParentFile().toPath());
    show(reports, 0).findViewById(R.id.button_sharePdf).performClick();
    TestApp.idle();
    // The started activity carries the share intent in EXTRA_INTENT, as a chooser does.
    Intent shared = shadowOf(reports).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("application/pdf", shared.getType());
    // Needs pdftotext on the test machine's path; -layout keeps the columns and "-" writes the
    // text to standard output, merged with its errors.
    Process pdftotext = new ProcessBuilder("pdftotext", "-layout", pdf.getPath(), "-").redirectErrorStream(true).start();
    String text = new String(pdftotext.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(text, 0, pdftotext.waitFor());
    // Both sides go through words, so differences in column spacing do not matter.
    assertTrue(text, words(text).contains(words(report)));
  }

  @Test
  public void closingIsRefusedAtLicenceLevelZeroAndItsTotalsMatchTheReport() {
    ActivityStatements statements = Screens.startNext(menu(R.id.action_statements), ActivityStatements.class);
    ListView list = statements.findViewById(R.id.listView_statements);
    shadowOf(list).populateItems();
    // The open period's sum equals the day's amount on the reports screen.
    assertEquals("21.30", ((TextView) list.getChildAt(0).findViewById(R.id.textView_sum)).getText().toString());

    Dialog dialog = show(statements, list, 0);
    View close = dialog.findViewById(R.id.button_close);
    assertEquals(View.VISIBLE, close.getVisibility());
    assertFalse(close.isEnabled()); // premium feature: level 0 refuses it
    String text = text(dialog);
    assertRow(text, "Kolac", "1       1.80");
    assertVatsAndTotal(text);

    // behind the check the closing stores the lines the report was built from and the row's sum
    Reports reports = new Reports();
    Report open = (Report) list.getAdapter().getItem(0);
    // Builds the PLU report directly, past the disabled button, so the items a closing would store
    // can be read from getLastItemsList.
    reports.createReportAsText(statements, Reports.TYPE_PLU, Configuration.getLineLength(statements), new EetDb(), open);
    List<String> lines = new ArrayList<>();
    double total = 0;
    for (Item item : reports.getLastItemsList()) {
      lines.add(item.name + " " + item.amount + " " + item.price + " " + item.vat);
      // price holds the line total here: Kava 3 x 2.50 gives 7.5, so the prices sum to 7.5 + 1.8 +
      // 12.0 = 21.3.
      total += item.price;
    }
    assertEquals(Arrays.asList("Kava 3.0 7.5 23.0", "Kolac 1.0 1.8 19.0", "Kniha 1.0 12.0 5.0"), lines);
    assertEquals(open.sum, total, 0.001);
  }

  private static Receipt sale(Item... items) {
    Receipt receipt = new Receipt();
    receipt.setType(EetDb.RECEIPT_TYPE_NORMAL);
    receipt.setItems(new ArrayList<>(Arrays.asList(items)));
    return receipt;
  }

  /** A deposit (16) or withdrawal (17) as ActivityMain.onClickOkEkasaSpecialReceipt makes it. */
  private static Receipt cashdesk(int type, double sum) {
    // An empty sale; as there are no items, type, sum and cash payment are set directly.
    Receipt receipt = sale();
    receipt.setType(type);
    receipt.setSum(sum);
    receipt.setPaidBy0(sum);
    return receipt;
  }

  /** The screen the main screen's menu entry starts (no PIN set). */
  private ActivityMain menu(int itemId) {
    // Returns main so Screens.startNext can take the activity this click started.
    shadowOf(main).clickMenuItem(itemId);
    TestApp.idle();
    return main;
  }

  private static String sum(ActivityReports reports, int row) {
    ListView list = reports.findViewById(R.id.listView_reports);
    shadowOf(list).populateItems();
    return ((TextView) list.getChildAt(row).findViewById(R.id.textView_sum)).getText().toString();
  }

  private static Dialog show(ActivityReports reports, int row) {
    return show(reports, reports.findViewById(R.id.listView_reports), row);
  }

  /** Taps the row and waits for the report built in the background. */
  private static Dialog show(Activity activity, ListView list, int row) {
    // The dialog showing before the tap is kept so the wait looks for a new one, not a report left
    // open by an earlier tap.
    Dialog before = ShadowDialog.getLatestDialog();
    shadowOf(list).populateItems();
    shadowOf(list).performItemClick(row);
    // Waits until the new dialog shows and its receipt text view is in place.
    Screens.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.textView_receipt) != null);
    return ShadowDialog.getLatestDialog();
  }

  private static String text(Dialog report) {
    return ((TextView) report.findViewById(R.id.textView_receipt)).getText().toString();
  }

  /** The text with its lines trimmed and runs of spaces made one (pdftotext lays columns out by itself). */
  private static String words(String text) {
    // Strips the spaces at each line's start and end and collapses inner runs, e.g. "Kava    3"
    // becomes "Kava 3".
    return text.replaceAll("(?m)^ +| +$", "").replaceAll(" +", " ");
  }

  private static void assertVatsAndTotal(String text) {
    for (String vat : VATS) {
      // Each VAT row must end a line; the newline keeps it from matching only the start of a
      // longer row.
      assertTrue(text, text.contains(vat + "\n"));
    }
    assertRow(text, "SPOLU", "21.30 " + EkasaUtils.getCurrency());
  }

  private static void assertRow(String text, String left, String right) {
    for (String line : text.split("\n")) {
      // A row matches when it starts with the left text and ends with a space and the right text,
      // whatever spacing lies between; the first match returns.
      if (line.startsWith(left) && line.endsWith(" " + right)) return;
    }
    throw new AssertionError("no row " + left + " ... " + right + " in\n" + text);
  }
}
