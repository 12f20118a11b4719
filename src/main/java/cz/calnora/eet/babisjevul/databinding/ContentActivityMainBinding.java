/*
 * Binds the content_activity_main layout, whose root LinearLayout is also the only exposed view,
 * contentActivityMain. inflate builds the tree and calls bind, which does no child lookups.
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

public final class ContentActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contentActivityMain;

  private ContentActivityMainBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contentActivityMain) {
    this.rootView = rootView;
    this.contentActivityMain = contentActivityMain;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true with a null parent fails in addView. Otherwise parent only supplies
    // layout parameters.
    View root = inflater.inflate(R.layout.content_activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentActivityMainBinding bind(@NonNull View rootView) {
    // No lookup here would fail on a null root, and casting null succeeds, so this check keeps a
    // null from being stored in the binding.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // contentActivityMain and the root are the same object. The cast throws ClassCastException if
    // the root is not a LinearLayout.
    LinearLayout contentActivityMain = (LinearLayout) rootView;

    return new ContentActivityMainBinding((LinearLayout) rootView, contentActivityMain);
  }
}
