/*
 * Builds and maintains an editable list of receipt lines, one inflated row per Item, keeping the
 * items list and the child rows of layoutItems in the same order so an index in one addresses the
 * other. Subclasses call setItems before onCreate runs, set the visibility and editability flags,
 * and receive every change through the abstract onItem callbacks. Text typed into a row flows
 * through LocalTextWacher into the Item's fields, and pressing Next on the last row appends a new
 * blank row. Deleting a printed row splits off one marked unit instead of dropping the row.
 * showSum recomputes the derived prices of type 1 and type 2 rows, totals the list into the action
 * bar title and customer display, and enables or disables the receipt button.
 */
package cz.calnora.eet.babisjevul;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cz.calnora.EetUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Abstract base activity. Row fields register this class as their focus listener, so focus gains
 * reach onFocusChange and then onItemFocused.
 */
abstract public class ItemsActivity extends AppCompatActivity implements View.OnFocusChangeListener {

    /**
     * Child i is the row for items.get(i), and each row's tag is its Item. Index-based methods
     * here rely on this alignment.
     */
    public LinearLayout layoutItems;
    /**
     * Must be set through setItems before onCreate, which reads its size. It is shared by
     * reference with getItems, so callers see every change made here.
     */
    private List<Item> items;

    /**
     * These layout flags are read when a row is built. Changing them only affects rows added
     * later, except for the fields that refreshVatViews applies to existing rows.
     */
    public boolean isCodeVisible = false;
    public boolean isFolderVisible = false;
    public boolean isCheckboxVisible = false;
    public boolean isAmountVisible = true;
    public boolean isVatVisible = true;
    public boolean isNameEditable = true;
    public boolean isPriceEditable = true;
    public boolean isAmountEditable = true;
    public boolean isAmountFocusable = false;
    public boolean isVatEditable = true;
    public boolean isSpecialTaxMode = false;
    public boolean isExcludeTax = false;
    public boolean isZeroPriceEnabled = false;
    public boolean isRemoveEnabled = true;
    public boolean isAdditionalCurrency = false;
    /**
     * Loaded from Configuration in onCreate. It controls both the sum column header and each row's
     * sum field.
     */
    private boolean isSum = false;
    /**
     * Set while code moves focus itself, so onFocusChange stays silent. The code then reports
     * onItemFocused once, explicitly.
     */
    private boolean focusListenerDisabled = false;

