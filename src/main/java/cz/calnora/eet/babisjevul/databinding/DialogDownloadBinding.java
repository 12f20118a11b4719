/*
 * Gives typed access to the views of the dialog_download layout: a LinearLayout root, two buttons
 * and one text field. Both inflate methods end in bind, which looks up each child once. It either
 * returns a binding whose fields hold those views or throws a NullPointerException naming the
 * first missing ID.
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

import cz.calnora.eet.babisjevul.R;

public final class DialogDownloadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonEdit;

  @NonNull
  public final Button buttonOk;

  @NonNull
  public final EditText editText;

  private DialogDownloadBinding(@NonNull LinearLayout rootView, @NonNull Button buttonEdit,
      @NonNull Button buttonOk, @NonNull EditText editText) {
    this.rootView = rootView;
    this.buttonEdit = buttonEdit;
    this.buttonOk = buttonOk;
    this.editText = editText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself. Attaching by hand below keeps root as the
    // layout's own root, so a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_download, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDownloadBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup records its ID and breaks out of this block. For example, if button_edit is
    // found but button_ok is not, id becomes R.id.button_ok and editText is never searched.
    missingId: {
      Button buttonEdit = ViewBindings.findChildViewById(rootView, R.id.button_edit);
      if (buttonEdit == null) {
        id = R.id.button_edit;
        break missingId;
      }

      Button buttonOk = ViewBindings.findChildViewById(rootView, R.id.button_ok);
      if (buttonOk == null) {
        id = R.id.button_ok;
        break missingId;
      }

      EditText editText = ViewBindings.findChildViewById(rootView, R.id.editText);
      if (editText == null) {
        id = R.id.editText;
        break missingId;
      }

      return new DialogDownloadBinding((LinearLayout) rootView, buttonEdit, buttonOk, editText);
    }
    // Reached only after a break; the resource name makes the message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
