/*
 * Shows the payment dialog for one receipt and turns the amounts entered per payment method into
 * the receipt's paid-by fields before handing it to EetSenderTask for sending and printing.
 * onCreateDialog rebuilds the receipt from JSON, wires a button and optional entry field per
 * method, and keeps running totals in the by* fields through processValue, which also sets which
 * buttons are enabled. Card, transfer and cash-machine payments first start an external terminal,
 * app or activity; its result returns through onActivityResult, forwardResult or a callback, which
 * either sends the receipt or resets that paid-by amount and shows an error. The receipt and
 * progress dialog are static so that the static SumUp helpers can reach them.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;

import com.fenvevo.merchant.reader.api.SumUpAPI;
import com.fenvevo.merchant.reader.api.SumUpLogin;
import com.fenvevo.merchant.reader.api.SumUpPayment;
import com.fenvevo.merchant.reader.models.TransactionInfo;

import cz.calnora.SoapCommunicator;
import cz.calnora.Utils;

import io.renbeza.client.Failure;
import io.renbeza.client.domain.Transaction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.qrpay_lib.QrDisplayActivity;


/**
 * A DialogFragment whose only argument is the receipt as a JSON string under "receipt", as built
 * by newInstance.
 */
public class DialogFragmentPayment extends DialogFragment
{
/**
 * Receipt being paid; it is static so the static startSumup can read its card amount, and each
 * onCreateDialog call replaces it with a fresh instance parsed from JSON.
 */
private static Receipt r;

/**
 * Cash rounding mode from Configuration, used by getRounded, getRoundedDown and the cash input
 * filter: 1 gives steps of 0.05, 2 whole units, 3 multiples of 5, and any other value two
 * decimals.
 */
private int cashRounding;

/**
 * Selects the card terminal: 1 and 4 go to startNexo, 2 to SumUp, 3 to startRenbeza, 5 to
 * start7Pay, 6 to startNexi, 7 to startPax; other values print without a terminal.
 */
private int cardTerminalType;
private boolean isPremium;
private boolean isPickingEnabled;

/**
 * Host activity that EetSenderTask reports to once the receipt has been sent.
 */
private EetSenderTask.OnDoneListener listener;

/**
 * Receives the ACTION_PRINT broadcast during the QR payment; registered at the end of
 * onCreateDialog and unregistered in onDismiss.
 */
private BroadcastReceiver printReceiver;

private Button buttonCash;
private Button buttonCard;
private Button buttonCard2;
private Button buttonTickets;
private Button buttonVouchers;
private Button buttonTransfer;
private Button button5;
private Button button6; // ostatní
private Button buttonPicking;
private Button buttonPay;

private TextView textviewReturn;
private CheckBox checkAdditionalCurrency;
private CheckBox checkBoxTakeaway;


/**
 * Amounts typed into each entry field, kept up to date by processValue; the buttons subtract the
 * other methods from the total to fill in the rest.
 */
private double byCash = 0;
private double byCard = 0;
private double byCard2 = 0;
private double byTickets = 0;
private double byVouchers = 0;
private double byTransfer = 0;
private double by5 = 0;
private double by6 = 0;

/**
 * Starts true so an empty email never blocks payment; processValue updates it whenever the email
 * field changes.
 */
private boolean isValidEmail = true;

/**
 * Method selectors passed to processValue to pick which by* field receives the parsed amount; -1
 * matches none and only refreshes the buttons.
 */
private final static int BY_CASH = 0;
private final static int BY_CARD = 1;
private final static int BY_CARD2 = 2;
private final static int BY_TICKETS = 3;
private final static int BY_VOUCHERS = 4;
private final static int BY_TRANSFER = 40;
private final static int BY_5 = 50;
private final static int BY_6 = 60;

/**
 * ARGB colour used to show the receipt total.
 */
static final int RED = 0xfff44336;
/**
 * Request codes that tell onActivityResult which external flow has returned.
 */
private static final int SUMUP_REQUEST_CODE_LOGIN    = 101;
private static final int SUMUP_REQUEST_CODE_PAYMENT  = 102;
private static final int SUMUP_REQUEST_CODE_PAYMENT_SETTINGS = 103;
private static final int QR_REQUEST_CODE = 104;
private static final int NEXO_REQUEST_CODE = 200;
private static final int CASHMATIC_REQUEST_CODE = 300;

/**
 * Selector that makes processValue validate and store the email instead of an amount.
 */
private static final int CHECK_EMAIL = 9;

private ActivityResultLauncher<Intent> activityResultLauncher;

/**
 * Static so the static startSumup can create it and later result handlers can close it.
 */
private static ProgressDialog progressDialog;

public static final String EXTRA_ACTION_PRINT = "action_print";
public static final String PRINT_TYPE_RECEIPT = "receipt";
public static final String PRINT_TYPE_QR_CODE = "qr_code";
public static final String EXTRA_PRINT_TEXT = "print_text";

/* QrPay extras */
public static final String EXTRA_VERSION = "version";
public static final String EXTRA_AMOUNT_IN_CENTS = "amount_in_cents";
public static final String EXTRA_IBAN = "iban";
public static final String EXTRA_DIC = "dic";
public static final String EXTRA_QR_DATA = "qr_data";
public static final String EXTRA_CREATED_AT = "created_at";
public static final String EXTRA_MESSAGE = "message";
public static final String EXTRA_CONFIRMATION_DATA = "confirmation_data";
public static final String EXTRA_IDENTITY_DATA = "identity_data";
public static final String EXTRA_AUTH_DATA = "auth_data";
public static final String EXTRA_AUTH_PASSWORD = "auth_password";
public static final String EXTRA_CREDITOR_NAME = "creditor_name";
public static final String EXTRA_CONFIRMATION_REQUIRED = "confirmation_required";
public static final String EXTRA_TRANSACTION_ID = "transaction_id";
/**
 * Broadcast action the print receiver listens for; it is also passed to the QR activity under
 * EXTRA_ACTION_PRINT so that activity can ask this dialog to print.
 */
static final String ACTION_PRINT = "sk.meldelor.qrpay.action.PRINT";


/**
 * Passes the receipt as JSON in the arguments, so the dialog can rebuild it after the fragment is
 * recreated.
 */
static public DialogFragmentPayment newInstance(Receipt r)
{
	DialogFragmentPayment frag = new DialogFragmentPayment();
	Bundle args = new Bundle();
	args.putString("receipt", r.getReceiptAsJsonString());
	frag.setArguments(args);
	return frag;
}

@Override
public Dialog onCreateDialog(Bundle savedInstanceState)
{
	String jsonReceipt;
	// On first creation the receipt comes from the arguments; after recreation it comes from
	// onSaveInstanceState, so payment fields set before the state was saved are kept.
	if (savedInstanceState == null)
		jsonReceipt = getArguments().getString("receipt");
	else
		jsonReceipt = savedInstanceState.getString("receipt", "");
	r = new Receipt(jsonReceipt);

	// Stores each item's original VAT so unticking the takeaway box can restore it after the
	// takeaway rate overwrote it.
	for (Item i : r.getItems())
	{
		i.savedValue = i.vat;
	}

	cashRounding = Configuration.getCashRounding(getContext());

	View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_payment, null);

	// SumUp card payment is allowed with premium, with bit 2 set in the license level, or when the
	// app is an API client for receipts; otherwise terminal type 2 falls through to printing only.
	boolean isSumupMerchantContained = DataHelper.isPremiumAllowed(getContext()) || ((DataHelper.getLicenseLevel(getContext()) & 2) != 0) || Configuration.isApiClientForReceipts(getContext());


	isPremium = DataHelper.isPremiumAllowed(getContext());


	boolean isSales =r.getType() == EetDb.RECEIPT_TYPE_INVOICE;

    // Entry mode with one amount field per method is used only when received-amount entry is
    // configured and the receipt is not an invoice; without it each method button pays the whole
    // total at once.
    boolean isENC = Configuration.isReceivedAmount(getContext()) && !isSales;
	boolean isCard = Configuration.isPaymentCard(getContext());
    boolean isCard2 = Configuration.isNextCardTerminal(getContext());
    boolean isTickets = Configuration.isPaymentTicket(getContext()) && !isSales;
    boolean isVouchers = Configuration.isPaymentVoucher(getContext()) && !isSales;
    boolean isTransfer = Configuration.isPaymentTransfer(getContext());
    boolean isRoomloan = Configuration.isPaymentRoomloan(getContext()) && !isSales;
    boolean isOther = Configuration.isPaymentOther(getContext()) && !isSales;
    boolean isPicking = Configuration.isPaymentPicking(getContext()) && !isSales;

