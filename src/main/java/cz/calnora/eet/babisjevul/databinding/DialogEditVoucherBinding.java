/*
 * Binds the voucher dialog to typed fields: a ScrollView root with a price input, a voucher-number
 * input, two radio buttons and a RadioGroup. inflate builds the layout and passes its root to
 * bind. bind requires all five views, checks them in a fixed order and throws with the resource
 * name of the first one it cannot find.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class DialogEditVoucherBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText editTextPrice;

  @NonNull
  public final EditText editTextVoucherNumber;

  @NonNull
  public final RadioButton radioButtonNonZeroVat;

  @NonNull
  public final RadioButton radioButtonZeroVat;

  /**
   * The group and the two buttons are separate fields, and bind looks each one up on its own.
   * Nothing here links the buttons to the group; that nesting, if any, is set by the layout.
   */
  @NonNull
  public final RadioGroup radioGroupVats;

  private DialogEditVoucherBinding(@NonNull ScrollView rootView, @NonNull EditText editTextPrice,
      @NonNull EditText editTextVoucherNumber, @NonNull RadioButton radioButtonNonZeroVat,
      @NonNull RadioButton radioButtonZeroVat, @NonNull RadioGroup radioGroupVats) {
    this.rootView = rootView;
    this.editTextPrice = editTextPrice;
    this.editTextVoucherNumber = editTextVoucherNumber;
    this.radioButtonNonZeroVat = radioButtonNonZeroVat;
    this.radioButtonZeroVat = radioButtonZeroVat;
    this.radioGroupVats = radioGroupVats;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditVoucherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditVoucherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached during inflation, so bind sees the layout root; attaching happens just below,
    // and only on request.
    View root = inflater.inflate(R.layout.dialog_edit_voucher, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditVoucherBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id always holds the id being searched for, so a break reports that view. Example: with both
    // radio buttons present but radioGroup_vats absent, all four earlier lookups succeed and the
    // message names radioGroup_vats.
    missingId: {
      id = R.id.editText_price;
      EditText editTextPrice = ViewBindings.findChildViewById(rootView, id);
      if (editTextPrice == null) {
        break missingId;
      }

      id = R.id.editText_voucherNumber;
      EditText editTextVoucherNumber = ViewBindings.findChildViewById(rootView, id);
      if (editTextVoucherNumber == null) {
        break missingId;
      }

      id = R.id.radioButton_non_zero_vat;
      RadioButton radioButtonNonZeroVat = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonNonZeroVat == null) {
        break missingId;
      }

      id = R.id.radioButton_zero_vat;
      RadioButton radioButtonZeroVat = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonZeroVat == null) {
        break missingId;
      }

      id = R.id.radioGroup_vats;
      RadioGroup radioGroupVats = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupVats == null) {
        break missingId;
      }

      // A root that is not a ScrollView fails on this cast with ClassCastException.
      return new DialogEditVoucherBinding((ScrollView) rootView, editTextPrice, editTextVoucherNumber,
          radioButtonNonZeroVat, radioButtonZeroVat, radioGroupVats);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
