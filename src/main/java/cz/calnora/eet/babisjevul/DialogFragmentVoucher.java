/*
 * Collects a voucher price and voucher number, plus a choice between the given VAT rate and zero,
 * and passes them to ActivityMain, which must be the hosting activity. The VAT rate arrives
 * through the fragment arguments. checkValues is rerun on every edit of either field and once when
 * the dialog is shown, and it keeps OK enabled only while both inputs pass its checks.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import sk.meldelor.ekasa.datamessages.MessageCreator;

public class DialogFragmentVoucher extends DialogFragment {

  private EditText editPrice;
  private EditText editVoucherNumber;
  private AlertDialog dialog;

  /**
   * Fragment arguments are restored when the system recreates the fragment, so vat survives that
   * where a plain field would not.
   */
  public static DialogFragmentVoucher newInstance(double vat) {
    DialogFragmentVoucher ret = new DialogFragmentVoucher();
    Bundle bundle = new Bundle();
    bundle.putDouble("vat", vat);
    ret.setArguments(bundle);
    return ret;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle bundle = getArguments();
    final double vat = bundle.getDouble("vat");

    View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_voucher, null);

    editPrice         = (EditText) view.findViewById(R.id.editText_price);
    editVoucherNumber = (EditText) view.findViewById(R.id.editText_voucherNumber);

    RadioGroup group = (RadioGroup) view.findViewById(R.id.radioGroup_vats);
    RadioButton button_non_zero_vat = (RadioButton) view.findViewById(R.id.radioButton_non_zero_vat);
    RadioButton button_zero_vat     = (RadioButton) view.findViewById(R.id.radioButton_zero_vat);
    // With a positive rate the button is labelled with the rounded rate, for example 21.0 becomes
    // "21 %"; with a zero or negative rate only the zero option remains, and it is preselected.
    if ( vat > 0.0 )
      button_non_zero_vat.setText(String.format("%.0f %%", vat));
    else {
      button_non_zero_vat.setVisibility(View.GONE);
      button_zero_vat.setChecked(true);
    }
    group.setVisibility( ! Configuration.isTaxable(getActivity()) ? View.GONE : View.VISIBLE );  // visible only in taxable mode

    dialog = new AlertDialog.Builder(getActivity()).setView(view)
      .setTitle(R.string.Enter_voucher)
      .setPositiveButton("OK", (dialog1, which) -> {
        String price         = editPrice.getText().toString();
        String voucherNumber = editVoucherNumber.getText().toString();
        ActivityMain activityMain = (ActivityMain) getActivity();
        // The price goes out as the raw text that checkValues accepted; the rate is 0 when the
        // zero button is checked, otherwise the argument vat.
        activityMain.onClickOkVoucher(price, button_zero_vat.isChecked() ? 0 : vat, voucherNumber);
      })
      .create();

    TextWatcher textWatcher = new TextWatcher() {
      public void afterTextChanged(Editable s)                                            {  checkValues(); }
      public void beforeTextChanged(CharSequence s, int start, int count, int after)      {  }
      public void onTextChanged(CharSequence s, int start, int before, int count)        {  }
    };

    // The positive button exists only once the dialog is shown, so the first check runs here and
    // starts OK disabled while the fields are empty.
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        checkValues();
      }
    });

    editPrice.addTextChangedListener(textWatcher);
    editVoucherNumber.addTextChangedListener(textWatcher);
    return dialog;
  }

  /**
   * A price that fails to parse, for example "12,50" or "", keeps the -1 default and so fails the
   * range test.
   */
  private void checkValues() {

    double price = -1.0;
    try {
      price = Double.parseDouble(editPrice.getText().toString());
    } catch (Exception e) {}

    String voucherNumber = editVoucherNumber.getText().toString();

    // Accepts prices above 0 up to 10000000 inclusive and voucher numbers of 1 to 49 characters
    // for which checkChars returns 0; for example "12.5" with "A1" passes if checkChars returns 0
    // for "A1".
    boolean isOK =
      ( (price > 0.0) && (price <= 10000000) &&                                            // 0 < price <= 10E6
        ! (voucherNumber.isEmpty() ||                                                      // empty
            (voucherNumber.length() >= 50) ||
            (MessageCreator.checkChars(voucherNumber) != 0))
      );

    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isOK);
  }
}
