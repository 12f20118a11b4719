/*
 * Gives typed access to the layout_filelist layout: a folder-selection Button and a ListView
 * inside a LinearLayout root. Both inflate overloads end in bind, which resolves the two children
 * by ID and constructs the binding only when both are present.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class LayoutFilelistBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonSelectFolder;

  @NonNull
  public final ListView listViewFiles;

  private LayoutFilelistBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonSelectFolder, @NonNull ListView listViewFiles) {
    this.rootView = rootView;
    this.buttonSelectFolder = buttonSelectFolder;
    this.listViewFiles = listViewFiles;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFilelistBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attach, so the caller must add getRoot() to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutFilelistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here; the explicit addView below attaches the root, and it needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.layout_filelist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFilelistBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    missingId: {
      id = R.id.button_selectFolder;
      Button buttonSelectFolder = ViewBindings.findChildViewById(rootView, id);
      if (buttonSelectFolder == null) {
        break missingId;
      }

      id = R.id.listView_files;
      ListView listViewFiles = ViewBindings.findChildViewById(rootView, id);
      if (listViewFiles == null) {
        break missingId;
      }

      return new LayoutFilelistBinding((LinearLayout) rootView, buttonSelectFolder, listViewFiles);
    }
    // Converts the missing numeric ID to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
