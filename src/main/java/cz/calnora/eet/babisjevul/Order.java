package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import cz.calnora.DeviceNet;
import cz.calnora.DevicesNet;
import cz.calnora.DevicesUsb;
import cz.calnora.EpsonPrinter;
import cz.calnora.PrinterP502a;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Kitchen and bar orders (receipts of type 66) made from the lines of a receipt or open account
 * that were not printed yet, and cancel orders for printed lines marked as removed. Printers are
 * numbered as for labels: 1 net, 2 net 2, 3 USB, 4 USB 2, 5 Bluetooth. Print status of an order:
 * -1 not printed, 1 printed.
 */
public class Order {

  /**
   * Gets the print status of the order checked (0 when none was given).
   */
  public interface OnPrintCheckedListener {
    void onPrintChecked(int printStatus);
  }

  /**
   * Reports whether the printer took a job. Only print() uses it, to set the order's print status
   * and count down pendingPrints.
   */
  private interface OnPrintResultListener {
    void onPrintResult(boolean printed);
  }

  /**
   * Print jobs whose result is not known yet.
   */
  private static final AtomicInteger pendingPrints = new AtomicInteger();

  /**
   * Lines not printed yet go to the orders printers (each with its category filter, and to its
   * copy printer), then they are marked "Printed" on the receipt.
   */
  public static void processOrderByReceipt(Context context, Receipt receipt) {
    if (receipt.getItems() == null) return;
    List<Item> newItems = new ArrayList<>();
    for (Item item : receipt.getItems()) {
      // The "Printed" prefix also skips "PrintedAndMarked" and "PrintedAndRemoved" lines. Lines
      // with a zero amount or no name are never ordered.
      if ((item.color == null || !item.color.startsWith("Printed")) && item.amount != 0 && !TextUtils.isEmpty(item.name)) {
        newItems.add(item);
      }
    }
    List<Item> printed = new ArrayList<>();
    // Both printers get the full list and each picks its own categories. A line in both filters is
    // ordered twice, and a line in neither stays unmarked and is offered again next time.
    printed.addAll(createAndPrint(context, receipt, newItems, false, Configuration.getOrdersPrinter(context),
        Configuration.getOrdersCopyPrinter(context), Configuration.getCategoriesForOrders(context)));
    printed.addAll(createAndPrint(context, receipt, newItems, false, Configuration.getOrdersPrinter2(context),
        Configuration.getOrdersCopyPrinter2(context), Configuration.getCategoriesForOrders2(context)));
    // Lines are marked once their order is stored and sent, not when the printer reports back. A
    // failed print shows only in the order's print status.
    for (Item item : printed) {
      item.color = "Printed";
    }
  }

  /**
   * Printed lines that were marked for removal ("PrintedAndMarked") go to the orders printers as
   * a cancel order with negative amounts and become "PrintedAndRemoved".
   */
  public static void checkOrderForRemovedItems(Context context, Receipt receipt) {
    if (receipt.getItems() == null) return;
    List<Item> removedItems = new ArrayList<>();
    for (Item item : receipt.getItems()) {
      if ("PrintedAndMarked".equals(item.color)) {
        removedItems.add(item);
      }
    }
    List<Item> printed = new ArrayList<>();
    printed.addAll(createAndPrint(context, receipt, removedItems, true, Configuration.getOrdersPrinter(context),
        Configuration.getOrdersCopyPrinter(context), Configuration.getCategoriesForOrders(context)));
    printed.addAll(createAndPrint(context, receipt, removedItems, true, Configuration.getOrdersPrinter2(context),
        Configuration.getOrdersCopyPrinter2(context), Configuration.getCategoriesForOrders2(context)));
    for (Item item : printed) {
      item.color = "PrintedAndRemoved";
    }
  }

