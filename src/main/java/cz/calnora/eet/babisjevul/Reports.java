/*
 * Builds the report list and the report texts from the receipts stored in EetDb. createReports
 * calls computeTimes, which fixes now and the shift that getStart and appendSalesByDay use. Each
 * fixed row then gets its sum from the database. createReportAsText loads the receipts of one
 * row's interval and keeps the normal ones as sales. It merges their items into lastItemsList and
 * dispatches on the type to the append helpers, which all write through appendRow into one
 * StringBuffer. Category paths are looked up once per category id and cached for the life of the
 * instance.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Report rows (fixed intervals and date pickers) and the report texts built from the stored
 * receipts. Intervals are half-open: from inclusive, to exclusive. A day starts at midnight moved
 * by the configured hours shift.
 */
public class Reports {
  /**
   * Type ids passed to createReportAsText; any id its switch does not name, including
   * TYPE_OVERVIEW, produces the overview.
   */
  public static final int TYPE_OVERVIEW = 0;
  public static final int TYPE_DETAILS = 1;
  public static final int TYPE_WARES = 2;
  public static final int TYPE_SALES = 3;
  public static final int TYPE_WARES_BY_CATEGORIES = 4;
  public static final int TYPE_SALES_BY_CATEGORIES = 5;
  public static final int TYPE_SALES_BY_MAIN_CATEGORIES = 6;
  public static final int TYPE_REGISTERED_RECEIPTS = 7;
  public static final int TYPE_PLU = 11;

  /**
   * Set by computeTimes; every interval getStart returns is measured from this one moment, so all
   * rows of one createReports call agree.
   */
  public long now;
  public long startToday;
  public long startYesterday;
  /**
   * Day-start shift in milliseconds, kept from computeTimes; it stays 0 until that runs, and
   * appendSalesByDay reads it too.
   */
  private int shift;
  /**
   * Replaced by each createReportAsText call, so getLastItemsList returns the merged sales of the
   * most recent text built.
   */
  private List<Item> lastItemsList = new ArrayList<>();
  /**
   * Cache for getCategoryPath keyed by category id; nothing clears it, so a path found once stays
   * for this instance.
   */
  private final Map<Long, String> categoryPaths = new HashMap<>();

  /**
   * Two decimals in the device locale, the format of every amount in the report texts.
   */
  public static String formatLoc(double value) {
    return DataHelper.formatNumberLoc(value, 2);
  }

  /**
   * Sets now and the starts of today and yesterday. shift is in milliseconds; with a shift of 3
   * hours a day runs from 03:00 to 03:00, so at 01:00 "today" still began yesterday at 03:00.
   */
  public void computeTimes(int shift) {
    this.shift = shift;
    now = System.currentTimeMillis();
    startToday = getStart(Calendar.DAY_OF_MONTH, 0);
    startYesterday = getStart(Calendar.DAY_OF_MONTH, -1);
  }

  /**
   * Start of the day, week, month or year holding now, moved by amount of those units.
   */
  private long getStart(int field, int amount) {
    Calendar cal = Calendar.getInstance();
    // Moving back by the shift makes the calendar truncate to the business day rather than the
    // clock day; the shift is added back on return.
    cal.setTimeInMillis(now - shift);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    // Reading the time makes the calendar recompute its fields after the clock fields were
    // cleared, so the following set of day of week, month or year acts on the truncated date.
    cal.getTimeInMillis();
    if (field == Calendar.WEEK_OF_YEAR) {
      cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
    } else if (field == Calendar.MONTH) {
      cal.set(Calendar.DAY_OF_MONTH, 1);
    } else if (field == Calendar.YEAR) {
      cal.set(Calendar.DAY_OF_YEAR, 1);
    }
    cal.getTimeInMillis();
    // Example with a 3-hour shift, MONTH and amount -1 at 01:00 on March 1st: the shifted time is
    // 22:00 on February 28th, the month start is February 1st, one month back gives January 1st,
    // returned as 03:00.
    cal.add(field, amount);
    return cal.getTimeInMillis() + shift;
  }

