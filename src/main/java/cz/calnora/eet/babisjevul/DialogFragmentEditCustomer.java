/*
 * Collects customer details plus the original receipt's date, time and number for a credit note.
 * It passes them to the hosting activity, which must implement EditCustomerListener. The receipt
 * arrives as JSON, and only its datetime is used, to prefill the date and time. One shared
 * TextWatcher rechecks all ten fields after any edit and when the dialog appears, enabling OK only
 * while every check passes. The date and time fields open picker dialogs on click or focus, and
 * each picker fills the other field if it is empty.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import cz.calnora.Utils;
import cz.calnora.eet.babisjevul.databinding.DialogEditCustomerBinding;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import sk.meldelor.ekasa.datamessages.MessageCreator;

/**
 * Dialógové okno pre zadanie odberateľa a účtu na dobropise
 * Má 7 polí pre odberateľa<br>
 * 3 polia pre originál (účet na dobropise)
 */

public class DialogFragmentEditCustomer extends DialogFragment {

	/**
	 * Called from OK. datetime comes from the date and time texts joined with a space.
	 */
	public interface EditCustomerListener {
		void onClickOkEditCustomer(
				String name, String zipCode,
				String city, String area,
				String nature, String house, String taxId,
				long datetime, String receiptNumber);
	}

	/**
	 * Touto metodou sa vytvorí nová inštancia dialógového okna
	 */

