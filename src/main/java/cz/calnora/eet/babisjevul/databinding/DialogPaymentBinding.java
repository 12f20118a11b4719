/*
 * Binds the views of the dialog_payment layout to typed, final fields, so callers can reach each
 * view without their own findViewById calls. Callers start at either inflate overload, which
 * inflates the layout and hands its root to bind. bind can also be called directly on a root
 * inflated elsewhere. bind looks up every required id below the root in a fixed order and stops at
 * the first one it cannot find, throwing a NullPointerException that names it. Otherwise it passes
 * all fifty views plus the root to the private constructor, and because nothing is reassigned
 * afterwards, one instance stays tied to the single view tree it was built from.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

/**
 * Implements ViewBinding so that generic code can obtain the root through getRoot. Instances come
 * only from bind, since the constructor is private.
 */
public final class DialogPaymentBinding implements ViewBinding {
  /**
   * Root of the inflated layout. bind casts the passed view to ScrollView, so a root of any other
   * type makes bind throw ClassCastException, but only after all children have been found.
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
  public final Button buttonOTHER;

  @NonNull
  public final Button buttonPay;

  @NonNull
  public final Button buttonPicking;

  @NonNull
  public final Button buttonROOMLOAN;

  @NonNull
  public final Button buttonTRANSFER;

  @NonNull
  public final Button buttonTickets;

  @NonNull
  public final Button buttonVouchers;

  /**
   * Both CheckBox fields are found by id anywhere below the root, not only among its direct
   * children, because each lookup calls findViewById on every child of the root in turn.
   */
  @NonNull
  public final CheckBox checkboxAdditionalCurrency;

  @NonNull
  public final CheckBox checkboxTakeaway;

  /**
   * Nine EditText fields. This class only stores the references and never reads or writes their
   * text, so their contents are whatever the layout and later input put there.
   */
  @NonNull
  public final EditText editTextEmail;

  @NonNull
  public final EditText editTextReceivedCard;

  @NonNull
  public final EditText editTextReceivedCard2;

  @NonNull
  public final EditText editTextReceivedCash;

  @NonNull
  public final EditText editTextReceivedOTHER;

  @NonNull
  public final EditText editTextReceivedROOMLOAN;

  @NonNull
  public final EditText editTextReceivedTRANSFER;

  @NonNull
  public final EditText editTextReceivedTickets;

  @NonNull
  public final EditText editTextReceivedVouchers;

  /**
   * Nine ImageButton fields, matching the nine EditText fields by suffix. The class wires no
   * listeners, so any link between a delete button and its text field is made by the caller.
   */
  @NonNull
  public final ImageButton imageButtonDeleteCard;

  @NonNull
  public final ImageButton imageButtonDeleteCard2;

  @NonNull
  public final ImageButton imageButtonDeleteCash;

  @NonNull
  public final ImageButton imageButtonDeleteEmail;

  @NonNull
  public final ImageButton imageButtonDeleteOTHER;

  @NonNull
  public final ImageButton imageButtonDeleteROOMLOAN;

  @NonNull
  public final ImageButton imageButtonDeleteTRANSFER;

  @NonNull
  public final ImageButton imageButtonDeleteTickets;

  @NonNull
  public final ImageButton imageButtonDeleteVouchers;

  /**
   * Eight ImageView fields. bind requires all of them to exist in the layout even if a caller
   * hides some, so removing one from the XML makes every bind fail rather than leaving a null
   * field.
   */
  @NonNull
  public final ImageView imageview7pay;

  @NonNull
  public final ImageView imageviewBesteron;

  @NonNull
  public final ImageView imageviewDisabled;

  @NonNull
  public final ImageView imageviewMissing;

  @NonNull
  public final ImageView imageviewNexo;

  @NonNull
  public final ImageView imageviewRenbeza;

  @NonNull
  public final ImageView imageviewSumup;

  @NonNull
  public final ImageView imageviewWifi;

