/*
 * Inflates the dialog_return_item layout, whose root is a ScrollView, and binds its single
 * EditText. inflate inflates without attaching, adds the root to parent if asked, then calls bind.
 * bind either finds editText_ref under the root or throws a NullPointerException naming the
 * missing id.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class DialogReturnItemBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText editTextRef;

  private DialogReturnItemBinding(@NonNull ScrollView rootView, @NonNull EditText editTextRef) {
    this.rootView = rootView;
    this.editTextRef = editTextRef;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogReturnItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogReturnItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching while parent still supplies layout params,
    // so the view is added only once, by the following addView.
    View root = inflater.inflate(R.layout.dialog_return_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogReturnItemBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.editText_ref;
      EditText editTextRef = ViewBindings.findChildViewById(rootView, id);
      if (editTextRef == null) {
        break missingId;
      }

      // The cast requires a ScrollView root; calling bind on any other view type throws
      // ClassCastException.
      return new DialogReturnItemBinding((ScrollView) rootView, editTextRef);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
