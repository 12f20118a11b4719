/*
 * Shows a dialog that creates or edits one ware or ware group and writes the result back to the
 * hosting ActivityWares2. onCreateDialog binds the views, wires picker dialogs to the
 * non-focusable VAT, category, subcategory and unit fields, then loads the item into the form. The
 * item is either taken from the activity's listWares at position pos, or created fresh under
 * parentId when pos is negative. onClick copies the form back into that same item, then adds,
 * updates or removes it through the activity. The isCategory flag is shared by setVisibilities and
 * the color spinner adapter, so both are refreshed whenever it flips.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DialogFragmentEditWare extends DialogFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Request code for the barcode scanner activity; onActivityResult matches on it to take the
     * scanned code.
     */
    private static final int RESULT_CAMERA_READER = 5;

    // preddefinovane farby
    private final static List<Integer> LIST_COLORS = Arrays.asList(
            0xFFF44336,     // 0 - red
            0xFFE91E63,     // 1 - pink
            0xFF9C27B0,     // 2 - purple
            0xFF673AB7,     // 3 - deep purple
            0xFF3F51B5,     // 4 - indigo
            0xFF2196F3,     // 5 - blue
            0xFF03A9F4,     // 6 - light blue
            0xFF00BCD4,     // 7 - cyan
            0xFF009688,     // 8 - teal
            0xFF4CAF50,     // 9 - green
            0xFF8BC34A,     // 10 - light green
            0xFFCDDC39,     // 11 - lime
            0xFFFFEB3B,     // 12 - yellow
            0xFFFFC107,     // 13 - amber
            0xFFFF9800,     // 14 - orange
            0xFFFF5722,     // 15 - deep orange
            0xFF795548,     // 16 - brown
            0xFF9E9E9E,     // 17 - grey
            0xFF607D8B);    // 18 - blue grey

    /**
     * Feature switches read once from Configuration in onCreateDialog and combined with isCategory
     * in setVisibilities; isCategory alone changes while the dialog is open.
     */
    private boolean isAmountVisible, isVatVisible, isCategory, isSpecialTaxMode, isCodeVisible;
    /**
     * List index of the edited item in the activity's listWares, or negative when a new item is
     * being created.
     */
    private int pos;
    private long parentId;
    private Item item;
    private ArrayAdapterSpinnerColors adapterColors;
    private boolean isCameraAsReader;
    private boolean isExcludeTax;
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateDialog, so it is ready
     * when the item is looked up and configuration is read.
     */
    private Activity activity;

    private EditText edittextCode, edittextLinkPlu, edittextName, edittextPrice, edittextAmount,
            edittextUsedVat, edittextCategory, edittextSubcategory, editextUnit, editextUnitAmount;
    private TextView textviewCode, textviewLinkPlu, textviewPrice, textviewAmount, textviewVat;
    private Spinner spinnerColors;
    private LinearLayout layoutCodes, layoutSubcategory, layuotUnits, layoutCategory;
    private RadioButton radioIsCategory, radioIsWare;
    private Button buttonSaveAndNew;
    private Button buttonSave;
    private Button buttonRemove;
    private ImageButton buttonScan;
    private CheckBox checkboxSpecTax;
    private ImageView imageviewSpecTax;

    /**
     * Passes pos and parentId through the arguments bundle, so the fragment can be recreated by
     * the framework and still read them in onCreateDialog.
     */
    public static DialogFragmentEditWare newInstance(int pos, long parentId) {
        DialogFragmentEditWare f = new DialogFragmentEditWare();
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        args.putLong("parentId", parentId);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        pos = getArguments().getInt("pos");
        parentId = getArguments().getLong("parentId");

        final View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_wares_edit_ware, null);
        layoutCodes = (LinearLayout) v.findViewById(R.id.layout_codes);
        layuotUnits = (LinearLayout) v.findViewById(R.id.layout_units);
        layoutCategory = (LinearLayout) v.findViewById(R.id.layout_category);
        layoutSubcategory = (LinearLayout) v.findViewById(R.id.layout_subcategory);
        imageviewSpecTax = (ImageView) v.findViewById(R.id.imageView_specialTaxMode);
        textviewCode = (TextView) v.findViewById(R.id.textView_code);
        textviewLinkPlu = (TextView) v.findViewById(R.id.textView_linkPlu);
        textviewPrice = (TextView) v.findViewById(R.id.textView_price);
        textviewAmount = (TextView) v.findViewById(R.id.textView_amount);
        textviewVat = (TextView) v.findViewById(R.id.textView_vat);
        spinnerColors = (Spinner) v.findViewById(R.id.spinner_colors);
        radioIsCategory = (RadioButton) v.findViewById(R.id.radioButton_isCategory);
        radioIsWare = (RadioButton) v.findViewById(R.id.radioButton_isWare);
        buttonSave = (Button) v.findViewById(R.id.button_save);
        buttonSaveAndNew = (Button) v.findViewById(R.id.button_saveAndNew);
        buttonRemove = (Button) v.findViewById(R.id.button_remove);
        buttonScan = (ImageButton) v.findViewById(R.id.button_scan);
        checkboxSpecTax = (CheckBox) v.findViewById(R.id.checkBox_specialTaxMode);
        edittextCode = (EditText) v.findViewById(R.id.editText_itemCode);
        edittextLinkPlu = (EditText) v.findViewById(R.id.editText_itemLinkPlu);
        edittextName = (EditText) v.findViewById(R.id.editText_itemName);
        edittextPrice = (EditText) v.findViewById(R.id.editText_itemPrice);
        edittextAmount = (EditText) v.findViewById(R.id.editText_itemAmount);
        edittextUsedVat = (EditText) v.findViewById(R.id.editText_usedVat);
        edittextCategory = (EditText) v.findViewById(R.id.editText_category);
        edittextSubcategory = (EditText) v.findViewById(R.id.editText_subcategory);
        editextUnit = (EditText) v.findViewById(R.id.editText_unit);
        editextUnitAmount = (EditText) v.findViewById(R.id.editText_unitAmount);

        // Not focusable, so a tap opens the VAT chooser instead of a keyboard and the value can
        // only come from the list.
        edittextUsedVat.setFocusable(false);
        edittextUsedVat.setOnClickListener(view -> {

            double[] vats = Configuration.getVats(getActivity());
            // Only the first half of the configured rates, plus one, are offered; for example, 6
            // stored values give 4 entries.
            String[] usedVats = new String[vats.length / 2 + 1];
            int checkedItemIndex = 0;
            for (int i = 0; i < usedVats.length; i++) {
                usedVats[i] = DataHelper.normalizeNumber(vats[i]);
                // Whichever offered rate equals the item's VAT becomes pre-checked; with no match
                // the first entry stays checked.
                if (vats[i] == item.vat) {
                    checkedItemIndex = i;
                }
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Select_VAT)
                    .setSingleChoiceItems(usedVats, checkedItemIndex, (dialog, which) -> {
                        // The chosen label is parsed back to a double, so item.vat holds the value
                        // as it was shown.
                        item.vat = Double.parseDouble(usedVats[which]);
                        edittextUsedVat.setText(DataHelper.normalizeNumber(item.vat));
                        dialog.dismiss();
                    })
                    .create().show();
        });

        edittextCategory.setFocusable(false);
        edittextCategory.setOnClickListener(view -> {
            // Hungarian builds list the RMS main categories, Slovak builds offer just Item and
            // Package, and other builds get an empty chooser.
            String[] categories = new String[0];
            if (Configuration.IS_HU) categories = RmsHungary.getMainCategories();
            else if (Configuration.IS_SK) {
                categories = new String[]{getString(R.string.Item), getString(R.string.Package)};
            }
            final String[] finalCategories = categories;
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Category)
                    .setSingleChoiceItems(categories, -1, (dialog, which) -> {
                        String mainCategory = finalCategories[which];
                        edittextCategory.setText(mainCategory);
                        if (Configuration.IS_HU) {
                            String sub = edittextSubcategory.getText().toString();
                            String parent = RmsHungary.getMainCategory(sub);
                            // A subcategory that does not belong to the newly chosen main category
                            // is cleared, so the pair stays consistent.
                            if (!parent.equals(mainCategory)) {
                                edittextSubcategory.setText("");
                            }
                        }
                        dialog.dismiss();
                    })
                    .create().show();
        });

        edittextSubcategory.setFocusable(false);
        edittextSubcategory.setOnClickListener(view -> {
            String category = edittextCategory.getText().toString();
            // Subcategories are filtered by the current category text, which may be empty when
            // nothing is chosen yet.
            String[] subcategories = RmsHungary.getSubcategories(category);
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Subcategory)
                    .setSingleChoiceItems(subcategories, -1, (dialog, which) -> {
                        String subcategory = subcategories[which];
                        edittextSubcategory.setText(subcategory);
                        // Choosing a subcategory first fills in its main category, so the user may
                        // start with either field.
                        if (edittextCategory.getText().toString().isEmpty()) {
                            edittextCategory.setText(RmsHungary.getMainCategory(subcategory));
                        }
                        dialog.dismiss();
                    })
                    .create().show();
        });

        editextUnit.setFocusable(false);
        editextUnit.setOnClickListener(view -> {

            int checkedItemIndex = -1;
            // The unit chooser pre-checks the item's unit ignoring case; the last match wins, and
            // -1 leaves nothing checked.
            String[] units = RmsHungary.getUnits();
            for (int i = 0; i < units.length; i++) {
                if (units[i].equalsIgnoreCase(item.unit)) {
                    checkedItemIndex = i;
                }
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle("Units")
                    .setSingleChoiceItems(units, checkedItemIndex, (dialog, which) -> {
                        item.unit = units[which];
                        editextUnit.setText(item.unit);
                        dialog.dismiss();
                    })
                    .create().show();
        });


        // The price field accepts at most two decimals, so getDouble later parses a value of cent
        // precision.
        edittextPrice.setFilters(new InputFilter[]{new DataHelper.InputFilter2Decimals()});

        // Edit mode: the existing item is edited in place, Save and New is hidden, and only the
        // radio matching its type is shown, so a ware cannot be turned into a group or back.
        if (pos >= 0) {
            item = ((ActivityWares2) activity).listWares.get(pos);
            v.findViewById(R.id.button_saveAndNew).setVisibility(View.GONE);
            // type 2 = group
            isCategory = item.type == EetDb.ITEM_TYPE_WARE_CATEGORY;
            radioIsCategory.setText(getString(R.string.Edit_group));
            radioIsWare.setText(getString(R.string.Edit_ware));
            radioIsCategory.setVisibility(isCategory ? View.VISIBLE : View.GONE);
            radioIsWare.setVisibility(!isCategory ? View.VISIBLE : View.GONE);
            radioIsCategory.setChecked(isCategory);
            radioIsWare.setChecked(!isCategory);
            buttonRemove.setVisibility(View.VISIBLE);
        } else {
            // New mode starts from the default VAT and the parent passed in, shows both radios,
            // and hides Remove because there is nothing to delete yet.
            item = new Item();
            item.vat = Configuration.getDefaultVat(activity);
            item.parentId = parentId;
            isCategory = false;
            radioIsCategory.setText(R.string.New_group);
            radioIsWare.setText(R.string.New_ware);
            radioIsCategory.setVisibility(View.VISIBLE);
            radioIsWare.setVisibility(View.VISIBLE);
            buttonRemove.setVisibility(View.GONE);
        }

        adapterColors = new ArrayAdapterSpinnerColors(getActivity(), LIST_COLORS);
        spinnerColors.setAdapter(adapterColors);

        int index = 0;
        // Searches for the item's color and stops at the last index, so an unknown color selects
        // entry 18 (blue grey) rather than going out of range.
        while (index < LIST_COLORS.size() - 1) {
            if (LIST_COLORS.get(index) == item.getItemColorAsInt()) {
                break;
            }
            index++;
        }
        spinnerColors.setSelection(index);


        isAmountVisible = Configuration.isStockSupported(activity);
        isVatVisible = Configuration.isTaxable(activity);
        // Special tax mode and tax-exclusive prices only apply when the business is taxable; the
        // camera button additionally needs item codes to be enabled.
        isSpecialTaxMode = Configuration.isSpecialTaxMode(activity) && Configuration.isTaxable(activity);
        isCodeVisible = Configuration.isCodeSupported(activity);
        isCameraAsReader = Configuration.isCameraAsReader(activity) && isCodeVisible;
        isExcludeTax = Configuration.isExcludeTax(activity) && Configuration.isTaxable(activity);
        // Both run only after item and isCategory are set, since they read that state.
        setVisibilities();
        updateSpinnerIcon();

        buttonSave.setOnClickListener(this);
        buttonSaveAndNew.setOnClickListener(this);
        buttonRemove.setOnClickListener(this);
        buttonScan.setOnClickListener(this);
        radioIsWare.setOnCheckedChangeListener(this);
        radioIsCategory.setOnCheckedChangeListener(this);
        edittextCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Save buttons are disabled while the typed code matches another item's code, so
                // duplicates cannot be saved.
                boolean isAcceptable = isCodeUnique(s.toString());
                buttonSave.setEnabled(isAcceptable);
                buttonSaveAndNew.setEnabled(isAcceptable);
            }
        });


        // Fields are filled from the item only on first creation, so values restored after
        // recreation are not overwritten with the item's stored ones.
        if (savedInstanceState == null) {
            setEditValues(item);
        }

        return new AlertDialog.Builder(getActivity())
                .setView(v)
                .create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled scan returns no data and leaves the code field as it was; otherwise the
        // "code" extra replaces it, which also re-runs the uniqueness check.
        if (requestCode == RESULT_CAMERA_READER && data != null) {
            String text = data.getStringExtra("code");
            edittextCode.setText(text);
        }
    }

    @Override
    public void onClick(View v) {

        // Scanning returns early, before any form value is copied into the item.
        if (v == buttonScan) {
            Intent intent = new Intent(getActivity(), ActivityBarcodeScanner.class);
            intent.putExtra("isAutoFinish", true);
            startActivityForResult(intent, RESULT_CAMERA_READER);
            return;
        }

        // Locale.US keeps the hex digits ASCII; for example 0xFFF44336 becomes "#FFF44336".
        // Comparing with the old value tells updateItem whether the color changed.
        String color = String.format(Locale.US, "#%8X", LIST_COLORS.get(spinnerColors.getSelectedItemPosition()));
        boolean isColorChanged = !color.equals(item.color);

        // Every button other than Scan copies the form into the item first, including Remove
        // before its confirmation.
        item.isSpecialTaxMode = checkboxSpecTax.isChecked();
        item.code = edittextCode.getText().toString();
        item.linkPlu = edittextLinkPlu.getText().toString();
        item.name = edittextName.getText().toString();
        item.amount = getDouble(edittextAmount);
        item.color = color;
        item.unitAmount = editextUnitAmount.getText().toString();

        String category = edittextCategory.getText().toString();
        String subcategory = edittextSubcategory.getText().toString();
        // Hungarian builds store "main - sub" in RMS form only when both parts are set; otherwise
        // item.category keeps its previous value.
        if (Configuration.IS_HU && !category.isEmpty() && !subcategory.isEmpty()) {
            item.category = RmsHungary.toJsonValue(category) + " - " + RmsHungary.toJsonValue(subcategory);
        } else if (Configuration.IS_SK && !category.isEmpty()) {
            // Slovak builds store a fixed PACKAGE or ITEM key instead of the localized label, and
            // a package is forced to zero VAT.
            item.category = (category.equals(getString(R.string.Package)) ? "PACKAGE" : "ITEM");
            if ("PACKAGE".equals(item.category)) {
                item.vat = 0;
            }
        }


        // The single price field holds either the gross or the tax-exclusive price, depending on
        // the configured mode, and checkPrices is told which one was entered.
        if (!isExcludeTax) {
            item.price = getDouble(edittextPrice);
        } else {
            item.price_excl_tax = getDouble(edittextPrice);
        }
        item.checkPrices(isExcludeTax);

        if (v == buttonRemove) {
            removeItem();
        } else {
            // A new group gets the next id after the last stored category id, while a new ware
            // gets 0.
            if (pos == -1) {
                // type 2 = group, 1 = ware
                item.type = isCategory ? 2 : 1;
                item.itemId = isCategory ? new EetDb().getLastCategoryId(activity) + 1 : 0;
                item.parentId = parentId;
                ((ActivityWares2) activity).addItem(item);
            } else {
                ((ActivityWares2) activity).updateItem(item, isColorChanged);
            }
        }

        // Save closes the dialog; Save and New keeps it open with a fresh item using the default
        // VAT. That item has no parentId of its own, so the next add sets it from the parentId
        // field.
        if (v == buttonSave) {
            dismiss();
        } else if (v == buttonSaveAndNew) {
            item = new Item();
            item.vat = Configuration.getDefaultVat(activity);
            setEditValues(item);
        }
    }

    /**
     * Asks for confirmation; only Yes removes the item through the activity and closes the edit
     * dialog, while No leaves it open.
     */
    private void removeItem() {
        FragmentActivity context = getActivity();
        new AlertDialog.Builder(context)
                .setTitle(R.string.Remove)
                .setPositiveButton(R.string.Yes, (dialog, which) -> {
                    ((ActivityWares2) activity).removeItem(item);
                    dismiss();
                })
                .setNegativeButton(R.string.No, null)
                .create().show();
    }

    /**
     * Both radios report here; the unchecked side is ignored, so each switch is handled once, by
     * the newly checked button.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
            return;
        }

        if (buttonView == radioIsCategory) {
            isCategory = true;
        } else if (buttonView == radioIsWare) {
            isCategory = false;
        }

        // Redraws the color icons as folder or receipt and shows or hides the ware-only fields for
        // the new type.
        updateSpinnerIcon();
        setVisibilities();
    }

    /**
     * Every field here is hidden for a group; for a ware each one also depends on its own feature
     * switch or on the country build.
     */
    private void setVisibilities() {
        layoutCodes.setVisibility(isCodeVisible && !isCategory ? View.VISIBLE : View.GONE);
        layuotUnits.setVisibility(Configuration.IS_HU && !isCategory ? View.VISIBLE : View.GONE);
        layoutCategory.setVisibility(Configuration.IS_HU || Configuration.IS_SK ? !isCategory ? View.VISIBLE : View.GONE : View.GONE);
        layoutSubcategory.setVisibility(Configuration.IS_HU && !isCategory ? View.VISIBLE : View.GONE);

        imageviewSpecTax.setVisibility(isSpecialTaxMode && !isCategory ? View.VISIBLE : View.GONE);

        textviewAmount.setVisibility(isAmountVisible && !isCategory ? View.VISIBLE : View.GONE);
        textviewVat.setVisibility(isVatVisible && !isCategory ? View.VISIBLE : View.GONE);
        checkboxSpecTax.setVisibility(isSpecialTaxMode && !isCategory ? View.VISIBLE : View.GONE);
        edittextAmount.setVisibility(isAmountVisible && !isCategory ? View.VISIBLE : View.GONE);
        edittextUsedVat.setVisibility(isVatVisible && !isCategory ? View.VISIBLE : View.GONE);
        buttonScan.setVisibility(isCameraAsReader && !isCategory ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills every input from the given item, so Save and New can reuse it to clear the form with a
     * fresh item.
     */
    private void setEditValues(Item item) {
        checkboxSpecTax.setChecked(item.isSpecialTaxMode);
        edittextCode.setText(item.code);
        edittextLinkPlu.setText(item.linkPlu);
        edittextName.setText(item.name);
        edittextPrice.setText(DataHelper.normalizePrice(isExcludeTax ? item.price_excl_tax : item.price));
        edittextAmount.setText(DataHelper.normalizeAmount(item.amount));
        edittextUsedVat.setText(DataHelper.normalizeNumber(item.vat));
        editextUnit.setText(item.unit);
        editextUnitAmount.setText(item.unitAmount);

        String cat = item.category;
        if (Configuration.IS_HU) {
            if (!TextUtils.isEmpty(cat)) {
                // Splits the stored "main - sub" text on hyphens and uses only the first two
                // parts, each trimmed and converted to display text.
                String[] values = cat.split("-");
                if (values.length > 0) {
                    edittextCategory.setText(RmsHungary.toText(values[0].trim()));
                }
                if (values.length > 1) {
                    edittextSubcategory.setText(RmsHungary.toText(values[1].trim()));
                }
            }
        } else if (Configuration.IS_SK) {
            //PACKAGE,ITEM
            String category = "PACKAGE".equals(cat) ? getString(R.string.Package) : "ITEM".equals(cat) ? getString(R.string.Item) : "";
            edittextCategory.setText(category);
        }

        // Focus goes to the name, so the user can type it straight after the form is filled.
        edittextName.requestFocus();
    }

    /**
     * Rebinds every visible spinner row, so getView and getDropDownView redraw with the current
     * isCategory.
     */
    private void updateSpinnerIcon() {
        adapterColors.notifyDataSetChanged();
    }

    /**
     * Inner class so its rows can read the fragment's isCategory; each row shows the same icon
     * tinted with the color at its position.
     */
    public class ArrayAdapterSpinnerColors extends ArrayAdapter<Integer> implements SpinnerAdapter {

        private final List<Integer> colors;

        public ArrayAdapterSpinnerColors(Context context, List<Integer> colors) {
            super(context, R.layout.layout_wares_listitem_color, colors);
            this.colors = colors;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                // Drop-down rows are inflated without a parent, and closed rows with the parent
                // but not attached.
                view = inflater.inflate(R.layout.layout_wares_listitem_color, null);
            }

            ImageView imageviewColor = (ImageView) view.findViewById(R.id.imageview_color);
            imageviewColor.setImageResource(isCategory ? R.mipmap.ic_folder_white_24dp : R.mipmap.ic_receipt_white_24dp);
            imageviewColor.setColorFilter(colors.get(position));
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.layout_wares_listitem_color, parent, false);
            }

            ImageView imageviewColor = (ImageView) view.findViewById(R.id.imageview_color);
            imageviewColor.setImageResource(isCategory ? R.mipmap.ic_folder_white_24dp : R.mipmap.ic_receipt_white_24dp);
            imageviewColor.setColorFilter(colors.get(position));
            return view;
        }
    }

    /**
     * Empty or unparsable text gives 0, so a blank amount or price is saved as zero instead of
     * failing.
     */
    private double getDouble(TextView textView) {
        try {
            double value = 0;
            String text = textView.getText().toString();
            if (!text.isEmpty()) {
                value = Double.parseDouble(text);
            }
            return value;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * An empty code always counts as unique; otherwise the search checks the activity's unsorted
     * list ignoring case, skips entries without a code, and allows a match only when it has the
     * edited item's own id.
     */
    private boolean isCodeUnique(String code) {
        if (!code.isEmpty()) {
            for (Item item : ((ActivityWares2) activity).listUnsortedWares) {
                if (!TextUtils.isEmpty(item.code)) {
                    if (code.equalsIgnoreCase(item.code)) {
                        if (item.id != this.item.id) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
