/*
 * Edits the label and VAT rate of one calculator button, starting from the newInstance arguments.
 * It returns the button id, label and VAT to ActivityCalculator.onClickOkEditButton. It extends
 * the framework android.app.DialogFragment rather than the androidx one. The VAT row is shown only
 * when Configuration.isTaxable is true.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/*
 * Dialógové okno editácie tlačidla v kalkulačke
 */
public class DialogFragmentEditCalcButton extends DialogFragment {

	/*
	 * Touto metodou sa vytvorí nová inštancia dialógového okna
	 */

	public static DialogFragmentEditCalcButton newInstance(int buttonId, String label, double vat) {
		DialogFragmentEditCalcButton f = new DialogFragmentEditCalcButton();
		Bundle args = new Bundle();
		args.putInt("buttonId", buttonId);
		args.putString("label", label);
		args.putDouble("vat", vat);
		f.setArguments(args);
		return f;
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Použijeme layout dialógového okna
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_calc_edit_button, null);

		// Namapuj vstupné polia
		EditText edittextLabel = view.findViewById(R.id.editText_label);
		EditText edittextVat = view.findViewById(R.id.editText_vat);
		LinearLayout linearLayoutVat = view.findViewById(R.id.linearLayout_vat);

		// The fields are filled only on first creation, so text typed before a recreation is kept.
		if (savedInstanceState == null) {
			// Ak neexistuje uložený stav, nastavíme hodnoty z argumentov
			String label = getArguments().getString("label");
			double vat = getArguments().getDouble("vat");

			edittextLabel.setText(label);
			edittextVat.setText(""+ DataHelper.normalizeNumber(vat));
		}

		// When the row is hidden, the field still holds the initial VAT, so OK returns that value
		// unchanged.
		linearLayoutVat.setVisibility(
				Configuration.isTaxable(getActivity())?
						View.VISIBLE:
						View.GONE
		);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        	.setView(view)
        	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		// Vráť novú hodnotu
            		int buttonId = getArguments().getInt("buttonId");
            		String label = edittextLabel.getText().toString();

					double vat;
					// Empty or non-numeric input falls back to the VAT passed to newInstance, e.g.
					// "abc" returns the original rate.
					try {
						// Malo by byť double číslo
						vat = Double.valueOf(edittextVat.getText().toString());
					} catch (Exception e) {
						// Pri chybnom vstupe použi pôvodnú hodnotu
						vat = getArguments().getDouble("vat");
					}

					((ActivityCalculator)getActivity()).onClickOkEditButton(buttonId, label, vat);
        		}
            }
        );

		return builder.create();
	}
}
