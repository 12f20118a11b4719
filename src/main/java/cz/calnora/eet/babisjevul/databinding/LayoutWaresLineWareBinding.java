/*
 * Gives typed references to the nine widgets of one ware line: two check boxes, an icon and six
 * text views. inflate creates R.layout.layout_wares_line_ware, and bind locates each widget below
 * the root by id. bind stops at the first one absent and throws with its resource name. The
 * instance holds only those final references, so one binding per inflated line serves all later
 * updates to that line.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

/**
 * Both check boxes are exposed directly, so callers set any listener or checked state on these
 * fields.
 */
public final class LayoutWaresLineWareBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final CheckBox checkBoxControl;

    @NonNull
    public final CheckBox checkBoxSpecialTaxMode;

    @NonNull
    public final ImageView imageViewIcon;

    @NonNull
    public final TextView textViewItemAmount;

    @NonNull
    public final TextView textViewItemCode;

    @NonNull
    public final TextView textViewItemLinkPlu;

    @NonNull
    public final TextView textViewItemName;

    @NonNull
    public final TextView textViewItemPrice;

    @NonNull
    public final TextView textViewItemTax;

    /**
     * Argument order must match the order in which bind passes its locals. Neighbouring parameters
     * share view types, so swapped arguments of the same type would still compile.
     */
    private LayoutWaresLineWareBinding(@NonNull LinearLayout rootView,
            @NonNull CheckBox checkBoxControl, @NonNull CheckBox checkBoxSpecialTaxMode,
            @NonNull ImageView imageViewIcon, @NonNull TextView textViewItemAmount,
            @NonNull TextView textViewItemCode, @NonNull TextView textViewItemLinkPlu,
            @NonNull TextView textViewItemName, @NonNull TextView textViewItemPrice,
            @NonNull TextView textViewItemTax) {
      this.rootView = rootView;
      this.checkBoxControl = checkBoxControl;
      this.checkBoxSpecialTaxMode = checkBoxSpecialTaxMode;
      this.imageViewIcon = imageViewIcon;
      this.textViewItemAmount = textViewItemAmount;
      this.textViewItemCode = textViewItemCode;
      this.textViewItemLinkPlu = textViewItemLinkPlu;
      this.textViewItemName = textViewItemName;
      this.textViewItemPrice = textViewItemPrice;
      this.textViewItemTax = textViewItemTax;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
      return rootView;
    }

    @NonNull
    public static LayoutWaresLineWareBinding inflate(@NonNull LayoutInflater inflater) {
      // Same as the three-argument form with no parent.
      return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutWaresLineWareBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
      // attachToRoot is false, so the call returns the line's own LinearLayout, not the parent.
      View root = inflater.inflate(R.layout.layout_wares_line_ware, parent, false);
      // Attaches only on request; a null parent with true throws NullPointerException.
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
    }

    @NonNull
    public static LayoutWaresLineWareBinding bind(@NonNull View rootView) {
      // Looks up each child view; the first missing one is reported by its resource name.
      int id;
      // Nine lookups run in the order of the fields. For example, a layout missing only
      // textView_itemTax passes eight checks and breaks with id set to R.id.textView_itemTax.
      missingId: {
        id = R.id.checkBox_control;
        CheckBox checkBoxControl = ViewBindings.findChildViewById(rootView, id);
        if (checkBoxControl == null) {
          break missingId;
        }

        id = R.id.checkBox_specialTaxMode;
        CheckBox checkBoxSpecialTaxMode = ViewBindings.findChildViewById(rootView, id);
        if (checkBoxSpecialTaxMode == null) {
          break missingId;
        }

        id = R.id.imageView_icon;
        ImageView imageViewIcon = ViewBindings.findChildViewById(rootView, id);
        if (imageViewIcon == null) {
          break missingId;
        }

        id = R.id.textView_itemAmount;
        TextView textViewItemAmount = ViewBindings.findChildViewById(rootView, id);
        if (textViewItemAmount == null) {
          break missingId;
        }

        id = R.id.textView_itemCode;
        TextView textViewItemCode = ViewBindings.findChildViewById(rootView, id);
        if (textViewItemCode == null) {
          break missingId;
        }

        id = R.id.textView_itemLinkPlu;
        TextView textViewItemLinkPlu = ViewBindings.findChildViewById(rootView, id);
        if (textViewItemLinkPlu == null) {
          break missingId;
        }

        id = R.id.textView_itemName;
        TextView textViewItemName = ViewBindings.findChildViewById(rootView, id);
        if (textViewItemName == null) {
          break missingId;
        }

        id = R.id.textView_itemPrice;
        TextView textViewItemPrice = ViewBindings.findChildViewById(rootView, id);
        if (textViewItemPrice == null) {
          break missingId;
        }

        id = R.id.textView_itemTax;
        TextView textViewItemTax = ViewBindings.findChildViewById(rootView, id);
        if (textViewItemTax == null) {
          break missingId;
        }

        // Reached only when every widget was found, so no field of the new instance is null.
        return new LayoutWaresLineWareBinding((LinearLayout) rootView, checkBoxControl,
            checkBoxSpecialTaxMode, imageViewIcon, textViewItemAmount, textViewItemCode,
            textViewItemLinkPlu, textViewItemName, textViewItemPrice, textViewItemTax);
      }
      // getResourceName needs the root's Resources, and reports the failing id as a full resource
      // name rather than a number.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
