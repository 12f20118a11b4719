/*
 * Binds the app_bar_activity_main layout, whose root is a CoordinatorLayout. The root view is
 * exposed both as the root and as layoutMain, and the toolbar is looked up below it. inflate
 * builds the tree and calls bind, which throws NullPointerException naming the toolbar id if the
 * toolbar is absent.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class AppBarActivityMainBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final CoordinatorLayout layoutMain;

  @NonNull
  public final Toolbar toolbar;

  private AppBarActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CoordinatorLayout layoutMain, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.layoutMain = layoutMain;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppBarActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppBarActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A true attachToParent requires a non-null parent, because addView is called on it.
    View root = inflater.inflate(R.layout.app_bar_activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppBarActivityMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // No lookup is done here: layoutMain is the root itself, so layoutMain and getRoot() return
      // the same object. The cast throws ClassCastException if the root is not a
      // CoordinatorLayout.
      CoordinatorLayout layoutMain = (CoordinatorLayout) rootView;

      id = R.id.toolbar;
      // This is the only lookup that can fail. A null result breaks out with id set to
      // R.id.toolbar.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Both the first and second arguments are the same root view.
      return new AppBarActivityMainBinding((CoordinatorLayout) rootView, layoutMain, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