	public static DialogFragmentEditCustomer newInstance(Receipt receipt) {
		DialogFragmentEditCustomer f = new DialogFragmentEditCustomer();
		Bundle args = new Bundle();
		// The receipt travels as its JSON string so it fits in the Bundle; onCreateDialog rebuilds
		// it from that string.
		args.putString("receipt", receipt.getReceiptAsJsonString());
		f.setArguments(args);
		return f;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		String receiptJson = getArguments().getString("receipt");

		DialogEditCustomerBinding binding = DialogEditCustomerBinding.inflate(getLayoutInflater());

		if (savedInstanceState == null) {
			Receipt receipt = new Receipt(receiptJson);
			// Defaults are set only on first creation; date uses "d.M.yyyy" and time "H:mm", the
			// 24-hour form the time picker writes.
			binding.editTextOrigReceiptDate.setText(DateFormat.format("d.M.yyyy", receipt.getDatetime()));
			binding.editTextOrigReceiptTime.setText(DateFormat.format("H:mm", receipt.getDatetime()));
			// The fixed suffix alone is 11 characters, so this default passes the 8-character
			// minimum that checkValues applies.
			binding.editTextOrigReceiptNumber.setText(Configuration.getDeviceId(getContext()) + "/0001/00001");
		}

		// Both listeners open the picker, so it appears whether a tap moves focus into the field
		// or lands on a field that already has focus.
		binding.editTextOrigReceiptDate.setOnClickListener(v -> showDatePicker(binding.editTextOrigReceiptDate, binding.editTextOrigReceiptTime));
		binding.editTextOrigReceiptDate.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus) {
				showDatePicker(binding.editTextOrigReceiptDate, binding.editTextOrigReceiptTime);
			}
		});

		binding.editTextOrigReceiptTime.setOnClickListener(l -> showTimePicker(binding.editTextOrigReceiptDate, binding.editTextOrigReceiptTime));
		binding.editTextOrigReceiptTime.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus) {
				showTimePicker(binding.editTextOrigReceiptDate, binding.editTextOrigReceiptTime);
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setView(binding.getRoot())
				.setTitle("Customer")
				.setPositiveButton(R.string.OK, (dialog, whichButton) -> {

						String name = binding.editTextCustomerName.getText().toString();
						String zipCode = binding.editTextCustomerZipCode.getText().toString();
						String city = binding.editTextCustomerCity.getText().toString();
						String area = binding.editTextCustomerArea.getText().toString();
						String nature = binding.editTextCustomerNature.getText().toString();
						String house = binding.editTextCustomerHouse.getText().toString();
						String taxId = binding.editTextCustomerTaxId.getText().toString();
						String strDate = binding.editTextOrigReceiptDate.getText().toString();
						String strTime = binding.editTextOrigReceiptTime.getText().toString();
						// The joined text has the form "d.M.yyyy H:mm", which the pickers write.
						long datetime = Utils.getDatetimeAsLong(strDate + " " + strTime);
						String receiptNumber = binding.editTextOrigReceiptNumber.getText().toString();

						((EditCustomerListener)getActivity()).onClickOkEditCustomer(name, zipCode, city, area, nature,
								house, taxId, datetime, receiptNumber);

				});

		AlertDialog dialog = builder.create();

		TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
			@Override
			public void afterTextChanged(Editable editable) {

				boolean checkValues = checkValues();

				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(checkValues);
			}

			private boolean checkValues() {

				// The non-short-circuit & runs every check each time. Lengths run from the minimum
				// up to one below the maximum. For example, the name needs 1 to 49 characters, the
				// tax ID may be empty, and the receipt number needs 8 to 49.
				return  checkText(binding.editTextCustomerName, 1, 50)  & // customerName (povinné)
						checkText(binding.editTextCustomerZipCode, 1, 10)  & // customerZipCode (povinné)
						checkText(binding.editTextCustomerCity, 1, 20)  & // customerCity (povinné)
						checkText(binding.editTextCustomerArea, 1, 50)  & // customerArea (povinné)
						checkText(binding.editTextCustomerNature, 1, 20)  & // customerNature (povinné)
						checkText(binding.editTextCustomerHouse, 1, 10)  & // customerHouse (povinné)
						checkText(binding.editTextCustomerTaxId, 0, 20)  & // customerTaxId (nepovinné)

						// Blok na dobropis
						checkDate(binding.editTextOrigReceiptDate) &
						checkTime(binding.editTextOrigReceiptTime) &
						checkText(binding.editTextOrigReceiptNumber, 8, 50);
			}
		};

		binding.editTextCustomerName.addTextChangedListener(watcher);
		binding.editTextCustomerZipCode.addTextChangedListener(watcher);
		binding.editTextCustomerCity.addTextChangedListener(watcher);
		binding.editTextCustomerArea.addTextChangedListener(watcher);
		binding.editTextCustomerNature.addTextChangedListener(watcher);
		binding.editTextCustomerHouse.addTextChangedListener(watcher);
		binding.editTextCustomerTaxId.addTextChangedListener(watcher);
		binding.editTextOrigReceiptDate.addTextChangedListener(watcher);
		binding.editTextOrigReceiptTime.addTextChangedListener(watcher);
		binding.editTextOrigReceiptNumber.addTextChangedListener(watcher);
		// AlertDialog creates its positive button only when shown, so the first check runs here.
		// checkValues ignores the Editable argument, so passing null is enough.
		dialog.setOnShowListener(d -> watcher.afterTextChanged(null));

		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	/**
	 * The picker starts at the date in the field, or at today if that text does not parse.
	 */
	private void showDatePicker(EditText editIssueDate, final EditText editIssueTime) {

		// Otvor dialógové okno na výber dátumu
		final Calendar cal = Calendar.getInstance();
		try {
			String str = editIssueDate.getText().toString();
			cal.setTime(new SimpleDateFormat("d.M.yyyy", Locale.getDefault()).parse(str));
		} catch (Exception ignored) {}

		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);

		DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
				// The picker's month is zero-based, hence the +1, and no padding is added. For
				// example, day 5 with month index 2 becomes "5.3." followed by the year.
				String str = dayOfMonth+"."+(month+1)+"."+year;
				editIssueDate.setText(str);
				editIssueDate.selectAll();

				// Ak je vyplnený dátum a čas nie je vyplnený, tak nastav čas na celú hodinu
				if (editIssueTime.getText().toString().isEmpty()) {
					String str2 = cal.get(Calendar.HOUR_OF_DAY)+":"+"00"; // Minuty sú vždy 00
					editIssueTime.setText(str2);
				}
			}
		}, year, month, day);
		datePickerDialog.show();
	}

	private void showTimePicker(EditText dateText, EditText timeText) {

		// Otvor dialógové okno na výber času
		Calendar calendar = Calendar.getInstance();
		try {
			String str = timeText.getText().toString();
			// If the text does not parse, the picker starts at the current time. The same calendar
			// supplies the date written below.
			calendar.setTime(new SimpleDateFormat("h:mm").parse(str));
		} catch (Exception ignored) {}

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), (view1, hourOfDay, minute1) -> {
			// The hour is 24-hour and unpadded, while the minutes are padded to two digits, e.g. 9
			// and 5 become "9:05".
			String str = String.format(Locale.getDefault(), "%d:%02d", hourOfDay, minute1);
			timeText.setText(str);
			timeText.selectAll();

			// Ak je vyplnený čas a dátum nie je vyplnený, tak nastav dátum z kalendára
			if (dateText.getText().toString().isEmpty()) {
				String str2 = calendar.get(Calendar.DAY_OF_MONTH) + "." + (calendar.get(Calendar.MONTH) + 1) + "." + calendar.get(Calendar.YEAR);
				dateText.setText(str2);
			}
		}, hour, minute, true);
		timePickerDialog.show();
	}



	/*
		Kontroly vstupu
	 */

	private boolean checkText(EditText editText, int minLength, int maxLength) {
		String str = editText.getText().toString();
		return str.length() >= minLength &&
				str.length() < maxLength &&
				MessageCreator.checkChars(str) == '\0';
	}

	private boolean checkText(EditText editText, String format) {
		String str = editText.getText().toString();
		return str.matches(format);
	}

	/**
	 * Only checks that parsing succeeds. SimpleDateFormat is lenient by default and stops at the
	 * end of the matched text, so out-of-range days or trailing characters can still pass.
	 */
	private boolean checkDate(EditText editDate) {
		try {
			String strDate = editDate.getText().toString();
			new SimpleDateFormat("d.M.yyyy", Locale.getDefault()).parse(strDate);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Parsed with the 12-hour "h:mm" pattern while the picker writes 24-hour text. Lenient parsing
	 * still accepts hours such as 14.
	 */
	private boolean checkTime(EditText editTime) {
		try {
			String strTime = editTime.getText().toString();
			new SimpleDateFormat("h:mm", Locale.getDefault()).parse(strTime);
			return true;
		} catch (Exception e) {
			return false;
		}
	}


}