    cardTerminalType = Configuration.getCardTerminalType(getContext());

	isPickingEnabled = !Configuration.isNoReg(getContext()) && !isSales;

	r.checkItemsTaxes(Configuration.isExcludeTax(getContext()) & Configuration.isTaxable(getContext()));

	double total;
	// Invoices keep their stored sum; other receipts are summed from their items and rounded to
	// two decimals, for example item totals of 10.005 and 2.36 give 12.37 if DataHelper.round
	// rounds half up.
	if (isSales)
		total = r.getSum();
	else
		total = DataHelper.round(Receipt.getSumByItems(r.getItems()), 2);

	r.setSum(total);
	r.setAdditionalCurrency(false);

	textviewReturn = (TextView)view.findViewById(R.id.textView_return);

	Activity activity = getActivity();

	// The host must be one of these four activities, each acting as the OnDoneListener; any other
	// activity type makes the final cast throw.
	if (activity instanceof ActivityStorno)
		listener = (ActivityStorno)activity;
	else if (activity instanceof ActivityCalculator)
		listener = (ActivityCalculator)getActivity();
	else if (activity instanceof ActivityReceipts)
		listener = (ActivityReceipts)getActivity();
	else
		listener = (ActivityMain)getActivity();


	// The 7Pay result arrives at this callback, not at onActivityResult; it is handed there, whose
	// "softpos_ecr" branch reads it.
	activityResultLauncher =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
					result -> onActivityResult(0, result.getResultCode(), result.getData()));

	checkAdditionalCurrency = (CheckBox)view.findViewById(R.id.checkbox_additional_currency);

	checkAdditionalCurrency.setVisibility(Configuration.isAdditionalCurrency(getContext()) ? View.VISIBLE : View.GONE);
	checkAdditionalCurrency.setText(Configuration.getAdditionalCurrency(getContext()));
	// Switching the additional currency sets or clears the exchange rate on the receipt and
	// relabels the cash button with the converted amount.
	checkAdditionalCurrency.setOnCheckedChangeListener((buttonView, isChecked) ->
			{
		r.setAdditionalCurrency(isChecked);
		r.setExchangeRate(isChecked ? Configuration.getExchangeRate(getContext()) : 0);
		buttonCash.setText(createTextByCash(total));
    });

	checkBoxTakeaway = (CheckBox)view.findViewById(R.id.checkbox_takeaway);

	boolean isTakeaway = Configuration.isTaxable(getContext()) && (Configuration.getTakeawayTax(getContext()) > 0);

	checkBoxTakeaway.setVisibility(isTakeaway ? View.VISIBLE : View.GONE);
	// Ticking applies the configured takeaway VAT rate to every item; unticking puts back each
	// item's VAT saved when the dialog was created.
	checkBoxTakeaway.setOnCheckedChangeListener((buttonView, isChecked) ->
	{

        double takeawayTax = Configuration.getTakeawayTax(getContext());
		for (Item i : r.getItems())
		{
			i.vat = isChecked ? takeawayTax : i.savedValue;
		}

    });

	// --- pokud existuje více prodejních míst ---- >

	Spinner spinnerShopIds = (Spinner) view.findViewById(R.id.spinner_shopIds);

	String sShopId = Configuration.getShopId(getContext()); // můžeme sem vložit více sub-shopId oddělených mezi sebou mezerami
	// With a single shop ID the selector is hidden and its spinner has no adapter, so
	// getSelectedItem returns null and the pay handlers store null as the shop ID.
	if (sShopId.contains(" "))
	{
		final String[] shopIds = sShopId.split(" ");

		ArrayAdapter arrayAdapter = new ArrayAdapter(getContext(), R.layout.spinner_item, shopIds);
		spinnerShopIds.setAdapter(arrayAdapter);
	}
	else
		view.findViewById(R.id.layout_shopIds).setVisibility(View.GONE);
	// <----

	//--- cash ----->

	EditText editTextCash = (EditText)view.findViewById(R.id.editText_receivedCash);
	editTextCash.setVisibility(isENC ? View.VISIBLE : View.GONE);
	// Every edit in an entry field goes through processValue, which stores the new amount and
	// recomputes the change text and button states.
	editTextCash.addTextChangedListener(new TextWatcher()
	{
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable editable)
		{
			processValue(editable, BY_CASH, isENC);
		}
	});

	// omezení desetinných míst hotovosti podle zaokrouhlení
	editTextCash.setFilters(new InputFilter[] {(source, start, end, dest, dstart, dend) ->
			{
				// Rebuilds the text as it would be after the edit by removing the replaced range
				// and inserting the new characters, so the rules check the whole future value;
				// returning an empty string rejects the edit, null accepts it.
				String sDest = dest.toString().substring(0, dstart) + dest.toString().substring(dend);
				sDest = sDest.substring(0, dstart) + source.toString() + sDest.substring(dstart);

				// Either a dot or a comma counts as the decimal separator; pos then points at it,
				// so the substring from pos includes the separator itself.
				int pos = sDest.indexOf('.');
				if (pos == -1)
					pos = sDest.indexOf(',');

				if (cashRounding == 2) // omezím na 0 míst
				{

					// In whole-unit mode at most two decimals may be typed and the last one must
					// be 0: "12.0" is accepted, "12.5" is rejected.
					if (pos >= 0)
					{
						if (sDest.substring(pos).length() > 3)
							return "";
						if ((sDest.substring(pos).length() == 2) && !sDest.substring(pos).endsWith("0"))
							return "";
						if ((sDest.substring(pos).length() == 3) && !sDest.substring(pos).endsWith("0"))
							return "";

					}
				}
				else
    				if (cashRounding == 1) // omezím na násobky 0.05
				{

					// In 0.05 mode at most two decimals are allowed and a second decimal must be 0
					// or 5: "12.3" and "12.35" are accepted, "12.37" is rejected.
					if (pos >= 0)
					{
						if (sDest.substring(pos).length() > 3)
							return "";
						if ((sDest.substring(pos).length() == 3) && !sDest.substring(pos).endsWith("0") && !sDest.substring(pos).endsWith("5"))
							return "";
					}
				}

				return null;
			}

	});

	// karta ---->

	EditText editTextCard = (EditText)view.findViewById(R.id.editText_receivedCard);
	editTextCard.setVisibility(isENC && isCard ? View.VISIBLE : View.GONE);
	editTextCard.addTextChangedListener(new TextWatcher()
	{
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable editable)
		{
			processValue(editable, BY_CARD, isENC);
		}
	});

	// karta2 ---->

	EditText editTextCard2 = (EditText)view.findViewById(R.id.editText_receivedCard2);
	editTextCard2.setVisibility(isENC && isCard2 ? View.VISIBLE : View.GONE);
	editTextCard2.addTextChangedListener(new TextWatcher()
	{
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable editable)
		{
			processValue(editable, BY_CARD2, isENC);
		}
	});

	// stravenky ---->

	EditText editTextTickets = (EditText)view.findViewById(R.id.editText_receivedTickets);
	editTextTickets.setVisibility(isENC && isTickets ? View.VISIBLE : View.GONE);
	editTextTickets.addTextChangedListener(new TextWatcher()
	{
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable editable)
		{
			processValue(editable, BY_TICKETS, isENC);
		}
	});

	// poukázky ---->

	EditText editTextVouchers = (EditText)view.findViewById(R.id.editText_receivedVouchers);
	editTextVouchers.setVisibility(isENC && isVouchers ? View.VISIBLE : View.GONE);
	editTextVouchers.addTextChangedListener(new TextWatcher()
	{
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable editable)
		{
			processValue(editable, BY_VOUCHERS, isENC);
		}
	});

	// TRANSFER ---->

	EditText editTextTRANSFER = (EditText)view.findViewById(R.id.editText_receivedTRANSFER);
	editTextTRANSFER.setVisibility(isENC && isTransfer ? View.VISIBLE : View.GONE);
	editTextTRANSFER.addTextChangedListener(new TextWatcher()
	{
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable editable)
		{
			processValue(editable, BY_TRANSFER, isENC);
		}
	});

	// okamžitý odečet ---->

	EditText editTextROOMLOAN = (EditText)view.findViewById(R.id.editText_receivedROOMLOAN);
	editTextROOMLOAN.setVisibility(isENC && isRoomloan ? View.VISIBLE : View.GONE);
	editTextROOMLOAN.addTextChangedListener(new TextWatcher()
	{
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable editable)
		{
			processValue(editable, BY_5, isENC);
		}
	});

	// zbývá ---->

	EditText editTextOTHER = (EditText)view.findViewById(R.id.editText_receivedOTHER);
	editTextOTHER.setVisibility(isENC && isOther ? View.VISIBLE : View.GONE);
	editTextOTHER.addTextChangedListener(new TextWatcher()
	{
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable editable)
		{
			processValue(editable, BY_6, isENC);
		}
	});

	//--- cash ----->

	buttonCash = (Button)view.findViewById(R.id.button_cash);
    String strCash = createTextByCash(total);
	buttonCash.setText(strCash);
	// In entry mode the cash button fills the cash field with what remains after all other
	// methods, rounded for cash; otherwise it pays the whole total in cash.
	buttonCash.setOnClickListener(v ->
			{
				if (isENC)
				{
					// kolik zbývá zaplatit
					double byZbyva = total - byCard - byCard2 - byTickets - byVouchers - byTransfer - by5 - by6;

					// A remaining amount of zero writes nothing; a negative remainder is written
					// only for a storno receipt, where refunds are negative.
					if ((byZbyva > 0) || (!r.getStornoNumber().isEmpty() && (byZbyva < 0))) // neukládám až 0 do pole
						editTextCash.setText(DataHelper.formatNumber(
								getRounded(cashRounding, byZbyva), 2));
				}
				else
				{
					// The cash amount and the receipt sum both become the rounded total and the
					// difference is stored as rounding; for example 12.37 in 0.05 mode becomes
					// 12.35 with rounding -0.02.
					r.setPaidBy0(getRounded(cashRounding, total));

					r.setSum(getRounded(cashRounding, total));

					r.setRounding(DataHelper.round(r.getSum() - total, 2));

					r.setShopId((String) spinnerShopIds.getSelectedItem());

					// byCash is stored as the received amount only in the home currency; with the
					// additional currency ticked it is not stored.
					if (!r.isAdditionalCurrency())
						r.setReceivedAmount(byCash);

					// With a cash machine configured and a non-zero cash amount, sending waits for
					// ActivityCashmatic's result in onActivityResult.
					if (Configuration.isCashmatic(getContext()) && (r.getPaidBy0() != 0))
					{
						startCashmatic(getContext(), r.getPaidBy0());
					}
					else
					{
						new EetSenderTask(getContext(), r, listener).execute();
						dismiss();
					}
				}

			});


	ImageButton buttoDeleteCut = (ImageButton)view.findViewById(R.id.imageButton_deleteCash);
	buttoDeleteCut.setVisibility(isENC ? View.VISIBLE : View.GONE);
	buttoDeleteCut.setOnClickListener(v ->
	{
		editTextCash.setText("");
	});

    // <-----

    // --- card ----->

	View layoutCard = view.findViewById(R.id.layout_card);
	layoutCard.setVisibility(isCard ? View.VISIBLE : View.GONE);

	final String strByCard = getString(R.string.By_card);
	buttonCard = (Button)view.findViewById(R.id.button_card);

	buttonCard.setVisibility(isCard ? View.VISIBLE : View.GONE);
	buttonCard.setText(strByCard);
	// In entry mode the card button puts the remainder into the first card field and clears the
	// second, so the second card amount is not subtracted; otherwise the whole total goes to
	// paid-by 1 and the configured terminal is started.
	buttonCard.setOnClickListener(v ->
			{
				if (isENC)
				{
					double byZbyva = total - byCash - byTickets - byVouchers - byTransfer - by5 - by6;
					if ((byZbyva > 0) || (!r.getStornoNumber().isEmpty() && (byZbyva < 0)))
					{
						editTextCard.setText(DataHelper.formatNumber(byZbyva, 2));
						editTextCard2.setText("");
					}
				}
				else
				{
					r.setPaidBy1(total);
					r.setShopId((String) spinnerShopIds.getSelectedItem());
					// A setting of 0 marks the receipt with the fixed value "NEREGISTROVAT" as its
					// FIK, 1 clears the FIK, and any other value leaves it unchanged.
					int regByCard = Configuration.getRegByCard(getContext());
					if (regByCard == 0)
						r.setFik("NEREGISTROVAT");
					else if (regByCard == 1)
						r.setFik("");

					// Each terminal start method sends the receipt only after its own result
					// arrives; only the final branch sends and dismisses at once.
					if ((cardTerminalType == 1) || (cardTerminalType == 4))
						startNexo();
					else if (cardTerminalType == 3)
						startRenbeza();
					else if ((cardTerminalType == 2) && isSumupMerchantContained)
						startSumup(getActivity());
					else
					if (cardTerminalType == 5)
						start7Pay();
					else
					if (cardTerminalType == 6)
						startNexi();
					else 	if (cardTerminalType == 7)
						startPax();
					else
					{

						// jen vytiskni
						new EetSenderTask(getContext(), r, listener).execute();

						dismiss();
					}
				}

			});

	// Shows the icon matching the configured terminal; the disabled icon appears when SumUp is
	// selected but not allowed, and with no terminal one of two icons shows whether the app is an
	// API client for receipts.
	view.findViewById(R.id.imageview_sumup).setVisibility(cardTerminalType==2 ? View.VISIBLE : View.GONE);
	view.findViewById(R.id.imageview_nexo).setVisibility(cardTerminalType==1 ? View.VISIBLE : View.GONE);
	view.findViewById(R.id.imageview_renbeza).setVisibility(cardTerminalType==3 ? View.VISIBLE : View.GONE);
	view.findViewById(R.id.imageview_besteron).setVisibility(cardTerminalType==4 ? View.VISIBLE : View.GONE);
	view.findViewById(R.id.imageview_7pay).setVisibility(cardTerminalType==5 ? View.VISIBLE : View.GONE);

	view.findViewById(R.id.imageview_disabled).setVisibility((cardTerminalType==2) && !isSumupMerchantContained ? View.VISIBLE : View.GONE);
	view.findViewById(R.id.imageview_missing).setVisibility((cardTerminalType==0) && !Configuration.isApiClientForReceipts(getContext()) ? View.VISIBLE : View.GONE);
	view.findViewById(R.id.imageview_wifi).setVisibility((cardTerminalType==0) && Configuration.isApiClientForReceipts(getContext()) ? View.VISIBLE : View.GONE);



	ImageButton buttonDeleteCard = (ImageButton)view.findViewById(R.id.imageButton_deleteCard);
	buttonDeleteCard.setVisibility(isENC ? View.VISIBLE : View.GONE);
	buttonDeleteCard.setOnClickListener(v ->
						{
                                editTextCard.setText("");
                        });

    // <-----

	// --- card2 ----->

	View layoutCard2 = view.findViewById(R.id.layout_card2);
	layoutCard2.setVisibility(isCard2 ? View.VISIBLE : View.GONE);

	buttonCard2 = (Button)view.findViewById(R.id.button_card2);

	buttonCard2.setVisibility(isCard2 ? View.VISIBLE : View.GONE);
	buttonCard2.setText(strByCard);
	// The second card button shares paid-by 1 with the first, and outside entry mode it always
	// prints without starting a terminal.
	buttonCard2.setOnClickListener(v ->
	{
		if (isENC)
		{
			double byZbyva = total - byCash - byTickets - byVouchers - byTransfer - by5 - by6;
			if ((byZbyva > 0) || (!r.getStornoNumber().isEmpty() && (byZbyva < 0)))
			{
				editTextCard2.setText(DataHelper.formatNumber(byZbyva, 2));
				editTextCard.setText("");
			}
		}
		else
		{
			r.setPaidBy1(total);
			r.setShopId((String) spinnerShopIds.getSelectedItem());
			int regByCard = Configuration.getRegByCard(getContext());
			if (regByCard == 0)
				r.setFik("NEREGISTROVAT");
			else if (regByCard == 1)
				r.setFik("");

				// jen vytiskni
				new EetSenderTask(getContext(), r, listener).execute();

				dismiss();
		}

	});

	// deleteCard2

	ImageButton buttonDeleteCard2 = (ImageButton)view.findViewById(R.id.imageButton_deleteCard2);
	buttonDeleteCard2.setVisibility((isENC && isCard2) ? View.VISIBLE : View.GONE);
	buttonDeleteCard2.setOnClickListener(v ->
						{
                                editTextCard2.setText("");
                        });

    // <-----

	// --- tickets ----->

	View layoutTickets = view.findViewById(R.id.layout_ticket);
	layoutTickets.setVisibility(isTickets ? View.VISIBLE : View.GONE);

	buttonTickets = (Button)view.findViewById(R.id.button_tickets);
	if (Configuration.IS_HU) // místo stravenky stravenkové karty (účet zaměstnance)
		buttonTickets.setText(R.string.By_employee_card);

	// Ticket payment needs premium; processValue later also requires a valid email when there are
	// no entry fields.
	buttonTickets.setEnabled(isPremium);

	buttonTickets.setOnClickListener(v ->
						{
                                if (isENC)
                                {
									double byZbyva = total - byCash - byCard - byCard2 - byVouchers - byTransfer - by5 - by6;
									if ((byZbyva > 0) || (!r.getStornoNumber().isEmpty() && (byZbyva < 0)))
                                        editTextTickets.setText(DataHelper.formatNumber(byZbyva, 2));
                                }
								else
								{
									r.setPaidBy2(total);
                                    r.setShopId((String) spinnerShopIds.getSelectedItem());
									// jen vytiskni
									new EetSenderTask(getContext(), r, listener).execute();

									dismiss();
								}
                            });


	ImageButton buttonDeleteTickets = (ImageButton)view.findViewById(R.id.imageButton_deleteTickets);
	buttonDeleteTickets.setVisibility(isENC ? View.VISIBLE : View.GONE);
	buttonDeleteTickets.setOnClickListener(v ->
						{
                                editTextTickets.setText("");
                        });

    // <-----

    // --- vouchers ----->

	View layoutVouchers = view.findViewById(R.id.layout_voucher);
	layoutVouchers.setVisibility(isVouchers ? View.VISIBLE : View.GONE);

	buttonVouchers = (Button)view.findViewById(R.id.button_vouchers);
	buttonVouchers.setEnabled(isPremium);
	buttonVouchers.setOnClickListener(v ->
				{
					if (isENC)
					{
						double byZbyva =total - byCash - byCard - byCard2 - byTickets - byTransfer - by5 - by6;
						if ((byZbyva > 0) || (!r.getStornoNumber().isEmpty() && (byZbyva < 0)))
							editTextVouchers.setText(DataHelper.formatNumber(byZbyva, 2));
					}
					else
					{
						r.setPaidBy3(total);
						r.setShopId((String) spinnerShopIds.getSelectedItem());
						// jen vytiskni
						new EetSenderTask(getContext(), r, listener).execute();

						dismiss();
					}


				});

	ImageButton buttonDeleteVouchers = (ImageButton)view.findViewById(R.id.imageButton_deleteVouchers);
	buttonDeleteVouchers.setVisibility(isENC ? View.VISIBLE : View.GONE);
	buttonDeleteVouchers.setOnClickListener(v ->
			{
				editTextVouchers.setText("");
			});

    // <-----

   // --- TRANSFER ----->

	View layoutTRANSFER = view.findViewById(R.id.layout_TRANSFER);
	layoutTRANSFER.setVisibility(isTransfer ? View.VISIBLE : View.GONE);

	buttonTransfer = (Button)view.findViewById(R.id.button_TRANSFER);
	buttonTransfer.setOnClickListener(v ->
				{
					if (isENC)
					{
						double byZbyva = total - byCash - byCard - byCard2 - byTickets - byVouchers - by5 - by6;
						if ((byZbyva > 0) || (!r.getStornoNumber().isEmpty() && (byZbyva < 0)))
							editTextTRANSFER.setText(DataHelper.formatNumber(byZbyva, 2));
					}
					else
					{
						// In the Slovak build a transfer first shows a QR code through startQr and
						// sends only after onDoneQr reports success.
						r.setPaidBy4(total);
						r.setShopId((String) spinnerShopIds.getSelectedItem());
						// pokud jsem na Slovensku - zobrazím QR kód
						if (Configuration.IS_SK)
							startQr();
						else
						{ // jen vytiskni
							new EetSenderTask(getContext(), r, listener).execute();

							dismiss();
						}
					}

				});

	ImageButton buttoDeleteTRANSFER = (ImageButton)view.findViewById(R.id.imageButton_deleteTRANSFER);
	buttoDeleteTRANSFER.setVisibility(isENC ? View.VISIBLE : View.GONE);
	buttoDeleteTRANSFER.setOnClickListener(v ->
	{
		editTextTRANSFER.setText("");
	});

    // <-----

	// --- ROOMLOAN ----->

	View layoutROOMLOAN = view.findViewById(R.id.layout_ROOMLOAN);
	layoutROOMLOAN.setVisibility(isRoomloan ? View.VISIBLE : View.GONE);

	button5 = (Button)view.findViewById(R.id.button_ROOMLOAN);
    button5.setEnabled(isPremium);
	button5.setOnClickListener(v ->
                        {
							if (isENC)
							{
								double byZbyva = total - byCash - byCard - byCard2 - byTickets - byVouchers - byTransfer - by6;
								if ((byZbyva > 0) || (!r.getStornoNumber().isEmpty() && (byZbyva < 0)))
									editTextROOMLOAN.setText(DataHelper.formatNumber(byZbyva, 2));
							}
							else
							{ //jen vytiskni
    							r.setPaidBy5(total);
    							r.setShopId((String) spinnerShopIds.getSelectedItem());
								new EetSenderTask(getContext(), r, listener).execute();
								dismiss();
							}

						});


	ImageButton buttoDeleteROOMLOAN = (ImageButton)view.findViewById(R.id.imageButton_deleteROOMLOAN);
	buttoDeleteROOMLOAN.setVisibility(isENC ? View.VISIBLE : View.GONE);
	buttoDeleteROOMLOAN.setOnClickListener(v ->
	{
		editTextROOMLOAN.setText("");
	});

    // <-----

	// --- OTHER ----->

	View layoutOTHER = view.findViewById(R.id.layout_OTHER);
	layoutOTHER.setVisibility(isOther ? View.VISIBLE : View.GONE);

	button6 = (Button)view.findViewById(R.id.button_OTHER);
    button6.setEnabled(isPremium);
	button6.setOnClickListener(v ->
	{
		if (isENC)
		{
			double byZbyva = total - byCash - byCard - byCard2 - byTickets - byVouchers - byTransfer - by5;
			if ((byZbyva > 0)|| (!r.getStornoNumber().isEmpty() && (byZbyva < 0)))
				editTextOTHER.setText(DataHelper.formatNumber(byZbyva, 2));
		}
		else
		{ // jen vytiskni
                        r.setPaidBy6(total);
                        r.setShopId((String) spinnerShopIds.getSelectedItem());
                        new EetSenderTask(getContext(), r, listener).execute();
                        dismiss();
                }
	});

	ImageButton buttoDeleteOTHER = (ImageButton)view.findViewById(R.id.imageButton_deleteOTHER);
	buttoDeleteOTHER.setVisibility(isENC ? View.VISIBLE : View.GONE);
	buttoDeleteOTHER.setOnClickListener(v ->
	{
		editTextOTHER.setText("");
	});

    // <-----

    // email ----->

	View layoutEmail = view.findViewById(R.id.layout_email);
	layoutEmail.setVisibility(Configuration.isMailRecipts(getContext()) ? View.VISIBLE : View.GONE);

	EditText editTextEmail = (EditText)view.findViewById(R.id.editText_email);
	editTextEmail.addTextChangedListener(new TextWatcher()
	{
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable editable)
		{
			processValue(editable, CHECK_EMAIL, isENC);
		}
	});


	ImageButton buttonDeleteEmail = (ImageButton)view.findViewById(R.id.imageButton_deleteEmail);
	buttonDeleteEmail.setOnClickListener(v ->
	{
                editTextEmail.setText("");

                });

    // <-----

	// ***** picking ----->
	buttonPicking = (Button)view.findViewById(R.id.button_picking);
	// Picking changes the receipt type instead of recording a payment, so the paid-by fields stay
	// as they are; it is hidden for storno receipts.
	buttonPicking.setEnabled(isPremium && isPickingEnabled);
	buttonPicking.setVisibility(isPicking && (r.getStornoNumber().isEmpty()) ? View.VISIBLE : View.GONE);
	buttonPicking.setOnClickListener(v ->
	{
		r.setType(EetDb.RECEIPT_TYPE_PICKING);

		// jen vytiskni
		new EetSenderTask(getContext(), r, listener).execute();

		dismiss();
	});


    //*******

	// ----------
	buttonPay = (Button)view.findViewById(R.id.button_pay);
	buttonPay.setVisibility(isENC ? View.VISIBLE : View.GONE);
	// Settles all methods at once: cash takes whatever the others leave, rounded for cash, while
	// the typed cash is kept as the received amount so the change can be shown.
	buttonPay.setOnClickListener(v ->
			{
				// For example, a total of 12.37 with 5.00 by card leaves 7.37, which 0.05 mode
				// turns into about 7.35 as the cash paid.
				double byCashEdit = getRounded(cashRounding, total - byCard - byCard2 - byTickets - byVouchers - byTransfer - by5 - by6);

				r.setPaidBy0(byCashEdit);
				// Both card fields are merged into paid-by 1, which the terminal start methods
				// charge.
				r.setPaidBy1(byCard + byCard2);
				r.setPaidBy2(byTickets);
				r.setPaidBy3(byVouchers);
				r.setPaidBy4(byTransfer);
				r.setPaidBy5(by5);
				r.setPaidBy6(by6);
				r.setReceivedAmount(byCash);
                r.setShopId((String) spinnerShopIds.getSelectedItem());
				if (Configuration.isKeyboardHidden(getContext()))
				{
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(buttonPay.getWindowToken(), 0);
				}

				// Only one external flow starts per press, tested in this order: the cash machine,
				// a card terminal when the first card field is above zero, then the QR transfer;
				// otherwise the receipt is sent at once.
				if (Configuration.isCashmatic(getContext()) && (r.getPaidBy0() != 0))
				{
					startCashmatic(getContext(), r.getPaidBy0());
				}
				else
					// if card pay over terminal
					if ((byCard > 0) && ((cardTerminalType == 1) || (cardTerminalType == 4))) // nexo
					startNexo();
				else
				if ((byCard > 0) && (cardTerminalType == 3)) // renbeza
					startRenbeza();
				else
				if ((byCard > 0) && (cardTerminalType == 2) && isSumupMerchantContained) // sumup
					startSumup(getActivity());
				else
					if ((byCard > 0) && (cardTerminalType == 5)) // 7pay
						start7Pay();
					else
						if ((byCard > 0) && (cardTerminalType == 6)) // Nexi
							startNexi();
						else
							if ((byCard > 0) && (cardTerminalType == 7)) // Pax
								startPax();
				else
				if ((byTransfer > 0) && Configuration.IS_SK) // QR TRANSFER
					startQr();
				else
				{ // cash
					new EetSenderTask(getContext(), r, listener).execute();

					dismiss();
				}

			});

	// For a new storno the fields are filled with the negated payments of the original receipt, so
	// a refund defaults to the same split; NaN values from the receipt become 0.
	if ((savedInstanceState == null) && (!r.getStornoNumber().isEmpty()))
	{
		byCash = -r.getPaidBy0();
		if (Double.isNaN(byCash)) byCash = 0;
		byCard = -r.getPaidBy1();
		if (Double.isNaN(byCard)) byCard = 0;
		byTickets = -r.getPaidBy2();
		if (Double.isNaN(byTickets)) byTickets = 0;
		byVouchers = -r.getPaidBy3();
		if (Double.isNaN(byVouchers)) byVouchers = 0;
		byTransfer = -r.getPaidBy4();
		if (Double.isNaN(byTransfer)) byTransfer = 0;
		by5 = -r.getPaidBy5();
		if (Double.isNaN(by5)) by5 = 0;
		by6 = -r.getPaidBy6();
		if (Double.isNaN(by6)) by6 = 0;

		// Setting the text fires each field's watcher, which parses the text again into the same
		// by* field.
		if (byCash != 0)
			editTextCash.setText(DataHelper.formatNumber(byCash, 2));
		if (byCard != 0)
			editTextCard.setText(DataHelper.formatNumber(byCard, 2));
		if (byTickets != 0)
			editTextTickets.setText(DataHelper.formatNumber(byTickets, 2));
		if (byVouchers != 0)
			editTextVouchers.setText(DataHelper.formatNumber(byVouchers, 2));
		if (byTransfer != 0)
			editTextTRANSFER.setText(DataHelper.formatNumber(byTransfer, 2));
		if (by5 != 0)
			editTextROOMLOAN.setText(DataHelper.formatNumber(by5, 2));
		if (by6 != 0)
			editTextOTHER.setText(DataHelper.formatNumber(by6, 2));
	}

	AlertDialog ad = new AlertDialog.Builder(getContext())
					.setView(view)
					.create();

	// Prevents a stray tap outside the dialog from closing it with a payment half entered.
	ad.setCanceledOnTouchOutside(false);

	// Shows the total with two decimals and the currency, all in red.
	String text = String.format(Locale.getDefault(), "%.2f %s", r.getSum(), EkasaUtils.getCurrency());
	SpannableString spannableString = new SpannableString(text);
	ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(RED);
	spannableString.setSpan(foregroundColorSpan, 0, text.length(), 0);
	TextView textViewSum = (TextView)view.findViewById(R.id.textView_sum);
	textViewSum.setText(spannableString);

	if (isENC && !Configuration.isKeyboardHidden(getContext()))
		ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

	// Called with no text and selector -1: the parse fails and gives 0, no field is updated, and
	// only the change text and button states are set.
	processValue(null, -1, isENC); // počáteční stav tlačítek

	printReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			printQr(intent);

		}
	};

	// Registered on the host activity so print requests sent during the QR flow reach printQr
	// while this dialog is open.
	IntentFilter intentFilter = new IntentFilter(ACTION_PRINT);
	// From Android 13 a receiver registered at runtime must state whether it is exported. It is
	// exported, as the QR print broadcast also comes from the separate qrpay app.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		getActivity().registerReceiver(printReceiver, intentFilter, Context.RECEIVER_EXPORTED);
	else
		getActivity().registerReceiver(printReceiver, intentFilter);

	return ad;
}

