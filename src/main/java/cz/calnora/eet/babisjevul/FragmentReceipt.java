/*
 * Renders a receipt preview from the JSON string in the "receipt" argument. It shows the receipt
 * text as configured for printing, an optional note highlighted in yellow, the configured logo and
 * a QR code image. Each image is scaled through BitmapImageView by its height-to-width ratio.
 */
package cz.calnora.eet.babisjevul;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.calnora.BitmapImageView;
import cz.calnora.Utils;
import cz.calnora.preference.ImagePreference;

public class FragmentReceipt extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.layout_receipt_content, container, false);
        String receiptJsonAsString = getArguments().getString("receipt");
        Receipt receipt = new Receipt(receiptJsonAsString);

        // When the JSON carried no items, they are loaded from the database by the receipt id.
        if (receipt.getItems() == null) {
            receipt.setItems(new EetDb().getItemsByTypeAndParentId(getActivity(), 0, receipt.getId()));
        }

        // set text of receipt
        String printableText = EkasaUtils.getReceiptPrintByConfig(getActivity(), receipt, false);
        // Trailing whitespace is trimmed and a newline added, so the note block follows the text
        // directly.
        printableText = Utils.trimRight(printableText);
        printableText += "\n";
        SpannableStringBuilder receiptSpan = new SpannableStringBuilder(printableText);

        // add NOTE
        if (!TextUtils.isEmpty(receipt.getNote())) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("\n");
            int lineLength = Configuration.getLineLength(getContext());
            String note = receipt.getNote();
            // The note is wrapped to the receipt line length after a blank line, and the whole
            // block gets a yellow background.
            Receipt.appendLongText(stringBuffer, note + '\n', lineLength);
            SpannableString comment = new SpannableString(stringBuffer);
            comment.setSpan(new BackgroundColorSpan(Color.YELLOW), 0, comment.length(), 0);
            receiptSpan.append(comment);
        }

        // add LOGO
        Bitmap bitmapLogo = ImagePreference.decodeBase64(Configuration.getLogo(getActivity()));
        // A null result from decoding the configured logo skips the logo image.
        if (bitmapLogo != null) {
            bitmapLogo.setDensity(120);
            BitmapImageView imageViewLogo = (BitmapImageView) viewGroup.findViewById(R.id.imageView_logo);
            // The ratio lets the view size itself: a 384 by 192 logo gives 0.5.
            double ratio = (double) bitmapLogo.getHeight() / (double) bitmapLogo.getWidth();
            imageViewLogo.setRatio(ratio);
            imageViewLogo.setImageBitmap(bitmapLogo);
        }

        // add QR image
        Bitmap bitmapQr = ReceiptHelper.encodeAsQrBitmap(ReceiptHelper.getQrDataByLicense(getActivity(), true, receipt), Configuration.getLineLength(getActivity()) < 48 ? 384 : 576);
        if (bitmapQr != null) {
            bitmapQr.setDensity(120);
            BitmapImageView imageViewQr = (BitmapImageView) viewGroup.findViewById(R.id.imageView_qr);
            double ratio = (double) bitmapQr.getHeight() / (double) bitmapQr.getWidth();
            imageViewQr.setRatio(ratio);
            imageViewQr.setImageBitmap(bitmapQr);
        }

        TextView textView_receipt = (TextView) viewGroup.findViewById(R.id.textView_receipt);
        // Text is sized like the order view: 48 characters give 394/48, about 8.2.
        textView_receipt.setTextSize(394f / Configuration.getLineLength(getActivity())); // velkost podla dlzky riadku
        textView_receipt.setText(receiptSpan);
        return viewGroup;
    }
}
