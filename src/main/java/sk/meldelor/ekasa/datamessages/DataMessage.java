/*
 * Holds one receipt or location message, either parsed from XML by the string constructor or
 * assembled through the setters and addItem, and renders it as plain text. Parsing visits each
 * start tag once and copies unprefixed attributes or element text into String fields, turning each
 * Item element into a ReceiptItem. toReportString picks a layout from receiptType. The PD and ND
 * branches list the items and add VAT summary lines chosen by comparing item rates with the static
 * rate fields, and PD and UF end with the string from createQrCode. Any other type, including
 * none, yields a single location line.
 */
package sk.meldelor.ekasa.datamessages;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DataMessage {
    /**
     * Item rates are matched against these with exact double equality in toReportString, and only
     * vatRateBasic and vatRateReduced take part in that matching. The fields are static and
     * non-final, so reassigning one changes the classification for every instance.
     */
    public static double vatRateBasic = 23.0;
    public static double vatRateReduced = 19.0;
    public static double vatRateBasicOld = 20.0;
    public static double vatRateReducedOld = 10.0;
    public static double vatRateReduced2 = 5.0;
    /**
     * These are the receiptType values that select a branch of toReportString; RECEIPT_TYPE_UZ has
     * no branch of its own and gets the location layout.
     */
    public static final String RECEIPT_TYPE_POKLADNICNY_DOKLAD = "PD";
    public static final String RECEIPT_TYPE_NEPLATNY_DOKLAD = "ND";
    public static final String RECEIPT_TYPE_UHRADA_FAKTURY = "UF";
    public static final String RECEIPT_TYPE_VKLAD = "VK";
    public static final String RECEIPT_TYPE_VYBER = "VY";
    public static final String RECEIPT_TYPE_UZ = "UZ";

    String swId;
    /**
     * Defaults to the string "false", but a parsed Header element replaces it with its Exception
     * attribute, which is null when that attribute is absent.
     */
    String exception = "false";
    String requestDate;
    String sendingCount;
    String uuid;

    String cashRegisterCode;
    String createDate;
    String dic;
    String ico;
    String amount;
    String receiptNumber;
    String invoiceNumber;
    String paragonNumber;
    String issueDate;
    String paragon;
    String taxBaseBasic;
    String taxBaseReduced;
    String basicVatAmount;
    String reducedVatAmount;
    String taxFreeAmount;
    String icDph;
    String pkp;
    String okp;
    String receiptId;
    String receiptType;

    //location
    String buildingNumber;
    String municipality;
    String postalCode;
    String propertyRegistrationNumber;
    String streetName;
    String axisX;
    String axisY;
    String locationOther;

    String customerId;
    String customerIdType;

    /**
     * Filled in document order by parsed Item elements and by addItem; toReportString prints the
     * items in this order.
     */
    List<ReceiptItem> items = new ArrayList<>();

    public DataMessage() {
    }

    /**
     * Elements are matched by local name, so namespace prefixes are ignored. Attributes are looked
     * up with an empty namespace and come back null when missing. A later element overwrites
     * fields set by an earlier one: LocationData rewrites cashRegisterCode, createDate and dic
     * from ReceiptData, and a repeated tag keeps its last value.
     */
    public DataMessage(String message) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(message));
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if(eventType == XmlPullParser.START_TAG) {
                switch (xpp.getName()) {
                    case "Header":
                        swId = xpp.getAttributeValue("", "SwId");
                        exception = xpp.getAttributeValue("", "Exception");
                        requestDate = xpp.getAttributeValue("", "RequestDate");
                        sendingCount = xpp.getAttributeValue("", "SendingCount");
                        uuid = xpp.getAttributeValue("", "Uuid");
                        break;
                    case "ReceiptData":
                        receiptNumber = xpp.getAttributeValue("", "ReceiptNumber");
                        invoiceNumber = xpp.getAttributeValue("", "InvoiceNumber");
                        paragonNumber = xpp.getAttributeValue("", "ParagonNumber");
                        createDate = xpp.getAttributeValue("", "CreateDate");
                        receiptType = xpp.getAttributeValue("", "ReceiptType");
                        this.reducedVatAmount = xpp.getAttributeValue("", "ReducedVatAmount");
                        this.taxBaseBasic = xpp.getAttributeValue("", "TaxBaseBasic");
                        this.taxBaseReduced = xpp.getAttributeValue("", "TaxBaseReduced");
                        this.taxFreeAmount = xpp.getAttributeValue("", "TaxFreeAmount");
                        amount = xpp.getAttributeValue("", "Amount");
                        cashRegisterCode = xpp.getAttributeValue("", "CashRegisterCode");
                        this.basicVatAmount = xpp.getAttributeValue("", "BasicVatAmount");
                        this.customerId = xpp.getAttributeValue("", "CustomerId");
                        this.customerIdType = xpp.getAttributeValue("", "CustomerIdType");
                        this.dic = xpp.getAttributeValue("", "Dic");
                        this.icDph = xpp.getAttributeValue("", "IcDph");
                        this.ico = xpp.getAttributeValue("", "Ico");
                        this.issueDate = xpp.getAttributeValue("", "IssueDate");
                        this.paragon = xpp.getAttributeValue("", "Paragon");
                        break;
                    case "LocationData":
                        this.cashRegisterCode = xpp.getAttributeValue("", "CashRegisterCode");
                        createDate = xpp.getAttributeValue("", "CreateDate");
                        this.dic = xpp.getAttributeValue("", "Dic");
                        break;
                    case "PhysicalAddress":
                        this.buildingNumber = xpp.getAttributeValue("", "BuildingNumber");
                        this.municipality = xpp.getAttributeValue("", "Municipality");
                        this.postalCode = xpp.getAttributeValue("", "PostalCode");
                        this.propertyRegistrationNumber = xpp.getAttributeValue("", "PropertyRegistrationNumber");
                        this.streetName = xpp.getAttributeValue("", "StreetName");
                        break;
                    case "Gps":
                        this.axisX = xpp.getAttributeValue("", "AxisX");
                        this.axisY = xpp.getAttributeValue("", "AxisY");
                        break;
                    case "Other":
                        // nextText moves the parser to the matching end tag, so the following
                        // next() continues after this element; PKP and OKP rely on the same
                        // behaviour.
                        this.locationOther = xpp.nextText();
                        break;
                    case "Item":
                        ReceiptItem ri = new ReceiptItem();
                        ri.itemType = xpp.getAttributeValue("", "ItemType");
                        ri.name = xpp.getAttributeValue("", "Name");
                        ri.referenceReceiptId = xpp.getAttributeValue("", "ReferenceReceiptId");
                        // A NaN from s2d equals no configured rate, so an item with a missing or
                        // bad VatRate counts toward the tax-free line in reports.
                        ri.price = s2d(xpp.getAttributeValue("", "Price"));
                        ri.quantity = s2d(xpp.getAttributeValue("", "Quantity"));
                        ri.vatRate = s2d(xpp.getAttributeValue("", "VatRate"));
                        ri.specialRegulation = xpp.getAttributeValue("", "SpecialRegulation");
                        ri.sellerIdType = xpp.getAttributeValue("", "SellerIdType");
                        ri.sellerId = xpp.getAttributeValue("", "SellerId");
                        ri.voucherNumber = xpp.getAttributeValue("", "VoucherNumber");
                        items.add(ri);
                        break;
                    case "PKP":
                        pkp = xpp.nextText();
                        break;
                    case "OKP":
                        okp = xpp.nextText();
                        break;
                }
            }
            eventType = xpp.next();
        }
    }

    private double s2d(String s) {
        try {
            return Double.parseDouble(s);
        } catch(Exception e) {
            // missing or unparsable values become NaN
            return Double.NaN;
        }
    }

    /**
     * Builds newline-separated text with one value per line and a layout chosen by receiptType.
     * Null fields are concatenated as the text "null" except where a branch checks them. A null
     * receiptType is replaced with "" on the field itself, so after this call getReceiptType
     * returns "" and the default layout is used.
     */
    public String toReportString() {
        String rs = "";
        // Set while listing PD or ND items to record which VAT groups occur; each flag gates one
        // summary line.
        boolean tbb = false;
        boolean tbr = false;
        boolean tbf = false;

        if(this.receiptType==null) {
            this.receiptType = "";
        }

        switch(this.receiptType) {
            case DataMessage.RECEIPT_TYPE_VKLAD:
                rs += this.receiptNumber + "\n";
                rs += "VKLAD\n";
                rs += MessageUtils.getNormalizedDatetimeAsString(this.createDate) + "\n";
                rs += this.amount + "\n";
                break;
            case DataMessage.RECEIPT_TYPE_VYBER:
                rs += this.receiptNumber + "\n";
                rs += "VÝBER\n";
                rs += MessageUtils.getNormalizedDatetimeAsString(this.createDate) + "\n";
                rs += this.amount + "\n";
                break;
            case DataMessage.RECEIPT_TYPE_UHRADA_FAKTURY:
                rs += this.receiptNumber + "\n";
                rs += MessageUtils.getNormalizedDatetimeAsString(this.createDate) + "\n";
                rs += this.invoiceNumber + "\n";
                rs += this.amount + "\n";
                // The customer line is left out entirely when customerId is null.
                rs += this.customerId!=null?this.customerId + "\n":"";
                // Only the exact string "true" enables the paragon lines: paragon number, issue
                // date, and the create date formatted by getNormalizedDatetimeAsDateString.
                if("true".equals(this.paragon)) {
                    rs += this.paragonNumber + "\n";
                    rs += MessageUtils.getNormalizedDatetimeAsString(this.issueDate) + "\n";
                    rs += MessageUtils.getNormalizedDatetimeAsDateString(this.createDate) + "\n";
                }
                rs += "QR: " + createQrCode() + "\n";
                break;
            case DataMessage.RECEIPT_TYPE_POKLADNICNY_DOKLAD:
                rs += this.receiptNumber + "\n";
                // A PD issued from a paragon omits the create datetime here, and its dates are
                // printed after the amount instead.
                if(!"true".equals(this.paragon)) {
                    rs += MessageUtils.getNormalizedDatetimeAsString(this.createDate) + "\n";
                }
                // Voucher numbers are gathered and joined with newlines, and null means no item
                // carried one; this later decides whether the tax lines may be skipped.
                String vouchers = null;
                for (ReceiptItem item : this.items) {
                    rs += item.toReportString() + "\n";
                    // VAT groups are tracked only when icDph is non-empty; otherwise all three
                    // flags stay false and no tax summary line is printed. Example: rates 23.0,
                    // 19.0 and 5.0 set tbb, tbr and tbf respectively, since any rate other than
                    // vatRateBasic or vatRateReduced, including NaN, falls to tbf.
                    if(this.icDph!=null && !this.icDph.isEmpty()) {
                        if (item.vatRate==vatRateBasic) {
                            tbb = true;
                        } else if (item.vatRate==vatRateReduced) {
                            tbr = true;
                        } else {
                            tbf = true;
                        }
                    }
                    if(item.voucherNumber!=null && !item.voucherNumber.isEmpty()) {
                        if(vouchers==null) {
                            vouchers = item.voucherNumber;
                        } else {
                            vouchers = vouchers + "\n" + item.voucherNumber;
                        }
                    }
                }
                // The summary lines are dropped only when some item carried a voucher and amount
                // parses to zero. With no vouchers, amount is never parsed because of
                // short-circuit evaluation. Example: vouchers present with amount "0.00" gives no
                // tax lines, while amount "5.00" keeps them.
                if(vouchers==null || Double.parseDouble(this.amount)!=0.0) {
                    if (this.taxBaseBasic != null && tbb) {
                        // Each line reads base;rate;VAT with the rate taken from the static field,
                        // e.g. "10.00;23.0;2.30".
                        rs += this.taxBaseBasic + ";" + vatRateBasic + ";" + this.basicVatAmount + "\n";
                    }
                    if (this.taxBaseReduced != null && tbr) {
                        rs += this.taxBaseReduced + ";" + vatRateReduced + ";" + this.reducedVatAmount + "\n";
                    }
                    if (this.taxFreeAmount != null && tbf) {
                        // The tax-free line always shows a zero rate and zero VAT after the
                        // amount.
                        rs += this.taxFreeAmount + ";0.0;0.00" + "\n";
                    }
                }
                rs += this.amount + "\n";
                if(vouchers!=null) {
                    rs += vouchers + "\n";
                }
                if("true".equals(this.paragon)) {
                    rs += this.paragonNumber + "\n";
                    rs += MessageUtils.getNormalizedDatetimeAsString(this.issueDate) + "\n";
                    rs += MessageUtils.getNormalizedDatetimeAsDateString(this.createDate) + "\n";
                }
                rs += "QR: " + createQrCode() + "\n";
                break;
            // ND repeats the PD item and summary logic but always prints the create datetime after
            // a fixed label, and ends without paragon lines or a QR line.
            case DataMessage.RECEIPT_TYPE_NEPLATNY_DOKLAD:
                rs += this.receiptNumber + "\n";
                rs += "NEPLATNÝ DOKLAD\n";
                rs += MessageUtils.getNormalizedDatetimeAsString(this.createDate) + "\n";
                // vouchers was declared in the PD case, but its scope is the whole switch block,
                // so it is reassigned here. The assignment is required because a value from the PD
                // case never reaches this branch.
                vouchers = null;
                for (ReceiptItem item : this.items) {
                    rs += item.toReportString() + "\n";
                    if(this.icDph!=null && !this.icDph.isEmpty()) {
                        if (item.vatRate == vatRateBasic) {
                            tbb = true;
                        } else if (item.vatRate == vatRateReduced) {
                            tbr = true;
                        } else {
                            tbf = true;
                        }
                    }
                    if(item.voucherNumber!=null && !item.voucherNumber.isEmpty()) {
                        if(vouchers==null) {
                            vouchers = item.voucherNumber;
                        } else {
                            vouchers = vouchers + "\n" + item.voucherNumber;
                        }
                    }
                }
                if(vouchers==null || Double.parseDouble(this.amount)!=0.0) {
                    if (this.taxBaseBasic != null && tbb) {
                        rs += this.taxBaseBasic + ";" + vatRateBasic + ";" + this.basicVatAmount + "\n";
                    }
                    if (this.taxBaseReduced != null && tbr) {
                        rs += this.taxBaseReduced + ";" + vatRateReduced + ";" + this.reducedVatAmount + "\n";
                    }
                    if (this.taxFreeAmount != null && tbf) {
                        // Same tax-free line as in PD, but with the zeros written as "0".
                        rs += this.taxFreeAmount + ";0;0" + "\n";
                    }
                }
                rs += this.amount + "\n";
                if(vouchers!=null) {
                    rs += vouchers + "\n";
                }
                break;
            // Any other receiptType, including the empty string set above, prints one location
            // line "axisX;axisY;street,municipality;other" with null parts left empty. Example:
            // axisX "17.1", axisY "48.1", street "Main" and nothing else gives "17.1;48.1;Main,;".
            default:
                rs += "";
                rs += this.axisX!=null?this.axisX:"";
                rs += ";";
                rs += this.axisY!=null?this.axisY:"";
                rs += ";";
                rs += this.streetName!=null?this.streetName:"";
                rs += ",";
                rs += this.municipality!=null?this.municipality:"";
                rs += ";";
                rs += this.locationOther!=null?this.locationOther:"";
                rs += "\n";
        }
        return rs;
    }

    /**
     * Returns receiptId when it is non-empty; otherwise it builds
     * okp:cashRegisterCode:timestamp:receiptNumber:amount, where null parts print as "null". In
     * that case createDate must be non-null and at least 19 characters long, or substring throws.
     */
    public String createQrCode() {
        String qr = "";
        if(receiptId!=null && !receiptId.isEmpty()) {
            qr = receiptId;
        } else {
            // Takes fixed character positions and skips indexes 4, 7, 10, 13 and 16, assuming a
            // layout like YYYY-MM-DDThh:mm:ss; for that layout the result is YYMMDDhhmmss.
            String dtls = createDate.substring(2, 4) + createDate.substring(5,7) + createDate.substring(8, 10) + createDate.substring(11,13) + createDate.substring(14,16) + createDate.substring(17,19);
            qr = this.okp + ":" + this.cashRegisterCode + ":" + dtls + ":" + this.receiptNumber + ":" + this.amount;
        }
        return qr;
    }

    /**
     * Appends to the same list that parsing fills; there is no duplicate check, so an item added
     * twice prints twice.
     */
    public void addItem(ReceiptItem item) {
        this.items.add(item);
    }

    public void setIcDph(String icDph) {
        this.icDph = icDph;
    }

    public void setCashRegisterCode(String cashRegisterCode) {
        this.cashRegisterCode = cashRegisterCode;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public String getIssueDate() {
        return issueDate;
    }

    /**
     * Printed only on PD or UF reports whose paragon is "true".
     */
    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public void setDic(String dic) {
        this.dic = dic;
    }

    public void setIco(String ico) {
        this.ico = ico;
    }

    public void setSendingCount(String sendingCount) {
        this.sendingCount = sendingCount;
    }

    /**
     * When no receiptId is set, this must follow the fixed layout read by createQrCode.
     */
    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getCashRegisterCode() {
        return cashRegisterCode;
    }

    public String getReceiptId() {
        return receiptId;
    }

    /**
     * A non-empty receiptId becomes the whole QR string and bypasses the composed form.
     */
    public void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    /**
     * Values other than the RECEIPT_TYPE constants, and null, lead to the location layout in
     * toReportString.
     */
    public void setReceiptType(String receiptType) {
        this.receiptType = receiptType;
    }

    /**
     * Only "true" turns on the paragon lines; any other value, including "TRUE", does not.
     */
    public void setParagon(String paragon) {
        this.paragon = paragon;
    }

    public String getSendingCount() {
        return sendingCount;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Returns the live list, so changes made through it show up in later reports.
     */
    public List<ReceiptItem> getItems() {
        return items;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * On PD and ND reports with vouchers this string is parsed with Double.parseDouble, so it must
     * then be numeric.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDic() {
        return dic;
    }

    public String getIco() {
        return ico;
    }

    public String getIcDph() {
        return icDph;
    }

    public String getBasicVatAmount() {
        return basicVatAmount;
    }

    public String getReducedVatAmount() {
        return reducedVatAmount;
    }

    public void setBasicVatAmount(String amount) {
        this.basicVatAmount = amount;
    }

    public void setReducedVatAmount(String amount) {
        this.reducedVatAmount = amount;
    }

    public String getTaxBaseBasic() {
        return taxBaseBasic;
    }

    public String getTaxBaseReduced() {
        return taxBaseReduced;
    }

    public void setTaxBaseReduced(String amount) {
        this.taxBaseReduced = amount;
    }

    /**
     * Printed on the basic-rate line only when icDph is set and some item's rate equals
     * vatRateBasic.
     */
    public void setTaxBaseBasic(String amount) {
        this.taxBaseBasic = amount;
    }

    public String getPkp() {
        return pkp;
    }

    public String getOkp() {
        return okp;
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

    public String getReceiptType() {
        return receiptType;
    }

    /**
     * Reads the shared static field, so it reflects any reassignment made for all instances.
     */
    public double getVatRateBasic() {
        return vatRateBasic;
    }

    public double getVatRateReduced() {
        return vatRateReduced;
    }

    public String getCustomerId() {
        return customerId;
    }

    /**
     * Printed only on UF reports.
     */
    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerIdType() {
        return customerIdType;
    }

    public void setCustomerIdType(String customerIdType) {
        this.customerIdType = customerIdType;
    }

    public void setPkp(String pkp) {
        this.pkp = pkp;
    }

    /**
     * Leads the composed QR string when no receiptId is set.
     */
    public void setOkp(String okp) {
        this.okp = okp;
    }

    public String getMunicipality() {
        return municipality;
    }

    public void setMunicipality(String municipality) {
        this.municipality = municipality;
    }

    public String getBuildingNumber() {
        return buildingNumber;
    }

    public void setBuildingNumber(String buildingNumber) {
        this.buildingNumber = buildingNumber;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getPropertyRegistrationNumber() {
        return propertyRegistrationNumber;
    }

    public void setPropertyRegistrationNumber(String propertyRegistrationNumber) {
        this.propertyRegistrationNumber = propertyRegistrationNumber;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getAxisX() {
        return axisX;
    }

    /**
     * Printed first in the location line, where null prints as empty.
     */
    public void setAxisX(String axisX) {
        this.axisX = axisX;
    }

    public String getAxisY() {
        return axisY;
    }

    public void setAxisY(String axisY) {
        this.axisY = axisY;
    }

    public String getLocationOther() {
        return locationOther;
    }

    /**
     * Last field of the location line; when parsed, it is filled from the text of an Other
     * element.
     */
    public void setLocationOther(String locationOther) {
        this.locationOther = locationOther;
    }

    public String getTaxFreeAmount() {
        return taxFreeAmount;
    }

    /**
     * Printed on the tax-free summary line only when some item's rate matched neither configured
     * rate.
     */
    public void setTaxFreeAmount(String amount) {
        this.taxFreeAmount = amount;
    }
}
