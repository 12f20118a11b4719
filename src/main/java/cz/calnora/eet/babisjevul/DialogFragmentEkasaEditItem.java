/*
 * Lets the user set the type code, and in some cases the special-regulation code, of one item in
 * ActivityMain's item list. newInstance stores the item's list position in the arguments.
 * onCreateDialog looks the item up again and enables the type options by the sign of its price. It
 * then preselects radio buttons from the stored codes or from defaults. The OK handler writes the
 * chosen codes straight into that same shared Item object, so the host sees the change without any
 * return value.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class DialogFragmentEkasaEditItem extends DialogFragment {

    public DialogFragmentEkasaEditItem() {
    }

    /**
     * pos is an index into ActivityMain.getItems(). It must still point at the same item whenever
     * the dialog is created or recreated, because onCreateDialog reads the item again by this
     * index.
     */
    public static DialogFragmentEkasaEditItem newInstance(int pos) {
        DialogFragmentEkasaEditItem frag = new DialogFragmentEkasaEditItem();
        Bundle args = new Bundle();
        args.putInt("itemPos", pos);
        frag.setArguments(args);
        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder;

        final int itemPos = getArguments().getInt("itemPos");

        final Item item = ((ActivityMain)getActivity()).getItems().get(itemPos);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_edit_ekasa_item, null);

        final View viewSpecialRegulation = layout.findViewById(R.id.linearLayout_specialRegulation);

        final RadioButton radioK = layout.findViewById(R.id.radioButton_K);
        final RadioButton radioVO = layout.findViewById(R.id.radioButton_VO);
        final RadioButton radioZ = layout.findViewById(R.id.radioButton_Z);
        final RadioButton radioOZ = layout.findViewById(R.id.radioButton_OZ);
        final RadioButton radioVP = layout.findViewById(R.id.radioButton_VP);

        // special regulation options
        final RadioButton radioOD = layout.findViewById(R.id.radioButton_OD);
        final RadioButton radioPDP = layout.findViewById(R.id.radioButton_PDP);
        final RadioButton radioCK = layout.findViewById(R.id.radioButton_CK);
        final RadioButton radioPT = layout.findViewById(R.id.radioButton_PT);
        final RadioButton radioUD = layout.findViewById(R.id.radioButton_UD);
        final RadioButton radioZPS = layout.findViewById(R.id.radioButton_ZPS);

        // The price sign limits the type choices: K needs a price of zero or more, and VO, Z, OZ
        // and VP need zero or less. A price of 0 enables all five, 12.5 enables only K, and -3
        // enables all but K.
        radioK.setEnabled(item.price >= 0);
        radioVO.setEnabled(item.price <= 0);
        radioZ.setEnabled(item.price <= 0);
        radioOZ.setEnabled(item.price <= 0);
        radioVP.setEnabled(item.price <= 0);

        String itemType = item.itemType;
        String specialRegulation = item.specialRegulation;

        // A missing or empty type gets a default from the price sign, so the switch below always
        // has a value. A price of 0 or more gives K and a negative price gives Z.
        if (itemType == null || itemType.isEmpty()) {
            if (item.price >= 0) {
                itemType = "K";
            } else {
                itemType = "Z";
            }
        }

        // This is the same condition that shows the regulation group below. Under it, a null or
        // empty stored regulation becomes OD, so the later String switch, which would throw on
        // null, never sees a null.
        if (Configuration.isTaxable(getContext()) && !(item.vat > 0) && (item.specialRegulation == null || item.specialRegulation.isEmpty())) {
            specialRegulation = "OD";
        }

        // K and any unknown type code both fall to the K button.
        switch(itemType) {
            case "VO":
                radioVO.setChecked(true);
                break;
            case "Z":
                radioZ.setChecked(true);
                break;
            case "OZ":
                radioOZ.setChecked(true);
                break;
            case "VP":
                radioVP.setChecked(true);
                break;
            default:
                radioK.setChecked(true);
                break;
        }

        // Unknown codes and OD check the OD button. When the condition fails, the group is hidden,
        // and the OK handler uses that visibility to decide whether to touch
        // item.specialRegulation.
        if (Configuration.isTaxable(getContext()) && !(item.vat > 0)) {
            switch (specialRegulation) {
                case "PDP":
                    radioPDP.setChecked(true);
                    break;
                case "CK":
                    radioCK.setChecked(true);
                    break;
                case "PT":
                    radioPT.setChecked(true);
                    break;
                case "UD":
                    radioUD.setChecked(true);
                    break;
                case "ZPS":
                    radioZPS.setChecked(true);
                    break;
                default:
                    radioOD.setChecked(true);
                    break;
            }
        } else {
            viewSpecialRegulation.setVisibility(View.GONE);
        }

        builder = new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setTitle(item.name)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // If none of the five type buttons is checked, item.itemType keeps its old
                        // value.
                        if (radioK.isChecked()) {
                            item.itemType = "K";
                        } else if (radioVO.isChecked()) {
                            item.itemType = "VO";
                        } else if (radioZ.isChecked()) {
                            item.itemType = "Z";
                        } else if (radioOZ.isChecked()) {
                            item.itemType = "OZ";
                        } else if (radioVP.isChecked()) {
                            item.itemType = "VP";
                        }
                        // A hidden group means the item is not taxable-with-no-positive-VAT, so
                        // its stored specialRegulation is left unchanged.
                        if (viewSpecialRegulation.getVisibility() == View.VISIBLE) {
                            if (radioOD.isChecked()) {
                                item.specialRegulation = "OD";
                            } else if (radioPDP.isChecked()) {
                                item.specialRegulation = "PDP";
                            } else if (radioCK.isChecked()) {
                                item.specialRegulation = "CK";
                            } else if (radioPT.isChecked()) {
                                item.specialRegulation = "PT";
                            } else if (radioUD.isChecked()) {
                                item.specialRegulation = "UD";
                            } else if (radioZPS.isChecked()) {
                                item.specialRegulation = "ZPS";
                            }
                        }
                    }
                });
        return builder.create();
    }
}
