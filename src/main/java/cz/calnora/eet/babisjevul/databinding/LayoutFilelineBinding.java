/*
 * Gives typed access to the layout_fileline layout: an icon ImageView and three TextViews for
 * name, size and time inside a LinearLayout root. inflate builds the view tree and passes its root
 * to bind, which finds all four children by ID before constructing the binding. A missing child
 * makes bind throw, so a returned binding never has a null field.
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

public final class LayoutFilelineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageViewIcon;

  @NonNull
  public final TextView textViewFilename;

  @NonNull
  public final TextView textViewFilesize;

  @NonNull
  public final TextView textViewFiletime;

  private LayoutFilelineBinding(@NonNull LinearLayout rootView, @NonNull ImageView imageViewIcon,
      @NonNull TextView textViewFilename, @NonNull TextView textViewFilesize,
      @NonNull TextView textViewFiletime) {
    this.rootView = rootView;
    this.imageViewIcon = imageViewIcon;
    this.textViewFilename = textViewFilename;
    this.textViewFilesize = textViewFilesize;
    this.textViewFiletime = textViewFiletime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the view passed to bind, which is the inflated root when the binding came from
    // inflate.
    return rootView;
  }

  @NonNull
  public static LayoutFilelineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutFilelineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, and the parent only supplies layout params; attaching happens
    // once, in the addView step below.
    View root = inflater.inflate(R.layout.layout_fileline, parent, false);
    // A null parent combined with attachToParent true makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFilelineBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    missingId: {
      id = R.id.imageView_icon;
      ImageView imageViewIcon = ViewBindings.findChildViewById(rootView, id);
      if (imageViewIcon == null) {
        break missingId;
      }

      id = R.id.textView_filename;
      TextView textViewFilename = ViewBindings.findChildViewById(rootView, id);
      if (textViewFilename == null) {
        break missingId;
      }

      id = R.id.textView_filesize;
      TextView textViewFilesize = ViewBindings.findChildViewById(rootView, id);
      if (textViewFilesize == null) {
        break missingId;
      }

      id = R.id.textView_filetime;
      TextView textViewFiletime = ViewBindings.findChildViewById(rootView, id);
      if (textViewFiletime == null) {
        break missingId;
      }

      return new LayoutFilelineBinding((LinearLayout) rootView, imageViewIcon, textViewFilename,
          textViewFilesize, textViewFiletime);
    }
    // Builds the readable package:type/entry name of the missing ID for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
