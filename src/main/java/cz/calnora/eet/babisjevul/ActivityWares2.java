/*
 * Keeps two lists that reload builds from the database. listTree is the category tree flattened
 * depth first, with listTreeDepth alongside for indentation. listWares holds either the content of
 * currentCategory or the search hits among all wares. Edits, moves, VAT changes, imports and
 * deletions write to EetDb and then lead to reload, so the screen is rebuilt from stored data
 * rather than patched. Reordering runs through DynamicListView: onItemMove shifts rows in memory,
 * and onDrop stores the new order by reassigning the moved rows' ids. Storage actions that had to
 * wait for access are run again by request code once it is granted.
 */
package cz.calnora.eet.babisjevul;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;

import cz.calnora.Utils;
import cz.calnora.eet.babisjevul.databinding.ActivityWares2Binding;
import cz.calnora.eet.babisjevul.databinding.LayoutWaresLineTreeBinding;
import cz.calnora.eet.babisjevul.databinding.LayoutWaresLineWareBinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The wares editor: the category tree on the left, the subcategories and wares of the current
 * category on the right (a tap opens a category or edits a ware, a long press edits, a long press
 * and drag reorders), a search over all wares, and the menu for bulk VAT change, import, export,
 * download and deleting everything. The order of the rows is the order of their database ids.
 */
