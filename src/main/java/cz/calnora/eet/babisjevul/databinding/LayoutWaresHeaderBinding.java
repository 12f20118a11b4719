/*
 * Gives typed references to the wares header row: one image view and six text views, held in a
 * LinearLayout root. Inflation produces R.layout.layout_wares_header, and bind resolves every
 * child by id in a fixed order. bind throws on the first child that is absent rather than
 * returning a binding with gaps. Nothing is shared between calls; each bind call creates a
 * separate instance.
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
 * Exposes the header's views as public final fields and the root through getRoot.
 */
public final class LayoutWaresHeaderBinding implements ViewBinding {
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
    public final TextView textViewLinkPlu;

    @NonNull
    public final TextView textViewPrice;

    @NonNull
    public final TextView textViewVat;

    /**
     * Stores the arguments unchanged; bind checks that they exist before this runs.
     */
    private LayoutWaresHeaderBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView imageViewSpecialTaxMode, @NonNull TextView textViewAmount,
            @NonNull TextView textViewCode, @NonNull TextView textViewControl,
            @NonNull TextView textViewLinkPlu, @NonNull TextView textViewPrice,
            @NonNull TextView textViewVat) {
      this.rootView = rootView;
      this.imageViewSpecialTaxMode = imageViewSpecialTaxMode;
      this.textViewAmount = textViewAmount;
      this.textViewCode = textViewCode;
      this.textViewControl = textViewControl;
      this.textViewLinkPlu = textViewLinkPlu;
      this.textViewPrice = textViewPrice;
      this.textViewVat = textViewVat;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
      return rootView;
    }

    @NonNull
    public static LayoutWaresHeaderBinding inflate(@NonNull LayoutInflater inflater) {
      // The returned root has no parent, so the caller must add getRoot to a container.
      return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutWaresHeaderBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
      // Inflates detached, with parent only informing layout parameters, so the returned view is
      // the header's own root.
      View root = inflater.inflate(R.layout.layout_wares_header, parent, false);
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
    }

    @NonNull
    public static LayoutWaresHeaderBinding bind(@NonNull View rootView) {
      // Looks up each child view; the first missing one is reported by its resource name.
      int id;
      // If imageView_specialTaxMode is missing, the block breaks at the first step and none of the
      // six text views is looked up.
      missingId: {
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

        id = R.id.textView_linkPlu;
        TextView textViewLinkPlu = ViewBindings.findChildViewById(rootView, id);
        if (textViewLinkPlu == null) {
          break missingId;
        }

        id = R.id.textView_price;
        TextView textViewPrice = ViewBindings.findChildViewById(rootView, id);
        if (textViewPrice == null) {
          break missingId;
        }

        id = R.id.textView_vat;
        TextView textViewVat = ViewBindings.findChildViewById(rootView, id);
        if (textViewVat == null) {
          break missingId;
        }

        // Every local passed here was checked non-null on the path to this line.
        return new LayoutWaresHeaderBinding((LinearLayout) rootView, imageViewSpecialTaxMode,
            textViewAmount, textViewCode, textViewControl, textViewLinkPlu, textViewPrice,
            textViewVat);
      }
      // Builds the error message from the id left by the failing step. The exception type is
      // NullPointerException even though nothing was dereferenced.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
