/*
 * Binds the dialog_display layout, whose root is a LinearLayout. It exposes a scroll view and a
 * text view for a receipt. inflate builds the tree and calls bind. bind looks up both views and
 * throws NullPointerException naming the first id that is not found.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class DialogDisplayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ScrollView scrollViewReceipt;

  @NonNull
  public final TextView textViewReceipt;

  private DialogDisplayBinding(@NonNull LinearLayout rootView,
      @NonNull ScrollView scrollViewReceipt, @NonNull TextView textViewReceipt) {
    this.rootView = rootView;
    this.scrollViewReceipt = scrollViewReceipt;
    this.textViewReceipt = textViewReceipt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDisplayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDisplayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout parameters. With attachToParent true it must be non-null,
    // since addView is called on it.
    View root = inflater.inflate(R.layout.dialog_display, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDisplayBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The receipt scroll view is a child found by id, not the root, so it must exist below the
      // LinearLayout.
      id = R.id.scrollView_receipt;
      ScrollView scrollViewReceipt = ViewBindings.findChildViewById(rootView, id);
      if (scrollViewReceipt == null) {
        break missingId;
      }

      id = R.id.textView_receipt;
      // Searched from the root like every lookup here, so it is found wherever it sits below the
      // root, including inside the scroll view.
      TextView textViewReceipt = ViewBindings.findChildViewById(rootView, id);
      if (textViewReceipt == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new DialogDisplayBinding((LinearLayout) rootView, scrollViewReceipt, textViewReceipt);
    }
    // id still holds the id whose lookup returned null, which gives the message its view name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