@Override
public void onDismiss(DialogInterface dialog)
{
	// Unregistering can throw when the receiver is not registered on this activity; the exception
	// is ignored so dismissal always completes.
	super.onDismiss(dialog);

	try
	{
		getActivity().unregisterReceiver(printReceiver);
	}
	catch (Exception e)
	{

    }
   }

@Override
public void onSaveInstanceState(Bundle outState)
{
	super.onSaveInstanceState(outState);
	// Saves the receipt including the paid-by fields already set, which onCreateDialog reads back
	// on recreation.
	outState.putString("receipt", r.getReceiptAsJsonString());
}


/**
 * The card terminals' results (101, 102, 200) arrive at the host activity, which started them;
 * this hands them on to its open payment dialog.
 */
public static void forwardResult(androidx.fragment.app.FragmentActivity host, int requestCode, int resultCode, Intent data)
{
	// The payment dialog must have been shown under the tag "dialogPayment"; if none is found the
	// result is dropped.
	DialogFragmentPayment payment = (DialogFragmentPayment) host.getSupportFragmentManager().findFragmentByTag("dialogPayment");
	if (payment != null)
	{
		payment.onActivityResult(requestCode, resultCode, data);
	}
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data)
{
	// A result without data, such as a cancelled activity, only closes the progress dialog and
	// leaves the payment dialog open.
	if (data == null)
	{
		Utils.closeProgressDialog(progressDialog, getActivity());
		return;

	}


    // After the cash machine succeeds, the inserted amount becomes the received amount when cash
    // was due; a non-zero card part then goes to the Nexo or SumUp terminal instead of sending.
    if (requestCode == CASHMATIC_REQUEST_CODE) // cashmatic only
	{

		if (resultCode == Activity.RESULT_OK)
		{
			if (r.getPaidBy0() > 0)
			{
				double deposited = data.getDoubleExtra("inserted", 0);

				r.setReceivedAmount(deposited);
			}


			// With no card part the receipt is sent now; for terminal types other than 1, 2 and 4
			// a remaining card part starts nothing.
			if (Double.isNaN(r.getPaidBy1()) || (r.getPaidBy1() == 0))
			{
				new EetSenderTask(getContext(), r, listener).execute();
				dismiss();
				return;
			}

			// zbytek platby kartou přes terminál
			if ((cardTerminalType== 1) || (cardTerminalType== 4))
				startNexo();
			else if ((cardTerminalType== 2))
				startSumup(getActivity());

		}

	}
	else
		if (requestCode == NEXO_REQUEST_CODE)
	{

		// The Nexo app returns its answer as XML under "NEXO_RESPONSE"; a missing answer only
		// closes the progress dialog.
		if (resultCode == Activity.RESULT_OK)
		{
            String nexoResponseXML = data.getStringExtra("NEXO_RESPONSE");

			if (nexoResponseXML != null)
            {
                Nexo nexo = new Nexo();
            	nexo.decodeTransactionResponse(nexoResponseXML);
                processNexoData(nexo);
            }

        }

        Utils.closeProgressDialog(progressDialog, getActivity());

    }
    else
    {
    	// 7Pay
    	String responseData = data.getStringExtra("softpos_ecr");
    	if (responseData != null)
		{
			process7PayResult(responseData);
			return;
		}

    	// QR platba
		if (requestCode == QR_REQUEST_CODE)
		{
			onDoneQr(resultCode, data);
			return;
		}

		// Remaining results come from SumUp, whose outcome code is under "smp-result-code".
		Bundle result = data.getExtras();
		int resultCodeSumUp = result.getInt("smp-result-code");
		System.out.println("Result code: " + resultCodeSumUp);

		// A successful login, or an already logged-in session, goes straight on to charging the
		// card amount stored on the receipt.
		if (requestCode == SUMUP_REQUEST_CODE_LOGIN)
		{
			// 1 = úspěch, 11 = již přihlášen
			if ((resultCodeSumUp == 1) ||
					(resultCodeSumUp == 11))
			{

				double amount = r.getPaidBy1();
                String currencyCode = Configuration.IS_CZ ? "CZK" : "EUR";
                sumupCharge(getActivity(), amount, currencyCode);
            }
			else
				Utils.closeProgressDialog(progressDialog, getActivity());
		}
		else
		if (requestCode == SUMUP_REQUEST_CODE_PAYMENT)
		{
			String msg = result.getString("smp-message");
			String txCode = result.getString("smp-tx-code");
			TransactionInfo transInfo = result.getParcelable("tx-info");
			System.out.println("Message:     " + msg);
			System.out.println(txCode == null ? "" : "Transaction Code: " + txCode);
			System.out.println(transInfo == null ? "" : ("Transaction Info : " + transInfo));

			processSumUpResult(resultCodeSumUp, msg, txCode, transInfo);

			Utils.closeProgressDialog(progressDialog, getActivity());
		}


	}
}

	/**
	 * Code 1 adds the card type, last four digits and transaction code to the receipt comment and
	 * sends it; any other code clears the card amount so the cashier can try again or choose
	 * another method, and the dialog stays open.
	 */
	private void processSumUpResult(int resultCodeSumUp, String msg, String txCode, TransactionInfo transInfo)
	{
		if (resultCodeSumUp == 1)
		{
			String cardInfo = transInfo.getCard().getType() + " **** **** **** " +
																					 transInfo.getCard().getLast4Digits() + "\n" +
					getResources().getString(R.string.Transaction_code) + " " + transInfo.getTransactionCode();
			addInfoToReceipt(cardInfo);

			new EetSenderTask(getContext(), r, listener).execute();

			dismiss();

		}
		else
		{
			r.setPaidBy1(0);

			Utils.showDialogOK(getContext(), getString(R.string.Transaction_error), msg + "\n\n"+
					getContext().getString(R.string.Transaction_code) + ": " + resultCodeSumUp);



		}

	}


