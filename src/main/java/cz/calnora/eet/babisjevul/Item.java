package cz.calnora.eet.babisjevul;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

import cz.calnora.EetUtil;

/**
 * One record of the items table: a receipt line (type 0), a ware (type 1) or a category (type 2).
 * A receipt line belongs to its receipt by parentId, a ware to its category by parentId = the
 * category's itemId. The JSON form uses the column names of the items table.
 */
public class Item {

  public long id;
  public int type;
  public long parentId;
  public long itemId;
  public long categoryId;
  /**
   * These text fields start empty rather than null. The fields declared without a value start
   * null.
   */
  public String code = "";
  public String linkPlu = "";
  public String name = "";
  public double price;
  public double price_excl_tax;
  public double price_eur;
  public double price_eur_excl_tax;
  public double amount;
  public double vat;
  public boolean isSpecialTaxMode;
  public String color;
  public String note = "";
  public String comment = "";
  public String category;
  public String unit;
  public String unitAmount;
  public String itemType;
  public String referenceReceiptId;
  public String specialRegulation;
  public String sellerIdType;
  public String sellerId;
  public String voucherNumber;

  // Working values of the screens, not stored: selection, the items screen's check mark,
  // percentage of a surcharge or discount line, a saved VAT or price.
  public boolean isSelected;
  public boolean isChecked;
  public double percent;
  public double savedValue;

  public Item() {
  }

  public Item(String name, double amount, double price, double vat) {
    this.name = name;
    this.amount = amount;
    this.price = price;
    this.vat = vat;
  }

  public Item(int type, long parentId, long itemId, String name, double price, double vat, String color) {
    this.type = type;
    this.parentId = parentId;
    this.itemId = itemId;
    this.name = name;
    this.price = price;
    this.vat = vat;
    this.color = color;
  }

  /**
   * Copies every field, including the working values of the screens.
   */
  public Item(Item item) {
    id = item.id;
    type = item.type;
    parentId = item.parentId;
    itemId = item.itemId;
    categoryId = item.categoryId;
    code = item.code;
    linkPlu = item.linkPlu;
    name = item.name;
    price = item.price;
    price_excl_tax = item.price_excl_tax;
    price_eur = item.price_eur;
    price_eur_excl_tax = item.price_eur_excl_tax;
    amount = item.amount;
    vat = item.vat;
    isSpecialTaxMode = item.isSpecialTaxMode;
    color = item.color;
    note = item.note;
    comment = item.comment;
    category = item.category;
    unit = item.unit;
    unitAmount = item.unitAmount;
    itemType = item.itemType;
    referenceReceiptId = item.referenceReceiptId;
    specialRegulation = item.specialRegulation;
    sellerIdType = item.sellerIdType;
    sellerId = item.sellerId;
    voucherNumber = item.voucherNumber;
    isSelected = item.isSelected;
    isChecked = item.isChecked;
    percent = item.percent;
    savedValue = item.savedValue;
  }

  /**
   * Reads the form written by getItemtAsJsonObject. A missing key keeps the default of a new
   * Item (JSONObject.put leaves out null strings).
   */
  public Item(JSONObject jitem) {
    // Each opt call falls back to the field's current value, so a missing key leaves the value a
    // new Item starts with.
    id = jitem.optLong("id", id);
    type = jitem.optInt("type", type);
    parentId = jitem.optLong("parent_id", parentId);
    itemId = jitem.optLong("item_id", itemId);
    categoryId = jitem.optLong("category_id", categoryId);
    code = jitem.optString("code", code);
    // "linkPlu" is the one camel-case key, and it must match the key written by
    // getItemtAsJsonObject.
    linkPlu = jitem.optString("linkPlu", linkPlu);
    name = jitem.optString("name", name);
    price = jitem.optDouble("price", price);
    price_excl_tax = jitem.optDouble("price_excl_tax", price_excl_tax);
    price_eur = jitem.optDouble("price_eur", price_eur);
    price_eur_excl_tax = jitem.optDouble("price_eur_excl_tax", price_eur_excl_tax);
    amount = jitem.optDouble("amount", amount);
    vat = jitem.optDouble("vat", vat);
    isSpecialTaxMode = jitem.optBoolean("is_special_tax_mode", isSpecialTaxMode);
    color = jitem.optString("color", color);
    note = jitem.optString("note", note);
    comment = jitem.optString("comment", comment);
    category = jitem.optString("category", category);
    unit = jitem.optString("unit", unit);
    unitAmount = jitem.optString("unit_amount", unitAmount);
    itemType = jitem.optString("item_type", itemType);
    referenceReceiptId = jitem.optString("reference_receipt_id", referenceReceiptId);
    specialRegulation = jitem.optString("special_regulation", specialRegulation);
    sellerIdType = jitem.optString("seller_id_type", sellerIdType);
    sellerId = jitem.optString("seller_id", sellerId);
    voucherNumber = jitem.optString("voucher_number", voucherNumber);
  }

