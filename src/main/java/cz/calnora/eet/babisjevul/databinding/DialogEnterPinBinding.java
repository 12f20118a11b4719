/*
 * Binds the PIN entry dialog to typed fields: a LinearLayout root with one text input and one
 * image. inflate passes the new layout root to bind, which requires both views and throws naming
 * the first one absent.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class DialogEnterPinBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Bound from the layout id named just editText; it is this dialog's only input.
   */
  @NonNull
  public final EditText editText;

  @NonNull
  public final ImageView pinLogo;

  private DialogEnterPinBinding(@NonNull LinearLayout rootView, @NonNull EditText editText,
      @NonNull ImageView pinLogo) {
    this.rootView = rootView;
    this.editText = editText;
    this.pinLogo = pinLogo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEnterPinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEnterPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only. Attaching is done below when requested, and a
    // null parent in that case throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_enter_pin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEnterPinBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The input is checked first, so when both views are missing the message names editText, not
      // pin_logo.
      id = R.id.editText;
      EditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.pin_logo;
      ImageView pinLogo = ViewBindings.findChildViewById(rootView, id);
      if (pinLogo == null) {
        break missingId;
      }

      // ClassCastException if the root is not a LinearLayout.
      return new DialogEnterPinBinding((LinearLayout) rootView, editText, pinLogo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
