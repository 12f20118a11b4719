/*
 * Fills a RecyclerView grid with square buttons, one per Item. Each button is either a ware that
 * shows its price or a submenu marked with a folder icon. onCreateViewHolder inflates a cell,
 * sizes it from the display and the column count, and refreshes the text size that all cells
 * share. onBindViewHolder passes the item, the current tax mode and the caller's click listener to
 * ViewHolder.bind. setExclTax does not notify the adapter, so cells that are already bound keep
 * their old price until they are bound again.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cz.calnora.Utils;

import java.util.List;
import java.util.Locale;

public class AdapterWares extends RecyclerView.Adapter<AdapterWares.ViewHolder> {
    /**
     * Static, so it is shared by every adapter instance and every holder. It is reloaded from
     * Configuration whenever a holder is created, and bind reads it.
     */
    private static int buttonsTextSize;

    private final List<Item> items;
    private final View.OnClickListener onButtonClickListener;
    private boolean isExclTax;
    private final int numColumns;

    /**
     * numColumns must be positive, because it divides the usable width in onCreateViewHolder and a
     * zero would throw an ArithmeticException.
     */
    public AdapterWares(List<Item> items, View.OnClickListener onButtonClickListener, int numColumns) {
        this.items = items;
        this.onButtonClickListener = onButtonClickListener;
        this.numColumns = numColumns;
    }

    public void setExclTax(boolean isExclTax) {
        this.isExclTax = isExclTax;
    }

    /**
     * Requires the parent's context to be an Activity, because the context is cast to one to reach
     * the window manager. The cell is made square, with a side equal to the usable width divided
     * by the column count.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_buttonware, parent, false);

        Rect bounds = new Rect();
        ((Activity) parent.getContext()).getWindowManager().getDefaultDisplay().getRectSize(bounds);
        final int width = bounds.right - bounds.left;
        final int height = bounds.bottom - bounds.top;

        int maxSize = width;
        // When the display is not taller than it is wide, the grid gets only half the width. With
        // 4 columns, 1920 x 1080 gives 1920 / 2 / 4 = 240 px per button, while 1080 x 1920 gives
        // 1080 / 4 = 270 px.
        if (height <= width) {
            // landscape mode
            maxSize /= 2;
        }
        final int buttonSize = maxSize / numColumns;
        final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(buttonSize, buttonSize);
        view.setLayoutParams(layoutParams);

        buttonsTextSize = Configuration.getButtonsTextSize(parent.getContext());

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Item item = items.get(position);
        holder.bind(item, isExclTax, onButtonClickListener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final Button button;
        private final TextView label;
        private final ImageView corner;
        private final ImageView folder;

        public ViewHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.button_name);
            label = itemView.findViewById(R.id.textView_price);
            corner = itemView.findViewById(R.id.imageView_corner);
            folder = itemView.findViewById(R.id.imageView_folder);
        }

        public void bind(Item item, boolean isExclTax, View.OnClickListener onButtonClickListener) {
            button.setText(item.name.replace("##", "\n"));
            // The tag lets the shared click listener find out which Item was pressed.
            button.setTag(item);
            button.setOnClickListener(onButtonClickListener);
            int itemColor = item.getItemColorAsInt();
            int colorPressed = Utils.getColorPressed(itemColor);

            StateListDrawable stateListDrawable = new StateListDrawable();
            // The pressed state is added before the wildcard because the drawable uses the first
            // entry that matches. If the wildcard came first, the pressed color would never show.
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(colorPressed));
            stateListDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(itemColor));
            button.setBackground(stateListDrawable);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonsTextSize);

            if (item.type == EetDb.ITEM_TYPE_WARE) {
                // WARE
                button.setTextColor(Color.parseColor("#ffffff"));
                item.checkPrices(isExclTax);
                double price = isExclTax ? item.price_excl_tax : item.price;
                // Whole prices print without decimals and with a ",-" suffix, so 25.0 shows as
                // "25,-". Other prices print with two decimals using the default locale's
                // separator, so 25.5 shows as "25.50" or "25,50".
                if (price - (long) price == 0) {
                    label.setText(String.format(Locale.getDefault(), "%.0f,-", price));
                } else {
                    label.setText(String.format(Locale.getDefault(), "%.2f", price));
                }
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonsTextSize);
                // Both icons are set in each branch, so a recycled cell never keeps the icons of
                // its previous item.
                corner.setVisibility(View.GONE);
                folder.setVisibility(View.GONE);
            } else {
                // SUBMENU
                button.setTextColor(Color.parseColor("#FFEB3B")); // yellow
                label.setText("");
                corner.setVisibility(item.isSelected ? View.VISIBLE : View.INVISIBLE);
                folder.setVisibility(View.VISIBLE);
            }
        }
    }
}
