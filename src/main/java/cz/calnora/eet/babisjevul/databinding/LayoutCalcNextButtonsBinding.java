/*
 * Wraps the layout_calc_next_buttons layout in a typed holder that exposes ten buttons and an
 * inner LinearLayout alongside the root. Callers either inflate the layout through one of the two
 * inflate overloads or pass an already inflated view to bind. Both paths end in bind, which
 * resolves every child by ID before calling the private constructor, so any instance it returns
 * holds all eleven child references. If a child is absent, bind throws rather than returning a
 * partial binding. All fields are final, so a binding stays tied to the view tree it was built
 * from.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class LayoutCalcNextButtonsBinding implements ViewBinding {
  /**
   * The same view that was passed to bind, cast to LinearLayout; getRoot hands it out as the
   * ViewBinding root.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The button fields are named after their IDs and ordered by comparing the numbers as text, so
   * buttonUser10 to buttonUser14 come before buttonUser5 to buttonUser9.
   */
  @NonNull
  public final Button buttonUser10;

  @NonNull
  public final Button buttonUser11;

  @NonNull
  public final Button buttonUser12;

  @NonNull
  public final Button buttonUser13;

  @NonNull
  public final Button buttonUser14;

  @NonNull
  public final Button buttonUser5;

  @NonNull
  public final Button buttonUser6;

  @NonNull
  public final Button buttonUser7;

  @NonNull
  public final Button buttonUser8;

  @NonNull
  public final Button buttonUser9;

  /**
   * Found by ID among the root's children, so it is a LinearLayout nested inside rootView, not
   * rootView itself.
   */
  @NonNull
  public final LinearLayout layoutNextButtons;

  private LayoutCalcNextButtonsBinding(@NonNull LinearLayout rootView, @NonNull Button buttonUser10,
      @NonNull Button buttonUser11, @NonNull Button buttonUser12, @NonNull Button buttonUser13,
      @NonNull Button buttonUser14, @NonNull Button buttonUser5, @NonNull Button buttonUser6,
      @NonNull Button buttonUser7, @NonNull Button buttonUser8, @NonNull Button buttonUser9,
      @NonNull LinearLayout layoutNextButtons) {
    this.rootView = rootView;
    this.buttonUser10 = buttonUser10;
    this.buttonUser11 = buttonUser11;
    this.buttonUser12 = buttonUser12;
    this.buttonUser13 = buttonUser13;
    this.buttonUser14 = buttonUser14;
    this.buttonUser5 = buttonUser5;
    this.buttonUser6 = buttonUser6;
    this.buttonUser7 = buttonUser7;
    this.buttonUser8 = buttonUser8;
    this.buttonUser9 = buttonUser9;
    this.layoutNextButtons = layoutNextButtons;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutCalcNextButtonsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutCalcNextButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attach is
    // always false here because attaching is done by the explicit addView below, and bind runs on
    // the same root either way.
    View root = inflater.inflate(R.layout.layout_calc_next_buttons, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutCalcNextButtonsBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    missingId: {
      // For example, if button_user10 and button_user11 exist but button_user12 does not, the
      // break leaves id equal to R.id.button_user12, and the exception names that resource.
      id = R.id.button_user10;
      Button buttonUser10 = ViewBindings.findChildViewById(rootView, id);
      if (buttonUser10 == null) {
        break missingId;
      }

      id = R.id.button_user11;
      Button buttonUser11 = ViewBindings.findChildViewById(rootView, id);
      if (buttonUser11 == null) {
        break missingId;
      }

      id = R.id.button_user12;
      Button buttonUser12 = ViewBindings.findChildViewById(rootView, id);
      if (buttonUser12 == null) {
        break missingId;
      }

      id = R.id.button_user13;
      Button buttonUser13 = ViewBindings.findChildViewById(rootView, id);
      if (buttonUser13 == null) {
        break missingId;
      }

      id = R.id.button_user14;
      Button buttonUser14 = ViewBindings.findChildViewById(rootView, id);
      if (buttonUser14 == null) {
        break missingId;
      }

      id = R.id.button_user5;
      Button buttonUser5 = ViewBindings.findChildViewById(rootView, id);
      if (buttonUser5 == null) {
        break missingId;
      }

      id = R.id.button_user6;
      Button buttonUser6 = ViewBindings.findChildViewById(rootView, id);
      if (buttonUser6 == null) {
        break missingId;
      }

      id = R.id.button_user7;
      Button buttonUser7 = ViewBindings.findChildViewById(rootView, id);
      if (buttonUser7 == null) {
        break missingId;
      }

      id = R.id.button_user8;
      Button buttonUser8 = ViewBindings.findChildViewById(rootView, id);
      if (buttonUser8 == null) {
        break missingId;
      }

      id = R.id.button_user9;
      Button buttonUser9 = ViewBindings.findChildViewById(rootView, id);
      if (buttonUser9 == null) {
        break missingId;
      }

      id = R.id.layout_next_buttons;
      LinearLayout layoutNextButtons = ViewBindings.findChildViewById(rootView, id);
      if (layoutNextButtons == null) {
        break missingId;
      }

      return new LayoutCalcNextButtonsBinding((LinearLayout) rootView, buttonUser10, buttonUser11,
          buttonUser12, buttonUser13, buttonUser14, buttonUser5, buttonUser6, buttonUser7,
          buttonUser8, buttonUser9, layoutNextButtons);
    }
    // Turns the numeric ID into its full resource name (package:type/entry) for the message; this
    // lookup runs only on the failure path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
