package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import stubs.PrintLog;

/** Open accounts on the tables map, their kitchen orders and paying them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class TablesTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private ServerSocket printer;

  /** The orders printer: a net printer on this machine whose bytes go to the print log as "net". */
  @Before
  public void setUp() throws Exception {
    printer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    Thread accept = new Thread(() -> {
      while (true) {
        try (Socket socket = printer.accept(); InputStream in = socket.getInputStream()) {
          PrintLog.escPos("net", in.readAllBytes());
        } catch (IOException e) {
          return;
        }
      }
    });
    accept.setDaemon(true);
    accept.start();
    PrintLog.clear();
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putBoolean("isTables", true)
        .putString("ordersPrinter", "1")
        .putString("netPrinter", "127.0.0.1:" + printer.getLocalPort())
        .commit();
  }

  @After
  public void tearDown() throws IOException {
    printer.close();
  }

  @Test
  public void twoSavesOnTableOneArePaidAsOneReceiptAndFreeTheTable() throws Exception {
    Fiscal.setUp();
    int issuedBefore = Fiscal.server.receiptIds().size();
    try {
      ActivityMain main = TestApp.startMain();
      Screens.click(main, "Zmrzlina malá");
      Screens.click(main, "Zmrzlina veľká");
      saveAccount(main, "Stôl 1", AlertDialog.BUTTON_POSITIVE);
      Screens.startNext(main, ActivityTables.class).finish();
      Screens.click(main, "Ľadová triešť");
      saveAccount(main, "Stôl 1", AlertDialog.BUTTON_NEUTRAL);

      List<Receipt> open = new ArrayList<>();
      new EetDb().getReceiptsByType(main, open, 1);
      assertEquals(1, open.size());
      ActivityTables tables = Screens.startNext(main, ActivityTables.class);
      tapTable(main, tables, "Stôl 1");
      assertEquals(3, main.getItems().stream().filter(i -> !i.name.isEmpty()).count());
      assertEquals("Stôl 1", main.receiptName);

      Receipt receipt = new Receipt();
      receipt.setType(EetDb.RECEIPT_TYPE_NORMAL);
      receipt.setItems(new ArrayList<>(main.getItems()));
      receipt.setName(main.receiptName);
      assertEquals("", Fiscal.issue(main, receipt));

      List<Receipt> issued = new ArrayList<>();
      new EetDb().getReceiptsByType(main, issued, 0);
      assertEquals(1, issued.size());
      List<String> names = new ArrayList<>();
      for (Item item : new EetDb().getItemsByTypeAndParentId(main, 0, issued.get(0).getId())) {
        names.add(item.name);
      }
      assertEquals(List.of("Zmrzlina malá", "Zmrzlina veľká", "Ľadová triešť"), names);
      assertEquals(issuedBefore + 1, Fiscal.server.receiptIds().size());
      assertNull(new EetDb().getOpenReceiptByName(main, "Stôl 1"));

      awaitPrinted("Ľadová triešť");
      assertEquals(List.of("net: 1 x Zmrzlina malá", "net: 1 x Zmrzlina veľká", "net: 1 x Ľadová triešť"), orderLines());
    } finally {
      Fiscal.tearDown();
    }
  }

  /** The code refuses no empty account (a free table's is one): it is kept with no ware line and orders nothing. */
  @Test
  public void emptyScreenIsSavedAsAnEmptyAccountWithNoOrder() throws Exception {
    ActivityMain main = TestApp.startMain();

    saveAccount(main, "Stôl 2", AlertDialog.BUTTON_POSITIVE);

    Receipt saved = new EetDb().getOpenReceiptByName(main, "Stôl 2");
    assertEquals(0, saved.getSum(), 0);
    // the screen's blank input row is no line of the account
    assertEquals(List.of(), new EetDb().getItemsByTypeAndParentId(main, 0, saved.getId()));
    Thread.sleep(500);
    assertEquals(List.of(), PrintLog.lines());
    assertEquals(0, new EetDb().getReceiptsByType(main, new ArrayList<>(), EetDb.RECEIPT_TYPE_ORDER));
  }

  @Test
  public void ordersScreenReprintsAnOrderAndMarksTheRestPrinted() throws Exception {
    printer.close();
    Order.processOrderByReceipt(context, Fiscal.receipt("Rohlik", 0.10));
    Order.processOrderByReceipt(context, Fiscal.receipt("Chlieb", 1.50));
    Thread.sleep(500);
    setUp(); // the printer is back
    ActivityOrders screen = TestApp.start(ActivityOrders.class, new Intent());
    ListView list = screen.findViewById(R.id.listView_receipts);
    assertEquals(2, list.getAdapter().getCount());
    View row = list.getAdapter().getView(0, null, list);
    assertEquals("1", ((TextView) row.findViewById(R.id.textView_number)).getText().toString());
    assertEquals("0.10", ((TextView) row.findViewById(R.id.textView_sum)).getText().toString());

    list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    TestApp.idle();
    DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialogOrders");
    dialog.getView().findViewById(R.id.button_print).performClick();
    awaitPrinted("Rohlik");
    // the order's status is set before it is stored: wait for the stored one
    for (int i = 0; i < 50 && new EetDb().getReceiptById(screen, screen.orders.get(0).getId()).getPrintStatus() != 1; i++) {
      TestApp.idle();
      Thread.sleep(100);
    }
    assertEquals(List.of("net: 1 x Rohlik"), orderLines());
    assertEquals(1, new EetDb().getReceiptById(screen, screen.orders.get(0).getId()).getPrintStatus());
    assertEquals(-1, new EetDb().getReceiptById(screen, screen.orders.get(1).getId()).getPrintStatus());

    shadowOf(screen).clickMenuItem(R.id.action_markAllUnprinted);
    assertEquals(1, new EetDb().getReceiptById(screen, screen.orders.get(1).getId()).getPrintStatus());
    assertEquals(List.of("net: 1 x Rohlik"), orderLines());
  }

  /** Chooses the menu's save-account entry, types the name and presses Create (positive) or Add (neutral). */
  @Test
  public void anOpenedAccountSavedAgainHoldsEachLineOnce() {
    ActivityMain main = TestApp.startMain();
    Screens.click(main, "Zmrzlina malá");
    saveAccount(main, "Stôl 2", AlertDialog.BUTTON_POSITIVE);
    tapTable(main, Screens.startNext(main, ActivityTables.class), "Stôl 2");
    Screens.click(main, "Termobox");
    saveAccount(main, "Stôl 2", AlertDialog.BUTTON_NEUTRAL);

    Receipt account = new EetDb().getOpenReceiptByName(main, "Stôl 2");
    List<String> names = new ArrayList<>();
    for (Item item : new EetDb().getItemsByTypeAndParentId(main, 0, account.getId())) {
      names.add(item.name);
    }
    assertEquals(List.of("Zmrzlina malá", "Termobox"), names);
  }

  /** The editor numbers a new table after the tables on the saved map. */
  @Test
  public void aNewTableInTheEditorTakesTheNextFreeNumber() {
    Screens.sharedStorage(); // the editor's save also writes a file
    Configuration.setTablesMap(context, "type,name,x,y,width,height,background\n1,Stôl 1,8,8,64,40,#FFD966\n");
    ActivityEditTables editor = TestApp.start(ActivityEditTables.class, new Intent());
    GraphicElement option = new GraphicElement();
    for (int id : new int[] {ActivityEditTables.OPTION_TABLE, ActivityEditTables.OPTION_SAVE}) {
      option.id = id;
      editor.processOption(option);
    }
    List<String> names = new ArrayList<>();
    for (GraphicElement elem : ActivityEditTables.getElementsByCsvString(Configuration.getTablesMap(editor))) {
      if (elem.type == GraphicElement.TYPE_TABLE) names.add(elem.name);
    }
    assertEquals(List.of("Stôl 1", "Stôl 2"), names);
  }

  private static void saveAccount(ActivityMain main, String name, int button) {
    shadowOf(main).clickMenuItem(R.id.action_save_receipt);
    TestApp.idle();
    AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
        .findFragmentByTag("dialogSaveOpenReceipt")).getDialog();
    ((EditText) dialog.findViewById(R.id.editText)).setText(name);
    assertTrue(dialog.getButton(button).isEnabled());
    dialog.getButton(button).performClick();
    TestApp.idle();
  }

  /** Touches the table on the picker's map and hands the picker's result back to the main screen. */
  private static void tapTable(ActivityMain main, ActivityTables tables, String name) {
    GraphicElement table = null;
    for (GraphicElement elem : ActivityEditTables.getElementsByCsvString(Configuration.getTablesMap(tables))) {
      if (elem.type == GraphicElement.TYPE_TABLE && elem.name.equals(name)) table = elem;
    }
    ImageView map = tables.findViewById(R.id.imageView_map);
    float[] point = {table.x + table.width / 2f, table.y + table.height / 2f};
    map.getImageMatrix().mapPoints(point);
    long now = SystemClock.uptimeMillis();
    map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
    map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
    ShadowActivity shadow = shadowOf(tables);
    assertTrue(tables.isFinishing());
    assertEquals(Activity.RESULT_OK, shadow.getResultCode());
    shadowOf(main).receiveResult(tables.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    TestApp.idle();
  }

  /** The order lines ("amount x name") the orders printer printed. */
  private static List<String> orderLines() {
    List<String> lines = new ArrayList<>();
    for (String line : PrintLog.lines()) {
      if (line.startsWith("net: ") && line.contains(" x ")) lines.add(line);
    }
    return lines;
  }

  /** The print log once it holds the text (at most 10 s). */
  private static String awaitPrinted(String text) throws InterruptedException {
    for (int i = 0; i < 100 && !PrintLog.text().contains(text); i++) {
      TestApp.idle();
      Thread.sleep(100);
    }
    return PrintLog.text();
  }
}
