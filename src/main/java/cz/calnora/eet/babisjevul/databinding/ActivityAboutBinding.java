/*
 * Binds the views of the activity_about layout into one object, so callers read typed fields
 * instead of looking up ids themselves. Either inflate overload builds the view tree and hands its
 * root to bind. bind finds eight required descendants by id in a fixed order, casts the root to
 * LinearLayout and passes everything to the private constructor. A missing view makes bind throw
 * NullPointerException naming that resource, so a partly filled binding is never returned.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class ActivityAboutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonSendOpinion;

  @NonNull
  public final Button buttonShowManual;

  @NonNull
  public final EditText editTextOpinion;

  @NonNull
  public final ScrollView scrollViewItems;

  @NonNull
  public final TextView textViewAbout;

  @NonNull
  public final TextView textViewPrivacy;

  @NonNull
  public final TextView textViewVersion;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so instances only come from bind, which has already checked that each argument was
   * found.
   */
  private ActivityAboutBinding(@NonNull LinearLayout rootView, @NonNull Button buttonSendOpinion,
      @NonNull Button buttonShowManual, @NonNull EditText editTextOpinion,
      @NonNull ScrollView scrollViewItems, @NonNull TextView textViewAbout,
      @NonNull TextView textViewPrivacy, @NonNull TextView textViewVersion,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.buttonSendOpinion = buttonSendOpinion;
    this.buttonShowManual = buttonShowManual;
    this.editTextOpinion = editTextOpinion;
    this.scrollViewItems = scrollViewItems;
    this.textViewAbout = textViewAbout;
    this.textViewPrivacy = textViewPrivacy;
    this.textViewVersion = textViewVersion;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, layout params declared on the root element are not applied, and nothing
    // is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Passing
    // false keeps the returned view the layout's own root; with true the inflater would return the
    // parent, and bind would search the wrong tree.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    // parent must be non-null when this is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.button_sendOpinion;
      Button buttonSendOpinion = ViewBindings.findChildViewById(rootView, id);
      if (buttonSendOpinion == null) {
        break missingId;
      }

      id = R.id.button_showManual;
      Button buttonShowManual = ViewBindings.findChildViewById(rootView, id);
      if (buttonShowManual == null) {
        break missingId;
      }

      id = R.id.editText_opinion;
      EditText editTextOpinion = ViewBindings.findChildViewById(rootView, id);
      if (editTextOpinion == null) {
        break missingId;
      }

      id = R.id.scrollView_items;
      ScrollView scrollViewItems = ViewBindings.findChildViewById(rootView, id);
      if (scrollViewItems == null) {
        break missingId;
      }

      id = R.id.textView_about;
      TextView textViewAbout = ViewBindings.findChildViewById(rootView, id);
      if (textViewAbout == null) {
        break missingId;
      }

      id = R.id.textView_privacy;
      TextView textViewPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (textViewPrivacy == null) {
        break missingId;
      }

      id = R.id.textView_version;
      TextView textViewVersion = ViewBindings.findChildViewById(rootView, id);
      if (textViewVersion == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ActivityAboutBinding((LinearLayout) rootView, buttonSendOpinion, buttonShowManual,
          editTextOpinion, scrollViewItems, textViewAbout, textViewPrivacy, textViewVersion,
          toolbar);
    }
    // Example: if button_sendOpinion and button_showManual are found but editText_opinion is not,
    // id still holds R.id.editText_opinion at the break. getResourceName then gives its full
    // package:id/editText_opinion name for the message, and the five later lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
