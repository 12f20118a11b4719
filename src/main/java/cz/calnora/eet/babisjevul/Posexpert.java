/*
 * Turns a JSON array of ware and category records into one flat list of Item objects, with
 * categories as type 2 and wares as type 1. A ware whose category record has not appeared yet gets
 * a category built from its own fields, colored from a rotating palette. A final pass rejects any
 * positive parent id that still has no category.
 */
package cz.calnora.eet.babisjevul;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Posexpert {
  /**
   * Fallback colors for built categories, handed out in turn and wrapping. The index advances even
   * when the record supplies its own color, so the ninth built category draws the first color
   * again.
   */
  private static final String[] CATEGORY_COLORS = new String[] { "#f44336", "#4CAF50", "#2196F3", "#9C27B0", "#607D8B", "#795548", "#00BCD4", "#009688" };

  /**
   * Records are processed in array order. A category record that follows a ware which already
   * built that category is still appended to the result, while the map keeps the category built
   * first.
   */
  List<Item> getWaresByJson(String jsonAsString, boolean controlItemNo) throws JSONException {
    List<Item> result = new ArrayList<>();
    JSONArray jsonArray = new JSONArray(jsonAsString);
    JSONObject jsonObject;
    Map<Long, Item> categoryById = new HashMap<>();
    Item pItem;
    Item item;
    JSONArray pricesJsonArray;
    JSONObject priceJsonObject;
    String colorDefault;
    int colorIx = 0;

    for (int i = 0; i < jsonArray.length(); i++) {
      jsonObject = jsonArray.getJSONObject(i);
      pricesJsonArray = jsonObject.optJSONArray("Prices");
      // Only the first price entry is used; an empty Prices array makes getJSONObject throw.
      priceJsonObject = pricesJsonArray != null ? pricesJsonArray.getJSONObject(0) : null;
      item = new Item();
      //V případě, že přijde Json objekt s polem Price znamená to, že jde o zboží - v opačném případě to bude kategorie
      if (priceJsonObject != null) {
        item.type = 1;
        item.itemId = jsonObject.optLong("pkID");
        item.parentId = jsonObject.optLong("CategoryID");
        item.name = jsonObject.getString("Name");
        item.code = jsonObject.getString("ItemNo");
        // The literal text null is treated as an empty code; linkPlu below gets the same
        // treatment.
        if ("null".equals(item.code)) item.code = "";
        item.linkPlu = jsonObject.optString("ItemNoLink");
        if ("null".equals(item.linkPlu)) item.linkPlu = "";
        item.amount = jsonObject.optDouble("Quantity");
        item.color = jsonObject.optString("Color");
        item.price = priceJsonObject.getDouble("SalePriceWithVat");
        item.vat = priceJsonObject.optDouble("VatRate");
        String categoryPackage = jsonObject.optString("CategoryPackage");
        boolean isPackage = "OBAL".equalsIgnoreCase(categoryPackage) || "PACKAGE".equals(categoryPackage);
        item.category = isPackage ? "PACKAGE" : "ITEM";

        // With controlItemNo set, a single ware without a code aborts the whole import.
        if (controlItemNo && item.code.isEmpty()) {
          throw new JSONException("Value of field 'ItemNo' is empty.");
        }
      } else {
        item.type = 2;
        item.itemId = jsonObject.getLong("CategoryID");
        item.name = jsonObject.getString("Category");
        item.color = jsonObject.getString("CategoryColor");
        item.parentId = jsonObject.optLong("CategoryParentID");

        // The first record for a category id is kept in the map; later records with the same id
        // are still added to the result.
        if (categoryById.get(item.itemId) == null) {
          categoryById.put(item.itemId, item);
        }
      }

      if (item.name.isEmpty()) {
        throw new JSONException("Value of field 'Name' is empty.");
      }

      if (item.type == 1 && categoryById.get(item.parentId) == null) {
        String categoryName = jsonObject.optString("Category");

        if (categoryName.isEmpty()) {
          // Without a category name, the ware is moved to the top level with parent 0, which the
          // final check accepts.
          item.parentId = 0L;
        } else {
          colorDefault = CATEGORY_COLORS[colorIx];

          if (++colorIx == CATEGORY_COLORS.length) {
            colorIx = 0;
          }

          String categoryColor = jsonObject.optString("CategoryColor");

          // Category derived from the ware's own fields
          pItem = new Item(2, jsonObject.optLong("CategoryParentID"), item.parentId, categoryName, 0.0, 0.0,
              categoryColor.isEmpty() ? colorDefault : categoryColor);
          result.add(pItem);
          categoryById.put(item.parentId, pItem);
        }
      }

      // A ware without its own color inherits its category's color, whether that category was read
      // or built.
      if (item.color.isEmpty() && categoryById.get(item.parentId) != null) {
        item.color = categoryById.get(item.parentId).color;
      }

      result.add(item);
    }

    // Only positive parent ids are checked, so top-level entries with parent 0 pass, while a
    // category pointing to a parent that was never listed fails here.
    for (Item checkedItem : result) {
      if (checkedItem.parentId > 0 && categoryById.get(checkedItem.parentId) == null) {
        throw new JSONException((checkedItem.type == 1 ? "Ware" : "Category") + " \"" + checkedItem.name + "\" uses unknown CategoryParentId " + checkedItem.parentId + ".");
      }
    }

    return result;
  }
}
