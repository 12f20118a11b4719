/*
 * Collects the fields for special eKasa receipts (cash deposit and withdrawal, invoice payment
 * typed in or scanned from a QR code, paragon registration, customer identification and location)
 * and hands them to the hosting activity. newInstance stores the type and an optional receipt in
 * the fragment arguments, and onCreateDialog reads them back, hides the sections the type does not
 * use and may launch the barcode scanner or the cash machine activity. Results from those
 * activities come back through onActivityResult and fill the amount and invoice fields. One
 * TextWatcher re-runs per-type validation on each edit and enables or disables the buttons, and
 * the buttons pass the values to the activity through EkasaSpecialDialogListener.
 */
package cz.calnora.eet.babisjevul;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import cz.calnora.DeviceCashmatic;
import cz.calnora.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import sk.meldelor.ekasa.datamessages.IdentityData;
import sk.meldelor.ekasa.datamessages.MessageCreator;

/**
 * editAmount, editInvoiceNumber and receiptType are fields rather than locals because
 * onActivityResult, processScannerResult and onStart use them after onCreateDialog has returned.
 */
public class DialogFragmentEkasaSpecialReceipt extends DialogFragment {

    /**
     * The type decides which layout sections stay visible, which buttons appear and which branch
     * of checkValues validates the input; it travels as an int in the arguments Bundle.
     */
    public static final int TYPE_DEPOSIT = 0;
    public static final int TYPE_WITHDRAW = 1;
    public static final int TYPE_INVOICE = 2;
    public static final int TYPE_INVOICE_QR = 3;
    public static final int TYPE_PARAGON = 4;
    public static final int TYPE_PARAGON_INVOICE = 5;
    public static final int TYPE_CUSTOMER = 6;
    public static final int TYPE_LOCATION = 7;
    /**
     * These codes let onActivityResult tell a scanner result apart from a cash machine result.
     */
    static int REQUEST_CODE_SCANNER = 1;
    static int REQUEST_CODE_CASHMATIC = 2;
    private EditText editAmount;
    private EditText editInvoiceNumber;
    private int receiptType;

    /**
     * The receipt is stored as a JSON string in the arguments so that it survives recreation of
     * the fragment; a null receipt stores null, which onCreateDialog treats as "no receipt".
     */
    public static DialogFragmentEkasaSpecialReceipt newInstance(int receiptType, Receipt receipt) {

        DialogFragmentEkasaSpecialReceipt frag = new DialogFragmentEkasaSpecialReceipt();
        Bundle args = new Bundle();
        args.putInt("receiptType", receiptType);
        args.putString("receipt", receipt != null ? receipt.getReceiptAsJsonString() : null); // send Receipt as JSONString
        frag.setArguments(args);
        return frag;
    }

    @SuppressLint("StringFormatInvalid")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // getArguments is used without a null check, so the dialog has to be created through
        // newInstance.
        receiptType = getArguments().getInt("receiptType");
        String receiptAsJsonString = getArguments().getString("receipt");
        boolean hasReceipt = receiptAsJsonString != null;

