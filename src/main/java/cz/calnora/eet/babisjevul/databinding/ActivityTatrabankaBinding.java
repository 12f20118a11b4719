/*
 * Gives typed access to the four buttons of the activity_tatrabanka layout, whose root is a
 * ScrollView. Both inflate overloads build the view tree and pass its root to bind, which finds
 * each button and stores it in a final field. bind can also be called on a tree that was inflated
 * elsewhere.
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

public final class ActivityTatrabankaBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button buttonAccount;

  @NonNull
  public final Button buttonLogin;

  @NonNull
  public final Button buttonLogout;

  @NonNull
  public final Button buttonTransactions;

  private ActivityTatrabankaBinding(@NonNull ScrollView rootView, @NonNull Button buttonAccount,
      @NonNull Button buttonLogin, @NonNull Button buttonLogout,
      @NonNull Button buttonTransactions) {
    this.rootView = rootView;
    this.buttonAccount = buttonAccount;
    this.buttonLogin = buttonLogin;
    this.buttonLogout = buttonLogout;
    this.buttonTransactions = buttonTransactions;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTatrabankaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTatrabankaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the inflater can take layout parameters from it. Attaching is done
    // in the next step, so parent may be null when attachToParent is false but must not be null
    // when it is true.
    View root = inflater.inflate(R.layout.activity_tatrabanka, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTatrabankaBinding bind(@NonNull View rootView) {
    // id is declared outside the labelled block so that, after a break, it still holds the id
    // whose lookup failed.
    int id;
    missingId: {
      id = R.id.button_account;
      // The lookups run in order and the first null breaks out, so only the first absent view is
      // reported. If button_login is absent, for example, id equals R.id.button_login at the
      // break.
      Button buttonAccount = ViewBindings.findChildViewById(rootView, id);
      if (buttonAccount == null) {
        break missingId;
      }

      id = R.id.button_login;
      Button buttonLogin = ViewBindings.findChildViewById(rootView, id);
      if (buttonLogin == null) {
        break missingId;
      }

      id = R.id.button_logout;
      Button buttonLogout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLogout == null) {
        break missingId;
      }

      id = R.id.button_transactions;
      Button buttonTransactions = ViewBindings.findChildViewById(rootView, id);
      if (buttonTransactions == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a ScrollView.
      return new ActivityTatrabankaBinding((ScrollView) rootView, buttonAccount, buttonLogin,
          buttonLogout, buttonTransactions);
    }
    // getResourceName turns the numeric id into its readable resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