  /**
   * Unlike the other layout fields, this one is typed FrameLayout. If the layout_card view is
   * changed to another ViewGroup type, the assignment in bind throws ClassCastException, because
   * the generic lookup's result is cast on assignment.
   */
  @NonNull
  public final FrameLayout layoutCard;

  /**
   * Eight LinearLayout fields, each with its own id, bound the same way as the FrameLayout above.
   */
  @NonNull
  public final LinearLayout layoutCard2;

  @NonNull
  public final LinearLayout layoutEmail;

  @NonNull
  public final LinearLayout layoutOTHER;

  @NonNull
  public final LinearLayout layoutROOMLOAN;

  @NonNull
  public final LinearLayout layoutShopIds;

  @NonNull
  public final LinearLayout layoutTRANSFER;

  @NonNull
  public final LinearLayout layoutTicket;

  @NonNull
  public final LinearLayout layoutVoucher;

  /**
   * Single Spinner. This class sets no adapter or selection, so the spinner holds only what the
   * layout defines until a caller configures it.
   */
  @NonNull
  public final Spinner spinnerShopIds;

  /**
   * Two TextView fields, the last views bind looks up. The lookup for textViewSum is the final
   * check before construction.
   */
  @NonNull
  public final TextView textViewReturn;

  @NonNull
  public final TextView textViewSum;

