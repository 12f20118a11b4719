package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import cz.calnora.EetData;
import cz.calnora.EetUtil;
import cz.calnora.EpsonPrinter;
import cz.calnora.Utils;
import cz.calnora.preference.ImagePreference;
import cz.calnora.preference.PreferenceHelper;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Receipt numbering, discounts, VAT sums, the receipt text and QR by configuration, the EET
 * certificate and data, and printing or mailing a receipt.
 */
public class ReceiptHelper {

  // ----- numbering -----

  /**
   * The next number of the regular series, or of the non-registered series when noreg is set and
   * the non-registered receipts have their own numbering, formatted by the series' format
   * (PreferenceHelper.getFormattedNumber, e.g. "A%05d" gives A00042). The counter is not changed,
   * except that the regular series starts again at 1 when its reset interval has passed.
   */
  public static String geFormatedReceiptNumber(Context context, boolean noreg) {
    String number;
    String format;
    // Without their own numbering, non-registered receipts share the regular series and its reset.
    if (noreg && Configuration.isOwnNoregNumbering(context)) {
      number = Configuration.getNextNoregReceiptNumber(context);
      format = Configuration.getNoregReceiptNumberFormat(context);
    } else {
      // The reset is checked on every read, so even a number that is only looked at can set the
      // series back to 1.
      checkReceiptNumberReset(context);
      number = Configuration.getNextReceiptNumber(context);
      format = Configuration.getReceiptNumberFormat(context);
    }
    if (!TextUtils.isEmpty(format)) {
      String formatted = PreferenceHelper.getFormattedNumber(format, number);
      // When the format gives null, the plain counter value is returned.
      if (formatted != null) number = formatted;
    }
    return number;
  }

  /**
   * Moves the counter used by geFormatedReceiptNumber(context, noreg) one up.
   */
  public static void updateReceiptNumber(Context context, boolean noreg) {
    if (noreg && Configuration.isOwnNoregNumbering(context)) {
      // The counter must hold a whole number, otherwise Long.parseLong throws
      // NumberFormatException.
      Configuration.setNextNoregReceiptNumber(context, String.valueOf(Long.parseLong(Configuration.getNextNoregReceiptNumber(context)) + 1));
    } else {
      Configuration.setNextReceiptNumber(context, String.valueOf(Long.parseLong(Configuration.getNextReceiptNumber(context)) + 1));
    }
  }

  public static String getAndUpdateReceiptNumber(Context context, boolean noreg) {
    // Read before the update, so after a reset "1" is returned and 2 is stored. A counter of 42
    // with "A%05d" returns "A00042" and leaves 43.
    String number = geFormatedReceiptNumber(context, noreg);
    updateReceiptNumber(context, noreg);
    return number;
  }

  /**
   * Test receipts have their own plain counter.
   */
  public static String getAndUpdateNextTestReceiptNumber(Context context) {
    String number = Configuration.getNextTestReceiptNumber(context);
    Configuration.setNextTestReceiptNumber(context, String.valueOf(Long.parseLong(number) + 1));
    return number;
  }

  /**
   * Interval 1 = daily, 2 = monthly, 3 = yearly, 0 = never. When the last reset lies in an earlier
   * day, month or year, the regular series starts again at 1 and now becomes the last reset.
   */
  private static void checkReceiptNumberReset(Context context) {
    int interval = Configuration.getReceiptNumberResetInterval(context);
    // Zero or a negative interval never resets.
    if (interval <= 0) return;
    long now = System.currentTimeMillis();
    Calendar last = Calendar.getInstance();
    last.setTimeInMillis(Configuration.getLastReceiptNumberReset(context));
    Calendar current = Calendar.getInstance();
    current.setTimeInMillis(now);
    boolean sameYear = last.get(Calendar.YEAR) == current.get(Calendar.YEAR);
    boolean samePeriod;
    switch (interval) {
      case 1:
        // Compared in the device's default time zone; the day must match within the same year.
        samePeriod = sameYear && last.get(Calendar.DAY_OF_YEAR) == current.get(Calendar.DAY_OF_YEAR);
        break;
      case 2:
        // A month matches only within the same year, so January of two different years still
        // resets.
        samePeriod = sameYear && last.get(Calendar.MONTH) == current.get(Calendar.MONTH);
        break;
      default:
        // Any interval above 2 resets yearly.
        samePeriod = sameYear;
        break;
    }
    if (!samePeriod) {
      Configuration.setNextReceiptNumber(context, "1");
      // The reset time moves only on a reset.
      Configuration.setLastReceiptNumberReset(context, now);
    }
  }

