/*
 * Supplies typed access to the ware-editing form's widgets: one check box, five edit fields and
 * one text view. inflate creates R.layout.layout_wares_edit_ware and passes the result to bind.
 * bind searches the tree below the root for each id and builds the binding only when all seven are
 * found. Callers read and write the widgets through the public final fields, while the binding
 * itself stores nothing else.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

/**
 * Fields are final and filled once, so binding a different view needs a new instance from bind.
 */
public final class LayoutWaresEditWareBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final CheckBox checkBoxSpecialTaxMode;

    @NonNull
    public final EditText editTextItemAmount;

    @NonNull
    public final EditText editTextItemCode;

    @NonNull
    public final EditText editTextItemLinkPlu;

    @NonNull
    public final EditText editTextItemName;

    @NonNull
    public final EditText editTextItemPrice;

    @NonNull
    public final TextView textViewUsedVat;

    /**
     * Private so that instances come only through bind, which ensures each argument was found.
     */
    private LayoutWaresEditWareBinding(@NonNull LinearLayout rootView,
            @NonNull CheckBox checkBoxSpecialTaxMode, @NonNull EditText editTextItemAmount,
            @NonNull EditText editTextItemCode, @NonNull EditText editTextItemLinkPlu,
            @NonNull EditText editTextItemName, @NonNull EditText editTextItemPrice,
            @NonNull TextView textViewUsedVat) {
      this.rootView = rootView;
      this.checkBoxSpecialTaxMode = checkBoxSpecialTaxMode;
      this.editTextItemAmount = editTextItemAmount;
      this.editTextItemCode = editTextItemCode;
      this.editTextItemLinkPlu = editTextItemLinkPlu;
      this.editTextItemName = editTextItemName;
      this.editTextItemPrice = editTextItemPrice;
      this.textViewUsedVat = textViewUsedVat;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
      return rootView;
    }

    @NonNull
    public static LayoutWaresEditWareBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutWaresEditWareBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
      // Supplying parent lets the root take layout parameters suited to that container even when
      // it is not attached.
      View root = inflater.inflate(R.layout.layout_wares_edit_ware, parent, false);
      // Adds the root as the parent's last child. Passing true with a null parent throws
      // NullPointerException.
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
    }

    @NonNull
    public static LayoutWaresEditWareBinding bind(@NonNull View rootView) {
      // Looks up each child view; the first missing one is reported by its resource name.
      int id;
      // findChildViewById searches the descendants of rootView, not rootView itself, so these ids
      // must sit on children of the top LinearLayout. id is updated before each search so the
      // thrown message names the one that failed.
      missingId: {
        id = R.id.checkBox_specialTaxMode;
        CheckBox checkBoxSpecialTaxMode = ViewBindings.findChildViewById(rootView, id);
        if (checkBoxSpecialTaxMode == null) {
          break missingId;
        }

        id = R.id.editText_itemAmount;
        EditText editTextItemAmount = ViewBindings.findChildViewById(rootView, id);
        if (editTextItemAmount == null) {
          break missingId;
        }

        id = R.id.editText_itemCode;
        EditText editTextItemCode = ViewBindings.findChildViewById(rootView, id);
        if (editTextItemCode == null) {
          break missingId;
        }

        id = R.id.editText_itemLinkPlu;
        EditText editTextItemLinkPlu = ViewBindings.findChildViewById(rootView, id);
        if (editTextItemLinkPlu == null) {
          break missingId;
        }

        id = R.id.editText_itemName;
        EditText editTextItemName = ViewBindings.findChildViewById(rootView, id);
        if (editTextItemName == null) {
          break missingId;
        }

        id = R.id.editText_itemPrice;
        EditText editTextItemPrice = ViewBindings.findChildViewById(rootView, id);
        if (editTextItemPrice == null) {
          break missingId;
        }

        id = R.id.textView_usedVat;
        TextView textViewUsedVat = ViewBindings.findChildViewById(rootView, id);
        if (textViewUsedVat == null) {
          break missingId;
        }

        // rootView must be a LinearLayout here, or the cast throws ClassCastException before any
        // field is set.
        return new LayoutWaresEditWareBinding((LinearLayout) rootView, checkBoxSpecialTaxMode,
            editTextItemAmount, editTextItemCode, editTextItemLinkPlu, editTextItemName,
            editTextItemPrice, textViewUsedVat);
      }
      // For example, if the layout has no editText_itemPrice, the first five lookups succeed and
      // id is left at R.id.editText_itemPrice. The message then ends with that id's full resource
      // name.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
