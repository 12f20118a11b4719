/*
 * Binds the seller edit dialog to typed fields: a LinearLayout root holding a name input and a PIN
 * input. Both inflate overloads end in bind, which requires both inputs and throws, naming
 * whichever one it finds missing first.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class DialogEditSellerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editTextName;

  @NonNull
  public final EditText editTextPin;

  /**
   * Reached only through bind, which has confirmed that both views exist.
   */
  private DialogEditSellerBinding(@NonNull LinearLayout rootView, @NonNull EditText editTextName,
      @NonNull EditText editTextPin) {
    this.rootView = rootView;
    this.editTextName = editTextName;
    this.editTextPin = editTextPin;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditSellerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditSellerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced off so the layout root is what gets bound. When attachToParent is set, the
    // root is added to parent by hand, and a null parent then throws.
    View root = inflater.inflate(R.layout.dialog_edit_seller, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditSellerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // editText_name is checked before editText_pin, so if both are missing the error names
    // editText_name only.
    missingId: {
      id = R.id.editText_name;
      EditText editTextName = ViewBindings.findChildViewById(rootView, id);
      if (editTextName == null) {
        break missingId;
      }

      id = R.id.editText_pin;
      EditText editTextPin = ViewBindings.findChildViewById(rootView, id);
      if (editTextPin == null) {
        break missingId;
      }

      // The cast to LinearLayout throws ClassCastException for a root of any other type.
      return new DialogEditSellerBinding((LinearLayout) rootView, editTextName, editTextPin);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
