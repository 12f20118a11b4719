/*
 * View binding for the dialog_payment_old layout. inflate builds the view tree and passes it to
 * bind, which looks up each of the eight required children by ID and keeps the references in final
 * fields. A layout whose root is not a ScrollView, or that lacks any of those IDs, fails inside
 * bind and not later, when a field is used.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class DialogPaymentOldBinding implements ViewBinding {
  /**
   * Root of the inflated layout, the view that getRoot returns.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button buttonCard;

  @NonNull
  public final Button buttonCard2;

  @NonNull
  public final Button buttonCash;

  @NonNull
  public final EditText editTextReceivedAmount;

  @NonNull
  public final ImageView imageviewDisabled;

  @NonNull
  public final ImageView imageviewSumup;

  @NonNull
  public final LinearLayout layoutShopIds;

  @NonNull
  public final Spinner spinnerShopIds;

  /**
   * Private, so instances come only from bind, after every view has been found.
   */
  private DialogPaymentOldBinding(@NonNull ScrollView rootView, @NonNull Button buttonCard,
      @NonNull Button buttonCard2, @NonNull Button buttonCash,
      @NonNull EditText editTextReceivedAmount, @NonNull ImageView imageviewDisabled,
      @NonNull ImageView imageviewSumup, @NonNull LinearLayout layoutShopIds,
      @NonNull Spinner spinnerShopIds) {
    this.rootView = rootView;
    this.buttonCard = buttonCard;
    this.buttonCard2 = buttonCard2;
    this.buttonCash = buttonCash;
    this.editTextReceivedAmount = editTextReceivedAmount;
    this.imageviewDisabled = imageviewDisabled;
    this.imageviewSumup = imageviewSumup;
    this.layoutShopIds = layoutShopIds;
    this.spinnerShopIds = spinnerShopIds;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPaymentOldBinding inflate(@NonNull LayoutInflater inflater) {
    // Short form that passes no parent, so nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPaymentOldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToParent false so the root view, not the parent, is returned. It is
    // added by hand only when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_payment_old, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPaymentOldBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup assigns id before searching, so a break leaves id naming the view that was not
    // found.
    missingId: {
      id = R.id.button_card;
      Button buttonCard = ViewBindings.findChildViewById(rootView, id);
      if (buttonCard == null) {
        break missingId;
      }

      id = R.id.button_card2;
      Button buttonCard2 = ViewBindings.findChildViewById(rootView, id);
      if (buttonCard2 == null) {
        break missingId;
      }

      id = R.id.button_cash;
      Button buttonCash = ViewBindings.findChildViewById(rootView, id);
      if (buttonCash == null) {
        break missingId;
      }

      id = R.id.editText_receivedAmount;
      EditText editTextReceivedAmount = ViewBindings.findChildViewById(rootView, id);
      if (editTextReceivedAmount == null) {
        break missingId;
      }

      id = R.id.imageview_disabled;
      ImageView imageviewDisabled = ViewBindings.findChildViewById(rootView, id);
      if (imageviewDisabled == null) {
        break missingId;
      }

      id = R.id.imageview_sumup;
      ImageView imageviewSumup = ViewBindings.findChildViewById(rootView, id);
      if (imageviewSumup == null) {
        break missingId;
      }

      id = R.id.layout_shopIds;
      LinearLayout layoutShopIds = ViewBindings.findChildViewById(rootView, id);
      if (layoutShopIds == null) {
        break missingId;
      }

      id = R.id.spinner_shopIds;
      Spinner spinnerShopIds = ViewBindings.findChildViewById(rootView, id);
      if (spinnerShopIds == null) {
        break missingId;
      }

      // The cast needs the root to be a ScrollView and throws ClassCastException otherwise.
      return new DialogPaymentOldBinding((ScrollView) rootView, buttonCard, buttonCard2, buttonCash,
          editTextReceivedAmount, imageviewDisabled, imageviewSumup, layoutShopIds, spinnerShopIds);
    }
    // The numeric ID is turned into its resource name, of the form package:id/button_card, for the
    // error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
