/*
 * Lets the user edit the quantity of one item in the main activity's item list. The item is found
 * by the position given to newInstance, and the field is pre-filled with its amount. Plus and
 * minus buttons step the value by one. Confirm parses the text and hands the new amount to
 * ActivityMain before closing; text that does not parse is ignored and the dialog stays open.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.calnora.Utils;

public class DialogFragmentAmount extends DialogFragment {

    EditText editText;

    public static DialogFragmentAmount newInstance(int itemPos) {
        DialogFragmentAmount dialog = new DialogFragmentAmount();

        Bundle args = new Bundle();
        args.putInt("itemPos", itemPos);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // itemPos must be a valid index into ActivityMain's current items, and the host must be
        // ActivityMain, or these casts and lookups fail.
        int itemPos = getArguments().getInt("itemPos");
        Item item = ((ActivityMain) getActivity()).getItems().get(itemPos);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_amount, null);
        editText = view.findViewById(R.id.editText);
        FloatingActionButton button_minus = view.findViewById(R.id.button_minus);
        FloatingActionButton button_plus = view.findViewById(R.id.button_plus);
        Button button_confirm = view.findViewById(R.id.button_confirm);

        editText.setFilters(new InputFilter[]{new DataHelper.InputFilter3decimals()});
        // Select-all-on-focus is switched on only after the field is first clicked; on API 23 and
        // below it is explicitly off at the start.
        editText.setOnClickListener(v -> editText.setSelectAllOnFocus(true));
        if (Build.VERSION.SDK_INT <= 23) {
            editText.setSelectAllOnFocus(false);
        }

        button_minus.setOnClickListener(v -> changeAmount(-1));
        button_plus.setOnClickListener(v -> changeAmount(+1));
        button_confirm.setOnClickListener(v -> {
            try {
                String strings = editText.getText().toString();
                // A comma decimal separator becomes a dot because Double.parseDouble accepts only
                // '.', so "1,5" parses as 1.5.
                if (strings.contains(",")) strings = strings.replace(',', '.');

                double amount = Double.parseDouble(strings);

                Utils.hideKeyboardFrom(getActivity(), editText);
                ((ActivityMain) getActivity()).onItemAmountChanged(itemPos, amount);
                // Reached only when parsing succeeded. A parse error jumps to the empty catch,
                // leaving the dialog open with its text unchanged.
                dismiss();
            } catch (Exception e) {
                // nic
            }
        });

        // Pre-filling only on a fresh start means a recreated dialog does not overwrite text
        // restored from saved state.
        if (savedInstanceState == null) {
            String strings = DataHelper.normalizeAmount(item.amount);
            editText.setText(strings);
            editText.setSelection(strings.length()); // zamerat na koniec
        }

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
    }

    /**
     * Adds i to the current value and writes it back through normalizeAmount0123, moving the
     * cursor to the end. For example "2,5" with +1 becomes 3.5. Unparsable text leaves the field
     * as it is.
     */
    private void changeAmount(int i) {
        try {
            String strings = editText.getText().toString();
            if (strings.contains(",")) strings = strings.replace(',', '.');

            double v = Double.parseDouble(strings);
            v = v + i;

            // kvoli InputFilterBigDecimal
            String s = DataHelper.normalizeAmount0123(v);
            editText.setText(s);
            editText.setSelection(s.length()); // zameranie na koniec

        } catch (Exception e) {
        }
    }


}
