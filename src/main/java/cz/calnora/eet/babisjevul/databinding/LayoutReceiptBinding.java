/*
 * Gives typed access to the views of the layout_receipt layout: eight buttons, a LinearLayout
 * named linearLayoutButtons, a ScrollView and a TextView, under a LinearLayout root. A caller
 * inflates the layout, or calls bind on an already inflated root. bind looks up all eleven
 * children by id in a fixed order. It returns a binding only when every one is found, and
 * otherwise throws a NullPointerException that names the first missing id. Every reference is
 * final, so a binding always points at the same views.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

/**
 * Instances come only from bind, through the private constructor, and only after all eleven
 * lookups have succeeded.
 */
public final class LayoutReceiptBinding implements ViewBinding {
  /**
   * Private; getRoot returns it typed as LinearLayout, so the receipt view can be placed without a
   * cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonClose;

  @NonNull
  public final Button buttonPrint;

  @NonNull
  public final Button buttonResend;

  @NonNull
  public final Button buttonSave;

  @NonNull
  public final Button buttonSendPLU;

  @NonNull
  public final Button buttonSharePdf;

  @NonNull
  public final Button buttonShareTxt;

  @NonNull
  public final Button buttonStorno;

  /**
   * Typed as LinearLayout, so in bind a view with this id of any other type fails the assignment
   * with ClassCastException instead of the missing-view error.
   */
  @NonNull
  public final LinearLayout linearLayoutButtons;

  @NonNull
  public final ScrollView scrollViewItems;

  @NonNull
  public final TextView textViewReceipt;

  private LayoutReceiptBinding(@NonNull LinearLayout rootView, @NonNull Button buttonClose,
      @NonNull Button buttonPrint, @NonNull Button buttonResend, @NonNull Button buttonSave,
      @NonNull Button buttonSendPLU, @NonNull Button buttonSharePdf, @NonNull Button buttonShareTxt,
      @NonNull Button buttonStorno, @NonNull LinearLayout linearLayoutButtons,
      @NonNull ScrollView scrollViewItems, @NonNull TextView textViewReceipt) {
    this.rootView = rootView;
    this.buttonClose = buttonClose;
    this.buttonPrint = buttonPrint;
    this.buttonResend = buttonResend;
    this.buttonSave = buttonSave;
    this.buttonSendPLU = buttonSendPLU;
    this.buttonSharePdf = buttonSharePdf;
    this.buttonShareTxt = buttonShareTxt;
    this.buttonStorno = buttonStorno;
    this.linearLayoutButtons = linearLayoutButtons;
    this.scrollViewItems = scrollViewItems;
    this.textViewReceipt = textViewReceipt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Without a parent, the root's layout attributes get no container to build params from, and the
   * view is returned detached.
   */
  @NonNull
  public static LayoutReceiptBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, since addView is called on it.
   */
  @NonNull
  public static LayoutReceiptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the inflater returns the receipt root and not the parent; bind must
    // search that root for the child ids.
    View root = inflater.inflate(R.layout.layout_receipt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutReceiptBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The order of the lookups below fixes which id is reported: if button_save and
      // textView_receipt are both missing, id still holds button_save when the block is left.
      id = R.id.button_close;
      Button buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      id = R.id.button_print;
      Button buttonPrint = ViewBindings.findChildViewById(rootView, id);
      if (buttonPrint == null) {
        break missingId;
      }

      id = R.id.button_resend;
      Button buttonResend = ViewBindings.findChildViewById(rootView, id);
      if (buttonResend == null) {
        break missingId;
      }

      id = R.id.button_save;
      Button buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.button_sendPLU;
      Button buttonSendPLU = ViewBindings.findChildViewById(rootView, id);
      if (buttonSendPLU == null) {
        break missingId;
      }

      id = R.id.button_sharePdf;
      Button buttonSharePdf = ViewBindings.findChildViewById(rootView, id);
      if (buttonSharePdf == null) {
        break missingId;
      }

      id = R.id.button_shareTxt;
      Button buttonShareTxt = ViewBindings.findChildViewById(rootView, id);
      if (buttonShareTxt == null) {
        break missingId;
      }

      id = R.id.button_storno;
      Button buttonStorno = ViewBindings.findChildViewById(rootView, id);
      if (buttonStorno == null) {
        break missingId;
      }

      // The two container lookups follow the eight buttons, so a missing button is reported before
      // a missing container.
      id = R.id.linearLayout_buttons;
      LinearLayout linearLayoutButtons = ViewBindings.findChildViewById(rootView, id);
      if (linearLayoutButtons == null) {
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

      // The root must itself be a LinearLayout; another type fails this cast with
      // ClassCastException after all children were found.
      return new LayoutReceiptBinding((LinearLayout) rootView, buttonClose, buttonPrint,
          buttonResend, buttonSave, buttonSendPLU, buttonSharePdf, buttonShareTxt, buttonStorno,
          linearLayoutButtons, scrollViewItems, textViewReceipt);
    }
    // Reached only through a break, so id holds the failed lookup; the message carries its
    // resource name, for example one ending in id/button_storno.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