  /**
   * The keys here must stay identical to those read by the JSONObject constructor. The working
   * values (isSelected, isChecked, percent, savedValue) are not written, so a round trip resets
   * them.
   */
  public JSONObject getItemtAsJsonObject() {
    JSONObject jitem = new JSONObject();
    try {
      jitem.put("id", id);
      jitem.put("type", type);
      jitem.put("parent_id", parentId);
      jitem.put("item_id", itemId);
      jitem.put("category_id", categoryId);
      jitem.put("code", code);
      jitem.put("linkPlu", linkPlu);
      jitem.put("name", name);
      jitem.put("price", price);
      jitem.put("price_excl_tax", price_excl_tax);
      jitem.put("price_eur", price_eur);
      jitem.put("price_eur_excl_tax", price_eur_excl_tax);
      jitem.put("amount", amount);
      jitem.put("vat", vat);
      jitem.put("is_special_tax_mode", isSpecialTaxMode);
      jitem.put("color", color);
      jitem.put("note", note);
      jitem.put("comment", comment);
      jitem.put("category", category);
      jitem.put("unit", unit);
      jitem.put("unit_amount", unitAmount);
      jitem.put("item_type", itemType);
      jitem.put("reference_receipt_id", referenceReceiptId);
      jitem.put("special_regulation", specialRegulation);
      jitem.put("seller_id_type", sellerIdType);
      jitem.put("seller_id", sellerId);
      jitem.put("voucher_number", voucherNumber);
    } catch (JSONException e) {
      // only thrown for NaN or infinite numbers, which are then left out
    }
    return jitem;
  }

  /**
   * Brings the two prices of a ware in line before one of them is shown or edited.
   */
  public void checkPrices(boolean exclTax) {
    computeTax(exclTax);
  }

  /**
   * Recomputes the dependent price from the leading one: the one the tax mode edits
   * (price_excl_tax when prices exclude tax, else price). A price excluding tax that was never
   * set (0) beside a price does not lead, e.g. a ware saved in the other mode or a line built
   * from a price only.
   */
  public void computeTax(boolean exclTax) {
    // Take exclTax with price_excl_tax 0 and price 121: the price leads, and price_excl_tax is
    // recomputed from it. When both are 0, price is computed from the 0 excluding tax. Without
    // exclTax, price always leads.
    if (exclTax && (price_excl_tax != 0 || price == 0)) {
      price = EetUtil.calculatePriceWithTax(price_excl_tax, vat);
    } else {
      price_excl_tax = EetUtil.calculatePriceWithoutTax(price, vat);
    }
  }

  /**
   * The color as ARGB. Unset or unknown colors (and the "Printed..." marks of receipt lines) give
   * blue grey, the last of the editor's colors.
   */
  public int getItemColorAsInt() {
    try {
      // Any parse failure, whether from an unset color or an unknown string, falls back to blue
      // grey.
      return Color.parseColor(color);
    } catch (Exception e) {
      return Color.parseColor(Configuration.BLUE_GREY);
    }
  }
}