/**
 * Called from the host activity, so results arrive there and must be passed on through
 * forwardResult; it uses the static receipt and progress dialog because it has no instance.
 */
static public void startSumup(Activity activity)
{
	progressDialog = Utils.createProgressDialog(activity);

	// When the separate "sk.meldelor.sumupnew" app is installed, the payment is handed to it with
	// the amount as text; otherwise the SumUp login opens first and its result starts sumupCharge.
	if (Utils.isPackageInstalled(activity, "sk.meldelor.sumupnew"))
	{
		String amount = DataHelper.formatNumber(r.getPaidBy1(), 2);
			String currencyCode = Configuration.IS_CZ ? "CZK" : "EUR";

			Intent intent = new Intent("sk.meldelor.sumupnew.ACTION_START");
			intent.putExtra("AMOUNT", amount);
			intent.putExtra("CURRENCY", currencyCode);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivityForResult(intent, SUMUP_REQUEST_CODE_PAYMENT);
	}
	else
	{
		SumUpLogin sumupLogin = SumUpLogin.builder("YOUR_SUMUP_AFFILIATE_KEY").build();
		SumUpAPI.openLoginActivity(activity, sumupLogin, SUMUP_REQUEST_CODE_LOGIN);
	}
}


/**
 * Charges the given amount in CZK when that code is passed and in EUR otherwise; the result
 * returns to the activity under the payment request code.
 */
