/*
 * Keeps the receipt lines in memory, restores them with the typed entry and the account name from
 * the saved state, and rebuilds the list, display and action bar from them in showItems after
 * every change. The fifteen user buttons match the UserButton list from Configuration by index. A
 * tap turns the entry into a line. A long press passes the PIN and then goes through onPinOk to
 * the edit dialog, whose result comes back in onClickOkEditButton and is stored at once. Paying
 * builds a Receipt from a copy of the lines, and onTaskDone clears the screen and deletes the open
 * account of the same name after a normal receipt.
 */
package cz.calnora.eet.babisjevul;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cz.calnora.eet.babisjevul.databinding.ActivityCalculatorBinding;
import cz.calnora.eet.babisjevul.databinding.LayoutCalcNextButtonsBinding;

/**
 * The quick-entry screen: an amount typed on the keypad becomes a receipt line through a user
 * button, which gives the line its label and VAT (Configuration.getCalcUserButtons). A long press
 * edits a button behind the PIN for ACTION_EDIT_CALC_BUTTONS. The lines are kept as open accounts
 * and paid through the payment dialog and EetSenderTask as on the main screen.
 */
public class ActivityCalculator extends AppCompatActivity implements
        EetSenderTask.OnDoneListener,
        DialogFragmentPin.PinDialogListener {

    /**
     * Prefix of the PIN tag; the button index is appended, e.g. editButton7, and onPinOk cuts the
     * prefix off again to find button 7.
     */
    private static final String TAG_EDIT_BUTTON = "editButton";

    /**
     * Name of the open account being edited, empty when the lines belong to no account;
     * OpenReceipts gets it to release that account, and onTaskDone deletes the account by this
     * name.
     */
    public String receiptName = "";
    /**
     * Keypad input with a comma as decimal separator, e.g. 12,5; it is emptied once it becomes a
     * line or on clear.
     */
    private String entry = "";
    private List<Item> items = new ArrayList<>();
    private List<UserButton> buttons;
    /**
     * Index i here and index i in buttons are the same user button: 0 to 4 come from the
     * calculator layout, 5 to 14 from the extra row.
     */
    private final Button[] userButtons = new Button[15];
    private TextView textViewEntry;
    private ArrayAdapter<String> adapter;

    /**
     * One stored user button; id is its position among the fifteen screen buttons, label names the
     * line it creates and vat is that line's rate.
     */
    static class UserButton {
        int id;
        String label;
        double vat;

        UserButton(int id, String label, double vat) {
            this.id = id;
            this.label = label;
            this.vat = vat;
        }
    }

    /**
     * The buttons are stored as a JSON array of {id, label, vat}; getUserButtons reads it back.
     */
    static String getUserButtonsAsString(List<UserButton> buttons) {
        JSONArray array = new JSONArray();
        try {
            for (UserButton button : buttons) {
                // A JSONException ends the loop, so the returned array then holds only the buttons
                // written before it.
                array.put(new JSONObject().put("id", button.id).put("label", button.label).put("vat", button.vat));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    static List<UserButton> getUserButtons(String sButtons) {
        List<UserButton> buttons = new ArrayList<>();
        try {
            // Invalid JSON or a missing key ends the parsing and the buttons read so far are
            // returned, possibly none; onCreate pads the list to fifteen.
            JSONArray array = new JSONArray(sButtons);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                buttons.add(new UserButton(o.getInt("id"), o.getString("label"), o.getDouble("vat")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return buttons;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Configuration is initialised before any of its getters below are read.
        Configuration.init(this);

        // After a recreate, the lines, account name and typed entry come back from the bundle
        // written by onSaveInstanceState; a fresh start begins empty.
        if (savedInstanceState != null) {
            items = DataHelper.getItemsByJsonString(savedInstanceState.getString("items"));
            receiptName = savedInstanceState.getString("receiptName", "");
            entry = savedInstanceState.getString("entry", "");
        }

        ActivityCalculatorBinding binding = ActivityCalculatorBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // The extra row of ten user buttons is inflated into the calculator layout and hidden when
        // its setting is off; its buttons still get listeners below.
        LayoutCalcNextButtonsBinding next = LayoutCalcNextButtonsBinding.inflate(getLayoutInflater(), binding.layoutCalculator, true);
        next.layoutNextButtons.setVisibility(Configuration.isCalcNextUserButtonVisible(this) ? View.VISIBLE : View.GONE);

        textViewEntry = binding.layoutCalculator.findViewWithTag("display");
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        binding.listViewItems.setAdapter(adapter);
        // A long press on a line deletes it and redraws; returning true marks the press as
        // handled.
        binding.listViewItems.setOnItemLongClickListener((parent, view, position, id) -> {
            items.remove(position);
            showItems();
            return true;
        });

        for (int i = 0; i < 5; i++) {
            userButtons[i] = binding.layoutCalculator.findViewWithTag(String.valueOf(i));
        }
        Button[] nextButtons = {next.buttonUser5, next.buttonUser6, next.buttonUser7, next.buttonUser8, next.buttonUser9,
                next.buttonUser10, next.buttonUser11, next.buttonUser12, next.buttonUser13, next.buttonUser14};
        // The ten buttons of the extra row fill slots 5 to 14 after the five found by tag.
        System.arraycopy(nextButtons, 0, userButtons, 5, nextButtons.length);
        for (int i = 0; i < userButtons.length; i++) {
            final int buttonId = i;
            // buttonId is a final copy of i, so each listener keeps its own index.
            userButtons[i].setOnClickListener(v -> onClickUserButton(buttonId));
            userButtons[i].setOnLongClickListener(v -> {
                DialogFragmentPin.runWithPin(this, EkasaUtils.ACTION_EDIT_CALC_BUTTONS, TAG_EDIT_BUTTON + buttonId);
                return true;
            });
        }

        // Fewer than fifteen stored buttons are filled up with blank ones whose id is their
        // position, so buttons.get(i) exists for every screen button; a blank label makes a tap
        // open the editor.
        buttons = Configuration.getCalcUserButtons(this);
        while (buttons.size() < userButtons.length) {
            buttons.add(new UserButton(buttons.size(), "", 0));
        }
        showUserButtons();
        showItems();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The lines are kept as the same JSON that onCreate reads back with
        // DataHelper.getItemsByJsonString.
        outState.putString("items", DataHelper.getItemsAsJsonString(items));
        outState.putString("receiptName", receiptName);
        outState.putString("entry", entry);
    }

    /**
     * A button without a label shows the hint from the layout.
     */
    private void showUserButtons() {
        for (int i = 0; i < userButtons.length; i++) {
            userButtons[i].setText(buttons.get(i).label);
        }
    }

    private void showItems() {
        boolean isTaxable = Configuration.isTaxable(this);
        String currency = EkasaUtils.getCurrency();
        adapter.clear();
        for (Item item : items) {
            // Each row shows the name, then the count and x only when the amount is not 1, the
            // price with two decimals and the currency, and the VAT percent only for a taxable
            // business.
            adapter.add(item.name + "   " + (item.amount != 1 ? DataHelper.normalizeAmount(item.amount) + " x " : "")
                    + DataHelper.formatNumber(item.price, 2) + " " + currency
                    + (isTaxable ? "   " + DataHelper.normalizeNumber(item.vat) + " %" : ""));
        }
        textViewEntry.setText(entry);
        // The title shows the total of all lines, and the subtitle shows the account name or
        // nothing.
        getSupportActionBar().setTitle(DataHelper.formatNumber(Receipt.getSumByItems(items), 2) + " " + currency + getString(R.string._total));
        getSupportActionBar().setSubtitle(TextUtils.isEmpty(receiptName) ? null : receiptName);
    }

    // ---- keypad and user buttons

    public void onClickKey(View view) {
        String key = ((Button) view).getText().toString();
        int comma = entry.indexOf(',');
        // one decimal comma and at most two decimals
        if (comma >= 0 && (key.equals(",") || entry.length() - comma > 2)) return;
        entry += key;
        textViewEntry.setText(entry);
    }

    public void onClickClear(View view) {
        entry = "";
        textViewEntry.setText(entry);
    }

    /**
     * The typed amount becomes a line named by the button at its VAT; an empty entry adds nothing.
     * A button that has no label yet opens its editing instead.
     */
    private void onClickUserButton(int buttonId) {
        UserButton button = buttons.get(buttonId);
        if (button.label.isEmpty()) {
            DialogFragmentPin.runWithPin(this, EkasaUtils.ACTION_EDIT_CALC_BUTTONS, TAG_EDIT_BUTTON + buttonId);
            return;
        }
        double price;
        try {
            // The comma becomes a dot for parsing, so 12,5 gives 12.5; an empty or unparsable
            // entry adds no line and keeps the entry as it is.
            price = Double.parseDouble(entry.replace(',', '.'));
        } catch (NumberFormatException e) {
            return;
        }
        // A zero price is accepted only when zero-priced items are enabled.
        if (price == 0 && !Configuration.isZeroItemEnabled(this)) return;
        // One piece at the typed price; the button's VAT applies only when the business is
        // taxable, otherwise 0.
        items.add(new Item(button.label, 1, price, Configuration.isTaxable(this) ? button.vat : 0));
        entry = "";
        showItems();
    }

    public void onClickOkEditButton(int buttonId, String label, double vat) {
        // The edited button replaces the one at its index, and the whole list is written to
        // Configuration at once, so it survives a restart.
        buttons.set(buttonId, new UserButton(buttonId, label, vat));
        Configuration.setCalcUserButtons(this, buttons);
        showUserButtons();
    }

    // ---- open accounts

    private void showOpenReceipts(int dialogType) {
        // With the API client for open accounts the list comes through
        // OpenReceipts.crudAndStartDialog, otherwise from the local dialog.
        if (Configuration.isApiClientForOpenReceipts(this)) {
            OpenReceipts.crudAndStartDialog(this, dialogType, null, null, null, true, null);
        } else {
            DialogFragmentOpenReceipts.newInstance(dialogType).show(getSupportFragmentManager(), "dialogSaveOpenReceipt");
        }
    }

    /**
     * As on the main screen: the selected account replaces the lines and is locked to this
     * terminal; the account edited so far is released.
     */
    public void onOpenReceiptSelected(long recId, int unused) {
        // OpenReceipts.open gets the current account name to release it; null means nothing was
        // opened and the screen stays as it is.
        Receipt opened = OpenReceipts.open(this, recId, receiptName);
        if (opened == null) return;

        // The lines of the opened account are read from EetDb by type 0 and the account id as
        // parent.
        items = new EetDb().getItemsByTypeAndParentId(this, 0, recId);
        receiptName = opened.getName();
        showItems();
    }

    /**
     * Saves the lines as the open account name, added to the lines of existingOrNull when given,
     * sends them to the order printers and clears the screen.
     */
    public void onOpenReceiptSave(String name, Receipt existingOrNull) {
        // This screen saves with an empty comment and no note.
        Receipt opened = OpenReceipts.save(this, name, existingOrNull, receiptName, items, "", null);
        clearReceipt();
        OpenReceipts.continueAfterCheckPrintOrder(this, name, opened);
    }

    private void clearReceipt() {
        items = new ArrayList<>();
        receiptName = "";
        entry = "";
        showItems();
    }

    // ---- issuing

    public void onClickPay(View view) {
        processReceipt();
    }

    private void processReceipt() {
        // Nothing is issued when there are no lines, or when the total is zero and zero receipts
        // are not enabled.
        if (items.isEmpty() || (Receipt.getSumByItems(items) == 0 && !Configuration.isZeroReceiptEnabled(this))) return;
        // When the time check shows its dialog, processReceipt is passed as the action to run
        // again and this call stops.
        if (EkasaUtils.isCheckTimeDialogDisplayed(this, this::processReceipt)) return;
        if (!DataHelper.isLicensedByAxis(this)) return;

        Receipt receipt = new Receipt();
        receipt.setType(EetDb.RECEIPT_TYPE_NORMAL);
        // The receipt gets a copy of the list, so later changes to the screen leave it unchanged.
        receipt.setItems(new ArrayList<>(items));
        receipt.setName(receiptName);
        receipt.setSellerId(Configuration.isSellers(this) ? States.getInt(this, "seller_id", 0) : 0);
        // With confirmation or received-amount entry the payment dialog takes over. Otherwise the
        // whole total, rounded by the cash rounding setting, counts as paid in cash and the
        // receipt is sent at once.
        if (Configuration.isConfirm(this) || Configuration.isReceivedAmount(this)) {
            DialogFragmentPayment.newInstance(receipt).show(getSupportFragmentManager(), "dialogPayment");
        } else {
            receipt.setPaidBy0(DialogFragmentPayment.getRounded(Configuration.getCashRounding(this), Receipt.getSumByItems(receipt.getItems())));
            new EetSenderTask(this, receipt, this).execute();
        }
    }

    @Override
    public void onTaskDone(Receipt receipt) {
        // Only a normal receipt clears the screen; if its lines came from a named open account,
        // that account is deleted by its name.
        if (receipt.getType() == EetDb.RECEIPT_TYPE_NORMAL) {
            if (!TextUtils.isEmpty(receiptName)) {
                Receipt opened = new Receipt();
                opened.setName(receiptName);
                OpenReceipts.deleteOpenReceipt(this, opened);
            }
            clearReceipt();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 8:
                // The result carries the id of a chosen open account in RECEIPT_ID; a cancelled
                // result or id 0 changes nothing.
                if (resultCode == RESULT_OK && data != null && data.getLongExtra("RECEIPT_ID", 0) != 0) {
                    onOpenReceiptSelected(data.getLongExtra("RECEIPT_ID", 0), 0);
                }
                break;
            case 101:
            case 102:
            case 200:
                // These request codes belong to the payment flow and are handed back to
                // DialogFragmentPayment.
                DialogFragmentPayment.forwardResult(this, requestCode, resultCode, data);
                break;
        }
    }

    // ---- PIN and menu

    @Override
    public void onPinOk(String tag) {
        if (tag.startsWith(TAG_EDIT_BUTTON)) {
            // The tag editButtonN yields N, the index of the button to edit; the dialog's OK
            // returns through onClickOkEditButton.
            UserButton button = buttons.get(Integer.parseInt(tag.substring(TAG_EDIT_BUTTON.length())));
            DialogFragmentEditCalcButton.newInstance(button.id, button.label, button.vat).show(getFragmentManager(), "dialogEditCalcButton");
        }
    }

    @Override
    public void onPinCancel(String tag) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both entries are added only when open accounts or tables are enabled.
        if (Configuration.isOpenReceiptsEnabled(this) || Configuration.isTables(this)) {
            menu.add(Menu.NONE, R.id.action_open_receipts, Menu.NONE, R.string.Open_receipts);
            menu.add(Menu.NONE, R.id.action_save_receipt, Menu.NONE, "Uložiť účet");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_open_receipts) {
            showOpenReceipts(DialogFragmentOpenReceipts.DIALOG_TYPE_LOAD);
            return true;
        } else if (menuItem.getItemId() == R.id.action_save_receipt) {
            showOpenReceipts(DialogFragmentOpenReceipts.DIALOG_TYPE_SAVE);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
