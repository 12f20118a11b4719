/*
 * Shows a one-button alert with a title and message, rendering messages that start with '<' as
 * HTML. Texts come from setTexts or, when neither was set, from the arguments bundle filled by
 * newInstance. The OK handler and the dismiss callback are both optional. Without a custom OK
 * handler, the button just dismisses the dialog, and onDismiss forwards to the dismiss callback
 * after the framework's own handling.
 */
package cz.calnora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import cz.calnora.eet.babisjevul.R;

public class DialogFragmentOk extends DialogFragment {
    String title;
    String message;
    /**
     * The listeners are plain fields, not arguments, so a fragment recreated by the system has
     * neither. In that case OK only dismisses and no dismiss callback runs.
     */
    DialogInterface.OnClickListener positiveButtonListener;
    DialogInterface.OnDismissListener dismissListener;

    public void setTexts(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public static DialogFragmentOk newInstance(String title, String message) {
        DialogFragmentOk dialog = new DialogFragmentOk();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        dialog.setArguments(bundle);
        return dialog;
    }

    public static DialogFragmentOk newInstance(String title, String message, DialogInterface.OnClickListener positiveButtonListener,
                                               DialogInterface.OnDismissListener dismissListener) {
        DialogFragmentOk dialog = new DialogFragmentOk();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        dialog.setArguments(bundle);
        dialog.setPositiveButtonListener(positiveButtonListener);
        dialog.setDismissListener(dismissListener);
        return dialog;
    }

    public void setPositiveButtonListener(DialogInterface.OnClickListener positiveButtonListener) {
        this.positiveButtonListener = positiveButtonListener;
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Texts set with setTexts win. The arguments are read only when both fields are still
        // null, so setting just one of them skips the bundle.
        if (title == null && message == null) {
            title = getArguments().getString("title");
            message = getArguments().getString("message");
        }
        // messages starting with '<' are shown as HTML
        CharSequence text = message != null && !message.isEmpty() && message.charAt(0) == '<'
                ? Html.fromHtml(message) : message;
        // Example: "<b>Done</b>" is shown bold, while "Done" is shown as is; a null or empty
        // message skips the HTML check.
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(R.string.Ok, positiveButtonListener == null ? ((di, i) -> di.dismiss()): positiveButtonListener)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The framework's dismissal runs first, then the optional callback.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

}
