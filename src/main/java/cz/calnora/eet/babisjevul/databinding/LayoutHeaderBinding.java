/*
 * Gives typed access to the layout_header layout: an ImageView for the special tax mode and six
 * TextViews (amount, code, control, price, sum, VAT) inside a LinearLayout root. Callers inflate
 * through one of the inflate overloads, or pass an existing view to bind. Either way, bind
 * resolves all seven children by ID before calling the private constructor. A missing child makes
 * bind throw instead of returning, so every field of a returned binding refers to a live view in
 * that tree.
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

public final class LayoutHeaderBinding implements ViewBinding {
  /**
   * The view handed to bind, cast to LinearLayout, and returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageViewSpecialTaxMode;

  @NonNull
  public final TextView textViewAmount;

  @NonNull
  public final TextView textViewCode;

  @NonNull
  public final TextView textViewControl;

  @NonNull
  public final TextView textViewPrice;

  @NonNull
  public final TextView textViewSum;

  @NonNull
  public final TextView textViewVat;

  /**
   * Called only from bind after all seven lookups succeed. The six TextView parameters share one
   * type, so a reordering mismatch with the call in bind would compile and still bind the wrong
   * views.
   */
  private LayoutHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imageViewSpecialTaxMode, @NonNull TextView textViewAmount,
      @NonNull TextView textViewCode, @NonNull TextView textViewControl,
      @NonNull TextView textViewPrice, @NonNull TextView textViewSum,
      @NonNull TextView textViewVat) {
    this.rootView = rootView;
    this.imageViewSpecialTaxMode = imageViewSpecialTaxMode;
    this.textViewAmount = textViewAmount;
    this.textViewCode = textViewCode;
    this.textViewControl = textViewControl;
    this.textViewPrice = textViewPrice;
    this.textViewSum = textViewSum;
    this.textViewVat = textViewVat;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent, so the root's layout params are not resolved against any
    // container until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent serves only for layout params, with attach fixed at false; attaching is left to
    // the addView step below.
    View root = inflater.inflate(R.layout.layout_header, parent, false);
    // With attachToParent true, parent must be non-null, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutHeaderBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    missingId: {
      // For example, if textView_code and textView_vat are both absent, the break after
      // textView_code leaves id on that ID, so only textView_code is reported.
      id = R.id.imageView_specialTaxMode;
      ImageView imageViewSpecialTaxMode = ViewBindings.findChildViewById(rootView, id);
      if (imageViewSpecialTaxMode == null) {
        break missingId;
      }

      id = R.id.textView_amount;
      TextView textViewAmount = ViewBindings.findChildViewById(rootView, id);
      if (textViewAmount == null) {
        break missingId;
      }

      id = R.id.textView_code;
      TextView textViewCode = ViewBindings.findChildViewById(rootView, id);
      if (textViewCode == null) {
        break missingId;
      }

      id = R.id.textView_control;
      TextView textViewControl = ViewBindings.findChildViewById(rootView, id);
      if (textViewControl == null) {
        break missingId;
      }

      id = R.id.textView_price;
      TextView textViewPrice = ViewBindings.findChildViewById(rootView, id);
      if (textViewPrice == null) {
        break missingId;
      }

      id = R.id.textView_sum;
      TextView textViewSum = ViewBindings.findChildViewById(rootView, id);
      if (textViewSum == null) {
        break missingId;
      }

      id = R.id.textView_vat;
      TextView textViewVat = ViewBindings.findChildViewById(rootView, id);
      if (textViewVat == null) {
        break missingId;
      }

      return new LayoutHeaderBinding((LinearLayout) rootView, imageViewSpecialTaxMode,
          textViewAmount, textViewCode, textViewControl, textViewPrice, textViewSum, textViewVat);
    }
    // Resolves the numeric ID to its package:type/entry name so the message identifies the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
