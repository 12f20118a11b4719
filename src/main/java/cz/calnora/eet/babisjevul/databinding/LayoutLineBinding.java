/*
 * Holds typed references to the views of the layout_line layout: a LinearLayout root with two
 * check boxes, six text inputs, two image buttons and two text views. A caller either inflates the
 * layout, which then passes the new root to bind, or calls bind on a view that is already
 * inflated. bind resolves every child id in a fixed order and builds the binding only when all
 * twelve are found. The first missing id stops the work with a NullPointerException that names it.
 * After construction nothing changes, because every reference is final.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

/**
 * Only bind can create an instance, since the constructor is private, and bind calls it only after
 * all twelve lookups have returned a view.
 */
public final class LayoutLineBinding implements ViewBinding {
  /**
   * Kept private and handed out by getRoot typed as LinearLayout, so a caller can add the row to a
   * container without a cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkBoxControl;

  @NonNull
  public final CheckBox checkBoxSpecialTaxMode;

  @NonNull
  public final EditText editTextItemAmount;

  @NonNull
  public final EditText editTextItemCode;

  @NonNull
  public final EditText editTextItemName;

  @NonNull
  public final EditText editTextItemPrice;

  @NonNull
  public final EditText editTextItemSum;

  @NonNull
  public final EditText editTextItemTax;

  @NonNull
  public final ImageButton imageButtonDelete;

  @NonNull
  public final ImageButton imageButtonType;

  @NonNull
  public final TextView textviewComment;

  @NonNull
  public final TextView textviewNote;

  private LayoutLineBinding(@NonNull LinearLayout rootView, @NonNull CheckBox checkBoxControl,
      @NonNull CheckBox checkBoxSpecialTaxMode, @NonNull EditText editTextItemAmount,
      @NonNull EditText editTextItemCode, @NonNull EditText editTextItemName,
      @NonNull EditText editTextItemPrice, @NonNull EditText editTextItemSum,
      @NonNull EditText editTextItemTax, @NonNull ImageButton imageButtonDelete,
      @NonNull ImageButton imageButtonType, @NonNull TextView textviewComment,
      @NonNull TextView textviewNote) {
    this.rootView = rootView;
    this.checkBoxControl = checkBoxControl;
    this.checkBoxSpecialTaxMode = checkBoxSpecialTaxMode;
    this.editTextItemAmount = editTextItemAmount;
    this.editTextItemCode = editTextItemCode;
    this.editTextItemName = editTextItemName;
    this.editTextItemPrice = editTextItemPrice;
    this.editTextItemSum = editTextItemSum;
    this.editTextItemTax = editTextItemTax;
    this.imageButtonDelete = imageButtonDelete;
    this.imageButtonType = imageButtonType;
    this.textviewComment = textviewComment;
    this.textviewNote = textviewNote;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has no container to build layout params from the root's layout
   * attributes, and the row stays detached until the caller adds getRoot() somewhere.
   */
  @NonNull
  public static LayoutLineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, because addView is called on it
   * otherwise.
   */
  @NonNull
  public static LayoutLineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the inflater build fitting layout params, while false keeps it from
    // attaching; with true it would return the parent instead of the row, and bind would search
    // the wrong view.
    View root = inflater.inflate(R.layout.layout_line, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout whose descendants carry all twelve ids, or this throws.
   */
  @NonNull
  public static LayoutLineBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookups run in the order below, so when several views are missing only the first is
      // reported; with both editText_itemName and textview_note absent, id still holds
      // editText_itemName when the block is left.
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

      id = R.id.editText_itemSum;
      EditText editTextItemSum = ViewBindings.findChildViewById(rootView, id);
      if (editTextItemSum == null) {
        break missingId;
      }

      id = R.id.editText_itemTax;
      EditText editTextItemTax = ViewBindings.findChildViewById(rootView, id);
      if (editTextItemTax == null) {
        break missingId;
      }

      id = R.id.imageButton_delete;
      ImageButton imageButtonDelete = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonDelete == null) {
        break missingId;
      }

      id = R.id.imageButton_type;
      ImageButton imageButtonType = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonType == null) {
        break missingId;
      }

      id = R.id.textview_comment;
      TextView textviewComment = ViewBindings.findChildViewById(rootView, id);
      if (textviewComment == null) {
        break missingId;
      }

      id = R.id.textview_note;
      TextView textviewNote = ViewBindings.findChildViewById(rootView, id);
      if (textviewNote == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout; any other type fails this cast with
      // ClassCastException even though every child was found.
      return new LayoutLineBinding((LinearLayout) rootView, checkBoxControl, checkBoxSpecialTaxMode,
          editTextItemAmount, editTextItemCode, editTextItemName, editTextItemPrice, editTextItemSum,
          editTextItemTax, imageButtonDelete, imageButtonType, textviewComment, textviewNote);
    }
    // Reached only through a break, so id is the lookup that failed; getResourceName turns the
    // integer into a readable name ending in id/ and the entry, for example id/textview_note.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
