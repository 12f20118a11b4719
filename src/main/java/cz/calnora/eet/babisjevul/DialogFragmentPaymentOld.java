/*
 * Shows the payment dialog for one receipt and hands the paid receipt to EetSenderTask. The
 * receipt travels as JSON through fragment arguments or saved state and is rebuilt in
 * onCreateDialog, where it is totalled once. That total feeds the cash and card button labels, the
 * change shown while the received amount is typed, and the SumUp charge. Cash and the second card
 * button send right away. The first card button, when SumUp is on and premium is allowed, first
 * opens SumUp login; onActivityResult then starts charge() and, after a successful checkout, adds
 * card details to the comment and sends, and every send path dismisses the dialog.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvevo.merchant.reader.api.SumUpAPI;
import com.fenvevo.merchant.reader.api.SumUpLogin;
import com.fenvevo.merchant.reader.api.SumUpPayment;
import com.fenvevo.merchant.reader.models.TransactionInfo;

import cz.calnora.Utils;

import java.math.BigDecimal;
import java.util.Locale;

public class DialogFragmentPaymentOld extends DialogFragment {

    /**
     * Working copy rebuilt from JSON in onCreateDialog; the button handlers and onActivityResult
     * change it before sending, and onSaveInstanceState writes it back out.
     */
    private Receipt receipt;

    /**
     * Host activity that receives EetSenderTask's completion; it is chosen in onCreateDialog from
     * the host's type.
     */
    private EetSenderTask.OnDoneListener listener;

    /**
     * LOGIN and PAYMENT are passed to the SumUp screens, and onActivityResult switches on them to
     * tell the two results apart.
     */
    private static final int
            REQUEST_CODE_LOGIN = 101,
            REQUEST_CODE_PAYMENT = 102,
            REQUEST_CODE_PAYMENT_SETTINGS = 103;

    /**
     * Serializes the receipt to JSON under the "receipt" key, so the dialog later works on a copy
     * rebuilt from that string, not on the caller's object, and the data survives fragment
     * recreation.
     */
    public static DialogFragmentPaymentOld newInstance(Receipt receipt) {

        DialogFragmentPaymentOld fragment = new DialogFragmentPaymentOld();

        Bundle args = new Bundle();
        args.putString("receipt", receipt.getReceiptAsJsonString());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String jsonReceipt;

        // On first creation the arguments are read; after recreation the saved state wins, since
        // it holds any changes made before.
        if (savedInstanceState == null)
            jsonReceipt = getArguments().getString("receipt");
        else
            jsonReceipt = savedInstanceState.getString("receipt", "");

        receipt = new Receipt(jsonReceipt);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_payment_old, null);

        // The non-short-circuit & evaluates both settings, and the flag is true only when
        // isExcludeTax and isTaxable are both true.
        receipt.checkItemsTaxes(Configuration.isExcludeTax(getContext()) & Configuration.isTaxable(getContext()), false);
        // The total is computed once and rounded to two decimals; this one value is captured by
        // the button labels, the change display and nothing recomputes it later.
        final double sum = DataHelper.round(Receipt.getSumByItems(receipt.getItems(), receipt.isEur()), 2);

        receipt.setSum(sum);

        FragmentActivity activity = getActivity();
        // The host must be ActivityStorno, ActivityCalculator or ActivityMain; any other host type
        // fails the last cast with ClassCastException.
        if (activity instanceof ActivityStorno) listener = (ActivityStorno)activity;
        else if (activity instanceof ActivityCalculator) listener = (ActivityCalculator)activity;
        else listener = (ActivityMain)activity;

        final Spinner spinner = (Spinner)(view.findViewById(R.id.spinner_shopIds));

        String shopIds = Configuration.getShopId(getContext());
        // A space-separated setting such as "A B" yields a spinner with two choices. A single ID
        // hides the chooser row, and the spinner then has no adapter, so its selected item is
        // null.
        if (shopIds.contains(" ")) {
            String[] shopList = shopIds.split(" ");
            ArrayAdapter adapterShopIds = new ArrayAdapter(getContext(), R.layout.spinner_item, shopList);
            spinner.setAdapter(adapterShopIds);
        } else {
            view.findViewById(R.id.layout_shopIds).setVisibility(View.GONE);
        }

        // Default-locale formatting, so the separator may be a comma, e.g. 12,50 €; the input
        // parsing below accepts either separator.
        String cash = String.format(Locale.getDefault(), "%.2f €", sum);

        Button buttonByCash = (Button) view.findViewById(R.id.button_cash);
        buttonByCash.setText("\n" + getString(R.string.By_cash).toUpperCase() +  " " +
                cash + "\n");

        buttonByCash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The paid amount is set before and again after createSum, so it ends equal to the
                // sum as createSum leaves it.
                receipt.setPaidBy1(receipt.getSum());
                receipt.createSum();
                receipt.setPaidBy1(receipt.getSum());

                try {
                    // The received amount is read only for non-EUR receipts; empty or unparsable
                    // input throws, is ignored, and leaves the receipt's received amount
                    // unchanged.
                    if (!receipt.isEur()) {
                        double amount = Double.valueOf(((EditText) view.findViewById(R.id.editText_receivedAmount)).getText().toString().replace(',', '.'));
                        receipt.setReceivedAmount(amount);
                    }
                } catch (Exception e) {}

                // The shop picked in the spinner goes with the receipt; the sender then runs
                // asynchronously and the dialog closes at once.
                receipt.setShopId((String) spinner.getSelectedItem());
                new EetSenderTask(getActivity(), receipt, listener).execute();
                dismiss();
            }
        });

        // ------ card ------

        final String card = String.format(Locale.getDefault(), "%.2f %s", sum, "€");

        final boolean isSumup = Configuration.isSumUp(getActivity());
        final boolean premium = DataHelper.isPremiumAllowed(getActivity());

        Button buttonByCard = (Button) view.findViewById(R.id.button_card);
        // The card button appears only when the confirm setting is on.
        buttonByCard.setVisibility(Configuration.isConfirm(getActivity()) ? View.VISIBLE: View.GONE);
        buttonByCard.setText("\n" + getString(R.string.By_card).toUpperCase() +  " " +
                card + "\n");
        buttonByCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                receipt.setPaidBy1(receipt.getSum());

                // Card-registration setting: 0 stores a fixed marker string as FIK, 1 clears it,
                // and any other value leaves FIK as it is.
                switch (Configuration.getRegByCard(getActivity())) {
                    case 0: receipt.setFik("NEREGISTROVAT"); break;
                    case 1: receipt.setFik(""); break;
                }

                // With SumUp and premium, the dialog stays open and sending waits for login and
                // checkout through onActivityResult; otherwise the receipt is sent immediately.
                if (isSumup && premium) {
                    final SumUpLogin sumUpLogin = SumUpLogin.builder("YOUR_SUMUP_AFFILIATE_KEY").build();
                    SumUpAPI.openLoginActivity(getActivity(), sumUpLogin, REQUEST_CODE_LOGIN);
                } else {
                    new EetSenderTask(getActivity(), receipt, listener).execute();
                    dismiss();
                }
            }
        });

        // The SumUp logo shows whenever SumUp is configured; the disabled marker is added when
        // premium is missing, which is the case where the card button skips SumUp.
        view.findViewById(R.id.imageview_sumup).setVisibility(isSumup ? View.VISIBLE: View.GONE);
        view.findViewById(R.id.imageview_disabled).setVisibility((isSumup && !premium) ? View.VISIBLE: View.GONE);

        Button buttonByCard2 = (Button) view.findViewById(R.id.button_card2);
        // The second card button needs both the confirm and next-terminal settings; it applies the
        // same FIK rule but never goes through SumUp.
        buttonByCard2.setVisibility((Configuration.isConfirm(getActivity()) && Configuration.isNextCardTerminal(getActivity())) ? View.VISIBLE: View.GONE);
        buttonByCard2.setText("\n" + getString(R.string.By_card).toUpperCase() +  " " +
                card + "\n");
        buttonByCard2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                receipt.setPaidBy1(receipt.getSum());

                switch (Configuration.getRegByCard(getActivity())) {
                    case 0:
                        receipt.setFik("NEREGISTROVAT");
                        break;
                    case 1:
                        receipt.setFik("");
                        break;
                }

                new EetSenderTask(getActivity(), receipt, listener).execute();
                dismiss();
            }
        });

        final EditText editTextReceivedAmount = (EditText) view.findViewById(R.id.editText_receivedAmount);
        editTextReceivedAmount.setVisibility(Configuration.isReceivedAmount(getActivity()) ? View.VISIBLE : View.GONE);

        editTextReceivedAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // unparsable input counts as zero received
                double received = 0.0;
                try {
                    received = Double.valueOf(s.toString().replace(',', '.'));
                } catch (Exception e) {}
                // Example: sum 42.30 and input 50,5 becomes 50.5, giving 8.20 in the title after
                // the Return text. Input up to the sum, or none, restores the Payment title.
                double vratit = received - sum;
                if (vratit > 0) {
                    String vratitStr = String.format(Locale.getDefault(), "%.2f €", vratit);
                    getDialog().setTitle(getString(R.string.Return) + " " + vratitStr);
                } else {
                    getDialog().setTitle(R.string.Payment);
                }
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.Payment)
                .create();
        // Taps outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);

        // The keyboard opens with the dialog only when the received-amount field is shown and the
        // keyboard-hidden setting is off.
        if (Configuration.isReceivedAmount(getActivity()) && !Configuration.isKeyboardHidden(getActivity())) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current receipt, with the handlers' edits, under the key onCreateDialog reads
        // back.
        outState.putString("receipt", receipt.getReceiptAsJsonString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no Intent is ignored and the dialog stays open.
        if (data == null) return;

        final Bundle extras = data.getExtras();
        final int smpResultCode = extras.getInt("smp-result-code");
        final String smpMessage = extras.getString("smp-message");

        System.out.println("Result code: " + smpResultCode);
        System.out.println("Message:     " + smpMessage);

        switch (requestCode) {
            case REQUEST_CODE_LOGIN:
                // A login result code of 1 or 11 goes on to checkout; any other code leaves the
                // dialog open with nothing sent.
                if (smpResultCode == 1 || smpResultCode == 11) {
                    charge();
                }
                break;
            case REQUEST_CODE_PAYMENT:
                final String smpTransactionCode = extras.getString("smp-tx-code");
                System.out.println(smpTransactionCode == null ? "" : "Transaction Code: " + smpTransactionCode);
                final TransactionInfo info = extras.getParcelable("tx-info");
                System.out.println(info != null ? "Transaction Info : " + info : "");
                // On success the card type, last four digits and transaction code are appended to
                // the comment, after a blank line if a comment already exists. The receipt is then
                // sent.
                if (smpResultCode == 1) {
                    String message = info.getCard().getType() + " **** **** **** " + info.getCard().getLast4Digits() + "\n" + getString(R.string.Transaction_code) + " " + info.getTransactionCode();

                    String comment = receipt.getComment();
                    if (comment == null || comment.isEmpty())
                        receipt.setComment(message);
                    else
                        receipt.setComment(
                                comment + "\n\n" +
                                message
                        );

                    new EetSenderTask(getActivity(), receipt, listener).execute();
                    dismiss();
                } else {
                    // On failure the SumUp message and code are shown and the dialog stays open,
                    // so the card button can be pressed again.
                    Utils.showDialogOK(getActivity(), getString(R.string.Transaction_error), smpMessage + "\n\n"+getString(R.string.Error_code)+": " + smpResultCode);
                }
                break;
        }
    }

    /**
     * Starts a SumUp checkout in EUR for the receipt's stored sum and skips SumUp's success
     * screen; the result comes back tagged REQUEST_CODE_PAYMENT.
     */
    private void charge() {
        final double total = receipt.getSum();
        final SumUpPayment.Currency currency = SumUpPayment.Currency.EUR;

        SumUpPayment payment = SumUpPayment.builder()
                .total(new BigDecimal(total))
                .currency(currency)
                .skipSuccessScreen()
                .build();

        SumUpAPI.checkout(getActivity(), payment, REQUEST_CODE_PAYMENT);
    }
}
