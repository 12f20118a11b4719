/*
 * Binds the ware button layout: a FrameLayout root with a name button, two image views and a price
 * label. inflate builds the view tree and passes it to bind, which checks each of the four
 * children by id before constructing the binding. The first child not found stops the checks, and
 * an exception carries its resource name.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class LayoutButtonwareBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button buttonName;

  @NonNull
  public final ImageView imageViewCorner;

  @NonNull
  public final ImageView imageViewFolder;

  @NonNull
  public final TextView textViewPrice;

  /**
   * Private; only bind calls it, with all four views already checked against null.
   */
  private LayoutButtonwareBinding(@NonNull FrameLayout rootView, @NonNull Button buttonName,
      @NonNull ImageView imageViewCorner, @NonNull ImageView imageViewFolder,
      @NonNull TextView textViewPrice) {
    this.rootView = rootView;
    this.buttonName = buttonName;
    this.imageViewCorner = imageViewCorner;
    this.imageViewFolder = imageViewFolder;
    this.textViewPrice = textViewPrice;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutButtonwareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutButtonwareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach set to false so the result is the layout root; when attachToParent is
    // true the root is added afterwards, and parent must then be non-null.
    View root = inflater.inflate(R.layout.layout_buttonware, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutButtonwareBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported in the exception.
    int id;
    missingId: {
      // Checked in field order with id updated first; if imageView_corner and textView_price are
      // both missing, only imageView_corner is reported.
      id = R.id.button_name;
      // A view found under this id but of another class fails the cast on assignment with
      // ClassCastException, not with the missing-view exception.
      Button buttonName = ViewBindings.findChildViewById(rootView, id);
      if (buttonName == null) {
        break missingId;
      }

      id = R.id.imageView_corner;
      ImageView imageViewCorner = ViewBindings.findChildViewById(rootView, id);
      if (imageViewCorner == null) {
        break missingId;
      }

      id = R.id.imageView_folder;
      ImageView imageViewFolder = ViewBindings.findChildViewById(rootView, id);
      if (imageViewFolder == null) {
        break missingId;
      }

      id = R.id.textView_price;
      TextView textViewPrice = ViewBindings.findChildViewById(rootView, id);
      if (textViewPrice == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded; the root must be a FrameLayout or the cast
      // throws.
      return new LayoutButtonwareBinding((FrameLayout) rootView, buttonName, imageViewCorner,
          imageViewFolder, textViewPrice);
    }
    // Reached only by a break, with id still holding the failed lookup, turned into its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
