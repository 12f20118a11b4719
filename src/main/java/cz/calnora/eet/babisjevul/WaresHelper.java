/*
 * Imports wares and categories from a file the user picks, either JSON or CSV through DataHelper,
 * or Posexpert JSON read as CP1250, and replaces every stored item of types 1 and 2 with the
 * imported list. It can also export those items to a timestamped CSV file, and it can delete them
 * all after the user confirms. For the category browser it builds the list of child categories and
 * wares for a parent id, and a text path from the top category down to the current one. Import and
 * export first check storage permission and return without doing anything when it is missing.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import cz.calnora.DialogFragmentOk;
import cz.calnora.DialogFragmentSelectFile;
import cz.calnora.Utils;
import cz.calnora.preference.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import sk.meldelor.ekasa.EkasaException;
import sk.meldelor.ekasa.datamessages.MessageCreator;

public class WaresHelper {

    interface OnImportWaresListener {
        void onDone();
    }

    interface OnDeleteWaresListener {
        void onDone();
    }

    /**
     * Import zbozi ze souboru vybraneho uzivatelem
     * @param permissionDialogId 2 pro import JSON/CSV, jinak import Posexpert
     * @param listener po nacteni souboru
     * @param activity aktivita
     */
    public static void importWares(final AppCompatActivity activity, final int permissionDialogId, final OnImportWaresListener listener) {
        // permissionDialogId also picks the import mode: 2 allows *.json and *.csv files and runs
        // doImport, and any other value allows only *.json and runs doImportPosexpert.
        if (!PreferenceHelper.isStoragePermissionsGranted(activity, permissionDialogId))
            return;

        String initFile = Environment.getExternalStorageDirectory() + "/";
        DialogFragmentSelectFile importDialog = DialogFragmentSelectFile.newInstance(initFile, (permissionDialogId == 2) ? "*.json|*.csv" : "*.json", false);
        importDialog.setListener(new DialogFragmentSelectFile.OnFileSelectedListener() {
            @Override
            public void onFileSelected(String path) {
                if (permissionDialogId == 2) {
                    doImport(activity, path);
                } else {
                    doImportPosexpert(activity, path);
                }

                // Both import methods catch their own exceptions and show a dialog, so onDone runs
                // after every selected file, whether the import succeeded or failed.
                listener.onDone();
            }
        });
        importDialog.show(activity.getFragmentManager(), "dialogSelectFile");
    }

    private static void doImport(Context context, String filePath) {
        List<Item> items;

        try {
            String importData = Utils.loadFile(context, filePath);

            // The format is chosen by the first character only, so text that starts with '{' or
            // '[' goes to the JSON parser and anything else, including text with leading
            // whitespace, goes to the CSV parser.
            if (importData.startsWith("{") || importData.startsWith("[")) {
                items = DataHelper.getItemsByJsonString(importData);
            } else {
                items = DataHelper.getItemsByCsvString(importData);

                // In exclude-tax mode the CSV price is taken as the net price, so a ware read with
                // price 100 is stored with price_excl_tax 100 and price 0. Categories are left
                // unchanged, and JSON input keeps both fields as it was parsed.
                if (Configuration.isExcludeTax(context)) {
                    for (Item item : items) {
                        if (item.type == EetDb.ITEM_TYPE_WARE) {
                            item.price_excl_tax = item.price;
                            item.price = 0;
                        }
                    }
                }
            }

            // Validation and the database replacement both happen inside this call. A validation
            // failure throws before anything is deleted, and the catch below shows its message
            // together with the file path.
            checkAndImportWares(context, items);

            Utils.showDialogOK(context, context.getString(R.string.Import_wares), context.getString(R.string.Items_read_) + items.size());
        } catch (Exception e) {
            Utils.showDialogOK(context, context.getString(R.string.Import_wares), context.getString(R.string.Import_error) + " " + filePath + "\n" + e.getLocalizedMessage());
        }
    }

    /**
     * Every check collects its problems into one message before anything is thrown, so the user
     * sees all problems in a single error. Preferences and the database are touched only when no
     * problem was found.
     */
    public static void checkAndImportWares(Context context, List<Item> items) throws EkasaException {
        for (Item item : items) {
            // Any type other than category becomes a ware, so unknown types in the file are stored
            // as wares.
            if (item.type != EetDb.ITEM_TYPE_WARE_CATEGORY) item.type = EetDb.ITEM_TYPE_WARE;
        }

        StringBuilder msgBuilder = new StringBuilder();
        for (Item item : items) {
            // Categories with id 0 are skipped by this self-parent check, and they are also left
            // out of the set of valid parent ids below.
            if ((item.type == EetDb.ITEM_TYPE_WARE_CATEGORY) && (item.itemId != 0) && (item.itemId == item.parentId)) {
                msgBuilder.append(String.format(Locale.getDefault(), "Category '%s' (ID %d) has a category superior to itself.\n\n", item.name, item.itemId));
            }
        }

        /* Ziskejme ID vsech kategorii */
        Set<Long> catIds = new HashSet<>();
        // Only nonzero category ids can serve as parents, so a parentId that points at a ware's id
        // is reported as invalid.
        for (Item item : items) {
            if ((item.type == EetDb.ITEM_TYPE_WARE_CATEGORY) && (item.itemId != 0)) {
                catIds.add(item.itemId);
            }
        }
        /* Projdeme seznam vsech zaznamu (typ polozka a kategorie) a pokud je nejaka ParentID zadana, tak tato ID musi byt mezi ID vsech kategorii */
        for (Item item : items) {
            // A parentId of 0 means the item is at top level and is not checked.
            if (item.parentId != 0) {
                if (!catIds.contains(item.parentId)) {
                    msgBuilder.append(String.format(Locale.getDefault(), "Item '%s' (ID %d) has defined invalid superior category ID %d.\n\n", item.name, item.itemId, item.parentId));
                }
            }
        }

        // Code uniqueness is checked only for wares with a non-empty code, and each repeat is
        // reported: three wares with code "A1" produce two messages.
        if (Configuration.isCodeSupported(context)) {
            Set<String> codes = new HashSet<>();
            for (Item item : items) {
                if ((item.type == EetDb.ITEM_TYPE_WARE) && (!item.code.isEmpty())) {
                    if (codes.contains(item.code)) {
                        msgBuilder.append(String.format(Locale.getDefault(), "Code '%s' is not unique.\n\n", item.code));
                    } else {
                        codes.add(item.code);
                    }
                }
            }
        }

        for (Item item : items) {
            // A non-zero result is the character that is reported as not allowed.
            char notAllowed = MessageCreator.checkChars(item.name);
            if (notAllowed != 0) {
                msgBuilder.append(String.format(Locale.getDefault(), "Character '%c' in article '%s' is not allowed.\n\n", notAllowed, item.name));
            }
        }

        if (msgBuilder.length() > 0) throw new EkasaException(msgBuilder.toString());

        // When the app is an API client for receipts and no xmlIdentity is stored, the first item
        // with a nonzero vat sets isTaxable to true. Nothing here ever sets it back to false.
        if (Configuration.isApiClientForReceipts(context)) {
            if (PreferenceManager.getDefaultSharedPreferences(context).getString("xmlIdentity", "").isEmpty()) {
                for (Item item : items) {
                    if (item.vat != 0) {
                        /* Eviduj, ze je plátce DPH */
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isTaxable", true).apply();
                        break;
                    }
                }
            }
        }

        // The imported list replaces all stored items of types 1 and 2 rather than merging with
        // them.
        new EetDb().deleteItemsByType(context, 1);
        new EetDb().deleteItemsByType(context, 2);

        new EetDb().insertListItems(context, items);
    }

    private static void doImportPosexpert(Context context, String filePath) {
        List<Item> items;

        try {
            // Posexpert data is decoded as CP1250 before it is parsed.
            String importData = Utils.loadFile(context, filePath, "CP1250");

            boolean bCodeSupported = Configuration.isCodeSupported(context);
            items = new Posexpert().getWaresByJson(importData, bCodeSupported);

            // The only check on this path is for disallowed name characters. Ids, parents and
            // codes are not validated the way checkAndImportWares validates them.
            checkNotAllowedChars(items);

            new EetDb().deleteItemsByType(context, 1);
            new EetDb().deleteItemsByType(context, 2);
            new EetDb().insertListItems(context, items);

            Utils.showDialogOK(context, context.getString(R.string.Import_wares), context.getString(R.string.Items_read_) + items.size());
        } catch (Exception e) {
            Utils.showDialogOK(context, context.getString(R.string.Import_wares), context.getString(R.string.Import_error) + " " + filePath + "\n" + e.getLocalizedMessage());
        }
    }

    /**
     * Stops at the first disallowed character and names only that one.
     */
    public static void checkNotAllowedChars(List<Item> items) throws EkasaException {
        for (Item item : items) {
            char notAllowed = MessageCreator.checkChars(item.name);
            if (notAllowed != 0) throw new EkasaException("Character '" + notAllowed + "' in article '" + item.name + "' is not allowed.");
        }
    }

    /**
     * Export kategorii a zbozi do CSV souboru
     */
    public static void exportWares(Activity activity, int permissionDialogId) {
        if (!PreferenceHelper.isStoragePermissionsGranted(activity, permissionDialogId))
            return;

        Context context = activity.getApplicationContext();

        List<Item> categories = new EetDb().getItemsByType(context, 2);
        List<Item> items = new EetDb().getItemsByType(context, 1);
        // The CSV lists all categories first and then all wares, because both lists go into one
        // list in that order.
        categories.addAll(items);

        // In exclude-tax mode the net price is copied into price on the loaded objects only, for
        // the export. The combined list holds the same objects, so the CSV sees the change, and
        // the database is not changed.
        if (Configuration.isExcludeTax(context)) {
            for (Item item : items) {
                item.price = item.price_excl_tax;
            }
        }

        String exportPath = Configuration.getStoragePath(context, false);
        String exportFile = "zbozi_" + Utils.getFileTimestamp();
        String exportData = DataHelper.getItemsAsCsvString(categories);
        Utils.saveFile(context, exportPath, exportFile, Utils.MIME_CSV, exportData);
        // Utils.lastResult is read after saveFile, so the dialog shows the outcome of that save.
        DialogFragmentOk.newInstance(activity.getString(R.string.Wares_backup), Utils.lastResult).show(activity.getFragmentManager(), "dialogOk");
    }

    /**
     * proces smazani
     * @param context kontext
     */
    public static void deleteWares(Context context, OnDeleteWaresListener listener) {
        // The positive button deletes everything and calls onDone, and the negative button only
        // closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.Delete_all_wares))
                .setMessage(context.getString(R.string.All_wares_and_categories_will_be_removed))
                .setPositiveButton(context.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        removeWareItems(context);
                        listener.onDone();
                    }
                })
                .setNegativeButton(context.getString(R.string.No), null);
        builder.create().show();
    }

    private static void removeWareItems(final Context context) {
        // Smazat vsechny polozky
        new EetDb().deleteItemsByType(context, 1);
        // Smazat vsechny kategorie
        new EetDb().deleteItemsByType(context, 2);
    }

    public static List<Item> getItemsByCategory(Context context, long currentCategory) {
        // Categories come before wares in the result. A currentCategory of 0 selects top-level
        // entries, matching the parentId 0 used for top level on import.
        List<Item> categories = new EetDb().getItemsByTypeAndParentId(context, 2, currentCategory);
        List<Item> items = new EetDb().getItemsByTypeAndParentId(context, 1, currentCategory);

        boolean bExcludeTax = Configuration.isExcludeTax(context);
        boolean bIsTaxable = Configuration.isTaxable(context);
        // bIncludeTax is true only when exclude-tax mode and taxable mode are both on, and it is
        // passed only to wares, never to categories.
        boolean bIncludeTax = bExcludeTax & bIsTaxable;
        for (Item item : items) {
            item.checkPrices(bIncludeTax);
        }

        List<Item> res = new ArrayList<>();
        res.addAll(categories);
        res.addAll(items);
        return res;
    }

    /**
     * Walks up the parent chain and puts each name in front of the path built so far. Category 5
     * "Drinks" with parent 2 "Food", whose parent is 0, gives " - Food - Drinks". A
     * currentCategory of 0 or below returns an empty string.
     */
    public static String getCurrentCategoryPath(Context context, long currentCategory) {
        String res = "";
        Item item;
        if (currentCategory > 0) {
            Set<Long> visited = new HashSet<>();
            // Vezmi aktualni kategorii a podivej se, kam je jeji parent ID
            do {
                // Returns null if a category in the chain is missing, which would throw on
                // item.name. A cycle in parent ids stops the walk once a category repeats.
                visited.add(currentCategory);
                item = findCategoryIdByParentId(context, currentCategory);
                res = " - " + item.name + res;
                currentCategory = item.parentId;
            } while (currentCategory > 0 && !visited.contains(currentCategory));
        }
        return res;
    }

    /**
     * Najde kategorii se zadanym ID
     * @param parentId ID kategorie
     * @return kategorie, nebo null, pokud neexistuje
     */
    private static Item findCategoryIdByParentId(Context context, long parentId) {
        // All categories are loaded on every call, so each level of the path walk costs one full
        // query.
        List<Item> categories = new EetDb().getItemsByType(context, 2);

        for (Item category : categories) {
            if (category.itemId == parentId) {
                return category;
            }
        }
        return null;
    }

}
