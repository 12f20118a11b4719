package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import java.io.ByteArrayOutputStream;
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
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void newLinesOfAReceiptArePrintedOnTheNetOrdersPrinter() throws Exception {
    Configuration.init(context);
    try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      printer.setSoTimeout(10000);
      PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ordersPrinter", "1")
          .putString("netPrinter", "127.0.0.1:" + printer.getLocalPort()).commit();
      Item coffee = new Item("Káva", 2, 1.50, 23);
      Item cake = new Item("Koláč", 1, 2.10, 19);
      cake.color = "Printed";
      Receipt receipt = new Receipt();
      receipt.setName("Stôl 3");
      receipt.setItems(new ArrayList<>(Arrays.asList(coffee, cake)));

      Order.processOrderByReceipt(context, receipt);

      String printed;
      try (Socket socket = printer.accept(); InputStream in = socket.getInputStream()) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        printed = EscPos.decode(bytes.toByteArray());
      }
      assertTrue(printed, printed.contains("Stôl 3"));
      assertTrue(printed, printed.contains("2 x Káva"));
      // a line printed before is not ordered again
      assertFalse(printed, printed.contains("Koláč"));
      assertEquals("Printed", coffee.color);

      // the stored order is marked printed once the printer took it
      int status = 0;
      for (int i = 0; i < 100 && status != 1; i++) {
        Thread.sleep(50);
        List<Receipt> orders = new ArrayList<>();
        new EetDb().getReceiptsByType(context, orders, EetDb.RECEIPT_TYPE_ORDER);
        assertEquals(1, orders.size());
        status = orders.get(0).getPrintStatus();
      }
      assertEquals(1, status);
    }
  }
}
