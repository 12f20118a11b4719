/*
 * Binds the layout_openreceipt_line layout, a LinearLayout row holding one image view and three
 * text views with the ids textView_locker, textView_name and textView_price. inflate creates the
 * row and passes its root to bind. bind looks up the four children in order and returns a binding
 * that holds final references to them. If one is missing, it throws a NullPointerException with
 * that id's resource name.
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

public final class LayoutOpenreceiptLineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageViewLock;

  @NonNull
  public final TextView textViewLocker;

  @NonNull
  public final TextView textViewName;

  @NonNull
  public final TextView textViewPrice;

  /**
   * Private and called only from bind after every lookup has returned a view, so none of the
   * public fields is null.
   */
  private LayoutOpenreceiptLineBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imageViewLock, @NonNull TextView textViewLocker,
      @NonNull TextView textViewName, @NonNull TextView textViewPrice) {
    this.rootView = rootView;
    this.imageViewLock = imageViewLock;
    this.textViewLocker = textViewLocker;
    this.textViewName = textViewName;
    this.textViewPrice = textViewPrice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutOpenreceiptLineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; otherwise addView is called on it.
   */
  @NonNull
  public static LayoutOpenreceiptLineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the inflater returns the row itself rather than the parent, which is the
    // view bind must search.
    View root = inflater.inflate(R.layout.layout_openreceipt_line, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutOpenreceiptLineBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookups run in this order; if imageView_lock and textView_price are both absent, the
      // exception names imageView_lock.
      id = R.id.imageView_lock;
      ImageView imageViewLock = ViewBindings.findChildViewById(rootView, id);
      if (imageViewLock == null) {
        break missingId;
      }

      id = R.id.textView_locker;
      TextView textViewLocker = ViewBindings.findChildViewById(rootView, id);
      if (textViewLocker == null) {
        break missingId;
      }

      id = R.id.textView_name;
      TextView textViewName = ViewBindings.findChildViewById(rootView, id);
      if (textViewName == null) {
        break missingId;
      }

      id = R.id.textView_price;
      TextView textViewPrice = ViewBindings.findChildViewById(rootView, id);
      if (textViewPrice == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout, or this cast throws ClassCastException.
      return new LayoutOpenreceiptLineBinding((LinearLayout) rootView, imageViewLock,
          textViewLocker, textViewName, textViewPrice);
    }
    // Reached only through a break, so id holds the first child that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
