/*
 * Shows a one-button alert whose message counts down the remaining seconds and which closes itself
 * when the timer ends. newInstance puts the title, message and timeout into the fragment arguments
 * and keeps the listeners in fields. Showing the dialog starts a CountDownTimer that rewrites the
 * message every second. Any dismissal, by button or by timer, runs the optional dismiss listener
 * and stops the timer. The message is used as a String.format pattern with the seconds as its
 * argument.
 */
package cz.calnora.eet.babisjevul;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class DialogCountdown extends DialogFragment {
    private AlertDialog alertDialog;
    private CountDownTimer countDownTimer;

    /**
     * Filled from the arguments on first creation; the timer then decrements timeout in place.
     */
    String title, message;
    int timeout;
    OnClickListener positiveButtonListener;
    OnDismissListener dismissListener;

    /**
     * setCancelable(false) blocks back-press and outside-touch dismissal, leaving only the OK
     * button or the timer. The listeners are set as fields, not stored in the arguments bundle.
     */
    public static DialogCountdown newInstance(String title, String message, int timeout, OnClickListener positiveButtonListener, OnDismissListener dismissListener) {
        DialogCountdown dialog = new DialogCountdown();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("timeout", timeout);
        dialog.setArguments(args);
        dialog.setPositiveButtonListener(positiveButtonListener);
        dialog.setDismissListener(dismissListener);
        dialog.setCancelable(false);
        return dialog;
    }

    public void setPositiveButtonListener(OnClickListener positiveButtonListener) {
        this.positiveButtonListener = positiveButtonListener;
    }

    public void setDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are read only while both fields are still null, so a dialog rebuilt on the
        // same instance keeps the already decremented timeout instead of restarting it.
        if (title == null && message == null) {
            title = getArguments().getString("title");
            message = getArguments().getString("message");
            timeout = getArguments().getInt("timeout");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setMessage(String.format(message, timeout));

        // Without a caller listener, OK simply dismisses.
        OnClickListener okListener = positiveButtonListener != null ? positiveButtonListener : (dialog1, which) -> dialog1.dismiss();
        builder.setPositiveButton(R.string.OK, okListener);

        alertDialog = builder.create();
        // Starting on show rather than on create keeps the countdown from running before the
        // dialog is visible.
        alertDialog.setOnShowListener(adialog -> startCountDown());

        return alertDialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }

        // Cancelling stops further ticks after dismissal, whether OK was pressed or the timer ran
        // out.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void startCountDown() {
        // Runs for timeout seconds with one-second ticks. Each tick decrements timeout before
        // formatting, so with timeout 10 the first tick shows 9.
        countDownTimer = new CountDownTimer(timeout * 1000L, 1000) {
            public void onTick(long millisUntilFinished) {
                String msg = String.format(message, --timeout);
                alertDialog.setMessage(msg);
            }

            public void onFinish() {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        }.start();
    }


}
