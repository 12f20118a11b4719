/*
 * Binds the dialog_chdu_edit_dates layout, whose root is a ScrollView. It exposes a QR-as-text
 * checkbox and four edit texts for a date range and a number range. inflate creates the tree and
 * passes it to bind. bind looks up the five views in a fixed order and throws NullPointerException
 * that names the first one it cannot find.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class DialogChduEditDatesBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBox checkBoxQrAsText;

  @NonNull
  public final EditText editTextDateFrom;

  @NonNull
  public final EditText editTextDateTo;

  @NonNull
  public final EditText editTextNumberFrom;

  @NonNull
  public final EditText editTextNumberTo;

  private DialogChduEditDatesBinding(@NonNull ScrollView rootView,
      @NonNull CheckBox checkBoxQrAsText, @NonNull EditText editTextDateFrom,
      @NonNull EditText editTextDateTo, @NonNull EditText editTextNumberFrom,
      @NonNull EditText editTextNumberTo) {
    this.rootView = rootView;
    this.checkBoxQrAsText = checkBoxQrAsText;
    this.editTextDateFrom = editTextDateFrom;
    this.editTextDateTo = editTextDateTo;
    this.editTextNumberFrom = editTextNumberFrom;
    this.editTextNumberTo = editTextNumberTo;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChduEditDatesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChduEditDatesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters, and must be non-null when attachToParent is true
    // because addView is called on it.
    View root = inflater.inflate(R.layout.dialog_chdu_edit_dates, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChduEditDatesBinding bind(@NonNull View rootView) {
    // Holds the id under lookup so it is still available after a break.
    int id;
    missingId: {
      // The checkbox is checked first. If it is absent, the error names it even if other views are
      // also absent, since the block exits at the first null.
      id = R.id.checkBox_qrAsText;
      CheckBox checkBoxQrAsText = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxQrAsText == null) {
        break missingId;
      }

      id = R.id.editText_dateFrom;
      // The "from" and "to" fields are separate views; each is looked up on its own and must
      // exist.
      EditText editTextDateFrom = ViewBindings.findChildViewById(rootView, id);
      if (editTextDateFrom == null) {
        break missingId;
      }

      id = R.id.editText_dateTo;
      EditText editTextDateTo = ViewBindings.findChildViewById(rootView, id);
      if (editTextDateTo == null) {
        break missingId;
      }

      id = R.id.editText_numberFrom;
      EditText editTextNumberFrom = ViewBindings.findChildViewById(rootView, id);
      if (editTextNumberFrom == null) {
        break missingId;
      }

      // The last lookup; reaching the return below means all five fields are non-null.
      id = R.id.editText_numberTo;
      EditText editTextNumberTo = ViewBindings.findChildViewById(rootView, id);
      if (editTextNumberTo == null) {
        break missingId;
      }

      // The root passed to bind must be a ScrollView, or this cast throws ClassCastException.
      return new DialogChduEditDatesBinding((ScrollView) rootView, checkBoxQrAsText,
          editTextDateFrom, editTextDateTo, editTextNumberFrom, editTextNumberTo);
    }
    // getResourceName gives the readable resource name for the id left by the break, for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
