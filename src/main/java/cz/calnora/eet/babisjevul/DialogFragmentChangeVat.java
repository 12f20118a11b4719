/*
 * Asks for an old and a new VAT percentage and passes both to ActivityWares2.onChangeVat. A text
 * watcher shared by both fields keeps the OK button enabled only while each field parses as a
 * float from 0 up to, but not including, 100. The OK handler parses again and returns without
 * calling the activity if either field fails; the alert still closes as usual for its buttons.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import cz.calnora.Utils;

public class DialogFragmentChangeVat extends DialogFragment {

    public static DialogFragmentChangeVat newInstance() {
        return new DialogFragmentChangeVat();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_vat_change, null);

        final EditText editOldVat = view.findViewById(R.id.editText_oldVat);
        final EditText editNewVat = view.findViewById(R.id.editText_newVat);

        // dialog
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.Vat_change)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Parsing is repeated here because the watcher runs only after an edit, so
                        // OK can be pressed before either field was checked. An unparsable field
                        // returns early and no change is made.
                        float oldVat;
                        float newVat;
                        try {
                            oldVat = Float.parseFloat(editOldVat.getText().toString());
                            newVat = Float.parseFloat(editNewVat.getText().toString());
                        } catch (NumberFormatException e) {
                            return;
                        }
                        ((ActivityWares2) getActivity()).onChangeVat(oldVat, newVat);
                        // The keyboard is hidden only on the success path.
                        Utils.hideKeyboardFrom(getContext(), editOldVat);
                    }
                })
                .create();

        // enablovanie Ok podla platnosti zapisanej hodnoty
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean enabled = false;
                try {
                    // Float.parseFloat accepts only a dot decimal separator, so "21,5" keeps OK
                    // disabled while "21.5" enables it.
                    float oldVat = Float.parseFloat(editOldVat.getText().toString());
                    float newVat = Float.parseFloat(editNewVat.getText().toString());
                    // The range is 0 inclusive to 100 exclusive: 0 and 99.9 pass, while 100 and -1
                    // do not.
                    enabled = oldVat >= 0 && oldVat < 100f && newVat >= 0 && newVat < 100f;
                } catch (Exception e) {
                    // nic
                }
                // Checks both fields, so OK is enabled only while both values are valid.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
            }
        };

        // The same watcher on both fields re-evaluates both values whichever one changed. It
        // fetches the positive button from the dialog, which exists once the dialog is shown, and
        // edits can only happen after that.
        editOldVat.addTextChangedListener(watcher);
        editNewVat.addTextChangedListener(watcher);

        // zobrazit klavesnicu ked je dialog zobrazeny
        Utils.showKeyboard(dialog);
        return dialog;
    }


}
