/*
 * Drives two RecyclerViews of an ItemsActivity: a horizontal strip of categories and a grid of
 * wares. loadData must run first; it reads type 2 and type 1 items from EetDb, sorts them and
 * normalises ware prices. showItemsByCategory then clears and refills the categories and wares
 * lists that were handed to the adapters at construction, and notifies both adapters.
 * onClickWareButton either adds a ware to the activity's receipt, following linked codes, or
 * navigates into a category. Scroll listeners show or hide arrow images according to which items
 * are fully visible.
 */
package cz.calnora.eet.babisjevul;

import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.calnora.EetUtil;
import cz.calnora.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WareButtons {
    private final ItemsActivity activity;
    private final RecyclerView recyclerViewCategories;
    private final RecyclerView recyclerViewWares;

    /**
     * Displayed subsets, refilled in place; the adapters were given these same list objects.
     */
    private final List<Item> categories = new ArrayList<>();
    private final List<Item> wares = new ArrayList<>();
    /**
     * Full lists filled by loadData; they stay null until it runs.
     */
    private List<Item> categoryItems;
    private List<Item> wareItems;
    private final Item rootCategory;

    public WareButtons(final ItemsActivity activity, View.OnClickListener clickListener) {
        this.activity = activity;

        int wareNumColumns = Configuration.getWareNumColumns(activity);
        int wareNumRows = Configuration.getWareNumRows(activity);

        //categories
        recyclerViewCategories = activity.findViewById(R.id.recyclerView_categories);
        // One span with horizontal orientation lays the categories out as a single scrollable row.
        final GridLayoutManager managerCategories = new GridLayoutManager(activity, 1, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewCategories.setLayoutManager(managerCategories);
        recyclerViewCategories.setAdapter(new AdapterWares(categories, clickListener, wareNumColumns));
        final ImageView left = activity.findViewById(R.id.imageView_left);
        final ImageView right = activity.findViewById(R.id.imageView_right);
        recyclerViewCategories.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // An arrow hides once the first or last item is fully visible; with 5 categories
                // and position 4 fully shown, the right arrow hides.
                int first = managerCategories.findFirstCompletelyVisibleItemPosition();
                int last = managerCategories.findLastCompletelyVisibleItemPosition();
                left.setVisibility(first == 0 ? View.GONE : View.VISIBLE);
                right.setVisibility(last == categories.size()-1 ? View.GONE : View.VISIBLE);
            }
        });

        //wares
        recyclerViewWares = activity.findViewById(R.id.recyclerView_ware);
        final GridLayoutManager managerWares = new GridLayoutManager(activity, wareNumColumns);
        recyclerViewWares.setLayoutManager(managerWares);
        recyclerViewWares.setAdapter(new AdapterWares(wares, clickListener, wareNumColumns));
        final ImageView up = activity.findViewById(R.id.imageView_up);
        final ImageView down = activity.findViewById(R.id.imageView_down);
        recyclerViewWares.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int first = managerWares.findFirstCompletelyVisibleItemPosition();
                int last = managerWares.findLastCompletelyVisibleItemPosition();
                up.setVisibility(first == 0 ? View.GONE : View.VISIBLE);
                down.setVisibility(last == wares.size()-1 ? View.GONE : View.VISIBLE);
            }
        });

        //fix height for wares recyclerView by configuration
        ViewGroup.LayoutParams layoutParams = recyclerViewWares.getLayoutParams();
        // Applies only when the layout declares a fixed positive height; each row is made as tall
        // as one column is wide.
        if (layoutParams.height > 0 && wareNumRows > 0) {
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            int screenWidthDp = activity.getResources().getConfiguration().screenWidthDp;
            int widthPixels = (int)(screenWidthDp * displayMetrics.density);
            // E.g. 360 dp at density 2 gives 720 px; with 4 columns and 3 rows, 720 / 4 * 3 = 540
            // px. The division is integral and comes first.
            int heightPixels = widthPixels / wareNumColumns * wareNumRows;
            layoutParams.height = heightPixels;
        }

        // Synthetic entry prepended by fillCategories; its name is set there on each fill.
        rootCategory = new Item(2, 0, 0, "", 0, 0, "#607D8B");
    }

    public boolean loadData() {
        boolean result = true;
        try {
            // Type 2 rows are treated as categories and type 1 as wares throughout this class.
            categoryItems = new EetDb().getItemsByType(activity, 2);
            wareItems = new EetDb().getItemsByType(activity, 1);
            sortItems(categoryItems, Configuration.getWareCategoriesSortOrder(activity));
            sortItems(wareItems, Configuration.getWareItemsSortOrder(activity));
            for (Item wareItem : wareItems)
                wareItem.price = DataHelper.round(wareItem.price, 2);
            // categoryId is copied from parentId, which is also what fillWares filters on.
            for (Item wareItem : wareItems)
                wareItem.categoryId = wareItem.parentId;
        } catch (Exception e) {
            // On failure both lists are empty rather than null, so later calls still work and show
            // nothing.
            categoryItems = new ArrayList<>();
            wareItems = new ArrayList<>();
            Utils.showDialogOK(activity, "Chyba databáze", "Nelze přistupovat k seznamu zboží a účtenek. Je možné, že se jedná o poruchu zařízení.\n\n" + e.getMessage());
            result = false;
        }
        // The category strip is hidden when there are no categories.
        recyclerViewCategories.setVisibility(categoryItems.size() == 0 ? View.GONE : View.VISIBLE);
        return result;
    }

    public void onClickWareButton(Item item, Button btn) {
        if (item.type == 1) {
            // Inserts the ware, then follows its linkPlu to another ware by code and inserts that
            // too. The chain ends on an empty or self-referencing linkPlu, or on a null lookup.
            // Each inserted item has its type set to 0 first. E.g. A with linkPlu B, and B with
            // none: A then B are inserted.
            do {
                item.type = 0;
                insertItemToGui(item, Configuration.isMergeItems(activity));
                if (item.linkPlu == null || item.linkPlu.isEmpty() || item.linkPlu.equals(item.code))
                    break;
                // Linked wares are looked up only when premium is allowed; otherwise the chain
                // stops after the first item.
                item = DataHelper.isPremiumAllowed(activity) ? new EetDb().getWareItemByCode(activity, item.linkPlu) : null;
            } while (item != null);

            // The sum is shown once, after the whole chain is inserted.
            activity.showSum(btn);
        } else {
            // Anything not of type 1 is treated as a category and opened by its itemId.
            showItemsByCategory(item.itemId);
        }
    }

    public void insertItemToGui(Item item, boolean mergeItems) {
        // Nothing is inserted while the day is not open.
        if (!DataHelper.checkOpenDay(activity))
            return;

        // The activity flag is saved here and restored after insertItem, so code-reader mode
        // disables zero prices only for this insert.
        boolean isZeroAllowed = activity.isZeroPriceEnabled;
        // Mutates the passed item: VAT becomes 0 when not taxable, and price is recomputed from
        // price_excl_tax when prices exclude tax.
        item.vat = Configuration.isTaxable(activity) ? item.vat : 0.0;
        if (Configuration.isExcludeTax(activity))
            item.price = EetUtil.calculatePriceWithTax(item.price_excl_tax, item.vat);
        if (Configuration.isCodeSupported(activity) && !Configuration.isCameraAsReader(activity))
            activity.isZeroPriceEnabled = false;
        if (Configuration.isCodeSupported(activity) && Configuration.isCodeVisible(activity)) {
            if (!TextUtils.isEmpty(item.code))
                item.name = item.code + " " + item.name;
        }
        boolean isMerged = activity.insertItem(item, mergeItems);
        activity.isZeroPriceEnabled = isZeroAllowed;

        // code-reader mode
        if (Configuration.isCodeSupported(activity) && !Configuration.isCameraAsReader(activity)) {
            if (isMerged) {
                Item lastItem = activity.getItems().get(activity.getItems().size() - 1);
                lastItem.name = "";
                lastItem.amount = 0;
                activity.refreshItemInView(lastItem);
            } else {
                Item emptyItem = new Item();
                activity.addItem(emptyItem);
                emptyItem.name = "";
                emptyItem.amount = 0;
                activity.refreshItemInView(emptyItem);
            }
        }
    }

    public void showItemsByCategory(long catId) {
        fillCategories(catId);
        fillWares(catId);
        recyclerViewCategories.getAdapter().notifyDataSetChanged();
        recyclerViewWares.getAdapter().notifyDataSetChanged();
    }

    public void showWaresPrices(boolean isExclItem) {
        ((AdapterWares)recyclerViewWares.getAdapter()).setExclTax(isExclItem);
        recyclerViewWares.getAdapter().notifyDataSetChanged();
    }

    public int getItemsSize() {
        // Counts wares only; 0 after a failed loadData.
        return wareItems.size();
    }

    public Item getItemByCode(String code) {
        // Defaults to one unit; a weight code supplies both the amount and the plain code to
        // match.
        double amount = 1;
        if (code != null) {
            if (EkasaUtils.isWeightCode(code)) {
                amount = EkasaUtils.getAmountByWeightCode(code);
                code = EkasaUtils.getCodeByWeightCode(code);
            }
            if (!code.isEmpty()) {
                for (Item item : wareItems) {
                    if (code.equals(item.code)) {
                        // Returns a new Item, so setting amount leaves the stored ware untouched;
                        // null is returned for a null, empty or unmatched code.
                        Item returnedItem = new Item(item);
                        returnedItem.amount = amount;
                        return returnedItem;
                    }
                }
            }
        }
        return null;
    }

    private void fillCategories(long categoryId) {
        categories.clear();
        // Type 0 shows the path from the root to the current category; type 1 shows every category
        // flat.
        int type = Configuration.getWarelistType(activity);
        int totalCount = 0;
        if (type == 0) {
            // Walks parent links up to the root, building the path from root to current. The walk
            // stops at a parent id missing from the list or already visited (a cycle).
            long catId = categoryId;
            Set<Long> visited = new HashSet<>();
            // E.g. category 5 with parent 3, and 3 with parent 0: opening 5 builds [3, 5], and the
            // root is prepended below.
            do {
                visited.add(catId);
                for (Item category : categoryItems) {
                    if (category.itemId == catId) {
                        categories.add(0, category);
                        catId = category.parentId; //parse up
                    }
                }
            } while (catId != 0 && !visited.contains(catId));
        } else if (type == 1) {
            categories.addAll(categoryItems);
            // Counts top-level wares; in type 1 the root entry appears only if some exist.
            for (Item item : wareItems) {
                if (item.parentId == 0)
                    totalCount++;
            }
        }

        if (type == 0 || (type == 1 && totalCount > 0)) {
            // The root is named All in type 0 and Main in type 1.
            rootCategory.name = activity.getString(type == 1 ? R.string.Main : R.string.All);
            categories.add(0, rootCategory);
        }

        // Marks as selected the entry whose id equals categoryId and clears the rest.
        for (Item cat : categories)
            cat.isSelected = cat.id == categoryId;
    }

    private void fillWares(long categoryId) {
        wares.clear();
        // In type 0 the child categories come first in the grid, unselected, followed by the
        // wares.
        if (Configuration.getWarelistType(activity) == 0) {
            for (Item category : categoryItems) {
                if (category.parentId == categoryId) {
                    category.isSelected = false;
                    wares.add(category);
                }
            }
        }
        for (Item wareItem : wareItems) {
            if (wareItem.parentId == categoryId)
                wares.add(wareItem);
        }
    }

    private void sortItems(List<Item> items, int sortOrder) {
        // Order 1 sorts by name with String.compareTo, which is case-sensitive; any other value
        // keeps database order.
        if (sortOrder == 1) {
            Collections.sort(items, new Comparator<Item>() {
                public int compare(Item item1, Item item2) {
                    return (item1.name.compareTo(item2.name));
                }
            });
        }
    }
}
