/*
 * Gathers the fifteen buttons of the activity_chdu layout into final fields of one object whose
 * root is a ScrollView. Either inflate overload creates the tree and passes its root to bind. bind
 * looks up each button id in the order written and, at the first id that resolves to no view,
 * throws NullPointerException carrying that id's resource name. Only after all fifteen are found
 * is the root cast to ScrollView and the private constructor called, so a returned binding never
 * holds a null button. Because the constructor takes fifteen parameters of the same type, adding
 * or removing a button means keeping the field, parameter, assignment and argument orders aligned.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class ActivityChduBinding implements ViewBinding {
  /**
   * The root is a ScrollView, not a LinearLayout as in most of the other layouts here, so getRoot
   * and the cast in bind use that type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button buttonExport11;

  @NonNull
  public final Button buttonExportAll;

  @NonNull
  public final Button buttonExportBin;

  @NonNull
  public final Button buttonExportNotSent;

  @NonNull
  public final Button buttonExportPrn;

  @NonNull
  public final Button buttonExportSentAndReceived;

  @NonNull
  public final Button buttonFindAI;

  @NonNull
  public final Button buttonFindAiAndLastReceipt;

  @NonNull
  public final Button buttonFindLastReceipt;

  @NonNull
  public final Button buttonFindNotSentReceipts;

  @NonNull
  public final Button buttonInfo;

  @NonNull
  public final Button buttonPrintNotSent;

  @NonNull
  public final Button buttonPrintNotSent11;

  @NonNull
  public final Button buttonSynchronize;

  @NonNull
  public final Button buttonTestWrite;

  /**
   * Every parameter after rootView is a Button, so the compiler cannot catch two swapped
   * arguments. bind passes them in the same order in which the fields are declared.
   */
  private ActivityChduBinding(@NonNull ScrollView rootView, @NonNull Button buttonExport11,
      @NonNull Button buttonExportAll, @NonNull Button buttonExportBin,
      @NonNull Button buttonExportNotSent, @NonNull Button buttonExportPrn,
      @NonNull Button buttonExportSentAndReceived, @NonNull Button buttonFindAI,
      @NonNull Button buttonFindAiAndLastReceipt, @NonNull Button buttonFindLastReceipt,
      @NonNull Button buttonFindNotSentReceipts, @NonNull Button buttonInfo,
      @NonNull Button buttonPrintNotSent, @NonNull Button buttonPrintNotSent11,
      @NonNull Button buttonSynchronize, @NonNull Button buttonTestWrite) {
    this.rootView = rootView;
    this.buttonExport11 = buttonExport11;
    this.buttonExportAll = buttonExportAll;
    this.buttonExportBin = buttonExportBin;
    this.buttonExportNotSent = buttonExportNotSent;
    this.buttonExportPrn = buttonExportPrn;
    this.buttonExportSentAndReceived = buttonExportSentAndReceived;
    this.buttonFindAI = buttonFindAI;
    this.buttonFindAiAndLastReceipt = buttonFindAiAndLastReceipt;
    this.buttonFindLastReceipt = buttonFindLastReceipt;
    this.buttonFindNotSentReceipts = buttonFindNotSentReceipts;
    this.buttonInfo = buttonInfo;
    this.buttonPrintNotSent = buttonPrintNotSent;
    this.buttonPrintNotSent11 = buttonPrintNotSent11;
    this.buttonSynchronize = buttonSynchronize;
    this.buttonTestWrite = buttonTestWrite;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChduBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is inflated without parent layout params and
    // stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChduBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate returning the layout's root. Attaching below, when requested,
    // still leaves bind working on that root and not on the parent.
    View root = inflater.inflate(R.layout.activity_chdu, parent, false);
    // parent must be non-null when this is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChduBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      // Lookups run in declaration order, so the first absent id is the one reported and the ids
      // after it are not checked.
      id = R.id.button_export11;
      Button buttonExport11 = ViewBindings.findChildViewById(rootView, id);
      if (buttonExport11 == null) {
        break missingId;
      }

      id = R.id.button_exportAll;
      Button buttonExportAll = ViewBindings.findChildViewById(rootView, id);
      if (buttonExportAll == null) {
        break missingId;
      }

      id = R.id.button_exportBin;
      Button buttonExportBin = ViewBindings.findChildViewById(rootView, id);
      if (buttonExportBin == null) {
        break missingId;
      }

      id = R.id.button_exportNotSent;
      Button buttonExportNotSent = ViewBindings.findChildViewById(rootView, id);
      if (buttonExportNotSent == null) {
        break missingId;
      }

      id = R.id.button_exportPrn;
      Button buttonExportPrn = ViewBindings.findChildViewById(rootView, id);
      if (buttonExportPrn == null) {
        break missingId;
      }

      id = R.id.button_exportSentAndReceived;
      Button buttonExportSentAndReceived = ViewBindings.findChildViewById(rootView, id);
      if (buttonExportSentAndReceived == null) {
        break missingId;
      }

      id = R.id.button_findAI;
      // The id is spelled button_findAI with a capital AI, while the next one is
      // button_findAiAndLastReceipt; each must match the layout's spelling exactly.
      Button buttonFindAI = ViewBindings.findChildViewById(rootView, id);
      if (buttonFindAI == null) {
        break missingId;
      }

      id = R.id.button_findAiAndLastReceipt;
      Button buttonFindAiAndLastReceipt = ViewBindings.findChildViewById(rootView, id);
      if (buttonFindAiAndLastReceipt == null) {
        break missingId;
      }

      id = R.id.button_findLastReceipt;
      Button buttonFindLastReceipt = ViewBindings.findChildViewById(rootView, id);
      if (buttonFindLastReceipt == null) {
        break missingId;
      }

      id = R.id.button_findNotSentReceipts;
      Button buttonFindNotSentReceipts = ViewBindings.findChildViewById(rootView, id);
      if (buttonFindNotSentReceipts == null) {
        break missingId;
      }

      id = R.id.button_info;
      Button buttonInfo = ViewBindings.findChildViewById(rootView, id);
      if (buttonInfo == null) {
        break missingId;
      }

      id = R.id.button_printNotSent;
      Button buttonPrintNotSent = ViewBindings.findChildViewById(rootView, id);
      if (buttonPrintNotSent == null) {
        break missingId;
      }

      id = R.id.button_printNotSent11;
      Button buttonPrintNotSent11 = ViewBindings.findChildViewById(rootView, id);
      if (buttonPrintNotSent11 == null) {
        break missingId;
      }

      id = R.id.button_synchronize;
      Button buttonSynchronize = ViewBindings.findChildViewById(rootView, id);
      if (buttonSynchronize == null) {
        break missingId;
      }

      id = R.id.button_testWrite;
      Button buttonTestWrite = ViewBindings.findChildViewById(rootView, id);
      if (buttonTestWrite == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameter order, which follows the field
      // declarations.
      return new ActivityChduBinding((ScrollView) rootView, buttonExport11, buttonExportAll,
          buttonExportBin, buttonExportNotSent, buttonExportPrn, buttonExportSentAndReceived,
          buttonFindAI, buttonFindAiAndLastReceipt, buttonFindLastReceipt,
          buttonFindNotSentReceipts, buttonInfo, buttonPrintNotSent, buttonPrintNotSent11,
          buttonSynchronize, buttonTestWrite);
    }
    // Example: if button_info were absent, ten lookups succeed first and id is left as
    // R.id.button_info. The message names that resource, and the four buttons after it are never
    // searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
