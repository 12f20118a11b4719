/*
 * Binds the file-list dialog, a LinearLayout root with a single ListView, to a typed field.
 * inflate builds the layout and passes its root to bind, which either finds the list and builds
 * the binding or throws with the missing id's resource name.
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

public final class DialogFilelistBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The one required child; with no other lookups, it is the only view bind can report as missing.
   */
  @NonNull
  public final ListView listViewFiles;

  private DialogFilelistBinding(@NonNull LinearLayout rootView, @NonNull ListView listViewFiles) {
    this.rootView = rootView;
    this.listViewFiles = listViewFiles;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFilelistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFilelistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced off so bind receives the layout root; when asked, the root is added to
    // parent by hand, which throws if parent is null.
    View root = inflater.inflate(R.layout.dialog_filelist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFilelistBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.listView_files;
      ListView listViewFiles = ViewBindings.findChildViewById(rootView, id);
      if (listViewFiles == null) {
        break missingId;
      }

      // The cast throws ClassCastException for a root that is not a LinearLayout, even when the
      // list was found.
      return new DialogFilelistBinding((LinearLayout) rootView, listViewFiles);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