static public void sumupCharge(Activity activity, double amount, String currencyCode)
{
	SumUpPayment payment = SumUpPayment.builder()
			// mandatory parameters
			.total(new BigDecimal(amount))
			.currency("CZK".equals(currencyCode) ? SumUpPayment.Currency.CZK : SumUpPayment.Currency.EUR)
			.skipSuccessScreen()
			.build();

	SumUpAPI.checkout(activity, payment, SUMUP_REQUEST_CODE_PAYMENT);

}


/**
 * Parses the edited amount into the selected by* field, then compares the sum of all fields with
 * the receipt sum to show change or the amount still owed and to enable the buttons.
 */
private void processValue(Editable editable, int method, boolean enabled)
{
	double value = 0;
	try
	{
		// Commas become dots so both separators parse, for example "12,5" gives 12.5; empty or
		// invalid text leaves 0, so clearing a field removes its amount.
		value = Double.parseDouble(editable.toString().replace(',', '.'));
	}
	catch (Exception e) {}

	switch (method)
	{
	case BY_CASH: byCash = value; break;
	case BY_CARD: byCard = value; break;
	case BY_CARD2: byCard2 = value; break;
	case BY_TICKETS: byTickets = value; break;
	case BY_VOUCHERS: byVouchers = value; break;
	case BY_TRANSFER: byTransfer = value; break;
	case BY_5: by5 = value; break;
	case BY_6: by6 = value; break;
	case CHECK_EMAIL:
		// An empty email counts as valid; any other text must match the platform email pattern,
		// and the text is stored on the receipt either way.
		isValidEmail = (editable.toString().isEmpty()) || android.util.Patterns.EMAIL_ADDRESS.matcher(editable.toString()).matches();
		r.setEmail(editable.toString());
		break;
	}

	// Positive means change to give, negative means still owed: a sum of 12.37 with 20 in cash
	// gives 7.63, and with 10 in cash gives -2.37.
	double byZbyva = DataHelper.round(byCash + byCard + byCard2 + byTickets + byVouchers + byTransfer + by5 + by6 - r.getSum(), 2);
	// Rounded down for cash, so the change shown is never more than the cash rounding can pay out.
	double byZbyvaEdit = getRoundedDown(cashRounding, byZbyva);
	// For a sum under 0.03 in 0.05 mode, cash above 0.05 shows 0.05 less change; for example a sum
	// of 0.02 paid with 0.10 leaves 0.08, which rounds down to 0.05 and then becomes 0.
	if ((cashRounding == 1) && (Math.abs(r.getSum()) < 0.03)) // hack!!! pokud je platba paragonu v rozmezí 0.03, tak převedu hotovost o 5 hal. níž
	    if (byCash > 0.05)
	        byZbyvaEdit -= 0.05;

	if (enabled)
	{
		String returnText = "";
		// The Czech build shows whole units and other builds show two decimals.
		String returnString = Configuration.IS_CZ ? "%.0f" : "%.2f";
		if (byZbyvaEdit < 0)
			returnText = getString(R.string.To_pay) + " " + String.format(Locale.getDefault(), returnString, -byZbyvaEdit);
		else if (byZbyvaEdit > 0)
			returnText = getString(R.string.Return) + " " + String.format(Locale.getDefault(), returnString, byZbyvaEdit);

		textviewReturn.setText(returnText);
	}

	// A normal receipt needs the entries to cover the sum; a storno, whose sum is a refund, needs
	// them not to exceed it.
	boolean b = (r.getStornoNumber().isEmpty() && (byZbyvaEdit >= 0)) ||
			(!r.getStornoNumber().isEmpty() && (byZbyvaEdit <= 0));

	boolean isEnabledButton = b & isValidEmail;

	// Without entry fields the single-method buttons depend on a valid email (tickets and vouchers
	// also on premium). With entry fields their enabled state is left unchanged here.
	if (!enabled)
	{
		buttonCash.setEnabled(isValidEmail);
		buttonCard.setEnabled(isValidEmail);
		buttonCard2.setEnabled(isValidEmail);
		buttonTickets.setEnabled(isValidEmail && isPremium);
		buttonVouchers.setEnabled(isValidEmail && isPremium);

	}

	// The difference equals the negated sum only when all entered amounts add up to zero, so
	// picking is offered only before any amount is entered.
	buttonPicking.setEnabled(isPremium && isPickingEnabled && (byZbyva == -r.getSum()));
	buttonPay.setEnabled(isEnabledButton);

}

