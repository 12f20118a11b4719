/*
 * Builds a cancellation receipt, or a repair receipt when the ACTION extra is "REPAIR", from the
 * existing receipt given by RECEIPT_ID. Items are loaded once, negated for cancellation, tagged
 * with a reference to the original, and handed to the inherited item editor. Editing flags are set
 * from configuration before super.onCreate. On done, HU cancellations with Sam4s output may first
 * collect customer data. processReceipt then clears the sums and registration fields and either
 * opens a payment dialog or sends directly. onTaskDone returns the new receipt id as STORNO_ID and
 * finishes.
 */
package cz.calnora.eet.babisjevul;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import cz.calnora.DeviceTc;

import java.util.List;

public class ActivityStorno extends ItemsActivity implements
        View.OnClickListener,
        EetSenderTask.OnDoneListener,
        DialogFragmentEditCustomer.EditCustomerListener {

    private Receipt receipt;
    private WareButtons wareButtons;
    private boolean isWaresVisible;
    private Button buttonDone;
    private LinearLayout layoutWares;
    private boolean isRepair;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Configuration is initialised before any of its flags are read below.
        Configuration.init(this);
        long receiptId = getIntent().getLongExtra("RECEIPT_ID", 0);
        String action = getIntent().getStringExtra("ACTION");
        isRepair = "REPAIR".equals(action);

        EetDb db = new EetDb();
        receipt = db.getReceiptById(this, receiptId);

        // The loaded receipt is reused as the new document: received amount reset, marked canceled
        // unless repairing, and issued now.
        receipt.setReceivedAmount(0);
        receipt.setCanceled(!isRepair);
        receipt.setIssueDate(System.currentTimeMillis());

        List<Item> items;
        // Items come from the database only on first creation. After recreation the saved JSON
        // already holds the negated or edited items, so the transformation is not applied twice.
        if (savedInstanceState == null) {
            items = new EetDb().getItemsByTypeAndParentId(this, 0, receiptId);

            if (!isRepair) ReceiptHelper.includeDiscounts(this, items);

            for (int k = 0; k < items.size(); k++) {
                Item item = items.get(k);
                if (!isRepair) {
                    // Cancellation flips both price fields so the new receipt totals minus the
                    // original.
                    item.price = -item.price;
                    item.price_excl_tax = -item.price_excl_tax;
                }

                // The reference uses the original's receipt id, falling back to its OKP when that
                // is null.
                item.referenceReceiptId = receipt.getReceiptId() != null
                        ? receipt.getReceiptId()
                        : receipt.getOkp();

                // In repair mode, items of type "VP" and the fixed voucher-remainder line are
                // dropped. k is decremented so the element that shifts into this index is not
                // skipped.
                if (isRepair && ("VP".equals(item.itemType) || "Nevyužitá suma poukazu".equals(item.name))) {
                    items.remove(k--);
                }

                item.itemType = isRepair ? "O" : "V";
            }
        } else {
            items = DataHelper.getItemsByJsonString(savedInstanceState.getString("items"));
        }

        super.setItems(items);

        setContentView(R.layout.app_bar_activity_main);

        // The single & and | operators evaluate both calls; for booleans the result matches && and
        // ||.
        isVatVisible = Configuration.isTaxable(this) & Configuration.isVatVisible(this);
        isNameEditable = false;
        isPriceEditable = Configuration.isPriceEditable(this);
        isAmountEditable = Configuration.isAmountEditable(this);
        isVatEditable = Configuration.IS_SK;

        isSpecialTaxMode = Configuration.isSpecialTaxMode(this) & Configuration.isTaxable(this);
        isExcludeTax = Configuration.isExcludeTax(this) & Configuration.isTaxable(this);
        isAmountVisible = Configuration.isAmountEditable(this) | Configuration.isMergeItems(this);
        isZeroPriceEnabled = Configuration.isZeroPriceEnabled(this) && Configuration.isZeroItemEnabled(this);
        // Removing requires more than one item. Since && binds tighter than ||, HU allows it only
        // when repairing, while SK and CZ allow it in both modes.
        isRemoveEnabled = items.size() > 1 && (Configuration.IS_SK || Configuration.IS_CZ || Configuration.IS_HU && isRepair);

        // Outside HU a cancellation is read-only: price, amount and VAT editing are turned off
        // regardless of configuration.
        if (!Configuration.IS_HU && !isRepair) {
            isNameEditable = false;
            isPriceEditable = false;
            isAmountEditable = false;
            isVatEditable = false;
        }
        isAmountFocusable = isAmountEditable;

        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        buttonDone = findViewById(R.id.button_done);
        buttonDone.setOnClickListener(this);
        String keyEnterText = Configuration.getKeyEnterText(this);
        buttonDone.setText(keyEnterText.isEmpty() ? getString(R.string.Print_receipt) : keyEnterText);
        buttonDone.setTextSize(TypedValue.COMPLEX_UNIT_SP, Configuration.getButtonsTextSize(this));
        layoutWares = findViewById(R.id.linearLayout_wares);

        Button buttonList = findViewById(R.id.button_list);
        // The ware panel and list toggle are used only for HU repairs. Otherwise the panel is
        // hidden in portrait and the list button is made invisible.
        if (!Configuration.IS_HU || !isRepair) {
            if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                layoutWares.setVisibility(View.GONE);
            }
            buttonList.setVisibility(View.INVISIBLE);
        } else {
            wareButtons = new WareButtons(this, this);
            wareButtons.loadData();

            isWaresVisible = Configuration.isWareVisible(this);
            showWares();
            wareButtons.showItemsByCategory(0);

            wareButtons.showWaresPrices(isExcludeTax);
            buttonList.setOnClickListener(this);
            buttonList.setTextSize(TypedValue.COMPLEX_UNIT_SP, Configuration.getButtonsTextSize(this));
        }

        findViewById(R.id.button_del).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_scale).setVisibility(View.GONE);

        super.showSum(buttonDone);
        getSupportActionBar().setSubtitle(receipt.getComment());
    }

    @Override
    protected void onPause() {
        super.onPause();
        DeviceTc.getInstance().close(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Items are saved as JSON so the restore branch in onCreate gets them back after
        // recreation.
        outState.putString("items", DataHelper.getItemsAsJsonString(super.getItems()));
    }

    @Override
    void onItemCreated(Item item) {
        // New items get the default VAT when taxable, otherwise 0.
        item.vat = Configuration.isTaxable(this) ? Configuration.getDefaultVat(this) : 0;
    }

    @Override
    void onItemAmountClicked(Item item) {

    }

    @Override
    void onItemCategoryClicked(Item item) {

    }

    @Override
    void onItemAdded(Item item) {
        // Once an item is added there are at least two, so removal is allowed again.
        isRemoveEnabled = true;
    }

    @Override
    public void onItemFocused(Item item) {

    }

    @Override
    public void onItemChanged(Item item, int totalPriceChanged) {
        super.showSum(buttonDone);
    }

    @Override
    public void onItemRemoved(Item item) {

        super.showSum(buttonDone);
        // Dropping to a single item disables removal, keeping at least one item on the receipt.
        if (getItems().size() == 1) isRemoveEnabled = false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_done:
                // HU cancellations sent via Sam4s USB or Bluetooth, or shown as a Sam4s QR, first
                // collect customer details. The dialog's OK leads to onClickOkEditCustomer, which
                // then calls processReceipt.
                if (Configuration.IS_HU && receipt.isCanceled() && (Configuration.isSam4sSendViaUsb(this)
                        || Configuration.isSam4sSendViaBt(this) || Configuration.isSam4sShowQr(this))) {
                    DialogFragmentEditCustomer dialogFragment = DialogFragmentEditCustomer.newInstance(receipt);
                    dialogFragment.show(getSupportFragmentManager(), "dialogEditCustomer");
                } else {
                    processReceipt();
                }
                break;
            case R.id.button_list:
                isWaresVisible = !isWaresVisible;
                showWares();
                break;
            default:
                // Any other clicked view is a ware button. Its tagged Item is copied so the
                // template item is not modified.
                Item item = new Item((Item) view.getTag());
                wareButtons.onClickWareButton(item, buttonDone);
        }
    }

    @Override
    public void onClickOkEditCustomer(String firstname, String lastname, String address, String city, String zipCode, String varSym, String faxNum, long datetime, String inComment) {

        // Customer fields are joined with "|" and end with "|NY/" followed by the comment.
        String note = firstname + "|" + lastname + "|" + address + "|" + city + "|" + zipCode + "|" + varSym + "|" + faxNum + "|" + Sam4s.normalizeDatetime(datetime) + "|NY/" + inComment;
        receipt.setNote(note);

        processReceipt();
    }

    private void showWares() {
        // Landscape always shows the wares; portrait follows the toggle.
        boolean isIncludedToLayout = isWaresVisible || getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        layoutWares.setVisibility(isIncludedToLayout ? View.VISIBLE : View.GONE);
    }

    private void processReceipt() {

        receipt.setItems(super.getItems());

        // SK, and HU when registration is not disabled, point the storno at the original's receipt
        // id or OKP. Every other case uses the original's number.
        if (Configuration.IS_SK || Configuration.IS_HU && !Configuration.isNoReg(this))
            receipt.setStornoNumber(receipt.getReceiptId() != null ? receipt.getReceiptId() : receipt.getOkp());
        else
            receipt.setStornoNumber(receipt.getNumber());

        // The fik is cleared unless it holds the "NEREGISTROVAT" marker, which is kept. The PKP
        // and all sums and payment fields are reset so the copied values from the original are not
        // carried over.
        if ("NEREGISTROVAT".equals(receipt.getFik()) == false)
            receipt.setFik(null);

        receipt.setPkp(null);

        receipt.setSum(0);
        receipt.setPaidBy0(0);
        receipt.setPaidBy1(0);
        receipt.setPaidBy2(0);
        receipt.setPaidBy3(0);
        receipt.setPaidBy4(0);
        receipt.setPaidBy5(0);
        receipt.setPaidBy6(0);

        int sellerId = 0;
        if (Configuration.isSellers(this)) {
            sellerId = States.getInt(this, "seller_id", 0);
            // A newline is added only when a comment already exists, then "Canceled by" or
            // "Repaired by" and the seller's name.
            String byName = TextUtils.isEmpty(receipt.getComment()) ? "" : "\n";
            byName += EkasaUtils.getString(this, isRepair ? R.string.Repaired_by : R.string.Canceled_by);
            byName += " " + SellersHelper.getInstance(this).getNameById(sellerId);
            receipt.setComment(receipt.getComment() + byName);
        }
        receipt.setSellerId(sellerId);

        // With confirmation or received-amount entry enabled, the payment dialog takes over.
        // Otherwise paidBy0 is set to the item total rounded by the cash-rounding setting, and the
        // receipt is sent with this activity as the done listener.
        if (Configuration.isConfirm(this) || Configuration.isReceivedAmount(this)) {
            DialogFragmentPayment paymentDialogFragment = DialogFragmentPayment.newInstance(receipt);
            paymentDialogFragment.show(getSupportFragmentManager(), "dialogPayment");
        } else {
            double total = Receipt.getSumByItems(receipt.getItems());
            double rounded = DialogFragmentPayment.getRounded(Configuration.getCashRounding(this), total);
            receipt.setPaidBy0(rounded);

            EetSenderTask task = new EetSenderTask(this, receipt, this);
            task.execute();
        }
    }

    @Override
    public void onTaskDone(Receipt receipt) {
        // The new receipt's id is returned to the caller as STORNO_ID with RESULT_OK.
        getIntent().putExtra("STORNO_ID", receipt.getId());
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
