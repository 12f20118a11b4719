/*
 * Wraps a layout whose root is itself a single ImageView. bind casts the given view and uses it
 * both as root and as the imageviewColor field, with no child lookup by id.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cz.calnora.eet.babisjevul.R;

public final class LayoutWaresListitemColorBinding implements ViewBinding {
    @NonNull
    private final ImageView rootView;

    /**
     * Same object as rootView; there is no separate child view.
     */
    @NonNull
    public final ImageView imageviewColor;

    private LayoutWaresListitemColorBinding(@NonNull ImageView rootView,
            @NonNull ImageView imageviewColor) {
      this.rootView = rootView;
      this.imageviewColor = imageviewColor;
    }

    @Override
    @NonNull
    public ImageView getRoot() {
      return rootView;
    }

    @NonNull
    public static LayoutWaresListitemColorBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutWaresListitemColorBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
      View root = inflater.inflate(R.layout.layout_wares_listitem_color, parent, false);
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
    }

    @NonNull
    public static LayoutWaresListitemColorBinding bind(@NonNull View rootView) {
      // Checked explicitly, since no id lookup is made that would otherwise reject a null view.
      if (rootView == null) {
        throw new NullPointerException("rootView");
      }

      // A root of any other type throws ClassCastException here; the view's id is never checked.
      ImageView imageviewColor = (ImageView) rootView;

      return new LayoutWaresListitemColorBinding((ImageView) rootView, imageviewColor);
    }
}
