/*
 * Gives typed, non-null references to the five image views and four text views of the receipt-line
 * layout. Either inflate method builds the view tree from R.layout.layout_receiptline and hands it
 * to bind. bind finds each child by id in a fixed order and passes them to the private
 * constructor. bind can also be called directly on a view inflated elsewhere. An instance holds
 * nothing beyond these final references, so it can be kept alongside its root view for as long as
 * that view is in use.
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
 * Instances come only from bind, so every field is set once and is never null after construction.
 */
public final class LayoutReceiptlineBinding implements ViewBinding {
    /**
     * Root of the inflated layout, returned by getRoot. bind casts it to LinearLayout, so a layout
     * whose top element is another type fails there with ClassCastException.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView imageViewCard;

    @NonNull
    public final ImageView imageViewCash;

    @NonNull
    public final ImageView imageViewQrcode;

    @NonNull
    public final ImageView imageViewStatus;

    @NonNull
    public final ImageView imageViewTicket;

    @NonNull
    public final TextView textViewCurrency;

    @NonNull
    public final TextView textViewDatetime;

    @NonNull
    public final TextView textViewReceiptId;

    @NonNull
    public final TextView textViewSum;

    private LayoutReceiptlineBinding(@NonNull LinearLayout rootView, @NonNull ImageView imageViewCard,
            @NonNull ImageView imageViewCash, @NonNull ImageView imageViewQrcode,
            @NonNull ImageView imageViewStatus, @NonNull ImageView imageViewTicket,
            @NonNull TextView textViewCurrency, @NonNull TextView textViewDatetime,
            @NonNull TextView textViewReceiptId, @NonNull TextView textViewSum) {
      this.rootView = rootView;
      this.imageViewCard = imageViewCard;
      this.imageViewCash = imageViewCash;
      this.imageViewQrcode = imageViewQrcode;
      this.imageViewStatus = imageViewStatus;
      this.imageViewTicket = imageViewTicket;
      this.textViewCurrency = textViewCurrency;
      this.textViewDatetime = textViewDatetime;
      this.textViewReceiptId = textViewReceiptId;
      this.textViewSum = textViewSum;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
      return rootView;
    }

    @NonNull
    public static LayoutReceiptlineBinding inflate(@NonNull LayoutInflater inflater) {
      // Passes no parent, so the root gets no layout parameters from a container and is left
      // detached.
      return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutReceiptlineBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
      // The parent is passed only so its layout parameters apply to the root. Attaching is done
      // separately below, so the object bind receives is the layout's own root.
      View root = inflater.inflate(R.layout.layout_receiptline, parent, false);
      // With attachToParent true and parent null, the addView call throws NullPointerException.
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
    }

    @NonNull
    public static LayoutReceiptlineBinding bind(@NonNull View rootView) {
      // Looks up each child view; the first missing one is reported by its resource name.
      int id;
      // Each step assigns id before its lookup, so when a break leaves this block, id still holds
      // the resource id that failed. For example, a layout lacking textView_sum gets through eight
      // lookups and reports that ninth id.
      missingId: {
        id = R.id.imageView_card;
        ImageView imageViewCard = ViewBindings.findChildViewById(rootView, id);
        if (imageViewCard == null) {
          break missingId;
        }

        id = R.id.imageView_cash;
        ImageView imageViewCash = ViewBindings.findChildViewById(rootView, id);
        if (imageViewCash == null) {
          break missingId;
        }

        id = R.id.imageView_qrcode;
        ImageView imageViewQrcode = ViewBindings.findChildViewById(rootView, id);
        if (imageViewQrcode == null) {
          break missingId;
        }

        id = R.id.imageView_status;
        ImageView imageViewStatus = ViewBindings.findChildViewById(rootView, id);
        if (imageViewStatus == null) {
          break missingId;
        }

        id = R.id.imageView_ticket;
        ImageView imageViewTicket = ViewBindings.findChildViewById(rootView, id);
        if (imageViewTicket == null) {
          break missingId;
        }

        id = R.id.textView_currency;
        TextView textViewCurrency = ViewBindings.findChildViewById(rootView, id);
        if (textViewCurrency == null) {
          break missingId;
        }

        id = R.id.textView_datetime;
        TextView textViewDatetime = ViewBindings.findChildViewById(rootView, id);
        if (textViewDatetime == null) {
          break missingId;
        }

        id = R.id.textView_receiptId;
        TextView textViewReceiptId = ViewBindings.findChildViewById(rootView, id);
        if (textViewReceiptId == null) {
          break missingId;
        }

        id = R.id.textView_sum;
        TextView textViewSum = ViewBindings.findChildViewById(rootView, id);
        if (textViewSum == null) {
          break missingId;
        }

        // Reached only when all nine lookups found a view, so the constructor never receives null.
        return new LayoutReceiptlineBinding((LinearLayout) rootView, imageViewCard, imageViewCash,
            imageViewQrcode, imageViewStatus, imageViewTicket, textViewCurrency, textViewDatetime,
            textViewReceiptId, textViewSum);
      }
      // getResourceName turns the numeric id into its full resource name for the message. The
      // exception is thrown instead of returning a partial binding.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
