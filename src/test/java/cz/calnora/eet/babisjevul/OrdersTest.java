package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.EscPos;

/** Kitchen orders of a receipt printed on the network orders printer. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
  /**
   * One application context serves both the preferences and the database the code reads, so what
   * the helpers store is what the code sees.
   */
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void newLinesOfAReceiptArePrintedOnTheNetOrdersPrinter() throws Exception {
    try (ServerSocket printer = ordersPrinter()) {
      Item coffee = new Item("Káva", 2, 1.50, 23);
      Item cake = new Item("Koláč", 1, 2.10, 19);
      // A line whose color is already "Printed" counts as sent, so this order should carry only
      // the coffee.
      cake.color = "Printed";
      Receipt receipt = new Receipt();
      receipt.setName("Stôl 3");
      receipt.setItems(new ArrayList<>(Arrays.asList(coffee, cake)));

      Order.processOrderByReceipt(context, receipt);

      String printed = printed(printer);
      assertTrue(printed, printed.contains("Stôl 3"));
      assertTrue(printed, printed.contains("2 x Káva"));
      // a line printed before is not ordered again
      assertFalse(printed, printed.contains("Koláč"));
      // Printing marks the new line too, so a second run would order nothing again.
      assertEquals("Printed", coffee.color);

      // the stored order is marked printed once the printer took it
      assertEquals(1, printStatusOfTheOrder());
    }
  }

  /** The orders screen's "print all unprinted" prints on the configured orders printer. */
  @Test
  public void ordersScreenPrintsTheUnprintedOnTheOrdersPrinter() throws Exception {
    try (ServerSocket printer = ordersPrinter()) {
      Receipt order = new Receipt();
      order.setType(EetDb.RECEIPT_TYPE_ORDER);
      // A status of -1 keeps the stored order among the unprinted that the menu action picks up.
      order.setPrintStatus(-1);
      order.setItems(new ArrayList<>(Arrays.asList(new Item("Čaj", 1, 1.20, 23))));
      new EetDb().insertReceipt(context, order);

      shadowOf(TestApp.start(ActivityOrders.class, new Intent())).clickMenuItem(R.id.action_printAllUnprinted);

      String printed = printed(printer);
      assertTrue(printed, printed.contains("1 x Čaj"));
      assertEquals(1, printStatusOfTheOrder());
    }
  }

  /** A net printer on this machine, set as the orders printer. */
  private ServerSocket ordersPrinter() throws Exception {
    Configuration.init(context);
    // Port 0 takes any free port on loopback only, with a backlog of one connection.
    ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    // Makes accept() give up after 10 s, so a print that never connects fails the test instead of
    // hanging it.
    printer.setSoTimeout(10000);
    // "ordersPrinter" is set and "netPrinter" points at this socket's host and port; commit()
    // writes both before the order is processed.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ordersPrinter", "1")
        .putString("netPrinter", "127.0.0.1:" + printer.getLocalPort()).commit();
    return printer;
  }

  /** What the printer got over one connection. */
  private static String printed(ServerSocket printer) throws Exception {
    try (Socket socket = printer.accept(); InputStream in = socket.getInputStream()) {
      // readAllBytes() returns only once the printer side closes the connection, so this holds the
      // whole job.
      return EscPos.decode(in.readAllBytes());
    }
  }

  /** The print status of the one stored order, once it is 1 (at most 5 s). */
  private int printStatusOfTheOrder() throws Exception {
    int status = 0;
    // 100 polls of 50 ms give the 5 s bound. The last status is returned even if it is not 1, so
    // the caller's assertEquals shows it.
    for (int i = 0; i < 100 && status != 1; i++) {
      Thread.sleep(50);
      List<Receipt> orders = new ArrayList<>();
      new EetDb().getReceiptsByType(context, orders, EetDb.RECEIPT_TYPE_ORDER);
      // A second stored order, for example from a repeated insert, fails here.
      assertEquals(1, orders.size());
      status = orders.get(0).getPrintStatus();
    }
    return status;
  }
}