  /**
   * Private so that only bind can create an instance, which ensures every argument has already
   * been checked for null. The parameter order must stay in step with the argument list in bind:
   * many neighbouring parameters share a type, so a swap would still compile.
   */
  private DialogPaymentBinding(@NonNull ScrollView rootView, @NonNull Button buttonCard,
      @NonNull Button buttonCard2, @NonNull Button buttonCash, @NonNull Button buttonOTHER,
      @NonNull Button buttonPay, @NonNull Button buttonPicking, @NonNull Button buttonROOMLOAN,
      @NonNull Button buttonTRANSFER, @NonNull Button buttonTickets, @NonNull Button buttonVouchers,
      @NonNull CheckBox checkboxAdditionalCurrency, @NonNull CheckBox checkboxTakeaway,
      @NonNull EditText editTextEmail, @NonNull EditText editTextReceivedCard,
      @NonNull EditText editTextReceivedCard2, @NonNull EditText editTextReceivedCash,
      @NonNull EditText editTextReceivedOTHER, @NonNull EditText editTextReceivedROOMLOAN,
      @NonNull EditText editTextReceivedTRANSFER, @NonNull EditText editTextReceivedTickets,
      @NonNull EditText editTextReceivedVouchers, @NonNull ImageButton imageButtonDeleteCard,
      @NonNull ImageButton imageButtonDeleteCard2, @NonNull ImageButton imageButtonDeleteCash,
      @NonNull ImageButton imageButtonDeleteEmail, @NonNull ImageButton imageButtonDeleteOTHER,
      @NonNull ImageButton imageButtonDeleteROOMLOAN,
      @NonNull ImageButton imageButtonDeleteTRANSFER,
      @NonNull ImageButton imageButtonDeleteTickets, @NonNull ImageButton imageButtonDeleteVouchers,
      @NonNull ImageView imageview7pay, @NonNull ImageView imageviewBesteron,
      @NonNull ImageView imageviewDisabled, @NonNull ImageView imageviewMissing,
      @NonNull ImageView imageviewNexo, @NonNull ImageView imageviewRenbeza,
      @NonNull ImageView imageviewSumup, @NonNull ImageView imageviewWifi,
      @NonNull FrameLayout layoutCard, @NonNull LinearLayout layoutCard2,
      @NonNull LinearLayout layoutEmail, @NonNull LinearLayout layoutOTHER,
      @NonNull LinearLayout layoutROOMLOAN, @NonNull LinearLayout layoutShopIds,
      @NonNull LinearLayout layoutTRANSFER, @NonNull LinearLayout layoutTicket,
      @NonNull LinearLayout layoutVoucher, @NonNull Spinner spinnerShopIds,
      @NonNull TextView textViewReturn, @NonNull TextView textViewSum) {
    this.rootView = rootView;
    this.buttonCard = buttonCard;
    this.buttonCard2 = buttonCard2;
    this.buttonCash = buttonCash;
    this.buttonOTHER = buttonOTHER;
    this.buttonPay = buttonPay;
    this.buttonPicking = buttonPicking;
    this.buttonROOMLOAN = buttonROOMLOAN;
    this.buttonTRANSFER = buttonTRANSFER;
    this.buttonTickets = buttonTickets;
    this.buttonVouchers = buttonVouchers;
    this.checkboxAdditionalCurrency = checkboxAdditionalCurrency;
    this.checkboxTakeaway = checkboxTakeaway;
    this.editTextEmail = editTextEmail;
    this.editTextReceivedCard = editTextReceivedCard;
    this.editTextReceivedCard2 = editTextReceivedCard2;
    this.editTextReceivedCash = editTextReceivedCash;
    this.editTextReceivedOTHER = editTextReceivedOTHER;
    this.editTextReceivedROOMLOAN = editTextReceivedROOMLOAN;
    this.editTextReceivedTRANSFER = editTextReceivedTRANSFER;
    this.editTextReceivedTickets = editTextReceivedTickets;
    this.editTextReceivedVouchers = editTextReceivedVouchers;
    this.imageButtonDeleteCard = imageButtonDeleteCard;
    this.imageButtonDeleteCard2 = imageButtonDeleteCard2;
    this.imageButtonDeleteCash = imageButtonDeleteCash;
    this.imageButtonDeleteEmail = imageButtonDeleteEmail;
    this.imageButtonDeleteOTHER = imageButtonDeleteOTHER;
    this.imageButtonDeleteROOMLOAN = imageButtonDeleteROOMLOAN;
    this.imageButtonDeleteTRANSFER = imageButtonDeleteTRANSFER;
    this.imageButtonDeleteTickets = imageButtonDeleteTickets;
    this.imageButtonDeleteVouchers = imageButtonDeleteVouchers;
    this.imageview7pay = imageview7pay;
    this.imageviewBesteron = imageviewBesteron;
    this.imageviewDisabled = imageviewDisabled;
    this.imageviewMissing = imageviewMissing;
    this.imageviewNexo = imageviewNexo;
    this.imageviewRenbeza = imageviewRenbeza;
    this.imageviewSumup = imageviewSumup;
    this.imageviewWifi = imageviewWifi;
    this.layoutCard = layoutCard;
    this.layoutCard2 = layoutCard2;
    this.layoutEmail = layoutEmail;
    this.layoutOTHER = layoutOTHER;
    this.layoutROOMLOAN = layoutROOMLOAN;
    this.layoutShopIds = layoutShopIds;
    this.layoutTRANSFER = layoutTRANSFER;
    this.layoutTicket = layoutTicket;
    this.layoutVoucher = layoutVoucher;
    this.spinnerShopIds = spinnerShopIds;
    this.textViewReturn = textViewReturn;
    this.textViewSum = textViewSum;
  }

  /**
   * Returns the same ScrollView that was passed to bind on every call. With the one-argument
   * inflate it has no parent until the caller attaches it somewhere.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so LayoutInflater applies none of the root's layout_ attributes and
   * the root gets no LayoutParams from the XML. The caller must attach the root itself.
   */
  @NonNull
  public static DialogPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null whenever attachToParent is true, because addView is then called on it.
   * When attachToParent is false, parent may be null and only serves to supply layout params
   * during inflation.
   */
  @NonNull
  public static DialogPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater, even when attaching. When LayoutInflater.inflate
    // attaches, it returns the parent rather than the inflated view, so adding the view by hand
    // keeps root pointing at the ScrollView that bind expects.
    View root = inflater.inflate(R.layout.dialog_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind receives the inflated root whether or not it was attached. Its lookups search only
    // below that root, so other children of parent cannot satisfy them.
    return bind(root);
  }