        // The scanner opens only on first creation; when the fragment is recreated
        // savedInstanceState is non-null and the scanner is not opened a second time.
        if (receiptType == TYPE_INVOICE_QR && savedInstanceState == null) {
            Intent intent = new Intent(getContext(), ActivityBarcodeScanner.class);
            startActivityForResult(intent, REQUEST_CODE_SCANNER);
        }

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_ekasa_special_receipt, null);

        View linearLayoutAmount = view.findViewById(R.id.linearLayout_amount);
        View linearLayoutCustomerId = view.findViewById(R.id.linearLayout_customerId);
        View linearLayoutInvoiceNumber = view.findViewById(R.id.linearLayout_invoiceNumber);
        View linearLayoutParagonNumber = view.findViewById(R.id.linearLayout_paragonNumber);
        View linearLayoutLocation = view.findViewById(R.id.linearLayout_location);
        editAmount = view.findViewById(R.id.editText_amount);
        EditText editComment = view.findViewById(R.id.editText_comment);
        editInvoiceNumber = view.findViewById(R.id.editText_invoiceNumber);
        EditText editParagonNumber = view.findViewById(R.id.editText_paragonNumber);
        EditText editIssueDate = view.findViewById(R.id.editText_issueDate);
        EditText editIssueTime = view.findViewById(R.id.editText_issueTime);
        EditText editCustomerId = view.findViewById(R.id.editText_customerId);
        EditText editMunicipality = view.findViewById(R.id.editText_municipality);
        EditText editStreetName = view.findViewById(R.id.editText_streetName);
        EditText editAxisX = view.findViewById(R.id.editText_axisX);
        EditText editAxisY = view.findViewById(R.id.editText_axisY);
        EditText editLocationOther = view.findViewById(R.id.editText_locationOther);
        RadioButton radioIco = view.findViewById(R.id.radioButton_ico);
        RadioButton radioDic = view.findViewById(R.id.radioButton_dic);
        RadioButton radioIcDph = view.findViewById(R.id.radioButton_icDph);
        RadioButton radioIne = view.findViewById(R.id.radioButton_ine);
        RadioButton radioAddress = view.findViewById(R.id.radioButton_address);
        RadioButton radioGps = view.findViewById(R.id.radioButton_gps);
        RadioButton radioOther = view.findViewById(R.id.radioButton_other);

        // Prefilling happens only on first creation, because after recreation the EditTexts
        // restore their own text. Example: sum 12.35 and rounding 0.02 give -(12.35 - 0.02) =
        // -12.33, shown with two decimals. Both fields are then locked so that the values taken
        // from the existing receipt cannot be edited.
        if (savedInstanceState == null && hasReceipt) {
            Receipt receipt = new Receipt(receiptAsJsonString);
            double receiptTotal = -(receipt.getSum() - receipt.getRounding()); // Push the receipt's sum into the edit field, swapping the sign
            editAmount.setText(DataHelper.formatNumber(receiptTotal, 2));
            editAmount.setEnabled(false);
            editInvoiceNumber.setText(receipt.getInvoiceNumber());
            editInvoiceNumber.setEnabled(false);
        }

        // enable/disable editfields when choosing the locationType
        CompoundButton.OnCheckedChangeListener radioButtonListener = (buttonView, isChecked) -> {
            // Only the newly checked button acts, so the unchecked event from the previously
            // selected button does not change the fields. Each location field is editable only
            // while its own radio button is the selected one.
            if (isChecked) {
                editMunicipality.setEnabled(buttonView == radioAddress);
                editStreetName.setEnabled(buttonView == radioAddress);
                editAxisX.setEnabled(buttonView == radioGps);
                editAxisY.setEnabled(buttonView == radioGps);
                editLocationOther.setEnabled(buttonView == radioOther);
            }
        };
        radioAddress.setOnCheckedChangeListener(radioButtonListener);
        radioGps.setOnCheckedChangeListener(radioButtonListener);
        radioOther.setOnCheckedChangeListener(radioButtonListener);
        // Address ends up as the default location type; when the listener runs for it,
        // municipality and street become editable and the GPS and other fields are disabled.
        radioGps.setChecked(true);
        radioAddress.setChecked(true);

        // show datePicker and timePicker
        editIssueDate.setOnClickListener(v -> showDatePicker(editIssueDate, editIssueTime));
        // The picker opens both on focus and on click, so it appears on the first tap (which moves
        // the focus) and also on later taps while the field already has focus.
        editIssueDate.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) showDatePicker(editIssueDate, editIssueTime);
        });
        editIssueTime.setOnClickListener(v -> showTimePicker(editIssueDate, editIssueTime));
        editIssueTime.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) showTimePicker(editIssueDate, editIssueTime);
        });

        editComment.setVisibility(View.GONE); // do nepouzivam
        view.findViewById(R.id.textView_comment).setVisibility(View.GONE);
        String title = null;
        // Each case hides the sections its type does not use. The invoice title gets the storno
        // suffix only when a receipt was passed in.
        switch (receiptType) {
            case TYPE_DEPOSIT:
                title = getString(R.string.Deposit) + " " + EkasaUtils.getCurrency();
                // The key listener allows only digits and the two separators, so a minus sign
                // cannot be typed for deposits and withdrawals.
                editAmount.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
                linearLayoutCustomerId.setVisibility(View.GONE);
                linearLayoutInvoiceNumber.setVisibility(View.GONE);
                linearLayoutParagonNumber.setVisibility(View.GONE);
                linearLayoutLocation.setVisibility(View.GONE);
                // When a cash machine is configured, the cash machine activity starts at once, and
                // the amount it counts comes back through onActivityResult into editAmount.
                if (Configuration.isCashmatic(getContext())) {
                    startCashmatic(getContext(), DeviceCashmatic.ACTION_DEPOSIT);
                }
                break;
            case TYPE_WITHDRAW:
                title = getString(R.string.Withdraw) + " " + EkasaUtils.getCurrency();
                editAmount.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
                linearLayoutCustomerId.setVisibility(View.GONE);
                linearLayoutInvoiceNumber.setVisibility(View.GONE);
                linearLayoutParagonNumber.setVisibility(View.GONE);
                linearLayoutLocation.setVisibility(View.GONE);
                if (Configuration.isCashmatic(getContext())) {
                    startCashmatic(getContext(), DeviceCashmatic.ACTION_WITHDRAW);
                }
                break;
            case TYPE_INVOICE:
                title = getString(R.string.Payment_invoice) + (hasReceipt ? " - " + getString(R.string.Storno) : "");
                linearLayoutParagonNumber.setVisibility(View.GONE);
                linearLayoutCustomerId.setVisibility(View.GONE);
                linearLayoutLocation.setVisibility(View.GONE);
                break;
            case TYPE_INVOICE_QR:
                title = getString(R.string.Payment_invoice_QR);
                linearLayoutParagonNumber.setVisibility(View.GONE);
                linearLayoutCustomerId.setVisibility(View.GONE);
                linearLayoutLocation.setVisibility(View.GONE);
                break;
            case TYPE_PARAGON:
                title = getString(R.string.Register_paragon);
                linearLayoutAmount.setVisibility(View.GONE);
                linearLayoutCustomerId.setVisibility(View.GONE);
                linearLayoutInvoiceNumber.setVisibility(View.GONE);
                linearLayoutLocation.setVisibility(View.GONE);
                break;
            case TYPE_PARAGON_INVOICE:
                title = getString(R.string.Register_paragon_invoice);
                linearLayoutCustomerId.setVisibility(View.GONE);
                linearLayoutLocation.setVisibility(View.GONE);
                break;
            case TYPE_CUSTOMER:
                title = getString(R.string.Customer_identification);
                linearLayoutAmount.setVisibility(View.GONE);
                linearLayoutInvoiceNumber.setVisibility(View.GONE);
                linearLayoutParagonNumber.setVisibility(View.GONE);
                linearLayoutLocation.setVisibility(View.GONE);
                break;
            case TYPE_LOCATION:
                title = getString(R.string.Register_location);
                linearLayoutAmount.setVisibility(View.GONE);
                linearLayoutCustomerId.setVisibility(View.GONE);
                linearLayoutInvoiceNumber.setVisibility(View.GONE);
                linearLayoutParagonNumber.setVisibility(View.GONE);
                break;
        }

        AlertDialog dialog;
        // Deposit and withdraw get the extra "Register and Print" neutral button. Paragon and
        // customer label the positive button OK, and every other type labels it Register.
        boolean showButtonRegisterZero = receiptType == TYPE_WITHDRAW || receiptType == TYPE_DEPOSIT;
        boolean showButtonOK = receiptType == TYPE_PARAGON || receiptType == TYPE_CUSTOMER;
        dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(title)
                .setPositiveButton(showButtonOK ? R.string.OK : R.string.Register, (dialog1, whichButton) -> {
                    // Every field is read whatever the type, so hidden fields supply their
                    // (usually empty) text. For deposit and withdraw the comment is the fixed
                    // "Print: No" marker, which the neutral button's "Print: Yes" is set against;
                    // other types send the hidden comment field. The date and time are joined as
                    // "date time" before Utils.getDatetimeAsLong converts them.
                    String amount = editAmount.getText().toString();
                    String comment = showButtonRegisterZero || receiptType == TYPE_WITHDRAW ? getString(R.string.Print) + ": " + getString(R.string.No) : editComment.getText().toString();
                    String invoiceNumber = editInvoiceNumber.getText().toString();
                    String paragonNumber = editParagonNumber.getText().toString();
                    long issueDatetime = Utils.getDatetimeAsLong(editIssueDate.getText().toString() + " " + editIssueTime.getText().toString());
                    String customerId = editCustomerId.getText().toString();
                    // INE is the fallback when none of the first three radio buttons is checked.
                    // Of the location fields, only those of the checked type are sent and the rest
                    // are null.
                    String customerIdType = radioIco.isChecked() ? "ICO" : radioDic.isChecked() ? "DIC" : radioIcDph.isChecked() ? "IC_DPH" : "INE";
                    String municipality = radioAddress.isChecked() ? editMunicipality.getText().toString() : null;
                    String streetName = radioAddress.isChecked() ? editStreetName.getText().toString() : null;
                    String axisX = radioGps.isChecked() ? editAxisX.getText().toString() : null;
                    String axisY = radioGps.isChecked() ? editAxisY.getText().toString() : null;
                    String locationOther = radioOther.isChecked() ? editLocationOther.getText().toString() : null;
                    ((EkasaSpecialDialogListener) getActivity()).onClickOkEkasaSpecialReceipt(receiptType, amount, comment, invoiceNumber, paragonNumber, issueDatetime,
                            customerId, customerIdType, municipality, streetName, axisX, axisY, locationOther);
                })
                // register and print, shown only for deposit and withdraw
                .setNeutralButton(showButtonRegisterZero ? getString(R.string.Register_and_Print) : receiptType == TYPE_WITHDRAW ? getString(R.string.Register_and_Print) : null, (dialog12, whichButton) -> {
                    // Only deposit and withdraw get this button, because for other types the label
                    // is null and AlertDialog leaves the button out. It sends the amount with a
                    // "Print: Yes" comment, null for every other field and 0 as the issue time.
                    String amount = editAmount.getText().toString();
                    String comment = receiptType == TYPE_WITHDRAW ? getString(R.string.Print) + ": " + getString(R.string.Yes) : getString(R.string.Print) + ": " + getString(R.string.Yes);
                    ((EkasaSpecialDialogListener) getActivity()).onClickOkEkasaSpecialReceipt(receiptType, amount, comment, null, null, 0L,
                            null, null, null, null, null, null, null);
                }).create();

        // zprovozni validaci vstupnich dat a zablokuj tlacitko, pokud data nejsou korektni
        TextWatcher validator = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // getButton returns the buttons only after the dialog has been shown, which is why
                // onStart triggers the first run of this watcher. Both buttons follow the same
                // validation result.
                boolean allOk = checkValues();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(allOk);
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(allOk);
            }

            private boolean checkValues() {
                // Amounts must lie within ±10000000 inclusive, and paragon numbers within 1 to
                // 4294967295 inclusive. Invoice numbers must be 1 to 49 characters long, because
                // checkText uses a strict upper bound.
                switch (receiptType) {
                    case TYPE_DEPOSIT:
                    case TYPE_WITHDRAW:
                        return checkDouble(editAmount, -10000000, 10000000);
                    case TYPE_INVOICE:
                    case TYPE_INVOICE_QR:
                        return checkDouble(editAmount, -10000000, 10000000) && checkText(editInvoiceNumber, 50);
                    case TYPE_PARAGON_INVOICE:
                        return checkDouble(editAmount, -10000000, 10000000) && checkText(editInvoiceNumber, 50) && checkLong(editParagonNumber, 1, 4294967295L) && checkDate(editIssueDate) && checkTime(editIssueTime);
                    case TYPE_PARAGON:
                        return checkLong(editParagonNumber, 1, 4294967295L) && checkDate(editIssueDate) && checkTime(editIssueTime);
                    case TYPE_CUSTOMER:
                        // matches needs the whole string to fit the pattern: for ICO, "12345678"
                        // passes while "1234567" and "12345678 " fail.
                        if (radioIco.isChecked()) return checkText(editCustomerId, "[0-9]{8}");
                        else if (radioDic.isChecked()) return checkText(editCustomerId, "[0-9]{10}");
                        else if (radioIcDph.isChecked()) return checkText(editCustomerId, "SK[0-9]{10}");
                        else if (radioIne.isChecked()) return checkText(editCustomerId, "[0-9a-zA-Z]{1,50}");
                        // no customer id type checked: falls through to the location checks
                    case TYPE_LOCATION:
                        // Only the fields of the selected location type are checked. GPS
                        // coordinates may have 1 to 19 characters and the other text up to 254.
                        if (radioAddress.isChecked()) {
                            return checkText(editMunicipality, 100) && checkText(editStreetName, 100);
                        } else if (radioGps.isChecked()) {
                            return checkText(editAxisX, 20) && checkText(editAxisY, 20);
                        } else if (radioOther.isChecked()) {
                            return checkText(editLocationOther, 255);
                        } else {
                            return false;
                        }
                }
                // An unknown type returns false, so both buttons stay disabled.
                return false;
            }
        };
        // The same watcher is attached to every input, hidden ones included, so any edit re-checks
        // the form for the current type. Radio button changes are not watched, so switching the
        // customer id or location type is not re-validated until some text changes.
        editAmount.addTextChangedListener(validator);
        editInvoiceNumber.addTextChangedListener(validator);
        editCustomerId.addTextChangedListener(validator);
        editMunicipality.addTextChangedListener(validator);
        editStreetName.addTextChangedListener(validator);
        editAxisX.addTextChangedListener(validator);
        editAxisY.addTextChangedListener(validator);
        editLocationOther.addTextChangedListener(validator);
        editIssueDate.addTextChangedListener(validator);
        editIssueTime.addTextChangedListener(validator);
        editParagonNumber.addTextChangedListener(validator);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // DialogFragment shows the dialog inside super.onStart, so the buttons exist by now.
        // Setting the same text fires afterTextChanged, which runs the first validation and
        // disables the buttons when the prefilled or empty input is invalid.
        editAmount.setText(editAmount.getText());
    }

    /**
     * The picker opens on the date already in the field. If the field is empty or cannot be
     * parsed, the exception is swallowed and the calendar keeps the current date. Calendar.MONTH
     * is zero-based, which is what DatePickerDialog expects.
     */
    private void showDatePicker(final EditText editIssueDate, final EditText editIssueTime) {

        final Calendar iAmCal = Calendar.getInstance();
        try {
            iAmCal.setTime(new SimpleDateFormat("dd.MM.yyyy").parse(editIssueDate.getText().toString()));
        } catch (Exception ignored) {
        }
        int day = iAmCal.get(Calendar.DATE);
        int month = iAmCal.get(Calendar.MONTH);
        int year = iAmCal.get(Calendar.YEAR);

        new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The date is written without zero padding, so 5 March 2024 becomes "5.3.2024".
                // SimpleDateFormat still parses that with "dd.MM.yyyy", so checkDate accepts it.
                editIssueDate.setText(dayOfMonth + "." + (monthOfYear + 1) + "." + year);
                editIssueDate.selectAll();
                if (editIssueTime.getText().toString().isEmpty()) {
                    // The hour comes from the same calendar. If the date field held "5.3.2024",
                    // the calendar is at midnight of that day and the time becomes "0:00"; if it
                    // was empty, the current hour is used, for example "14:00".
                    editIssueTime.setText(iAmCal.get(Calendar.HOUR_OF_DAY) + ":00");
                }
            }

        }, year, month, day).show();
    }

    /**
     * The picker opens on the time in the field when it parses, and otherwise on the current time.
     * The picker uses a 24-hour clock.
     */
    private void showTimePicker(final EditText editIssueDate, final EditText editIssueTime) {

        final Calendar iAmCal = Calendar.getInstance();
        try {
            iAmCal.setTime(new SimpleDateFormat("h:mm").parse(editIssueTime.getText().toString()));
        } catch (Exception ignored) {
        }
        int hour = iAmCal.get(Calendar.HOUR_OF_DAY);
        int minute = iAmCal.get(Calendar.MINUTE);

        new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Minutes are zero-padded and hours are not, so 9 hours 5 minutes becomes "9:05".
                editIssueTime.setText(String.format("%d:%02d", hourOfDay, minute));
                editIssueTime.selectAll();
                if (editIssueDate.getText().toString().isEmpty()) {
                    // The date is taken from the same calendar: today when the time field was
                    // empty or unparsable, otherwise the date produced by parsing the time alone.
                    editIssueDate.setText(iAmCal.get(Calendar.DAY_OF_MONTH) + "." + (iAmCal.get(Calendar.MONTH) + 1) + "." + iAmCal.get(Calendar.YEAR));
                }
            }

        }, hour, minute, true).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // An activity that returns no data, for example one that was cancelled, leaves the fields
        // unchanged.
        if (data == null) {
            return;
        }

        if (requestCode == REQUEST_CODE_SCANNER) {

            String scannerResult = data.getStringExtra("code");
            processScannerResult(scannerResult);
        } else if (requestCode == REQUEST_CODE_CASHMATIC) {
            // A deposit reads the "inserted" extra and a withdrawal reads "dispensed"; a missing
            // extra gives 0, shown as a zero amount with two decimals.
            double result = receiptType == TYPE_DEPOSIT ? data.getDoubleExtra("inserted", 0) : data.getDoubleExtra("dispensed", 0);
            editAmount.setText(DataHelper.formatNumber(result, 2));
        }
    }

    /**
     * The scanned text is split on spaces into ICO, invoice number and amount. The ICO is compared
     * with the ICO in the identity XML stored in default preferences. A null or short result
     * throws, and the catch leaves the fields as they are.
     */
    private void processScannerResult(String scannerResult) {

        try {
            String[] arr = scannerResult.split(" ");
            String ico = arr[0];

            // pokud je jine ICO, zahod
            String xmlIdentity = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("xmlIdentity", "");
            IdentityData identityData = new IdentityData(xmlIdentity);
            String originalIco = identityData.getIco();
            if (!ico.equals(originalIco)) {
                showWarningAndDismiss(ico);
                return; // nelogovat do edit polozek
            }

            String invoice = arr[1];
            // The invoice number is locked after a successful scan, while the amount stays
            // editable.
            editInvoiceNumber.setText(invoice);
            editInvoiceNumber.setEnabled(false);

            String amount = arr[2];
            editAmount.setText(amount);

        } catch (Exception e) {
            // malformed scanner data is ignored
        }
    }

    /**
     * Pressing OK dismisses this fragment too, so a QR code with a foreign ICO ends the whole
     * special receipt dialog.
     */
    @SuppressLint("StringFormatInvalid")
    private void showWarningAndDismiss(String ico) {

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.Warning)
                .setMessage(ico + " - " + getString(R.string.ICO_does_not_match))
                .setPositiveButton(R.string.OK, (dialog1, whichButton) -> dismiss()).create();
        dialog.show();
    }

    /**
     * Passes only when the length is above 0 and below the limit, so a limit of 50 allows 1 to 49
     * characters, and MessageCreator.checkChars must return zero.
     */
    private boolean checkText(EditText editText, int length) {
        String value = editText.getText().toString();
        return value.length() > 0 && value.length() < length && MessageCreator.checkChars(value) == 0x00;
    }

    /**
     * String.matches requires the whole text to match the pattern, not just a part of it.
     */
    private boolean checkText(EditText editText, String regEx) {
        return editText.getText().toString().matches(regEx);
    }

    /**
     * Only whether parsing succeeds is checked. parse(String) reads from the start of the text and
     * the format is lenient by default, so "32.1.2024" rolls over into February and trailing text
     * is ignored.
     */
    private boolean checkDate(EditText editText) {
        try {
            String editTextAsString = editText.getText().toString();
            new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).parse(editTextAsString);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Same approach as checkDate, with the "h:mm" pattern.
     */
    private boolean checkTime(EditText editText) {
        try {
            String editTextAsString = editText.getText().toString();
            new SimpleDateFormat("h:mm", Locale.getDefault()).parse(editTextAsString);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Both bounds are inclusive. Empty or non-numeric text, or a value outside the long range,
     * throws NumberFormatException and returns false.
     */
    private boolean checkLong(EditText editText, long min, long max) {
        try {
            String value = editText.getText().toString();
            long longValue = Long.parseLong(value);
            return longValue >= min && longValue <= max;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Both bounds are inclusive. Empty or unparsable text throws inside Double.parseDouble and
     * returns false.
     */
    private boolean checkDouble(EditText editText, double min, double max) {
        try {
            String value = editText.getText().toString();
            double doubleValue = Double.parseDouble(value);
            return doubleValue >= min && doubleValue <= max;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The action and currency go to the cash machine activity as extras. Its result returns under
     * REQUEST_CODE_CASHMATIC to this fragment's onActivityResult.
     */
    private void startCashmatic(Context context, int actionType) {
        Intent intent = new Intent(context, ActivityCashmatic.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("action", actionType);
        intent.putExtra("currency", EkasaUtils.getCurrency());
        intent.setFlags(0);
        startActivityForResult(intent, REQUEST_CODE_CASHMATIC);
    }

    /**
     * The hosting activity implements this to receive the dialog's values. Fields that do not
     * apply to the type arrive as empty strings from the positive button, or as null and 0 from
     * the neutral button.
     */
    public interface EkasaSpecialDialogListener {
        void onClickOkEkasaSpecialReceipt(int receiptType, String amount, String comment, String invoiceNumber, String paragonNumber, long issueDateTime,
                                          String customerId, String customerIdType, String municipality, String streetName, String axisX, String axisY, String locationOther);
    }
}