  /**
   * Stores and prints one order of the items in the printer's categories; returns those items.
   */
  private static List<Item> createAndPrint(Context context, Receipt receipt, List<Item> items, boolean removed,
                                           int printer, int copyPrinter, String categories) {
    List<Item> selected = new ArrayList<>();
    // When no orders printer is set, nothing is selected, so these lines keep their mark and are
    // left for later.
    if (printer <= 0) return selected;
    List<Item> orderItems = new ArrayList<>();
    for (Item item : items) {
      // An empty category filter takes every line.
      if (!categories.isEmpty() && !EkasaUtils.isItemCategoryInList(context, item, categories)) continue;
      selected.add(item);
      // The order works on copies so the receipt's lines keep their own amount and mark.
      Item orderItem = new Item(item);
      if (removed) {
        // a removed line counts as zero on the receipt; its saved price is in savedValue (negated)
        if (orderItem.price == 0 && orderItem.savedValue != 0) orderItem.price = -orderItem.savedValue;
        // The cancel order shows negative amounts, e.g. "-2 x name".
        orderItem.amount = -orderItem.amount;
      }
      orderItem.color = null;
      orderItems.add(orderItem);
    }
    if (orderItems.isEmpty()) return selected;

    Receipt order = new Receipt();
    order.setType(EetDb.RECEIPT_TYPE_ORDER);
    // Each call takes its own number, so a receipt ordered on both printers uses two numbers.
    order.setNumber(getAndUpdateOrderNumber(context));
    order.setDatetime();
    order.setName(receipt.getName());
    order.setNote(receipt.getNote());
    order.setItems(orderItems);
    order.setSum(Receipt.getSumByItems(orderItems));
    // Stays -1 until the print callback sets it.
    order.setPrintStatus(-1);
    // Stored before printing, because the print callback writes the status back only when the
    // order has an id.
    new EetDb().insertReceipt(context, order);

    print(context, order, printer);
    if (copyPrinter > 0) {
      // The copy has no listener, so its result changes neither the print status nor
      // pendingPrints.
      send(context, createOrderData(context, order), copyPrinter, null);
    }
    return selected;
  }

  /**
   * Order numbers start at 1 every day.
   */
  private static String getAndUpdateOrderNumber(Context context) {
    long now = System.currentTimeMillis();
    Calendar last = Calendar.getInstance();
    last.setTimeInMillis(Configuration.getLastOrderNumberReset(context));
    Calendar current = Calendar.getInstance();
    current.setTimeInMillis(now);
    String number = Configuration.getNextOrderNumber(context);
    // Compared in the device's default time zone. If the last reset was yesterday at 23:50 and an
    // order comes at 00:05, it gets "1" and "2" is stored as next.
    if (last.get(Calendar.YEAR) != current.get(Calendar.YEAR) || last.get(Calendar.DAY_OF_YEAR) != current.get(Calendar.DAY_OF_YEAR)) {
      number = "1";
      // The reset time moves only here, so it keeps the time of the day's first order.
      Configuration.setLastOrderNumberReset(context, now);
    }
    int next;
    try {
      next = Integer.parseInt(number) + 1;
    } catch (NumberFormatException e) {
      number = "1";
      next = 2;
    }
    Configuration.setNextOrderNumber(context, String.valueOf(next));
    return number;
  }

  /**
   * Prints the order; its print status (and the stored order, when it has an id) is set to 1 once
   * the printer took it, or -1 when it failed.
   */
  public static void print(Context context, Receipt order, int printer) {
    if (order.getItems() == null) {
      // An order read back from the database may come without lines, so its stored lines are
      // loaded.
      order.setItems(new EetDb().getItemsByTypeAndParentId(context, 0, order.getId()));
    }
    // Counted before sending, because USB and Bluetooth report back inside send. A checkPrint
    // started meanwhile already sees the job.
    pendingPrints.incrementAndGet();
    send(context, createOrderData(context, order), printer, printed -> {
      order.setPrintStatus(printed ? 1 : -1);
      if (order.getId() > 0) {
        new EetDb().updateReceipt(context, order);
      }
      // Counted down after the database update, so checkPrint never returns before the status is
      // stored.
      pendingPrints.decrementAndGet();
    });
  }