/**
 * A negative sum or an empty comment makes the payment details the whole comment; otherwise they
 * are appended after a blank line.
 */
private void addInfoToReceipt(String cardInfo)
{
	String comment = r.getComment();
	if ((comment == null) || comment.isEmpty() || (r.getSum() < 0))
		r.setComment(cardInfo);
	else
		r.setComment(comment + "\n\n" + cardInfo);
}

/**
 * In the additional currency the total is divided by the exchange rate and rounded with that
 * currency's own mode, for example 100 at a rate of 25 shows 4.00.
 */
private String createTextByCash(double amount)
{
	String strCash = getString(R.string.By_cash)+" ";
	if (!r.isAdditionalCurrency())
		strCash += getRoundedAsString(cashRounding, amount) +" "+ EkasaUtils.getCurrency();
	else
		strCash += getRoundedAsString(Configuration.getAdditionalCurrencyRounding(getContext()), amount / Configuration.getExchangeRate(getContext())) + " " + Configuration.getAdditionalCurrency(getContext());

	return strCash;
}

/**
 * Whole-unit mode prints no decimals and every other mode prints two.
 */
public static String getRoundedAsString(int mode, double amount)
{
double value  = getRounded(mode, amount );

if (mode == 2)
	return String.format(Locale.getDefault(), "%.0f", value);
return String.format(Locale.getDefault(), "%.2f", value);
}

