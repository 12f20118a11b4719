/*
 * Holds one sales receipt (header data, amounts paid by seven payment methods, tax totals and a
 * list of Item lines) and converts it both to and from JSON and to a fixed-width text printout.
 * setReceiptByJson fills the fields from a JSONObject, and getReceiptAsJsonObject writes them
 * back, keeping datetime in milliseconds in memory and in seconds in JSON. getSumByItems totals
 * the items per VAT bucket and balances vouchers that exceed the goods, while getUsedVats and
 * getSumForTax key rates with a SPECIAL_VAT offset for special-tax-mode items. getPrint builds the
 * printout with the static append helpers, which write into a shared StringBuffer and measure
 * widths in characters. Any method that loops over items needs the list to be set first, either by
 * JSON parsing or by setItems.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.primitives.Doubles;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import sk.meldelor.ekasa.datamessages.DataMessage;
import sk.meldelor.ekasa.datamessages.MessageUtils;

public class Receipt {
    /**
     * Offset added to an item's VAT rate when the item is in special tax mode, so a 20 rate in
     * that mode is keyed as 120.0. It stays apart from a regular 20, and any rate of 100 or more
     * marks special mode in getPrint and getVatCode.
     */
    public static final double SPECIAL_VAT = 100.0D;

    private long id;
    private int type;
    private String number;
    private String stornoNumber;
    private boolean isCanceled;
    /**
     * Milliseconds since the epoch. The JSON form holds whole seconds, so a round trip through
     * JSON drops the millisecond part.
     */
    private long datetime;
    /**
     * Receipt total. setReceiptByJson makes it negative for type 17, and createSum overwrites it
     * with the rounded item total.
     */
    private double sum;
    private double receivedAmount;
    /**
     * getPrint only checks whether this is non-zero. The rounding amount it prints is recomputed
     * as sum minus the rounded item totals.
     */
    private double rounding;
    /**
     * Amounts for payment methods 0 to 6. getPrint labels them in order with the By_cash, By_card,
     * By_ticket (By_employee_card when Configuration.IS_HU is set), By_voucher, By_transfer,
     * By_roomloan and By_other strings. A value read from JSON whose key is missing is NaN.
     */
    private double paidBy0;
    private double paidBy1;
    private double paidBy2;
    private double paidBy3;
    private double paidBy4;
    private double paidBy5;
    private double paidBy6;
    private String shopId;
    private String deviceId;
    private boolean isSimplifiedMode;
    private String ico;
    private String icDph;
    private String location;
    private String dic;
    /**
     * A non-empty value makes getPrint treat the receipt as regular: it prints the full date-time,
     * the receipt number, the mode line and the BKP line. This field is neither written nor read
     * by the JSON methods.
     */
    private String bkp;
    private String pkp;
    private String fik;
    private String name;
    private String comment;
    private String note;
    private int printStatus;
    private String status;
    private String receiptId;
    private boolean isAdditionalCurrency;
    private double exchangeRate;
    /**
     * Epoch milliseconds. The JSON form is the normalized string from MessageUtils, with a
     * plain-number fallback when reading.
     */
    private long issueDate;
    private String footer;
    private int sendingCount;
    private String okp;
    private String invoiceNumber;
    private String paragonNumber;
    private String customerId;
    private String customerIdType;
    private double basicVatAmount;
    private double reducedVatAmount;
    private double reducedVatAmount2;
    private double taxBaseBasic;
    private double taxBaseReduced;
    private double taxBaseReduced2;
    private double taxFreeAmount;
    private String email;
    private String company;
    private String shop;
    private String cashRegisterType;
    /**
     * Null until setItems or setReceiptByJson assigns it. Every method here that iterates items
     * needs it set.
     */
    private List<Item> items;
    private String storeId;
    private int sellerId;
    private boolean isHidden;

    public Receipt() {
    }

    /**
     * If the string is not valid JSON, the error is only logged and every field keeps its default,
     * including a null items list.
     */
    public Receipt(String receiptData) {
        try {
            setReceiptByJson(new JSONObject(receiptData));
        } catch (Exception e) {
            Log.d("", "Chyba: " + e);
        }
    }

    /**
     * Never throws for bad content, because setReceiptByJson catches and logs its own exceptions.
     */
    public Receipt(JSONObject receiptJson) {
        setReceiptByJson(receiptJson);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDic() {
        return dic;
    }

    public void setDic(String dic) {
        this.dic = dic;
    }

    public String getBkp() {
        return bkp;
    }

    public void setBkp(String bkp) {
        this.bkp = bkp;
    }

    public String getPkp() {
        return pkp;
    }

    public void setPkp(String pkp) {
        this.pkp = pkp;
    }

    public long getDatetime() {
        return datetime;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    /**
     * Stamps the receipt with the current time in epoch milliseconds.
     */
    public void setDatetime() {
        this.datetime = new Date().getTime();
    }

    public String getFik() {
        return fik;
    }

    public void setFik(String fik) {
        this.fik = fik;
    }

    public void setSum(double sum) {
        this.sum = sum;
    }

    public double getSum() {
        return sum;
    }

    public void setReceivedAmount(double receivedAmount) {
        this.receivedAmount = receivedAmount;
    }

    public double getReceivedAmount() {
        return receivedAmount;
    }

    public void setRounding(double rounding) {
        this.rounding = rounding;
    }

    public double getRounding() {
        return rounding;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStornoNumber() {
        return stornoNumber;
    }

    public void setStornoNumber(String stornoNumber) {
        this.stornoNumber = stornoNumber;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public void setCanceled(boolean canceled) {
        isCanceled = canceled;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public List<Item> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getPrintStatus() {
        return printStatus;
    }

    public void setPrintStatus(int printStatus) {
        this.printStatus = printStatus;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isAdditionalCurrency() {
        return isAdditionalCurrency;
    }

    public void setAdditionalCurrency(boolean additionalCurrency) {
        isAdditionalCurrency = additionalCurrency;
    }

    public double getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(double exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public void setPaidBy0(double paidBy0) {
        this.paidBy0 = paidBy0;
    }

    public double getPaidBy0() {
        return paidBy0;
    }

    public void setPaidBy1(double paidBy1) {
        this.paidBy1 = paidBy1;
    }

    public double getPaidBy1() {
        return paidBy1;
    }

    public void setPaidBy2(double paidBy2) {
        this.paidBy2 = paidBy2;
    }

    public double getPaidBy2() {
        return paidBy2;
    }

    public void setPaidBy3(double paidBy3) {
        this.paidBy3 = paidBy3;
    }

    public double getPaidBy3() {
        return paidBy3;
    }

    public void setPaidBy4(double paidBy4) {
        this.paidBy4 = paidBy4;
    }

    public double getPaidBy4() {
        return paidBy4;
    }

    public void setPaidBy5(double paidBy5) {
        this.paidBy5 = paidBy5;
    }

    public double getPaidBy5() {
        return paidBy5;
    }

    public void setPaidBy6(double paidBy6) {
        this.paidBy6 = paidBy6;
    }

    public double getPaidBy6() {
        return paidBy6;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isSimplifiedMode() {
        return isSimplifiedMode;
    }

    public void setSimplifiedMode(boolean simplifiedMode) {
        isSimplifiedMode = simplifiedMode;
    }

    public int getSendingCount() {
        return sendingCount;
    }

    public void setSendingCount(int sendingCount) {
        this.sendingCount = sendingCount;
    }

    public String getOkp() {
        return okp;
    }

    public void setOkp(String okp) {
        this.okp = okp;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getParagonNumber() {
        return paragonNumber;
    }

    public void setParagonNumber(String paragonNumber) {
        this.paragonNumber = paragonNumber;
    }

    public long getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(long issueDate) {
        this.issueDate = issueDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerIdType() {
        return customerIdType;
    }

    public void setCustomerIdType(String customerIdType) {
        this.customerIdType = customerIdType;
    }

    public double getBasicVatAmount() {
        return basicVatAmount;
    }

    public void setBasicVatAmount(double basicVatAmount) {
        this.basicVatAmount = basicVatAmount;
    }

    public double getReducedVatAmount() {
        return reducedVatAmount;
    }

    public void setReducedVatAmount(double reducedVatAmount) {
        this.reducedVatAmount = reducedVatAmount;
    }

    public double getReducedVatAmount2() {
        return reducedVatAmount2;
    }

    public void setReducedVatAmount2(double reducedVatAmount2) {
        this.reducedVatAmount2 = reducedVatAmount2;
    }

    public double getTaxBaseBasic() {
        return taxBaseBasic;
    }

    public void setTaxBaseBasic(double taxBaseBasic) {
        this.taxBaseBasic = taxBaseBasic;
    }

    public double getTaxBaseReduced() {
        return taxBaseReduced;
    }

    public void setTaxBaseReduced(double taxBaseReduced) {
        this.taxBaseReduced = taxBaseReduced;
    }

    public double getTaxBaseReduced2() {
        return taxBaseReduced2;
    }

    public void setTaxBaseReduced2(double taxBaseReduced2) {
        this.taxBaseReduced2 = taxBaseReduced2;
    }

    public String getIco() {
        return ico;
    }

    public void setIco(String ico) {
        this.ico = ico;
    }

    public String getIcDph() {
        return icDph;
    }

    public void setIcDph(String icDph) {
        this.icDph = icDph;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public double getTaxFreeAmount() {
        return taxFreeAmount;
    }

    public void setTaxFreeAmount(double taxFreeAmount) {
        this.taxFreeAmount = taxFreeAmount;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getShop() {
        return shop;
    }

    public void setShop(String shop) {
        this.shop = shop;
    }

    public String getCashRegisterType() {
        return cashRegisterType;
    }

    public void setCashRegisterType(String cashRegisterType) {
        this.cashRegisterType = cashRegisterType;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public int getSellerId() {
        return sellerId;
    }

    public void setSellerId(int sellerId) {
        this.sellerId = sellerId;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    /**
     * Asks each item to recompute its tax, passing whether prices are treated as excluding tax.
     * getPrint calls this before printing item lines.
     */
    public void checkItemsTaxes(boolean exclTax) {
        for (Item item : items) {
            item.computeTax(exclTax);
        }
    }

    /**
     * Uses the one-argument getSumByItems, so no balancing items are added to the list. The stored
     * total is rounded again to two decimals.
     */
    public double createSum() {
        sum = getSumByItems(items);
        sum = DataHelper.round(sum, 2);
        return sum;
    }

    /**
     * Passing no receipt means voucher overflow changes only the returned total and never the item
     * list.
     */
    public static double getSumByItems(List<Item> items) {
        return getSumByItems(items, null);
    }

    /**
     * Splits the items into basic, reduced and catch-all VAT buckets, each with goods and voucher
     * subtotals rounded to two decimals at every step. When vouchers make a bucket negative, that
     * bucket counts as zero in the total. If a receipt is given, a balancing item is also appended
     * to that receipt's item list. Appending happens after the loop has finished, so the list
     * being iterated can be the same one.
     */
    public static double getSumByItems(List<Item> items, Receipt receipt) {
        double basicSum = 0.0;
        double basicVoucherSum = 0.0;
        double reducedSum = 0.0;
        double reducedVoucherSum = 0.0;
        double zeroSum = 0.0;
        double zeroVoucherSum = 0.0;
        for (Item item : items) {
            if (item.color != null && item.color.startsWith("PrintedAnd")) {
                continue;
            }
            // Line total of amount times price, computed by DataHelper with a scale of 2.
            double itemSum = DataHelper.multiply(item.amount, item.price, 2);
            // Only item type "VP" counts as a voucher. Voucher lines are summed separately so that
            // overflow can be detected per bucket.
            boolean isVoucher = "VP".equals(item.itemType);
            if (item.vat == DataMessage.vatRateBasic) {
                if (!isVoucher) {
                    basicSum = DataHelper.round(basicSum + itemSum, 2);
                } else {
                    basicVoucherSum = DataHelper.round(basicVoucherSum + itemSum, 2);
                }
            } else if (item.vat == DataMessage.vatRateReduced) {
                if (!isVoucher) {
                    reducedSum = DataHelper.round(reducedSum + itemSum, 2);
                } else {
                    reducedVoucherSum = DataHelper.round(reducedVoucherSum + itemSum, 2);
                }
            } else {
                // Any rate that equals neither DataMessage.vatRateBasic nor vatRateReduced lands
                // in this catch-all bucket.
                if (!isVoucher) {
                    zeroSum = DataHelper.round(zeroSum + itemSum, 2);
                } else {
                    zeroVoucherSum = DataHelper.round(zeroVoucherSum + itemSum, 2);
                }
            }
        }

        // Each bucket's net value is its goods plus its (usually negative) vouchers, for example
        // 10.00 + -15.00 = -5.00.
        basicSum = DataHelper.round(basicSum + basicVoucherSum, 2);
        reducedSum = DataHelper.round(reducedSum + reducedVoucherSum, 2);
        zeroSum = DataHelper.round(zeroSum + zeroVoucherSum, 2);

        // The total still includes negative buckets at this point. The checks below remove them
        // one by one.
        double sum = DataHelper.round(basicSum + reducedSum + zeroSum, 2);
        // Example: goods 10.00 and voucher -15.00 give basicSum -5.00. The total becomes sum -
        // (-5.00), so the bucket adds 0, and the appended item has amount 1 and price 5.00 to
        // match.
        if (basicVoucherSum < 0.0 && basicSum < 0.0) {
            sum = DataHelper.round(sum - basicSum, 2);
            if (receipt != null) {
                receipt.getItems().add(new Item("Nevyu\u017eit\u00e1 suma poukazu", 1.0, -basicSum, DataMessage.vatRateBasic));
            }
        }
        if (reducedVoucherSum < 0.0 && reducedSum < 0.0) {
            sum = DataHelper.round(sum - reducedSum, 2);
            if (receipt != null) {
                receipt.getItems().add(new Item("Nevyu\u017eit\u00e1 suma poukazu", 1.0, -reducedSum, DataMessage.vatRateReduced));
            }
        }
        if (zeroVoucherSum < 0.0 && zeroSum < 0.0) {
            sum = DataHelper.round(sum - zeroSum, 2);
            if (receipt != null) {
                // The balancing item for the catch-all bucket is booked at rate 0.0, whatever
                // non-basic, non-reduced rates the items in that bucket carried.
                receipt.getItems().add(new Item("Nevyu\u017eit\u00e1 suma poukazu", 1.0, -zeroSum, 0.0));
            }
        }

        // With Configuration.IS_HU set, the total is rounded to whole units, so 123.49 becomes
        // 123.
        if (Configuration.IS_HU) {
            sum = DataHelper.round(sum, 0);
        }

        return sum;
    }

    /**
     * Items that share a rate and mode collapse to one entry. For example, rates 20, 10, 20 and a
     * special-mode 20 yield 10.0, 20.0, 120.0.
     */
    public static double[] getUsedVats(List<Item> items) {
        // sorted set of used VAT rates, including special tax mode
        Set<Double> vats = new TreeSet<>();
        // add VAT rates used in the items
        for (Item item : items) {
            double vat = item.vat;
            if (item.isSpecialTaxMode)
                vat += SPECIAL_VAT;
            vats.add(vat);
        }
        // The TreeSet iterates in ascending order, so the array is sorted and any special-mode
        // rate comes after every regular one.
        return Doubles.toArray(vats);
    }

    public double[] getUsedVats() {
        return getUsedVats(items);
    }

    /**
     * Expects vat in the same encoding as getUsedVats, so a special-mode rate must be passed with
     * SPECIAL_VAT already added. The result is the raw sum of price times amount, without
     * rounding.
     */
    public double getSumForTax(double vat) {
        double result = 0.0;
        for (Item item : items) {
            double itemVat = item.vat + (item.isSpecialTaxMode ? SPECIAL_VAT : 0.0);
            // Items of type "VO" and items in category "PACKAGE" are left out of this base, even
            // when their rate matches.
            if (itemVat == vat
                    && !"VO".equals(item.itemType) && !"PACKAGE".equals(item.category)
                    ) {
                result += item.price * item.amount;
            }
        }
        return result;
    }

    /**
     * Uses the device's default time zone through Calendar.getInstance().
     */
    public static String getDatetimeAsString(long datetime) {
        Locale locale = Locale.getDefault();

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(datetime));
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added to print the usual month number.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        // Day, month and hour are unpadded, while minutes and seconds are zero-padded. For
        // example, 9 hours, 7 minutes and 3 seconds prints as 9:07:03 after the date.
        String formatedDate = String.format(locale, "%d.%d.%d %d:%02d:%02d", day, month, year, hour, minute, second);
        return formatedDate;
    }

    /**
     * Same date part as getDatetimeAsString, without the time.
     */
    public static String getDateAsString(long datetime) {
        Locale locale = Locale.getDefault();

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(datetime));
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        String formatedDate = String.format(locale, "%d.%d.%d", day, month, year);
        return formatedDate;
    }

    /**
     * Writes only the keys listed here. Fields such as id, bkp, fik, reducedVatAmount2,
     * taxBaseReduced2, storeId, sellerId and isHidden are not part of this JSON.
     */
    public JSONObject getReceiptAsJsonObject() {
        JSONObject receipt = new JSONObject();
        try {
            receipt.put("number", number);
            receipt.put("storno_number", stornoNumber);
            receipt.put("is_canceled", isCanceled);
            // Integer division truncates to whole seconds, matching the multiplication by 1000 in
            // setReceiptByJson.
            receipt.put("datetime", datetime / 1000);
            receipt.put("sum", sum);
            receipt.put("received_amount", receivedAmount);
            receipt.put("rounding", rounding);
            // org.json rejects NaN for numeric values, and a payment read from a missing key is
            // NaN. Skipping NaN and zero keeps such payments out of the output, so they read back
            // as missing again.
            if (!Double.isNaN(paidBy0) && paidBy0 != 0.0) {
                receipt.put("paid_by_0", paidBy0);
            }
            if (!Double.isNaN(paidBy1) && paidBy1 != 0.0) {
                receipt.put("paid_by_1", paidBy1);
            }
            if (!Double.isNaN(paidBy2) && paidBy2 != 0.0) {
                receipt.put("paid_by_2", paidBy2);
            }
            if (!Double.isNaN(paidBy3) && paidBy3 != 0.0) {
                receipt.put("paid_by_3", paidBy3);
            }
            if (!Double.isNaN(paidBy4) && paidBy4 != 0.0) {
                receipt.put("paid_by_4", paidBy4);
            }
            if (!Double.isNaN(paidBy5) && paidBy5 != 0.0) {
                receipt.put("paid_by_5", paidBy5);
            }
            if (!Double.isNaN(paidBy6) && paidBy6 != 0.0) {
                receipt.put("paid_by_6", paidBy6);
            }
            receipt.put("ico", ico);
            receipt.put("dic", dic);
            receipt.put("pkp", pkp);
            receipt.put("shop_id", shopId);
            receipt.put("device_id", deviceId);
            receipt.put("is_simplified_mode", isSimplifiedMode);
            receipt.put("name", name);
            receipt.put("comment", comment);
            receipt.put("note", note);
            receipt.put("status", status);
            receipt.put("printStatus", printStatus);
            receipt.put("type", type);
            receipt.put("receipt_id", receiptId);
            receipt.put("is_additional_currency", isAdditionalCurrency);
            receipt.put("exchange_rate", exchangeRate);
            // setReceiptByJson parses this string first and falls back to a plain number only when
            // parsing gives 0.
            receipt.put("issue_date", MessageUtils.getDatetimeAsNormalizedString(issueDate));
            receipt.put("footer", footer);
            receipt.put("sending_count", sendingCount);
            receipt.put("okp", okp);
            receipt.put("invoice_number", invoiceNumber);
            receipt.put("paragon_number", paragonNumber);
            receipt.put("customer_id", customerId);
            receipt.put("customer_id_type", customerIdType);
            receipt.put("ic_dph", icDph);
            receipt.put("basic_vat_amount", basicVatAmount);
            receipt.put("reduced_vat_amount", reducedVatAmount);
            receipt.put("tax_base_basic", taxBaseBasic);
            receipt.put("tax_base_reduced", taxBaseReduced);
            receipt.put("tax_free_amount", taxFreeAmount);
            receipt.put("location", location);
            receipt.put("email", email);
            receipt.put("company", company);
            receipt.put("shop", shop);
            receipt.put("cashRegisterType", cashRegisterType);
            JSONArray itemsArray = new JSONArray();
            // A null items list throws here. The catch then returns the object without an "items"
            // key.
            for (Item item : items) {
                itemsArray.put(item.getItemtAsJsonObject());
            }
            receipt.put("items", itemsArray);

        } catch (Exception e) {
            // Any failure stops the writing early, and the keys put so far are still returned.
            Log.d("", "Chyba: " + e);
        }
        return receipt;
    }

    public String getReceiptAsJsonString() {
        return getReceiptAsJsonObject().toString();
    }

    /**
     * Missing keys get org.json defaults: "" from optString without a fallback, null where a null
     * fallback is given, NaN from optDouble, 0 from optInt and optLong, and false from optBoolean.
     */
    private void setReceiptByJson(JSONObject receipt) {
        try {
            number = receipt.optString("number");
            type = receipt.optInt("type");
            stornoNumber = receipt.optString("storno_number");
            isCanceled = receipt.optBoolean("is_canceled");
            // JSON stores whole seconds, while the field holds milliseconds.
            datetime = receipt.optLong("datetime") * 1000;
            // A missing "sum" leaves NaN here, and the type 17 check below does nothing for NaN.
            sum = receipt.optDouble("sum");
            receivedAmount = receipt.optDouble("received_amount");
            rounding = receipt.optDouble("rounding");
            // Read as an int and kept only for the paidBy0 override below. The value is not stored
            // in any field.
            double paymentMethod = receipt.optInt("payment_method");
            paidBy0 = receipt.optDouble("paid_by_0");
            paidBy1 = receipt.optDouble("paid_by_1");
            paidBy2 = receipt.optDouble("paid_by_2");
            paidBy3 = receipt.optDouble("paid_by_3");
            paidBy4 = receipt.optDouble("paid_by_4");
            paidBy5 = receipt.optDouble("paid_by_5");
            paidBy6 = receipt.optDouble("paid_by_6");
            ico = receipt.optString("ico");
            dic = receipt.optString("dic");
            pkp = receipt.optString("pkp");
            shopId = receipt.optString("shop_id");
            deviceId = receipt.optString("device_id");
            isSimplifiedMode = receipt.optBoolean("is_simplified_mode");
            name = receipt.optString("name");
            comment = receipt.optString("comment");
            note = receipt.optString("note");
            status = receipt.optString("status");
            printStatus = receipt.optInt("printStatus");
            // Unlike most string fields, a missing receipt_id stays null rather than "".
            receiptId = receipt.optString("receipt_id", null);
            isAdditionalCurrency = receipt.optBoolean("is_additional_currency");
            exchangeRate = receipt.optDouble("exchange_rate");
            // try to get the issue date in the normalized format first
            issueDate = MessageUtils.getNormalizedDatetimeAsLong(receipt.optString("issue_date"));
            // if it fails, try the old way
            if (issueDate == 0) {
                // A value of 0 from the normalized parse is taken as failure, so an issue date
                // that really is epoch zero always goes down the fallback path.
                issueDate = receipt.optLong("issue_date");
            }
            footer = receipt.optString("footer", null);

            // withdrawal is stored as a negative sum
            if (type == 17 && sum > 0) {
                // Only positive sums are flipped, so an already negative stored sum stays as it
                // is.
                sum = -sum;
            }

            // Runs after the sign flip, so for a type 17 receipt the cash amount is negative as
            // well. The override also replaces any paid_by_0 value read above.
            if (paymentMethod == 1) {
                paidBy0 = sum;
            }
            sendingCount = receipt.optInt("sending_count");
            okp = receipt.optString("okp", null);
            invoiceNumber = receipt.optString("invoice_number", null);
            paragonNumber = receipt.optString("paragon_number", null);
            customerId = receipt.optString("customer_id", null);
            customerIdType = receipt.optString("customer_id_type", null);
            icDph = receipt.optString("ic_dph", null);
            basicVatAmount = receipt.optDouble("basic_vat_amount");
            reducedVatAmount = receipt.optDouble("reduced_vat_amount");
            taxBaseBasic = receipt.optDouble("tax_base_basic");
            taxBaseReduced = receipt.optDouble("tax_base_reduced");
            taxFreeAmount = receipt.optDouble("tax_free_amount");
            location = receipt.optString("location", null);
            email = receipt.optString("email", null);
            company = receipt.optString("company", null);
            shop = receipt.optString("shop", null);
            cashRegisterType = receipt.optString("cashRegisterType", null);

            // The list is created before getJSONArray, so a missing "items" key throws into the
            // catch and leaves an empty list instead of null.
            items = new ArrayList<>();
            JSONArray itemArray = receipt.getJSONArray("items");
            for (int i = 0; i < itemArray.length(); i++) {
                JSONObject itemJson = itemArray.getJSONObject(i);
                Item item = new Item(itemJson);
                items.add(item);
            }

        } catch (Exception e) {
            // Fields assigned before the failure keep their values, and all later ones keep their
            // previous values.
            Log.d("", "Chyba: " + e);
        }
    }

    /**
     * Builds the printout line by line into one buffer. The header depends on type; types 16 and
     * 17 return early after the total; all others get the item table, totals, payments, tax block,
     * fiscal codes and the footer. subtitle must be non-null. The footer parameter, not the field,
     * is what gets printed.
     */
    public String getPrint(Context context, int printWidth, String subtitle, boolean printTaxCode, String vatInfo, boolean isPriceExclVat, boolean printDicForPrivate, boolean fullDate, boolean numberForDeposit, boolean printReceivedAmount, String footer) {
        StringBuffer sb = new StringBuffer();
        String currency = EkasaUtils.getCurrency();
        // Null and "" both count as not regular. Several date, number, mode and BKP lines depend
        // on this flag.
        final boolean isRegular = bkp != null && !bkp.isEmpty();
        // Only types 64, 16, 17 and 18 get a title line. Any other type starts straight with the
        // company.
        switch (type) {
            case 64:
                appendCentered(sb, EkasaUtils.getString(context, R.string.ISSUE), printWidth);
                appendLine(sb, printWidth);
                break;
            case 16:
                appendCentered(sb, EkasaUtils.getString(context, R.string.Deposit).toUpperCase(), printWidth);
                appendLine(sb, printWidth);
                break;
            case 17:
                appendCentered(sb, EkasaUtils.getString(context, R.string.Withdraw).toUpperCase(), printWidth);
                appendLine(sb, printWidth);
                break;
            case 18:
                // Type 18 prints this fixed text instead of a localized resource string.
                appendCentered(sb, "ÉRVÉNYTELEN NYUGTA", printWidth);
                appendLine(sb, printWidth);
                break;
        }
        if (!TextUtils.isEmpty(company)) {
            appendCentered(sb, company, printWidth);
            sb.append("\n");
        }
        if (!subtitle.isEmpty()) {
            appendCentered(sb, subtitle, printWidth);
            sb.append("\n");
        }

        // A receipt that is not regular gets a date-only line unless fullDate forces the time as
        // well.
        if (isRegular || fullDate) {
            sb.append(EkasaUtils.getString(context, R.string.Date_and_time, 13)).append(getDatetimeAsString(datetime)).append("\n");
        } else {
            sb.append("Datum        ").append(getDateAsString(datetime)).append("\n");
        }

        // A receipt that is not regular shows its number only when numberForDeposit is set and
        // type is 0.
        if (isRegular || (numberForDeposit && type == 0)) {
            sb.append(EkasaUtils.getString(context, R.string.Receipt_number, 13)).append(getNumber()).append("\n");
        }
        if (stornoNumber != null && !stornoNumber.isEmpty()) {
            appendLongText(sb, EkasaUtils.getString(context, R.string.Storno, 13) + stornoNumber + "\n", printWidth);
        }
        // The shop line is printed only when Configuration.IS_CZ is set.
        if (Configuration.IS_CZ) {
            sb.append("Provozovna   ").append(shopId).append("\n");
        }
        sb.append(EkasaUtils.getString(context, R.string.Cash_register, 13)).append(deviceId).append("\n");

        // deposit and withdrawal have no items
        if (type == 16 || type == 17) {
            // Deposit and withdrawal skip the item table, payments, tax block, fiscal codes and
            // footer. A type 17 sum prints as a negative amount.
            appendLine(sb, printWidth);
            String formatedSum = String.format(Locale.getDefault(), currency + " %.2f", roundPrice(sum));
            appendRight(sb, printWidth, formatedSum);
            appendLine(sb, printWidth);
            if (comment != null) {
                appendLongText(sb, comment, printWidth);
            }
            return sb.toString();
        }

        sb.append("\n");
        appendLine(sb, printWidth);
        // This local is the column heading and hides the name field for the rest of the method.
        String name = EkasaUtils.getString(context, R.string.Name);
        String price = EkasaUtils.getString(context, R.string.Price);
        String pieces = EkasaUtils.getString(context, R.string.Pieces);
        String amount = EkasaUtils.getString(context, R.string.Amount);
        // The name column width is printWidth minus the heading length minus 22. The pieces, price
        // and amount columns are 6, 8 and 8 wide.
        String head = String.format("%-" + (printWidth - name.length() - 22) + "s %6s %8s %8s\n", name, pieces, price, amount);
        sb.append(head);
        // Adds a second heading row when the unit price shows the tax-excluded value.
        if (isPriceExclVat) {
            appendRight(sb, printWidth, "bez DPH    s DPH  ");
        }
        appendLine(sb, printWidth);

        // recompute the item taxes
        checkItemsTaxes(isPriceExclVat);

        // Accumulates the line totals, each rounded to two decimals, for the rounding line below.
        double sumByItems = 0.0;
        for (Item item : items) {
            // "##" in an item name forces a line break in the printout.
            String itemName = item.name.replace("##", "\n");
            double itemAmount = item.amount;
            double itemPrice = item.price;
            double itemTotal = itemAmount * itemPrice;
            String itemSum = Reports.formatLoc(itemTotal);
            String itemAmountStr = DataHelper.formatNumberLoc(itemAmount, 3);
            // Whole quantities lose their three-decimal tail, so 2.000 prints as 2 while 1.500
            // stays as it is. Both comma and dot decimal separators are handled.
            if (itemAmountStr.endsWith(",000") || itemAmountStr.endsWith(".000")) {
                itemAmountStr = itemAmountStr.substring(0, itemAmountStr.length() - 4);
            }
            // The line total always uses the gross price. It is taken before the switch to
            // price_excl_tax below.
            sumByItems += DataHelper.round(itemTotal, 2);
            // Only the printed unit price changes to the tax-excluded value. The line total column
            // stays gross.
            if (isPriceExclVat) {
                itemPrice = item.price_excl_tax;
            }

            String itemPriceFormatted = Reports.formatLoc(itemPrice);

            // The name is wrapped to printWidth, and the length of its last line decides where the
            // numbers go.
            int lastLineLength = appendLongText(sb, itemName, printWidth);
            String part2 = String.format(Locale.getDefault(), "%s %8s %8s", itemAmountStr, itemPriceFormatted, itemSum);
            // Appends the item's VAT letter from getVatCode, or a space when the rate is not
            // configured.
            if (printTaxCode) {
                char vatCode = getVatCode(context, item.vat);
                part2 = part2 + " " + vatCode;
            }
            // Example: with width 32 and a 20-character number part, a last name line of 10
            // characters leaves a gap of 22, so 2 spaces are padded on the same line. A last line
            // of 15 leaves 17, so the numbers move to a new right-aligned line.
            int gap = printWidth - lastLineLength;
            if (gap > part2.length()) {
                appendSpaces(sb, gap - part2.length());
            } else {
                sb.append("\n");
                appendSpaces(sb, printWidth - part2.length());
            }
            sb.append(part2);
            sb.append("\n");
        }
        appendLine(sb, printWidth);
        if (rounding != 0.0) {
            String roundingStr = EkasaUtils.getString(context, R.string.Rounding);
            // Prints sum minus the item totals rather than the rounding field. For example, items
            // of 99.97 with a sum of 100.00 show 0.03. The trailing two spaces line the figure up
            // with item lines that end in a tax code.
            roundingStr = String.format(Locale.getDefault(), roundingStr + " %6.2f", roundPrice(sum - sumByItems)) + (printTaxCode ? "  " : "");
            appendRight(sb, printWidth, roundingStr);
        }
        String sumString = EkasaUtils.getString(context, R.string.CURRENCY_TOTAL);
        String sumStr2 = Reports.formatLoc(sum)+ (printTaxCode ? "  " : "");
        sumString = String.format(Locale.getDefault(), sumString + " %11s", sumStr2);
        // write total
        appendRight(sb, printWidth, sumString);

        if (isAdditionalCurrency) {
            String sumAddString = Configuration.getAdditionalCurrency(context) + " " + EkasaUtils.getString(context, R.string.TOTAL);
            // The total is converted by dividing by exchangeRate and then rounded by
            // DialogFragmentPayment.getRounded with the configured rounding for the additional
            // currency.
            double priceAdditionalCurrency = DialogFragmentPayment.getRounded(Configuration.getAdditionalCurrencyRounding(context), sum / exchangeRate);
            String priceAddStr = Reports.formatLoc(priceAdditionalCurrency) + (printTaxCode ? "  " : "");
            sumAddString = String.format(Locale.getDefault(), sumAddString + " %11s", priceAddStr);
            appendRight(sb, printWidth, sumAddString);
        }
        appendLine(sb, printWidth);
        // The paid and refunded lines appear only when more than the total was received. The
        // refund is receivedAmount - sum.
        if (printReceivedAmount && receivedAmount > sum) {
            String paidStr = EkasaUtils.getString(context, R.string.Paid);
            String str2 = Reports.formatLoc(roundPrice(receivedAmount));
            paidStr = paidStr + " " + String.format(Locale.getDefault(), "%8s\n", str2);
            // The +1 offsets the trailing newline counted in paidStr's length, so the visible text
            // ends at the right margin.
            appendSpaces(sb, printWidth - paidStr.length() + 1);
            sb.append(paidStr);
            paidStr = EkasaUtils.getString(context, R.string.Refunded);
            str2 = Reports.formatLoc(roundPrice(receivedAmount - sum));
            paidStr = paidStr + " " + String.format(Locale.getDefault(), "%8s\n", str2);
            appendSpaces(sb, printWidth - paidStr.length() + 1);
            sb.append(paidStr);
        }

        // Payment lines are collected separately so that the block and its blank line are added
        // only when at least one line exists.
        StringBuilder receivedAmountStr = new StringBuilder();

        // payment methods
        if ((paidBy0 > 0) && (paidBy1 > 0 ||
                paidBy2 > 0 ||
                paidBy3 > 0 ||
                paidBy4 > 0 ||
                paidBy5 > 0 ||
                paidBy6 > 0)) {
            // A cash line is printed only next to at least one other positive method. A cash-only
            // receipt gets no payment lines at all.
            String str1 = EkasaUtils.getString(context, R.string.By_cash);
            String str2 = Reports.formatLoc(paidBy0);
            receivedAmountStr.append(str1).append(" ").append(str2).append(" ").append(currency).append("\n");
        }
        if (paidBy1 > 0) {
            String str1 = EkasaUtils.getString(context, R.string.By_card);
            String str2 = Reports.formatLoc(paidBy1);
            receivedAmountStr.append(str1).append(" ").append(str2).append(" ").append(currency).append("\n");
        }
        if (paidBy2 > 0) {
            String str1 = EkasaUtils.getString(context, Configuration.IS_HU ? R.string.By_employee_card : R.string.By_ticket);
            String str2 = Reports.formatLoc(paidBy2);
            receivedAmountStr.append(str1).append(" ").append(str2).append(" ").append(currency).append("\n");
        }
        if (paidBy3 > 0) {
            String str1 = EkasaUtils.getString(context, R.string.By_voucher);
            String str2 = Reports.formatLoc(paidBy3);
            receivedAmountStr.append(str1).append(" ").append(str2).append(" ").append(currency).append("\n");
        }
        if (paidBy4 > 0) {
            String str1 = EkasaUtils.getString(context, R.string.By_transfer);
            String str2 = Reports.formatLoc(paidBy4);
            receivedAmountStr.append(str1).append(" ").append(str2).append(" ").append(currency).append("\n");
        }
        if (paidBy5 > 0) {
            String str1 = EkasaUtils.getString(context, R.string.By_roomloan);
            String str2 = Reports.formatLoc(paidBy5);
            receivedAmountStr.append(str1).append(" ").append(str2).append(" ").append(currency).append("\n");
        }
        if (paidBy6 > 0) {
            String str1 = EkasaUtils.getString(context, R.string.By_other);
            String str2 = Reports.formatLoc(paidBy6);
            receivedAmountStr.append(str1).append(" ").append(str2).append(" ").append(currency).append("\n");
        }

        // Skipped entirely when every method is zero, negative or NaN.
        if (receivedAmountStr.length() > 0) {
            sb.append(receivedAmountStr).append("\n");
        }
        if (!TextUtils.isEmpty(comment)) {
            appendLongText(sb, comment, printWidth);
            sb.append("\n\n");
        }

        // With printTaxCode, a per-rate table is built from getUsedVats and
        // ReceiptHelper.getTaxInfos. Otherwise the caller's vatInfo text is printed as given.
        if (printTaxCode) {
            sb.append(EkasaUtils.getString(context, R.string.Rate____Tax_base____VAT));
            sb.append("\n");
            for (VatInfo info : ReceiptHelper.getTaxInfos(getUsedVats(), this, false)) {
                char code = getVatCode(context, info.vat);
                // Regular rates show base and tax. Encoded special-mode rates show the rate minus
                // SPECIAL_VAT and the line sum, and their code is always a space because
                // getVatCode ignores rates of 100 or more.
                if (info.vat < SPECIAL_VAT) {
                    sb.append(String.format(Locale.getDefault(), "%c %2.0f%% %8s %8s\n", code, info.vat, Reports.formatLoc(info.base), Reports.formatLoc(info.tax)));
                } else {
                    sb.append(String.format(Locale.getDefault(), "%c %2.0f%% %8s zvláštní režim\n", code, (info.vat - SPECIAL_VAT), Reports.formatLoc(info.sum)));
                }
            }
        } else {
            sb.append(vatInfo).append('\n');
        }

        sb.append("\n");
        // The mode line appears only for regular receipts. A printWidth below 42 uses the shorter
        // wording.
        if (isRegular) {
            if (isSimplifiedMode) {
                if (printWidth < 42) {
                    sb.append("Režim EET: zjednodušený\n");
                } else {
                    sb.append("Tržba evidovaná ve zjednodušeném režimu.\n");
                }
            } else {
                sb.append("Tržba evidovaná v běžném režimu.\n");
            }
            sb.append("\n");
        }

        if (!TextUtils.isEmpty(ico)) {
            sb.append(EkasaUtils.getString(context, R.string.ID_Number)).append(" ").append(ico).append("\n");
        }
        // The dic line needs printDicForPrivate and a non-empty dic, whereas ico is printed
        // whenever it is non-empty.
        if (printDicForPrivate && dic != null && !dic.isEmpty()) {
            sb.append(EkasaUtils.getString(context, R.string.TIN, 3)).append(" ").append(dic).append("\n");
        }

        // On widths up to 42 the UID is split after 19 characters onto a second, indented line,
        // which needs receiptId to be at least 19 characters long.
        if (Configuration.IS_HU) {
            sb.append("UID ");
            if (printWidth > 42) {
                sb.append(receiptId);
            } else {
                sb.append(receiptId.substring(0, 19)).append("\n");
                sb.append("    ").append(receiptId.substring(19));
            }
            sb.append("\n");
        }

        // A fik of 19 characters or fewer is not printed.
        if (fik != null && fik.length() > 19) {
            // The prefix is chosen by the country flags: Configuration.IS_CZ first, then IS_HU,
            // otherwise "ID".
            sb.append(Configuration.IS_CZ ? "FIK " : Configuration.IS_HU ? "RMS " : "ID  ");
            if (printWidth > 42) {
                sb.append(fik);
            } else {
                sb.append(fik.substring(0, 19)).append("\n");
                sb.append("    ").append(fik.substring(19));
            }
            sb.append("\n");
        }
        if (isRegular) {
            sb.append("BKP ");
            if (printWidth > 42) {
                sb.append(bkp);
            } else {
                // On widths up to 42 the BKP is split after 18 characters onto an indented second
                // line, which needs bkp to be at least 18 characters long.
                sb.append(bkp.substring(0, 18)).append("\n");
                sb.append("    ").append(bkp.substring(18));
            }
            sb.append("\n");
        }
        // The PKP is printed only when fik is null or shorter than 19 characters, and it is
        // wrapped by appendLongText.
        if (pkp != null && pkp.length() > 0 && (fik == null || fik.length() < 19)) {
            appendLongText(sb, "PKP " + pkp, printWidth);
            sb.append("\n");
        }

        // Type 64 ends with a signature line before the footer.
        if (type == 64) {
            sb.append("\n\nPřevzal: .......................\n\n");
        }

        sb.append("\n");
        // This footer is the method parameter, which hides the field of the same name. A null
        // footer prints nothing.
        appendCentered(sb, footer, printWidth);
        sb.append("\n");

        return sb.toString();
    }

    /**
     * Centers each line by left padding of (printWidth - length) / 2 spaces and adds a newline
     * after each line. Lines longer than printWidth are printed without padding.
     */
    public static void appendCentered(StringBuffer sb, String str, int printWidth) {
        if (str == null) {
            return;
        }
        // The -1 limit keeps trailing empty strings, so text ending in a newline also emits an
        // empty centered line.
        String[] lines = str.split("\\n", -1);
        for (String line : lines) {
            int length = line.length();
            // Right-aligning to this width gives the left padding. For width 32 and a 3-character
            // line, middle is 14 + 3 = 17, so 14 spaces come before the text.
            int middle = (printWidth - length) / 2 + length;
            line = String.format("%" + middle + "s\n", line);
            sb.append(line);
        }
    }

    /**
     * Prints a rule of printWidth dashes followed by a newline.
     */
    public static void appendLine(StringBuffer sb, int printWidth) {
        for (int i = 0; i < printWidth; i++) {
            sb.append('-');
        }
        sb.append("\n");
    }

    /**
     * A zero or negative count appends nothing.
     */
    public static void appendSpaces(StringBuffer sb, int printWidth) {
        for (int i = 0; i < printWidth; i++) {
            sb.append(' ');
        }
    }

    /**
     * A string longer than printWidth is appended unpadded and untruncated.
     */
    public static void appendRight(StringBuffer sb, int printWidth, String str) {
        appendSpaces(sb, printWidth - str.length());
        sb.append(str);
        sb.append("\n");
    }

    // returns the length of the last written line
    public static int appendLongText(StringBuffer sb, String text, int printWidth) {
        // Word-wraps text at printWidth, breaking at the last space of the current line when there
        // is one and otherwise hard-breaking the word. It adds no trailing newline. Example with
        // width 5 and "ab cdef": on reaching "e" the earlier space is turned into a newline,
        // giving "ab" and "cdef", and the method returns 4.
        int xLength = 0;
        int spacePos = -1;
        int spacePosPos = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                xLength = 0;
                spacePos = -1;
                spacePosPos = -1;
            } else if (c == ' ') {
                // Records where the space will sit in the buffer, because the space is appended
                // only at the end of this iteration.
                spacePosPos = sb.length();
                spacePos = i;
            }
            // The line is full before the current character is appended, so a break has to be
            // placed first.
            if (xLength == printWidth) {
                if (spacePos != -1) {
                    // The current character is the space itself. Emitting a newline instead of it
                    // ends the line exactly at the width.
                    if (spacePosPos == sb.length()) {  // if space is on the last line position
                        c = '\n';
                    } else {
                        sb.setCharAt(spacePosPos, '\n');
                    }
                    // Counts the characters already moved to the new line, meaning those after the
                    // space. In the "ab cdef" example that is 5 - 2 - 1 = 2.
                    xLength = i - spacePos - 1;
                    spacePos = -1;
                    spacePosPos = -1;
                } else {
                    // With no space on the line, the word is cut at the width and the current
                    // character starts the next line.
                    sb.append('\n');
                    xLength = 0;
                }
            }
            sb.append(c);
            xLength++;
        }
        return xLength;
    }

    /**
     * Rounds to two decimals through DataHelper.
     */
    private double roundPrice(double price) {
        return DataHelper.round(price, 2);
    }

    /**
     * Maps a rate to a letter by its index in Configuration.getVats: index 0 gives 'A', index 1
     * gives 'B', and so on. Configured entries of 100 or more are skipped, an unmatched rate gives
     * a space, and with duplicate entries the last index wins.
     */
    private char getVatCode(Context context, double vat) {
        char code = ' ';
        double[] vats = Configuration.getVats(context);
        for (int i = 0; i < vats.length; i++) {
            double vatValue = vats[i];
            if (vatValue < SPECIAL_VAT) {
                if (vat == vatValue) {
                    // The comparison is exact equality on doubles, so the item rate must match the
                    // configured value exactly.
                    code = (char) ('A' + i);
                }
            }
        }
        return code;
    }

}
