/*
 * Binds the layout_receipt_content layout: a LinearLayout root holding two BitmapImageView views,
 * a ScrollView and a TextView. inflate builds the tree and hands its root to bind. bind finds the
 * four children by id in a fixed order and returns a binding with final references to them. If a
 * child is absent, it throws a NullPointerException naming the first id that was not found.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.BitmapImageView;
import cz.calnora.eet.babisjevul.R;

public final class LayoutReceiptContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The views with ids imageView_logo and imageView_qr must be BitmapImageView instances; a view
   * of another type fails in bind with ClassCastException rather than the missing-view error.
   */
  @NonNull
  public final BitmapImageView imageViewLogo;

  @NonNull
  public final BitmapImageView imageViewQr;

  @NonNull
  public final ScrollView scrollViewItems;

  @NonNull
  public final TextView textViewReceipt;

  private LayoutReceiptContentBinding(@NonNull LinearLayout rootView,
      @NonNull BitmapImageView imageViewLogo, @NonNull BitmapImageView imageViewQr,
      @NonNull ScrollView scrollViewItems, @NonNull TextView textViewReceipt) {
    this.rootView = rootView;
    this.imageViewLogo = imageViewLogo;
    this.imageViewQr = imageViewQr;
    this.scrollViewItems = scrollViewItems;
    this.textViewReceipt = textViewReceipt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutReceiptContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, because addView is called on it
   * otherwise.
   */
  @NonNull
  public static LayoutReceiptContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the returned view is the content root itself, the view bind must search.
    View root = inflater.inflate(R.layout.layout_receipt_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutReceiptContentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookups run in this order; with imageView_qr and textView_receipt both absent, the error
      // names imageView_qr.
      id = R.id.imageView_logo;
      BitmapImageView imageViewLogo = ViewBindings.findChildViewById(rootView, id);
      if (imageViewLogo == null) {
        break missingId;
      }

      id = R.id.imageView_qr;
      BitmapImageView imageViewQr = ViewBindings.findChildViewById(rootView, id);
      if (imageViewQr == null) {
        break missingId;
      }

      id = R.id.scrollView_items;
      ScrollView scrollViewItems = ViewBindings.findChildViewById(rootView, id);
      if (scrollViewItems == null) {
        break missingId;
      }

      id = R.id.textView_receipt;
      TextView textViewReceipt = ViewBindings.findChildViewById(rootView, id);
      if (textViewReceipt == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new LayoutReceiptContentBinding((LinearLayout) rootView, imageViewLogo, imageViewQr,
          scrollViewItems, textViewReceipt);
    }
    // Reached only by a break, so id is the first child not found, shown by a resource name ending
    // in id/ and the entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