public static double getRounded(int mode, double amount)
{
	switch(mode)
	{
		// Rounds to 0.05 by rounding twice the amount to one decimal and halving it: 12.37 doubled
		// is 24.74, and 24.7 or 24.8 halved gives 12.35 or 12.40; any non-zero amount up to 0.05
		// in size becomes 0.05 with its sign, and zero stays zero.
		case 1:
			if (Math.abs(amount) > 0.05)
				return DataHelper.round(2 * amount, 1) / 2;
			else
				return Math.signum(amount) * 0.05;
		case 2:
			return DataHelper.round(amount, 0);
		case 3:
			// Divides by 5, rounds to whole units and multiplies back, so the result is a multiple
			// of 5.
			return 5 * DataHelper.round(amount / 5, 0);
        default:
			return DataHelper.round(amount, 2);
	}

}

/**
 * Same steps as getRounded but with DataHelper.roundDown; in 0.05 mode amounts up to 0.05 in size
 * become 0 instead of 0.05.
 */
public static double getRoundedDown(int mode, double amount)
{
	switch(mode)
	{
		case 1:
			if (Math.abs(amount) > 0.05)
				return DataHelper.roundDown(2 * amount, 1) / 2;
			else
				return 0;
		case 2:
			return DataHelper.roundDown(amount, 0);
		case 3:
			return 5 * DataHelper.roundDown(amount / 5, 0);

		default:
			return DataHelper.roundDown(amount, 2);
	}

}


private void startNexo()
{
	progressDialog = Utils.createProgressDialog(getActivity());
        String amount = DataHelper.formatNumber(r.getPaidBy1(), 2);
		String currencyCode = Configuration.IS_CZ ? "CZK" : "EUR";

        // A URL containing "localhost" means the terminal app runs on this device and answers
        // through onActivityResult; any other URL is reached over the network on a background
        // thread.
        if (Configuration.getNexoUrl(getContext()).contains("localhost")) // nexo na tabletu
            new Nexo().processNexoPayment(getActivity(), NEXO_REQUEST_CODE, amount, currencyCode);
        else // nexo vzdálené přes síť
            nexoStartRemote(amount, currencyCode);

}

/**
 * The activity is captured before the thread starts so the error path can still show its dialog;
 * on success the result goes back to the UI thread through processNexoData.
 */
