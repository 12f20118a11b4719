/*
 * Binds the layout_line_seller layout, whose LinearLayout root must hold three text views with the
 * ids textView_id, textView_name and textView_pin. inflate builds the view tree and passes its
 * root to bind. bind looks up the three ids in turn and either returns a binding holding them or
 * throws a NullPointerException that names the first id it could not find.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class LayoutLineSellerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textViewId;

  @NonNull
  public final TextView textViewName;

  @NonNull
  public final TextView textViewPin;

  private LayoutLineSellerBinding(@NonNull LinearLayout rootView, @NonNull TextView textViewId,
      @NonNull TextView textViewName, @NonNull TextView textViewPin) {
    this.rootView = rootView;
    this.textViewId = textViewId;
    this.textViewName = textViewName;
    this.textViewPin = textViewPin;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLineSellerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null, since addView is called on it.
   */
  @NonNull
  public static LayoutLineSellerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the row root rather than the parent, so bind searches
    // the right view; attaching is then done by hand when asked for.
    View root = inflater.inflate(R.layout.layout_line_seller, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLineSellerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // If textView_name and textView_pin are both absent, the error reports textView_name, the
      // earlier lookup.
      id = R.id.textView_id;
      TextView textViewId = ViewBindings.findChildViewById(rootView, id);
      if (textViewId == null) {
        break missingId;
      }

      id = R.id.textView_name;
      TextView textViewName = ViewBindings.findChildViewById(rootView, id);
      if (textViewName == null) {
        break missingId;
      }

      id = R.id.textView_pin;
      TextView textViewPin = ViewBindings.findChildViewById(rootView, id);
      if (textViewPin == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout; any other type fails this cast after all three
      // children were found.
      return new LayoutLineSellerBinding((LinearLayout) rootView, textViewId, textViewName,
          textViewPin);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
