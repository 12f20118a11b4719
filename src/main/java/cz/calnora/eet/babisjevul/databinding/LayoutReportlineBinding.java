/*
 * Binds the report-line layout's status image and four text views to typed final fields. inflate
 * builds R.layout.layout_reportline and calls bind, which looks up each child by id. The instance
 * is constructed only when all five exist; otherwise bind throws, naming the first absent id.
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
 * Holds only view references set in the private constructor; no other state is kept.
 */
public final class LayoutReportlineBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView imageViewStatus;

    @NonNull
    public final TextView textViewCurrency;

    @NonNull
    public final TextView textViewInterval;

    @NonNull
    public final TextView textViewName;

    @NonNull
    public final TextView textViewSum;

    private LayoutReportlineBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView imageViewStatus, @NonNull TextView textViewCurrency,
            @NonNull TextView textViewInterval, @NonNull TextView textViewName,
            @NonNull TextView textViewSum) {
      this.rootView = rootView;
      this.imageViewStatus = imageViewStatus;
      this.textViewCurrency = textViewCurrency;
      this.textViewInterval = textViewInterval;
      this.textViewName = textViewName;
      this.textViewSum = textViewSum;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
      return rootView;
    }

    @NonNull
    public static LayoutReportlineBinding inflate(@NonNull LayoutInflater inflater) {
      // Equivalent to the three-argument inflate with a null parent and no attaching.
      return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutReportlineBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
      // Attachment is never delegated to the inflater. That keeps root pointing at the layout's
      // own top view rather than at the parent, so bind searches the right tree.
      View root = inflater.inflate(R.layout.layout_reportline, parent, false);
      // Requires a non-null parent when true; a null parent then throws NullPointerException.
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
    }

    @NonNull
    public static LayoutReportlineBinding bind(@NonNull View rootView) {
      // Looks up each child view; the first missing one is reported by its resource name.
      int id;
      // Lookups run in field order: status image, currency, interval, name, sum. The first null
      // breaks out with id naming that view.
      missingId: {
        id = R.id.imageView_status;
        ImageView imageViewStatus = ViewBindings.findChildViewById(rootView, id);
        if (imageViewStatus == null) {
          break missingId;
        }

        id = R.id.textView_currency;
        TextView textViewCurrency = ViewBindings.findChildViewById(rootView, id);
        if (textViewCurrency == null) {
          break missingId;
        }

        id = R.id.textView_interval;
        TextView textViewInterval = ViewBindings.findChildViewById(rootView, id);
        if (textViewInterval == null) {
          break missingId;
        }

        id = R.id.textView_name;
        TextView textViewName = ViewBindings.findChildViewById(rootView, id);
        if (textViewName == null) {
          break missingId;
        }

        id = R.id.textView_sum;
        TextView textViewSum = ViewBindings.findChildViewById(rootView, id);
        if (textViewSum == null) {
          break missingId;
        }

        return new LayoutReportlineBinding((LinearLayout) rootView, imageViewStatus,
            textViewCurrency, textViewInterval, textViewName, textViewSum);
      }
      // Only reached after a break, with id left at the failing lookup's value.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
