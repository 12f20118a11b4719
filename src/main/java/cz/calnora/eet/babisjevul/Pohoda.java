/*
 * Converts receipts between an attribute-based XML form and the app's Receipt objects.
 * setReceiptByPohodaXml fills a Receipt from such XML. createPohodaData writes a Receipt out as a
 * RegisterReceiptRequest document, or as a JSON envelope built alongside it, and hands location
 * receipts to createBodyLocation for a RegisterLocationRequest instead. The two private mappers
 * translate receipt type codes in opposite directions. s2d turns unreadable numbers into NaN,
 * which the writer treats as an absent payment. Each call creates its own parser or serializer, so
 * the class keeps no state between calls.
 */
package cz.calnora.eet.babisjevul;

import cz.calnora.XmlSerializer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import sk.meldelor.ekasa.datamessages.MessageCreator;
import sk.meldelor.ekasa.datamessages.MessageUtils;

public class Pohoda {

  /**
   * Walks the document event by event and acts only on start tags, so text and end tags are
   * ignored. Because the parser is namespace-aware, tags are matched by local name, so a prefixed
   * tag such as ekasa:ReceiptData is seen as ReceiptData. Attributes are looked up with an empty
   * namespace.
   */
  public void setReceiptByPohodaXml(Receipt receipt, String pohodaXmlData) throws XmlPullParserException, IOException {
    XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
    pullParserFactory.setNamespaceAware(true);
    XmlPullParser parser = pullParserFactory.newPullParser();

    // Replacing the list here drops any items already on the receipt, so each Item tag below
    // appends to a fresh list; other receipt fields keep their values unless a ReceiptData tag
    // sets them.
    receipt.setItems(new ArrayList<Item>());

    parser.setInput(new StringReader(pohodaXmlData));

    int eventType = parser.getEventType();

    while (eventType != XmlPullParser.END_DOCUMENT) {
      switch (eventType) {
        case XmlPullParser.START_TAG:
          String tagName = parser.getName();
          switch (tagName) {
            // Every numeric attribute goes through s2d, so a missing or malformed value becomes
            // NaN instead of failing the parse; if several ReceiptData tags appear, each one sets
            // the fields again in document order.
            case "ReceiptData":
              receipt.setNumber(parser.getAttributeValue("", "ReceiptNumber"));
              receipt.setInvoiceNumber(parser.getAttributeValue("", "InvoiceNumber"));
              receipt.setParagonNumber(parser.getAttributeValue("", "ParagonNumber"));
              receipt.setName(parser.getAttributeValue("", "ReceiptName"));
              receipt.setType(pohodaToReceipType(parser.getAttributeValue("", "ReceiptType")));
              receipt.setReducedVatAmount(s2d(parser.getAttributeValue("", "ReducedVatAmount")));
              receipt.setReducedVatAmount2(s2d(parser.getAttributeValue("", "ReducedVatAmount2")));
              receipt.setTaxBaseBasic(s2d(parser.getAttributeValue("", "TaxBaseBasic")));
              receipt.setTaxBaseReduced(s2d(parser.getAttributeValue("", "TaxBaseReduced")));
              receipt.setTaxBaseReduced2(s2d(parser.getAttributeValue("", "TaxBaseReduced2")));
              receipt.setTaxFreeAmount(s2d(parser.getAttributeValue("", "TaxFreeAmount")));
              receipt.setSum(s2d(parser.getAttributeValue("", "Amount")));
              receipt.setBasicVatAmount(s2d(parser.getAttributeValue("", "BasicVatAmount")));
              receipt.setCustomerId(parser.getAttributeValue("", "CustomerId"));
              receipt.setCustomerIdType(parser.getAttributeValue("", "CustomerIdType"));
              receipt.setDic(parser.getAttributeValue("", "Dic"));
              receipt.setIcDph(parser.getAttributeValue("", "IcDph"));
              receipt.setIco(parser.getAttributeValue("", "Ico"));
              // Only the exact text true sets the flag; a missing attribute or the text True gives
              // false.
              receipt.setHidden("true".equals(parser.getAttributeValue("", "Hidden")));
              break;
            // Each Item tag adds one entry in document order; UnitPrice and Quantity land in price
            // and amount, which the writer multiplies back into Price.
            case "Item":
              Item item = new Item();
              item.code = parser.getAttributeValue("", "Code");
              item.linkPlu = parser.getAttributeValue("", "LinkPlu");
              item.itemType = parser.getAttributeValue("", "ItemType");
              item.name = parser.getAttributeValue("", "Name");
              item.price = s2d(parser.getAttributeValue("", "UnitPrice"));
              item.amount = s2d(parser.getAttributeValue("", "Quantity"));
              item.vat = s2d(parser.getAttributeValue("", "VatRate"));
              item.referenceReceiptId = parser.getAttributeValue("", "ReferenceReceiptId");
              item.color = parser.getAttributeValue("", "Color");
              receipt.getItems().add(item);
              break;
            // PaymentType codes map to the paidBy slots the writer reads back: KA to 1, ST to 2,
            // QR to 4, and any other code, including the HO the writer emits for slot 0, to 0.
            // Amounts are passed to the setter one tag at a time and are not summed here.
            case "Payment":
              double amount = s2d(parser.getAttributeValue("", "Amount"));
              switch (parser.getAttributeValue("", "PaymentType")) {
                case "ST":
                  receipt.setPaidBy2(amount);
                  break;
                case "QR":
                  receipt.setPaidBy4(amount);
                  break;
                case "KA":
                  receipt.setPaidBy1(amount);
                  break;
                default:
                  receipt.setPaidBy0(amount);
              }
              break;
            default: {

            }
          }
          break;
      }
      // Advancing after the switch covers every event type, including the start-of-document state
      // the loop begins in.
      eventType = parser.next();
    }
  }