  /**
   * Waits (off the UI thread, at most 15 s) until the print jobs report their results, then gives
   * the order's print status to the listener on the UI thread.
   */
  public static void checkPrint(FragmentActivity activity, Receipt order, OnPrintCheckedListener listener) {
    new Thread(() -> {
      // 150 rounds of 100 ms give the 15 s limit. It waits for all pending jobs, not only this
      // order's, and after the limit the status may still be -1.
      for (int i = 0; i < 150 && pendingPrints.get() > 0; i++) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          // An interrupt ends the wait early; the listener is still called.
          break;
        }
      }
      activity.runOnUiThread(() -> listener.onPrintChecked(order != null ? order.getPrintStatus() : 0));
    }).start();
  }

  /**
   * Prints any text (e.g. a picking slip) with the issues line settings.
   */
  public static void printText(Context context, String text, int printer) {
    // Uses the issues line length and narrow font, not the orders ones.
    byte[] data = new EpsonPrinter().createEpsonData(context, Configuration.getHardware(), text, Configuration.getIssuesLineLength(context),
        Configuration.isIssuesNarrowFont(context), Configuration.isBoldFont(context), Configuration.isRemoveDiacritics(context),
        false, Configuration.isCutPaper(context), null, null);
    send(context, data, printer, null);
  }

  private static byte[] createOrderData(Context context, Receipt order) {
    String text = (Configuration.isOrdersLargeFont(context) ? "{l}" : "") + getOrderAsText(context, order);
    return new EpsonPrinter().createEpsonData(context, Configuration.getHardware(), text, Configuration.getOrdersLineLength(context),
        Configuration.isOrdersNarrowFont(context), Configuration.isBoldFont(context), Configuration.isRemoveDiacritics(context),
        false, Configuration.isCutPaper(context), null, null);
  }

  /**
   * Order text for the orders line length: number, time, account name, the lines as
   * "amount x name" with their notes and comments, the receipt note and the orders footer.
   */
  public static String getOrderAsText(Context context, Receipt order) {
    int width = Configuration.getOrdersLineLength(context);
    StringBuffer sb = new StringBuffer();
    Receipt.appendCentered(sb, "#" + order.getNumber(), width);
    Receipt.appendCentered(sb, Receipt.getDatetimeAsString(order.getDatetime()), width);
    if (!TextUtils.isEmpty(order.getName())) {
      Receipt.appendLongText(sb, order.getName(), width);
      sb.append("\n");
    }
    Receipt.appendLine(sb, width);
    if (order.getItems() != null) {
      for (Item item : order.getItems()) {
        String amount = DataHelper.formatNumberLoc(item.amount, 3);
        // Whole amounts lose their decimals with either separator: "2,000" gives "2" and "-1.000"
        // gives "-1", while "0,500" stays.
        if (amount.endsWith(",000") || amount.endsWith(".000")) {
          amount = amount.substring(0, amount.length() - 4);
        }
        Receipt.appendLongText(sb, amount + " x " + item.name, width);
        sb.append("\n");
        if (!TextUtils.isEmpty(item.note)) {
          Receipt.appendLongText(sb, "  " + item.note, width);
          sb.append("\n");
        }
        if (!TextUtils.isEmpty(item.comment)) {
          Receipt.appendLongText(sb, "  " + item.comment, width);
          sb.append("\n");
        }
      }
    }
    Receipt.appendLine(sb, width);
    if (!TextUtils.isEmpty(order.getNote())) {
      Receipt.appendLongText(sb, order.getNote(), width);
      sb.append("\n");
    }
    // The footer is appended as stored, with no line break added.
    sb.append(Configuration.getOrdersFooter(context));
    return sb.toString();
  }

  /**
   * Sends the bytes to the numbered printer. Only network printers report back; USB and Bluetooth
   * count as printed once the data is handed over.
   */
  private static void send(Context context, byte[] data, int printer, OnPrintResultListener listener) {
    String address;
    // Numbers outside 1 to 5, and an empty address, end in the failure report below.
    switch (printer) {
      case 1:
      case 2:
        address = printer == 1 ? Configuration.getNetPrinter(context) : Configuration.getNetPrinter2(context);
        if (address.isEmpty()) break;
        if (printer == 1) {
          // Printer 1 goes through the shared DeviceNet instance, printer 2 through a new
          // DevicesNet per job.
          DeviceNet.getInstance().print(address, data, listener == null ? null : new DeviceNet.NetListener() {
            @Override
            public void onPrinted() {
              listener.onPrintResult(true);
            }

            @Override
            public void onError(String msg) {
              listener.onPrintResult(false);
            }
          });
        } else {
          new DevicesNet(address, listener == null ? null : new DevicesNet.NetListener() {
            @Override
            public void onPrinted() {
              listener.onPrintResult(true);
            }

            @Override
            public void onError(String message) {
              listener.onPrintResult(false);
            }
          }).send(data);
        }
        // A net job's result comes later from its callback, so the failure report is skipped.
        return;
      case 3:
      case 4:
        address = printer == 3 ? Configuration.getUsbPrinter(context) : Configuration.getUsbPrinter2(context);
        if (address.isEmpty()) break;
        // Only the text after the first line break is passed as the device address. With no line
        // break, indexOf gives -1 and the whole string is used.
        new DevicesUsb(context, address.substring(address.indexOf("\n") + 1)).send(data);
        // Reported as printed without any answer from the device.
        if (listener != null) listener.onPrintResult(true);
        return;
      case 5:
        address = Configuration.getBtPrinter(context);
        if (address.isEmpty()) break;
        PrinterP502a.getInstance().printData(context, address.substring(address.indexOf("\n") + 1), data);
        if (listener != null) listener.onPrintResult(true);
        return;
    }
    // no such printer set up
    if (listener != null) listener.onPrintResult(false);
  }
}
