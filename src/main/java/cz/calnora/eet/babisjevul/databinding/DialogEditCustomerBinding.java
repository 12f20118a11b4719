/*
 * Holds the ten text fields of the dialog_edit_customer layout, all inside a ScrollView root.
 * Seven hold customer details and three hold the date, number and time of an original receipt. A
 * binding is produced only through bind, which the two inflate methods call after inflating. bind
 * checks each field in a fixed order and throws a NullPointerException carrying the resource name
 * of the first absent one; otherwise it returns an instance in which every field is set.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class DialogEditCustomerBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText editTextCustomerArea;

  @NonNull
  public final EditText editTextCustomerCity;

  @NonNull
  public final EditText editTextCustomerHouse;

  /**
   * Customers name.
   */
  @NonNull
  public final EditText editTextCustomerName;

  /**
   * Customer nature.
   */
  @NonNull
  public final EditText editTextCustomerNature;

  @NonNull
  public final EditText editTextCustomerTaxId;

  @NonNull
  public final EditText editTextCustomerZipCode;

  /**
   * Original receipt date.
   */
  @NonNull
  public final EditText editTextOrigReceiptDate;

  /**
   * Original receipt number.
   */
  @NonNull
  public final EditText editTextOrigReceiptNumber;

  /**
   * Original receipt time.
   */
  @NonNull
  public final EditText editTextOrigReceiptTime;

  /**
   * Private, so every instance comes from bind and no field can start out null.
   */
  private DialogEditCustomerBinding(@NonNull ScrollView rootView,
      @NonNull EditText editTextCustomerArea, @NonNull EditText editTextCustomerCity,
      @NonNull EditText editTextCustomerHouse, @NonNull EditText editTextCustomerName,
      @NonNull EditText editTextCustomerNature, @NonNull EditText editTextCustomerTaxId,
      @NonNull EditText editTextCustomerZipCode, @NonNull EditText editTextOrigReceiptDate,
      @NonNull EditText editTextOrigReceiptNumber, @NonNull EditText editTextOrigReceiptTime) {
    this.rootView = rootView;
    this.editTextCustomerArea = editTextCustomerArea;
    this.editTextCustomerCity = editTextCustomerCity;
    this.editTextCustomerHouse = editTextCustomerHouse;
    this.editTextCustomerName = editTextCustomerName;
    this.editTextCustomerNature = editTextCustomerNature;
    this.editTextCustomerTaxId = editTextCustomerTaxId;
    this.editTextCustomerZipCode = editTextCustomerZipCode;
    this.editTextOrigReceiptDate = editTextOrigReceiptDate;
    this.editTextOrigReceiptNumber = editTextOrigReceiptNumber;
    this.editTextOrigReceiptTime = editTextOrigReceiptTime;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditCustomerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditCustomerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached, and the optional addView afterwards keeps the return
    // value bound to the ScrollView root. That addView requires a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_edit_customer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditCustomerBinding bind(@NonNull View rootView) {
    int id;
    // Ten lookups run in declaration order from customerArea to origReceiptTime, and each null
    // result stores the ID and leaves the block. So a layout missing both customerCity and
    // origReceiptDate reports only customerCity.
    missingId: {
      EditText editTextCustomerArea = ViewBindings.findChildViewById(rootView, R.id.editText_customerArea);
      if (editTextCustomerArea == null) {
        id = R.id.editText_customerArea;
        break missingId;
      }

      EditText editTextCustomerCity = ViewBindings.findChildViewById(rootView, R.id.editText_customerCity);
      if (editTextCustomerCity == null) {
        id = R.id.editText_customerCity;
        break missingId;
      }

      EditText editTextCustomerHouse = ViewBindings.findChildViewById(rootView, R.id.editText_customerHouse);
      if (editTextCustomerHouse == null) {
        id = R.id.editText_customerHouse;
        break missingId;
      }

      EditText editTextCustomerName = ViewBindings.findChildViewById(rootView, R.id.editText_customerName);
      if (editTextCustomerName == null) {
        id = R.id.editText_customerName;
        break missingId;
      }

      EditText editTextCustomerNature = ViewBindings.findChildViewById(rootView, R.id.editText_customerNature);
      if (editTextCustomerNature == null) {
        id = R.id.editText_customerNature;
        break missingId;
      }

      EditText editTextCustomerTaxId = ViewBindings.findChildViewById(rootView, R.id.editText_customerTaxId);
      if (editTextCustomerTaxId == null) {
        id = R.id.editText_customerTaxId;
        break missingId;
      }

      // This ID is spelled edit_text_customerZipCode, unlike the editText_ prefix of its siblings,
      // so the layout must keep that exact spelling for the lookup to succeed.
      EditText editTextCustomerZipCode = ViewBindings.findChildViewById(rootView, R.id.edit_text_customerZipCode);
      if (editTextCustomerZipCode == null) {
        id = R.id.edit_text_customerZipCode;
        break missingId;
      }

      EditText editTextOrigReceiptDate = ViewBindings.findChildViewById(rootView, R.id.editText_origReceiptDate);
      if (editTextOrigReceiptDate == null) {
        id = R.id.editText_origReceiptDate;
        break missingId;
      }

      EditText editTextOrigReceiptNumber = ViewBindings.findChildViewById(rootView, R.id.editText_origReceiptNumber);
      if (editTextOrigReceiptNumber == null) {
        id = R.id.editText_origReceiptNumber;
        break missingId;
      }

      EditText editTextOrigReceiptTime = ViewBindings.findChildViewById(rootView, R.id.editText_origReceiptTime);
      if (editTextOrigReceiptTime == null) {
        id = R.id.editText_origReceiptTime;
        break missingId;
      }

      // The root must be a ScrollView; binding a view of another type fails at this cast with a
      // ClassCastException after all ten lookups have succeeded.
      return new DialogEditCustomerBinding((ScrollView) rootView, editTextCustomerArea,
          editTextCustomerCity, editTextCustomerHouse, editTextCustomerName, editTextCustomerNature,
          editTextCustomerTaxId, editTextCustomerZipCode, editTextOrigReceiptDate,
          editTextOrigReceiptNumber, editTextOrigReceiptTime);
    }
    // Only reached by a break; the numeric ID is converted to its resource name so the message
    // identifies the missing field.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
