/*
 * Builds a dialog where the user enters a percentage discount or surcharge, or a deducted deposit
 * amount, and passes the text to ActivityMain.onClickOkDiscount. The type argument given to
 * newInstance selects the title, whether the VAT choice is shown, the starting text and the
 * accepted range. For percentage types, the text is saved with Configuration.setDiscount and
 * offered again the next time. Surcharges are sent with a leading minus, so the activity receives
 * one signed value.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

public class DialogFragmentDiscount extends DialogFragment {

    /**
     * These codes are stored under "type". The title chain treats any code other than 1, 2, 3 or 5
     * like TYPE_SURCHARGE_ALL.
     */
    public static int TYPE_DISCOUNT_ITEM = 1;
    public static int TYPE_DISCOUNT_ALL = 2;
    public static int TYPE_SURCHARGE_ITEM = 3;
    public static int TYPE_SURCHARGE_ALL = 4;
    public static int TYPE_DEDUCTED_DEPOSIT = 5;

    public static DialogFragmentDiscount newInstance(int type) {
        DialogFragmentDiscount f =   new DialogFragmentDiscount();
        Bundle args = new Bundle();
        args.putInt("type", type);
        f.setArguments(args);
        return f;
    }

    /**
     * Used for the deposit case. The one-argument version leaves price and vat absent, so
     * onCreateDialog reads them as 0.
     */
    public static DialogFragmentDiscount newInstance(int type, double price, double vat) {
        DialogFragmentDiscount f =   new DialogFragmentDiscount();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putDouble("price", price);
        args.putDouble("vat", vat);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        int type = getArguments().getInt("type");
        double price = getArguments().getDouble("price");
        double vat = getArguments().getDouble("vat");

        String discount = Configuration.getDiscount(getContext());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_discount, null);
        EditText et = view.findViewById(R.id.editText);
        LinearLayout layoutVat = view.findViewById(R.id.layout_vat);
        RadioButton rbNonZeroVat = view.findViewById(R.id.radioButton_non_zero_vat);
        RadioButton rbZeroVat = view.findViewById(R.id.radioButton_zero_vat);

        // For a deposit, a positive VAT rate is shown with no decimals on the non-zero button,
        // e.g. 21.0 becomes "21 %". With VAT 0 that button is hidden and zero VAT is preselected.
        if (type == TYPE_DEDUCTED_DEPOSIT) {
            if (vat > 0) {
                rbNonZeroVat.setText(String.format("%.0f %%", vat));
            }
            else {
                rbNonZeroVat.setVisibility(View.GONE);
                rbZeroVat.setChecked(true);
            }
            et.setText(DataHelper.normalizePrice(price));
        }
        else {
            // Percentage types hide the VAT choice and start from the last saved discount text.
            layoutVat.setVisibility(View.GONE);
            et.setText(discount);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setView(view)
            .setTitle(type == TYPE_DISCOUNT_ITEM?R.string.Discount_on_item_in_percents:
                    type == TYPE_DISCOUNT_ALL ?R.string.Discount_on_purchase_in_percents:
                    type == TYPE_SURCHARGE_ITEM ?R.string.Surcharge_on_item_in_percents:
                    type == TYPE_DEDUCTED_DEPOSIT ?R.string.Deducted_deposit:
                            Configuration.STATE == 4?R.string.Service_fee_in_percents:
                                    R.string.Surcharge_on_purchase_in_percents)
            .setPositiveButton(R.string.OK, (dialogInterface, i) -> {
                String str = et.getText().toString();
                if (type != TYPE_DEDUCTED_DEPOSIT) {
                    Configuration.setDiscount(getContext(), str);
                }
                // A surcharge becomes a negative percentage, e.g. "10" is sent as "-10", while the
                // saved text stays unsigned. The third argument is true whenever the non-zero VAT
                // button is unchecked.
                if (type == TYPE_SURCHARGE_ITEM || type == TYPE_SURCHARGE_ALL) str = "-"+str;
                ((ActivityMain)getActivity()).onClickOkDiscount(str, type, !rbNonZeroVat.isChecked());
            });

        AlertDialog dialog = builder.create();

        // The watcher fires only on edits, so OK keeps its default enabled state until the first
        // change.
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Text that does not parse leaves -1, which fails both range tests and disables
                // OK.
                double numObject = -1;
                try{
                    numObject = Double.parseDouble(editable.toString());
                } catch(Exception ignored){}

                // Percentages must lie in (0, 100], e.g. 100 passes while 0 and 150 fail. A
                // deposit only has to be above zero.
                boolean rangeTest = numObject > 0 && numObject <= 100;
                if (type == TYPE_DEDUCTED_DEPOSIT) {
                     rangeTest = numObject > 0;
                }

                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(rangeTest);
            }

        });

        return dialog;
    }

}
