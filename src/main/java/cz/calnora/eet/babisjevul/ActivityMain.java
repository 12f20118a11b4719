/*
 * Lines are held by ItemsActivity and changed here through its callbacks and through dialogs that
 * report back in the onClickOk methods. Those methods find the line to act on through
 * dialogItemPos. The setters mirror the account name, comment and note into Configuration, while
 * the paragon number and customer id live only in fields and the saved bundle. processReceipt and
 * the special-receipt callback build a Receipt and pass it to pay or straight to EetSenderTask,
 * and onTaskDone then clears the screen. Menu actions that open other screens first pass a PIN,
 * and onPinOk maps each PIN tag to the screen it starts.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import cz.calnora.BatteryStatusReceiver;
import cz.calnora.DeviceDriverSerialTc;
import cz.calnora.DialogFragmentChduChange;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import sk.meldelor.ekasa.chdu.Chdu;

/**
 * The sales screen and launcher: builds a receipt from ware buttons, scanned codes and typed
 * lines, keeps open accounts, and sends the receipt through the payment dialog and EetSenderTask.
 * The receipt in progress survives a restart in States ("items") and the receipt* preferences.
 */
public class ActivityMain extends ItemsActivity implements
        View.OnClickListener,
        EetSenderTask.OnDoneListener,
        DialogFragmentPin.PinDialogListener,
        DialogFragmentSellersPin.SellersPinDialogListener,
        DialogFragmentReturnItem.ReturnItemDialogListener,
        DialogFragmentEkasaSpecialReceipt.EkasaSpecialDialogListener {

    /**
     * Intent action carrying lines as JSON in the items extra and a receipt comment in comment;
     * onCreate handles it on a new start and onNewIntent on a running screen.
     */
    static final String ACTION_PROCESS_RECEIPT = "ACTION_PROCESS_RECEIPT";
    /**
     * Request codes for startActivityForResult, handled in onActivityResult.
     */
    static final int REQUEST_CODE_WARES = 2;
    static final int REQUEST_CODE_SETTINGS = 3;
    static final int REQUEST_CODE_SCANNER = 6;
    /**
     * Serial device the driver for the EboxSerial CHDU is opened on.
     */
    private static final String SERIAL_CHDU_DEVICE = "/dev/ttyS1";

    /**
     * Name of the open account on screen, empty when none; it is stored in Configuration by
     * setReceiptName.
     */
    public String receiptName;
    private String receiptComment;
    private String receiptNote;
    private String paragonNumber;
    private String customerId;
    private String customerIdType;

    private WareButtons wareButtons;
    private boolean isWaresVisible;
    private Button buttonDone;
    private LinearLayout layoutWares;
    /**
     * Last line that got focus; getFocusedItemPos uses it to choose the line for the item menu
     * actions.
     */
    private Item focusedItem;
    /**
     * Position of the line that a dialog opened from the menu or scanner acts on, -1 when none; it
     * is saved with the instance state so the dialog's result still reaches the same line after a
     * recreate.
     */
    private int dialogItemPos = -1;
    /**
     * VAT offered to the deducted-deposit dialog and given to the deposit line unless zeroVat is
     * chosen.
     */
    private double dialogVat;
    /**
     * True while no country state is chosen yet; it is saved in the bundle so the start tasks in
     * onCreate still run after the country dialog recreates the screen.
     */
    private boolean isStateNotSet;

    /**
     * On a RestApi or Sender broadcast whose Message is Refresh, the toolbar colour and the menu
     * are rebuilt; the receiver is registered in onResume and removed in onPause.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("Refresh".equals(intent.getStringExtra("Message"))) {
                refreshToolbar();
                invalidateOptionsMenu();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Configuration is initialised first, since its STATE and getters are read below.
        Configuration.init(this);

        List<Item> items;
        // The lines come from the saved bundle after a recreate, from the ACTION_PROCESS_RECEIPT
        // intent, or otherwise from States, in that order.
        if (savedInstanceState != null) {
            items = DataHelper.getItemsByJsonString(savedInstanceState.getString("items"));
            dialogItemPos = savedInstanceState.getInt("dialogItemPos", -1);
            dialogVat = savedInstanceState.getDouble("dialogVat");
            paragonNumber = savedInstanceState.getString("paragonNumber");
            customerId = savedInstanceState.getString("customerId");
            customerIdType = savedInstanceState.getString("customerIdType");
        } else if (ACTION_PROCESS_RECEIPT.equals(getIntent().getAction())) {
            items = DataHelper.getItemsByJsonString(getIntent().getStringExtra("items"));
            // The intent's comment is written to Configuration and the account name cleared there,
            // so the reads below pick them up.
            Configuration.setReceiptComment(this, getIntent().getStringExtra("comment"));
            Configuration.setReceiptName(this, "");
        } else {
            // The lines stored by onPause in States are restored, so an unfinished receipt
            // survives the app being closed.
            items = DataHelper.getItemsByJsonString(States.getString(this, "items"));
        }
        receiptName = Configuration.getReceiptName(this);
        receiptComment = Configuration.getReceiptComment(this);
        receiptNote = Configuration.getReceiptNote(this);

        // The lines are handed to ItemsActivity before the layout is set and before
        // super.onCreate.
        super.setItems(items);

        setContentView(R.layout.app_bar_activity_main);

        // a fresh install has no state and no settings yet: only the country dialog, which recreates the screen
        isStateNotSet = Configuration.STATE == Configuration.STATE_NOT_SET;
        if (isStateNotSet) {
            super.onCreate(savedInstanceState);
            // The country dialog is shown only on a first creation, and the rest of the setup is
            // skipped.
            if (savedInstanceState == null) DialogFragmentStates.newInstance().show(getSupportFragmentManager(), "dialogStates");
            return;
        }

        // These ItemsActivity switches are set before super.onCreate runs; VAT display, special
        // tax mode and tax exclusion each also need the business to be taxable.
        isVatVisible = Configuration.isTaxable(this) & Configuration.isVatVisible(this);
        isNameEditable = Configuration.isNameEditable(this);
        isPriceEditable = Configuration.isPriceEditable(this);
        isAmountEditable = Configuration.isAmountEditable(this);
        isAmountFocusable = false;
        isVatEditable = Configuration.isVatEditable(this);
        isCodeVisible = Configuration.isCodeSupported(this) & Configuration.isCodeVisible(this);
        isSpecialTaxMode = Configuration.isSpecialTaxMode(this) & Configuration.isTaxable(this);
        isExcludeTax = Configuration.isExcludeTax(this) & Configuration.isTaxable(this);
        // The amount column is shown when amounts are editable or equal lines are merged.
        isAmountVisible = Configuration.isAmountEditable(this) | Configuration.isMergeItems(this);
        // Zero prices need both the zero-price and the zero-item setting.
        isZeroPriceEnabled = Configuration.isZeroPriceEnabled(this) && Configuration.isZeroItemEnabled(this);
        isAdditionalCurrency = Configuration.isAdditionalCurrency(this);

        super.onCreate(savedInstanceState);

        buttonDone = findViewById(R.id.button_done);
        buttonDone.setOnClickListener(this);
        String keyEnterText = Configuration.getKeyEnterText(this);
        // A configured Enter key text replaces the default pay button label.
        buttonDone.setText(keyEnterText.isEmpty() ? getString(R.string.Print_receipt) : keyEnterText);
        buttonDone.setTextSize(TypedValue.COMPLEX_UNIT_SP, Configuration.getButtonsTextSize(this));
        layoutWares = findViewById(R.id.linearLayout_wares);

        Button buttonList = findViewById(R.id.button_list);
        buttonList.setOnClickListener(this);
        buttonList.setTextSize(TypedValue.COMPLEX_UNIT_SP, Configuration.getButtonsTextSize(this));
        Button buttonDel = findViewById(R.id.button_del);
        buttonDel.setOnClickListener(this);
        buttonDel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Configuration.getButtonsTextSize(this));
        findViewById(R.id.button_scale).setVisibility(View.GONE);

        wareButtons = new WareButtons(this, this);
        wareButtons.loadData();
        isWaresVisible = Configuration.isWareVisible(this);
        // Wares open at category 0, with prices shown net or gross according to isExcludeTax.
        showWares();
        wareButtons.showItemsByCategory(0);
        wareButtons.showWaresPrices(isExcludeTax);

        super.showSum(buttonDone);
        showSubtitle();

        // Paired with BatteryStatusReceiver.unregister in onDestroy.
        BatteryStatusReceiver.register(this);
        Notificator.getInstance().start();
        Notificator.getInstance().notify(this, Notificator.STATE_APP);

        // The start tasks run on a first creation, or when the previous instance was still waiting
        // for the country choice; a plain rotation skips them.
        if (savedInstanceState == null || savedInstanceState.getBoolean("isStateNotSet")) {
            enqueueWorkerChecker();
            startDeviceServices();
            // Start PIN: onPinOk with tag app goes on to the seller login, and onPinCancel with
            // tag app closes the screen.
            DialogFragmentPin.runWithPin(this, EkasaUtils.ACTION_APP, "app");
            DialogChangeVats.checkVats(this);
            EkasaUtils.checkCertificateValidity(this);
            if (Configuration.isLicenseAutoCheck(this)) {
                DataHelper.checkNewVersionInThread(this);
            }
            initChdu();
            if (Configuration.isStartCalculator(this)) {
                startActivity(new Intent(this, ActivityCalculator.class));
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent returning the latest intent after this call.
        setIntent(intent);
        if (ACTION_PROCESS_RECEIPT.equals(intent.getAction())) {
            // As in onCreate, but on the running screen: the lines are replaced, the account name
            // is cleared and the comment comes from the extra.
            setAndShowItems(DataHelper.getItemsByJsonString(intent.getStringExtra("items")));
            setReceiptName("");
            setReceiptComment(intent.getStringExtra("comment"));
            super.showSum(buttonDone);
            refreshToolbar();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshToolbar();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(refreshReceiver, new IntentFilter("RestApi"));
        broadcastManager.registerReceiver(refreshReceiver, new IntentFilter("Sender"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        // The lines are stored in States on every pause; onCreate falls back to this copy when
        // there is no bundle and no intent.
        States.putItems(this, "items", getItems());
    }

    @Override
    protected void onDestroy() {
        BatteryStatusReceiver.unregister(this);
        if (isFinishing()) {
            // The notification is cancelled only when the activity is finishing, not when it is
            // recreated.
            Notificator.getInstance().cancel(this);
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("items", DataHelper.getItemsAsJsonString(super.getItems()));
        outState.putInt("dialogItemPos", dialogItemPos);
        outState.putDouble("dialogVat", dialogVat);
        outState.putString("paragonNumber", paragonNumber);
        outState.putString("customerId", customerId);
        outState.putString("customerIdType", customerIdType);
        // Tells the next onCreate whether this instance was still waiting for the country choice.
        outState.putBoolean("isStateNotSet", isStateNotSet);
    }

    private void enqueueWorkerChecker() {
        // The checker runs every 15 minutes; KEEP leaves a job already scheduled under the same
        // name in place.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(WorkerChecker.class, 15, TimeUnit.MINUTES).build();
        WorkManager.getInstance(getApplicationContext()).enqueueUniquePeriodicWork("WorkerChecker", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /** The Sam4s register's and the CommTax2 taximeter's Bluetooth links, to the MAC of their "name\nMAC" setting. */
    private void startDeviceServices() {
        String sam4s = Configuration.getBtSam4s(this);
        if (!Configuration.isSam4sSendViaUsb(this) && !sam4s.isEmpty()) {
            // The setting holds a name and the MAC separated by a newline, and the part after the
            // first newline is sent; without a newline indexOf gives -1 and the whole string is
            // used. The Sam4s link is skipped when it sends over USB.
            startService(new Intent(this, BluetoothServiceSam4s.class).setAction("START").putExtra("ADDRESS", sam4s.substring(sam4s.indexOf('\n') + 1)));
        }
        String commtax2 = Configuration.getBtCommtax2(this);
        if (!commtax2.isEmpty()) {
            startService(new Intent(this, BluetoothServiceCommtax2.class).setAction("START").putExtra("ADDRESS", commtax2.substring(commtax2.indexOf('\n') + 1)));
        }
    }

    private void initChdu() {
        Chdu chdu = Chdu.getInstance();
        // The CHDU type is set only once per process; device ids other than the three below leave
        // it unset.
        if (!chdu.isInitialized()) {
            switch (Configuration.getChduDeviceId(this)) {
                case "EboxSerial":
                    chdu.setChduType(Chdu.TYPE_EBOX, this);
                    // The Ebox CHDU also needs its serial driver attached.
                    checkOrInitSerialChdu(chdu);
                    break;
                case "Swissbit":
                    chdu.setChduType(Chdu.TYPE_SWISSBIT, this);
                    break;
                case "Internal":
                    chdu.setChduType(Chdu.TYPE_INTERNAL, this);
                    break;
            }
        }
        // The serial number check runs even when the CHDU was already initialised, and a change
        // only opens the confirmation dialog here.
        if (EkasaUtils.isChduSerialNumberChanged(this)) {
            actionsAfterChduChange(this, true);
        }
    }

    public static void checkOrInitSerialChdu(Chdu chdu) {
        // A serial driver already attached is kept and not opened again.
        if (chdu.getUserDeviceDriver() instanceof DeviceDriverSerialTc) {
            return;
        }
        DeviceDriverSerialTc driver = new DeviceDriverSerialTc();
        driver.setDeviceName(SERIAL_CHDU_DEVICE);
        // The driver is attached only when init succeeds; otherwise the CHDU keeps the driver it
        // had.
        if (driver.init()) {
            chdu.setUserDeviceDriver(driver);
        }
    }

    /**
     * With isConfirmationNeeded the change is only announced; its OK button comes back here and
     * then the identity, authentication data and receipt number of the old CHDU are dropped, so
     * they have to be loaded again for the new one.
     */
    public void actionsAfterChduChange(Activity activity, boolean isConfirmationNeeded) {
        if (isConfirmationNeeded) {
            DialogFragmentChduChange.newInstance(activity.getString(R.string.Warning), activity.getString(R.string.Chdu_changed_warning))
                    .show(activity.getFragmentManager(), "dialogChduChange");
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("xmlIdentity", "")
                .putString("xmlAuth", "")
                .putString("nextReceiptNumber", "0")
                .apply();
        // The current serial number is saved and the licence level reset before the activity is
        // recreated with the emptied data.
        EkasaUtils.saveChduSerialNumber(activity);
        DataHelper.resetLicenseLevel();
        activity.recreate();
    }

    private void refreshToolbar() {
        // The toolbar colour depends on whether any receipt is still unsent and on the NoReg mode.
        GuiHelper.setToolbarColor(this, new EetDb().getCountReceiptsNotSent(this) > 0, Configuration.isNoReg(this));
    }

    private void showSubtitle() {
        // Subtitle parts in order: seller, account name, comment, customer id, paragon label with
        // number, joined by " | ", e.g. seller | Table 5 | comment.
        List<String> parts = new ArrayList<>();
        if (Configuration.isSellers(this)) {
            String seller = SellersHelper.getInstance(this).getNameById(States.getInt(this, "seller_id", 0));
            if (!TextUtils.isEmpty(seller)) parts.add(seller);
        }
        if (!TextUtils.isEmpty(receiptName)) parts.add(receiptName);
        if (!TextUtils.isEmpty(receiptComment)) parts.add(receiptComment);
        if (!TextUtils.isEmpty(customerId)) parts.add(customerId);
        if (!TextUtils.isEmpty(paragonNumber)) parts.add(getString(R.string.Register_paragon) + " " + paragonNumber);
        getSupportActionBar().setSubtitle(parts.isEmpty() ? null : TextUtils.join(" | ", parts));
    }

    private void setReceiptName(String name) {
        // null is stored as empty; the value also goes to Configuration, from which onCreate reads
        // it after a restart.
        receiptName = name == null ? "" : name;
        Configuration.setReceiptName(this, receiptName);
        showSubtitle();
    }

    private void setReceiptComment(String comment) {
        receiptComment = comment == null ? "" : comment;
        Configuration.setReceiptComment(this, receiptComment);
        showSubtitle();
    }

    private void setReceiptNote(String note) {
        receiptNote = note == null ? "" : note;
        // The note is stored like the name and comment but is not shown in the subtitle.
        Configuration.setReceiptNote(this, receiptNote);
    }

    private void showWares() {
        // In landscape the wares are always shown, whatever the toggle says.
        boolean isIncludedToLayout = isWaresVisible || getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        layoutWares.setVisibility(isIncludedToLayout ? View.VISIBLE : View.GONE);
    }

    @Override
    void onItemCreated(Item item) {
        // New lines start with the default VAT, or 0 when the business is not taxable.
        item.vat = Configuration.isTaxable(this) ? Configuration.getDefaultVat(this) : 0;
    }

    @Override
    void onItemAdded(Item item) {
    }

    @Override
    void onItemRemoved(Item item) {
        super.showSum(buttonDone);
    }

    @Override
    void onItemFocused(Item item) {
        focusedItem = item;
    }

    @Override
    void onItemCategoryClicked(Item item) {
    }

    @Override
    void onItemChanged(Item item, int id) {
        // A name ending in a newline comes from a hardware reader that ends the code with Enter;
        // the trimmed code is looked up as a ware.
        if (id == R.id.editText_itemName && item.name != null && item.name.endsWith("\n")) {
            processCode(item, item.name.trim());
        }
        super.showSum(buttonDone);
    }

    @Override
    void onItemAmountClicked(Item item) {
        // A line no longer in the list (indexOf gives -1) opens no dialog.
        int pos = getItems().indexOf(item);
        if (pos >= 0) {
            DialogFragmentAmount.newInstance(pos).show(getSupportFragmentManager(), "dialogAmount");
        }
    }

    /**
     * A code ended by Enter from a hardware reader, typed into the row scannedRow (null for a
     * camera scan), becomes the ware with that code.
     */
    private void processCode(Item scannedRow, String code) {
        Item ware = wareButtons.getItemByCode(code);
        if (ware != null) {
            // The found ware is set to type 0 before it is inserted; merging with an equal line
            // follows the merge setting.
            ware.type = 0;
            wareButtons.insertItemToGui(ware, Configuration.isMergeItems(this));
        } else {
            // An unknown code shows a toast such as code ?, and the typed row keeps the code as
            // its name without the trailing newline.
            Toast.makeText(this, code + " ?", Toast.LENGTH_LONG).show();
            if (scannedRow != null) {
                scannedRow.name = code;
                refreshItemInView(scannedRow);
            }
        }
        super.showSum(buttonDone);
    }

    public void onItemAmountChanged(int itemPos, double amount) {
        // itemPos is the position that DialogFragmentAmount was opened for.
        getItems().get(itemPos).amount = amount;
        refreshAmountInView(itemPos);
        super.showSum(buttonDone);
    }

    public void onClickOkComment(String message, int dialogType) {
        switch (dialogType) {
            case DialogFragmentComment.TYPE_RECEIPT_COMMENT:
                setReceiptComment(message);
                break;
            case DialogFragmentComment.TYPE_RECEIPT_NOTE:
                setReceiptNote(message);
                break;
            case DialogFragmentComment.TYPE_ITEM_NOTE:
                // Item note and comment go to the line at dialogItemPos, set when the dialog was
                // opened.
                getItems().get(dialogItemPos).note = message;
                refreshItemNoteInView(dialogItemPos);
                break;
            case DialogFragmentComment.TYPE_ITEM_COMMENT:
                getItems().get(dialogItemPos).comment = message;
                refreshItemCommentInView(dialogItemPos);
                break;
        }
    }

    /**
     * Surcharges come as negative discounts. A line discount or surcharge is a type 1 line priced
     * as a percentage of the line above it, one on the whole purchase a type 2 line priced from
     * the total (ItemsActivity.showSum); a deducted deposit is a plain negative line.
     */
    public void onClickOkDiscount(String value, int type, boolean zeroVat) {
        double number;
        try {
            // Double.parseDouble takes a dot as decimal separator; unparsable input returns
            // without any change.
            number = Double.parseDouble(value);
        } catch (Exception e) {
            return;
        }
        if (type == DialogFragmentDiscount.TYPE_DEDUCTED_DEPOSIT) {
            // The deposit is one negative line: a value of 10 gives a price of -10, at 0 VAT with
            // zeroVat, else at dialogVat.
            Item deposit = new Item(getString(R.string.Deducted_deposit), 1, -number, zeroVat ? 0 : dialogVat);
            deposit.itemType = "OZ";
            addItem(deposit);
        } else {
            Item line = new Item();
            // A positive value is a discount, a negative one a surcharge: 10 gives the discount
            // prefix with 10 %, percent -10 and itemType Z; -5 gives the surcharge prefix with 5
            // %, percent 5 and no itemType.
            line.name = (number > 0 ? "Zľava " : "Prirážka ") + DataHelper.normalizeNumber(Math.abs(number)) + " %";
            line.amount = 1;
            line.percent = -number;
            if (number > 0) line.itemType = "Z";
            // A line discount or surcharge goes right below the line at dialogItemPos and takes
            // its VAT.
            if (type == DialogFragmentDiscount.TYPE_DISCOUNT_ITEM || type == DialogFragmentDiscount.TYPE_SURCHARGE_ITEM) {
                line.type = 1;
                line.vat = getItems().get(dialogItemPos).vat;
                getItems().add(dialogItemPos + 1, line);
                addItemToView(line, dialogItemPos + 1);
            } else {
                // A discount or surcharge on the whole purchase is appended at the end with the
                // default VAT, or 0 when not taxable.
                line.type = 2;
                line.vat = Configuration.isTaxable(this) ? Configuration.getDefaultVat(this) : 0;
                addItem(line);
            }
        }
        super.showSum(buttonDone);
    }

    public void onClickOkVoucher(String price, double vat, String voucherNumber) {
        double value;
        try {
            value = Double.parseDouble(price);
        } catch (Exception e) {
            return;
        }
        // A voucher is a negative line of its value at the given VAT, named with the voucher
        // number and marked VP.
        Item voucher = new Item(getString(R.string.Enter_voucher) + " " + voucherNumber, 1, -value, vat);
        voucher.itemType = "VP";
        voucher.voucherNumber = voucherNumber;
        addItem(voucher);
        super.showSum(buttonDone);
    }

    @Override
    public void onClickOkReturnItem(int itemPos, double newPrice, String code) {
        Item item = getItems().get(itemPos);
        // The returned line takes the new price and the reference to the original receipt.
        item.price = newPrice;
        item.referenceReceiptId = code;
        refreshItemPriceInView(itemPos);
        super.showSum(buttonDone);
    }

    // ---- open accounts and tables

    private void showOpenReceipts(int dialogType) {
        if (Configuration.isApiClientForOpenReceipts(this)) {
            OpenReceipts.crudAndStartDialog(this, dialogType, null, null, null, true, null);
        } else {
            DialogFragmentOpenReceipts.newInstance(dialogType).show(getSupportFragmentManager(), "dialogSaveOpenReceipt");
        }
    }

    private void showTables() {
        if (Configuration.isApiClientForOpenReceipts(this)) {
            // The API client gets the current account name; otherwise ActivityTables gets it and
            // is started with OpenReceipts.DIALOG_TABLES as request code.
            OpenReceipts.crudAndStartDialog(this, OpenReceipts.DIALOG_TABLES, null, null, null, true, receiptName);
        } else {
            startActivityForResult(new Intent(this, ActivityTables.class).putExtra("EditedReceiptName", receiptName), OpenReceipts.DIALOG_TABLES);
        }
    }

    /**
     * The selected account replaces the screen and is locked to this terminal; the account edited
     * so far is released.
     */
    public void onOpenReceiptSelected(long recId, int unused) {
        Receipt opened = OpenReceipts.open(this, recId, receiptName);
        if (opened == null) return;

        // The lines, name, comment and note of the opened account replace those on the screen.
        setAndShowItems(new EetDb().getItemsByTypeAndParentId(this, 0, recId));
        setReceiptName(opened.getName());
        setReceiptComment(opened.getComment());
        setReceiptNote(opened.getNote());
        super.showSum(buttonDone);
    }

    /**
     * Saves the screen as the open account name, added to the lines of existingOrNull when given,
     * sends the new lines to the order printers and clears the screen.
     */
    public void onOpenReceiptSave(String name, Receipt existingOrNull) {
        // Unlike the calculator, the comment and note are saved with the account too.
        Receipt opened = OpenReceipts.save(this, name, existingOrNull, receiptName, getItems(), receiptComment, receiptNote);
        clearReceipt();
        OpenReceipts.continueAfterCheckPrintOrder(this, name, opened);
    }

    private void clearReceipt() {
        // Besides the lines and texts, the paragon number, customer data and stored issue date are
        // reset, so the next receipt starts plain.
        removeAll();
        setReceiptName("");
        setReceiptComment("");
        setReceiptNote("");
        paragonNumber = null;
        customerId = null;
        customerIdType = null;
        Configuration.setReceiptIssueDate(this, 0);
        showSubtitle();
        super.showSum(buttonDone);
    }

    // ---- issuing

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_done:
                processReceipt();
                break;
            case R.id.button_list:
                isWaresVisible = !isWaresVisible;
                Configuration.setWareVisible(this, isWaresVisible);
                showWares();
                break;
            case R.id.button_del:
                removeLastItemInView();
                super.showSum(buttonDone);
                break;
            default:
                // Any other view is a ware button with its Item in the tag; a copy is handed on,
                // so the tagged template stays unchanged.
                Item item = new Item((Item) view.getTag());
                wareButtons.onClickWareButton(item, buttonDone);
        }
    }

    private int getSellerId() {
        return Configuration.isSellers(this) ? States.getInt(this, "seller_id", 0) : 0;
    }

    private void processReceipt() {
        if (EkasaUtils.isCheckTimeDialogDisplayed(this, this::processReceipt)) return;
        if (!DataHelper.isLicensedByAxis(this)) return;

        Receipt receipt = new Receipt();
        receipt.setType(EetDb.RECEIPT_TYPE_NORMAL);
        receipt.setItems(new ArrayList<>(getItems()));
        receipt.setName(receiptName);
        receipt.setComment(receiptComment);
        receipt.setNote(receiptNote);
        receipt.setParagonNumber(paragonNumber);
        // The stored issue date is used only with a paragon number, otherwise 0.
        receipt.setIssueDate(paragonNumber != null ? Configuration.getReceiptIssueDate(this) : 0);
        receipt.setCustomerId(customerId);
        receipt.setCustomerIdType(customerIdType);
        receipt.setSellerId(getSellerId());
        pay(receipt);
    }

    private void pay(Receipt receipt) {
        if (Configuration.isConfirm(this) || Configuration.isReceivedAmount(this)) {
            DialogFragmentPayment.newInstance(receipt).show(getSupportFragmentManager(), "dialogPayment");
        } else {
            // An invoice has no lines, so its total is its sum; other receipts total their lines
            // before the cash rounding.
            double total = receipt.getType() == EetDb.RECEIPT_TYPE_INVOICE ? receipt.getSum() : Receipt.getSumByItems(receipt.getItems());
            receipt.setPaidBy0(DialogFragmentPayment.getRounded(Configuration.getCashRounding(this), total));
            new EetSenderTask(this, receipt, this).execute();
        }
    }

    @Override
    public void onTaskDone(Receipt receipt) {
        // Only a normal receipt clears the screen and deletes its named open account; the toolbar
        // and menu are refreshed after every receipt type.
        if (receipt.getType() == EetDb.RECEIPT_TYPE_NORMAL) {
            if (!TextUtils.isEmpty(receiptName)) {
                Receipt opened = new Receipt();
                opened.setName(receiptName);
                OpenReceipts.deleteOpenReceipt(this, opened);
            }
            clearReceipt();
            // With automatic seller logout, a seller has to log in again after each receipt.
            if (Configuration.isSellers(this) && Configuration.isSellersAutoLogout(this)) {
                DialogFragmentSellersPin.newInstance().show(getSupportFragmentManager(), "dialogSellersPin");
            }
        }
        refreshToolbar();
        invalidateOptionsMenu();
    }

    @Override
    public void onClickOkEkasaSpecialReceipt(int receiptType, String amount, String comment, String invoiceNumber, String paragonNumber, long issueDateTime,
                                             String customerId, String customerIdType, String municipality, String streetName, String axisX, String axisY, String locationOther) {
        // A paragon or customer choice sends nothing and only stores its data for the next receipt
        // and the subtitle.
        if (receiptType == DialogFragmentEkasaSpecialReceipt.TYPE_PARAGON) {
            this.paragonNumber = paragonNumber;
            Configuration.setReceiptIssueDate(this, issueDateTime);
            showSubtitle();
            return;
        }
        if (receiptType == DialogFragmentEkasaSpecialReceipt.TYPE_CUSTOMER) {
            this.customerId = customerId;
            this.customerIdType = customerIdType;
            showSubtitle();
            return;
        }
        // Only the receipts sent from here need the licence check.
        if (!DataHelper.isLicensedByAxis(this)) return;

        double value = 0;
        try {
            // The comma becomes a dot; a missing or unparsable amount leaves the value at 0.
            if (amount != null) value = Double.parseDouble(amount.replace(',', '.'));
        } catch (Exception ignored) {
        }

        Receipt receipt = new Receipt();
        receipt.setItems(new ArrayList<>());
        receipt.setComment(comment);
        receipt.setSellerId(getSellerId());
        switch (receiptType) {
            case DialogFragmentEkasaSpecialReceipt.TYPE_DEPOSIT:
                receipt.setType(EetDb.RECEIPT_TYPE_DEPOSIT);
                receipt.setSum(value);
                // Deposit and withdrawal skip the payment dialog and count as paid in cash to
                // their full sum.
                receipt.setPaidBy0(value);
                new EetSenderTask(this, receipt, this).execute();
                break;
            case DialogFragmentEkasaSpecialReceipt.TYPE_WITHDRAW:
                receipt.setType(EetDb.RECEIPT_TYPE_WITHDRAW);
                // A withdrawal is always negative: 12,5 and -12,5 both give -12.5.
                receipt.setSum(-Math.abs(value));
                receipt.setPaidBy0(-Math.abs(value));
                new EetSenderTask(this, receipt, this).execute();
                break;
            case DialogFragmentEkasaSpecialReceipt.TYPE_LOCATION:
                receipt.setType(EetDb.RECEIPT_TYPE_LOCATION);
                // A location receipt carries only the location JSON, with no sum.
                receipt.setLocation(EkasaUtils.loc2json(municipality, streetName, axisX, axisY, locationOther));
                new EetSenderTask(this, receipt, this).execute();
                break;
            default:
                // Every other type, invoice QR included, is sent as an invoice with the typed sum;
                // only the paragon invoice adds the paragon number and date.
                receipt.setType(EetDb.RECEIPT_TYPE_INVOICE);
                receipt.setSum(value);
                receipt.setInvoiceNumber(invoiceNumber);
                if (receiptType == DialogFragmentEkasaSpecialReceipt.TYPE_PARAGON_INVOICE) {
                    receipt.setParagonNumber(paragonNumber);
                    receipt.setIssueDate(issueDateTime);
                }
                // pay may open the payment dialog, as for normal receipts.
                pay(receipt);
        }
    }

    // ---- results, PINs, sellers

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_WARES:
                // The ware list may have changed, so the buttons are reloaded and category 0 shown
                // again.
                wareButtons.loadData();
                wareButtons.showItemsByCategory(0);
                break;
            case REQUEST_CODE_SETTINGS:
                // Settings may change any switch read in onCreate, so the screen is rebuilt.
                recreate();
                break;
            case REQUEST_CODE_SCANNER:
                if (resultCode != RESULT_OK || data == null) break;
                String code = data.getStringExtra("code");
                // A scan started for a comment dialog reopens that dialog with the code as its
                // text for the line in itemPos; a plain scan is processed as a ware code with no
                // row.
                if (data.hasExtra("dialogType")) {
                    dialogItemPos = data.getIntExtra("itemPos", -1);
                    DialogFragmentComment.newInstance(data.getIntExtra("dialogType", 0), code, dialogItemPos)
                            .show(getSupportFragmentManager(), "dialogComment");
                } else if (code != null) {
                    processCode(null, code);
                }
                break;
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

    @Override
    public void onPinOk(String tag) {
        // Each tag is the one given to DialogFragmentPin.runWithPin in onCreate or
        // onOptionsItemSelected; wares and settings are started for a result so this screen can
        // reload afterwards.
        switch (tag) {
            case "app":
                if (Configuration.isSellers(this)) {
                    DialogFragmentSellersPin.newInstance().show(getSupportFragmentManager(), "dialogSellersPin");
                }
                break;
            case "printLast":
                EkasaUtils.printLastReceipt(this);
                break;
            case "receipts":
                startActivity(new Intent(this, ActivityReceipts.class));
                break;
            case "reports":
                startActivity(new Intent(this, ActivityReports.class));
                break;
            case "statements":
                startActivity(new Intent(this, ActivityStatements.class));
                break;
            case "orders":
                startActivity(new Intent(this, ActivityOrders.class));
                break;
            case "calculator":
                startActivity(new Intent(this, ActivityCalculator.class));
                break;
            case "wares":
                startActivityForResult(new Intent(this, ActivityWares2.class), REQUEST_CODE_WARES);
                break;
            case "sellers":
                startActivity(new Intent(this, ActivitySellers.class));
                break;
            case "editTables":
                startActivity(new Intent(this, ActivityEditTables.class));
                break;
            case "chdu":
                startActivity(new Intent(this, ActivityChdu.class));
                break;
            case "checker":
                startActivity(new Intent(this, ActivityChecker.class));
                break;
            case "httpServer":
                startActivity(new Intent(this, ActivityHttpServer.class));
                break;
            case "settings":
                startActivityForResult(new Intent(this, ActivitySettings.class), REQUEST_CODE_SETTINGS);
                break;
        }
    }

    @Override
    public void onPinCancel(String tag) {
        if ("app".equals(tag)) {
            // Cancelling the start PIN closes the screen; other cancels do nothing.
            finish();
        }
    }

    @Override
    public void onSellersPinOk(int sellerId) {
        // The seller id in States is read by getSellerId and the subtitle; 0 means no seller.
        States.putInt(this, "seller_id", sellerId);
        showSubtitle();
    }

    // ---- menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility is set on each menu preparation, so invalidateOptionsMenu applies changed
        // settings.
        boolean isOpenReceipts = Configuration.isOpenReceiptsEnabled(this) || Configuration.isTables(this);
        menu.findItem(R.id.action_open_receipts).setVisible(isOpenReceipts);
        menu.findItem(R.id.action_save_receipt).setVisible(isOpenReceipts);
        menu.findItem(R.id.action_tables).setVisible(Configuration.isTables(this));
        menu.findItem(R.id.action_scan).setVisible(Configuration.isCodeSupported(this) && Configuration.isCameraAsReader(this));
        menu.findItem(R.id.action_sellers).setVisible(Configuration.isSellers(this));
        MenuItem printLast = menu.findItem(R.id.action_print_last);
        // Shown as an icon, the print-last action is always in the bar and carries an icon from
        // GuiHelper.getIconWithSum.
        if (Configuration.isPrintLastAsIcon(this)) {
            printLast.setIcon(GuiHelper.getIconWithSum(this));
            printLast.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The focused line, or the line above it when the focus is on the empty input row; -1 when
     * there is no named line.
     */
    private int getFocusedItemPos() {
        List<Item> items = getItems();
        // Example: for lines A, B and an empty input row with no focused line, pos is 2, then the
        // empty row moves it to 1 and B is chosen; with only the empty row the result is -1.
        int pos = items.indexOf(focusedItem);
        if (pos < 0) pos = items.size() - 1;
        if (items.get(pos).name.isEmpty() && pos > 0) pos--;
        return items.get(pos).name.isEmpty() ? -1 : pos;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Default VAT for the deposit and voucher dialogs, 0 when not taxable.
        double defaultVat = Configuration.isTaxable(this) ? Configuration.getDefaultVat(this) : 0;

        if (id == R.id.action_item_amount || id == R.id.action_item_comment || id == R.id.action_item_note
                || id == R.id.action_item_discount || id == R.id.action_item_surcharge
                || id == R.id.action_item_return || id == R.id.action_item_type) {
            dialogItemPos = getFocusedItemPos();
            // Without a named line the action is consumed and no dialog is shown.
            if (dialogItemPos < 0) return true;
            Item item = getItems().get(dialogItemPos);
            if (id == R.id.action_item_amount) {
                DialogFragmentAmount.newInstance(dialogItemPos).show(getSupportFragmentManager(), "dialogAmount");
            } else if (id == R.id.action_item_comment) {
                DialogFragmentComment.newInstance(DialogFragmentComment.TYPE_ITEM_COMMENT, item.comment, dialogItemPos).show(getSupportFragmentManager(), "dialogComment");
            } else if (id == R.id.action_item_note) {
                DialogFragmentComment.newInstance(DialogFragmentComment.TYPE_ITEM_NOTE, item.note, dialogItemPos).show(getSupportFragmentManager(), "dialogComment");
            } else if (id == R.id.action_item_discount) {
                DialogFragmentDiscount.newInstance(DialogFragmentDiscount.TYPE_DISCOUNT_ITEM).show(getSupportFragmentManager(), "dialogDiscount");
            } else if (id == R.id.action_item_surcharge) {
                DialogFragmentDiscount.newInstance(DialogFragmentDiscount.TYPE_SURCHARGE_ITEM).show(getSupportFragmentManager(), "dialogDiscount");
            } else if (id == R.id.action_item_return) {
                DialogFragmentReturnItem.newInstance(dialogItemPos, item).show(getSupportFragmentManager(), "dialogReturnItem");
            } else {
                DialogFragmentEkasaEditItem.newInstance(dialogItemPos).show(getSupportFragmentManager(), "dialogEkasaEditItem");
            }
            return true;
        }

        switch (id) {
            case R.id.action_print_last:
                DialogFragmentPin.runWithPin(this, EkasaUtils.ACTION_PRINT_COPY, "printLast");
                return true;
            case R.id.action_scan:
                startActivityForResult(new Intent(this, ActivityBarcodeScanner.class).putExtra("isAutoFinish", true), REQUEST_CODE_SCANNER);
                return true;
            case R.id.action_open_receipts:
                showOpenReceipts(DialogFragmentOpenReceipts.DIALOG_TYPE_LOAD);
                return true;
            case R.id.action_save_receipt:
                showOpenReceipts(DialogFragmentOpenReceipts.DIALOG_TYPE_SAVE);
                return true;
            case R.id.action_tables:
                showTables();
                return true;
            case R.id.action_receipt_comment:
                DialogFragmentComment.newInstance(DialogFragmentComment.TYPE_RECEIPT_COMMENT, receiptComment, -1).show(getSupportFragmentManager(), "dialogComment");
                return true;
            case R.id.action_receipt_note:
                DialogFragmentComment.newInstance(DialogFragmentComment.TYPE_RECEIPT_NOTE, receiptNote, -1).show(getSupportFragmentManager(), "dialogComment");
                return true;
            case R.id.action_discount_all:
                DialogFragmentDiscount.newInstance(DialogFragmentDiscount.TYPE_DISCOUNT_ALL).show(getSupportFragmentManager(), "dialogDiscount");
                return true;
            case R.id.action_surcharge_all:
                DialogFragmentDiscount.newInstance(DialogFragmentDiscount.TYPE_SURCHARGE_ALL).show(getSupportFragmentManager(), "dialogDiscount");
                return true;
            case R.id.action_deducted_deposit:
                // dialogVat is kept for onClickOkDiscount, and the dialog also gets the current
                // total of the lines.
                dialogVat = defaultVat;
                DialogFragmentDiscount.newInstance(DialogFragmentDiscount.TYPE_DEDUCTED_DEPOSIT, Receipt.getSumByItems(getItems()), dialogVat).show(getSupportFragmentManager(), "dialogDiscount");
                return true;
            case R.id.action_voucher:
                DialogFragmentVoucher.newInstance(defaultVat).show(getSupportFragmentManager(), "dialogVoucher");
                return true;
            case R.id.action_customer:
                showSpecialReceipt(DialogFragmentEkasaSpecialReceipt.TYPE_CUSTOMER);
                return true;
            case R.id.action_paragon:
                showSpecialReceipt(DialogFragmentEkasaSpecialReceipt.TYPE_PARAGON);
                return true;
            case R.id.action_deposit:
                showSpecialReceipt(DialogFragmentEkasaSpecialReceipt.TYPE_DEPOSIT);
                return true;
            case R.id.action_withdraw:
                showSpecialReceipt(DialogFragmentEkasaSpecialReceipt.TYPE_WITHDRAW);
                return true;
            case R.id.action_invoice:
                showSpecialReceipt(DialogFragmentEkasaSpecialReceipt.TYPE_INVOICE);
                return true;
            case R.id.action_invoice_qr:
                showSpecialReceipt(DialogFragmentEkasaSpecialReceipt.TYPE_INVOICE_QR);
                return true;
            case R.id.action_paragon_invoice:
                showSpecialReceipt(DialogFragmentEkasaSpecialReceipt.TYPE_PARAGON_INVOICE);
                return true;
            case R.id.action_location:
                showSpecialReceipt(DialogFragmentEkasaSpecialReceipt.TYPE_LOCATION);
                return true;
            case R.id.action_receipts:
                // Screens that leave the sales screen first need the PIN of their action; onPinOk
                // then opens them by tag.
                DialogFragmentPin.runWithPin(this, EkasaUtils.ACTION_MENU, "receipts");
                return true;
            case R.id.action_reports:
                DialogFragmentPin.runWithPin(this, EkasaUtils.ACTION_VIEW_REPORTS, "reports");
                return true;
            case R.id.action_statements:
                DialogFragmentPin.runWithPin(this, EkasaUtils.ACTION_VIEW_REPORTS, "statements");
                return true;
            case R.id.action_orders:
                DialogFragmentPin.runWithPin(this, EkasaUtils.ACTION_MENU, "orders");
                return true;
            case R.id.action_calculator:
                DialogFragmentPin.runWithPin(this, EkasaUtils.ACTION_MENU, "calculator");
                return true;
            case R.id.action_wares:
                DialogFragmentPin.runWithPin(this, EkasaUtils.ACTION_EDIT_WARES, "wares");
                return true;
            case R.id.action_sellers:
                DialogFragmentPin.runWithPin(this, EkasaUtils.ACTION_SETTINGS, "sellers");
                return true;
            case R.id.action_edit_tables:
                DialogFragmentPin.runWithPin(this, EkasaUtils.ACTION_EDIT_TABLES, "editTables");
                return true;
            case R.id.action_chdu:
                DialogFragmentPin.runWithPin(this, EkasaUtils.ACTION_CHDU, "chdu");
                return true;
            case R.id.action_checker:
                DialogFragmentPin.runWithPin(this, EkasaUtils.ACTION_MENU, "checker");
                return true;
            case R.id.action_http_server:
                DialogFragmentPin.runWithPin(this, EkasaUtils.ACTION_MENU, "httpServer");
                return true;
            case R.id.action_settings:
                DialogFragmentPin.runWithPin(this, EkasaUtils.ACTION_SETTINGS, "settings");
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void showSpecialReceipt(int type) {
        // The special receipt dialog reports back through onClickOkEkasaSpecialReceipt.
        DialogFragmentEkasaSpecialReceipt.newInstance(type, null).show(getSupportFragmentManager(), "dialogSpecialReceipt");
    }
}
