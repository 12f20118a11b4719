/*
 * Shows a one-button alert whose title and message come from the fragment arguments; on OK it
 * hands control back to the host activity's actionsAfterChduChange.
 */
package cz.calnora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import cz.calnora.eet.babisjevul.ActivityMain;
import cz.calnora.eet.babisjevul.R;

public class DialogFragmentChduChange extends DialogFragment {

    /**
     * The texts go into the arguments bundle, so a fragment rebuilt by the system still has them.
     */
    public static DialogFragmentChduChange newInstance(String title, String message) {
        DialogFragmentChduChange dialog = new DialogFragmentChduChange();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        // The OK handler casts the host to ActivityMain, so this dialog must be shown from that
        // activity; it passes false as the second argument.
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.Ok, (di, i) ->
                ((ActivityMain) getActivity()).actionsAfterChduChange(getActivity(), false)
                )
                .create();
    }
}
