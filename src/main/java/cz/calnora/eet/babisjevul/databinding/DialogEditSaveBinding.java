/*
 * Binds the save dialog's views to typed fields: a ScrollView root, three text inputs and two
 * LinearLayout containers. inflate builds the layout and passes its root to bind. bind checks each
 * required id in order and either builds the binding or throws, naming the first view that is
 * absent.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class DialogEditSaveBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText editTextFilename;

  @NonNull
  public final EditText editTextFrom;

  @NonNull
  public final EditText editTextTo;

  /**
   * The field name follows the layout id as it stands; bind finds it through
   * R.id.lienarLayout_from, so this name tracks that id.
   */
  @NonNull
  public final LinearLayout lienarLayoutFrom;

  @NonNull
  public final LinearLayout linearLayoutFilename;

  private DialogEditSaveBinding(@NonNull ScrollView rootView, @NonNull EditText editTextFilename,
      @NonNull EditText editTextFrom, @NonNull EditText editTextTo,
      @NonNull LinearLayout lienarLayoutFrom, @NonNull LinearLayout linearLayoutFilename) {
    this.rootView = rootView;
    this.editTextFilename = editTextFilename;
    this.editTextFrom = editTextFrom;
    this.editTextTo = editTextTo;
    this.lienarLayoutFrom = lienarLayoutFrom;
    this.linearLayoutFilename = linearLayoutFilename;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditSaveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditSaveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only to build layout parameters. Attaching is done by hand below, so
    // bind always receives the layout root. A null parent with attachToParent true throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.dialog_edit_save, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditSaveBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break leaves id at the first absent view. For example, if editText_filename and
    // editText_from exist but editText_to is missing, the message names editText_to and the two
    // layout lookups never run.
    missingId: {
      id = R.id.editText_filename;
      EditText editTextFilename = ViewBindings.findChildViewById(rootView, id);
      if (editTextFilename == null) {
        break missingId;
      }

      id = R.id.editText_from;
      EditText editTextFrom = ViewBindings.findChildViewById(rootView, id);
      if (editTextFrom == null) {
        break missingId;
      }

      id = R.id.editText_to;
      EditText editTextTo = ViewBindings.findChildViewById(rootView, id);
      if (editTextTo == null) {
        break missingId;
      }

      id = R.id.lienarLayout_from;
      LinearLayout lienarLayoutFrom = ViewBindings.findChildViewById(rootView, id);
      if (lienarLayoutFrom == null) {
        break missingId;
      }

      id = R.id.linearLayout_filename;
      LinearLayout linearLayoutFilename = ViewBindings.findChildViewById(rootView, id);
      if (linearLayoutFilename == null) {
        break missingId;
      }

      // A root that is not a ScrollView fails on this cast with ClassCastException, after all five
      // lookups have already succeeded.
      return new DialogEditSaveBinding((ScrollView) rootView, editTextFilename, editTextFrom,
          editTextTo, lienarLayoutFrom, linearLayoutFilename);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
