/*
 * Holds typed references to the activity_cashmatic layout's cancel button, toolbar and five text
 * views. inflate produces the tree, and bind resolves seven ids in declaration order, stopping at
 * the first that has no view and throwing NullPointerException that names it. The root is cast to
 * LinearLayout and the object built only after every lookup succeeds. All fields are final and
 * non-null, so callers can read any of them without null checks.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class ActivityCashmaticBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final TextView textviewDispensed;

  @NonNull
  public final TextView textviewInserted;

  @NonNull
  public final TextView textviewNotDispensed;

  @NonNull
  public final TextView textviewRequested;

  @NonNull
  public final TextView textviewResult;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private; the only caller is bind, which passes views it has already checked for null.
   */
  private ActivityCashmaticBinding(@NonNull LinearLayout rootView, @NonNull Button buttonCancel,
      @NonNull TextView textviewDispensed, @NonNull TextView textviewInserted,
      @NonNull TextView textviewNotDispensed, @NonNull TextView textviewRequested,
      @NonNull TextView textviewResult, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.textviewDispensed = textviewDispensed;
    this.textviewInserted = textviewInserted;
    this.textviewNotDispensed = textviewNotDispensed;
    this.textviewRequested = textviewRequested;
    this.textviewResult = textviewResult;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCashmaticBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, layout params declared on the root element are not applied, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCashmaticBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and attaching below keeps the returned view the layout root; with true the
    // inflater would return the parent instead.
    View root = inflater.inflate(R.layout.activity_cashmatic, parent, false);
    // parent must be non-null when this is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCashmaticBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      // The ids in this layout match the field names exactly, as in buttonCancel, instead of the
      // underscored form the other layouts use.
      id = R.id.buttonCancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.textviewDispensed;
      TextView textviewDispensed = ViewBindings.findChildViewById(rootView, id);
      if (textviewDispensed == null) {
        break missingId;
      }

      id = R.id.textviewInserted;
      TextView textviewInserted = ViewBindings.findChildViewById(rootView, id);
      if (textviewInserted == null) {
        break missingId;
      }

      id = R.id.textviewNotDispensed;
      TextView textviewNotDispensed = ViewBindings.findChildViewById(rootView, id);
      if (textviewNotDispensed == null) {
        break missingId;
      }

      id = R.id.textviewRequested;
      TextView textviewRequested = ViewBindings.findChildViewById(rootView, id);
      if (textviewRequested == null) {
        break missingId;
      }

      id = R.id.textviewResult;
      TextView textviewResult = ViewBindings.findChildViewById(rootView, id);
      if (textviewResult == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all seven lookups returned views; the cast requires a LinearLayout root.
      return new ActivityCashmaticBinding((LinearLayout) rootView, buttonCancel, textviewDispensed,
          textviewInserted, textviewNotDispensed, textviewRequested, textviewResult, toolbar);
    }
    // Example: a layout lacking textviewResult passes the first five lookups and leaves id as
    // R.id.textviewResult, and the toolbar lookup never runs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
