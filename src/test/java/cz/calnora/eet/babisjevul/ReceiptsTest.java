/*
 * Drives the receipts history screen under Robolectric: setUp issues two receipts through Fiscal,
 * stores an open account by name, and opens ActivityReceipts from the intent that the main
 * screen's menu item produces. Each test then reads the list's rows, opens a receipt's dialog, or
 * runs a menu dialog (export or delete) over a date range. The row helper builds the text a row
 * should show from a Receipt, and rows reads what the list actually shows, so the two can be
 * compared as strings. Fiscal.tearDown runs after every test.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import cz.calnora.Utils;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubs.PrintLog;

/** The receipts history, reached from the main screen's menu after two receipts were issued and an account saved. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptsTest {
  /**
   * first has the items 0.10 and 1.50, so its sum is 1.60; second has the single item 0.89.
   */
  private Receipt first;
  private Receipt second;
  private ActivityController<ActivityReceipts> controller;
  private ActivityReceipts history;

  @Before
  public void setUp() throws Exception {
    Fiscal.setUp();
    ActivityMain main = TestApp.startMain();
    first = Fiscal.receipt("Rohlik", 0.10, "Chlieb", 1.50);
    second = Fiscal.receipt("Mlieko", 0.89);
    assertEquals("", Fiscal.issue(main, first));
    assertEquals("", Fiscal.issue(main, second));
    // The open account is only inserted, never issued, so the history, the export and the delete
    // must all leave it out.
    Receipt account = Fiscal.receipt("Zmrzlina detská", 1.20);
    account.setType(EetDb.RECEIPT_TYPE_OPEN);
    account.setName("Stôl 1");
    account.setDatetime(System.currentTimeMillis());
    new EetDb().insertReceipt(main, account);
    Intent intent = Screens.menuOfMain(main, R.id.action_receipts);
    assertEquals(ActivityReceipts.class.getName(), intent.getComponent().getClassName());
    TestApp.initProviders();
    // setup() takes the activity through create, start and resume; the idle after it lets any work
    // posted during start-up finish before a test reads the list.
    controller = Robolectric.buildActivity(ActivityReceipts.class, intent).setup();
    history = controller.get();
    TestApp.idle();
  }

  @After
  public void tearDown() {
    Fiscal.tearDown();
  }

  @Test
  public void historyListsBothWithNumberTimeAndSumAndPrintsACopy() {
    // Only the two issued receipts are listed, in issue order; the open account gives no row.
    assertEquals(List.of(row(first), row(second)), rows());

    PrintLog.clear();
    // Position 1 is second, so the copy printed must hold Mlieko at 0.89 and none of first's
    // items.
    open(1).getDialog().findViewById(R.id.button_print).performClick();
    TestApp.idle();

    String printed = PrintLog.text();
    assertTrue(printed, printed.contains(" - KÓPIA"));
    assertTrue(printed, printed.contains("Mlieko") && printed.contains("0.89") && !printed.contains("Chlieb"));
  }

  @Test
  public void exportOfTodayHoldsBothAndOfAnEmptyRangeSaysSo() throws Exception {
    String today = Utils.getDateAsString(System.currentTimeMillis());
    assertEquals(history.getString(R.string.File_successfully_created) + "\n"
        + new File(Environment.getExternalStorageDirectory(), "dnes.csv"), export("dnes", today, today));
    String csv = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "dnes.csv").toPath()),
        StandardCharsets.UTF_8);
    // The file has four lines: a heading, then Rohlik and Chlieb from first and Mlieko from
    // second, one row per item rather than per receipt.
    assertEquals(csv, 4, csv.split("\n").length); // heading and one row per item
    assertTrue(csv, csv.contains("," + first.getNumber() + ",") && csv.contains("," + second.getNumber() + ","));
    assertTrue(csv, csv.contains("Rohlik") && csv.contains("Chlieb") && csv.contains("Mlieko") && !csv.contains("Zmrzlina"));

    // No receipt falls in 2017, so the screen shows the empty-list message and writes no file.
    assertEquals(history.getString(R.string.List_is_empty_), export("prazdne", "1.1.2017", "31.12.2017"));
    assertTrue(!new File(Environment.getExternalStorageDirectory(), "prazdne.csv").exists());
  }

  /** The open account stays, and the deleted receipts' lines go with them. */
  @Test
  public void deleteOfTodayRemovesTheListedReceiptsWithTheirLinesOnly() {
    String today = Utils.getDateAsString(System.currentTimeMillis());
    // The count is 2 because only the issued receipts in today's range are deleted; the open
    // account is not counted.
    assertEquals("Vymazané doklady: 2", range(R.id.action_delete_receipts, "dialogDelete", null, today, today));
    assertEquals(List.of(), rows());
    assertEquals(List.of(), new EetDb().getItemsByTypeAndParentId(history, 0, first.getId()));
    assertEquals(1, new EetDb().getOpenReceiptByName(history, "Stôl 1").getItems().size());
  }

  @Test
  public void stornoIssuesACancellingReceiptWithNegatedSumsThatIsListed() throws Exception {
    // The number of ids the server has issued so far; the cancelling receipt must take the next
    // one, at index issued.
    int issued = Fiscal.server.receiptIds().size();
    open(0).getDialog().findViewById(R.id.button_storno).performClick();
    TestApp.idle();
    ActivityStorno storno = Screens.startNext(history, ActivityStorno.class);
    storno.findViewById(R.id.button_done).performClick();
    Screens.waitFor(storno::isFinishing);
    // Pausing and resuming the history, the way Android does on return from the storno screen,
    // lets it show the new receipt.
    controller.pause().resume(); // back on the history, as Android shows it after the storno screen
    TestApp.idle();

    Receipt cancel = new EetDb().getLastReceipt(history);
    assertEquals(issued + 1, Fiscal.server.receiptIds().size());
    assertEquals(Fiscal.server.receiptIds().get(issued), cancel.getReceiptId());
    // The cancellation of first negates its sum: -(0.10 + 1.50) = -1.60, all of it under the first
    // payment.
    assertEquals(-1.60, cancel.getSum(), 0.001);
    assertEquals(-1.60, cancel.getPaidBy0(), 0.001);
    assertEquals(first.getReceiptId(), cancel.getStornoNumber());
    List<Item> items = new EetDb().getItemsByTypeAndParentId(history, 0, cancel.getId());
    assertEquals(List.of(-0.10, -1.50), List.of(items.get(0).price, items.get(1).price));
    assertEquals(List.of(row(first), row(second), row(cancel)), rows());
    assertTrue(rows().get(2).endsWith(" -1.60"));
  }

  @Test
  public void stornoScreenTurnedBeforeDoneStillIssuesACancellation() throws Exception {
    open(0).getDialog().findViewById(R.id.button_storno).performClick();
    TestApp.idle();
    ActivityController<ActivityStorno> screen =
        Robolectric.buildActivity(ActivityStorno.class, shadowOf(history).getNextStartedActivity()).setup();
    // Recreating the storno screen before Done is clicked must keep what it needs to issue the
    // cancellation.
    screen.recreate();
    screen.get().findViewById(R.id.button_done).performClick();
    Screens.waitFor(screen.get()::isFinishing);

    assertTrue(new EetDb().getLastReceipt(history).isCanceled());
  }

  /** Number, time and sum as a row of the history shows them. */
  private static String row(Receipt receipt) {
    return receipt.getNumber() + " " + Utils.getDatetimeAsString(receipt.getDatetime()) + " "
        + DataHelper.formatNumber(receipt.getSum(), 2);
  }

  private List<String> rows() {
    ListView list = history.findViewById(R.id.listView_receipts);
    // populateItems makes the ListView build its child views, without which getChildCount and
    // getChildAt have no rows to read.
    shadowOf(list).populateItems();
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      rows.add(text(row, R.id.textView_receiptId) + " " + text(row, R.id.textView_datetime) + " " + text(row, R.id.textView_sum));
    }
    return rows;
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  /**
   * Clicks the row at position, counted from 0 in issue order, and returns the dialog fragment
   * that click shows under the tag "dialogReceipts".
   */
  private DialogFragment open(int position) {
    ListView list = history.findViewById(R.id.listView_receipts);
    shadowOf(list).populateItems();
    shadowOf(list).performItemClick(position);
    TestApp.idle();
    return (DialogFragment) history.getSupportFragmentManager().findFragmentByTag("dialogReceipts");
  }

  private String export(String name, String from, String to) {
    return range(R.id.action_export_receipts, "dialogSave", name, from, to);
  }

  /** Exports or deletes the range through the menu's dialog; returns the message the screen shows. */
  private String range(int menuItem, String tag, String name, String from, String to) {
    // A message dialog left by an earlier call is removed first, so the lookup at the end finds
    // the one this call shows and not a stale one; the export test calls this twice.
    android.app.Fragment old = history.getFragmentManager().findFragmentByTag("dialogOk");
    if (old != null) {
      history.getFragmentManager().beginTransaction().remove(old).commitNow();
    }
    shadowOf(history).clickMenuItem(menuItem);
    TestApp.idle();
    // The range dialogs sit in the support fragment manager, while the message dialog read below
    // sits in the framework fragment manager.
    AlertDialog dialog = (AlertDialog) ((DialogFragment) history.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    ((EditText) dialog.findViewById(R.id.editText_filename)).setText(name);
    ((EditText) dialog.findViewById(R.id.editText_from)).setText(from);
    ((EditText) dialog.findViewById(R.id.editText_to)).setText(to);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestApp.idle();
    return ((android.app.DialogFragment) history.getFragmentManager().findFragmentByTag("dialogOk")).getArguments().getString("message");
  }
}
