/*
 * Binds the views of the special-receipt edit dialog to typed fields, so callers can reach them
 * without repeated lookups. A caller gets an instance in one of two ways: from inflate, which
 * builds the layout and passes its root to bind, or from bind directly on a root view that is
 * already inflated. bind looks up each of the twenty-five required children by id in a fixed
 * order. If one is absent, it stops and throws with that id's resource name; otherwise it calls
 * the private constructor. Every field is final and set once, so the binding reflects the view
 * tree as it was at bind time.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class DialogEditEkasaSpecialReceiptBinding implements ViewBinding {
  /**
   * Layout root returned by getRoot. bind casts the view it receives to ScrollView, so a root of
   * any other type fails with ClassCastException before this field is set.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The twelve EditText fields below are the dialog's text inputs. Each is non-null because bind
   * refuses to build the binding unless its id was found.
   */
  @NonNull
  public final EditText editTextAmount;

  @NonNull
  public final EditText editTextAxisX;

  @NonNull
  public final EditText editTextAxisY;

  @NonNull
  public final EditText editTextComment;

  @NonNull
  public final EditText editTextCustomerId;

  @NonNull
  public final EditText editTextInvoiceNumber;

  @NonNull
  public final EditText editTextIssueDate;

  @NonNull
  public final EditText editTextIssueTime;

  @NonNull
  public final EditText editTextLocationOther;

  @NonNull
  public final EditText editTextMunicipality;

  @NonNull
  public final EditText editTextParagonNumber;

  @NonNull
  public final EditText editTextStreetName;

  /**
   * Five LinearLayout containers from the layout, exposed as their own type. bind requires each of
   * them to exist, just as it does the inputs.
   */
  @NonNull
  public final LinearLayout linearLayoutAmount;

  @NonNull
  public final LinearLayout linearLayoutCustomerId;

  @NonNull
  public final LinearLayout linearLayoutInvoiceNumber;

  @NonNull
  public final LinearLayout linearLayoutLocation;

  @NonNull
  public final LinearLayout linearLayoutParagonNumber;

  /**
   * Seven radio buttons are exposed one by one and no RadioGroup is bound here, so finding the
   * checked choice means asking each button for its own state.
   */
  @NonNull
  public final RadioButton radioButtonAddress;

  @NonNull
  public final RadioButton radioButtonDic;

  @NonNull
  public final RadioButton radioButtonGps;

  @NonNull
  public final RadioButton radioButtonIcDph;

  @NonNull
  public final RadioButton radioButtonIco;

  @NonNull
  public final RadioButton radioButtonIne;

  @NonNull
  public final RadioButton radioButtonOther;

  /**
   * A plain TextView, not an input, which bind requires just as strictly as the edit fields.
   */
  @NonNull
  public final TextView textViewComment;

  /**
   * Private, so instances come only from bind, which has already ruled out a null for every
   * argument; the constructor only stores the references.
   */
  private DialogEditEkasaSpecialReceiptBinding(@NonNull ScrollView rootView,
      @NonNull EditText editTextAmount, @NonNull EditText editTextAxisX,
      @NonNull EditText editTextAxisY, @NonNull EditText editTextComment,
      @NonNull EditText editTextCustomerId, @NonNull EditText editTextInvoiceNumber,
      @NonNull EditText editTextIssueDate, @NonNull EditText editTextIssueTime,
      @NonNull EditText editTextLocationOther, @NonNull EditText editTextMunicipality,
      @NonNull EditText editTextParagonNumber, @NonNull EditText editTextStreetName,
      @NonNull LinearLayout linearLayoutAmount, @NonNull LinearLayout linearLayoutCustomerId,
      @NonNull LinearLayout linearLayoutInvoiceNumber, @NonNull LinearLayout linearLayoutLocation,
      @NonNull LinearLayout linearLayoutParagonNumber, @NonNull RadioButton radioButtonAddress,
      @NonNull RadioButton radioButtonDic, @NonNull RadioButton radioButtonGps,
      @NonNull RadioButton radioButtonIcDph, @NonNull RadioButton radioButtonIco,
      @NonNull RadioButton radioButtonIne, @NonNull RadioButton radioButtonOther,
      @NonNull TextView textViewComment) {
    this.rootView = rootView;
    this.editTextAmount = editTextAmount;
    this.editTextAxisX = editTextAxisX;
    this.editTextAxisY = editTextAxisY;
    this.editTextComment = editTextComment;
    this.editTextCustomerId = editTextCustomerId;
    this.editTextInvoiceNumber = editTextInvoiceNumber;
    this.editTextIssueDate = editTextIssueDate;
    this.editTextIssueTime = editTextIssueTime;
    this.editTextLocationOther = editTextLocationOther;
    this.editTextMunicipality = editTextMunicipality;
    this.editTextParagonNumber = editTextParagonNumber;
    this.editTextStreetName = editTextStreetName;
    this.linearLayoutAmount = linearLayoutAmount;
    this.linearLayoutCustomerId = linearLayoutCustomerId;
    this.linearLayoutInvoiceNumber = linearLayoutInvoiceNumber;
    this.linearLayoutLocation = linearLayoutLocation;
    this.linearLayoutParagonNumber = linearLayoutParagonNumber;
    this.radioButtonAddress = radioButtonAddress;
    this.radioButtonDic = radioButtonDic;
    this.radioButtonGps = radioButtonGps;
    this.radioButtonIcDph = radioButtonIcDph;
    this.radioButtonIco = radioButtonIco;
    this.radioButtonIne = radioButtonIne;
    this.radioButtonOther = radioButtonOther;
    this.textViewComment = textViewComment;
  }

  /**
   * Returns the ScrollView that bind received, typed more narrowly than ViewBinding's View, so
   * callers need no cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent and no attaching, so the root's layout parameters are not built for
   * any container.
   */
  @NonNull
  public static DialogEditEkasaSpecialReceiptBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates and binds in one step. Passing attachToParent true with a null parent throws
   * NullPointerException at parent.addView.
   */
  @NonNull
  public static DialogEditEkasaSpecialReceiptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout parameters suited to it, but attach is
    // forced to false. Attaching is done by hand below, so the view handed to bind is always the
    // layout's own root and not the parent, which inflating with attach set to true would return.
    View root = inflater.inflate(R.layout.dialog_edit_ekasa_special_receipt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind always gets the layout root, whether or not it was attached.
    return bind(root);
  }

  /**
   * Builds a binding from an existing root. Throws NullPointerException naming the first missing
   * view, or ClassCastException if rootView is not a ScrollView.
   */
  @NonNull
  public static DialogEditEkasaSpecialReceiptBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id in the shared variable before searching, so when a check breaks
    // out of this labeled block, id names the view that was missing. Example: if editText_amount
    // and editText_axisX are found but editText_axisY is not, the break leaves id at
    // R.id.editText_axisY, and later lookups never run. Only the first absent view is reported,
    // even when several are missing.
    missingId: {
      id = R.id.editText_amount;
      EditText editTextAmount = ViewBindings.findChildViewById(rootView, id);
      if (editTextAmount == null) {
        break missingId;
      }

      id = R.id.editText_axisX;
      EditText editTextAxisX = ViewBindings.findChildViewById(rootView, id);
      if (editTextAxisX == null) {
        break missingId;
      }

      id = R.id.editText_axisY;
      EditText editTextAxisY = ViewBindings.findChildViewById(rootView, id);
      if (editTextAxisY == null) {
        break missingId;
      }

      id = R.id.editText_comment;
      EditText editTextComment = ViewBindings.findChildViewById(rootView, id);
      if (editTextComment == null) {
        break missingId;
      }

      id = R.id.editText_customerId;
      EditText editTextCustomerId = ViewBindings.findChildViewById(rootView, id);
      if (editTextCustomerId == null) {
        break missingId;
      }

      id = R.id.editText_invoiceNumber;
      EditText editTextInvoiceNumber = ViewBindings.findChildViewById(rootView, id);
      if (editTextInvoiceNumber == null) {
        break missingId;
      }

      id = R.id.editText_issueDate;
      EditText editTextIssueDate = ViewBindings.findChildViewById(rootView, id);
      if (editTextIssueDate == null) {
        break missingId;
      }

      id = R.id.editText_issueTime;
      EditText editTextIssueTime = ViewBindings.findChildViewById(rootView, id);
      if (editTextIssueTime == null) {
        break missingId;
      }

      id = R.id.editText_locationOther;
      EditText editTextLocationOther = ViewBindings.findChildViewById(rootView, id);
      if (editTextLocationOther == null) {
        break missingId;
      }

      id = R.id.editText_municipality;
      EditText editTextMunicipality = ViewBindings.findChildViewById(rootView, id);
      if (editTextMunicipality == null) {
        break missingId;
      }

      id = R.id.editText_paragonNumber;
      EditText editTextParagonNumber = ViewBindings.findChildViewById(rootView, id);
      if (editTextParagonNumber == null) {
        break missingId;
      }

      id = R.id.editText_streetName;
      EditText editTextStreetName = ViewBindings.findChildViewById(rootView, id);
      if (editTextStreetName == null) {
        break missingId;
      }

      id = R.id.linearLayout_amount;
      LinearLayout linearLayoutAmount = ViewBindings.findChildViewById(rootView, id);
      if (linearLayoutAmount == null) {
        break missingId;
      }

      id = R.id.linearLayout_customerId;
      LinearLayout linearLayoutCustomerId = ViewBindings.findChildViewById(rootView, id);
      if (linearLayoutCustomerId == null) {
        break missingId;
      }

      id = R.id.linearLayout_invoiceNumber;
      LinearLayout linearLayoutInvoiceNumber = ViewBindings.findChildViewById(rootView, id);
      if (linearLayoutInvoiceNumber == null) {
        break missingId;
      }

      id = R.id.linearLayout_location;
      LinearLayout linearLayoutLocation = ViewBindings.findChildViewById(rootView, id);
      if (linearLayoutLocation == null) {
        break missingId;
      }

      id = R.id.linearLayout_paragonNumber;
      LinearLayout linearLayoutParagonNumber = ViewBindings.findChildViewById(rootView, id);
      if (linearLayoutParagonNumber == null) {
        break missingId;
      }

      id = R.id.radioButton_address;
      RadioButton radioButtonAddress = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonAddress == null) {
        break missingId;
      }

      id = R.id.radioButton_dic;
      RadioButton radioButtonDic = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonDic == null) {
        break missingId;
      }

      id = R.id.radioButton_gps;
      RadioButton radioButtonGps = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonGps == null) {
        break missingId;
      }

      id = R.id.radioButton_icDph;
      RadioButton radioButtonIcDph = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonIcDph == null) {
        break missingId;
      }

      id = R.id.radioButton_ico;
      RadioButton radioButtonIco = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonIco == null) {
        break missingId;
      }

      id = R.id.radioButton_ine;
      RadioButton radioButtonIne = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonIne == null) {
        break missingId;
      }

      id = R.id.radioButton_other;
      RadioButton radioButtonOther = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonOther == null) {
        break missingId;
      }

      id = R.id.textView_comment;
      TextView textViewComment = ViewBindings.findChildViewById(rootView, id);
      if (textViewComment == null) {
        break missingId;
      }

      // Reached only after all twenty-five lookups succeed. The arguments must follow the
      // constructor's parameter order exactly, because many neighbours share a type and a swap
      // would still compile.
      return new DialogEditEkasaSpecialReceiptBinding((ScrollView) rootView, editTextAmount,
          editTextAxisX, editTextAxisY, editTextComment, editTextCustomerId, editTextInvoiceNumber,
          editTextIssueDate, editTextIssueTime, editTextLocationOther, editTextMunicipality,
          editTextParagonNumber, editTextStreetName, linearLayoutAmount, linearLayoutCustomerId,
          linearLayoutInvoiceNumber, linearLayoutLocation, linearLayoutParagonNumber,
          radioButtonAddress, radioButtonDic, radioButtonGps, radioButtonIcDph, radioButtonIco,
          radioButtonIne, radioButtonOther, textViewComment);
    }
    // getResourceName turns the numeric id into the package:type/entry form, so the message shows
    // a readable name instead of an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout without a required view fails here, at bind time, rather than later at the first
    // field access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
