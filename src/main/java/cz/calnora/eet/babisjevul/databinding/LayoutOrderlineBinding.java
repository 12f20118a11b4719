/*
 * Binds the layout_orderline layout, a LinearLayout row with one image view and four text views:
 * textView_datetime, textView_name, textView_number and textView_sum. inflate builds the row and
 * passes its root to bind. bind resolves the five children in a fixed order and returns an
 * immutable binding. If any child is missing, it throws a NullPointerException naming the first
 * one not found. Callers then read and write the row's views through the public fields.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class LayoutOrderlineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageViewStatus;

  @NonNull
  public final TextView textViewDatetime;

  @NonNull
  public final TextView textViewName;

  @NonNull
  public final TextView textViewNumber;

  @NonNull
  public final TextView textViewSum;

  /**
   * Private and reached only from bind once all five lookups succeeded, so every field holds a
   * view.
   */
  private LayoutOrderlineBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imageViewStatus, @NonNull TextView textViewDatetime,
      @NonNull TextView textViewName, @NonNull TextView textViewNumber,
      @NonNull TextView textViewSum) {
    this.rootView = rootView;
    this.imageViewStatus = imageViewStatus;
    this.textViewDatetime = textViewDatetime;
    this.textViewName = textViewName;
    this.textViewNumber = textViewNumber;
    this.textViewSum = textViewSum;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutOrderlineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must not be null when attachToParent is true, because addView is called on it.
   */
  @NonNull
  public static LayoutOrderlineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the inflater apply the row's layout attributes, while attach false
    // keeps the returned view as the row root that bind expects.
    View root = inflater.inflate(R.layout.layout_orderline, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutOrderlineBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookups run in the order below; with textView_name and textView_sum both missing, the
      // error names textView_name.
      id = R.id.imageView_status;
      ImageView imageViewStatus = ViewBindings.findChildViewById(rootView, id);
      if (imageViewStatus == null) {
        break missingId;
      }

      id = R.id.textView_datetime;
      TextView textViewDatetime = ViewBindings.findChildViewById(rootView, id);
      if (textViewDatetime == null) {
        break missingId;
      }

      id = R.id.textView_name;
      TextView textViewName = ViewBindings.findChildViewById(rootView, id);
      if (textViewName == null) {
        break missingId;
      }

      id = R.id.textView_number;
      TextView textViewNumber = ViewBindings.findChildViewById(rootView, id);
      if (textViewNumber == null) {
        break missingId;
      }

      id = R.id.textView_sum;
      TextView textViewSum = ViewBindings.findChildViewById(rootView, id);
      if (textViewSum == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout; another root type fails here with
      // ClassCastException.
      return new LayoutOrderlineBinding((LinearLayout) rootView, imageViewStatus, textViewDatetime,
          textViewName, textViewNumber, textViewSum);
    }
    // Reached only through a break, so id is the first lookup that returned null, and
    // getResourceName shows it as a name ending in id/ and the entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