  // ----- discounts -----

  /**
   * Recomputes the prices of the percentage items as the items screen shows them: a type 1 item
   * costs its percent of the line before it, a type 2 item its percent of the type 0 lines that
   * have no type 1 item right after them. Negative percent is a discount.
   */
  public static void recalculateDiscountAll(Context context, List<Item> items) {
    // Net prices are kept only when prices exclude tax and the seller is a VAT payer.
    boolean isExcludeTax = Configuration.isExcludeTax(context) && Configuration.isTaxable(context);
    double sumGroup = 0;
    for (int i = 0; i < items.size(); i++) {
      Item item = items.get(i);
      if (item.type == 1 && i > 0) {
        Item parentItem = items.get(i - 1);
        // Rounded to whole cents before dividing. A line of 12.50 × 3 at -10 % gives round(-375.0)
        // / 100 = -3.75. A type 1 item at index 0 keeps its price.
        setPrice(item, Math.round(parentItem.price * parentItem.amount * item.percent) / 100.0, isExcludeTax);
      }
      // Lines marked "PrintedAnd…" are left out of the group sum, and so are lines followed by a
      // type 1 item.
      if (item.type == 0 && (item.color == null || !item.color.startsWith("PrintedAnd"))
          && (i == items.size() - 1 || items.get(i + 1).type != 1)) {
        sumGroup += DataHelper.multiply(item.price, item.amount, 2);
      }
    }
    // Type 2 prices come after the whole pass because they need the full group sum. Lines of 100,
    // 50 (followed by a type 1) and 20 at -5 % give -6.00.
    for (Item item : items) {
      if (item.type == 2) {
        setPrice(item, DataHelper.round(item.percent / 100.0 * sumGroup, 2), isExcludeTax);
      }
    }
  }

  private static void setPrice(Item item, double price, boolean isExcludeTax) {
    item.price = price;
    if (isExcludeTax) {
      item.price_excl_tax = EetUtil.calculatePriceWithoutTax(price, item.vat);
    }
  }

  /**
   * For a cancellation: each discount line (item type "Z") is taken into the prices of the other
   * lines of the same VAT rate in proportion to their values and removed, so the lines can be
   * returned one by one and every rate keeps its total. A discount without such lines stays.
   */
  public static void includeDiscounts(Context context, List<Item> items) {
    // Discounts are collected first, so removing them from items does not disturb the loop.
    List<Item> discounts = new ArrayList<>();
    for (Item item : items) {
      if ("Z".equals(item.itemType)) discounts.add(item);
    }
    for (Item discount : discounts) {
      List<Item> lines = new ArrayList<>();
      double linesSum = 0;
      for (Item item : items) {
        // Rate and special mode must match exactly. Lines with a zero or negative value take no
        // share.
        if (!"Z".equals(item.itemType) && item.vat == discount.vat && item.isSpecialTaxMode == discount.isSpecialTaxMode
            && item.amount != 0 && item.price * item.amount > 0) {
          lines.add(item);
          linesSum += DataHelper.multiply(item.price, item.amount, 2);
        }
      }
      if (lines.isEmpty()) continue;
      double discountSum = DataHelper.multiply(discount.price, discount.amount, 2);
      double rest = discountSum;
      for (int i = 0; i < lines.size(); i++) {
        Item line = lines.get(i);
        double lineSum = DataHelper.multiply(line.price, line.amount, 2);
        // the last line takes what rounding left over, so the rate total stays exact
        double part = i == lines.size() - 1 ? rest : DataHelper.round(discountSum * lineSum / linesSum, 2);
        // For example, -10.00 over three lines of 10.00 gives -3.33, -3.33 and the rest, -3.34.
        rest = DataHelper.round(rest - part, 2);
        double newSum = DataHelper.round(lineSum + part, 2);
        // The price is not rounded, so price × amount gives the new line sum back; 20.00 over
        // amount 3 gives 6.666….
        line.price = newSum / line.amount;
        // The net price is recomputed whatever the tax settings.
        line.price_excl_tax = EetUtil.calculatePriceWithoutTax(line.price, line.vat);
      }
      items.remove(discount);
    }
  }

  // ----- VAT -----