public class ActivityWares2 extends AppCompatActivity implements
        WaresHelper.OnImportWaresListener,
        WaresHelper.OnDeleteWaresListener,
        DynamicListView.OnItemMoveListener {

    // storage permission request codes; 2 imports JSON/CSV, any other import code PosExpert JSON
    private static final int REQUEST_EXPORT = 1;
    private static final int REQUEST_IMPORT = 2;
    private static final int REQUEST_IMPORT_POSEXPERT = 3;

    /**
     * Menu item ids. They only need to differ from each other and from android.R.id.home, which
     * onOptionsItemSelected also handles.
     */
    private static final int OPTION_VAT = 1;
    private static final int OPTION_IMPORT = 2;
    private static final int OPTION_IMPORT_POSEXPERT = 3;
    private static final int OPTION_DOWNLOAD = 4;
    private static final int OPTION_EXPORT = 5;
    private static final int OPTION_DELETE = 6;

    /** The rows shown on the right, read by DialogFragmentEditWare by position. */
    List<Item> listWares = new ArrayList<>();
    /** Every ware in database order, for the code check of DialogFragmentEditWare. */
    List<Item> listUnsortedWares = new ArrayList<>();

    private ActivityWares2Binding binding;
    private final List<Item> listTree = new ArrayList<>();
    private final List<Integer> listTreeDepth = new ArrayList<>();
    /**
     * Item id of the category shown on the right. 0 is the root, the All entry of the tree. The
     * value survives recreation through onSaveInstanceState.
     */
    private long currentCategory;
    /**
     * Trimmed search text. When it is not empty, the right list shows search results and dragging
     * is off.
     */
    private String query = "";
    /**
     * Display switches read once in onCreate and used by adapterWares for every row.
     */
    private boolean isExcludeTax, isVatVisible, isAmountVisible, isCodeVisible, isSpecialTaxMode;
    /**
     * dragStart is the row where the long press began, so onDrop can tell a drop without a move
     * from a real move. dragPosition is the row painted light grey while dragged, and -1 when no
     * drag runs.
     */
    private int dragStart = -1, dragPosition = -1;

    private final BaseAdapter adapterTree = new BaseAdapter() {
        @Override
        public int getCount() {
            return listTree.size();
        }

        @Override
        public Object getItem(int position) {
            return listTree.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutWaresLineTreeBinding line = convertView == null
                    ? LayoutWaresLineTreeBinding.inflate(getLayoutInflater(), parent, false)
                    : LayoutWaresLineTreeBinding.bind(convertView);
            Item category = listTree.get(position);
            // Indent of 8 dp plus 16 dp per tree level, so a depth-2 category starts at 40 dp. The
            // other paddings stay as in the layout.
            line.getRoot().setPadding(Utils.dp2px(ActivityWares2.this, 8 + 16 * listTreeDepth.get(position)),
                    line.getRoot().getPaddingTop(), line.getRoot().getPaddingRight(), line.getRoot().getPaddingBottom());
            line.imageViewFolder.setColorFilter(category.getItemColorAsInt());
            line.textViewCategoryName.setText(category.name);
            line.textViewCategoryName.setTypeface(null, category.itemId == currentCategory ? Typeface.BOLD : Typeface.NORMAL);
            return line.getRoot();
        }
    };

    private final BaseAdapter adapterWares = new BaseAdapter() {
        @Override
        public int getCount() {
            return listWares.size();
        }

        @Override
        public Object getItem(int position) {
            return listWares.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutWaresLineWareBinding line = convertView == null
                    ? LayoutWaresLineWareBinding.inflate(getLayoutInflater(), parent, false)
                    : LayoutWaresLineWareBinding.bind(convertView);
            Item item = listWares.get(position);
            // Category rows use the same layout with the ware fields emptied, so a recycled ware
            // view leaves no code, price, amount or VAT on a category row.
            boolean isWare = item.type == EetDb.ITEM_TYPE_WARE;
            line.getRoot().setBackgroundColor(position == dragPosition ? Color.LTGRAY : Color.TRANSPARENT);
            line.checkBoxControl.setVisibility(View.GONE);
            line.checkBoxSpecialTaxMode.setVisibility(isSpecialTaxMode ? View.VISIBLE : View.GONE);
            // The checkbox only shows the stored flag and cannot be toggled from the list.
            line.checkBoxSpecialTaxMode.setClickable(false);
            line.checkBoxSpecialTaxMode.setChecked(isWare && item.isSpecialTaxMode);
            line.imageViewIcon.setImageResource(isWare ? R.mipmap.ic_receipt_white_24dp : R.mipmap.ic_folder_white_24dp);
            line.imageViewIcon.setColorFilter(item.getItemColorAsInt());
            line.textViewItemCode.setVisibility(isCodeVisible ? View.VISIBLE : View.GONE);
            line.textViewItemCode.setText(isWare ? item.code : "");
            line.textViewItemName.setText(item.name);
            line.textViewItemLinkPlu.setVisibility(isCodeVisible ? View.VISIBLE : View.GONE);
            line.textViewItemLinkPlu.setText(isWare ? item.linkPlu : "");
            line.textViewItemPrice.setText(isWare ? DataHelper.normalizePrice(isExcludeTax ? item.price_excl_tax : item.price) : "");
            line.textViewItemAmount.setVisibility(isAmountVisible ? View.VISIBLE : View.GONE);
            line.textViewItemAmount.setText(isWare ? DataHelper.normalizeAmount(item.amount) : "");
            line.textViewItemTax.setVisibility(isVatVisible ? View.VISIBLE : View.GONE);
            line.textViewItemTax.setText(isWare ? DataHelper.normalizeNumber(item.vat) + " %" : "");
            return line.getRoot();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityWares2Binding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        isVatVisible = Configuration.isTaxable(this);
        // Both depend on VAT being shown. Without it the price column shows the including-tax
        // price and the special tax mode column stays hidden.
        isExcludeTax = Configuration.isExcludeTax(this) && isVatVisible;
        isSpecialTaxMode = Configuration.isSpecialTaxMode(this) && isVatVisible;
        isAmountVisible = Configuration.isStockSupported(this);
        isCodeVisible = Configuration.isCodeSupported(this);

        // A restored category and query take effect in the first reload, at the end of onCreate.
        if (savedInstanceState != null) {
            currentCategory = savedInstanceState.getLong("currentCategory");
            query = savedInstanceState.getString("query", "");
        }

        binding.listViewTree.setAdapter(adapterTree);
        binding.listViewTree.setOnItemClickListener((parent, view, position, id) -> {
            // Picking a tree entry ends any search. The query is cleared here and in the search
            // view, without submitting.
            query = "";
            binding.searchview.setQuery("", false);
            currentCategory = listTree.get(position).itemId;
            reload();
        });

        binding.listViewWares.setAdapter(adapterWares);
        binding.listViewWares.setOnItemMoveListener(this);
        binding.listViewWares.setOnItemClickListener((parent, view, position, id) -> {
            Item item = listWares.get(position);
            // Search results hold only wares, so a category row appears only while browsing, and
            // opening it reloads the right list with its content.
            if (item.type == EetDb.ITEM_TYPE_WARE_CATEGORY) {
                currentCategory = item.itemId;
                reload();
            } else {
                editItem(position);
            }
        });
        binding.listViewWares.setOnItemLongClickListener((parent, view, position, id) -> {
            // the wares screen keeps database order unless it sorts by name, and a search mixes
            // categories, so only then is there an order to change
            boolean isSorted = Configuration.getWareCategoriesSortOrder(this) == 1 && listWares.get(position).type == EetDb.ITEM_TYPE_WARE_CATEGORY
                    || Configuration.getWareItemsSortOrder(this) == 1 && listWares.get(position).type == EetDb.ITEM_TYPE_WARE;
            if (!query.isEmpty() || isSorted) {
                editItem(position);
            } else {
                // Both start at the pressed row. onItemMove moves dragPosition along while
                // dragStart stays put, for onDrop to compare.
                dragStart = position;
                dragPosition = position;
                adapterWares.notifyDataSetChanged();
                binding.listViewWares.startDrag(position);
            }
            return true;
        });

        binding.searchview.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                Utils.hideKeyboardFrom(ActivityWares2.this, binding.searchview);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Each change of the text reloads from the database. The trimmed text is what is
                // matched and what is saved on recreation.
                query = text.trim();
                reload();
                return true;
            }
        });

        // Position -1 refers to no row of listWares, unlike editItem, which passes the row's
        // position.
        binding.fab.setOnClickListener(v -> DialogFragmentEditWare.newInstance(-1, currentCategory)
                .show(getSupportFragmentManager(), "dialogEditWare"));

        reload();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("currentCategory", currentCategory);
        outState.putString("query", query);
    }

    /**
     * Reads the wares again and shows the tree, the current category (or the search result) and
     * its path.
     */
    private void reload() {
        // Categories (type 2) are read on every reload and flattened under a built-in All entry
        // with item id 0. Top-level categories point to it with parentId 0.
        List<Item> categories = new EetDb().getItemsByType(this, 2);
        listTree.clear();
        listTreeDepth.clear();
        listTree.add(new Item(EetDb.ITEM_TYPE_WARE_CATEGORY, 0, 0, getString(R.string.All), 0, 0, Configuration.BLUE_GREY));
        listTreeDepth.add(0);
        addSubcategories(categories, 0, 1, new HashSet<>());

        // Wares (type 1) are read fresh and passed through checkPrices with the current tax mode
        // before either list uses them.
        listUnsortedWares = new EetDb().getItemsByType(this, 1);
        for (Item item : listUnsortedWares) {
            item.checkPrices(isExcludeTax);
        }

        if (query.isEmpty()) {
            // Without a query the right list is the current category's content from WaresHelper,
            // sorted by name where the settings ask for it.
            listWares = WaresHelper.getItemsByCategory(this, currentCategory);
            sortByName(listWares, 2, Configuration.getWareCategoriesSortOrder(this));
            sortByName(listWares, 1, Configuration.getWareItemsSortOrder(this));
        } else {
            listWares = new ArrayList<>();
            // Both sides are lowercased in the default locale. A ware matches on part of its name,
            // or of its code when it has one, so "mil" finds a ware named "Milk".
            String lowerQuery = query.toLowerCase(Locale.getDefault());
            for (Item item : listUnsortedWares) {
                if (item.name.toLowerCase(Locale.getDefault()).contains(lowerQuery)
                        || (item.code != null && item.code.toLowerCase(Locale.getDefault()).contains(lowerQuery))) {
                    listWares.add(item);
                }
            }
        }

        // The subtitle is the All label followed by the path WaresHelper builds for the current
        // category.
        getSupportActionBar().setSubtitle(getString(R.string.All) + WaresHelper.getCurrentCategoryPath(this, currentCategory));
        adapterTree.notifyDataSetChanged();
        adapterWares.notifyDataSetChanged();
    }

    private void addSubcategories(List<Item> categories, long parentId, int depth, Set<Long> added) {
        for (Item category : categories) {
            // a category is listed once, even when the parent links go round in a circle
            if (category.parentId == parentId && added.add(category.itemId)) {
                listTree.add(category);
                listTreeDepth.add(depth);
                // Children follow their parent directly, so the flattened list reads as the tree
                // from top to bottom.
                addSubcategories(categories, category.itemId, depth + 1, added);
            }
        }
    }

    /**
     * Sorts the rows of one type by name as the sales screen does for sort order 1; the
     * categories stay ahead of the wares.
     */
    private static void sortByName(List<Item> items, int type, int sortOrder) {
        // Only sort order 1 sorts; any other value keeps the order the list came in.
        if (sortOrder != 1) return;
        int from = 0;
        while (from < items.size() && items.get(from).type != type) from++;
        int to = from;
        while (to < items.size() && items.get(to).type == type) to++;
        Collections.sort(items.subList(from, to), (item1, item2) -> item1.name.compareTo(item2.name));
    }

    private void editItem(int position) {
        DialogFragmentEditWare.newInstance(position, currentCategory).show(getSupportFragmentManager(), "dialogEditWare");
    }

    // ---- DialogFragmentEditWare

    void addItem(Item item) {
        new EetDb().insertItem(this, item);
        reload();
    }

    void updateItem(Item item, boolean colorChanged) {
        new EetDb().updateItem(this, item);
        // a category passes its new color on to its wares
        if (colorChanged && item.type == EetDb.ITEM_TYPE_WARE_CATEGORY && item.itemId != 0) {
            // Only the wares directly under the category are recolored, not those of its
            // subcategories. The check above leaves out item id 0, the root.
            List<Item> wares = new EetDb().getItemsByTypeAndParentId(this, 1, item.itemId);
            for (Item ware : wares) {
                ware.color = item.color;
            }
            new EetDb().updateListItems(this, wares);
        }
        reload();
    }

    void removeItem(Item item) {
        // For a category, its wares and subcategories go first and then its own row, by database
        // id. A ware loses only its own row.
        if (item.type == EetDb.ITEM_TYPE_WARE_CATEGORY && item.itemId != 0) {
            removeCategoryContent(item.itemId);
        }
        new EetDb().deleteItemById(this, item.id);
        reload();
    }

    /**
     * Deletes the wares and subcategories of a category, and the content of those subcategories.
     */
    private void removeCategoryContent(long categoryId) {
        // Subcategories are read first and then emptied one by one through recursion, depth first.
        // Item id 0 is skipped, so the root is never recursed into.
        List<Item> subcategories = new EetDb().getItemsByTypeAndParentId(this, 2, categoryId);
        new EetDb().deleteCategory(this, categoryId);
        for (Item subcategory : subcategories) {
            if (subcategory.itemId != 0) {
                removeCategoryContent(subcategory.itemId);
            }
        }
    }

    // ---- DynamicListView: reordering

    @Override
    public boolean onItemMove(int from, int to) {
        // categories always come ahead of the wares, so a row moves only among its own type
        if (listWares.get(from).type != listWares.get(to).type) return false;
        // Removing first shifts the later rows up, and inserting at to then puts the row at index
        // to of the final list. Moving 2 to 4 in rows 0–5 gives the order 0, 1, 3, 4, 2, 5.
        listWares.add(to, listWares.remove(from));
        dragPosition = to;
        adapterWares.notifyDataSetChanged();
        return true;
    }

    @Override
    public void onDrop(int position) {
        dragPosition = -1;
        if (position == dragStart) {
            // a long press without a move edits the row
            adapterWares.notifyDataSetChanged();
            editItem(position);
            return;
        }
        // The rows of the moved type take their own database ids over again in the new order,
        // so reading by id gives the new order.
        int type = listWares.get(position).type;
        List<Item> moved = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        for (Item item : listWares) {
            if (item.type == type) {
                moved.add(item);
                ids.add(item.id);
            }
        }
        Collections.sort(ids);
        for (int i = 0; i < moved.size(); i++) {
            moved.get(i).id = ids.get(i);
        }
        // The rows are written back with their new ids, and reload reads the new order from the
        // database.
        new EetDb().updateListItems(this, moved);
        reload();
    }

    // ---- DialogFragmentChangeVat, DialogFragmentDownload, WaresHelper

    void onChangeVat(float oldVat, float newVat) {
        // The picked rate and each stored rate both go through DataHelper.round(…, 2) before the
        // == comparison, so they are compared at the same two decimals.
        double oldRate = DataHelper.round(oldVat, 2);
        double newRate = DataHelper.round(newVat, 2);
        List<Item> changed = new ArrayList<>();
        // Every ware is checked, not only those of the current category or search.
        for (Item item : listUnsortedWares) {
            if (DataHelper.round(item.vat, 2) == oldRate) {
                item.vat = newRate;
                // the price the cashier enters stays, the other one follows the new rate
                item.checkPrices(isExcludeTax);
                changed.add(item);
            }
        }
        new EetDb().updateListItems(this, changed);
        reload();
        // The message reports how many wares changed, with the old and new rate.
        Utils.showDialogOK(this, getString(R.string.Vat_change), String.format(Locale.getDefault(),
                "Bolo zmenených %d položiek s DPH %s %% na %s %%.",
                changed.size(), DataHelper.normalizeNumber(oldRate), DataHelper.normalizeNumber(newRate)));
    }

    void onDownloadDone() {
        onDone();
    }

    /**
     * After an import or deleting all wares the list starts again from the top.
     */
    @Override
    public void onDone() {
        // Back to the root category; the query stays as it was.
        currentCategory = 0;
        reload();
    }

    // ---- menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, OPTION_VAT, Menu.NONE, R.string.Vat_change);
        menu.add(Menu.NONE, OPTION_IMPORT, Menu.NONE, R.string.Import_wares);
        menu.add(Menu.NONE, OPTION_IMPORT_POSEXPERT, Menu.NONE, R.string.import_posexpert);
        menu.add(Menu.NONE, OPTION_DOWNLOAD, Menu.NONE, R.string.Download);
        menu.add(Menu.NONE, OPTION_EXPORT, Menu.NONE, R.string.Wares_backup);
        menu.add(Menu.NONE, OPTION_DELETE, Menu.NONE, R.string.Delete_all_wares);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The up arrow finishes the activity straight away.
            case android.R.id.home:
                finish();
                return true;
            case OPTION_VAT:
                DialogFragmentChangeVat.newInstance().show(getSupportFragmentManager(), "dialogChangeVat");
                return true;
            case OPTION_IMPORT:
                // The request code goes with the call, so a needed permission can be asked under
                // it and runStorageAction can rerun the same import.
                WaresHelper.importWares(this, REQUEST_IMPORT, this);
                return true;
            case OPTION_IMPORT_POSEXPERT:
                WaresHelper.importWares(this, REQUEST_IMPORT_POSEXPERT, this);
                return true;
            case OPTION_DOWNLOAD:
                DialogFragmentDownload.newInstance().show(getSupportFragmentManager(), "dialogDownload");
                return true;
            case OPTION_EXPORT:
                WaresHelper.exportWares(this, REQUEST_EXPORT);
                return true;
            case OPTION_DELETE:
                WaresHelper.deleteWares(this, this);
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    // ---- storage permission: the asked-for action runs again once it is granted

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a single granted result reruns the action. A denial, or an interrupted request with
        // no results, does nothing.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            runStorageAction(requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // from Android 13 the all-files access comes back from the system settings screen
        if (Build.VERSION.SDK_INT >= 33 && Environment.isExternalStorageManager()) {
            runStorageAction(requestCode);
        }
    }

    private void runStorageAction(int requestCode) {
        // The same calls the menu makes, now that access is granted.
        switch (requestCode) {
            case REQUEST_EXPORT:
                WaresHelper.exportWares(this, REQUEST_EXPORT);
                break;
            case REQUEST_IMPORT:
            case REQUEST_IMPORT_POSEXPERT:
                WaresHelper.importWares(this, requestCode, this);
                break;
        }
    }
}