  /**
   * Any parse failure, including a null argument from a missing attribute, yields NaN; for example
   * "12,50" gives NaN because parseDouble expects a dot as the decimal separator.
   */
  private double s2d(String string) {
    try {
      return Double.parseDouble(string);
    } catch (Exception e) {
      return Double.NaN;
    }
  }

  /**
   * Builds the request in one pass. XML is written to pohodaWriter, while fresh JSON objects are
   * handed to the serializer and linked into dataEnvelope's Items and Payments arrays. jsonFormat
   * only picks which of the two results is returned. When includeVat is false, every VAT amount
   * and tax base is passed as null and each item's VatRate is 0, but Amount and TaxFreeAmount are
   * still written. When storno is true, V and O quantities are negated and each item's Category is
   * added.
   */
  public String createPohodaData(Receipt receipt, String registracniKlic, boolean includeVat, boolean storno, boolean jsonFormat) throws Exception {
    // Location receipts take a separate document with its own namespace and header, and ignore
    // includeVat, storno and jsonFormat.
    if (receipt.getType() == EetDb.RECEIPT_TYPE_LOCATION) {
      return createBodyLocation(receipt, registracniKlic);
    }
    XmlSerializer xmlSerializer = new XmlSerializer();
    StringWriter pohodaWriter = new StringWriter();
    xmlSerializer.setOutput(pohodaWriter);
    xmlSerializer.isEmtpyAttributeAllowed = false;

    xmlSerializer.startTag("ekasa:RegisterReceiptRequest");
    xmlSerializer.attribute("xmlns:ekasa", "http://www.meldelor.sk/schema/version_2/ekasa.xsd");

    xmlSerializer.startTag("ekasa:Header");
    xmlSerializer.attribute("ExpectResponse", "true");
    xmlSerializer.attribute("SwId", MessageCreator.createSwid());
    // A fresh random Uuid is drawn per call, so two requests built for the same receipt differ in
    // their header.
    xmlSerializer.attribute("Uuid", UUID.randomUUID().toString());
    xmlSerializer.attribute("Version", "1.0");
    xmlSerializer.endTag("ekasa:Header");

    JSONObject dataEnvelope = new JSONObject();
    // The envelope is the serializer's JSON target while the ReceiptData attributes are written,
    // and stays so until the first item or payment swaps in its own object.
    xmlSerializer.setJsonObject(dataEnvelope);

    xmlSerializer.startTag("ekasa:ReceiptData");
    xmlSerializer.attribute("Amount", DataHelper.formatNumber(receipt.getSum(), 2));
    {
      xmlSerializer.attribute("BasicVatAmount", includeVat ? DataHelper.formatNumber(receipt.getBasicVatAmount(), 2) : null);
    }
    xmlSerializer.attribute("CashRegisterCode", registracniKlic);
    // A datetime of 0 means unset and is passed as null instead of being formatted; IssueDate
    // below follows the same rule.
    xmlSerializer.attribute("CreateDate", receipt.getDatetime() == 0 ? null : MessageUtils.getDatetimeAsNormalizedString(receipt.getDatetime()));
    xmlSerializer.attribute("CustomerId", receipt.getCustomerId());
    xmlSerializer.attribute("CustomerIdType", receipt.getCustomerIdType());
    {
      // For one fixed device id, the cash register code is sent as Dic in place of the receipt's
      // own value.
      xmlSerializer.attribute("Dic", "88812345678900001".equals(receipt.getDeviceId()) ? registracniKlic : receipt.getDic());
    }
    xmlSerializer.attribute("IcDph", receipt.getIcDph());
    xmlSerializer.attribute("Ico", receipt.getIco());
    xmlSerializer.attribute("InvoiceNumber", receipt.getInvoiceNumber());
    xmlSerializer.attribute("IssueDate", receipt.getIssueDate() == 0 ? null : MessageUtils.getDatetimeAsNormalizedString(receipt.getIssueDate()));
    xmlSerializer.attribute("ParagonNumber", receipt.getParagonNumber());
    xmlSerializer.attribute("ReceiptName", receipt.getName());
    xmlSerializer.attribute("ReceiptNumber", receipt.getNumber());
    // Any type outside the four mapped numbers goes out as PD.
    xmlSerializer.attribute("ReceiptType", receiptToPohodaType(receipt.getType()));
    xmlSerializer.attribute("ReducedVatAmount", includeVat ? DataHelper.formatNumber(receipt.getReducedVatAmount(), 2) : null);
    xmlSerializer.attribute("ReducedVatAmount2", includeVat ? DataHelper.formatNumber(receipt.getReducedVatAmount2(), 2) : null);
    xmlSerializer.attribute("ReferenceReceiptId", receipt.getStornoNumber());
    xmlSerializer.attribute("StoreId", receipt.getStoreId());
    xmlSerializer.attribute("TaxBaseBasic", includeVat ? DataHelper.formatNumber(receipt.getTaxBaseBasic(), 2) : null);
    xmlSerializer.attribute("TaxBaseReduced", includeVat ? DataHelper.formatNumber(receipt.getTaxBaseReduced(), 2) : null);
    xmlSerializer.attribute("TaxBaseReduced2", includeVat ? DataHelper.formatNumber(receipt.getTaxBaseReduced2(), 2) : null);
    // Unlike the VAT amounts and tax bases, TaxFreeAmount is written whether or not includeVat is
    // set.
    xmlSerializer.attribute("TaxFreeAmount", DataHelper.formatNumber(receipt.getTaxFreeAmount(), 2));
    xmlSerializer.attribute("ReceiptId", receipt.getReceiptId());
    xmlSerializer.attribute("Comment", receipt.getComment());
    xmlSerializer.attribute("Hidden", receipt.isHidden() ? "true" : "false");

    //Items
    if (receipt.getType() == EetDb.RECEIPT_TYPE_NORMAL || receipt.getType() == EetDb.RECEIPT_TYPE_INVALID || receipt.getType() == EetDb.RECEIPT_TYPE_PLU_STATEMENT) {
      JSONArray itemsJsonArray = new JSONArray();
      dataEnvelope.put("Items", itemsJsonArray);
      JSONObject itemJson;
      xmlSerializer.startTag("ekasa:Items");

      for (Item item : receipt.getItems()) {
        itemJson = new JSONObject();
        itemsJsonArray.put(itemJson);
        xmlSerializer.setJsonObject(itemJson);
        String itemType = EkasaUtils.determineItemType(item);
        // The sign is chosen from the determined type before the package rename below; for
        // example, a storno V item with amount 2 is written as Quantity -2, while a K item keeps
        // its positive amount.
        double storno_amount = storno && ("V".equals(itemType) || "O".equals(itemType)) ? -item.amount : item.amount;

        // Package wares of type K are sent as PO; Posexpert sets category to PACKAGE when a ware's
        // CategoryPackage is OBAL or PACKAGE.
        if ("K".equals(itemType) && "PACKAGE".equals(item.category)) {
          itemType = "PO";
        }

        xmlSerializer.startTag("ekasa:Item");
        xmlSerializer.attribute("ItemType", itemType);
        xmlSerializer.attribute("Name", item.name);
        xmlSerializer.attribute("Comment", item.comment);
        // Price is built from the unsigned amount, so for a negated storno line with unit price
        // 12.5 and amount 2, Quantity carries the minus sign while Price comes from 12.5 × 2.
        xmlSerializer.attribute("Price", DataHelper.formatNumber(DataHelper.multiply(item.price, item.amount, 2), 2));
        xmlSerializer.attribute("UnitPrice", DataHelper.formatNumber(item.price, 2));
        xmlSerializer.attribute("Quantity", DataHelper.formatNumber(storno_amount, 3));
        // Every item repeats the receipt's storno number as its reference.
        xmlSerializer.attribute("ReferenceReceiptId", receipt.getStornoNumber());
        // Without includeVat, each line reports a 0 rate instead of omitting the attribute.
        xmlSerializer.attribute("VatRate", DataHelper.formatNumber(includeVat ? item.vat : 0d, 2));
        xmlSerializer.attribute("Code", item.code);
        xmlSerializer.attribute("Color", item.color);
        xmlSerializer.attribute("payVAT", "true");

        if (storno) {
          // Category is added only for storno requests.
          xmlSerializer.attribute("Category", item.category);
        }

        xmlSerializer.endTag("ekasa:Item");
      }

      xmlSerializer.endTag("ekasa:Items");
    }

    // The four paidBy slots are emitted in the fixed order HO, KA, ST, QR. A slot that is NaN, as
    // s2d yields for unreadable amounts, or exactly zero is skipped. A receipt with no usable
    // payment therefore gets an empty Payments element and an empty JSON array.
    JSONArray paymentsJsonArray = new JSONArray();
    dataEnvelope.put("Payments", paymentsJsonArray);
    JSONObject paymentJson;
    xmlSerializer.startTag("ekasa:Payments");
    if (!Double.isNaN(receipt.getPaidBy0()) && 0 != receipt.getPaidBy0()) {
      paymentJson = new JSONObject();
      paymentsJsonArray.put(paymentJson);
      xmlSerializer.setJsonObject(paymentJson);
      xmlSerializer.startTag("ekasa:Payment");
      xmlSerializer.attribute("Amount", DataHelper.formatNumber(receipt.getPaidBy0(), 2));
      xmlSerializer.attribute("PaymentType", "HO");
      xmlSerializer.endTag("ekasa:Payment");
    }
    if (!Double.isNaN(receipt.getPaidBy1()) && 0 != receipt.getPaidBy1()) {
      paymentJson = new JSONObject();
      paymentsJsonArray.put(paymentJson);
      xmlSerializer.setJsonObject(paymentJson);
      xmlSerializer.startTag("ekasa:Payment");
      xmlSerializer.attribute("Amount", DataHelper.formatNumber(receipt.getPaidBy1(), 2));
      xmlSerializer.attribute("PaymentType", "KA");
      xmlSerializer.endTag("ekasa:Payment");
    }
    if (!Double.isNaN(receipt.getPaidBy2()) && 0 != receipt.getPaidBy2()) {
      paymentJson = new JSONObject();
      paymentsJsonArray.put(paymentJson);
      xmlSerializer.setJsonObject(paymentJson);
      xmlSerializer.startTag("ekasa:Payment");
      xmlSerializer.attribute("Amount", DataHelper.formatNumber(receipt.getPaidBy2(), 2));
      xmlSerializer.attribute("PaymentType", "ST");
      xmlSerializer.endTag("ekasa:Payment");
    }
    if (!Double.isNaN(receipt.getPaidBy4()) && 0 != receipt.getPaidBy4()) {
      paymentJson = new JSONObject();
      paymentsJsonArray.put(paymentJson);
      xmlSerializer.setJsonObject(paymentJson);
      xmlSerializer.startTag("ekasa:Payment");
      xmlSerializer.attribute("Amount", DataHelper.formatNumber(receipt.getPaidBy4(), 2));
      xmlSerializer.attribute("PaymentType", "QR");
      xmlSerializer.endTag("ekasa:Payment");
    }
    xmlSerializer.endTag("ekasa:Payments");

    xmlSerializer.endTag("ekasa:ReceiptData");
    xmlSerializer.endTag("ekasa:RegisterReceiptRequest");
    xmlSerializer.flush();

    // Both outputs are built on every call; only the returned value differs.
    if (jsonFormat) {
      return dataEnvelope.toString();
    } else {
      return pohodaWriter.toString();
    }
  }

