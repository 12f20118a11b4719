/*
 * Wraps the activity_calculator layout, exposing its root LinearLayout both as the root and as
 * layoutCalculator, together with one ListView found by id. bind casts the root first and then
 * looks up listView_items, throwing NullPointerException with the resource name if it is absent.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class ActivityCalculatorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView, since bind passes the one root view for both.
   */
  @NonNull
  public final LinearLayout layoutCalculator;

  @NonNull
  public final ListView listViewItems;

  private ActivityCalculatorBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout layoutCalculator, @NonNull ListView listViewItems) {
    this.rootView = rootView;
    this.layoutCalculator = layoutCalculator;
    this.listViewItems = listViewItems;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCalculatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCalculatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_calculator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCalculatorBinding bind(@NonNull View rootView) {
    // The root view itself is the calculator layout.
    LinearLayout layoutCalculator = (LinearLayout) rootView;

    int id;
    missingId: {
      id = R.id.listView_items;
      ListView listViewItems = ViewBindings.findChildViewById(rootView, id);
      if (listViewItems == null) {
        break missingId;
      }

      return new ActivityCalculatorBinding((LinearLayout) rootView, layoutCalculator,
          listViewItems);
    }
    // Only listView_items is ever looked up, so the message always names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