  /**
   * Rows 0-9 are fixed intervals with their sums of normal receipts; rows 10-13
   * (ActivityReports.POSITION_*) ask for a date first and have no sum.
   */
  public List<Report> createReports(Context context) {
    // Configured hours become milliseconds; this also refreshes now, so the rows describe the
    // moment of this call.
    computeTimes(Configuration.getReportsHoursShift(context) * 3600000);
    // Row ends are exclusive, so one millisecond past now keeps a receipt stamped at exactly now
    // inside the open rows.
    long end = now + 1;
    EetDb db = new EetDb();
    List<Report> list = new ArrayList<>();
    addReport(list, context, db, context.getString(R.string.Today), startToday, end);
    addReport(list, context, db, context.getString(R.string.Yesterday), startYesterday, startToday);
    addReport(list, context, db, "Tento týždeň", getStart(Calendar.WEEK_OF_YEAR, 0), end);
    addReport(list, context, db, "Minulý týždeň", getStart(Calendar.WEEK_OF_YEAR, -1), getStart(Calendar.WEEK_OF_YEAR, 0));
    addReport(list, context, db, "Tento mesiac", getStart(Calendar.MONTH, 0), end);
    addReport(list, context, db, "Minulý mesiac", getStart(Calendar.MONTH, -1), getStart(Calendar.MONTH, 0));
    addReport(list, context, db, "Tento rok", getStart(Calendar.YEAR, 0), end);
    addReport(list, context, db, "Minulý rok", getStart(Calendar.YEAR, -1), getStart(Calendar.YEAR, 0));
    // Runs from the stored closing time to now; that timestamp is taken as is, without the hours
    // shift.
    addReport(list, context, db, "Od poslednej uzávierky", Configuration.getClosingDatetime(context), end);
    // Starting at 0 covers every stored receipt up to now.
    addReport(list, context, db, "Všetko", 0, end);
    // A NaN sum marks a row that asks for a date first; the Obdobie row starts with the same
    // interval as the Deň row.
    list.add(new Report("Deň", "Deň", startToday, end, Double.NaN));
    list.add(new Report("Týždeň", "Týždeň", getStart(Calendar.WEEK_OF_YEAR, 0), end, Double.NaN));
    list.add(new Report("Mesiac", "Mesiac", getStart(Calendar.MONTH, 0), end, Double.NaN));
    list.add(new Report("Obdobie", "Obdobie", startToday, end, Double.NaN));
    return list;
  }

  private void addReport(List<Report> list, Context context, EetDb db, String name, long from, long to) {
    // The name serves as the title too; the sum is read from the database for [from, to).
    list.add(new Report(name, name, from, to, db.getSum(context, from, to)));
  }

  /**
   * Items of the last report, merged by name and VAT rate: amount is the total amount and price
   * the total value of the merged lines (a PLU closing stores them this way).
   */
  public List<Item> getLastItemsList() {
    return lastItemsList;
  }