  /**
   * Totals per rate key of usedVats (keys of SPECIAL_VAT and above are special mode, which has no
   * tax split): sum is the gross value, tax the VAT in it and base the rest. With skipEmpty,
   * rates whose sum is zero are left out.
   */
  public static List<VatInfo> getTaxInfos(double[] usedVats, Receipt receipt, boolean skipEmpty) {
    List<VatInfo> list = new ArrayList<>();
    for (double vat : usedVats) {
      VatInfo info = new VatInfo();
      info.vat = vat;
      info.sum = DataHelper.round(receipt.getSumForTax(vat), 2);
      // Special keys are a rate plus SPECIAL_VAT, as createEetConfig looks them up. Their tax
      // stays unset and base equals sum.
      if (vat < Receipt.SPECIAL_VAT) {
        info.tax = DataHelper.computeVatAmount(info.sum, vat);
        info.base = DataHelper.round(info.sum - info.tax, 2);
      } else {
        info.base = info.sum;
      }
      info.isSet = true;
      // The test uses the sum rounded to cents, so a remainder below half a cent is left out too.
      if (skipEmpty && info.sum == 0) continue;
      list.add(info);
    }
    return list;
  }

  /**
   * Fills the bases and VAT amounts of the receipt for the configured rates: vats[1] basic,
   * vats[2] reduced, vats[3] second reduced (as Configuration.getVats lists them). Zero-rate lines,
   * the rounding and, for a non-payer, the whole sum are tax free. Special-mode lines belong to no
   * base.
   */
  public static void createAmountAndVats(Receipt receipt, boolean taxable, double[] vats) {
    // NaN means the sum was not computed yet.
    if (Double.isNaN(receipt.getSum())) receipt.createSum();
    double itemsSum = DataHelper.round(Receipt.getSumByItems(receipt.getItems()), 2);
    // The rounding is the paid sum minus the lines and is counted as tax free: 100.00 against
    // 99.60 gives 0.40.
    double rounding = DataHelper.round(receipt.getSum() - itemsSum, 2);
    receipt.setRounding(rounding);
    // All bases are zeroed first, so rates the receipt does not use stay 0.
    receipt.setTaxBaseBasic(0);
    receipt.setBasicVatAmount(0);
    receipt.setTaxBaseReduced(0);
    receipt.setReducedVatAmount(0);
    receipt.setTaxBaseReduced2(0);
    receipt.setReducedVatAmount2(0);
    if (!taxable) {
      // For a non-payer the whole sum, rounding included, is tax free.
      receipt.setTaxFreeAmount(receipt.getSum());
      return;
    }
    double taxFree = rounding;
    for (VatInfo info : getTaxInfos(receipt.getUsedVats(), receipt, false)) {
      // Special-mode sums are sent separately as used goods in createEetConfig.
      if (info.vat >= Receipt.SPECIAL_VAT) continue;
      if (info.vat == 0) {
        taxFree = DataHelper.round(taxFree + info.sum, 2);
      } else if (vats.length > 1 && info.vat == vats[1]) {
        receipt.setTaxBaseBasic(info.base);
        receipt.setBasicVatAmount(info.tax);
      } else if (vats.length > 2 && info.vat == vats[2]) {
        receipt.setTaxBaseReduced(info.base);
        receipt.setReducedVatAmount(info.tax);
      } else if (vats.length > 3 && info.vat == vats[3]) {
        receipt.setTaxBaseReduced2(info.base);
        receipt.setReducedVatAmount2(info.tax);
      } else {
        // Every other rate used must equal one of vats[1] to vats[3] exactly; vats[0] is never
        // matched here.
        throw new IllegalArgumentException("Neplatná sazba DPH " + info.vat + "%.");
      }
    }
    receipt.setTaxFreeAmount(taxFree);
  }

  // ----- EET -----

  /**
   * The PKCS12 key store saved in the settings (certData in Base64, certPassword).
   */
  public static KeyStore loadCertificate(Context context) throws Exception {
    String certData = Configuration.getCertData(context);
    if (certData.isEmpty()) {
      throw new Exception("Chybí certifikát.");
    }
    KeyStore keyStore = KeyStore.getInstance("pkcs12");
    // A wrong password or damaged data makes load throw.
    keyStore.load(new ByteArrayInputStream(Base64.decode(certData, Base64.DEFAULT)), Configuration.getCertPassword(context).toCharArray());
    return keyStore;
  }

