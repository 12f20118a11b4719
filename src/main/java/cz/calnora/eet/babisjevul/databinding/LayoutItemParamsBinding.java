/*
 * Wraps the layout_item_params layout, exposing only its LinearLayout root with no child fields.
 * inflate hands the root to bind, which performs no child lookups, so the binding cannot fail on a
 * missing child.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cz.calnora.eet.babisjevul.R;

public final class LayoutItemParamsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private LayoutItemParamsBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutItemParamsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutItemParamsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that the addView below is the only attach; a true attachToParent
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.layout_item_params, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutItemParamsBinding bind(@NonNull View rootView) {
    // Because casting null would succeed, this check makes a null root fail here with the message
    // "rootView" rather than producing a binding whose root is null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not a LinearLayout.
    return new LayoutItemParamsBinding((LinearLayout) rootView);
  }
}