  /**
   * Builds the report text of the given type (0-7 as in the reports menu, 11 = PLU closing) over
   * the receipts stored in [report.from, report.to).
   */
  public String createReportAsText(Context context, int type, int lineLength, EetDb db, Report report) {
    List<Receipt> receipts = new ArrayList<>();
    // Receipts of every type are loaded; only the details, registered and overview texts use the
    // ones that are not normal sales.
    db.getReceiptsWithItems(context, receipts, null, report.from, report.to, null, null);

    List<Receipt> sales = new ArrayList<>();
    List<Item> salesItems = new ArrayList<>();
    for (Receipt receipt : receipts) {
      // Only normal receipts count as sales: their items feed the item, category and VAT sections
      // and their sums the final total.
      if (receipt.getType() == EetDb.RECEIPT_TYPE_NORMAL) {
        sales.add(receipt);
        salesItems.addAll(receipt.getItems());
      }
    }
    lastItemsList = mergeItems(salesItems);

    StringBuffer sb = new StringBuffer();
    Receipt.appendCentered(sb, report.name, lineLength);
    Receipt.appendCentered(sb, Receipt.getDatetimeAsString(report.from), lineLength);
    // The end is exclusive, so the last included millisecond is printed; the max keeps an empty
    // interval, where to equals from, from showing an end before its start.
    Receipt.appendCentered(sb, Receipt.getDatetimeAsString(Math.max(report.from, report.to - 1)), lineLength);
    Receipt.appendLine(sb, lineLength);

    switch (type) {
      case TYPE_DETAILS:
      case TYPE_REGISTERED_RECEIPTS:
        appendReceipts(sb, receipts, type == TYPE_REGISTERED_RECEIPTS, lineLength);
        break;
      case TYPE_WARES:
        appendItems(sb, lastItemsList, lineLength);
        break;
      case TYPE_SALES:
        appendSalesByDay(sb, sales, lineLength);
        break;
      case TYPE_WARES_BY_CATEGORIES:
        // TreeMap orders the categories alphabetically; each group is merged on its own, so a ware
        // sold under two categories appears in both.
        Map<String, List<Item>> groups = new TreeMap<>();
        for (Item item : salesItems) {
          String category = getCategoryPath(context, item);
          if (!groups.containsKey(category)) groups.put(category, new ArrayList<>());
          groups.get(category).add(item);
        }
        for (Map.Entry<String, List<Item>> entry : groups.entrySet()) {
          Receipt.appendLongText(sb, entry.getKey(), lineLength);
          sb.append("\n");
          appendItems(sb, mergeItems(entry.getValue()), lineLength);
          sb.append("\n");
        }
        break;
      case TYPE_SALES_BY_CATEGORIES:
      case TYPE_SALES_BY_MAIN_CATEGORIES:
        Map<String, Double> sums = new TreeMap<>();
        for (Item item : salesItems) {
          String category = getCategoryPath(context, item);
          // Cutting at the first separator keeps the main category, so a path "Drinks - Beer" adds
          // to "Drinks"; a path without separator stays whole.
          if (type == TYPE_SALES_BY_MAIN_CATEGORIES) category = category.split(" - ")[0];
          Double sum = sums.get(category);
          // Each line value is price times amount rounded to cents, then added and rounded again;
          // 1.99 x 3 adds 5.97.
          sums.put(category, DataHelper.round((sum == null ? 0 : sum) + DataHelper.multiply(item.price, item.amount, 2), 2));
        }
        for (Map.Entry<String, Double> entry : sums.entrySet()) {
          appendRow(sb, entry.getKey(), formatLoc(entry.getValue()), lineLength);
        }
        break;
      case TYPE_PLU:
        // The PLU closing prints the merged items followed by their VAT breakdown; callers read
        // the same merged list through getLastItemsList.
        appendItems(sb, lastItemsList, lineLength);
        Receipt.appendLine(sb, lineLength);
        appendVats(context, sb, salesItems, lineLength);
        break;
      default:
        appendOverview(context, sb, receipts, salesItems, lineLength);
        break;
    }

    Receipt.appendLine(sb, lineLength);
    double total = 0;
    // The total sums normal receipts only, rounding to cents at each step, so deposits and
    // withdrawals never change it.
    for (Receipt receipt : sales) total = DataHelper.round(total + receipt.getSum(), 2);
    appendRow(sb, EkasaUtils.getString(context, R.string.TOTAL), formatLoc(total) + " " + EkasaUtils.getCurrency(), lineLength);
    return sb.toString();
  }

  /**
   * Counts normal receipts, cancellations, amount, rounding and per-payment totals, sums deposits
   * and withdrawals apart, then prints them followed by the VAT breakdown of the sales items.
   */
  private void appendOverview(Context context, StringBuffer sb, List<Receipt> receipts, List<Item> salesItems, int lineLength) {
    int count = 0;
    int canceled = 0;
    double sum = 0;
    double rounding = 0;
    double deposits = 0;
    double withdrawals = 0;
    // One slot per payment kind, in the order of the paidBy getters and of the names array below.
    double[] paidBy = new double[7];
    for (Receipt receipt : receipts) {
      switch (receipt.getType()) {
        case EetDb.RECEIPT_TYPE_NORMAL:
          count++;
          if (receipt.isCanceled()) canceled++;
          sum = DataHelper.round(sum + receipt.getSum(), 2);
          rounding = DataHelper.round(rounding + receipt.getRounding(), 2);
          double[] paid = {receipt.getPaidBy0(), receipt.getPaidBy1(), receipt.getPaidBy2(), receipt.getPaidBy3(),
              receipt.getPaidBy4(), receipt.getPaidBy5(), receipt.getPaidBy6()};
          for (int i = 0; i < paid.length; i++) {
            // A NaN part means the receipt did not use that payment kind, so it is left out of the
            // sum.
            if (!Double.isNaN(paid[i])) paidBy[i] = DataHelper.round(paidBy[i] + paid[i], 2);
          }
          break;
        case EetDb.RECEIPT_TYPE_DEPOSIT:
          deposits = DataHelper.round(deposits + receipt.getSum(), 2);
          break;
        case EetDb.RECEIPT_TYPE_WITHDRAW:
          // withdrawals are stored with a negative sum
          withdrawals = DataHelper.round(withdrawals - Math.abs(receipt.getSum()), 2);
          break;
      }
    }
    appendRow(sb, EkasaUtils.getString(context, R.string.receipts), String.valueOf(count), lineLength);
    if (canceled > 0) appendRow(sb, EkasaUtils.getString(context, R.string.Storno), String.valueOf(canceled), lineLength);
    appendRow(sb, EkasaUtils.getString(context, R.string.Amount), formatLoc(sum), lineLength);
    // Cancellations and rounding rows appear only when non-zero; the other rows always print.
    if (rounding != 0) appendRow(sb, EkasaUtils.getString(context, R.string.Rounding), formatLoc(rounding), lineLength);
    Receipt.appendLine(sb, lineLength);
    // The third label depends on the country setting; this order must stay aligned with paidBy.
    int[] names = {R.string.By_cash, R.string.By_card, Configuration.IS_HU ? R.string.By_employee_card : R.string.By_ticket,
        R.string.By_voucher, R.string.By_transfer, R.string.By_roomloan, R.string.By_other};
    for (int i = 0; i < paidBy.length; i++) {
      if (paidBy[i] != 0) appendRow(sb, EkasaUtils.getString(context, names[i]), formatLoc(paidBy[i]), lineLength);
    }
    appendRow(sb, EkasaUtils.getString(context, R.string.Deposit), formatLoc(deposits), lineLength);
    appendRow(sb, EkasaUtils.getString(context, R.string.Withdraw), formatLoc(withdrawals), lineLength);
    // Cash in the drawer: cash payments plus deposits plus withdrawals, which are negative here;
    // 100 cash, 20 deposited and 30 withdrawn give 90.
    appendRow(sb, EkasaUtils.getString(context, R.string.Cashdesk), formatLoc(DataHelper.round(paidBy[0] + deposits + withdrawals, 2)), lineLength);
    Receipt.appendLine(sb, lineLength);
    appendVats(context, sb, salesItems, lineLength);
  }

