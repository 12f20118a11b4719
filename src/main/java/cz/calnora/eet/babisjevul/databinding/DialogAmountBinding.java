/*
 * Gives typed access to the dialog_amount layout, whose root is a LinearLayout. It exposes a
 * confirm button, minus and plus floating action buttons, and an edit text. inflate creates the
 * tree and passes it to bind. bind finds the four views in order and throws NullPointerException
 * that names the first id it cannot find.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.calnora.eet.babisjevul.R;

public final class DialogAmountBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonConfirm;

  @NonNull
  public final FloatingActionButton buttonMinus;

  @NonNull
  public final FloatingActionButton buttonPlus;

  @NonNull
  public final EditText editText;

  private DialogAmountBinding(@NonNull LinearLayout rootView, @NonNull Button buttonConfirm,
      @NonNull FloatingActionButton buttonMinus, @NonNull FloatingActionButton buttonPlus,
      @NonNull EditText editText) {
    this.rootView = rootView;
    this.buttonConfirm = buttonConfirm;
    this.buttonMinus = buttonMinus;
    this.buttonPlus = buttonPlus;
    this.editText = editText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAmountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAmountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout parameters for the root. It must be non-null if
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_amount, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAmountBinding bind(@NonNull View rootView) {
    // Kept outside the labelled block so the failing id survives the break.
    int id;
    missingId: {
      id = R.id.button_confirm;
      // findChildViewById returns null when no descendant has this id. A view with the id but of
      // another type fails with ClassCastException at this assignment instead.
      Button buttonConfirm = ViewBindings.findChildViewById(rootView, id);
      if (buttonConfirm == null) {
        break missingId;
      }

      id = R.id.button_minus;
      // Both round buttons must be FloatingActionButton instances in the layout, since the result
      // is cast to that type.
      FloatingActionButton buttonMinus = ViewBindings.findChildViewById(rootView, id);
      if (buttonMinus == null) {
        break missingId;
      }

      id = R.id.button_plus;
      FloatingActionButton buttonPlus = ViewBindings.findChildViewById(rootView, id);
      if (buttonPlus == null) {
        break missingId;
      }

      id = R.id.editText;
      // If only editText is absent, the three lookups above succeed and the error names
      // R.id.editText.
      EditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new DialogAmountBinding((LinearLayout) rootView, buttonConfirm, buttonMinus, buttonPlus,
          editText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
