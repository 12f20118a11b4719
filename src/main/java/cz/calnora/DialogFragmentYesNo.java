/*
 * Shows a yes/no confirmation whose message is rendered as HTML when it starts with '<'. The
 * message comes from setTexts if that was called before the dialog is built, otherwise from the
 * arguments. Yes runs the supplied listener or, without one, just dismisses, and No only closes.
 */
package cz.calnora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import cz.calnora.eet.babisjevul.R;

public class DialogFragmentYesNo extends DialogFragment {
    String message;
    /**
     * Kept only in this field and not in the arguments, so after the fragment is recreated it is
     * null and Yes falls back to a plain dismissal.
     */
    DialogInterface.OnClickListener positiveButtonListener;

    public void setTexts(String message) {
        this.message = message;
    }

    public static DialogFragmentYesNo newInstance(String message) {
        DialogFragmentYesNo frag = new DialogFragmentYesNo();
        Bundle args = new Bundle();
        args.putString("message", message);
        frag.setArguments(args);
        return frag;
    }

    public static DialogFragmentYesNo newInstance(String message,DialogInterface.OnClickListener positiveButtonListener) {
        DialogFragmentYesNo frag = new DialogFragmentYesNo();
        Bundle args = new Bundle();
        args.putString("message", message);
        frag.setArguments(args);
        frag.setPositiveButtonListener(positiveButtonListener);
        return frag;
    }

    public void setPositiveButtonListener(DialogInterface.OnClickListener positiveButtonListener) {
        this.positiveButtonListener=positiveButtonListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (message==null) message = getArguments().getString("message");
        CharSequence message1;

        // Only a leading '<' triggers HTML parsing. For example, "<b>Delete?</b>" is shown in
        // bold, while "Delete <b>x</b>?" is shown literally with its tags.
        if (message!=null && !message.isEmpty() && message.charAt(0)=='<') {
            message1=Html.fromHtml(message);
        }
        else message1=message;

        // Use the Builder class for convenient dialog construction
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(message1)
                .setPositiveButton(R.string.Yes, (positiveButtonListener==null)?((dialog1, id) -> dialog1.dismiss()):positiveButtonListener)
                .setNegativeButton(R.string.No, null)
                .create();

        return dialog;
    }
}
