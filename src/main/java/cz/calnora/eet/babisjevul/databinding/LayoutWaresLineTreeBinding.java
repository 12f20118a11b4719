/*
 * Binds the wares tree line, a LinearLayout holding a folder image and a category-name text view.
 * inflate builds R.layout.layout_wares_line_tree, and bind checks both children by id before
 * creating the instance.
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

/**
 * Holds only two child references plus the root, all final.
 */
public final class LayoutWaresLineTreeBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView imageViewFolder;

    @NonNull
    public final TextView textViewCategoryName;

    private LayoutWaresLineTreeBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView imageViewFolder, @NonNull TextView textViewCategoryName) {
      this.rootView = rootView;
      this.imageViewFolder = imageViewFolder;
      this.textViewCategoryName = textViewCategoryName;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
      return rootView;
    }

    @NonNull
    public static LayoutWaresLineTreeBinding inflate(@NonNull LayoutInflater inflater) {
      // Leaves the root detached from any container.
      return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutWaresLineTreeBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
      // When attachToParent is true, parent must be non-null or addView throws
      // NullPointerException.
      View root = inflater.inflate(R.layout.layout_wares_line_tree, parent, false);
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
    }

    @NonNull
    public static LayoutWaresLineTreeBinding bind(@NonNull View rootView) {
      // Looks up each child view; the first missing one is reported by its resource name.
      int id;
      // imageView_folder is checked before textView_categoryName, so a layout missing both reports
      // the folder id.
      missingId: {
        id = R.id.imageView_folder;
        ImageView imageViewFolder = ViewBindings.findChildViewById(rootView, id);
        if (imageViewFolder == null) {
          break missingId;
        }

        id = R.id.textView_categoryName;
        TextView textViewCategoryName = ViewBindings.findChildViewById(rootView, id);
        if (textViewCategoryName == null) {
          break missingId;
        }

        // Casts the root to LinearLayout; any other root type raises ClassCastException.
        return new LayoutWaresLineTreeBinding((LinearLayout) rootView, imageViewFolder,
            textViewCategoryName);
      }
      // Converts id to its resource name so the thrown message identifies the absent view.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
