/*
 * Holds one receipt item. The constructor derives the item total from unit price and quantity, and
 * the getters format price, quantity and VAT rate for the one-line report.
 */
package sk.meldelor.ekasa.datamessages;

/**
 * One item of a receipt data message. price is the item total (unit price times quantity);
 * unitPrice is kept only for printing.
 */
public class ReceiptItem {
    /**
     * The fields are package-private, so other classes of this package read and set them directly.
     */
    String itemType;
    String category;
    String name;
    String referenceReceiptId;
    double price;
    double unitPrice;
    double quantity;
    double vatRate;
    String specialRegulation;
    String sellerIdType;
    String sellerId;
    String voucherNumber;

    /**
     * Leaves every number at 0 and every text null. toReportString then prints "null" for the type
     * and the name.
     */
    public ReceiptItem() {
    }

    public ReceiptItem(String itemType, String category, String name, double unitPrice, double quantity, double vatRate, String referenceReceiptId) {
        this.itemType = itemType;
        this.category = category;
        this.name = name;
        this.unitPrice = unitPrice;
        this.quantity = quantity;
        // price is computed once here, to 2 decimals. unitPrice and quantity have no setters, so
        // it cannot go stale.
        this.price = MessageUtils.multiply(unitPrice, quantity, 2);
        this.vatRate = vatRate;
        this.referenceReceiptId = referenceReceiptId;
    }

    public String getPriceAsString() {
        return MessageUtils.formatNumber(price, 2);
    }

    public String getQuantityAsString() {
        // Quantity is formatted to three decimals; price and VAT rate to two.
        return MessageUtils.formatNumber(quantity, 3);
    }

    public String getVatRateAsString() {
        return MessageUtils.formatNumber(vatRate, 2);
    }

    /**
     * "type;name;quantity;price;vat rate", one line of the not-sent messages report.
     */
    public String toReportString() {
        return itemType + ";" + name + ";" + getQuantityAsString() + ";" + getPriceAsString() + ";" + getVatRateAsString();
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getVatRate() {
        return vatRate;
    }

    public void setSpecialRegulation(String specialRegulation) {
        this.specialRegulation = specialRegulation;
    }

    public void setVoucherNumber(String voucherNumber) {
        this.voucherNumber = voucherNumber;
    }
}
