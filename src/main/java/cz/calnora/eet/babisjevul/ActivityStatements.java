/*
 * Lists closing statements and lets the user view, print, share, close, resend or send each one.
 * Row 0 is the open period, running from the last closing (or, in HU mode, from the day's opening)
 * until now. Stored closings follow it. Tapping a row builds the report text on a background task,
 * then shows a dialog whose buttons act on that report. Closing the open period creates a closing
 * receipt. In HU mode that receipt is sent first; otherwise it is inserted locally. postCloseDate
 * then adds the new closing as row 1 and resets row 0 in place so it starts where the closing
 * ended.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cz.calnora.DeviceTc;
import cz.calnora.Utils;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class ActivityStatements extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ArrayAdapterReports adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statements);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        EetDb db = new EetDb();

        // The open period always ends at the moment the screen is created.
        long dateTimeTo = new GregorianCalendar().getTimeInMillis();
        long dateTimeFrom = Configuration.getClosingDatetime(this);

        // In HU mode the period starts at the stored opening time. Zero means no day is open, so
        // from is set equal to to, giving an empty interval.
        if (Configuration.IS_HU) {
            dateTimeFrom = Configuration.getOpeningDatetime(this);
            if (dateTimeFrom == 0) dateTimeFrom = dateTimeTo;
        }

        double sum = db.getSum(this, dateTimeFrom, dateTimeTo);
        List<Report> list = new ArrayList<>();
        // Row 0 is the open period and is built only from the time window and summed total.
        list.add(new Report(getString(R.string.PLU_closing), getString(R.string.PLU_closing), dateTimeFrom, dateTimeTo, sum));

        // receipts of type 65 are the stored closings
        List<Receipt> closingDates = new ArrayList<>();
        db.getReceiptsByType(this, closingDates, 65);

        // Each closing is inserted at index 1, which reverses query order while keeping the open
        // period first. For example, closings A, B, C read in that order end up as open, C, B, A.
        for (Receipt receipt : closingDates) {
            Report report = new Report(getString(R.string.PLU_closing), receipt.getNumber(), receipt.getDatetime(), receipt.getIssueDate(), receipt.getSum());
            report.receiptId = receipt.getId();
            // A closing counts as sent once it has a non-empty fik.
            report.isSent = !TextUtils.isEmpty(receipt.getFik());
            report.status = receipt.getStatus();
            list.add(1, report);
        }

        ListView listViewFavorities = findViewById(R.id.listView_statements);
        listViewFavorities.setAdapter(adapter = new ArrayAdapterReports(this, list));
        listViewFavorities.setOnItemClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DeviceTc.getInstance().close(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Both branches make the same call, so row 0 and stored closings open the same dialog.
        Report report = adapter.getItem(i);
        if (i == 0) {
            startShowReport(this, adapter, report, i);
        } else {
            startShowReport(this, adapter, report, i);
        }
    }

    /**
     * The single-element array lets the anonymous task hand the text from doInBackground to
     * onPostExecute. The shared Reports instance lets getLastItemsList return the items gathered
     * by that same createReportAsText call, which runs off the UI thread. The dialog is built
     * afterwards on the UI thread.
     */
    public static void startShowReport(Context context, ArrayAdapterReports adapter, Report report, int index) {
        final String[] textReport = new String[1];
        final Reports reports = new Reports();

        new TaskLongOperation(context, R.string.Report_) {

            @Override
            protected String doInBackground(String... strings) {
                int characters = Configuration.getLineLength(context);
                EetDb db = new EetDb();
                textReport[0] = reports.createReportAsText(context, 11, characters, db, report);
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                showReport(context, adapter, index, report, textReport[0], reports.getLastItemsList());
            }
        }.execute();
    }

    private static void showReport(Context context, ArrayAdapterReports adapter, int index, Report report, String textReport, List<Item> itemsList) {
        LinearLayout dialogView = (LinearLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.layout_receipt, null, false);

        TextView textView = dialogView.findViewById(R.id.textView_receipt);
        int characters = Configuration.getLineLength(context);
        // The text size shrinks as the configured line length grows, so a full line fits the
        // dialog. For example, 42 characters gives 10 and 60 characters gives 7.
        textView.setTextSize(420f / characters);
        textView.setText(textReport);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(report.name).setView(dialogView);
        final AlertDialog dialog = builder.create();

        dialogView.findViewById(R.id.button_print).setOnClickListener(view -> {
            dialog.dismiss();
            ActivityReports.printDocument(context, textReport);
        });

        dialogView.findViewById(R.id.button_save).setOnClickListener(view -> {
            dialog.dismiss();
            ActivityReports.saveAsTxt(context, textReport);
        });

        dialogView.findViewById(R.id.button_sharePdf).setOnClickListener(view -> {

            // One millisecond is subtracted from the end, so an end of exactly midnight is shown
            // as 23:59 of the previous day.
            String subject = context.getString(R.string.Report_) + DateFormat.format("dd.MM.yyyy kk:mm", report.from)
                    + " - " + DateFormat.format("dd.MM.yyyy kk:mm", report.to - 1);

            String pdfFileName = context.getString(R.string.Report_) + "...";

            int fontSize = Configuration.getPdfFontSize(context);
            Utils.sharePdf((Activity) context, subject, pdfFileName, textReport, "report.pdf", fontSize);

            dialog.dismiss();
        });

        dialogView.findViewById(R.id.button_shareTxt).setOnClickListener(view -> {
            dialog.dismiss();
            String subject = context.getString(R.string.Report_) + DateFormat.format("dd.MM.yyyy kk:mm", report.from)
                    + " - " + DateFormat.format("dd.MM.yyyy kk:mm", report.to - 1);
            Utils.shareText((Activity) context, subject, textReport);
        });

        Button buttonClose = dialogView.findViewById(R.id.button_close);
        Button buttonResend = dialogView.findViewById(R.id.button_resend);
        Button buttonSendPlu = dialogView.findViewById(R.id.button_sendPLU);

        // Only the open period can be closed, and only when premium features are allowed.
        buttonClose.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        buttonClose.setEnabled(DataHelper.isPremiumAllowed(context));

        buttonClose.setOnClickListener(view -> {
            // The close button is disabled right away so a second tap cannot start another closing
            // while the first is running. Send PLU becomes usable for the new closing.
            buttonClose.setEnabled(false);
            buttonSendPlu.setEnabled(true);
            closeDate(context, report, adapter, itemsList, buttonClose, buttonResend);
        });

        EetDb db = new EetDb();
        Receipt receipt = db.getReceiptById(context, report.receiptId);
        // Verify replaces Resend in HU mode when the receipt has a 36-character fik but its status
        // is not TELJESEN_SIKERES. Resend applies to HU closings that have no fik yet. Both apply
        // only to stored closings (index above 0).
        boolean showVerifyButton = index > 0 && Configuration.IS_HU && receipt.getFik() != null
                && receipt.getFik().length() == 36
                && !"TELJESEN_SIKERES".equals(receipt.getStatus());
        boolean showResendButton = index > 0 && !report.isSent && Configuration.IS_HU;

        buttonResend.setVisibility(index > 0 ? View.VISIBLE : View.GONE);
        buttonResend.setEnabled(showResendButton || showVerifyButton);
        buttonResend.setText(showVerifyButton ? R.string.Verify : R.string.Resend);

        buttonResend.setOnClickListener(view -> {
            List<Receipt> receipts = new ArrayList<>();
            receipts.add(receipt);
            new EetResenderTask((Activity) context, receipts, buttonResend, false).execute();
        });

        buttonSendPlu.setVisibility(View.VISIBLE);
        // Send PLU starts disabled on the open row; the close handler enables it after a closing
        // is made.
        buttonSendPlu.setEnabled(index != 0);
        buttonSendPlu.setOnClickListener(view -> {

            receipt.setReceiptId("PLU statement");
            List<Item> items = db.getItemsByTypeAndParentId(context, 0, report.receiptId);
            // Each stored price is turned into a unit price rounded to 2 decimals. For example,
            // price 30 with amount 3 becomes 10.00.
            for (Item item : items) item.price = DataHelper.round(item.price / item.amount, 2);
            receipt.setItems(items);

            EetSenderTask task = new EetSenderTask(context, receipt, receipt1 -> dialog.dismiss());
            task.execute();

        });

        Button buttonStorno = dialogView.findViewById(R.id.button_storno);
        buttonStorno.setVisibility(View.GONE);

        dialog.show();
    }

    /**
     * The next closing number comes from the last space-separated token of the previous closing's
     * number, so "Closing 7" leads to 8. Any failure, such as no previous closing or a non-numeric
     * token, leaves 0, so numbering starts at 1.
     */
    private static void closeDate(Context context, Report report, ArrayAdapterReports adapter, List<Item> itemsList, Button buttonClose, Button buttonResend) {
        EetDb db = new EetDb();
        Receipt closeDateLast = db.getLastClosing(context);
        int closeDateNumber = 0;
        try {
            String[] part = closeDateLast.getNumber().split(" ");
            closeDateNumber = Integer.parseInt(part[part.length - 1]);
        } catch (Exception ignored) {
        }

        Receipt closeDate = new Receipt();
        closeDate.setItems(itemsList);
        closeDate.setNumber(context.getString(R.string.closing_number_, ++closeDateNumber));
        closeDate.setType(EetDb.RECEIPT_TYPE_PLU_STATEMENT);
        closeDate.setDatetime(report.from);
        closeDate.setIssueDate(report.to);
        closeDate.setSum(report.sum);
        closeDate.setReceiptId(Configuration.IS_HU ? "" : "PLU statement");

        // In HU mode the opening time is cleared before sending, so row 0 shows "Day not open".
        // postCloseDate runs from the send callback with the sent receipt's id. Elsewhere the
        // receipt is inserted and postCloseDate runs at once with the inserted id.
        if (Configuration.IS_HU) {
            Configuration.setOpeningDatetime(context, 0);
            new EetSenderTask(context, closeDate, closeDate1 -> postCloseDate(context, closeDate1.getId(), report, closeDate, adapter, buttonClose, buttonResend)).execute();
        } else {
            long receiptId = db.insertReceipt(context, closeDate);
            postCloseDate(context, receiptId, report, closeDate, adapter, buttonClose, buttonResend);
        }
    }

    /**
     * Moves the closing boundary to report.to so the next open period starts there. The new
     * closing is added as row 1. The open row object is mutated rather than replaced: its from
     * becomes the old end, its sum drops to 0, and it takes the new receipt id.
     */
    private static void postCloseDate(Context context, long receiptId, Report report, Receipt closeDate, ArrayAdapterReports adapter, Button buttonClose, Button buttonResend) {
        Configuration.setClosingDatetime(context, report.to);

        Report reportNew = new Report(context.getString(R.string.PLU_closing), closeDate.getNumber(), report.from, report.to, report.sum);
        reportNew.receiptId = receiptId;
        reportNew.isSent = !TextUtils.isEmpty(closeDate.getFik());
        reportNew.status = closeDate.getStatus();
        adapter.getList().add(1, reportNew);

        buttonClose.setVisibility(View.GONE);
        // Outside HU the resend button keeps its space but is hidden.
        buttonResend.setVisibility(Configuration.IS_HU ? View.VISIBLE : View.INVISIBLE);
        buttonResend.setEnabled(!reportNew.isSent);

        report.receiptId = receiptId;
        report.from = report.to;
        report.sum = 0;
        adapter.notifyDataSetChanged();
    }

    /**
     * Wraps the same list the activity passes in, so additions made through getList show up after
     * notifyDataSetChanged. A ViewHolder stored as the view tag avoids repeated findViewById calls
     * when rows are recycled.
     */
    class ArrayAdapterReports extends ArrayAdapter<Report> {

        class ViewHolder {
            TextView textviewName;
            TextView textviewInterval;
            TextView textviewSum;
            TextView textviewCurrency;
            ImageView imageviewStatus;
        }

        private final List<Report> list;
        private final LayoutInflater inflater;

        ArrayAdapterReports(Context context, List<Report> list) {
            super(context.getApplicationContext(), R.layout.layout_reportline, list);
            this.list = list;
            this.inflater = LayoutInflater.from(context);
        }

        List<Report> getList() {
            return list;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            if (view == null) {
                view = inflater.inflate(R.layout.layout_reportline, null, true);
                viewHolder = new ViewHolder();
                viewHolder.textviewName = view.findViewById(R.id.textView_name);
                viewHolder.textviewInterval = view.findViewById(R.id.textView_interval);
                viewHolder.textviewSum = view.findViewById(R.id.textView_sum);
                viewHolder.textviewCurrency = view.findViewById(R.id.textView_currency);
                viewHolder.imageviewStatus = view.findViewById(R.id.imageView_status);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            Report report = list.get(position);

            // In HU mode, row 0 shows "Day not open" instead of an interval while no opening time
            // is stored.
            boolean isDayNotOpen = position == 0 && Configuration.IS_HU
                    && Configuration.getOpeningDatetime(getApplicationContext()) == 0;

            String timeInterval = isDayNotOpen ? getString(R.string.Day_not_open) : Utils.getDatetimeAsStringWithoutSeconds(report.from) + "\n" +
                    Utils.getDatetimeAsStringWithoutSeconds(report.to);

            // A NaN sum is shown as an empty string rather than a number.
            String priceProved = Double.isNaN(report.sum) ? "" : DataHelper.formatNumber(report.sum, 2);
            // Row 0 hides the status icon but keeps its space.
            int visibilityStatus = position == 0 ? View.INVISIBLE : View.VISIBLE;

            // Unsent closings in HU mode get a warning icon; all others get a done icon. The tint
            // comes from the stored status.
            int resIdImageStatusPositive = !report.isSent && Configuration.IS_HU ? R.mipmap.ic_warning_white_24dp : R.mipmap.ic_done_white_24dp;
            int statusColor = RmsHungary.getStatusColor(report.status);

            // Rows with receiptId 0 show the name; rows tied to a receipt show the title.
            viewHolder.textviewName.setText(report.receiptId == 0 ? report.name : report.title);
            viewHolder.textviewInterval.setText(timeInterval);
            // Row 0 is highlighted with blue text on a white background; other rows take colours
            // from the currency view.
            viewHolder.textviewInterval.setTextColor(position == 0 ? 0xff03a9f4 : viewHolder.textviewCurrency.getCurrentTextColor());
            viewHolder.textviewInterval.setBackgroundColor(position == 0 ? 0xffffffff : viewHolder.textviewCurrency.getDrawingCacheBackgroundColor());
            viewHolder.textviewSum.setText(priceProved);
            viewHolder.textviewSum.setTextColor(position == 0 ? 0xff03a9f4 : 0xffffffff);
            viewHolder.textviewCurrency.setText(EkasaUtils.getCurrency());

            viewHolder.imageviewStatus.setVisibility(visibilityStatus);
            viewHolder.imageviewStatus.setImageResource(resIdImageStatusPositive);
            viewHolder.imageviewStatus.setColorFilter(statusColor);

            return view;
        }
    }
}
