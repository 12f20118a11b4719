/*
 * Shows the receipts of the hosting ActivityReceipts in a swipeable pager, starting at the
 * position given to newInstance, with buttons that act on the receipt of the current page.
 * onPageSelected keeps the receipt field and the enabled state of the resend, storno and repair
 * buttons in step with the page, and every button action reads that field. Print and storno may
 * first ask for a PIN through DialogFragmentPin. This class is that prompt's listener and
 * dispatches on the tags "print" and "storno" in onPinOk. Storno and repair hand over to
 * ActivityStorno, or for invoices to DialogFragmentEkasaSpecialReceipt.
 */
package cz.calnora.eet.babisjevul;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cz.calnora.AndroidPrinter;
import cz.calnora.PdfCreator;
import cz.calnora.Utils;

import java.util.ArrayList;
import java.util.List;

public class DialogFragmentReceipts extends DialogFragment implements
        ViewPager.OnPageChangeListener, View.OnClickListener, DialogFragmentPin.PinDialogListener {

    /**
     * These buttons are kept as fields because onPageSelected changes their enabled state whenever
     * the page changes.
     */
    private Button buttonStorno;
    private Button buttonResend;
    private Button buttonSam4s;
    private Button buttonRepair;

    /**
     * This is the receipt of the page currently shown. onPageSelected sets it, and every action
     * uses it.
     */
    private Receipt receipt;

    public static DialogFragmentReceipts newInstance(int pos) {
        DialogFragmentReceipts f = new DialogFragmentReceipts();

        Bundle bundle = new Bundle();
        bundle.putInt("pos", pos);
        f.setArguments(bundle);

        // The style is set before the dialog is shown, so it appears without a title bar.
        f.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_receipt, container);

        Button buttonPrint = view.findViewById(R.id.button_print);
        buttonPrint.setOnClickListener(this);
        Button buttonSave = view.findViewById(R.id.button_save);
        buttonSave.setOnClickListener(this);
        Button buttonSharePdf = view.findViewById(R.id.button_sharePdf);
        buttonSharePdf.setOnClickListener(this);
        Button buttonShareTxt = view.findViewById(R.id.button_shareTxt);
        buttonShareTxt.setOnClickListener(this);
        Button buttonBackoffice = view.findViewById(R.id.button_backoffice);
        buttonBackoffice.setOnClickListener(this);
        buttonBackoffice.setVisibility(Configuration.isBackoffice(getContext()) ? View.VISIBLE : View.GONE);

        buttonStorno = view.findViewById(R.id.button_storno);
        buttonStorno.setOnClickListener(this);
        buttonResend = view.findViewById(R.id.button_resend);
        buttonResend.setOnClickListener(this);
        buttonRepair = view.findViewById(R.id.button_repair);
        buttonRepair.setOnClickListener(this);
        buttonRepair.setVisibility(View.GONE);
        buttonSam4s = view.findViewById(R.id.button_sam4s);
        buttonSam4s.setOnClickListener(this);
        // The button shows when any of the three options is on. The non-short-circuit | calls all
        // three getters.
        boolean showSam4sButton = Configuration.isSam4sShowQr(getContext()) | Configuration.isSam4sSendViaBt(getContext()) | Configuration.isSam4sSendViaUsb(getContext());
        buttonSam4s.setVisibility( showSam4sButton ? View.VISIBLE : View.GONE);

        ViewPager viewPager = view.findViewById(R.id.viewPager_receipts);
        // The pages live in the child fragment manager because they are nested inside this dialog.
        viewPager.setAdapter( new ReceiptAdapter(getChildFragmentManager()) );

        int pos = getArguments().getInt("pos");

        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(pos);
        // Called directly so the receipt and the buttons are set for the first page even when no
        // page-change callback fires, for example when pos is 0 and the current item does not
        // change.
        onPageSelected(viewPager.getCurrentItem());

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_print:
                checkPinAndPrint();
                break;
            case R.id.button_save:
                String receiptString = ReceiptHelper.getReceiptPrintByConfig(getActivity(), receipt);
                saveAsTxt(receipt, receiptString);
                break;
            case R.id.button_sharePdf:
                // The subject is the receipt title plus the receipt's date and time. The message
                // adds the configured receipt footer after a blank line.
                String subject = getActivity().getString(R.string.EET_receipt) + " " + Receipt.getDatetimeAsString(receipt.getDatetime());
                String message = getActivity().getString(R.string.Your_receipt_) + "\n\n" + Configuration.getReceiptFooter(getActivity());

                int fontSize = Configuration.getPdfFontSize(getActivity());
                // The print objects are rendered into a PDF named uctenka.pdf at the configured
                // PDF font size and shared.
                List<Object> printObjects = EkasaUtils.getReceiptPrintObjects(getActivity(), receipt, true);
                Utils.sharePdf(getActivity(), subject, message, printObjects, "uctenka.pdf", fontSize);
                break;
            case R.id.button_shareTxt:
                subject = getString(R.string.EET_receipt) + " " + Receipt.getDatetimeAsString(receipt.getDatetime());
                String receiptText = ReceiptHelper.getReceiptPrintByConfig(getActivity(), receipt);

                Utils.shareText(getActivity(), subject, receiptText);
                break;
            case R.id.button_backoffice:
                // The upload runs in the background. Any exception is turned into its message, or
                // into its toString when the message is null, and returned as the task result in
                // the same way as a normal answer.
                new TaskLongOperation(getContext(), R.string.Backoffice) {
                    @Override
                    protected String doInBackground(String... params) {
                        try {
                            return Backoffice.getInstance().trySendReceipt(DialogFragmentReceipts.this.getContext(), DialogFragmentReceipts.this.receipt);
                        } catch (Exception e) {
                            return e.getMessage() != null ? e.getMessage() : e.toString();
                        }
                    }
                }.execute();
                break;
            case R.id.button_storno:
                storno();
                break;
            case R.id.button_resend:
                // The resender takes a list, so the single receipt is wrapped in one; the resend
                // button is passed along with it.
                List<Receipt> list = new ArrayList<>();
                list.add(receipt);
                new EetResenderTask(getActivity(), list, buttonResend, false).execute();
                break;
            case R.id.button_repair:
                repairReceipt(receipt);
                break;
            case R.id.button_sam4s:
                // Sending runs first. The QR dialog follows only when QR display is enabled, and
                // it is shown in the child manager under the tag "showQR".
                Sam4s.processSam4sSending(getContext(), receipt);

                if(Configuration.isSam4sShowQr(getContext())) {
                    String data = Sam4s.getReceiptAsBarcodeString(getContext(), receipt);
                    DialogFragmentQR.newInstance(data).show(getChildFragmentManager(), "showQR");
                }

                break;
            default:
                break;
        }
    }

    /**
     * Builds pages on demand from the activity's receipt list. Each FragmentReceipt gets its
     * receipt as a JSON string in its arguments, so the state adapter can destroy and recreate
     * pages from those arguments alone.
     */
    private class ReceiptAdapter extends FragmentStatePagerAdapter {

        ReceiptAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Receipt rcpt = ((ActivityReceipts) getActivity()).getReceiptByPosition(position);

            Bundle bundle = new Bundle();
            bundle.putString("receipt", rcpt.getReceiptAsJsonString());

            Fragment fragment = new FragmentReceipt();
            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public int getCount() {
            // The page count comes straight from the activity, so it must agree with the positions
            // that getReceiptByPosition accepts.
            return ((ActivityReceipts) getActivity()).getItemsCount();
        }
    }

    @Override
    public void onPageSelected(int position) {
        receipt = ((ActivityReceipts) getActivity()).getReceiptByPosition(position);
        // Resend is enabled only for normal or invoice receipts that have no receipt id yet.
        // Storno needs a normal or invoice receipt that either belongs to the current identity or
        // comes with saving of API receipts turned on. Repair needs a normal receipt of the
        // current identity.
        buttonResend.setEnabled((receipt.getReceiptId() == null) && ((receipt.getType() == EetDb.RECEIPT_TYPE_NORMAL) || (receipt.getType() == EetDb.RECEIPT_TYPE_INVOICE)));
        buttonStorno.setEnabled( ((receipt.getType() == EetDb.RECEIPT_TYPE_NORMAL) || (receipt.getType() == EetDb.RECEIPT_TYPE_INVOICE)) && (EkasaUtils.isReceiptWithCurrentIdentity(getContext(), receipt) || Configuration.isSaveApiReceipts(getContext())));
        buttonRepair.setEnabled((receipt.getType() == EetDb.RECEIPT_TYPE_NORMAL) && (EkasaUtils.isReceiptWithCurrentIdentity(getContext(), receipt)));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageScrollStateChanged(int state) {}

    /**
     * Prints the text through ReceiptHelper with QR data chosen by license. When the print manager
     * option is on, it also renders a PDF to external storage and sends that file to the Android
     * print manager.
     */
    void print(Receipt receipt, String receiptText) {
        String qrData = ReceiptHelper.getQrDataByLicense(getActivity(), true, receipt);

        ReceiptHelper.printViaEpson(getActivity(), receiptText, true, qrData);

        // also print a PDF copy via the Android print manager
        if(Configuration.isPrintManager(getActivity())) {
            String filePath = Environment.getExternalStorageDirectory() + "/uctenka.pdf";

            // The configured logo is stored as Base64 and decoded into the image bytes passed to
            // createFile.
            byte[] imageBytes = Base64.decode(Configuration.getLogo(getActivity()), Base64.DEFAULT);

            int lineLength = Configuration.getLineLength(getActivity());
            int fontSize = Configuration.getPdfFontSize(getActivity());

            PdfCreator pdf = new PdfCreator();
            try {
                pdf.createFile(filePath, receiptText, true, imageBytes, lineLength, fontSize);
            } catch (RuntimeException e) {
                Utils.showDialogOK(getActivity(), "EET účtenka", String.valueOf(e.getCause()));
                return;
            }

            // The print job's name carries the receipt's file timestamp, while the file on disk
            // keeps a fixed name.
            String filename = "uctenka_" + Utils.getFileTimestamp(receipt.getDatetime()) + ".pdf";
            AndroidPrinter printManager = new AndroidPrinter();
            printManager.printDocument(getActivity(), filePath, "EET účtenka", filename);
        }
    }

    private void storno() {
        // A positive pin type from getPinType means a PIN must be entered first. The prompt is
        // added to the manager that holds this dialog and answers through onPinOk with the tag
        // "storno"; otherwise storno runs at once.
        int pinType = EkasaUtils.getPinType(getActivity(), 7);

        if(pinType > 0) {
            DialogFragmentPin.newInstance(pinType).show(getFragmentManager(), "storno");
        } else {
            onPinOk("storno");
        }
    }

    @Override
    public void onPinOk(String tag) {
        switch (tag) {
            case "print":
                if( (receipt.getType()==EetDb.RECEIPT_TYPE_DEPOSIT) || (receipt.getType()==EetDb.RECEIPT_TYPE_WITHDRAW)) {
                    receipt.setComment(getString(R.string.Print) + ": " + getString(R.string.Yes));
                    EetDb db = new EetDb();
                    db.updateReceipt(getActivity(), receipt);
                }

                EkasaUtils.printReceiptViaChdu(getActivity(), receipt, true);
                break;
            case "storno":
                dismiss();

                stornoReceipt(receipt);
                break;
        }
    }

    @Override
    public void onPinCancel(String tag) {
    }

    /**
     * Invoices are reversed through the special receipt dialog of invoice type. Other receipts
     * open ActivityStorno with the receipt's database id, using request code 1.
     */
    private void stornoReceipt(Receipt receipt){
        if(receipt.getType() == EetDb.RECEIPT_TYPE_INVOICE){

            DialogFragmentEkasaSpecialReceipt.newInstance(DialogFragmentEkasaSpecialReceipt.TYPE_INVOICE, receipt).show(getFragmentManager(), "dialogWithdraw");
        } else {
            Intent intent = new Intent(getActivity(), ActivityStorno.class);
            intent.putExtra("RECEIPT_ID", receipt.getId());

            startActivityForResult(intent, 1);
        }
    }

    private void checkPinAndPrint() {
        // The same PIN check as storno, with action code 2 and the tag "print".
        int pinType = EkasaUtils.getPinType(getContext(), 2);

        if (pinType > 0) {
            DialogFragmentPin.newInstance(pinType).show(getFragmentManager(), "print");
        } else {
            onPinOk("print");
        }
    }

    /**
     * Opens ActivityStorno as a storno of a non-invoice receipt does, but with ACTION set to
     * REPAIR, after closing this dialog.
     */
    private void repairReceipt(Receipt receipt) {
        dismiss();
        Intent intent = new Intent(getActivity(), ActivityStorno.class);
        intent.putExtra("RECEIPT_ID", receipt.getId());
        intent.putExtra("ACTION", "REPAIR");

        startActivityForResult(intent, 1);
    }

    void saveAsTxt(Receipt rcpt, String receiptAsText){
        String path = Configuration.getStoragePath(getActivity(), false);
        // The name joins the file timestamp and the receipt number with underscores and has no
        // extension; the text MIME type goes to saveFile separately.
        String filename = "uctenka_" + Utils.getFileTimestamp(rcpt.getDatetime()) + "_" + rcpt.getNumber();
        Utils.saveFile(getActivity(), path, filename, Utils.MIME_TXT, receiptAsText);

        // saveFile leaves its outcome in the static Utils.lastResult, which is read right after
        // the call and shown to the user.
        String string = Utils.lastResult;

        Utils.showDialogOK(getActivity(), "Účtenka", string);
    }
}