private void nexoStartRemote(String amount, String currencyCode)
{
    Activity activity = getActivity();
    new Thread(() -> {
        try
        {
            Nexo nexo = new Nexo();
            nexo.processNexoPaymentRemote(getContext(), amount, currencyCode, 3);
            getActivity().runOnUiThread(() -> {
                processNexoData(nexo);
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            activity.runOnUiThread(() -> {
                Utils.closeProgressDialog(progressDialog, activity);
                r.setPaidBy1(0);
                Utils.showDialogOKAllowingStateLoss(activity, activity.getString(R.string.Transaction_error), "System Error. " + e);
            });
        }
    }).start();

}

/**
 * Dismisses allowing state loss because the remote path may finish after the activity saved its
 * state; on failure the card amount is cleared and the dialog stays open.
 */
private void processNexoData(Nexo nexo)
{
    Utils.closeProgressDialog(progressDialog, getActivity());
    if ("Success".equals(nexo.result))
    {
        addInfoToReceipt(nexo.createInfo(getContext()));

        new EetSenderTask(getContext(), r, listener).execute();

        dismissAllowingStateLoss();
    }
    else
    {
        r.setPaidBy1(0);
        Utils.showDialogOKAllowingStateLoss(getContext(), getString(R.string.Transaction_error), nexo.result + "\n\n" + nexo.additionalResponse );
    }

}


private void startRenbeza()
{
	// The same URL setting as Nexo decides between the local SDK and the remote service.
	if (!Configuration.getNexoUrl(getContext()).contains("localhost")) // vzdálené přes síť
	{
		startRenbezaRemote();
		return;
	}

	progressDialog = Utils.createProgressDialog(getActivity());

	// The amount is sent in cents, for example 12.35 becomes 1235.
	long amountCent = Math.round(r.getPaidBy1() * 100);

	String currencyCode = Configuration.IS_CZ ? "CZK" : "EUR";

	TerminalRenbeza renbeza = new TerminalRenbeza();
	// On success the transaction details go into the receipt comment; on failure the card amount
	// is cleared and the failure text and code are shown.
	renbeza.processPayment(getActivity().getApplication(), amountCent, currencyCode, (Transaction transaction, Failure failure) ->
	{
		Utils.closeProgressDialog(progressDialog, getActivity());

		if (transaction != null)
		{
			addInfoToReceipt(TerminalRenbeza.createInfo(getContext(), transaction));

			new EetSenderTask(getContext(), r, listener).execute();

			dismissAllowingStateLoss();
		}
		else
		{
			r.setPaidBy1(0);
			String failureMessage = (failure.getFailureMessage() != null) ? failure.getFailureMessage() + " " : "";
			String codeMessage = TerminalRenbeza.code2text(failure.getCode()) + " (code " + failure.getCode() + ").";
			Utils.showDialogOKAllowingStateLoss(getContext(), getString(R.string.Transaction_error), failureMessage + codeMessage);
		}

	});
}

/**
 * Posts a JSON request to the configured URL with "/payment" appended, on a background thread;
 * only HTTP 201 is read as an answer and its "result" and "message" fields are parsed.
 */
private void startRenbezaRemote()
{
	progressDialog = Utils.createProgressDialog(getActivity());

	String amount = DataHelper.formatNumber(r.getPaidBy1(), 2);
	String currency = Configuration.IS_CZ ? "CZK" : "EUR";

	String url = Configuration.getNexoUrl(getContext()) + "/payment";
	String postData = "{ \"action\":\"renbeza\", \"amount\":\"" + amount + "\", \"currency\":\"" + currency + "\" }";

	new Thread(() -> {
		try
		{
			String result = "";
			String message = "";

			SoapCommunicator communicator = new SoapCommunicator();

			int httpCode = communicator.https(url, new HashMap<>(), postData, 0);
			if (httpCode == 201)
			{
				JSONObject json = new JSONObject(communicator.getResponseData());

				result = json.getString("result");
				message = json.getString("message");
			}
			else
			{
				message = "Communication Error " + httpCode + ". " + communicator.getErrorMessage();
			}

			final String _result = result;
			final String _message = message;

			getActivity().runOnUiThread(() -> {

				Utils.closeProgressDialog(progressDialog, getActivity());
				// Only the result "Success" counts; its message becomes the payment details in the
				// receipt comment.
				if ("Success".equals(_result))
				{
					addInfoToReceipt(_message);

					new EetSenderTask(getContext(), r, listener).execute();

					dismissAllowingStateLoss();
				}
				else
				{
					r.setPaidBy1(0);
					Utils.showDialogOKAllowingStateLoss(getContext(), getString(R.string.Transaction_error), _message);
				}
			});
		}
		catch (Exception e)
		{
			// Any exception, including a JSON field that is missing, clears the card amount and
			// shows the exception text.
			getActivity().runOnUiThread(() -> {
				Utils.closeProgressDialog(progressDialog, getActivity());

				String text = "System Error. " + e;

				r.setPaidBy1(0);
				Utils.showDialogOKAllowingStateLoss(getContext(), getString(R.string.Transaction_error), text);
			});
		}
	}).start();
}

/**
 * Started through the fragment's result launcher, whose callback passes the answer to
 * onActivityResult with request code 0.
 */
private void start7Pay()
{
    String amount = DataHelper.formatNumber(r.getPaidBy1(), 2);
    String priceCurrencyCode = Configuration.IS_CZ ? "CZK" : "EUR";

    new Terminal7Pay().processPayment(getActivity(), activityResultLauncher, amount, priceCurrencyCode);
}

private void process7PayResult(String responseData)
{
	Terminal7Pay.Response response = Terminal7Pay.parseResponse(responseData);

	// Response code 0 means success; any other code is turned into text by Terminal7Pay and shown
	// together with the code.
	if (response.responseCode == 0)
	{
		String cardInfo = response.cardType + " " + response.cardNumber + "\n" +
				getResources().getString(R.string.Transaction_code) + " " + response.transactionCryptogram +
				"\nTSI " + response.tsi;
		addInfoToReceipt(cardInfo);

		new EetSenderTask(getContext(), r, listener).execute();

		dismiss();

	}
	else
	{
		r.setPaidBy1(0);

		Utils.showDialogOK(getContext(), getString(R.string.Transaction_error), Terminal7Pay.responseCode2text(response.responseCode) + "\n\n"+
				getContext().getString(R.string.Error_code) + ": " + response.responseCode);
	}
}

private void startNexi()
{
	// The amount is sent in cents, rounded to the nearest cent.
	long amount = Math.round(r.getPaidBy1() * 100);
	String priceCurrencyCode = Configuration.IS_CZ ? "CZK" : "EUR";

	progressDialog = Utils.createProgressDialog(getActivity());

	Nexi nexi = new Nexi();
	nexi.setHostAndPort(Configuration.getNexoUrl(getContext()));
	nexi.processPayment(amount, priceCurrencyCode, this::onDoneNexi);
}

/**
 * Runs the outcome on the UI thread; the error text is the exception message when there is an
 * exception, otherwise the status's result message.
 */
private void onDoneNexi(Nexi.PaymentStatus paymentStatus, Exception e)
{
	getActivity().runOnUiThread(() -> {
		Utils.closeProgressDialog(progressDialog, getActivity());

		if ((paymentStatus != null) && (paymentStatus.resultCode == 0))
		{
			addInfoToReceipt(paymentStatus.cardName + " " + paymentStatus.cardNumber);

			new EetSenderTask(getContext(), r, listener).execute();

			dismiss();
		}
		else
		{
			r.setPaidBy1(0);

			final String errorMessage = (e!=null) ? e.getMessage() : paymentStatus.resultMessage;
			Utils.showDialogOK(getContext(),getString(R.string.Transaction_error), errorMessage);
		}
	});
}

private void startPax()
{
	double amount = r.getPaidBy1();
	String currencyCode = Configuration.IS_CZ ? "CZK" : "EUR";

	progressDialog = Utils.createProgressDialog(getActivity());

	// Passed to the terminal as the ping request ID.
	String pingRequestId = "00000000";

	TerminalPax terminal = new TerminalPax();
	terminal.startPayment(getActivity(), Configuration.getNexoUrl(getContext()),amount, currencyCode, pingRequestId, this::onDonePax);
}

/**
 * Only the result state "SUCCESS" sends the receipt, adding the card brand, masked number and
 * authorization code to the comment; any other state clears the card amount.
 */
private void onDonePax(TerminalPax.PaymentResponse response)
{
	Utils.closeProgressDialog(progressDialog, getActivity());
	final Context context = getContext();
	if ("SUCCESS".equals(response.resultState))
	{
		String message = response.cardBrandName + " " + response.maskedCardNumber + "\n" +
				getString(R.string.Authorization_code) + " " + response.authorizationCode + "\n\n \n";
		addInfoToReceipt(message);

		new EetSenderTask(context, r, listener).execute();

		dismissAllowingStateLoss();
	}
	else
	{
		r.setPaidBy1(0);
		String message = response.resultState + "\n\n" + response.errorMessage;
		Utils.showDialogOKAllowingStateLoss(context, getString(R.string.Transaction_error),  message );
	}
}

/**
 * Builds the transfer QR request from paid-by 4 in cents, the configured IBAN and the identity and
 * auth data read from the files named in Configuration; any exception clears the transfer amount
 * and shows the error.
 */
private void startQr()
{
	try
	{
		Context context = getContext();


		long requiredCents = Math.round(r.getPaidBy4() * 100);

		String qrVersion = Configuration.getQrVersion(context);
		String iban = Configuration.getIban(context);

		String identityData = new String(Chdu.getInstance().readFile(Configuration.getChduIdentityFileName(context)));
		String authData = new String(Chdu.getInstance().readFile(Configuration.getChduAuthFileName(context)));
		String passwordForAuthData = Configuration.getCertPassword(context);

		String template = Configuration.getQrText(context);
		boolean isConfirmationRequired = Configuration.isQrConfirmationRequired(context);

		// Every "$ID" in the configured text becomes the formatted receipt number, and an invoice
		// number is added after " FA ".
		String message = template.replaceAll("\\$ID", ReceiptHelper.geFormatedReceiptNumber(getActivity(), false));
		if (!TextUtils.isEmpty(r.getInvoiceNumber()))
			message += " FA " + r.getInvoiceNumber();


		Intent intent;
		// Without confirmation the library's QrDisplayActivity runs inside this app; with
		// confirmation the same activity is started in the separate "sk.meldelor.qrpay" package.
		if (!isConfirmationRequired)
		{
			intent = new Intent(getActivity(), QrDisplayActivity.class);
		}
		else
		{
			intent = new Intent();
			intent.setComponent(new ComponentName("sk.meldelor.qrpay", "sk.meldelor.qrpay_lib.QrDisplayActivity"));
		}

		intent.putExtra(DialogFragmentPayment.EXTRA_VERSION, qrVersion);
		intent.putExtra(DialogFragmentPayment.EXTRA_AMOUNT_IN_CENTS, requiredCents);
		intent.putExtra(DialogFragmentPayment.EXTRA_IBAN, iban);
		intent.putExtra(DialogFragmentPayment.EXTRA_MESSAGE, message);

		intent.putExtra(DialogFragmentPayment.EXTRA_IDENTITY_DATA, identityData);
		intent.putExtra(DialogFragmentPayment.EXTRA_AUTH_DATA, authData);
		intent.putExtra(DialogFragmentPayment.EXTRA_AUTH_PASSWORD, passwordForAuthData);
		intent.putExtra(DialogFragmentPayment.EXTRA_CONFIRMATION_REQUIRED, isConfirmationRequired);

		intent.putExtra(DialogFragmentPayment.EXTRA_ACTION_PRINT, DialogFragmentPayment.ACTION_PRINT);

		// Started from the fragment, so the result arrives in this fragment's onActivityResult
		// under the QR request code.
		startActivityForResult(intent, QR_REQUEST_CODE);
	}
	catch (Exception e)
	{
		getActivity().runOnUiThread(() -> {

			String text = "Error on QR payment: " + e.getMessage();

			r.setPaidBy4(0);
			Utils.showDialogOKAllowingStateLoss(getContext(), getString(R.string.Transaction_error), text);
		});
	}
}

/**
 * On success the IBAN and any transaction ID returned are added to the receipt before it is sent;
 * otherwise the transfer amount is cleared and an error dialog with an empty message is shown.
 */
private void onDoneQr(int resultCode, Intent data)
{
	if (resultCode == Activity.RESULT_OK)
	{
		String transactionId = data.getStringExtra(DialogFragmentPayment.EXTRA_TRANSACTION_ID);
		String iban = data.getStringExtra(DialogFragmentPayment.EXTRA_IBAN);

		String message = "QR platba\n" + "IBAN: "+ iban;

		if (!TextUtils.isEmpty(transactionId))
			message += "\nTransaction ID: " + transactionId;

		addInfoToReceipt(message);

		new EetSenderTask(getContext(), r, listener).execute();

		dismiss();

	}
	else
	{
		r.setPaidBy4(0);
		Utils.showDialogOKAllowingStateLoss(getContext(), getString(R.string.Transaction_error), "");
	}
}

/**
 * Prints the text, then a "QR: " line with the QR data, then blank lines to feed the paper.
 */
public void printQr(Intent intent)
{
	String qrText = intent.getStringExtra(EXTRA_PRINT_TEXT);
	String qrData = intent.getStringExtra(EXTRA_QR_DATA);

	List<Object> lines = new ArrayList<>();
	lines.add(qrText);
	lines.add("QR: " + qrData);
	lines.add(" \n \n \n");

	EkasaUtils.printViaChdu(getContext(), lines);
}

/**
 * Passes the cash amount and currency to ActivityCashmatic; the inserted amount comes back under
 * "inserted" in onActivityResult.
 */
private void startCashmatic(Context context, double amount)
{
	Intent intent = new Intent(context, ActivityCashmatic.class);
	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	intent.putExtra("amount", amount);
	intent.putExtra("currency", EkasaUtils.getCurrency());
	intent.setFlags(0);
	startActivityForResult(intent, CASHMATIC_REQUEST_CODE);
}

}
