/*
 * Edits a seller's name and PIN and returns them with the record id to
 * ActivitySellers.onClickOkEditSeller. The PIN field is disabled for record 0. OK is enabled only
 * while the PIN is exactly 4 characters and no other seller already uses it, checked through
 * SellersHelper.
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

import androidx.fragment.app.DialogFragment;

/**
 * Dialógové okno editácie predajcu
 */

public class DialogFragmentEditSeller extends DialogFragment {

	/**
	 * Touto metodou sa vytvorí nová inštancia dialógového okna
	 */
	
	public static DialogFragmentEditSeller newInstance(int id, String name, String pin) {
		DialogFragmentEditSeller dialog = new DialogFragmentEditSeller();
		Bundle args = new Bundle();
		args.putInt("id", id);
		args.putString("name", name);
		args.putString("pin", pin);
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Použijeme layout dialógového okna
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_seller, null);
		
		// Namapuj vstupné polia
		EditText editName = view.findViewById(R.id.editText_name);
		EditText editPin = view.findViewById(R.id.editText_pin);

		final int recordId = getArguments().getInt("id");

		// The fields are filled only on first creation, so edits typed before a recreation are
		// kept.
		if (savedInstanceState == null) {
			// Ak nemáme uložený stav, vyplnime vstupné udaje z argumentov
			String name = getArguments().getString("name");
			String pin = getArguments().getString("pin");
			
			editName.setText(name);
			editPin.setText(pin);
		}
		
		// The disabled field also receives no typing, so for record 0 the watcher below never
		// changes OK.
		editPin.setEnabled(recordId != 0); // PIN záznamu 0 sa nedá meniť
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setView(view)
			.setTitle(getString(R.string.Seller) + (recordId>=0?" ID "+recordId:""))
			.setPositiveButton(R.string.OK, (dialog, whichButton) -> {
				// Vráť novú hodnotu
				String name = editName.getText().toString();
				String pin = editPin.getText().toString();

				((ActivitySellers)getActivity()).onClickOkEditSeller(recordId, name, pin);
			});

		AlertDialog dialog = builder.create();

		// Validation runs only when the PIN text changes, so OK keeps its default state until the
		// first edit.
		editPin.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
			@Override
			public void afterTextChanged(Editable editable) {
				boolean lengthOk = editable.length() == 4;
				Seller seller = SellersHelper.getInstance(getContext()).getSellerByPin(editable.toString());
				// A PIN found on the same record still counts as unique, so saving an unchanged
				// PIN is allowed.
				boolean uniquePinOk = seller == null || seller.id == recordId;

				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(lengthOk && uniquePinOk);
			}
		});

		return dialog;
	}

}
