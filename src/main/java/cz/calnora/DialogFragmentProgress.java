package cz.calnora;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * A spinner with a message while a background task runs. The task removes it by its tag.
 */
public class DialogFragmentProgress extends DialogFragment {

  public static DialogFragmentProgress newInstance(String message) {
    DialogFragmentProgress dialog = new DialogFragmentProgress();
    // The message travels in the arguments so a recreated fragment still has it.
    Bundle bundle = new Bundle();
    bundle.putString("message", message);
    dialog.setArguments(bundle);
    // Back or an outside tap can not dismiss it; only the task that removes it by its tag can.
    dialog.setCancelable(false);
    return dialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    ProgressDialog dialog = new ProgressDialog(getActivity());
    dialog.setMessage(getArguments().getString("message"));
    dialog.setIndeterminate(true);
    return dialog;
  }
}