  private void appendVats(Context context, StringBuffer sb, List<Item> items, int lineLength) {
    // A temporary receipt holding all sales items lets the receipt's own VAT grouping compute base
    // and tax per rate.
    Receipt all = new Receipt();
    all.setItems(items);
    sb.append(EkasaUtils.getString(context, R.string.Rate____Tax_base____VAT)).append("\n");
    for (VatInfo info : ReceiptHelper.getTaxInfos(all.getUsedVats(), all, true)) {
      // Rates at or above SPECIAL_VAT mark the special tax mode: the printed rate is the offset
      // from SPECIAL_VAT and only the gross sum is shown.
      if (info.vat < Receipt.SPECIAL_VAT) {
        sb.append(String.format(Locale.getDefault(), "%2.0f%% %10s %10s\n", info.vat, formatLoc(info.base), formatLoc(info.tax)));
      } else {
        sb.append(String.format(Locale.getDefault(), "%2.0f%% %10s zvláštny režim\n", info.vat - Receipt.SPECIAL_VAT, formatLoc(info.sum)));
      }
    }
  }

  /**
   * Lists each receipt as number and time with its sum; with registeredOnly set, only receipts
   * isRegistered accepts are listed.
   */
  private void appendReceipts(StringBuffer sb, List<Receipt> receipts, boolean registeredOnly, int lineLength) {
    for (Receipt receipt : receipts) {
      if (registeredOnly && !isRegistered(receipt)) continue;
      int type = receipt.getType(); // the history's receipts: no open accounts, PLU closings or orders
      if (type == EetDb.RECEIPT_TYPE_OPEN || type == EetDb.RECEIPT_TYPE_PLU_STATEMENT || type == EetDb.RECEIPT_TYPE_ORDER) continue;
      // A receipt without a number still prints its time and sum, led by a space.
      String number = receipt.getNumber() == null ? "" : receipt.getNumber();
      appendRow(sb, number + " " + Receipt.getDatetimeAsString(receipt.getDatetime()), formatLoc(receipt.getSum()), lineLength);
    }
  }

  private static boolean isRegistered(Receipt receipt) {
    // This marker wins over everything else; otherwise a non-empty fik, or a receipt id that is
    // neither empty nor "-", counts as registered.
    if ("NEREGISTROVAT".equals(receipt.getFik())) return false;
    return !TextUtils.isEmpty(receipt.getFik()) || (!TextUtils.isEmpty(receipt.getReceiptId()) && !"-".equals(receipt.getReceiptId()));
  }