    /**
     * Read once in onCreate and passed to CustomerDisplay.show in showSum.
     */
    private int hardware;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hardware = Configuration.getHardware();
        isSum = Configuration.isShowLineSum(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The header columns follow the flags as they stand at this moment. Later, refreshVatViews
        // updates only the VAT, special tax mode, amount and price headers.
        findViewById(R.id.textView_control).setVisibility(isCheckboxVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.imageView_specialTaxMode).setVisibility(isSpecialTaxMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.textView_code).setVisibility(isCodeVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.textView_amount).setVisibility(isAmountVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.textView_vat).setVisibility(isVatVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.textView_sum).setVisibility(isSum ? View.VISIBLE : View.GONE);

        String currency = EkasaUtils.getCurrency();
        TextView textViewPrice = findViewById(R.id.textView_price);
        // The price header reads "per piece", with "excl. VAT" added on a second line when prices
        // are entered without tax.
        textViewPrice.setText(isExcludeTax ? currency + " za kus\nbez DPH" : currency + " za kus");

        layoutItems = findViewById(R.id.linearLayout_items);

        // An empty list gets one blank row, reported through onItemCreated, so the screen opens
        // with a row to type into.
        if (items.size() == 0) {
            Item item = new Item();
            items.add(item);
            onItemCreated(item);
        }

        for (Item item : items) {
            addItemToView(item);
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if (!focusListenerDisabled && b) {
            View parent = (View) view.getParent();
            Item item = (Item) parent.getTag();
            if (item == null) {
                parent = (View) parent.getParent();
                item = (Item) parent.getTag();
            }
            onItemFocused(item);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Copies the checkbox state into item.isChecked and reports the change with the checkbox's own
     * id. The checkbox's parent must be the tagged row.
     */
    View.OnClickListener onClickCheckboxListener = new View.OnClickListener() {
        public void onClick(View view) {
            Item item = (Item) ((View) view.getParent()).getTag();
            item.isChecked = ((CheckBox) view).isChecked();
            onItemChanged(item, view.getId());
        }
    };

    /**
     * findViewById returns the clicked view itself when the ids match, so this reads the clicked
     * checkbox. The change is reported with the checkbox id.
     */
    View.OnClickListener onClickUsedWareListener = new View.OnClickListener() {
        public void onClick(View view) {
            Item item = (Item) ((View) view.getParent()).getTag();
            item.isSpecialTaxMode = ((CheckBox) view.findViewById(R.id.checkBox_specialTaxMode)).isChecked();
            onItemChanged(item, R.id.checkBox_specialTaxMode);
        }
    };

    /**
     * Forwards a tap on the category button of a type 2 row to the subclass.
     */
    View.OnClickListener onClickCategoryListener = new View.OnClickListener() {
        public void onClick(View view) {
            Item item = (Item) ((View) view.getParent()).getTag();
            onItemCategoryClicked(item);
        }
    };

    /**
     * An index of -1 makes LinearLayout append the row at the end.
     */
    public View addItemToView(Item item) {
        return addItemToView(item, -1);
    }

    /**
     * Inflates one row, tags it with the item, fills and wires every field from the item and the
     * current flags, then inserts it at index. The item must already sit at the matching position
     * in items, because the price and sum display compare it against the last element of items.
     */
    public View addItemToView(final Item tmpItem, int index) {
        LayoutInflater inflater = getLayoutInflater();
        View inflatedView = inflater.inflate(R.layout.layout_line, null, false);
        inflatedView.setTag(tmpItem);

        // control
        CheckBox checkboxControl = inflatedView.findViewById(R.id.checkBox_control);
        checkboxControl.setOnClickListener(onClickCheckboxListener);
        checkboxControl.setVisibility(isCheckboxVisible ? View.VISIBLE : View.GONE);
        checkboxControl.setChecked(tmpItem.isChecked);

        // item: special tax mode
        CheckBox checkboxSpecialTaxMode = inflatedView.findViewById(R.id.checkBox_specialTaxMode);
        checkboxSpecialTaxMode.setChecked(tmpItem.isSpecialTaxMode);
        checkboxSpecialTaxMode.setOnClickListener(onClickUsedWareListener);
        checkboxSpecialTaxMode.setVisibility(isSpecialTaxMode ? View.VISIBLE : View.GONE);
        // In folder mode, type 2 rows hide the special tax checkbox with INVISIBLE instead of
        // GONE, so the checkbox still takes up its space in the row.
        if (isFolderVisible && tmpItem.type == 2 && isSpecialTaxMode) {
            checkboxSpecialTaxMode.setVisibility(View.INVISIBLE);
        }

        // item: folder
        ImageButton imageButtonCategory = inflatedView.findViewById(R.id.imageButton_type);
        imageButtonCategory.setOnClickListener(onClickCategoryListener);
        // The category button appears only on type 2 rows, and only when folders are shown.
        imageButtonCategory.setVisibility(isFolderVisible && tmpItem.type == 2 ? View.VISIBLE : View.GONE);

        // item: code
        EditText editTextCode = inflatedView.findViewById(R.id.editText_itemCode);
        // Initial values are written before each field's watcher is attached, so filling the row
        // does not write back into the item or fire onItemChanged.
        editTextCode.setText(tmpItem.code);
        editTextCode.addTextChangedListener(new LocalTextWacher(tmpItem, R.id.editText_itemCode));
        editTextCode.setVisibility(isCodeVisible ? View.VISIBLE : View.GONE);
        // The code field can be edited only on type 1 rows, and only while the code column is
        // shown.
        editTextCode.setEnabled(isCodeVisible && tmpItem.type == 1);

        // item: name
        EditText editTextName = inflatedView.findViewById(R.id.editText_itemName);
        editTextName.setText(tmpItem.name);
        editTextName.addTextChangedListener(new LocalTextWacher(tmpItem, R.id.editText_itemName));
        // The focus listener is detached while the new row grabs focus, so the gain is not
        // reported twice. onItemFocused is called directly instead, which makes each newly added
        // row the focused item.
        editTextName.setOnFocusChangeListener(null);
        editTextName.requestFocus();
        onItemFocused(tmpItem);
        editTextName.setOnFocusChangeListener(this);
        // The name can be edited only on type 0 rows while isNameEditable holds and the color does
        // not start with "Printed". That prefix covers "Printed", "PrintedAndMarked" and
        // "PrintedAndRemoved".
        editTextName.setEnabled(tmpItem.type == 0 && this.isNameEditable && (tmpItem.color == null || !tmpItem.color.startsWith("Printed")));

        // nastav barvu textu
        ColorStateList colorStateList = null;
        // Maps both the disabled state and the default state to the current default text color, so
        // disabled fields keep the normal color instead of greying out. The same list is reused
        // for the sum and price fields.
        int[][] states = new int[][] {new int[] { -android.R.attr.state_enabled }, new int[] {}};
        ColorStateList colorStates = editTextName.getTextColors();
        int[] colors = new int[] {colorStates.getDefaultColor(), colorStates.getDefaultColor()};
        colorStateList = new ColorStateList(states, colors);
        editTextName.setTextColor(colorStateList);
        // The selection highlight differs between enabled and disabled names.
        editTextName.setHighlightColor(editTextName.isEnabled() ? 0xFF81D4FA : 0x80BDBDBD);

        // detekce clavesy Enter v EditTextu
        editTextName.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                int action = event.getAction();
                // When barcode codes are supported and the camera is not the reader, Enter is
                // consumed. On down or multiple events it appends a newline to item.name and
                // reports a change, and up events are swallowed as well. In every other case,
                // including while textWatcherDisabled is set, it returns false and the default
                // handling runs.
                if (keyCode == KeyEvent.KEYCODE_ENTER && !textWatcherDisabled) {
                    if (Configuration.isCodeSupported(getApplicationContext()) && !Configuration.isCameraAsReader(getApplicationContext())) {  // je povoleno ctecka carovych kodu
                        if (action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_MULTIPLE) {
                            tmpItem.name += "\n";
                            onItemChanged(tmpItem, R.id.editText_itemName);
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        // item: note
        TextView textEventNote = inflatedView.findViewById(R.id.textview_note);
        // TextUtils.isEmpty treats null as empty, so a null or empty note hides the label whatever
        // text it holds.
        textEventNote.setText("(" + tmpItem.note + ")");
        textEventNote.setVisibility(TextUtils.isEmpty(tmpItem.note) ? View.GONE : View.VISIBLE);

        // item: comment
        TextView textviewComment = inflatedView.findViewById(R.id.textview_comment);
        textviewComment.setText(tmpItem.comment);
        textviewComment.setVisibility(TextUtils.isEmpty(tmpItem.comment) ? View.GONE : View.VISIBLE);

        // item: sum
        EditText editTextSum = inflatedView.findViewById(R.id.editText_itemSum);
        // Display-only field. It is filled from computeSum and updated by the watchers on the
        // price, amount and VAT fields.
        editTextSum.setText(computeSum(tmpItem));
        editTextSum.setVisibility(isSum ? View.VISIBLE : View.GONE);
        editTextSum.setEnabled(false);
        editTextSum.setTextColor(colorStateList);

        // item: price
        EditText editTextPrice = inflatedView.findViewById(R.id.editText_itemPrice);
        // The field shows the excl-tax or incl-tax unit price according to isExcludeTax, and its
        // watcher writes back into that same field of the item.
        double price = this.isExcludeTax ? tmpItem.price_excl_tax : tmpItem.price;
        // Requires items to be non-empty and this item to be already in it. For example, with zero
        // prices disabled, a new blank last row priced 0 shows "" instead of a zero price.
        boolean showZeroPrice = isZeroPriceEnabled && !items.get(items.size() - 1).name.equals(Configuration.TEXT_ITEM);  // nulova cena posledni polozky se zobrazi jen pri povolene nulove cene, pokud posledni polozka neni textova
        if (tmpItem == items.get(items.size() - 1) && price == 0 && !showZeroPrice) {
            editTextPrice.setText("");
        } else {
            editTextPrice.setText(DataHelper.normalizePrice(price));
        }
        editTextPrice.addTextChangedListener(new LocalTextWacher(tmpItem, R.id.editText_itemPrice, editTextSum));
        editTextPrice.setOnEditorActionListener(new LocalEditorActionListener(tmpItem));
        editTextPrice.setOnFocusChangeListener(this);
        editTextPrice.setEnabled(tmpItem.type == 0 && this.isPriceEditable && (tmpItem.color == null || !tmpItem.color.startsWith("Printed")));
        editTextPrice.setTextColor(colorStateList);
        // Uses a numeric keyboard with a decimal point, with input limited by the DataHelper
        // filter.
        editTextPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editTextPrice.setFilters(new InputFilter[] { new DataHelper.InputFilter2Decimals() });

        // item: amount
        EditText editTextAmount = inflatedView.findViewById(R.id.editText_itemAmount);
        editTextAmount.setText(DataHelper.normalizeAmount(tmpItem.amount));
        editTextAmount.addTextChangedListener(new LocalTextWacher(tmpItem, R.id.editText_itemAmount, editTextSum));
        // Next on the amount field can create a new row only when VAT is hidden or read-only.
        // Otherwise the VAT field's listener handles it.
        if (!isVatVisible || !isVatEditable) {
            editTextAmount.setOnEditorActionListener(new LocalEditorActionListener(tmpItem));
        }
        editTextAmount.setOnFocusChangeListener(this);
        editTextAmount.setVisibility(isAmountVisible ? View.VISIBLE : View.GONE);
        boolean isAmountEditable = this.isAmountEditable && (tmpItem.color == null || !tmpItem.color.startsWith("Printed"));
        // Unless isAmountFocusable is set, the amount field cannot take focus. When it is
        // editable, a tap calls onItemAmountClicked so the subclass supplies the value.
        editTextAmount.setFocusable(this.isAmountFocusable);
        if (isAmountEditable && !this.isAmountFocusable) {
            editTextAmount.setOnClickListener(v -> onItemAmountClicked(tmpItem));
        }

        // item: vat
        EditText editTextVat = inflatedView.findViewById(R.id.editText_itemTax);
        editTextVat.setText(DataHelper.normalizeNumber(tmpItem.vat));
        editTextVat.addTextChangedListener(new LocalTextWacher(tmpItem, R.id.editText_itemTax, editTextSum));
        editTextVat.setOnEditorActionListener(new LocalEditorActionListener(tmpItem));
        editTextVat.setOnFocusChangeListener(this);
        editTextVat.setVisibility(isVatVisible ? View.VISIBLE : View.GONE);
        // VAT is locked for items with a non-zero percent, which showSum uses as a percentage. Type 2
        // rows show no VAT at all.
        editTextVat.setEnabled(isVatEditable && tmpItem.percent == 0 && (tmpItem.color == null || !tmpItem.color.startsWith("Printed")));
        // This setText runs after the VAT watcher is attached. Unless textWatcherDisabled is set,
        // blanking the field also sets item.vat to 0 through the watcher.
        if (tmpItem.type == 2) {
            editTextVat.setText("");
        }

        // delete
        ImageButton imageButtonDelete = inflatedView.findViewById(R.id.imageButton_delete);
        // The shared delete listener expects the button's parent to be the tagged row.
        imageButtonDelete.setOnClickListener(onClickListenerDelete);

        // oznaceni ze je oznacene jako vytisknute a smazane
        if (tmpItem.color != null && tmpItem.color.startsWith("PrintedAnd")) {
            setItemAsMarkedOrRemoved(inflatedView);
        }

        layoutItems.addView(inflatedView, index);

        return inflatedView;
    }

    /**
     * Disables and unchecks the control checkbox, then strikes through the name and amount and
     * colors them red.
     */
    private void setItemAsMarkedOrRemoved(View inflatedView) {
        CheckBox checkbox = inflatedView.findViewById(R.id.checkBox_control);
        checkbox.setChecked(false);
        checkbox.setEnabled(false);
        EditText editTextName = inflatedView.findViewById(R.id.editText_itemName);
        editTextName.setPaintFlags(editTextName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        editTextName.setTextColor(0xFFF44336);
        editTextName = inflatedView.findViewById(R.id.editText_itemAmount);
        editTextName.setPaintFlags(editTextName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        editTextName.setTextColor(0xFFF44336);
    }

    /**
     * The XOR flips the strike flag, which clears the strike set by setItemAsMarkedOrRemoved. The
     * method also restores black text and re-enables the checkbox.
     */
    private void setItemAsPrinted(View inflatedView) {
        CheckBox checkbox = inflatedView.findViewById(R.id.checkBox_control);
        checkbox.setEnabled(true);
        EditText editTextName = inflatedView.findViewById(R.id.editText_itemName);
        editTextName.setPaintFlags(editTextName.getPaintFlags() ^ Paint.STRIKE_THRU_TEXT_FLAG);
        editTextName.setTextColor(0xFF000000);
        editTextName = inflatedView.findViewById(R.id.editText_itemAmount);
        editTextName.setPaintFlags(editTextName.getPaintFlags() ^ Paint.STRIKE_THRU_TEXT_FLAG);
        editTextName.setTextColor(0xFF000000);
    }

    /**
     * Removes the item from items, found through equals, and removes the row from the layout. If
     * the list becomes empty, a fresh blank row is created and reported through onItemCreated.
     * onItemRemoved is left to the caller.
     */
    private void removeItemInView(View lineView) {
        Item item = (Item) lineView.getTag();
        items.remove(item);
        layoutItems.removeView(lineView);

        if (items.size() == 0) {
            Item lastItem = new Item();
            items.add(lastItem);
            onItemCreated(lastItem);
            addItemToView(lastItem);
        }
    }

    /**
     * Deletion does nothing while isRemoveEnabled is false.
     */
    View.OnClickListener onClickListenerDelete = new View.OnClickListener() {
        public void onClick(View view) {
            if (isRemoveEnabled) {
                removeOrMarkItem((View) view.getParent());
            }
        }
    };

    /**
     * Zkus odstranit oznacenu polozku ci ji nastav jako smazanou.
     *
     * @param lineView polozka k odstraneni nebo k oznaceni jako smazane
     */
    private void removeOrMarkItem(View lineView) {
        // An unprinted row is removed outright. A "Printed" row gives up one unit to a marked row.
        // A "PrintedAndMarked" row reverts to "Printed". A "PrintedAndRemoved" row matches no case
        // here and is only reported as changed.
        Item item = (Item) lineView.getTag();

        if (item.color == null || !item.color.startsWith("Printed")) {
            removeItemInView(lineView);  // nevytisknuta polozka -> smaz ji
            onItemRemoved(item);
            return;
        }

        switch (item.color) {
            case "Printed":  // vytisknuta polozka -> o jeden kus snizim a ten kus oznacim
                // The row index doubles as the list index, which relies on rows and items staying
                // aligned.
                int index = layoutItems.indexOfChild(lineView);  // potrebuji znat index smazaneho
                Item itemNext = null;
                // The next row is captured before any removal, because removing this row shifts
                // every later index down by one.
                if (index < items.size() - 1) {
                    itemNext = (Item) layoutItems.getChildAt(index + 1).getTag();  // nasledujici polozka
                }

                // For example, a Printed row at index 4 with amount 3 drops to 2, and index moves
                // to 5 so the marked unit lands below it. If the amount was 1, the row is removed
                // instead and index 4 then refers to the former next row.
                if (--item.amount > 0) {  // odstran jeden kus
                    refreshAmountInView(index);
                    index++;
                } else {
                    removeItemInView(lineView);
                }

                // Continuing the example, if the row at 5 is "PrintedAndMarked" with the same
                // name, its amount goes from 1 to 2. Otherwise a one-unit "PrintedAndMarked" copy
                // is inserted at index 5, in both the list and the layout.
                if (itemNext != null && "PrintedAndMarked".equals(itemNext.color) && item.name.equals(itemNext.name)) {  // nasledujici je oznacena se stejnym nazvem
                    itemNext.amount++;
                    refreshAmountInView(index);
                } else {
                    Item itemNew = new Item(item);
                    itemNew.color = "PrintedAndMarked";
                    itemNew.amount = 1;
                    items.add(index, itemNew);
                    addItemToView(itemNew, index);
                }
                break;
            case "PrintedAndMarked":  // bylo vytisknuto a oznaceno -> nastav ho jako vytisknuto
                // A second delete on a marked row clears the marking and restores normal styling.
                // Its units are not merged back into the printed row.
                item.color = "Printed";
                setItemAsPrinted(lineView);
                break;
        }

        // Reached for every printed row. It reports the original item even when its row was
        // removed because its amount reached 0.
        onItemChanged(item, R.id.imageButton_delete);
    }

    /**
     * A trailing row with an empty name is skipped when there is more than one row. For example,
     * with 4 rows and a blank last one, index becomes 3, row 2 is removed or marked, and without a
     * hardware scanner focus moves to row 1's name.
     */
    public void removeLastItemInView() {
        int index = layoutItems.getChildCount();
        if (index > 1 && items.get(index - 1).name.isEmpty()) {
            index--;  // nastav na posledni aktivni polozku
        }

        removeOrMarkItem(layoutItems.getChildAt(index - 1));

        if (index > 2 && (!Configuration.isCodeSupported(this) || Configuration.isCameraAsReader(this))) {
            layoutItems.getChildAt(index - 2).findViewById(R.id.editText_itemName).requestFocus();
        }
    }

    /**
     * Computes the unit price, excl or incl tax per isExcludeTax, times the amount. For example,
     * 12.5 × 2 gives 25 formatted by normalizePrice. A zero sum on the last row shows "" under the
     * same rule as the price field.
     */
    private String computeSum(Item item) {
        double sum = (this.isExcludeTax ? item.price_excl_tax : item.price) * item.amount;
        boolean showZeroPrice = this.isZeroPriceEnabled && !items.get(items.size() - 1).name.equals(Configuration.TEXT_ITEM);  // nulova suma posledni polozky se zobrazi jen pri povolene nulove cene, pokud posledni polozka neni textova
        return item == items.get(items.size() - 1) && sum == 0 && !showZeroPrice ? "" : DataHelper.normalizePrice(sum);
    }

    /**
     * One watcher per field, bound to a single Item and a field id. It parses the text into the
     * matching Item field and, for numeric fields, refreshes that row's sum.
     */
    private class LocalTextWacher implements TextWatcher {

        Item item;
        int id;
        /**
         * Stays null for the code and name watchers, so setSumIfNeeded skips them.
         */
        EditText editTextSum;

        LocalTextWacher(Item item, int id) {
            this.item = item;
            this.id = id;
        }

        LocalTextWacher(Item item, int id, EditText editTextSum) {
            this.item = item;
            this.id = id;
            this.editTextSum = editTextSum;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        public void afterTextChanged(Editable editable) {
            // Lets code rewrite fields, as refreshItemInView does, without the text flowing back
            // into the item.
            if (textWatcherDisabled) {
                return;
            }

            // Parse failures are swallowed, which leaves the field's previous value and skips
            // onItemChanged. For example, "-" typed into the price throws, whereas an empty field
            // is stored as 0.
            try {
                String text = editable.toString();
                switch (id) {
                    case R.id.editText_itemAmount:
                        item.amount = text.isEmpty() ? 0 : Double.parseDouble(text);
                        setSumIfNeeded();
                        break;
                    case R.id.editText_itemCode:
                        item.code = text;
                        break;
                    case R.id.editText_itemName:
                        item.name = text;
                        break;
                    case R.id.editText_itemPrice:
                        if (isExcludeTax) {
                            item.price_excl_tax = text.isEmpty() ? 0 : Double.parseDouble(text);
                        } else {
                            item.price = text.isEmpty() ? 0 : Double.parseDouble(text);
                        }
                        setSumIfNeeded();
                        break;
                    case R.id.editText_itemTax:
                        // VAT is parsed as an integer, so "21.5" throws and the old rate stays.
                        item.vat = text.isEmpty() ? 0 : Integer.parseInt(text);
                        setSumIfNeeded();
                        break;
                }
                // Type 0 rows report changes to every field, while other row types report only
                // amount changes.
                if (item.type == 0 || id == R.id.editText_itemAmount) {
                    onItemChanged(item, id);
                }
            } catch (Exception ex) {
            }
        }

        /**
         * The sum is refreshed only when the sum column is shown and this watcher has a sum field.
         */
        private void setSumIfNeeded() {
            if (isSum && editTextSum != null) {
                editTextSum.setText(computeSum(item));
            }
        }

    }

    /**
     * Read by every LocalTextWacher and by the Enter key handler. Package-private, so code in the
     * same package can suppress write-back while it sets text.
     */
    boolean textWatcherDisabled = false;

    /**
     * On Next, invalid content consumes the action so focus stays put. If the bound item is last
     * in items, a blank row is appended and reported. Otherwise it returns false and the default
     * Next focus move happens.
     */
    private class LocalEditorActionListener implements TextView.OnEditorActionListener {

        private Item item;

        LocalEditorActionListener(Item item) {
            this.item = item;
        }

        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            if (id == EditorInfo.IME_ACTION_NEXT) {
                if (!isValidEntry((EditText) textView)) {
                    return true;
                }

                if (this.item == items.get(items.size() - 1)) {
                    Item item = new Item();
                    items.add(item);
                    onItemCreated(item);
                    addItemToView(item);
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Amount and VAT must parse as integers, price as a double, and a name is always accepted. Any
     * other id, including the code field, counts as invalid. For example, an amount of "1.5" or an
     * empty price fails, which blocks Next.
     */
    private boolean isValidEntry(EditText editText) {
        try {
            String text = editText.getText().toString();
            switch (editText.getId()) {
                case R.id.editText_itemAmount:
                    Integer.valueOf(text);
                    return true;
                case R.id.editText_itemName:
                    return true;
                case R.id.editText_itemPrice:
                    Double.valueOf(text);
                    return true;
                case R.id.editText_itemTax:
                    Integer.valueOf(text);
                    return true;
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    /**
     * The list is kept by reference, not copied. It must be mutable because rows are added to and
     * removed from it directly.
     */
    public void setItems(List<Item> items) {
        this.items = items;
    }

    public List<Item> getItems() {
        return this.items;
    }

    /**
     * @return If some items are checked, returns checked items, otherwise
     * all items are returned, but without items with color "PrintedAndRemoved"
     */
    public List<Item> getSelectedItems() {
        List<Item> checkedItems = new ArrayList<>();
        List<Item> deletedItems = new ArrayList<>();
        for (Item item : this.items) {
            if (item.isChecked) {
                checkedItems.add(item);
            }
            if ("PrintedAndRemoved".equals(item.color)) {
                deletedItems.add(item);
            }
        }
        if (checkedItems.size() == 0) {
            checkedItems.addAll(this.items);
        }
        // removeAll matches through equals and drops "PrintedAndRemoved" rows from either the
        // checked subset or the full list.
        checkedItems.removeAll(deletedItems);
        return checkedItems;
    }

    /**
     * Appends the item and its row. The previous row is removed if its price, per tax mode, is
     * zero and either zero prices are off, its name is TEXT_ITEM, or its name equals the new
     * item's code. For example, adding an item with zero prices off drops a trailing blank row
     * priced 0.
     */
    public View addItem(Item item) {
        this.items.add(item);
        View view = this.addItemToView(item);
        if (items.size() > 1) {
            Item prevItem = items.get(items.size() - 2);
            double prevItemPrice = this.isExcludeTax ? prevItem.price_excl_tax : prevItem.price;
            if (prevItemPrice == 0 && (!isZeroPriceEnabled || prevItem.name.equals(Configuration.TEXT_ITEM) || prevItem.name.equals(item.code))) {  // odeber predchozi polozku s nulovou cenou
                // The previous row is the second-to-last child, since the new row was just
                // appended.
                View prevView = layoutItems.getChildAt(layoutItems.getChildCount() - 2);
                removeItemInView(prevView);
            }

        }
        return view;
    }

    /**
     * Refills the existing list object instead of replacing it, so references held elsewhere stay
     * valid, and rebuilds every row. Only the blank row created for empty input is reported
     * through onItemCreated.
     */
    public void setAndShowItems(List<Item> aItems) {
        layoutItems.removeAllViews();
        items.clear();
        for (Item item : aItems) {
            items.add(item);
            addItemToView(item);
        }
        if (aItems.size() == 0) {
            Item item = new Item();
            items.add(item);
            onItemCreated(item);
            addItemToView(item);
        }
    }

    /**
     * Clears the list and every row, then leaves one blank row reported through onItemCreated.
     */
    public void removeAll() {
        layoutItems.removeAllViews();
        items.clear();

        Item item = new Item();
        items.add(item);
        onItemCreated(item);
        addItemToView(item);
    }

    /**
     * Without a selection, everything is cleared and 0 is returned. Otherwise checked rows are
     * removed and the remaining row count is returned.
     */
    public int removeAllChecked() {
        if (!this.isSelection()) {
            removeAll();

            return 0;
        } else {
            // getChildCount() se meni po zahozeni polozky
            int count = layoutItems.getChildCount();
            for (int i = 0; i < count; i++) {
                if (items.get(i).isChecked) {
                    View lineView = layoutItems.getChildAt(i);
                    removeItemInView(lineView);
                    // Removal shifts later rows down, so i is held back and count reduced. For
                    // example, with checked rows at 1 and 2 out of 4, row 1 is removed, the former
                    // row 2 becomes row 1 and is removed next, and 2 is returned.
                    i--;
                    count--;
                }
            }
            return count;
        }
    }

    /**
     * Rika, zda je udelany vyber polozek (tj ze jsou zaskrtle nejaku polozky).
     */
    private boolean isSelection() {
        // Returns false while the checkbox column is hidden, even if some items have isChecked
        // set.
        if (isCheckboxVisible) {
            for (Item item : items) {
                if (item.isChecked) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Vraci true, pokud dana polozka jiz existuje
     *
     * @param item polozka k vlozeni
     * @param expand zvys mnozstvi existujici shodne polozky
     * @return true, pokud shodna polozka jiz existovala
     */
    public boolean insertItem(Item item, boolean expand) {
        boolean exists = false;

        if (expand) {  // zvys mnozstvi existujici polozky se stejnym nazvem, cenou a DPH
            for (int i = 0; i < layoutItems.getChildCount(); i++) {
                View lineView = layoutItems.getChildAt(i);
                Item itemList = (Item) lineView.getTag();
                // A match needs the same name, incl-tax price and VAT. Printed rows never absorb
                // new units.
                if (item.name.equals(itemList.name) && item.price == itemList.price && item.vat == itemList.vat && (itemList.color == null || !itemList.color.startsWith("Printed"))) {
                    // With code support on, a 13-digit code starting with "2" adds the incoming
                    // item's amount. Any other item adds 1.
                    if (Configuration.isCodeSupported(this) && item.code != null && item.code.length() == 13 && item.code.startsWith("2")) {
                        itemList.amount += item.amount;
                    } else {
                        itemList.amount += 1;
                    }
                    EditText editTextAmount = lineView.findViewById(R.id.editText_itemAmount);
                    EditText editTextName = lineView.findViewById(R.id.editText_itemName);
                    EditText editTextSum = lineView.findViewById(R.id.editText_itemSum);
                    // Focus reporting is paused while the amount text and focus are set, then the
                    // row is reported once explicitly. The amount setText still goes through the
                    // watcher, which parses the value back and fires onItemChanged.
                    focusListenerDisabled = true;
                    editTextAmount.setText(DataHelper.normalizeAmount(itemList.amount));
                    editTextName.requestFocus();
                    editTextName.selectAll();
                    editTextSum.setText(computeSum(itemList));
                    focusListenerDisabled = false;
                    onItemFocused(itemList);
                    exists = true;
                    break;
                }
            }
        }

        if (!exists) {
            int itemsLimit = Configuration.getLimitReceiptItems(this);
            Item itemNew = new Item(item);
            // The new row is a copy with amount 1, except in the 13-digit "2" code case, where it
            // keeps the incoming amount.
            if (!Configuration.isCodeSupported(this) || item.code == null || item.code.length() != 13 || !item.code.startsWith("2")) {
                itemNew.amount = 1;
            }
            View lineView = addItem(itemNew);

            // limit polozek plati jen kdyz je ruzny od nuly
            if (items.size() > itemsLimit && itemsLimit != 0) {
                // The size is checked after addItem may already have dropped a previous zero-price
                // row. For example, with a limit of 50 the 51st row is removed again, and
                // onItemAdded is not called.
                removeItemInView(lineView);
                items.remove(itemNew);
            } else {
                onItemAdded(itemNew);
                onItemFocused(itemNew);

                // pri nepovolene nulove cene presun fokus na cenu
                boolean allowNull = Configuration.isZeroPriceEnabled(this);
                // Reads the zero-price setting straight from Configuration and checks the incoming
                // incl-tax price. When that price is 0, focus moves to the new last row's price
                // field.
                if (item.price == 0 && !allowNull) {
                    View itemView = layoutItems.getChildAt(layoutItems.getChildCount() - 1);
                    itemView.findViewById(R.id.editText_itemPrice).requestFocus();
                }
            }
        }

        return exists;
    }

    /**
     * Finds the row by tag identity and rewrites the name with watchers and focus reporting off.
     * It blanks amount and VAT in the view only, so the item's amount and vat fields keep their
     * values. Focus and the name change are then reported once each.
     */
    public void refreshItemInView(Item item) {
        for (int i = 0; i < layoutItems.getChildCount(); i++) {
            View lineView = layoutItems.getChildAt(i);
            Object taggedObject = lineView.getTag();

            if (taggedObject != item) {
                continue;
            }

            EditText editTextName = lineView.findViewById(R.id.editText_itemName);
            EditText editTextAmount = lineView.findViewById(R.id.editText_itemAmount);
            EditText editTextVat = lineView.findViewById(R.id.editText_itemTax);

            textWatcherDisabled = true;
            focusListenerDisabled = true;

            editTextName.setText(item.name);
            editTextName.requestFocus();
            editTextName.selectAll();

            editTextAmount.setText("");
            editTextVat.setText("");

            textWatcherDisabled = false;
            focusListenerDisabled = false;

            onItemFocused(item);
            onItemChanged(item, R.id.editText_itemName);
            break;
        }
    }

    /**
     * Shows item.price rounded to 2 decimals with a US locale, so the separator is a dot, in red
     * when negative. The price watcher receives this text unless textWatcherDisabled is set.
     */
    public void refreshItemPriceInView(int position) {
        View lineView = layoutItems.getChildAt(position);
        Item item = (Item) lineView.getTag();

        EditText editTextPrice = lineView.findViewById(R.id.editText_itemPrice);
        editTextPrice.setText(String.format(java.util.Locale.US, "%.2f", DataHelper.round(item.price, 2)));
        editTextPrice.setTextColor(item.price < 0 ? 0xFFF44336 : 0xFF000000);
    }

    /**
     * Mirrors the note handling in addItemToView for a row already shown.
     */
    public void refreshItemNoteInView(int position) {
        View lineView = layoutItems.getChildAt(position);
        Item item = (Item) lineView.getTag();

        TextView textEventNote = lineView.findViewById(R.id.textview_note);
        textEventNote.setText("(" + item.note + ")");
        textEventNote.setVisibility(TextUtils.isEmpty(item.note) ? View.GONE : View.VISIBLE);
    }

    /**
     * Mirrors the comment handling in addItemToView for a row already shown.
     */
    public void refreshItemCommentInView(int position) {
        View lineView = layoutItems.getChildAt(position);
        Item item = (Item) lineView.getTag();

        TextView textviewComment = lineView.findViewById(R.id.textview_comment);
        textviewComment.setText(item.comment);
        textviewComment.setVisibility(TextUtils.isEmpty(item.comment) ? View.GONE : View.VISIBLE);
    }

    /**
     * The amount watcher re-parses this text into item.amount and fires onItemChanged, unless
     * textWatcherDisabled is set.
     */
    public void refreshAmountInView(int position) {
        View lineView = layoutItems.getChildAt(position);
        Item item = (Item) lineView.getTag();

        EditText editTextAmount = lineView.findViewById(R.id.editText_itemAmount);
        editTextAmount.setText(DataHelper.normalizeAmount(item.amount));
    }

    /**
     * Retags the row at position with item, then redraws its name, price and amount. The items
     * list itself is not changed here.
     */
    public void setAndRefreshItemInView(Item item, int position) {
        layoutItems.getChildAt(position).setTag(item);
        refreshItemInView(item);
        refreshItemPriceInView(position);
        refreshAmountInView(position);
    }

    /**
     * Selection is read from each row's checkbox view. color must be a string Color.parseColor
     * accepts, such as "#RRGGBB", or it throws IllegalArgumentException.
     */
    public void refreshSelectedItemsInView(boolean refreshType, String color) {
        int count = layoutItems.getChildCount();
        for (int i = 0; i < count; i++) {
            View lineView = layoutItems.getChildAt(i);
            boolean selected = ((CheckBox) lineView.findViewById(R.id.checkBox_control)).isChecked();

            if (!selected) {
                continue;
            }

            Item item = (Item) lineView.getTag();

            if (color != null) {
                item.color = color;
                lineView.findViewById(R.id.editText_itemName).setBackgroundColor(Color.parseColor(color));
            }

            if (refreshType) {
                // With refreshType set, type 2 rows stay as they are and every other type becomes
                // 2. For example, a type 0 row becomes type 2, its special tax checkbox turns
                // invisible and the category button appears.
                int itemType = item.type == 2 ? 1 : 2;
                if (itemType == 2) {
                    item.type = itemType;
                    lineView.findViewById(R.id.checkBox_specialTaxMode).setVisibility(View.INVISIBLE);
                    lineView.findViewById(R.id.imageButton_type).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void refreshVatViews(boolean vatVisible, boolean nameEditable, boolean priceEditable, boolean amountEditable, boolean vatEditable, boolean specialTaxModeVisible, boolean excludeTax, boolean amountVisible, boolean allowNull) {
        this.isNameEditable = nameEditable;
        this.isPriceEditable = priceEditable;
        this.isAmountEditable = amountEditable;
        // VAT editability, special tax mode and tax-exclusive prices are all forced off when VAT
        // is hidden.
        this.isVatEditable = vatEditable & vatVisible;
        this.isVatVisible = vatVisible;
        this.isSpecialTaxMode = specialTaxModeVisible & vatVisible;
        this.isExcludeTax = excludeTax & vatVisible;
        this.isAmountVisible = amountVisible;
        this.isZeroPriceEnabled = allowNull;

        findViewById(R.id.textView_vat).setVisibility(isVatVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.imageView_specialTaxMode).setVisibility(isSpecialTaxMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.textView_amount).setVisibility(isAmountVisible ? View.VISIBLE : View.GONE);
        TextView textViewPrice = findViewById(R.id.textView_price);
        textViewPrice.setText(isExcludeTax ? "K\u010d za kus\nbez DPH" : "K\u010d za kus");

        int count = layoutItems.getChildCount();
        for (int i = 0; i < count; i++) {
            View lineView = layoutItems.getChildAt(i);
            // Pairs each row with items.get(i), relying on rows and items staying aligned.
            Item item = items.get(i);

            CheckBox checkBoxSpecialTaxMode = lineView.findViewById(R.id.checkBox_specialTaxMode);
            // Uses the raw argument here, not the isSpecialTaxMode field masked by vatVisible.
            checkBoxSpecialTaxMode.setVisibility(specialTaxModeVisible ? View.VISIBLE : View.GONE);
            checkBoxSpecialTaxMode.setEnabled(isVatEditable);

            EditText editTextName = lineView.findViewById(R.id.editText_itemName);
            editTextName.setEnabled(item.type == 0 && this.isNameEditable && (item.color == null || !item.color.startsWith("Printed")));
            editTextName.setHighlightColor(editTextName.isEnabled() ? 0xFF81D4FA : 0x80BDBDBD);

            lineView.findViewById(R.id.editText_itemPrice).setEnabled(item.type == 0 && this.isPriceEditable && (item.color == null || !item.color.startsWith("Printed")));

            EditText editTextAmount = lineView.findViewById(R.id.editText_itemAmount);
            editTextAmount.setEnabled(this.isAmountEditable);
            editTextAmount.setVisibility(isAmountVisible ? View.VISIBLE : View.GONE);

            TextView textviewVat = lineView.findViewById(R.id.editText_itemTax);
            textviewVat.setVisibility(isVatVisible ? View.VISIBLE : View.GONE);
            textviewVat.setEnabled(isVatEditable);
        }
    }

    /**
     * Computes sum of items, including items priced as a percentage,
     * shows it in the title and on the customer display and enables
     * or disables the given button.
     */
    public void showSum(Button buttonReceipt) {
        // A null button means nothing is computed, displayed or enabled.
        if (buttonReceipt == null) {
            return;
        }

        boolean selection = isSelection();
        double sum = 0;
        double sumGroup = 0;
        boolean vp = false;
        boolean zeroPrice = false;
        boolean zeroAmount = false;

        // nejdriv secti vsechny polozky krome polozek typu 2
        for (int i = 0; i < this.items.size(); i++) {
            Item item = this.items.get(i);

            // polozka typu 1 ma cenu jako procento z predchozi polozky
            if (item.type == 1 && i > 0) {
                Item parentItem = this.items.get(i - 1);
                // Math.round works on the value in cents. For example, parent price 199.90 ×
                // amount 3 × 10 percent gives 5997, which divided by 100 is 59.97.
                double newPrice = Math.round(parentItem.price * parentItem.amount * item.percent) / 100.0;
                // The field is rewritten only on change, which avoids a needless trip through the
                // price watcher.
                if (item.price != newPrice) {
                    setAndShowPrice(i, newPrice);
                }
            }

            if (item.type != 2) {
                // Marked or removed printed rows count as zero. Their original price is saved
                // once, negated, in savedValue.
                if (item.color != null && item.color.startsWith("PrintedAnd")) {
                    // The zero check keeps later showSum calls, which see price already 0, from
                    // overwriting the saved value. For example, price 25 gives savedValue -25 and
                    // price 0.
                    if (item.savedValue == 0) {
                        item.savedValue = -item.price;
                    }
                    item.price = 0;
                }

                // Only named rows count, so a blank trailing row does not block the receipt.
                // Marked and removed printed rows, now priced 0, do set this flag.
                if (item.price == 0 && !item.name.isEmpty()) {
                    zeroPrice = true;
                }

                if (item.amount == 0 && !item.name.isEmpty()) {
                    zeroAmount = true;
                }

                // With a selection, only checked rows are added to the total.
                if (!selection || item.isChecked) {
                    double sumItem = DataHelper.multiply(item.price, item.amount, 2);
                    sum += sumItem;

                    // sumGroup collects type 0 rows that are not followed by a type 1 row. For
                    // example, A(type 0, 100), B(type 1), C(type 0, 200) gives a sumGroup of 200.
                    if (item.type == 0 && (i == this.items.size() - 1 || this.items.get(i + 1).type != 1)) {
                        sumGroup += sumItem;
                    }
                }
            }

            if ("VP".equals(item.itemType)) {
                vp = true;
            }
        }

        // polozky typu 2 maji cenu jako procento ze sumy polozek typu 0
        for (int i = 0; i < this.items.size(); i++) {
            Item item = this.items.get(i);

            // Type 2 rows are added to the sum whether or not they are checked.
            if (item.type == 2) {
                // Type 2 items cost their percent of sumGroup, not rounded here. For example, percent 5
                // of 300 gives 15.
                double newPrice = item.percent / 100.0 * sumGroup;
                if (item.price != newPrice) {
                    setAndShowPrice(i, newPrice);
                }

                double sumItem = DataHelper.multiply(newPrice, item.amount, 2);
                sum += sumItem;
            }
        }

        // Any row with itemType "VP" replaces the computed total with Receipt.getSumByItems over
        // all items.
        if (vp) {
            sum = Receipt.getSumByItems(this.items);
        }

        String currency = EkasaUtils.getCurrency();
        // Gives 0 decimals when IS_CZ or IS_HU is set, and 2 otherwise.
        int fractItem = !Configuration.IS_CZ && !Configuration.IS_HU ? 2 : 0;
        String stringSum = DataHelper.formatNumber(sum, fractItem) + " " + currency;

        // pridej dodatecnou menu za kurs
        if (isAdditionalCurrency) {
            // For example, a sum of 250 at rate 25 gives 10, rounded by the configured rule and
            // shown with 2 decimals.
            double sumAdditional = sum / Configuration.getExchangeRate(this);
            stringSum += " / " + DataHelper.formatNumber(DialogFragmentPayment.getRounded(Configuration.getAdditionalCurrencyRounding(this), sumAdditional), 2) + " " + Configuration.getAdditionalCurrency(this) + " ";
        }

        stringSum += getString(R.string._total);
        getSupportActionBar().setTitle(stringSum);

        // The customer display shows the last row, or the one before it when the last row has no
        // name.
        Item itemActive = this.items.get(this.items.size() - 1);
        if (itemActive.name.isEmpty() && this.items.size() >= 2) {
            itemActive = this.items.get(this.items.size() - 2);
        }
        Item itemSum = new Item(getString(R.string.TOTAL), 0.0, sum, 0.0);
        Receipt receipt = new Receipt();
        receipt.setItems(this.items);
        receipt.setSum(sum);

        CustomerDisplay.show(this, hardware, receipt, itemActive, itemSum, false);

        // For example, a sum of 0 with zero receipts off disables the button, and any named row
        // with amount 0 disables it in every case.
        boolean haveValidSum = (sum != 0 || Configuration.isZeroReceiptEnabled(this)) && (!zeroPrice || Configuration.isZeroItemEnabled(this)) && !zeroAmount;

        buttonReceipt.setEnabled(haveValidSum);
    }

    /**
     * Sets the incl-tax price, recomputes the excl-tax price from VAT when in that mode, and
     * writes the 2-decimal text, which passes through the price watcher.
     */
    private void setAndShowPrice(int position, double newPrice) {
        View lineView = layoutItems.getChildAt(position);
        Item item = this.items.get(position);
        item.price = newPrice;
        if (isExcludeTax) {
            item.price_excl_tax = EetUtil.calculatePriceWithoutTax(newPrice, item.vat);
        }
        ((EditText) lineView.findViewById(R.id.editText_itemPrice)).setText(String.format(Locale.getDefault(), "%.2f", DataHelper.round(newPrice, 2)));
    }

    /**
     * Scans from the bottom for the row whose name or amount is focused. If that row's name is
     * empty and it is not the first row, the previous row gets the amount. For example, with focus
     * on a blank row 3, "5" goes into row 2's amount and is parsed by its watcher.
     */
    void setFocusedItemAmount(String multiplicator) {
        int count = this.layoutItems.getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            View lineView = this.layoutItems.getChildAt(i);
            EditText editTextName = lineView.findViewById(R.id.editText_itemName);
            EditText editTextAmount = lineView.findViewById(R.id.editText_itemAmount);
            if (editTextName.isFocused() || editTextAmount.isFocused()) {
                if (editTextName.getText().toString().isEmpty() && i > 0) {
                    i--;
                    lineView = this.layoutItems.getChildAt(i);
                    editTextAmount = lineView.findViewById(R.id.editText_itemAmount);
                }
                editTextAmount.setText(multiplicator);
                break;
            }
        }
    }

    /**
     * Called for each blank row this class creates, before the row is drawn.
     */
    abstract void onItemCreated(Item item);

    /**
     * Called only from insertItem, after a newly inserted row passes the item limit.
     */
    abstract void onItemAdded(Item item);

    /**
     * Called only for unprinted rows removed through removeOrMarkItem.
     */
    abstract void onItemRemoved(Item item);

    /**
     * Called for focus gains reported by onFocusChange, and explicitly after code moves focus
     * itself.
     */
    abstract void onItemFocused(Item item);

    abstract void onItemCategoryClicked(Item item);

    /**
     * id is the field or control that changed, or the delete button for remove-or-mark actions.
     */
    abstract void onItemChanged(Item item, int id);

    /**
     * Called when an editable amount field that cannot take focus is tapped.
     */
    abstract void onItemAmountClicked(Item item);

}
