/*
 * Wraps the layout_colors layout in a typed holder for fifteen buttons, button_color0 through
 * button_color14, plus the LinearLayout root. The two inflate overloads inflate the layout and
 * hand the root to bind, while bind also accepts a view the caller inflated elsewhere. bind
 * resolves all fifteen buttons by ID before calling the private constructor, so every field of an
 * instance it returns is set. A single missing button makes bind throw instead of returning. The
 * fields are final and public, so callers read the buttons directly and cannot swap them after
 * binding.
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

public final class LayoutColorsBinding implements ViewBinding {
  /**
   * Holds the view given to bind, cast to LinearLayout, and is what getRoot returns.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The fifteen button fields are ordered by comparing their numbers as text (0, 1, 10 to 14, then
   * 2 to 9), and the constructor parameters and lookups in bind follow the same order.
   */
  @NonNull
  public final Button buttonColor0;

  @NonNull
  public final Button buttonColor1;

  @NonNull
  public final Button buttonColor10;

  @NonNull
  public final Button buttonColor11;

  @NonNull
  public final Button buttonColor12;

  @NonNull
  public final Button buttonColor13;

  @NonNull
  public final Button buttonColor14;

  @NonNull
  public final Button buttonColor2;

  @NonNull
  public final Button buttonColor3;

  @NonNull
  public final Button buttonColor4;

  @NonNull
  public final Button buttonColor5;

  @NonNull
  public final Button buttonColor6;

  @NonNull
  public final Button buttonColor7;

  @NonNull
  public final Button buttonColor8;

  @NonNull
  public final Button buttonColor9;

  /**
   * Private and reached only from bind once all fifteen lookups have returned non-null views.
   * Arguments are positional, so changing the parameter order without matching the call in bind
   * would silently store buttons under the wrong field names.
   */
  private LayoutColorsBinding(@NonNull LinearLayout rootView, @NonNull Button buttonColor0,
      @NonNull Button buttonColor1, @NonNull Button buttonColor10, @NonNull Button buttonColor11,
      @NonNull Button buttonColor12, @NonNull Button buttonColor13, @NonNull Button buttonColor14,
      @NonNull Button buttonColor2, @NonNull Button buttonColor3, @NonNull Button buttonColor4,
      @NonNull Button buttonColor5, @NonNull Button buttonColor6, @NonNull Button buttonColor7,
      @NonNull Button buttonColor8, @NonNull Button buttonColor9) {
    this.rootView = rootView;
    this.buttonColor0 = buttonColor0;
    this.buttonColor1 = buttonColor1;
    this.buttonColor10 = buttonColor10;
    this.buttonColor11 = buttonColor11;
    this.buttonColor12 = buttonColor12;
    this.buttonColor13 = buttonColor13;
    this.buttonColor14 = buttonColor14;
    this.buttonColor2 = buttonColor2;
    this.buttonColor3 = buttonColor3;
    this.buttonColor4 = buttonColor4;
    this.buttonColor5 = buttonColor5;
    this.buttonColor6 = buttonColor6;
    this.buttonColor7 = buttonColor7;
    this.buttonColor8 = buttonColor8;
    this.buttonColor9 = buttonColor9;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutColorsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutColorsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only for layout params, with attach forced to false; the
    // explicit addView below performs the attach, so the root is added once at most.
    View root = inflater.inflate(R.layout.layout_colors, parent, false);
    // Requires a non-null parent when attachToParent is true, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutColorsBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    missingId: {
      // Because lookups stop at the first miss, a missing button_color2 is reported only when
      // button_color0, button_color1 and button_color10 to button_color14 were all found. If
      // button_color0 is missing, the message names it regardless of any later gaps.
      id = R.id.button_color0;
      Button buttonColor0 = ViewBindings.findChildViewById(rootView, id);
      if (buttonColor0 == null) {
        break missingId;
      }

      id = R.id.button_color1;
      Button buttonColor1 = ViewBindings.findChildViewById(rootView, id);
      if (buttonColor1 == null) {
        break missingId;
      }

      id = R.id.button_color10;
      Button buttonColor10 = ViewBindings.findChildViewById(rootView, id);
      if (buttonColor10 == null) {
        break missingId;
      }

      id = R.id.button_color11;
      Button buttonColor11 = ViewBindings.findChildViewById(rootView, id);
      if (buttonColor11 == null) {
        break missingId;
      }

      id = R.id.button_color12;
      Button buttonColor12 = ViewBindings.findChildViewById(rootView, id);
      if (buttonColor12 == null) {
        break missingId;
      }

      id = R.id.button_color13;
      Button buttonColor13 = ViewBindings.findChildViewById(rootView, id);
      if (buttonColor13 == null) {
        break missingId;
      }

      id = R.id.button_color14;
      Button buttonColor14 = ViewBindings.findChildViewById(rootView, id);
      if (buttonColor14 == null) {
        break missingId;
      }

      id = R.id.button_color2;
      Button buttonColor2 = ViewBindings.findChildViewById(rootView, id);
      if (buttonColor2 == null) {
        break missingId;
      }

      id = R.id.button_color3;
      Button buttonColor3 = ViewBindings.findChildViewById(rootView, id);
      if (buttonColor3 == null) {
        break missingId;
      }

      id = R.id.button_color4;
      Button buttonColor4 = ViewBindings.findChildViewById(rootView, id);
      if (buttonColor4 == null) {
        break missingId;
      }

      id = R.id.button_color5;
      Button buttonColor5 = ViewBindings.findChildViewById(rootView, id);
      if (buttonColor5 == null) {
        break missingId;
      }

      id = R.id.button_color6;
      Button buttonColor6 = ViewBindings.findChildViewById(rootView, id);
      if (buttonColor6 == null) {
        break missingId;
      }

      id = R.id.button_color7;
      Button buttonColor7 = ViewBindings.findChildViewById(rootView, id);
      if (buttonColor7 == null) {
        break missingId;
      }

      id = R.id.button_color8;
      Button buttonColor8 = ViewBindings.findChildViewById(rootView, id);
      if (buttonColor8 == null) {
        break missingId;
      }

      id = R.id.button_color9;
      Button buttonColor9 = ViewBindings.findChildViewById(rootView, id);
      if (buttonColor9 == null) {
        break missingId;
      }

      return new LayoutColorsBinding((LinearLayout) rootView, buttonColor0, buttonColor1,
          buttonColor10, buttonColor11, buttonColor12, buttonColor13, buttonColor14, buttonColor2,
          buttonColor3, buttonColor4, buttonColor5, buttonColor6, buttonColor7, buttonColor8,
          buttonColor9);
    }
    // Converts the numeric ID to its package:type/entry resource name so the exception message is
    // readable; this runs only when a lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
