/*
 * Binds the ware-editing dialog layout to typed view references, so callers reach its buttons,
 * text fields, radio buttons, spinner and labels without their own lookups. Both inflate overloads
 * inflate the layout and hand the root to bind. bind looks up each of the 28 child views by id and
 * builds the binding only when all are found. If any is absent, no binding is returned and an
 * exception names the first missing id. Callers get the views through the public fields and the
 * root through getRoot.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class DialogWaresEditWareBinding implements ViewBinding {
  /**
   * Top-level view of the dialog, held privately and handed out by getRoot; it is the same view
   * object bind received, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field below is final and set once by the constructor to a view that bind checked
   * against null, so callers can use them without null checks for the life of the binding.
   */
  @NonNull
  public final Button buttonRemove;

  @NonNull
  public final Button buttonSave;

  @NonNull
  public final Button buttonSaveAndNew;

  @NonNull
  public final ImageButton buttonScan;

  @NonNull
  public final CheckBox checkBoxSpecialTaxMode;

  @NonNull
  public final EditText editTextCategory;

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
  public final EditText editTextSubcategory;

  @NonNull
  public final EditText editTextUnit;

  @NonNull
  public final EditText editTextUnitAmount;

  @NonNull
  public final EditText editTextUsedVat;

  @NonNull
  public final ImageView imageViewSpecialTaxMode;

  @NonNull
  public final LinearLayout layoutCategory;

  @NonNull
  public final LinearLayout layoutCodes;

  @NonNull
  public final LinearLayout layoutSubcategory;

  @NonNull
  public final LinearLayout layoutUnits;

  @NonNull
  public final RadioButton radioButtonIsCategory;

  @NonNull
  public final RadioButton radioButtonIsWare;

  @NonNull
  public final Spinner spinnerColors;

  @NonNull
  public final TextView textViewAmount;

  @NonNull
  public final TextView textViewCode;

  @NonNull
  public final TextView textViewLinkPlu;

  @NonNull
  public final TextView textViewPrice;

  @NonNull
  public final TextView textViewVat;

  /**
   * Private, so bind is the only way to build an instance, and every instance has passed its null
   * checks.
   */
  private DialogWaresEditWareBinding(@NonNull LinearLayout rootView, @NonNull Button buttonRemove,
      @NonNull Button buttonSave, @NonNull Button buttonSaveAndNew, @NonNull ImageButton buttonScan,
      @NonNull CheckBox checkBoxSpecialTaxMode, @NonNull EditText editTextCategory,
      @NonNull EditText editTextItemAmount, @NonNull EditText editTextItemCode,
      @NonNull EditText editTextItemLinkPlu, @NonNull EditText editTextItemName,
      @NonNull EditText editTextItemPrice, @NonNull EditText editTextSubcategory,
      @NonNull EditText editTextUnit, @NonNull EditText editTextUnitAmount,
      @NonNull EditText editTextUsedVat, @NonNull ImageView imageViewSpecialTaxMode,
      @NonNull LinearLayout layoutCategory, @NonNull LinearLayout layoutCodes,
      @NonNull LinearLayout layoutSubcategory, @NonNull LinearLayout layoutUnits,
      @NonNull RadioButton radioButtonIsCategory, @NonNull RadioButton radioButtonIsWare,
      @NonNull Spinner spinnerColors, @NonNull TextView textViewAmount, @NonNull TextView textViewCode,
      @NonNull TextView textViewLinkPlu, @NonNull TextView textViewPrice, @NonNull TextView textViewVat) {
    this.rootView = rootView;
    this.buttonRemove = buttonRemove;
    this.buttonSave = buttonSave;
    this.buttonSaveAndNew = buttonSaveAndNew;
    this.buttonScan = buttonScan;
    this.checkBoxSpecialTaxMode = checkBoxSpecialTaxMode;
    this.editTextCategory = editTextCategory;
    this.editTextItemAmount = editTextItemAmount;
    this.editTextItemCode = editTextItemCode;
    this.editTextItemLinkPlu = editTextItemLinkPlu;
    this.editTextItemName = editTextItemName;
    this.editTextItemPrice = editTextItemPrice;
    this.editTextSubcategory = editTextSubcategory;
    this.editTextUnit = editTextUnit;
    this.editTextUnitAmount = editTextUnitAmount;
    this.editTextUsedVat = editTextUsedVat;
    this.imageViewSpecialTaxMode = imageViewSpecialTaxMode;
    this.layoutCategory = layoutCategory;
    this.layoutCodes = layoutCodes;
    this.layoutSubcategory = layoutSubcategory;
    this.layoutUnits = layoutUnits;
    this.radioButtonIsCategory = radioButtonIsCategory;
    this.radioButtonIsWare = radioButtonIsWare;
    this.spinnerColors = spinnerColors;
    this.textViewAmount = textViewAmount;
    this.textViewCode = textViewCode;
    this.textViewLinkPlu = textViewLinkPlu;
    this.textViewPrice = textViewPrice;
    this.textViewVat = textViewVat;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout, so callers can use layout-specific
   * methods without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, LayoutInflater has no container to build layout params from, so the root's own
   * layout_* attributes from the XML are not applied.
   */
  @NonNull
  public static DialogWaresEditWareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must be non-null, because it is dereferenced by addView.
   */
  @NonNull
  public static DialogWaresEditWareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag passed here is false on purpose: with true, LayoutInflater returns the
    // parent instead of the inflated view, and bind needs the layout's own root. Passing parent
    // still lets the root's layout params be resolved against it.
    View root = inflater.inflate(R.layout.dialog_wares_edit_ware, parent, false);
    if (attachToParent) {
      // Attaching is done here as a separate step after inflation, which matches what inflating
      // with attach set to true would have done.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also works on a view inflated elsewhere, as long as it is a LinearLayout holding every
   * required id. Otherwise it throws: ClassCastException for a wrong root type,
   * NullPointerException for a missing child.
   */
  @NonNull
  public static DialogWaresEditWareBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported in the exception.
    int id;
    missingId: {
      // id is assigned before each lookup, so at any break it still holds the id that failed.
      // Lookups run in field order, so when several views are missing only the first is reported;
      // if both button_remove and button_save are absent, the message names button_remove.
      id = R.id.button_remove;
      // The lookup is generic and its result is cast to the declared type on assignment, so a view
      // with this id but a different class raises ClassCastException rather than breaking out.
      Button buttonRemove = ViewBindings.findChildViewById(rootView, id);
      if (buttonRemove == null) {
        break missingId;
      }

      id = R.id.button_save;
      Button buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.button_saveAndNew;
      Button buttonSaveAndNew = ViewBindings.findChildViewById(rootView, id);
      if (buttonSaveAndNew == null) {
        break missingId;
      }

      id = R.id.button_scan;
      ImageButton buttonScan = ViewBindings.findChildViewById(rootView, id);
      if (buttonScan == null) {
        break missingId;
      }

      id = R.id.checkBox_specialTaxMode;
      CheckBox checkBoxSpecialTaxMode = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxSpecialTaxMode == null) {
        break missingId;
      }

      id = R.id.editText_category;
      EditText editTextCategory = ViewBindings.findChildViewById(rootView, id);
      if (editTextCategory == null) {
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

      id = R.id.editText_subcategory;
      EditText editTextSubcategory = ViewBindings.findChildViewById(rootView, id);
      if (editTextSubcategory == null) {
        break missingId;
      }

      id = R.id.editText_unit;
      EditText editTextUnit = ViewBindings.findChildViewById(rootView, id);
      if (editTextUnit == null) {
        break missingId;
      }

      id = R.id.editText_unitAmount;
      EditText editTextUnitAmount = ViewBindings.findChildViewById(rootView, id);
      if (editTextUnitAmount == null) {
        break missingId;
      }

      id = R.id.editText_usedVat;
      EditText editTextUsedVat = ViewBindings.findChildViewById(rootView, id);
      if (editTextUsedVat == null) {
        break missingId;
      }

      id = R.id.imageView_specialTaxMode;
      ImageView imageViewSpecialTaxMode = ViewBindings.findChildViewById(rootView, id);
      if (imageViewSpecialTaxMode == null) {
        break missingId;
      }

      id = R.id.layout_category;
      LinearLayout layoutCategory = ViewBindings.findChildViewById(rootView, id);
      if (layoutCategory == null) {
        break missingId;
      }

      id = R.id.layout_codes;
      LinearLayout layoutCodes = ViewBindings.findChildViewById(rootView, id);
      if (layoutCodes == null) {
        break missingId;
      }

      id = R.id.layout_subcategory;
      LinearLayout layoutSubcategory = ViewBindings.findChildViewById(rootView, id);
      if (layoutSubcategory == null) {
        break missingId;
      }

      id = R.id.layout_units;
      LinearLayout layoutUnits = ViewBindings.findChildViewById(rootView, id);
      if (layoutUnits == null) {
        break missingId;
      }

      id = R.id.radioButton_isCategory;
      RadioButton radioButtonIsCategory = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonIsCategory == null) {
        break missingId;
      }

      id = R.id.radioButton_isWare;
      RadioButton radioButtonIsWare = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonIsWare == null) {
        break missingId;
      }

      id = R.id.spinner_colors;
      Spinner spinnerColors = ViewBindings.findChildViewById(rootView, id);
      if (spinnerColors == null) {
        break missingId;
      }

      id = R.id.textView_amount;
      TextView textViewAmount = ViewBindings.findChildViewById(rootView, id);
      if (textViewAmount == null) {
        break missingId;
      }

      id = R.id.textView_code;
      TextView textViewCode = ViewBindings.findChildViewById(rootView, id);
      if (textViewCode == null) {
        break missingId;
      }

      id = R.id.textView_linkPlu;
      TextView textViewLinkPlu = ViewBindings.findChildViewById(rootView, id);
      if (textViewLinkPlu == null) {
        break missingId;
      }

      id = R.id.textView_price;
      TextView textViewPrice = ViewBindings.findChildViewById(rootView, id);
      if (textViewPrice == null) {
        break missingId;
      }

      id = R.id.textView_vat;
      TextView textViewVat = ViewBindings.findChildViewById(rootView, id);
      if (textViewVat == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; the cast requires the root passed to bind to be a
      // LinearLayout.
      return new DialogWaresEditWareBinding((LinearLayout) rootView, buttonRemove, buttonSave,
          buttonSaveAndNew, buttonScan, checkBoxSpecialTaxMode, editTextCategory,
          editTextItemAmount, editTextItemCode, editTextItemLinkPlu, editTextItemName,
          editTextItemPrice, editTextSubcategory, editTextUnit, editTextUnitAmount,
          editTextUsedVat, imageViewSpecialTaxMode, layoutCategory, layoutCodes,
          layoutSubcategory, layoutUnits, radioButtonIsCategory, radioButtonIsWare,
          spinnerColors, textViewAmount, textViewCode, textViewLinkPlu, textViewPrice,
          textViewVat);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry name, so a missing editText_itemName is reported by that name rather than
    // by a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers see a null-view failure with a readable id
    // instead of a later dereference of a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