  /**
   * Accepts any view whose tree contains the ids, not just one from inflate. The root must be a
   * ViewGroup for any child lookup to succeed, so a plain View fails at the first lookup and the
   * error names button_card.
   */
  @NonNull
  public static DialogPaymentBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so that a missing view can be reported by name.
    int id;
    // Labeled block: each failed lookup breaks out to the code after it with id still set to the
    // id just tried. So only the first missing view in this order is reported, even if several are
    // absent.
    missingId: {
      id = R.id.button_card;
      // The declared type on the left fixes the generic result type. A view of an unrelated class
      // under this id throws ClassCastException here instead of breaking out to the missing-view
      // report.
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

      id = R.id.button_OTHER;
      Button buttonOTHER = ViewBindings.findChildViewById(rootView, id);
      if (buttonOTHER == null) {
        break missingId;
      }

      id = R.id.button_pay;
      Button buttonPay = ViewBindings.findChildViewById(rootView, id);
      if (buttonPay == null) {
        break missingId;
      }

      id = R.id.button_picking;
      Button buttonPicking = ViewBindings.findChildViewById(rootView, id);
      if (buttonPicking == null) {
        break missingId;
      }

      id = R.id.button_ROOMLOAN;
      Button buttonROOMLOAN = ViewBindings.findChildViewById(rootView, id);
      if (buttonROOMLOAN == null) {
        break missingId;
      }

      id = R.id.button_TRANSFER;
      Button buttonTRANSFER = ViewBindings.findChildViewById(rootView, id);
      if (buttonTRANSFER == null) {
        break missingId;
      }

      id = R.id.button_tickets;
      Button buttonTickets = ViewBindings.findChildViewById(rootView, id);
      if (buttonTickets == null) {
        break missingId;
      }

      id = R.id.button_vouchers;
      Button buttonVouchers = ViewBindings.findChildViewById(rootView, id);
      if (buttonVouchers == null) {
        break missingId;
      }

      // Lookups continue in the same declaration order as the fields, so that order decides which
      // id is reported when more than one is missing.
      id = R.id.checkbox_additional_currency;
      CheckBox checkboxAdditionalCurrency = ViewBindings.findChildViewById(rootView, id);
      if (checkboxAdditionalCurrency == null) {
        break missingId;
      }

      id = R.id.checkbox_takeaway;
      CheckBox checkboxTakeaway = ViewBindings.findChildViewById(rootView, id);
      if (checkboxTakeaway == null) {
        break missingId;
      }

      id = R.id.editText_email;
      EditText editTextEmail = ViewBindings.findChildViewById(rootView, id);
      if (editTextEmail == null) {
        break missingId;
      }

      id = R.id.editText_receivedCard;
      EditText editTextReceivedCard = ViewBindings.findChildViewById(rootView, id);
      if (editTextReceivedCard == null) {
        break missingId;
      }

      id = R.id.editText_receivedCard2;
      EditText editTextReceivedCard2 = ViewBindings.findChildViewById(rootView, id);
      if (editTextReceivedCard2 == null) {
        break missingId;
      }

      id = R.id.editText_receivedCash;
      EditText editTextReceivedCash = ViewBindings.findChildViewById(rootView, id);
      if (editTextReceivedCash == null) {
        break missingId;
      }

      id = R.id.editText_receivedOTHER;
      EditText editTextReceivedOTHER = ViewBindings.findChildViewById(rootView, id);
      if (editTextReceivedOTHER == null) {
        break missingId;
      }

      id = R.id.editText_receivedROOMLOAN;
      EditText editTextReceivedROOMLOAN = ViewBindings.findChildViewById(rootView, id);
      if (editTextReceivedROOMLOAN == null) {
        break missingId;
      }

      id = R.id.editText_receivedTRANSFER;
      EditText editTextReceivedTRANSFER = ViewBindings.findChildViewById(rootView, id);
      if (editTextReceivedTRANSFER == null) {
        break missingId;
      }

      id = R.id.editText_receivedTickets;
      EditText editTextReceivedTickets = ViewBindings.findChildViewById(rootView, id);
      if (editTextReceivedTickets == null) {
        break missingId;
      }

      id = R.id.editText_receivedVouchers;
      EditText editTextReceivedVouchers = ViewBindings.findChildViewById(rootView, id);
      if (editTextReceivedVouchers == null) {
        break missingId;
      }

      id = R.id.imageButton_deleteCard;
      ImageButton imageButtonDeleteCard = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonDeleteCard == null) {
        break missingId;
      }

