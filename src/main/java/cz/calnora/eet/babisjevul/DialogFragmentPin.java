/*
 * Shows a PIN prompt whose title and accepted PINs depend on the type stored in its arguments, and
 * reports the result to a listener under the dialog's tag. onCreateDialog reads that type, and
 * afterTextChanged checks against it, so the dialog must be created before any typing. Each edit
 * compares the whole text with the stored PINs: a match dismisses the prompt and calls onPinOk,
 * while releasing the back key dismisses it and calls onPinCancel. runWithPin lets an activity
 * skip the prompt when an action needs no PIN.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.List;

public class DialogFragmentPin extends DialogFragment implements DialogInterface.OnKeyListener, TextWatcher {

    /**
     * These values are stored under the "type" argument. An administrator prompt gets the
     * administrator title and accepts only the administrator PIN.
     */
    public static final int TYPE_ADMINISTRATOR = 1;
    public static final int TYPE_OPERATOR = 2;

    private PinDialogListener listener;
    private int type;

    public interface PinDialogListener {
        void onPinOk(String tag);
        void onPinCancel(String tag);
    }

    public static DialogFragmentPin newInstance(int type) {
        DialogFragmentPin f = new DialogFragmentPin();

        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        f.setArguments(bundle);

        return f;
    }

    /**
     * Asks for the PIN that EkasaUtils.getPinType gives for action, under tag; without one the
     * action goes on at once through the activity's onPinOk.
     */
    public static <T extends AppCompatActivity & PinDialogListener> void runWithPin(T activity, int action, String tag) {
        int pinType = EkasaUtils.getPinType(activity, action);
        if (pinType > 0) {
            newInstance(pinType).show(activity.getSupportFragmentManager(), tag);
        } else {
            activity.onPinOk(tag);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        type = getArguments().getInt("type");

        // The tag "app" marks the first-start prompt, which shows the logo and uses
        // PinDialogTheme. With theme 0, the builder falls back to the activity's default alert
        // dialog theme.
        boolean isFirstStartSetup = "app".equals(getTag());

        View linearLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_enter_pin, null);
        linearLayout.findViewById(R.id.pin_logo).setVisibility(isFirstStartSetup ? View.VISIBLE : View.GONE);
        EditText editText = linearLayout.findViewById(R.id.editText);
        editText.addTextChangedListener(this);

        int theme = 0;
        if (isFirstStartSetup) theme = R.style.PinDialogTheme;

        AlertDialog dialog = new AlertDialog.Builder(getActivity(), theme)
                .setView(linearLayout)
                .setTitle(type == TYPE_ADMINISTRATOR ? R.string.Administrator_PIN : R.string.Operator_PIN)
                .setCancelable(false)
                .setOnKeyListener(this)
                .create();

        // Together with setCancelable(false), this stops outside taps and the normal cancel path
        // from closing the prompt, so the back handling in onKey is the way out without a PIN.
        dialog.setCanceledOnTouchOutside(false);

        // The soft keyboard opens with the dialog unless the configuration asks for it to stay
        // hidden.
        if(Configuration.isKeyboardHidden(getActivity()) == false) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener is the first fragment the activity's manager lists, if it implements
        // PinDialogListener. An empty list or a failed cast falls back to the activity itself, and
        // if that cast also fails the exception leaves onAttach.
        try {
            AppCompatActivity activity = (AppCompatActivity) context;
            List<Fragment> fragmentList = activity.getSupportFragmentManager().getFragments();
            Fragment targetFragment = fragmentList.get(0);
            listener = (PinDialogListener) targetFragment;
        } catch (Exception e) {
            listener = (PinDialogListener) context;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String pinAdministrator = Configuration.getPinAdministrator(getActivity());
        String pinOperator = Configuration.getPinOperator(getActivity());
        String pinUser = s.toString();

        // An operator prompt accepts the operator or the administrator PIN. The check runs on
        // every edit, so with an operator PIN of 1234, typing 1, 12 and 123 does nothing and the
        // fourth digit closes the dialog.
        if( (type == TYPE_OPERATOR && pinUser.equals(pinOperator)) ||
            pinUser.equals(pinAdministrator) ){
            dismiss();
            listener.onPinOk(getTag());
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
            dismiss();
            listener.onPinCancel(getTag());
        }

        // Returning false leaves the key to default handling, which cannot cancel this
        // non-cancelable dialog, so the explicit dismiss above is what closes it.
        return false;
    }
}
