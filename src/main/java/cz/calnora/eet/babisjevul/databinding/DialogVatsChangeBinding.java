/*
 * Inflates the dialog_vats_change layout and binds its two CheckBoxes, checkboxChangeBasic and
 * checkboxChangeReduced, under a LinearLayout root. Both inflate overloads end in bind, which
 * requires both boxes and otherwise throws a NullPointerException naming the first missing id.
 * Checked state is not read or stored here, so callers query the CheckBox fields directly.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class DialogVatsChangeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkboxChangeBasic;

  @NonNull
  public final CheckBox checkboxChangeReduced;

  private DialogVatsChangeBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox checkboxChangeBasic, @NonNull CheckBox checkboxChangeReduced) {
    this.rootView = rootView;
    this.checkboxChangeBasic = checkboxChangeBasic;
    this.checkboxChangeReduced = checkboxChangeReduced;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVatsChangeBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the root comes back unattached, and the caller gets
    // it from getRoot to place it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogVatsChangeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_vats_change, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVatsChangeBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error message.
    int id;
    // Lookup order is basic, then reduced. A layout missing both reports checkbox_change_basic,
    // because the block is left at the first null.
    missingId: {
      id = R.id.checkbox_change_basic;
      CheckBox checkboxChangeBasic = ViewBindings.findChildViewById(rootView, id);
      if (checkboxChangeBasic == null) {
        break missingId;
      }

      id = R.id.checkbox_change_reduced;
      CheckBox checkboxChangeReduced = ViewBindings.findChildViewById(rootView, id);
      if (checkboxChangeReduced == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root of dialog_vats_change is not a
      // LinearLayout, even though both checkboxes were found.
      return new DialogVatsChangeBinding((LinearLayout) rootView, checkboxChangeBasic,
          checkboxChangeReduced);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
