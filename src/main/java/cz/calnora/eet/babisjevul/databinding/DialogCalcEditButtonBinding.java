/*
 * Binds the dialog_calc_edit_button layout, whose root is a LinearLayout. It exposes an edit text
 * for a label, an edit text for VAT and the LinearLayout that holds the VAT row. inflate builds
 * the tree and calls bind. bind resolves the three views in order and throws NullPointerException
 * naming the first id that is not found.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class DialogCalcEditButtonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editTextLabel;

  @NonNull
  public final EditText editTextVat;

  @NonNull
  public final LinearLayout linearLayoutVat;

  private DialogCalcEditButtonBinding(@NonNull LinearLayout rootView,
      @NonNull EditText editTextLabel, @NonNull EditText editTextVat,
      @NonNull LinearLayout linearLayoutVat) {
    this.rootView = rootView;
    this.editTextLabel = editTextLabel;
    this.editTextVat = editTextVat;
    this.linearLayoutVat = linearLayoutVat;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCalcEditButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCalcEditButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done separately so that a null parent is allowed when attachToParent is false.
    // When it is true, parent must be non-null.
    View root = inflater.inflate(R.layout.dialog_calc_edit_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCalcEditButtonBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Each failed lookup breaks out with id set to its resource, so the message names exactly
      // that view.
      id = R.id.editText_label;
      EditText editTextLabel = ViewBindings.findChildViewById(rootView, id);
      if (editTextLabel == null) {
        break missingId;
      }

      id = R.id.editText_vat;
      EditText editTextVat = ViewBindings.findChildViewById(rootView, id);
      if (editTextVat == null) {
        break missingId;
      }

      // Unlike the two EditText fields, this lookup expects a LinearLayout container. A view with
      // this id but of another type throws ClassCastException.
      id = R.id.linearLayout_vat;
      LinearLayout linearLayoutVat = ViewBindings.findChildViewById(rootView, id);
      if (linearLayoutVat == null) {
        break missingId;
      }

      // All three children were found; the root itself must be a LinearLayout, or the cast throws
      // ClassCastException.
      return new DialogCalcEditButtonBinding((LinearLayout) rootView, editTextLabel, editTextVat,
          linearLayoutVat);
    }
    // Builds the message from the resource name of the id left by the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