  /**
   * EET message data of the receipt; firstSending is "true" for the first attempt and "false" for
   * a resend. createAmountAndVats must have filled the bases.
   */
  public static EetData createEetConfig(Context context, Receipt receipt, KeyStore keyStore, String firstSending) {
    EetData data = new EetData();
    data.hlavicka.prvni_zaslani = firstSending;
    // "1" means the simplified mode, "0" the regular one.
    data.trzba_fix.rezim = receipt.isSimplifiedMode() ? "1" : "0";
    data.trzba_fix.dic_popl = receipt.getDic();
    data.trzba_fix.id_provoz = receipt.getShopId();
    data.trzba_fix.id_pokl = receipt.getDeviceId();
    data.trzba_var.porad_cis = receipt.getNumber();
    data.trzba_var.dat_trzby = EetUtil.getDateUtc(receipt.getDatetime());
    // The total is always sent, even as "0.00". Every other amount is left out (null) when it is
    // NaN or rounds to zero.
    data.trzba_var.celk_trzba = formatEet(receipt.getSum());
    data.trzba_var.zakl_nepodl_dph = formatEetOrNull(receipt.getTaxFreeAmount());
    data.trzba_var.zakl_dan1 = formatEetOrNull(receipt.getTaxBaseBasic());
    data.trzba_var.dan1 = formatEetOrNull(receipt.getBasicVatAmount());
    data.trzba_var.zakl_dan2 = formatEetOrNull(receipt.getTaxBaseReduced());
    data.trzba_var.dan2 = formatEetOrNull(receipt.getReducedVatAmount());
    data.trzba_var.zakl_dan3 = formatEetOrNull(receipt.getTaxBaseReduced2());
    data.trzba_var.dan3 = formatEetOrNull(receipt.getReducedVatAmount2());
    // used goods in the special mode, by rate: basic, reduced, second reduced
    double[] vats = Configuration.getVats(context);
    if (vats.length > 1) data.trzba_var.pouzit_zboz1 = formatEetOrNull(receipt.getSumForTax(vats[1] + Receipt.SPECIAL_VAT));
    if (vats.length > 2) data.trzba_var.pouzit_zboz2 = formatEetOrNull(receipt.getSumForTax(vats[2] + Receipt.SPECIAL_VAT));
    if (vats.length > 3) data.trzba_var.pouzit_zboz3 = formatEetOrNull(receipt.getSumForTax(vats[3] + Receipt.SPECIAL_VAT));
    data.configFix.keystore = keyStore;
    data.configFix.cert_pass = Configuration.getCertPassword(context);
    return data;
  }

  private static String formatEet(double value) {
    // Locale.US keeps the decimal point whatever the device locale, so 1234.5 gives "1234.50".
    return String.format(Locale.US, "%.2f", DataHelper.round(value, 2));
  }

  private static String formatEetOrNull(double value) {
    // For example, -0.004 rounds to 0 and gives null.
    return Double.isNaN(value) || DataHelper.round(value, 2) == 0 ? null : formatEet(value);
  }

  /**
   * Keeps a message the server refused in the storage folder for later inspection.
   */
  public static void saveFailedReceipt(Context context, String data) {
    String timestamp = Utils.getFileTimestamp(System.currentTimeMillis());
    // JSON for HU, XML otherwise.
    Utils.saveFile(context, Configuration.getStoragePath(context, true), "failed_receipt_" + timestamp,
        Configuration.IS_HU ? Utils.MIME_JSON : Utils.MIME_XML, data);
  }

  // ----- text, QR, printing, mail -----

  /**
   * The receipt text as configured: the eKasa layout, or for CZ and HU the receipt's own layout
   * with the shop name, VAT and date options of the settings.
   */
  public static String getReceiptPrintByConfig(Context context, Receipt receipt) {
    // All countries but CZ and HU use the eKasa layout.
    if (!Configuration.IS_CZ && !Configuration.IS_HU) {
      return EkasaUtils.getReceiptPrintByConfig(context, receipt, false);
    }
    boolean isTaxable = Configuration.isTaxable(context);
    String vatInfo = isTaxable ? "" : Configuration.getTextNonVatPayer(context);
    // A footer stored on the receipt replaces the configured one.
    String footer = TextUtils.isEmpty(receipt.getFooter()) ? Configuration.getReceiptFooter(context) : receipt.getFooter();
    return receipt.getPrint(context, Configuration.getLineLength(context), Configuration.getShopName(context), isTaxable, vatInfo,
        Configuration.isExcludeTax(context) && isTaxable, Configuration.isDicEnabled(context), Configuration.isTimeEnabled(context),
        Configuration.isNumberEnabled(context), Configuration.isPrintReceivedAmount(context), footer);
  }

