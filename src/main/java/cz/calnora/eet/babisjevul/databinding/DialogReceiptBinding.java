/*
 * Inflates the dialog_receipt layout and exposes its nine buttons and its ViewPager as final
 * fields, so callers can reach each view without looking it up again. Both inflate overloads end
 * in bind. bind finds every view by id under the root, and it only calls the private constructor
 * once all ten are found. So a returned binding never holds a null view. The binding keeps no
 * other state, and getRoot returns the same root view it was built from.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import cz.calnora.eet.babisjevul.R;

public final class DialogReceiptBinding implements ViewBinding {
  /**
   * Kept private and typed as LinearLayout, so getRoot can return that narrower type instead of a
   * plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonBackoffice;

  @NonNull
  public final Button buttonPrint;

  @NonNull
  public final Button buttonRepair;

  @NonNull
  public final Button buttonResend;

  @NonNull
  public final Button buttonSam4s;

  @NonNull
  public final Button buttonSave;

  @NonNull
  public final Button buttonSharePdf;

  @NonNull
  public final Button buttonShareTxt;

  @NonNull
  public final Button buttonStorno;

  @NonNull
  public final ViewPager viewPagerReceipts;

  private DialogReceiptBinding(@NonNull LinearLayout rootView, @NonNull Button buttonBackoffice,
      @NonNull Button buttonPrint, @NonNull Button buttonRepair, @NonNull Button buttonResend,
      @NonNull Button buttonSam4s, @NonNull Button buttonSave, @NonNull Button buttonSharePdf,
      @NonNull Button buttonShareTxt, @NonNull Button buttonStorno,
      @NonNull ViewPager viewPagerReceipts) {
    this.rootView = rootView;
    this.buttonBackoffice = buttonBackoffice;
    this.buttonPrint = buttonPrint;
    this.buttonRepair = buttonRepair;
    this.buttonResend = buttonResend;
    this.buttonSam4s = buttonSam4s;
    this.buttonSave = buttonSave;
    this.buttonSharePdf = buttonSharePdf;
    this.buttonShareTxt = buttonShareTxt;
    this.buttonStorno = buttonStorno;
    this.viewPagerReceipts = viewPagerReceipts;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogReceiptBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogReceiptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always passed false here, so it uses parent only to build layout params.
    // Attaching is left to the next step, which needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.dialog_receipt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogReceiptBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error message.
    int id;
    // id is reassigned before each lookup, so after a break it still holds the id of the first
    // view not found. The lookup order therefore decides which id is reported when several views
    // are missing.
    missingId: {
      id = R.id.button_backoffice;
      Button buttonBackoffice = ViewBindings.findChildViewById(rootView, id);
      if (buttonBackoffice == null) {
        break missingId;
      }

      id = R.id.button_print;
      Button buttonPrint = ViewBindings.findChildViewById(rootView, id);
      if (buttonPrint == null) {
        break missingId;
      }

      id = R.id.button_repair;
      Button buttonRepair = ViewBindings.findChildViewById(rootView, id);
      if (buttonRepair == null) {
        break missingId;
      }

      id = R.id.button_resend;
      Button buttonResend = ViewBindings.findChildViewById(rootView, id);
      if (buttonResend == null) {
        break missingId;
      }

      id = R.id.button_sam4s;
      Button buttonSam4s = ViewBindings.findChildViewById(rootView, id);
      if (buttonSam4s == null) {
        break missingId;
      }

      id = R.id.button_save;
      Button buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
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

      id = R.id.viewPager_receipts;
      ViewPager viewPagerReceipts = ViewBindings.findChildViewById(rootView, id);
      if (viewPagerReceipts == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout. Any other root type throws
      // ClassCastException here, even after all lookups succeeded.
      return new DialogReceiptBinding((LinearLayout) rootView, buttonBackoffice, buttonPrint,
          buttonRepair, buttonResend, buttonSam4s, buttonSave, buttonSharePdf, buttonShareTxt,
          buttonStorno, viewPagerReceipts);
    }
    // getResourceName turns the numeric id into its package:type/name form so the message names
    // the view. For example, the name ends in id/button_print when only that button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