      id = R.id.imageButton_deleteCard2;
      ImageButton imageButtonDeleteCard2 = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonDeleteCard2 == null) {
        break missingId;
      }

      id = R.id.imageButton_deleteCash;
      ImageButton imageButtonDeleteCash = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonDeleteCash == null) {
        break missingId;
      }

      id = R.id.imageButton_deleteEmail;
      ImageButton imageButtonDeleteEmail = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonDeleteEmail == null) {
        break missingId;
      }

      id = R.id.imageButton_deleteOTHER;
      ImageButton imageButtonDeleteOTHER = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonDeleteOTHER == null) {
        break missingId;
      }

      id = R.id.imageButton_deleteROOMLOAN;
      ImageButton imageButtonDeleteROOMLOAN = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonDeleteROOMLOAN == null) {
        break missingId;
      }

      id = R.id.imageButton_deleteTRANSFER;
      ImageButton imageButtonDeleteTRANSFER = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonDeleteTRANSFER == null) {
        break missingId;
      }

      id = R.id.imageButton_deleteTickets;
      ImageButton imageButtonDeleteTickets = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonDeleteTickets == null) {
        break missingId;
      }

      id = R.id.imageButton_deleteVouchers;
      ImageButton imageButtonDeleteVouchers = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonDeleteVouchers == null) {
        break missingId;
      }

      id = R.id.imageview_7pay;
      ImageView imageview7pay = ViewBindings.findChildViewById(rootView, id);
      if (imageview7pay == null) {
        break missingId;
      }

      id = R.id.imageview_besteron;
      ImageView imageviewBesteron = ViewBindings.findChildViewById(rootView, id);
      if (imageviewBesteron == null) {
        break missingId;
      }

      id = R.id.imageview_disabled;
      ImageView imageviewDisabled = ViewBindings.findChildViewById(rootView, id);
      if (imageviewDisabled == null) {
        break missingId;
      }

      id = R.id.imageview_missing;
      ImageView imageviewMissing = ViewBindings.findChildViewById(rootView, id);
      if (imageviewMissing == null) {
        break missingId;
      }

      id = R.id.imageview_nexo;
      ImageView imageviewNexo = ViewBindings.findChildViewById(rootView, id);
      if (imageviewNexo == null) {
        break missingId;
      }

      id = R.id.imageview_renbeza;
      ImageView imageviewRenbeza = ViewBindings.findChildViewById(rootView, id);
      if (imageviewRenbeza == null) {
        break missingId;
      }

      id = R.id.imageview_sumup;
      ImageView imageviewSumup = ViewBindings.findChildViewById(rootView, id);
      if (imageviewSumup == null) {
        break missingId;
      }

      id = R.id.imageview_wifi;
      ImageView imageviewWifi = ViewBindings.findChildViewById(rootView, id);
      if (imageviewWifi == null) {
        break missingId;
      }

      id = R.id.layout_card;
      FrameLayout layoutCard = ViewBindings.findChildViewById(rootView, id);
      if (layoutCard == null) {
        break missingId;
      }

      id = R.id.layout_card2;
      LinearLayout layoutCard2 = ViewBindings.findChildViewById(rootView, id);
      if (layoutCard2 == null) {
        break missingId;
      }

      id = R.id.layout_email;
      LinearLayout layoutEmail = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmail == null) {
        break missingId;
      }

      id = R.id.layout_OTHER;
      LinearLayout layoutOTHER = ViewBindings.findChildViewById(rootView, id);
      if (layoutOTHER == null) {
        break missingId;
      }

      id = R.id.layout_ROOMLOAN;
      LinearLayout layoutROOMLOAN = ViewBindings.findChildViewById(rootView, id);
      if (layoutROOMLOAN == null) {
        break missingId;
      }

      id = R.id.layout_shopIds;
      LinearLayout layoutShopIds = ViewBindings.findChildViewById(rootView, id);
      if (layoutShopIds == null) {
        break missingId;
      }

      id = R.id.layout_TRANSFER;
      LinearLayout layoutTRANSFER = ViewBindings.findChildViewById(rootView, id);
      if (layoutTRANSFER == null) {
        break missingId;
      }

      id = R.id.layout_ticket;
      LinearLayout layoutTicket = ViewBindings.findChildViewById(rootView, id);
      if (layoutTicket == null) {
        break missingId;
      }

      id = R.id.layout_voucher;
      LinearLayout layoutVoucher = ViewBindings.findChildViewById(rootView, id);
      if (layoutVoucher == null) {
        break missingId;
      }

      id = R.id.spinner_shopIds;
      Spinner spinnerShopIds = ViewBindings.findChildViewById(rootView, id);
      if (spinnerShopIds == null) {
        break missingId;
      }

      id = R.id.textView_return;
      TextView textViewReturn = ViewBindings.findChildViewById(rootView, id);
      if (textViewReturn == null) {
        break missingId;
      }

      // Last lookup; reaching the return below means all fifty views were found.
      id = R.id.textView_sum;
      TextView textViewSum = ViewBindings.findChildViewById(rootView, id);
      if (textViewSum == null) {
        break missingId;
      }

      // The ScrollView cast happens only here, after every lookup has succeeded. So a root of the
      // wrong type that also lacks a child reports the missing id, not a ClassCastException.
      return new DialogPaymentBinding((ScrollView) rootView, buttonCard, buttonCard2, buttonCash,
          buttonOTHER, buttonPay, buttonPicking, buttonROOMLOAN, buttonTRANSFER, buttonTickets,
          buttonVouchers, checkboxAdditionalCurrency, checkboxTakeaway, editTextEmail,
          editTextReceivedCard, editTextReceivedCard2, editTextReceivedCash, editTextReceivedOTHER,
          editTextReceivedROOMLOAN, editTextReceivedTRANSFER, editTextReceivedTickets,
          editTextReceivedVouchers, imageButtonDeleteCard, imageButtonDeleteCard2,
          imageButtonDeleteCash, imageButtonDeleteEmail, imageButtonDeleteOTHER,
          imageButtonDeleteROOMLOAN, imageButtonDeleteTRANSFER, imageButtonDeleteTickets,
          imageButtonDeleteVouchers, imageview7pay, imageviewBesteron, imageviewDisabled,
          imageviewMissing, imageviewNexo, imageviewRenbeza, imageviewSumup, imageviewWifi,
          layoutCard, layoutCard2, layoutEmail, layoutOTHER, layoutROOMLOAN, layoutShopIds,
          layoutTRANSFER, layoutTicket, layoutVoucher, spinnerShopIds, textViewReturn, textViewSum);
    }
    // Reached only by a break. Example: if every view up to button_pay is present but button_pay
    // is absent, id equals R.id.button_pay. getResourceName then returns the package:type/entry
    // form, so the message ends in cz.calnora.eet.babisjevul:id/button_pay.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means no binding with a null field is ever returned. Callers of either inflate
    // overload get the same exception, since both end in bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
