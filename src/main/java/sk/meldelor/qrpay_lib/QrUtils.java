/*
 * Builds the text and HTML forms of a QR payment receipt from a TransactionEntity.
 * generatePrintReceipt lays out a fixed-width text block, and createHtmlReceipt pairs that text
 * with a QR image drawn by Utils.encodeAsBitmap and turned into a PNG data URI by
 * Utils.bmpToPngDataUri. composeReceiptHtml then wraps both in a small HTML page. generatePrintQR
 * makes a short amount caption for printing next to the QR code.
 */
package sk.meldelor.qrpay_lib;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.Locale;

import sk.meldelor.qrpay_lib.database.TransactionEntity;

public class QrUtils {

    // pripravi textovu reprezentaciu dokladu QR transakcie
    public static String generatePrintReceipt(int linelen, TransactionEntity transaction) {
        StringBuilder b = new StringBuilder();

        Double amount;
        // The amount is stored in cents, so dividing by 100 as a double gives euros, e.g. 1234
        // becomes 12.34; formatting uses the device locale, so the separator may be a comma.
        amount = (double) transaction.amountInCents / 100;
        String sAmount = String.format(Locale.getDefault(), "%.2f", amount);

        // ak je transactionId dlhsie ako 19 tak ho rozdelime  aby sa zmestil do 32 znakov na viac riadkov
        String transactionId = transaction.transactionId;
        // TextUtils.isEmpty covers both null and empty ids; the label "Transakcia : " takes 13
        // characters, so 13 + 19 fills a 32-character line, and a 25-character id keeps 19 here
        // and moves 6 to the next line.
        if (!TextUtils.isEmpty(transactionId)) {
            if (transactionId.length() > 19) {
                transactionId = transactionId.substring(0, 19) + "\n" + transactionId.substring(19);
            }
        }

        b.append("--------------------------------\n");
        // Any status other than 1 prints the not-performed heading; only status 1 gets the centred
        // QR PLATBA title.
        if (transaction.status != 1) {
            b.append("POTVRDENIE NEPROVEDENÉ QR PLATBY\n");
        } else {
            b.append("            QR PLATBA\n");
        }
        b.append("--------------------------------\n");
        b.append(transaction.creditorName).append("\n\n");
        // The DIČ line is written only when the field holds text, so the block is one line shorter
        // without it.
        if (!TextUtils.isEmpty(transaction.dic)) {
            b.append("DIČ        : ").append(transaction.dic).append("\n");
        }
        b.append("Čiastka    : ").append(sAmount).append(" €\n");
        b.append("Dátum a čas: ").append(Utils.getDatetimeAsString(transaction.createdAt)).append("\n");
        if (!TextUtils.isEmpty(transaction.transactionId)) {
            b.append("Transakcia : ").append(transactionId).append("\n");
        }

        return b.toString();
    }

    // vysledne QR ktore je predmetom operacie (platby) mozeme tlacit na tlaciarni tiez
    public static String generatePrintQR(int linelen, TransactionEntity Transaction) {

        StringBuilder b = new StringBuilder();
        // Without qrData the result is an empty string; the {l}, {s} and {c} prefixes are written
        // literally into the text and nothing here interprets them.
        if (Transaction.qrData != null) {

            Double amount;
            amount = (double) Transaction.amountInCents / 100;
            String sAmount = String.format(Locale.getDefault(), "%.2f €", amount);

            b.append("{l}     " + sAmount + "\n");

            b.append("{s}{c}Načítajte QR kód na platbu ...\n");

        }

        return b.toString();
    }


    // pripravi html dokladu s QR obrazkom
    public static String createHtmlReceipt(TransactionEntity transaction) throws Exception {
        String receiptTxt = generatePrintReceipt(32, transaction);
        // The QR is encoded at 512 x 512 pixels, and a WriterException from encoding propagates
        // through the throws clause.
        Bitmap bmpQr = Utils.encodeAsBitmap(transaction.qrData, 512, 512);

        String qrBase64 = Utils.bmpToPngDataUri(bmpQr);

        return composeReceiptHtml(receiptTxt, qrBase64);
    }

    // poskladá HTML stranku z textu dokladu a QR obrazka
    public static String composeReceiptHtml(String receiptTxt, String qrBase64) {
        // Escape TXT pre HTML
        String escapedTxt = receiptTxt == null ? "" :
                receiptTxt.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

        // Escaping & first keeps the &lt; and &gt; entities from being escaped again; pre-wrap
        // keeps the receipt's line breaks while wrapping long lines, and a null qrBase64 drops the
        // img tag so only the text remains.
        return
                "<!doctype html><html><body style=\"font-family:monospace;background:#fff;color:#000;padding:12px\">" +
                        "<pre style=\"white-space:pre-wrap\">" + escapedTxt + "</pre>" +
                        (qrBase64 != null
                                ? "<img alt=\"QR\" src=\"" + qrBase64 + "\" style=\"max-width:100%;width:250px;height:auto;margin-top:16px;\"/>"
                                : "") +
                        "</body></html>";
    }


}