  /**
   * The QR data of an EET receipt (EetQr code of its FIK, or of its BKP when there is no FIK) put
   * into the QR string of the settings at $QRDATA. Only premium licences may replace the default
   * QR string. Null for receipts without BKP, or when checkSetting is set and the QR is off.
   */
  public static String getQrDataByLicense(Context context, boolean checkSetting, Receipt receipt) {
    if (checkSetting && !Configuration.isQr(context)) return null;
    if (TextUtils.isEmpty(receipt.getBkp())) return null;
    // The FIK is used only when longer than 19 characters. A missing or shorter one falls back to
    // the BKP.
    String code = receipt.getFik() != null && receipt.getFik().length() > 19 ? receipt.getFik() : receipt.getBkp();
    String qrData;
    try {
      qrData = EetQr.encode(new EetQrData(receipt.isSimplifiedMode(), receipt.getDatetime(), code, receipt.getDic(), receipt.getSum()));
    } catch (Exception e) {
      return null;
    }
    String qrString = Configuration.getQrString(context);
    // Without premium, the default QR string is used even when a custom one is set.
    if (qrString.isEmpty() || !DataHelper.isPremiumAllowed(context)) {
      qrString = Configuration.DEFAULT_QR_STRING;
    }
    // Every $QRDATA is replaced, and a string without it carries no receipt data.
    return qrString.replace("$QRDATA", qrData);
  }

  /**
   * Null for empty content or when the encoding fails.
   */
  public static Bitmap encodeAsQrBitmap(String content, int dimension) {
    if (TextUtils.isEmpty(content)) return null;
    try {
      return sk.meldelor.qrpay_lib.Utils.encodeAsBitmap(content, dimension, dimension);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Prints the text through the ESC/POS printers with the logo above and the QR (if any) below.
   * A copy does not open the cash drawer.
   */
  public static void printViaEpson(Context context, String text, boolean isCopy, String qrData) {
    Bitmap logo = ImagePreference.decodeBase64(Configuration.getLogo(context));
    Bitmap qr = encodeAsQrBitmap(qrData, Configuration.getLineLength(context) < 48 ? 384 : 576);
    // The cash drawer opens only for an original and only when set.
    new EpsonPrinter().print(context, text, Configuration.isNarrowFont(context), Configuration.isBoldFont(context),
        Configuration.isRemoveDiacritics(context), !isCopy && Configuration.isOpenCash(context), Configuration.isCutPaper(context),
        logo, qr);
  }

  /**
   * The trailing line feeds of the receipt footer: the printed text is trimmed on the right, so
   * these are added after it again.
   */
  public static String getFeeds(Context context) {
    String footer = Configuration.getReceiptFooter(context);
    int i = footer.length();
    while (i > 0 && footer.charAt(i - 1) <= ' ') i--;
    return footer.substring(i).replace(" ", "").replace("\r", "");
  }

  /**
   * Stores the receipt text under the Gmail label (when set) and sends it to the configured
   * address (when set), in the background. What cannot be sent now is queued in the database.
   */
  public static void gmailReceipt(Context context, String subject, String text) {
    final boolean save = Configuration.isGmailReceiptsSave(context);
    final String to = Configuration.getGmailReceiptsTo(context);
    final String from = Configuration.getGmailAccount(context);
    // The thread can outlive the calling screen, so the application context is kept when there is
    // one.
    final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    // Settings are read on the calling thread before the background work starts.
    new Thread(() -> {
      GmailHelper gmailHelper;
      try {
        gmailHelper = new GmailHelper(appContext);
      } catch (Exception e) {
        // no signed-in account yet: queue the mail for WorkerChecker.processMessages
        if (!to.isEmpty()) {
          // Only the outgoing mail is queued; the copy for the label is dropped. attempts = 1
          // counts this failed try.
          Message message = new Message(from, to, subject, text);
          message.attempts = 1;
          message.lastError = e.getMessage();
          new EetDb().insertMessage(appContext, message);
        }
        return;
      }
      // The saved copy goes from the account to itself.
      if (save) gmailHelper.saveMessage(new Message(from, from, subject, text));
      if (!to.isEmpty()) gmailHelper.sendMessage(new Message(from, to, subject, text));
    }).start();
  }
}
