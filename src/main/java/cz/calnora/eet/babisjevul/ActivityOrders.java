/*
 * Lists stored receipts of type 66 as orders, with each order's print status shown as an icon.
 * Tapping an order opens DialogFragmentOrders for its list position. The menu can print every
 * unprinted order or mark them all as printed. Print status -1 means unprinted, 0 hides the icon
 * and 1 shows the done icon. Print code reports results back through onPrintDone, which updates
 * the matching order by receipt id and refreshes the list.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cz.calnora.DeviceTc;
import cz.calnora.Utils;

import java.util.ArrayList;
import java.util.List;

public class ActivityOrders
    extends AppCompatActivity
    implements AdapterView.OnItemClickListener {

  /**
   * Filled in place by EetDb and wrapped directly by the adapter, so changes to these entries
   * appear after notifyDataSetChanged.
   */
  public List<Receipt> orders;
  private ArrayAdapterOrders adapter;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_orders);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

    orders = new ArrayList<>();
    // The call fills the given list rather than returning one; 66 selects which receipt type is
    // loaded.
    new EetDb().getReceiptsByType(this, orders, 66);

    ListView listView = (ListView) findViewById(R.id.listView_receipts);
    adapter = new ArrayAdapterOrders(this, orders);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);

    registerForContextMenu(listView);

    // scroll to the newest order only on first creation
    if (savedInstanceState == null) {
      Utils.scrollListViewToBottom(listView);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Closes the device connection each time the screen leaves the foreground, so any later
    // printing must open it again.
    DeviceTc.getInstance().close(this);
  }

  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }


  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    // Only the list position is passed, so the dialog has to resolve the order by index; this
    // relies on the orders list staying in the same order.
    DialogFragmentOrders.newInstance(position).show(getSupportFragmentManager(), "dialogOrders");
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_orders, menu);
    return true;
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    switch (id) {
      case R.id.action_printAllUnprinted:
        printAllUnprinted();
        return true;
      case R.id.action_markAllUnprinted:
        markAllUnprinted();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }

  }

  /**
   * Linear search by receipt id that stops at the first match. An unknown id changes nothing and
   * triggers no redraw.
   */
  public void onPrintDone(long receiptId, int printStatus) {
    for (Receipt order : orders) {
      if (receiptId == order.getId()) {
        order.setPrintStatus(printStatus);
        adapter.notifyDataSetChanged();
        break;
      }
    }
  }

  private void printAllUnprinted() {
    // Sends each order with status -1 to the configured orders printer, then calls checkPrint. Its
    // callback redraws the list so status changes made during printing show up.
    for (Receipt order : orders) {
      if (order.getPrintStatus() == -1) {
        Order.print(this, order, Configuration.getOrdersPrinter(this));
      }
    }
    Order.checkPrint(this, null, unused -> adapter.notifyDataSetChanged());
  }

  private void markAllUnprinted() {
    // Sets every -1 order to 1 in memory and writes only those changed orders to the database in
    // one call. With no unprinted orders, an empty list is passed.
    List<Receipt> list = new ArrayList<>();
    for (Receipt order : orders) {
      if (order.getPrintStatus() == -1) {
        order.setPrintStatus(1);
        list.add(order);
      }
    }
    new EetDb().updateListReceipts(this, list);
    adapter.notifyDataSetChanged();
  }


  //CUSTOM ARRAYADAPTER
  private static class ArrayAdapterOrders extends ArrayAdapter<Receipt> {
    private final List<Receipt> list;
    private final LayoutInflater inflater;

    ArrayAdapterOrders(Context context, List<Receipt> list) {
      // The superclass gets the application context, while rows are inflated with the passed
      // activity context so they keep its theme.
      super(context.getApplicationContext(), R.layout.layout_orderline, list);
      this.list = list;
      inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // ViewHolder pattern: the child views are looked up once when a row is first inflated and
      // cached in its tag; recycled rows reuse them.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.layout_orderline, parent, false);

        holder = new ViewHolder();
        holder.textviewNumber = (TextView) convertView.findViewById(R.id.textView_number);
        holder.textviewDatetime = (TextView) convertView.findViewById(R.id.textView_datetime);
        holder.textviewName = (TextView) convertView.findViewById(R.id.textView_name);
        holder.textviewSum = (TextView) convertView.findViewById(R.id.textView_sum);
        holder.imageviewStatus = (ImageView) convertView.findViewById(R.id.imageView_status);
        convertView.setTag(holder);
      }
      else {
        holder = (ViewHolder) convertView.getTag();
      }

      Receipt receiptLine = list.get(position);

      double sum = receiptLine.getSum();

      holder.textviewNumber.setText(receiptLine.getNumber());
      holder.textviewDatetime.setText(Utils.getDatetimeAsString(receiptLine.getDatetime()));
      holder.textviewName.setText(receiptLine.getName());
      holder.textviewSum.setText(DataHelper.formatNumber(sum, 2));
      // Negative sums, for example a refund shown as -120.00, are drawn in red; zero and above are
      // white.
      holder.textviewSum.setTextColor(sum >= 0 ? Color.WHITE : Color.RED);
      // Status 0 hides the icon and 1 shows the done icon. Any other value, including -1 for
      // unprinted, shows the warning icon.
      holder.imageviewStatus.setVisibility(receiptLine.getPrintStatus() == 0 ? View.GONE : View.VISIBLE);
      holder.imageviewStatus.setImageResource(receiptLine.getPrintStatus() == 1 ? R.mipmap.ic_done_white_24dp : R.mipmap.ic_warning_white_24dp);

      return convertView;
    }

    static class ViewHolder {
      TextView textviewNumber;
      TextView textviewDatetime;
      TextView textviewName;
      TextView textviewSum;
      ImageView imageviewStatus;
    }
  }

}
