/*
 * Asks for a single line of text, prefilled with the name passed to newInstance. OK hands the
 * current text to the host's onName, so the host must be an ActivityEditTables.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class DialogFragmentInputText extends DialogFragment {

    public DialogFragmentInputText() {
    }

    public static DialogFragmentInputText newInstance(String name) {
        DialogFragmentInputText f = new DialogFragmentInputText();
        Bundle args = new Bundle();
        args.putString("name", name);
        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        // The argument is copied into the field only on first creation, so a recreated dialog does
        // not reset the field to the original name.
        if (savedInstanceState == null) {
            input.setText(getArguments().getString("name"));
        }

        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.Name)
                .setView(input)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ((ActivityEditTables)getActivity()).onName(input.getText().toString());
                    }
                })
                .create();
    }
}
