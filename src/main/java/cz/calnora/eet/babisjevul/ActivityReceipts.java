package cz.calnora.eet.babisjevul;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cz.calnora.Utils;
import cz.calnora.eet.babisjevul.databinding.LayoutReceiptlineBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * The history of issued receipts, oldest first. A row opens DialogFragmentReceipts, which pages
 * through the receipts and prints, shares, resends or cancels the one shown; the menu resends all
 * unsent receipts, exports a date range to a CSV file or deletes a date range.
 */
public class ActivityReceipts extends AppCompatActivity implements
        AdapterView.OnItemClickListener,
        EetSenderTask.OnDoneListener,
        DialogFragmentPin.PinDialogListener,
        DialogFragmentEkasaSpecialReceipt.EkasaSpecialDialogListener {

    /**
     * This list is also the adapter's backing list, so it must be refilled in place and never
     * replaced, or the adapter keeps showing the old rows.
     */
    private final List<Receipt> receipts = new ArrayList<>();
    private ArrayAdapterReceipts adapter;

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "Refresh" message of the "Sender" action triggers a reload; other messages
            // are ignored.
            if ("Refresh".equals(intent.getStringExtra("Message"))) {
                refreshView();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipts);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The list is filled before the adapter is attached, so the first layout already has rows
        // to scroll to.
        new EetDb().getPaymentReceipts(this, receipts);

        ListView listView = findViewById(R.id.listView_receipts);
        adapter = new ArrayAdapterReceipts(this, receipts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // scroll to the newest receipt only on first creation
        if (savedInstanceState == null) {
            Utils.scrollListViewToBottom(listView);
        }
    }

    /**
     * A storno or repair finishes ActivityStorno, which was started from the receipts dialog, so
     * the list is reloaded whenever the screen comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshView();
        // The receiver is registered only while the activity is resumed. Broadcasts sent while it
        // is paused are lost, and the reload just above covers them.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("Sender"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public void refreshView() {
        new EetDb().getPaymentReceipts(this, receipts);
        adapter.notifyDataSetChanged();
    }

    /**
     * The receipt of a list row, with its items read on first use, since printing and the data
     * message need them.
     */
    public Receipt getReceiptByPosition(int pos) {
        Receipt receipt = receipts.get(pos);
        // Null means the items have not been read yet; once read, they stay cached on the receipt
        // object.
        if (receipt.getItems() == null) {
            receipt.setItems(new EetDb().getItemsByTypeAndParentId(this, 0, receipt.getId()));
        }
        return receipt;
    }

    public int getItemsCount() {
        return receipts.size();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The dialog receives only the position and pages through getReceiptByPosition and
        // getItemsCount.
        DialogFragmentReceipts.newInstance(position).show(getSupportFragmentManager(), "dialogReceipts");
    }

    // ---- menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_receipts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_resend_all:
                resendAll();
                return true;
            case R.id.action_export_receipts:
                DialogFragmentSave.newInstance(DialogFragmentSave.DIALOGTYPE_SAVE_RECEIPTS, R.string.Save, "doklady_" + Utils.getFileTimestamp())
                        .show(getSupportFragmentManager(), "dialogSave");
                return true;
            case R.id.action_delete_receipts:
                // Deletion needs the PIN; the "delete" tag is matched in onPinOk.
                DialogFragmentPin.runWithPin(this, EkasaUtils.ACTION_DELETE_RECEIPT, "delete");
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Resends every receipt without a receipt ID and goes on after an error; the task itself says
     * when there is nothing to send.
     */
    private void resendAll() {
        EetDb db = new EetDb();
        List<Receipt> notSent = new ArrayList<>();
        db.getReceiptsNotSent(this, notSent);
        for (Receipt receipt : notSent) {
            // Items are read before the task starts, because the task works on these objects
            // asynchronously.
            receipt.setItems(db.getItemsByTypeAndParentId(this, 0, receipt.getId()));
        }
        // The eKasa path of the task reports no progress to the screen, so the list is reloaded
        // when it ends.
        new EetResenderTask(this, notSent, null, true) {
            @Override
            protected void onPostExecute(String errorMessage) {
                // super runs first, so the task's own result handling finishes before the list is
                // reloaded.
                super.onPostExecute(errorMessage);
                refreshView();
            }
        }.execute();
    }

    @Override
    public void onPinOk(String tag) {
        if ("delete".equals(tag)) {
            DialogFragmentSave.newInstance(DialogFragmentSave.DIALOGTYPE_DELETE_RECEIPTS, R.string.Remove, 0)
                    .show(getSupportFragmentManager(), "dialogDelete");
        }
    }

    @Override
    public void onPinCancel(String tag) {
    }

    // ---- DialogFragmentSave

    /**
     * Writes the listed receipts of the range with their items to a CSV file (one row per item) in
     * the storage folder.
     */
    public void onFilenameDone(String name, long from, long to) {
        List<Receipt> list = new ArrayList<>();
        for (int i = 0; i < receipts.size(); i++) {
            // The range is half-open, from inclusive and to exclusive, and only receipts already
            // in the list are exported. getReceiptByPosition loads each match's items.
            if (receipts.get(i).getDatetime() >= from && receipts.get(i).getDatetime() < to) list.add(getReceiptByPosition(i));
        }
        if (list.isEmpty()) {
            Utils.showDialogOK(this, getString(R.string.Save), getString(R.string.List_is_empty_));
            return;
        }

        String path = Configuration.getStoragePath(this, false);
        Utils.saveFile(this, path, name, Utils.MIME_CSV, DataHelper.getReceiptsAsCsvString(list));
        // This shows the message that saveFile left in Utils.lastResult, whether it reports
        // success or failure.
        Utils.showDialogOK(this, getString(R.string.Save), Utils.lastResult);
    }

    /**
     * Deletes the receipts of the range with their items; the items go first, because their query
     * finds them through the receipts.
     */
    public void onDeleteReceipts(long from, long to) {
        EetDb db = new EetDb();
        db.deleteItemsByReceiptType(this, null, from, to);
        int count = db.deleteReceipts(this, null, from, to);
        refreshView();
        // The count is the number of rows deleteReceipts reports removed.
        Utils.showDialogOK(this, getString(R.string.Remove), "Vymazané doklady: " + count);
    }

    // ---- issuing (storno of an invoice payment)

    @Override
    public void onTaskDone(Receipt receipt) {
        refreshView();
    }

    /**
     * Only the storno of an invoice payment (type 19) comes here, with the negated amount of the
     * original; it is issued as a new invoice payment.
     */
    @Override
    public void onClickOkEkasaSpecialReceipt(int receiptType, String amount, String comment, String invoiceNumber, String paragonNumber, long issueDateTime,
                                             String customerId, String customerIdType, String municipality, String streetName, String axisX, String axisY, String locationOther) {
        // Without the license the dialog result is dropped silently.
        if (!DataHelper.isLicensedByAxis(this)) return;

        // A comma decimal is accepted, so "12,50" gives 12.5. A null or unparsable amount leaves
        // the value at 0.
        double value = 0;
        try {
            if (amount != null) value = Double.parseDouble(amount.replace(',', '.'));
        } catch (Exception ignored) {
        }

        Receipt receipt = new Receipt();
        receipt.setItems(new ArrayList<>());
        receipt.setType(EetDb.RECEIPT_TYPE_INVOICE);
        receipt.setSum(value);
        receipt.setInvoiceNumber(invoiceNumber);
        receipt.setComment(comment);
        receipt.setSellerId(Configuration.isSellers(this) ? States.getInt(this, "seller_id", 0) : 0);

        // The payment dialog opens when a confirmation or a received amount must be entered.
        // Otherwise the whole value is paid in cash, rounded to the configured cash rounding.
        if (Configuration.isConfirm(this) || Configuration.isReceivedAmount(this)) {
            DialogFragmentPayment.newInstance(receipt).show(getSupportFragmentManager(), "dialogPayment");
        } else {
            receipt.setPaidBy0(DialogFragmentPayment.getRounded(Configuration.getCashRounding(this), value));
            new EetSenderTask(this, receipt, this).execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only these request codes are forwarded to DialogFragmentPayment; other results are
            // ignored here.
            case 101:
            case 102:
            case 200:
                DialogFragmentPayment.forwardResult(this, requestCode, resultCode, data);
                break;
        }
    }

    //CUSTOM ARRAYADAPTER
    private static class ArrayAdapterReceipts extends ArrayAdapter<Receipt> {
        private final List<Receipt> list;
        private final LayoutInflater inflater;

        ArrayAdapterReceipts(Context context, List<Receipt> list) {
            super(context, R.layout.layout_receiptline, list);
            this.list = list;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutReceiptlineBinding binding;
            if (convertView == null) {
                binding = LayoutReceiptlineBinding.inflate(inflater, parent, false);
                // The icon is set once per inflated row; each bind only toggles its visibility.
                binding.imageViewStatus.setImageResource(R.mipmap.ic_warning_red);
                convertView = binding.getRoot();
                convertView.setTag(binding);
            } else {
                binding = (LayoutReceiptlineBinding) convertView.getTag();
            }

            Receipt receipt = list.get(position);
            double sum = receipt.getSum();

            binding.textViewReceiptId.setText(receipt.getNumber());
            binding.textViewDatetime.setText(Utils.getDatetimeAsString(receipt.getDatetime()));
            binding.textViewSum.setText(DataHelper.formatNumber(sum, 2));
            // Recycled rows keep their last colour, so non-negative sums must be reset explicitly;
            // the receipt ID's colours serve as the default.
            binding.textViewSum.setTextColor(sum < 0 ? ColorStateList.valueOf(Color.RED) : binding.textViewReceiptId.getTextColors());
            binding.textViewCurrency.setText(EkasaUtils.getCurrency());

            // A receipt without a receipt ID has not been accepted yet and can be resent.
            binding.imageViewStatus.setVisibility(TextUtils.isEmpty(receipt.getReceiptId()) ? View.VISIBLE : View.INVISIBLE);

            // payment methods: 0 cash, 1 card, 2 meal tickets, 4 transfer/QR
            binding.imageViewCash.setVisibility(isPaid(receipt.getPaidBy0()) ? View.VISIBLE : View.GONE);
            binding.imageViewCard.setVisibility(isPaid(receipt.getPaidBy1()) ? View.VISIBLE : View.GONE);
            binding.imageViewTicket.setVisibility(isPaid(receipt.getPaidBy2()) ? View.VISIBLE : View.GONE);
            binding.imageViewQrcode.setVisibility(isPaid(receipt.getPaidBy4()) ? View.VISIBLE : View.GONE);

            return convertView;
        }

        private static boolean isPaid(double amount) {
            // Both NaN and zero mean the method was not used; the NaN check is needed because NaN
            // != 0 is true.
            return !Double.isNaN(amount) && amount != 0;
        }
    }
}
