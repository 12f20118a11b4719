/*
 * Lets the user pick one of five states from a radio list and then restarts the hosting activity
 * so it is rebuilt with that choice. The OK button is disabled each time the dialog starts and is
 * enabled only once a radio button is checked. Pressing OK maps the checked button to a number,
 * stores it through Configuration.setState and calls recreate on the activity.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class DialogFragmentStates extends DialogFragment {

  /**
   * Kept as a field so the check listener and onStart can both reach the dialog's positive button.
   */
  AlertDialog alertDialog;
  View view;

  public static DialogFragmentStates newInstance() {
    DialogFragmentStates ret = new DialogFragmentStates();
    return ret;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    view = getActivity().getLayoutInflater().inflate(R.layout.dialog_states, null);
    RadioGroup radioGroup = view.findViewById(R.id.radioGroup_states);

    // Any check enables OK, and nothing disables it again while the dialog is showing.
    radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
      alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
    });

    alertDialog = new AlertDialog.Builder(getContext())
      .setTitle("Select state")
      .setView(view)
      .setPositiveButton(R.string.OK, (dialog, which) -> { saveStateAndRestart(radioGroup); })
      .create();
    alertDialog.setCanceledOnTouchOutside(false);
    return alertDialog;
  }


  @Override
  public void onStart() {
    super.onStart();
    // Runs after super.onStart because DialogFragment shows the dialog there, and AlertDialog only
    // has its buttons once shown.
    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
  }

  private void saveStateAndRestart(RadioGroup radioGroup) {
    int state;
    int id = radioGroup.getCheckedRadioButtonId();
    // CZ maps to 1, SK to 2, DE to 3, HU to 4 and EU to 5; any other id, such as -1 for no
    // selection, stores 0.
    switch (id) {
      case R.id.radioButton_stateCZ: state = 1; break;
      case R.id.radioButton_stateSK: state = 2; break;
      case R.id.radioButton_stateDE: state = 3; break;
      case R.id.radioButton_stateHU: state = 4; break;
      case R.id.radioButton_stateEU: state = 5; break;
      default:                       state = 0;
    }
    Configuration.setState(getContext(), state);
    alertDialog.dismiss();
    // Runs after setState so the rebuilt activity is created after the new value is stored.
    getActivity().recreate();                 // restart activity
  }
}
