/*
 * Inflates the dialog_vat_change layout and binds its two EditTexts, editTextNewVat and
 * editTextOldVat, under a LinearLayout root. Inflation goes through bind, which looks up
 * editText_newVat first and editText_oldVat second. If either is absent, it throws a
 * NullPointerException naming the first id it cannot find.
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

public final class DialogVatChangeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editTextNewVat;

  @NonNull
  public final EditText editTextOldVat;

  private DialogVatChangeBinding(@NonNull LinearLayout rootView, @NonNull EditText editTextNewVat,
      @NonNull EditText editTextOldVat) {
    this.rootView = rootView;
    this.editTextNewVat = editTextNewVat;
    this.editTextOldVat = editTextOldVat;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVatChangeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogVatChangeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, with parent used only for layout params. If attachToParent is true and
    // parent is null, the addView call below throws.
    View root = inflater.inflate(R.layout.dialog_vat_change, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVatChangeBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.editText_newVat;
      EditText editTextNewVat = ViewBindings.findChildViewById(rootView, id);
      if (editTextNewVat == null) {
        break missingId;
      }

      // Reached only after editText_newVat was found, so a layout missing both fields reports
      // editText_newVat.
      id = R.id.editText_oldVat;
      EditText editTextOldVat = ViewBindings.findChildViewById(rootView, id);
      if (editTextOldVat == null) {
        break missingId;
      }

      return new DialogVatChangeBinding((LinearLayout) rootView, editTextNewVat, editTextOldVat);
    }
    // id still holds the id of the failed lookup, and getResourceName resolves it into a readable
    // resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
