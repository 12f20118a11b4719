/*
 * Binds the dialog_edit_comment layout, a LinearLayout holding a text field, a list and a switch,
 * to one object whose public fields expose those views. Inflating a new view and binding an
 * existing one both finish in bind, so every returned instance has all three views resolved.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class DialogEditCommentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editText;

  @NonNull
  public final ListView listView;

  @NonNull
  public final Switch switchNumeric;

  private DialogEditCommentBinding(@NonNull LinearLayout rootView, @NonNull EditText editText,
      @NonNull ListView listView, @NonNull Switch switchNumeric) {
    this.rootView = rootView;
    this.editText = editText;
    this.listView = listView;
    this.switchNumeric = switchNumeric;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditCommentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditCommentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView below means the method returns the layout root, not
    // the parent, whichever way attachToParent is set.
    View root = inflater.inflate(R.layout.dialog_edit_comment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditCommentBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order: editText, then listView, then switchNumeric. The first one that
    // returns null sets id and jumps past the return, so only that ID is reported.
    missingId: {
      EditText editText = ViewBindings.findChildViewById(rootView, R.id.editText);
      if (editText == null) {
        id = R.id.editText;
        break missingId;
      }

      ListView listView = ViewBindings.findChildViewById(rootView, R.id.listView);
      if (listView == null) {
        id = R.id.listView;
        break missingId;
      }

      Switch switchNumeric = ViewBindings.findChildViewById(rootView, R.id.switchNumeric);
      if (switchNumeric == null) {
        id = R.id.switchNumeric;
        break missingId;
      }

      // The root is cast to LinearLayout, so bind accepts only a view whose type matches that
      // root.
      return new DialogEditCommentBinding((LinearLayout) rootView, editText, listView,
          switchNumeric);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
