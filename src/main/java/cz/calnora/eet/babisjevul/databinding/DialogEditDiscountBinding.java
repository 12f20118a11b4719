/*
 * Exposes the views of the dialog_edit_discount layout: a text field, a nested LinearLayout named
 * layoutVat and two radio buttons for the zero and non-zero VAT options. The inflate methods and
 * bind share one path ending in bind. bind resolves all four children or throws a
 * NullPointerException naming the first missing one.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class DialogEditDiscountBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editText;

  @NonNull
  public final LinearLayout layoutVat;

  /**
   * Non zero VAT option.
   */
  @NonNull
  public final RadioButton radioButtonNonZeroVat;

  /**
   * Zero VAT option.
   */
  @NonNull
  public final RadioButton radioButtonZeroVat;

  private DialogEditDiscountBinding(@NonNull LinearLayout rootView, @NonNull EditText editText,
      @NonNull LinearLayout layoutVat, @NonNull RadioButton radioButtonNonZeroVat,
      @NonNull RadioButton radioButtonZeroVat) {
    this.rootView = rootView;
    this.editText = editText;
    this.layoutVat = layoutVat;
    this.radioButtonNonZeroVat = radioButtonNonZeroVat;
    this.radioButtonZeroVat = radioButtonZeroVat;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditDiscountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditDiscountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; addView below runs only when attachToParent is true, and then
    // parent must not be null.
    View root = inflater.inflate(R.layout.dialog_edit_discount, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditDiscountBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup sets id and breaks out. With editText and layout_vat present but
    // radioButton_non_zero_vat absent, that ID is reported and radioButton_zero_vat is never
    // searched.
    missingId: {
      EditText editText = ViewBindings.findChildViewById(rootView, R.id.editText);
      if (editText == null) {
        id = R.id.editText;
        break missingId;
      }

      LinearLayout layoutVat = ViewBindings.findChildViewById(rootView, R.id.layout_vat);
      if (layoutVat == null) {
        id = R.id.layout_vat;
        break missingId;
      }

      RadioButton radioButtonNonZeroVat = ViewBindings.findChildViewById(rootView, R.id.radioButton_non_zero_vat);
      if (radioButtonNonZeroVat == null) {
        id = R.id.radioButton_non_zero_vat;
        break missingId;
      }

      RadioButton radioButtonZeroVat = ViewBindings.findChildViewById(rootView, R.id.radioButton_zero_vat);
      if (radioButtonZeroVat == null) {
        id = R.id.radioButton_zero_vat;
        break missingId;
      }

      // The cast requires a LinearLayout root, matching the type getRoot returns.
      return new DialogEditDiscountBinding((LinearLayout) rootView, editText, layoutVat,
          radioButtonNonZeroVat, radioButtonZeroVat);
    }
    // The resource name, not the raw integer, goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