  /**
   * Writes a RegisterLocationRequest whose Location holds at most one child, chosen by priority: a
   * physical address when municipality is present, otherwise GPS when axisX is present, otherwise
   * the free text in locationOther. With none of these, the Location element stays empty. All
   * values come from the receipt's location JSON string. StreetName and AxisY are passed as found,
   * even when they are null.
   */
  private String createBodyLocation(Receipt receipt, String registracniKlic) throws Exception {
    XmlSerializer xmlSerializer = new XmlSerializer();
    StringWriter writer = new StringWriter();
    xmlSerializer.setOutput(writer);

    xmlSerializer.startTag("ekasa:RegisterLocationRequest");
    xmlSerializer.attribute("xmlns:ekasa", "http://financnasprava.sk/ekasa/schema/v2");

    xmlSerializer.startTag("ekasa:Header");
    xmlSerializer.attribute("RequestDate", receipt.getDatetime() == 0 ? null : MessageUtils.getDatetimeAsNormalizedString(receipt.getDatetime()));
    xmlSerializer.attribute("SendingCount", String.valueOf(receipt.getSendingCount()));
    xmlSerializer.attribute("SwId", MessageCreator.createSwid());
    xmlSerializer.attribute("Uuid", UUID.randomUUID().toString());
    xmlSerializer.endTag("ekasa:Header");

    xmlSerializer.startTag("ekasa:LocationData");
    xmlSerializer.attribute("CashRegisterCode", registracniKlic);
    xmlSerializer.attribute("CreateDate", receipt.getDatetime() == 0 ? null : MessageUtils.getDatetimeAsNormalizedString(receipt.getDatetime()));
    xmlSerializer.attribute("Dic", receipt.getDic());

    xmlSerializer.startTag("ekasa:Location");
    String municipality = EkasaUtils.getValueFromJsonString(receipt.getLocation(), "municipality");
    String streetName = EkasaUtils.getValueFromJsonString(receipt.getLocation(), "streetName");
    String axisX = EkasaUtils.getValueFromJsonString(receipt.getLocation(), "axisX");
    String axisY = EkasaUtils.getValueFromJsonString(receipt.getLocation(), "axisY");
    String other = EkasaUtils.getValueFromJsonString(receipt.getLocation(), "locationOther");
    if (municipality != null) {
      xmlSerializer.startTag("ekasa:PhysicalAddress");
      xmlSerializer.attribute("Municipality", municipality);
      xmlSerializer.attribute("StreetName", streetName);
      xmlSerializer.endTag("ekasa:PhysicalAddress");
    } else if (axisX != null) {
      xmlSerializer.startTag("ekasa:Gps");
      xmlSerializer.attribute("AxisX", axisX);
      xmlSerializer.attribute("AxisY", axisY);
      xmlSerializer.endTag("ekasa:Gps");
    } else if (other != null) {
      xmlSerializer.startTag("ekasa:Other");
      xmlSerializer.text(other);
      xmlSerializer.endTag("ekasa:Other");
    }
    xmlSerializer.endTag("ekasa:Location");

    xmlSerializer.endTag("ekasa:LocationData");
    xmlSerializer.endTag("ekasa:RegisterLocationRequest");
    xmlSerializer.flush();

    return writer.toString();
  }

  /**
   * Maps the four known type codes to internal type numbers and anything else to 0.
   * receiptToPohodaType is the inverse for those codes, so type 0 is written as PD and reads back
   * as 0.
   */
  private int pohodaToReceipType(String pohodaType) {
    switch (pohodaType) {
      case "ND":
        return 18;
      case "UF":
        return 19;
      case "VK":
        return 16;
      case "VY":
        return 17;
      default:
        return 0;
    }
  }

  /**
   * Inverse of pohodaToReceipType for the four mapped numbers; every other receipt type is written
   * as PD and so reads back as 0.
   */
  private static String receiptToPohodaType(int receiptType) {
    switch (receiptType) {
      case 18:
        return "ND";
      case 19:
        return "UF";
      case 16:
        return "VK";
      case 17:
        return "VY";
      default:
        return "PD";
    }
  }

}
