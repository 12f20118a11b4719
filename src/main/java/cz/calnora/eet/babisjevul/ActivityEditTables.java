/*
 * Interactive editor for a floor map of tables and background areas, drawn onto a bitmap shown in
 * an ImageView. All items live in one list. The list is loaded from CSV and scaled to the view
 * once layout gives its size. Items are drawn in list order, and an overlay menu of option
 * elements is appended to the same list. A touch picks the topmost element under the finger, moves
 * or resizes it while dragging, and snaps it to the grid on release; touching a menu option runs
 * its action. The map goes back out as CSV to configuration, external storage or the cache, and
 * menu elements are never written.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cz.calnora.CsvDecoder;
import cz.calnora.DialogFragmentSelectFile;
import cz.calnora.Utils;
import cz.calnora.preference.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as the map view's touch listener and receives the chosen file from the file selection
 * dialog.
 */
public class ActivityEditTables extends AppCompatActivity implements
        View.OnTouchListener, DialogFragmentSelectFile.OnFileSelectedListener {
    private Bitmap bitmap = null;
    private ImageView imageView;
    /**
     * Spawn offset for the next table, in dp. Each new table advances it by 8 before it is
     * converted to pixels, and it falls back to 0 when the shifted table would leave the bitmap.
     */
    private int newTableX = 40;
    private int newTableY = 100;
    /**
     * Suffix for generated table names. It only grows, and it is bumped past any number already
     * used on the map.
     */
    private int tableCounter;
    private int newBackgroundX = 80;
    private int newBackgroundY = 160;
    private int backgroundCounter;

    /**
     * These hold dp values at first. onCreate overwrites each of them except TOUCH_TOLERANCE with
     * its pixel value, so they hold pixels only after that point.
     */
    int GRID_SIZE = 8;
    int TOUCH_TOLERANCE = 10;
    int MIN_SIZE = 16;
    int MENU_ITEM_WIDTH = 84;
    int MENU_ITEM_HEIGHT = 36;
    /**
     * Gap between the touch point and the grabbed edge or corner, taken at ACTION_DOWN, so that
     * dragging keeps this gap instead of making the edge jump to the finger.
     */
    private int difDragX;
    private int difDragY;


    /**
     * Everything drawn, in draw order: map elements (type below 10) plus the menu and its options.
     * Later entries are painted on top and are hit-tested first.
     */
    private List<GraphicElement> elements;
    /**
     * Element being dragged in the current gesture; it is set on ACTION_DOWN and cleared on
     * ACTION_UP.
     */
    GraphicElement activeElem;
    /**
     * Map element that rename, color and remove act on. It outlives the gesture and is drawn
     * highlighted.
     */
    GraphicElement selectedElem;

    /**
     * Ids of the menu option elements, matched against the element id in processOption.
     */
    static final int OPTION_TABLE = 1;
    static final int OPTION_BACKGROUND = 2;
    static final int OPTION_REMOVE = 3;
    static final int OPTION_RENAME = 4;
    static final int OPTION_COLOR = 5;
    static final int OPTION_NEW = 6;
    static final int OPTION_LOAD = 7;
    static final int OPTION_SAVE = 8;

    /**
     * Request codes passed to the storage permission check, so that onRequestPermissionsResult
     * knows which action to repeat.
     */
    private static final int SAVE = 1;
    private static final int LOAD = 2;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tables);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Sources of the map, in order: the cache file written by onSaveInstanceState, a file
        // named in the intent, then the map stored in Configuration. Only the last source falls
        // back to a default map when it is empty.
        if (savedInstanceState != null) {
            String csv = Utils.loadFile(this, savedInstanceState.getString("fname"), "UTF-8");
            elements = getElementsByCsvString(csv);
        }
        else if ((getIntent().getExtras() != null) && getIntent().getExtras().containsKey("fname")) {
            String csv = Utils.loadFile(this, getIntent().getStringExtra("fname"), "UTF-8");
            elements = getElementsByCsvString(csv);
        }
        else {
            elements = getElementsByCsvString(Configuration.getTablesMap(this));
            // The bitmap does not exist yet, so newMap builds a 100 by 100 placeholder that
            // normalization later scales to the view.
            if (elements.isEmpty()) newMap();
        }
        imageView = findViewById(R.id.imageView_map);
        imageView.setOnTouchListener(this);

        // Converted once here; touch handling, grid snapping and menu layout all expect pixel
        // values from this point on.
        GraphicElement.setTouchTolerance(Utils.dp2px(this, TOUCH_TOLERANCE));
        GRID_SIZE = Utils.dp2px(this, GRID_SIZE);
        MIN_SIZE = Utils.dp2px(this, MIN_SIZE);
        MENU_ITEM_WIDTH = Utils.dp2px(this, MENU_ITEM_WIDTH);
        MENU_ITEM_HEIGHT = Utils.dp2px(this, MENU_ITEM_HEIGHT);

        // The view size is known only after layout, so the bitmap, the scaling and the menu are
        // built in this listener. Removing it first makes it run once; a second run would append
        // another menu.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                imageView.getViewTreeObserver().removeOnGlobalLayoutListener (this);

                bitmap = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);
                // Normalization runs before addMenu, so the menu neither counts toward the map
                // bounds nor gets scaled.
                normalizeElementsByBitmap(elements, bitmap);
                addMenu(elements, bitmap);

                drawBitmap();
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only the path goes into the Bundle, while the CSV itself goes to the cache dir. Menu
        // elements are not written, so the menu is rebuilt after the reload.
        String s = getElementsAsCsvString(elements);
        String fname = getCacheDir() + "/tables.csv";
        Utils.saveFileBinary(fname, s, "UTF-8");
        savedInstanceState.putString("fname", fname);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        GraphicElement elem;
        int touchX = Math.round(event.getX());
        int touchY = Math.round(event.getY());
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            //find element with active action
            for (int i = elements.size()-1; i >= 0; i--) {
                elem = elements.get(i);
                boolean R = elem.isRight(touchX, touchY);
                boolean L = elem.isLeft(touchX, touchY);
                boolean B = elem.isBottom(touchX, touchY);
                boolean T = elem.isTop(touchX, touchY);
                boolean I = elem.isInside(touchX, touchY);
                // Corners are tested before single edges, so a touch near a corner resizes both
                // sides. For a single edge, the other axis stores the gap to the left or top.
                if (R &&  B) {
                    difDragX = touchX - (elem.x + elem.width);
                    difDragY = touchY - (elem.y + elem.height);
                    elem.inResizeRight = true;
                    elem.inResizeBottom = true;
                }
                else if (B &&  L) {
                    difDragX = touchX - elem.x;
                    difDragY = touchY - (elem.y + elem.height);
                    elem.inResizeBottom = true;
                    elem.inResizeLeft = true;
                }
                else if (L &&  T) {
                    difDragX = touchX - elem.x;
                    difDragY = touchY - elem.y;
                    elem.inResizeLeft = true;
                    elem.inResizeTop = true;
                }
                else if (T &&  R) {
                    difDragX = touchX - (elem.x + elem.width);
                    difDragY = touchY - elem.y;
                    elem.inResizeTop = true;
                    elem.inResizeRight = true;
                }
                else if (R) {
                    difDragX = touchX - (elem.x + elem.width);
                    difDragY = touchY - elem.y;
                    elem.inResizeRight = true;

                }
                else if (L) {
                    difDragX = touchX - elem.x;
                    difDragY = touchY - elem.y;
                    elem.inResizeLeft = true;
                }
                else if (B) {
                    difDragX = touchX - elem.x;
                    difDragY = touchY - (elem.y + elem.height);
                    elem.inResizeBottom = true;
                }
                else if (T) {
                    difDragX = touchX - elem.x;
                    difDragY = touchY - elem.y;
                    elem.inResizeTop = true;
                }
                else if (I) {
                    difDragX = touchX - elem.x;
                    difDragY = touchY - elem.y;
                    // A touch inside the element but away from its edges starts a move only when
                    // the element allows moving.
                    elem.inMove = elem.isMovable;
                }
                if (R || L || T || B || I) {
                    // A menu option runs its action right away on touch-down, and it still becomes
                    // the active element for the rest of the gesture.
                    if (elem.type == GraphicElement.TYPE_MENU_OPTION)
                        processOption(elem);
                    activeElem = elem;
                    // Only map elements (type below 10) become the selection, so touching the menu
                    // keeps the current target of rename, color and remove.
                    if (elem.type < 10) {
                        selectedElem = elem;
                    }
                    drawBitmap();
                    imageView.invalidate();
                    return true;
                }

            }
            // Touches on empty space are consumed without changing the selection.
            return true;
        }
        else if (action == MotionEvent.ACTION_UP) {
            if (activeElem != null) {
                elem = activeElem;
                activeElem = null;
                // Snapping happens once, on release, so the element follows the finger freely
                // while dragging.
                if (elem.type < 10)
                    alignElement(elem);
                drawBitmap();
                imageView.invalidate();

                // The gesture flags are cleared so that the next touch starts from a fresh hit
                // test.
                if (elem.inMove || elem.inResizeRight || elem.inResizeBottom || elem.inResizeLeft || elem.inResizeTop) {
                    elem.inResizeTop = false;
                    elem.inResizeLeft = false;
                    elem.inResizeBottom = false;
                    elem.inResizeRight = false;
                    elem.inMove = false;
                    return true;
                }


            }
        }
        else if (action == MotionEvent.ACTION_MOVE) {
            if (activeElem != null) {
                elem = activeElem;
                if (elem.inMove) {
                    elem.x = touchX - difDragX;
                    elem.y = touchY - difDragY;
                    // Only map elements are kept inside the bitmap. Example: on a 1080 px wide
                    // bitmap, a 200 px wide element dragged to x 950 ends past the edge, so x
                    // becomes 880.
                    if (elem.type < 10) {
                        if (elem.x < 0) elem.x = 0;
                        if (elem.y < 0) elem.y = 0;
                        if (elem.x+elem.width >= bitmap.getWidth()) elem.x = bitmap.getWidth() - elem.width;
                        if (elem.y+elem.height >= bitmap.getHeight()) elem.y = bitmap.getHeight() - elem.height;
                    }
                }
                if (elem.inResizeRight) {
                    elem.width = touchX - difDragX - elem.x;
                    // The minimum is applied first and the bitmap edge second, so near the right
                    // border the edge limit wins even if the width drops below MIN_SIZE.
                    if (elem.width <= MIN_SIZE) elem.width = MIN_SIZE;
                    if (elem.x+elem.width >= bitmap.getWidth()) elem.width = bitmap.getWidth() - elem.x;
                }
                if (elem.inResizeBottom) {
                    elem.height = touchY - difDragY - elem.y;
                    if (elem.height <= MIN_SIZE) elem.height = MIN_SIZE;
                    if (elem.y+elem.height >= bitmap.getHeight()) elem.height = bitmap.getHeight() - elem.y;
                }
                if (elem.inResizeLeft) {
                    // The right edge endX stays put while the left edge follows the finger.
                    // Example: x 100, width 50, difDragX 3 and a touch at 83 give width
                    // 50+100-83+3 = 70 and x 80, so the right edge stays at 150.
                    int endX = elem.x + elem.width;
                    elem.width += elem.x - touchX + difDragX;
                    elem.x = touchX - difDragX;
                    // Past the left border, the element is pinned at 0 and spans up to endX. If it
                    // becomes too narrow, x moves so that exactly MIN_SIZE remains left of endX.
                    if (elem.x <= 0) {
                        elem.x = 0;
                        elem.width = endX;
                    }
                    if (elem.width <= MIN_SIZE) {
                        elem.x = endX - MIN_SIZE;
                        elem.width = MIN_SIZE;
                    }
                }
                if (elem.inResizeTop) {
                    // Works like the left edge, but vertically: the bottom edge endY stays fixed.
                    int endY = elem.y + elem.height;
                    elem.height += elem.y - touchY + difDragY;
                    elem.y = touchY - difDragY;
                    if (elem.y <= 0) {
                        elem.y = 0;
                        elem.height = endY;
                    }
                    if (elem.height <= MIN_SIZE) {
                        elem.y = endY - MIN_SIZE;
                        elem.height = MIN_SIZE;
                    }
                }
                drawBitmap();
                imageView.invalidate();
            }
        }
        return true;
    }

    private void drawBitmap() {
        // Redraws from scratch. The whole bitmap is covered first, then each element is painted in
        // list order, with both the selected and the active element highlighted.
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        Paint p = new Paint();
        p.setColor(Color.TRANSPARENT);

        canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), new Paint());

        for (GraphicElement elem : elements) {
            boolean isSelected = elem == selectedElem || elem == activeElem;
            elem.drawElement(this, bitmap, 1, isSelected);
        }
    }

    private void sortElements() {
        // Orders by type value, lowest first, so higher types are painted over lower ones and
        // hit-tested before them. Collections.sort is stable, so creation order within a type is
        // kept.
        Collections.sort(elements, new Comparator<GraphicElement>() {
            @Override
            public int compare(GraphicElement obj1, GraphicElement obj2) {
                return obj1.type - obj2.type;
            }
        });
    }

    void processOption(GraphicElement optionElem) {
        switch(optionElem.id) {
        case OPTION_TABLE:
            createNewTable();
            // The new element was appended at the end, and sorting moves it ahead of any elements
            // with a higher type.
            sortElements();
            break;
        case OPTION_BACKGROUND:
            createNewBackground();
            sortElements();
            break;
        case OPTION_REMOVE:
            // ArrayList.remove with null just returns false, so nothing changes when nothing is
            // selected. Afterwards the last remaining map element becomes the selection, or null
            // if none is left.
            elements.remove(selectedElem);
            if (selectedElem != null) {
                selectedElem = null;
                for (GraphicElement elem : elements) {
                    if (elem.type < 10)
                        selectedElem = elem;
                }
            }
            break;
        case OPTION_RENAME:
            // Rename and color are ignored unless a map element is selected.
            if (selectedElem == null || selectedElem.type >= 10) break;
            DialogFragmentInputText.newInstance(selectedElem.name)
                    .show(getSupportFragmentManager(), "dialogInput");
            break;
        case OPTION_COLOR:
            if (selectedElem == null || selectedElem.type >= 10) break;
            DialogFragmentColors.newInstance().show(getSupportFragmentManager(), "dialogColors");
            break;
        case OPTION_NEW:
            // newMap clears the whole list, menu included, so the menu has to be added again.
            newMap();
            addMenu(elements, bitmap);
            break;
        case OPTION_LOAD:
            loadTables();
            break;
        case OPTION_SAVE:
            saveTables();
            break;
        }
    }

    private void createNewBackground() {
        // Each new background gets the next number and lands 8 dp further right and down than the
        // one before, so the first lands at 88 by 168 dp. An axis restarts at 0 when the box would
        // cross the bitmap edge there.
        String name = getString(R.string.Background)+" "+(++backgroundCounter);
        int width = Utils.dp2px(this, 120);
        int height = Utils.dp2px(this, 40);
        int left = Utils.dp2px(this, newBackgroundX+=8);
        int top = Utils.dp2px(this, newBackgroundY+=8);

        if (left + width > bitmap.getWidth()) {
            left = newBackgroundX = 0;
        }
        if (top + height > bitmap.getHeight()) {
            top = newBackgroundY = 0;
        }

        selectedElem = new GraphicElement(GraphicElement.TYPE_BACKGROUND, name, left, top, width, height, "#595959");

        elements.add(selectedElem);
    }

    private void createNewTable() {
        String name = getString(R.string.Table) + " " + (++tableCounter);
        // If the generated name is already on the map, the method calls itself, which bumps
        // tableCounter again. Example: with tables 1 and 2 loaded and the counter at 0, the new
        // table gets number 3.
        for (GraphicElement elem : elements) {
            if (elem.name.equals(name)) {
                createNewTable(); // the name is on the map already: the next number is taken
                return;
            }
        }
        int width = Utils.dp2px(this, 64);
        int height = Utils.dp2px(this, 40);
        // The counters are in dp and converted here, so the first table lands at 48 by 108 dp.
        int left = Utils.dp2px(this, newTableX+=8);
        int top = Utils.dp2px(this, newTableY+=8);

        if (left + width > bitmap.getWidth()) {
           left = newTableX = 0;
        }
        if (top + height > bitmap.getHeight()) {
           top = newTableY = 0;
        }

        selectedElem = new GraphicElement(GraphicElement.TYPE_TABLE, name, left, top, width, height, "#FFD966");

        elements.add(selectedElem);
    }

    private void newMap() {
        elements.clear();
        int w = (bitmap != null) ? bitmap.getWidth() : 100;
        int h = (bitmap != null) ? bitmap.getHeight() : 100;
        int width, height, left, top;
        // One square background is centered along the longer side. Example: a 1080 by 1600 bitmap
        // gives a 1080 px square at top (1600-1080)/2 = 260.
        if (h >= w) {
            width = height = w;
            left = 0;
            top = (h-w)/2;
        } else {
            width = height = h;
            top = 0;
            left = (w-h)/2;
        }

        String name = getString(R.string.Background);

        GraphicElement elem = new GraphicElement(GraphicElement.TYPE_BACKGROUND, name, left, top, width, height, "#ff808080");

        elements.add(elem);
    }

    public static String getElementsAsCsvString(List<GraphicElement> elements) {
        StringBuilder csv = new StringBuilder();
        // The header names must match the columns read by getElementsByCsvString. Elements of type
        // 10 and above are skipped, and only the name is escaped.
        csv.append("type,name,x,y,width,height,background\n");
        for (GraphicElement elem : elements) {
            if (elem.type >= 10) continue;
            csv.append(elem.type).append(',');
            csv.append(DataHelper.escapeCsv(elem.name)).append(',');
            csv.append(elem.x).append(',');
            csv.append(elem.y).append(',');
            csv.append(elem.width).append(',');
            csv.append(elem.height).append(',');
            csv.append(elem.background).append('\n');
        }
        return csv.toString();
    }

    private void addMenu(List<GraphicElement> elements, Bitmap bitmap) {
        Context context = getApplicationContext();
        String name = context.getString(R.string.Menu);
        // The panel is a grid two items wide and four high. The options fill rows 1 to 3, with row
        // 0 holding no option, and each option takes grid coordinates with the panel passed as its
        // last argument.
        int width = MENU_ITEM_WIDTH * 2;
        int height = MENU_ITEM_HEIGHT * 4;
        int left = 0;
        int top = 0;

        GraphicElement menuElem = new GraphicElement(GraphicElement.TYPE_MENU, 0, name, left, top, width, height, "#C0ffffff", "#C0ffffff", 0, null);
        elements.add(menuElem);

        int padding = Utils.dp2px(this, 2);
        name = context.getString(R.string.Table);
        width = MENU_ITEM_WIDTH;
        height = MENU_ITEM_HEIGHT;
        top = MENU_ITEM_HEIGHT*1;
        GraphicElement elem = new GraphicElement(GraphicElement.TYPE_MENU_OPTION, OPTION_TABLE, name, left, top, width, height, "#E0808080", "#E0606060", padding, menuElem);
        elements.add(elem);

        name = context.getString(R.string.Background);
        width = MENU_ITEM_WIDTH;
        height = MENU_ITEM_HEIGHT;
        left = MENU_ITEM_WIDTH;
        top = MENU_ITEM_HEIGHT*1;
        elem = new GraphicElement(GraphicElement.TYPE_MENU_OPTION, OPTION_BACKGROUND, name, left, top, width, height, "#E0808080", "#E0606060", padding, menuElem);
        elements.add(elem);

        name = context.getString(R.string.Rename);
        width = MENU_ITEM_WIDTH;
        height = MENU_ITEM_HEIGHT;
        left = 0;
        top = MENU_ITEM_HEIGHT*2;
        elem = new GraphicElement(GraphicElement.TYPE_MENU_OPTION, OPTION_RENAME, name, left, top, width, height, "#E0808080", "#E0606060", padding, menuElem);
        elements.add(elem);

        name = context.getString(R.string.Remove);
        width = MENU_ITEM_WIDTH;
        height = MENU_ITEM_HEIGHT;
        left = MENU_ITEM_WIDTH;
        top = MENU_ITEM_HEIGHT*2;
        elem = new GraphicElement(GraphicElement.TYPE_MENU_OPTION, OPTION_REMOVE, name, left, top, width, height, "#E0808080", "#E0606060", padding, menuElem);
        elements.add(elem);

        name = context.getString(R.string.Color);
        width = MENU_ITEM_WIDTH;
        height = MENU_ITEM_HEIGHT;
        left = 0;
        top = MENU_ITEM_HEIGHT*3;
        elem = new GraphicElement(GraphicElement.TYPE_MENU_OPTION, OPTION_COLOR, name, left, top, width, height, "#E0808080", "#E0606060", padding, menuElem);
        elements.add(elem);

        name = context.getString(R.string.Save);
        width = MENU_ITEM_WIDTH;
        height = MENU_ITEM_HEIGHT;
        left = MENU_ITEM_WIDTH;
        top = MENU_ITEM_HEIGHT*3;
        elem = new GraphicElement(GraphicElement.TYPE_MENU_OPTION, OPTION_SAVE, name, left, top, width, height, "#E0808080", "#E0606060", padding, menuElem);
        elements.add(elem);

        padding = Utils.dp2px(context, 8);
        // Only after the options exist is the panel placed at the top right corner, 8 dp in from
        // the edges.
        menuElem.x = bitmap.getWidth() - menuElem.width - padding;
        menuElem.y = padding;
    }

    // scales and centers all elements to fit the bitmap, keeping the aspect ratio
    private void normalizeElementsByBitmap(List<GraphicElement> elements, Bitmap bitmap) {
        // Takes the bounding box of all elements and uses the larger box-to-bitmap ratio as the
        // scale; the spare room on the other axis is split evenly. Example: a 200 by 100 box on a
        // 400 by 400 bitmap gives scale 0.5, sizes double and offsetY is 100.
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = 0;
        int bottom = 0;
        for (GraphicElement elem : elements) {
            if (elem.x < left) left = elem.x;
            if (elem.y < top) top = elem.y;
            if (elem.x+elem.width > right) right = elem.x+elem.width;
            if (elem.y+elem.height > bottom) bottom = elem.y+elem.height;
        }
        int W = bitmap.getWidth();
        int H = bitmap.getHeight();
        float scaleX = (float) (right - left) / (float) W;
        int offsetX = 0;
        float scaleY = (float) (bottom - top) / (float) H;
        int offsetY = 0;
        float scale = scaleX > scaleY ? scaleX : scaleY;
        if (scale == scaleX) {
            offsetY = (int)((float) H - ((float) (bottom - top) / scale)) / 2;
        }
        else {
            offsetX = (int)((float) W - ((float) (right - left) / scale)) / 2;
        }
        for (GraphicElement elem : elements) {
            elem.x = (int)((float) (elem.x - left) / scale) + offsetX;
            elem.y = (int)((float) (elem.y - top) / scale) + offsetY;
            elem.width = (int)((float) elem.width / scale);
            elem.height = (int)((float) elem.height / scale);
            // Every element becomes movable and resizable here, whatever the loaded data said.
            elem.isMovable = true;
            elem.isResizable = true;
        }

    }

    public void onName(String name) {
          // selectedElem may be null here when the activity was recreated while the dialog was open.
          if (selectedElem == null) return;
          selectedElem.name = name;
        drawBitmap();
        imageView.invalidate();
    }

    public void onColor(String color) {
        if (selectedElem == null) return;
        // The color string is stored as given in background, the same field that is written to
        // CSV.
        selectedElem.background = color;
        drawBitmap();
        imageView.invalidate();
    }

    public void alignElement(GraphicElement elem) {
        // Rounds to the nearest grid multiple by adding half a step before the integer division.
        // Example with a 24 px grid: 35 becomes 24 and 37 becomes 48.
        elem.x = ((elem.x + GRID_SIZE/2) / GRID_SIZE) * GRID_SIZE;
        elem.y = ((elem.y + GRID_SIZE/2) / GRID_SIZE) * GRID_SIZE;
        elem.width = ((elem.width + GRID_SIZE/2) / GRID_SIZE) * GRID_SIZE;
        elem.height = ((elem.height + GRID_SIZE/2) / GRID_SIZE) * GRID_SIZE;
    }

    private void loadTables() {
        // Stops here while the permission is missing; after a grant, onRequestPermissionsResult
        // calls loadTables again.
        if (!PreferenceHelper.isStoragePermissionsGranted(this, LOAD)) return;

        DialogFragmentSelectFile.newInstance(Environment.getExternalStorageDirectory() + "/", "*.csv", false)
                .show(getFragmentManager(), "dialogSelectFile");
    }

    @Override
    public void onFileSelected(String itemsFilename) {
        try {
            String csv = Utils.loadFile(this, itemsFilename);
            List<GraphicElement> loadedElements = getElementsByCsvString(csv);
            // An empty result counts as an error, so the current map stays untouched and the error
            // dialog shows the message.
            if (loadedElements.size() == 0)
                throw new Exception("No valid items found!");
            Utils.showDialogOK(this, getString(R.string.TablesMap), getString(R.string.Items_read_)+loadedElements.size());

            // Loaded rows come without the menu, so they are scaled and sorted, and then the menu
            // is appended, just as on start.
            elements = loadedElements;
            normalizeElementsByBitmap(elements, bitmap);
            sortElements();
            addMenu(elements, bitmap);

            drawBitmap();
            imageView.invalidate();
        }
        catch (Exception e) {
            Utils.showDialogOK(this, getString(R.string.TablesMap), getString(R.string.Import_error)+" "+itemsFilename+"\n"+e.getLocalizedMessage());
        }
    }

    public static List<GraphicElement> getElementsByCsvString(String csv) {
        final List<GraphicElement> elements = new ArrayList<>();

        CsvDecoder.CsvCallback lineCallback = new CsvDecoder.CsvCallback() {
            @Override
            public void onValuesRead(CsvDecoder csv) {
                    GraphicElement elem = new GraphicElement();
                    elem.type = csv.getInt("type");
                    elem.name = csv.getString( "name");
                    elem.x = csv.getInt( "x");
                    elem.y = csv.getInt( "y");
                    elem.width = csv.getInt( "width");
                    elem.height = csv.getInt( "height");
                    elem.background = csv.getString( "background");
                    // Rows with an empty name or a size that is not positive are dropped. A parse
                    // error is only logged, and any rows accepted before it are still returned.
                    if (!elem.name.isEmpty() && elem.width > 0 && elem.height > 0)
                        elements.add(elem);
            }
        };
        CsvDecoder decoder = new CsvDecoder(lineCallback);
        try {
            decoder.getDataByCsvString(csv);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return elements;
    }

    private void saveTables() {
        String s = getElementsAsCsvString(elements);
        // The map is stored in Configuration before the permission check, so it is kept even when
        // writing the file is refused.
        Configuration.setTablesMap(this, s);
        if (!PreferenceHelper.isStoragePermissionsGranted(this, SAVE)) return;

        String dir = Configuration.getStoragePath(this, false);
        // Each save writes a new timestamped file, and the dialog shows Utils.lastResult from that
        // write.
        String filename = "tables_" + Utils.getFileTimestamp();
        Utils.saveFile(this, dir, filename, Utils.MIME_CSV, s);
        Utils.showDialogOK(this, getString(R.string.TablesMap), Utils.lastResult);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a single granted result leads to a retry of the action named by the request code.
        if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
        switch (requestCode) {
        case SAVE:
            saveTables();
            break;
        case LOAD:
            loadTables();
            break;
        }
   }

}
