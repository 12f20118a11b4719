/*
 * Binds the activity_wares layout, whose root is a LinearLayout, to typed fields. These hold a
 * controls container, an items container inside a scroll view, an info text view and a toolbar.
 * Each inflate overload inflates the layout and delegates to bind. bind resolves the five views in
 * order, and a failed lookup throws NullPointerException that names the first absent id.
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
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class ActivityWaresBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The field name mirrors the resource id lienarLayout_controls that bind looks up.
   */
  @NonNull
  public final LinearLayout lienarLayoutControls;

  @NonNull
  public final LinearLayout linearLayoutItems;

  @NonNull
  public final ScrollView scrollViewItems;

  @NonNull
  public final TextView textViewInfoWare;

  @NonNull
  public final Toolbar toolbar;

  private ActivityWaresBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout lienarLayoutControls, @NonNull LinearLayout linearLayoutItems,
      @NonNull ScrollView scrollViewItems, @NonNull TextView textViewInfoWare,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.lienarLayoutControls = lienarLayoutControls;
    this.linearLayoutItems = linearLayoutItems;
    this.scrollViewItems = scrollViewItems;
    this.textViewInfoWare = textViewInfoWare;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWaresBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWaresBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true the parent must be non-null, as addView is called on it after
    // inflation.
    View root = inflater.inflate(R.layout.activity_wares, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWaresBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The first lookup that returns null breaks out with id still set to that resource. If
      // lienarLayout_controls is absent, for example, the error names it without checking the
      // others.
      id = R.id.lienarLayout_controls;
      LinearLayout lienarLayoutControls = ViewBindings.findChildViewById(rootView, id);
      if (lienarLayoutControls == null) {
        break missingId;
      }

      id = R.id.linearLayout_items;
      LinearLayout linearLayoutItems = ViewBindings.findChildViewById(rootView, id);
      if (linearLayoutItems == null) {
        break missingId;
      }

      id = R.id.scrollView_items;
      ScrollView scrollViewItems = ViewBindings.findChildViewById(rootView, id);
      if (scrollViewItems == null) {
        break missingId;
      }

      id = R.id.textView_infoWare;
      TextView textViewInfoWare = ViewBindings.findChildViewById(rootView, id);
      if (textViewInfoWare == null) {
        break missingId;
      }

      // The last lookup; passing it means every field can be filled with a non-null view.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Throws ClassCastException if the root view is not a LinearLayout.
      return new ActivityWaresBinding((LinearLayout) rootView, lienarLayoutControls,
          linearLayoutItems, scrollViewItems, textViewInfoWare, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
