package cz.calnora.eet.babisjevul;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Table picker: shows the tables map of the tablesMap setting with the open account of each table
 * and returns the chosen account as RECEIPT_ID. A table's account is the open receipt named like
 * the table; tapping a free table starts a new empty account under the table's name.
 */
public class ActivityTables extends AppCompatActivity implements View.OnTouchListener {

    private static final int MENU_OPEN_RECEIPTS = 1;

    /**
     * The account the caller is editing; its table is drawn in bold and is never shown as locked.
     */
    public String editedReceiptName;

    /**
     * The list order is the drawing order; onTouch searches it backwards to find the topmost
     * table.
     */
    private List<GraphicElement> elements;
    private Bitmap bitmap;
    private ImageView imageView;

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("Refresh".equals(intent.getStringExtra("Message"))) {
                drawBitmap();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tables);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        editedReceiptName = getIntent().getStringExtra("EditedReceiptName");
        elements = ActivityEditTables.getElementsByCsvString(Configuration.getTablesMap(this));

        // The bitmap keeps the map's own coordinates; the ImageView scales it to fit and centers
        // it (fitCenter), and onTouch maps touches back through the image matrix.
        int width = 1;
        // The size starts at 1 because createBitmap refuses a zero size; an empty map gives a 1×1
        // bitmap. Example: elements at x=10 width 50 and at x=100 width 30 make the bitmap 130
        // wide.
        int height = 1;
        for (GraphicElement elem : elements) {
            width = Math.max(width, elem.x + elem.width);
            height = Math.max(height, elem.y + elem.height);
        }
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        imageView = findViewById(R.id.imageView_map);
        imageView.setOnTouchListener(this);
        imageView.setImageBitmap(bitmap);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map is redrawn on every resume, so accounts changed on other screens show.
        drawBitmap();
        // The receiver is registered only while the screen is in front. Refreshes missed while
        // paused are covered by the redraw in onResume.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("RestApi"));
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_OPEN_RECEIPTS, Menu.NONE, R.string.Open_receipts)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == MENU_OPEN_RECEIPTS) {
            // every open account, also those named after no table
            DialogFragmentOpenReceipts.newInstance(DialogFragmentOpenReceipts.DIALOG_TYPE_LOAD)
                    .show(getSupportFragmentManager(), "dialogSaveOpenReceipt");
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void drawBitmap() {
        Canvas canvas = new Canvas(bitmap);
        // A default Paint fills with opaque black, wiping the previous drawing so redraws do not
        // pile up.
        canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), new Paint());

        EetDb db = new EetDb();
        for (GraphicElement elem : elements) {
            // Only tables have an account; other elements are drawn without one.
            Receipt r = elem.type == GraphicElement.TYPE_TABLE ? db.getOpenReceiptByName(this, elem.name) : null;
            elem.isReceiptEdited = r != null && TextUtils.equals(editedReceiptName, r.getName());
            // Edited is worked out first, because the edited account never counts as locked.
            elem.isReceiptLocked = r != null && !elem.isReceiptEdited && OpenReceipts.isLocked(this, r);
            elem.drawElement(this, bitmap, 1, false);
            if (r != null) {
                elem.drawTextRightDown(this, bitmap, 1, getSumText(r), Color.BLACK);
            }
        }
        imageView.invalidate();
    }

    // as the list of DialogFragmentOpenReceipts shows it
    private static String getSumText(Receipt r) {
        // STATE 1 and 4 show whole numbers in the EkasaUtils currency; all others show two
        // decimals in euro.
        if (Configuration.STATE == 1 || Configuration.STATE == 4) {
            return DataHelper.formatNumber(r.getSum(), 0) + " " + EkasaUtils.getCurrency();
        }
        return DataHelper.formatNumber(r.getSum(), 2) + " \u20ac";
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Every event is consumed so the view keeps getting the gesture up to ACTION_UP. Only the
        // lift selects a table.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;

        Matrix inverse = new Matrix();
        // The inverse image matrix maps view coordinates back to bitmap coordinates. Example: with
        // scale 2 and offset 40, a touch at x=140 lands on x=50.
        imageView.getImageMatrix().invert(inverse);
        float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);
        int x = Math.round(point[0]);
        int y = Math.round(point[1]);

        // the topmost table under the finger, as drawn last
        for (int i = elements.size() - 1; i >= 0; i--) {
            GraphicElement elem = elements.get(i);
            if (elem.type == GraphicElement.TYPE_TABLE && elem.isInside(x, y)) {
                onTableSelected(elem);
                break;
            }
        }
        return true;
    }

    private void onTableSelected(GraphicElement table) {
        Receipt r = new EetDb().getOpenReceiptByName(this, table.name);
        // For a free table, a new empty open account named like the table is saved before its id
        // is returned.
        if (r == null) {
            r = new Receipt();
            r.setType(EetDb.RECEIPT_TYPE_OPEN);
            r.setName(table.name);
            r.setDeviceId("");
            r.setDatetime();
            r.setItems(new ArrayList<Item>());
            OpenReceipts.saveOpenReceipt(this, r);
        } else if (!TextUtils.equals(editedReceiptName, r.getName()) && OpenReceipts.isLocked(this, r)
                && !Configuration.isApiServerStarted(this)) {
            // as in DialogFragmentOpenReceipts: an account held by another terminal opens only
            // while the API server runs
            return;
        }
        finishWithResult(r.getId());
    }

    public void finishWithResult(long receiptId) {
        setResult(RESULT_OK, new Intent().putExtra("RECEIPT_ID", receiptId));
        finish();
    }
}
