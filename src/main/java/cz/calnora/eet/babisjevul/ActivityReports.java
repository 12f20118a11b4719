/*
 * Lists report periods built by Reports.createReports and produces a text report for the chosen
 * period. The report type is stored in Configuration and picked through menu items 0 to 7. Rows 10
 * to 12 ask for one date and derive a day, week or month range from it. Row 13 asks for two dates,
 * and every other row starts the report directly. The text is built in a TaskLongOperation, then
 * shown in a dialog that can print it, save it as text, or share it as PDF or text. The static
 * entry points cast their Context to Activity and are also called from the main and calculator
 * screens.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cz.calnora.DeviceTc;
import cz.calnora.PdfCreator;
import cz.calnora.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ActivityReports
    extends AppCompatActivity
    implements AdapterView.OnItemClickListener {

  /**
   * List indexes that get a date picker instead of a fixed range; the code assumes createReports
   * puts the day, week, month and custom-interval rows at 10 to 13.
   */
  static final int POSITION_DAY = 10;
  static final int POSITION_WEEK = 11;
  static final int POSITION_MONTH = 12;
  static final int POSITION_FROM_TO = 13;
  private ArrayAdapterReports adapter;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_reports);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    List<Report> listReports = new Reports().createReports(this);

    final ListView listView = (ListView) findViewById(R.id.listView_reports);
    adapter = new ArrayAdapterReports(this, listReports);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);

    showTitle();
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
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.reports, menu);
    // The saved report type is used directly as a menu index, so the menu items must be in the
    // same order as the type numbers 0 to 7.
    MenuItem menuItem = menu.getItem(Configuration.getReportType(this));
    menuItem.setChecked(true);

    // Removed after the saved type is checked, so this screen never offers type 7 from its menu.
    menu.removeItem(R.id.action_registered_receipts);

    return true;
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The item is checked before its id is examined, including for items that fall through to
    // super.
    item.setChecked(true);

    int id = item.getItemId();

    switch (id) {
      case R.id.action_overview:
        Configuration.setReportType(this, 0);
        showTitle();
        return true;
      case R.id.action_details:
        Configuration.setReportType(this, 1);
        showTitle();
        return true;
      case R.id.action_wares:
        Configuration.setReportType(this, 2);
        showTitle();
        return true;
      case R.id.action_sales:
        Configuration.setReportType(this, 3);
        showTitle();
        return true;
      case R.id.action_wares_by_categories:
        Configuration.setReportType(this, 4);
        showTitle();
        return true;
      case R.id.action_sales_by_categories:
        Configuration.setReportType(this, 5);
        showTitle();
        return true;
      case R.id.action_sales_by_main_categories:
        Configuration.setReportType(this, 6);
        showTitle();
        return true;
      case R.id.action_registered_receipts:
        Configuration.setReportType(this, 7);
        showTitle();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void showTitle() {
    // A stored type outside 0 to 7 leaves the title unchanged.
    switch (Configuration.getReportType(this)) {
      case 0:
        getSupportActionBar().setTitle(getString(R.string.Summary_reports));
        break;
      case 1:
        getSupportActionBar().setTitle(getString(R.string.Receipt_overviews));
        break;
      case 2:
        getSupportActionBar().setTitle(getString(R.string.Item_reports));
        break;
      case 3:
        getSupportActionBar().setTitle(getString(R.string.Sales_reports));
        break;
      case 4:
        getSupportActionBar().setTitle(getString(R.string.Item_reports_in_groups));
        break;
      case 5:
        getSupportActionBar().setTitle(getString(R.string.Sales_reports_in_groups));
        break;
      case 6:
        getSupportActionBar().setTitle(getString(R.string.Sales_reports_in_main_groups));
        break;
      case 7:
        getSupportActionBar().setTitle(getString(R.string.Registered_receipt_overviews));
        break;
    }
  }

  //ACTION ON CLICK
  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    Report report = adapter.getItem(position);
    // Picker rows return early. Every other row already has its from and to set and goes straight
    // to the report.
    if (position == POSITION_DAY || position == POSITION_WEEK || position == POSITION_MONTH) {
      getDateAndContinue(this, report, position, false);
      return;
    }
    else if (position == POSITION_FROM_TO) {
      getDateAndContinue(this, report, position, true);
      return;
    }
    startShowReport(this, report);
  }

  public static void startShowReport(final Context context, final Report report) {
    // A one-element array lets doInBackground hand its text to onPostExecute, because locals
    // captured by the anonymous class must be effectively final.
    final String[] textReport = new String[1];
    final Reports reports = new Reports();
    new TaskLongOperation(context, R.string.Report_) {
      @Override
      protected String doInBackground(String... params) {
        // The type and line length are read when the task runs, so a type just chosen in the menu
        // applies.
        int reportType = Configuration.getReportType(context);
        int lineLength = Configuration.getLineLength(context);
        textReport[0] = reports.createReportAsText(context, reportType, lineLength, new EetDb(), report);
        return null;
      }
      @Override
      protected void onPostExecute(String nothing) {
        super.onPostExecute(nothing);
        showReport(context, report, textReport[0]);
      }
    }.execute();
  }

  private static void showReport(final Context context, final Report report, final String text) {
    // The cast requires the context to be an Activity; the later sharing calls make the same cast.
    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
    LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.layout_receipt, null, false);
    TextView textView = (TextView) linearLayout.findViewById(R.id.textView_receipt);
    // Text size falls as line length grows so a full line fits: 420 / 42 = 10 and 420 / 32 ≈ 13.1.
    textView.setTextSize(420f / Configuration.getLineLength(context));
    textView.setText(text);

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(report.name).setView(linearLayout);
    // On the main and calculator screens only printing is offered, and the dialog has no title.
    if (context instanceof ActivityMain || context instanceof ActivityCalculator) {
      linearLayout.findViewById(R.id.button_sharePdf).setVisibility(View.GONE);
      linearLayout.findViewById(R.id.button_shareTxt).setVisibility(View.GONE);
      linearLayout.findViewById(R.id.button_save).setVisibility(View.GONE);
      builder.setTitle(null);
    }
    final AlertDialog dialog = builder.create();

    Button buttonPrint = (Button) linearLayout.findViewById(R.id.button_print);
    buttonPrint.setOnClickListener(view -> {
      dialog.dismiss();
      ActivityReports.printDocument(context, text);
    });

    Button buttonSave = (Button) linearLayout.findViewById(R.id.button_save);
    buttonSave.setOnClickListener(view -> {
      dialog.dismiss();
      saveAsTxt(context, text);
    });

    Button buttonPDF = (Button) linearLayout.findViewById(R.id.button_sharePdf);
    buttonPDF.setOnClickListener(view -> {
      // Subtracting 1 ms makes an exclusive end such as the next midnight show as the previous
      // day's 23:59.
      String title = context.getString(R.string.Report_) + DateFormat.format("dd.MM.yyyy kk:mm", report.from) + " - " + DateFormat.format("dd.MM.yyyy kk:mm", report.to - 1);
      String footer = context.getString(R.string.Report_) + "...";
      int pdfFontSize = Configuration.getPdfFontSize(context);
      Utils.sharePdf((Activity) context, title, footer, text, "report.pdf", pdfFontSize);
      dialog.dismiss();
    });

    Button buttonTxt = (Button) linearLayout.findViewById(R.id.button_shareTxt);
    buttonTxt.setOnClickListener(view -> {
      dialog.dismiss();
      String title = context.getString(R.string.Report_) + DateFormat.format("dd.MM.yyyy kk:mm", report.from) + " - " + DateFormat.format("dd.MM.yyyy kk:mm", report.to - 1);
      Utils.shareText((Activity) context, title, text);
    });

    // These buttons belong to the shared receipt layout and do not apply to reports.
    linearLayout.findViewById(R.id.button_sendPLU).setVisibility(View.GONE);
    linearLayout.findViewById(R.id.button_close).setVisibility(View.GONE);
    linearLayout.findViewById(R.id.button_storno).setVisibility(View.GONE);
    linearLayout.findViewById(R.id.button_resend).setVisibility(View.GONE);

    dialog.show();
  }

  private static void getDateAndContinue(final Context context, final Report report, final int position, final boolean isInterval) {
    // The listener captures cal, so the picker opens on today and the current time can later serve
    // as an upper limit.
    Calendar cal = Calendar.getInstance();
    final int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
    final int month = cal.get(Calendar.MONTH);
    final int year = cal.get(Calendar.YEAR);

    new DatePickerDialog(context,
        new DatePickerDialog.OnDateSetListener() {    // on date set
          @Override
          public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            // Read before cal is changed, so this is the moment the picker was opened and becomes
            // the cap on report.to below.
            long toMillis = cal.getTimeInMillis();
            cal.set(year, month, dayOfMonth, 0, 0, 0);
            // Calling getTime makes Calendar recompute its fields after set, so the following set
            // and add calls start from the picked day.
            cal.getTime();

            switch (position) {
              // Day: from 00:00:00 to one second before the next midnight. For example, 5 March
              // gives 5 March 00:00:00 to 23:59:59; adding 1 to DAY_OF_WEEK moves one day forward.
              case POSITION_DAY:              //od 00:00, do 23:59
                report.from = cal.getTimeInMillis();
                cal.add(Calendar.DAY_OF_WEEK, 1);
                report.to = cal.getTimeInMillis() - 1000;
                break;
              case POSITION_WEEK:
                // Week: move back to the locale's first weekday in the same week. With a Monday
                // start, Wednesday 6 March gives Monday 4 March 00:00:00 to Sunday 10 March
                // 23:59:59.
                cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                report.from = cal.getTimeInMillis();
                cal.add(Calendar.DAY_OF_WEEK, 7);
                report.to = cal.getTimeInMillis() - 1000;
                break;
              case POSITION_MONTH:
                // Month: 17 March gives 1 March 00:00:00 to 31 March 23:59:59.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                report.from = cal.getTimeInMillis();
                cal.add(Calendar.MONTH, 1);
                report.to = cal.getTimeInMillis() - 1000;
                break;
              case POSITION_FROM_TO:
                // The interval takes two pickers. The first sets from and reopens the picker with
                // isInterval false; the second sets to as the end of its picked day. The second
                // picker again opens on today.
                if (isInterval) {
                  report.from = cal.getTimeInMillis();
                  getDateAndContinue(context, report, POSITION_FROM_TO, false);
                  return;
                }
                cal.add(Calendar.DAY_OF_WEEK, 1);
                report.to = cal.getTimeInMillis() - 1000;
                break;
            }

            // A range reaching into the future ends at the moment the (last) picker was opened.
            // For example, the current month's report stops at now rather than at month end.
            if (report.to > toMillis) report.to = toMillis;
            startShowReport(context, report);
          }
        }, year, month, dayOfMonth).show();
  }

  public static void printDocument(Context context, String text) {
    // printViaChdu takes a list of printable objects; the report goes in as one string followed by
    // blank lines.
    List<Object> forPrint = new ArrayList<>();
    forPrint.add(text + "\n\n\n");
    EkasaUtils.printViaChdu(context, forPrint);
  }

  public static void saveAsPdf(Context context, String text) {
    // Writes a timestamped file to the root of external storage, then shows the full path in a
    // dialog.
    String filename = Environment.getExternalStorageDirectory() + "/prehled_" + Utils.getFileTimestamp() + ".pdf";
    int pdfFontSize = Configuration.getPdfFontSize(context);
    PdfCreator pdfCreator = new PdfCreator();
    pdfCreator.createFile(filename, text, true, null, 48, pdfFontSize);
    Utils.showDialogOK(context, "Přehled", "Uloženo do souboru:\n" + filename);
  }

  public static void saveAsTxt(final Context context, String text) {
    String path = Configuration.getStoragePath(context, false);
    String filename = "report_" + Utils.getFileTimestamp();
    // The dialog shows whatever message saveFile left in Utils.lastResult, so it reports that
    // call's outcome.
    Utils.saveFile(context, path, filename, Utils.MIME_TXT, text);
    Utils.showDialogOK(context, context.getString(R.string.Overview), Utils.lastResult);
  }

  //ARRAYADAPTER
  private class ArrayAdapterReports extends ArrayAdapter<Report> {
    private final List<Report> list;
    private final LayoutInflater inflater;

    ArrayAdapterReports(Context context, List<Report> list) {
      super(context.getApplicationContext(), R.layout.layout_reportline, list);
      this.list = list;
      inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.layout_reportline, null, true);

        holder = new ViewHolder();
        holder.textviewName = (TextView) convertView.findViewById(R.id.textView_name);
        holder.textviewInterval = (TextView) convertView.findViewById(R.id.textView_interval);
        holder.textviewSum = (TextView) convertView.findViewById(R.id.textView_sum);
        holder.textviewCurrency = (TextView) convertView.findViewById(R.id.textView_currency);
        convertView.setTag(holder);
      }
      else {
        holder = (ViewHolder) convertView.getTag();
      }

      Report report = list.get(position);

      String interval = "";
      // Picker rows show a prompt instead of dates. The others show from to to minus 1 ms, so an
      // exclusive end at midnight displays as the last included day.
      if (position == POSITION_DAY || position == POSITION_WEEK || position == POSITION_MONTH) {
        interval = getString(R.string.Select_day_in_period);
      }
      else if (position == POSITION_FROM_TO) {
        interval = getString(R.string.Select_period);
      }
      else {
        interval = Utils.getDateAsFixedString(report.from) + " - " + Utils.getDateAsFixedString(report.to - 1);
      }

      String sum = "";
      // A NaN sum means the row has no total, so the sum field stays empty.
      if ( ! Double.isNaN(report.sum)) {
        // Czech and Hungarian builds format totals without decimals; all others use two, for
        // example 1234.50.
        int decimal = Configuration.IS_CZ || Configuration.IS_HU ? 0 : 2;
        sum = DataHelper.formatNumber(report.sum, decimal);
      }
      // Rows with receiptId 0 show the report name; the others show its title.
      holder.textviewName.setText(report.receiptId == 0 ? report.name : report.title);
      holder.textviewInterval.setText(interval);
      holder.textviewSum.setText(sum);
      // Picker rows 10 to 13 carry no amount, so they show no currency.
      holder.textviewCurrency.setText(position >= 10 && position <= 13 ? "" : EkasaUtils.getCurrency());
      return convertView;
    }

    class ViewHolder {
      TextView textviewName;
      TextView textviewInterval;
      TextView textviewSum;
      TextView textviewCurrency;
    }
  }

}