  private void appendSalesByDay(StringBuffer sb, List<Receipt> sales, int lineLength) {
    Map<Long, double[]> days = new TreeMap<>();
    for (Receipt receipt : sales) {
      Calendar cal = Calendar.getInstance();
      // Sales are grouped by business day: with a 3-hour shift a sale at 01:00 goes to the
      // previous date, keyed and printed by that date's midnight.
      cal.setTimeInMillis(receipt.getDatetime() - shift);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      long day = cal.getTimeInMillis();
      double[] value = days.get(day);
      // Each day holds its receipt count in the first slot and its rounded sum in the second; the
      // TreeMap prints the oldest day first.
      if (value == null) days.put(day, value = new double[2]);
      value[0]++;
      value[1] = DataHelper.round(value[1] + receipt.getSum(), 2);
    }
    for (Map.Entry<Long, double[]> entry : days.entrySet()) {
      appendRow(sb, Receipt.getDateAsString(entry.getKey()) + " (" + (int) entry.getValue()[0] + ")", formatLoc(entry.getValue()[1]), lineLength);
    }
  }

  private void appendItems(StringBuffer sb, List<Item> items, int lineLength) {
    for (Item item : items) {
      // Three decimals, cut to a whole number when they are zero: 2,000 prints as 2, while 0,250
      // stays.
      String amount = DataHelper.formatNumberLoc(item.amount, 3);
      if (amount.endsWith(",000") || amount.endsWith(".000")) {
        amount = amount.substring(0, amount.length() - 4);
      }
      // price of a merged item is the line total, not the unit price.
      appendRow(sb, item.name, String.format(Locale.getDefault(), "%s %10s", amount, formatLoc(item.price)), lineLength);
    }
  }

  /**
   * Merges lines of the same name and VAT rate (in the order first seen) into new items whose
   * amount is the summed amount and price the summed line value. A line of negative value (a storno)
   * takes its amount off.
   */
  private static List<Item> mergeItems(List<Item> items) {
    Map<String, Item> merged = new java.util.LinkedHashMap<>();
    for (Item item : items) {
      // Lines whose color starts with this prefix are left out of the merge and so of every list
      // built from it.
      if (item.color != null && item.color.startsWith("PrintedAnd")) continue;
      // The key also splits by the special tax mode, so one name at one rate in both modes gives
      // two lines.
      String key = item.name + "\t" + item.vat + "\t" + item.isSpecialTaxMode;
      Item sum = merged.get(key);
      if (sum == null) {
        // A copy of the first line keeps its other fields; amount and price restart at zero before
        // summing.
        sum = new Item(item);
        sum.amount = 0;
        sum.price = 0;
        merged.put(key, sum);
      }
      // The amount takes the sign of the line value: price -2 with amount 3 takes 3 off the amount
      // and 6 off the price.
      sum.amount = DataHelper.round(sum.amount + Math.copySign(item.amount, item.price * item.amount), 3);
      sum.price = DataHelper.round(sum.price + DataHelper.multiply(item.price, item.amount, 2), 2);
    }
    return new ArrayList<>(merged.values());
  }

  /**
   * Category path of the item ("Main - Sub"), found through its category id like
   * EkasaUtils.isItemCategoryInList does; items outside any category go under "Other".
   */
  private String getCategoryPath(Context context, Item item) {
    String path = categoryPaths.get(item.categoryId);
    if (path == null) {
      try {
        // A failed lookup is handled like an item without category.
        path = WaresHelper.getCurrentCategoryPath(context, item.categoryId);
      } catch (Exception e) {
        path = "";
      }
      // A path with an empty main part starts with the separator, which is cut off.
      if (path.startsWith(" - ")) path = path.substring(3);
      if (path.isEmpty()) path = EkasaUtils.getString(context, R.string.Other);
      // The result is cached, the Other fallback included.
      categoryPaths.put(item.categoryId, path);
    }
    return path;
  }

  /**
   * Left text wrapped to the width, the right text after it on its last line when it fits, or
   * right-aligned on a line of its own.
   */
  private static void appendRow(StringBuffer sb, String left, String right, int lineLength) {
    // appendLongText returns the length of the last written line, which decides whether the right
    // text still fits after it.
    int last = Receipt.appendLongText(sb, left == null ? "" : left, lineLength);
    int gap = lineLength - last;
    if (gap > right.length()) {
      Receipt.appendSpaces(sb, gap - right.length());
    } else {
      sb.append("\n");
      Receipt.appendSpaces(sb, lineLength - right.length());
    }
    sb.append(right).append("\n");
  }
}
