/*
 * Inflates the dialog_states layout and binds a RadioGroup and five RadioButtons, with suffixes
 * CZ, DE, EU, HU and SK, under a ScrollView root. The two inflate overloads lead into bind, which
 * looks up each view by id in a fixed order. It builds the binding only when all six are present.
 * Which button is checked is not tracked here; callers read it through the exposed widgets, such
 * as radioGroupStates.
 */
package cz.calnora.eet.babisjevul.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.calnora.eet.babisjevul.R;

public final class DialogStatesBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final RadioButton radioButtonStateCZ;

  @NonNull
  public final RadioButton radioButtonStateDE;

  @NonNull
  public final RadioButton radioButtonStateEU;

  @NonNull
  public final RadioButton radioButtonStateHU;

  @NonNull
  public final RadioButton radioButtonStateSK;

  /**
   * Looked up separately from the buttons, so bind does not check that the five buttons are
   * children of this group; that depends on the layout alone.
   */
  @NonNull
  public final RadioGroup radioGroupStates;

  private DialogStatesBinding(@NonNull ScrollView rootView,
      @NonNull RadioButton radioButtonStateCZ, @NonNull RadioButton radioButtonStateDE,
      @NonNull RadioButton radioButtonStateEU, @NonNull RadioButton radioButtonStateHU,
      @NonNull RadioButton radioButtonStateSK, @NonNull RadioGroup radioGroupStates) {
    this.rootView = rootView;
    this.radioButtonStateCZ = radioButtonStateCZ;
    this.radioButtonStateDE = radioButtonStateDE;
    this.radioButtonStateEU = radioButtonStateEU;
    this.radioButtonStateHU = radioButtonStateHU;
    this.radioButtonStateSK = radioButtonStateSK;
    this.radioGroupStates = radioGroupStates;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogStatesBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither attached nor given layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogStatesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_states, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true; a null parent then fails here with a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogStatesBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error message.
    int id;
    // Checks stop at the first absent view. If radioButton_stateDE and the group were both
    // missing, id would still hold radioButton_stateDE when the block is left, so only that name
    // is reported.
    missingId: {
      id = R.id.radioButton_stateCZ;
      RadioButton radioButtonStateCZ = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonStateCZ == null) {
        break missingId;
      }

      id = R.id.radioButton_stateDE;
      RadioButton radioButtonStateDE = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonStateDE == null) {
        break missingId;
      }

      id = R.id.radioButton_stateEU;
      RadioButton radioButtonStateEU = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonStateEU == null) {
        break missingId;
      }

      id = R.id.radioButton_stateHU;
      RadioButton radioButtonStateHU = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonStateHU == null) {
        break missingId;
      }

      id = R.id.radioButton_stateSK;
      RadioButton radioButtonStateSK = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonStateSK == null) {
        break missingId;
      }

      id = R.id.radioGroup_states;
      RadioGroup radioGroupStates = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupStates == null) {
        break missingId;
      }

      // All six lookups must return non-null before this point; the ScrollView cast is the only
      // check made on the root itself.
      return new DialogStatesBinding((ScrollView) rootView, radioButtonStateCZ, radioButtonStateDE,
          radioButtonStateEU, radioButtonStateHU, radioButtonStateSK, radioGroupStates);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
