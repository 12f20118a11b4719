/*
 * Turns a receipt into one pipe-separated command string and passes it as bytes to a USB or
 * Bluetooth sending service, depending on configuration. The string starts with a fixed header,
 * adds a storno segment when the receipt cancels another, then one record per item and one record
 * per non-zero payment type. VAT percentages are mapped to short codes by their position in the
 * configured VAT list. Also offers QR bitmap rendering and date text formatting.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Handle Sam4s operations
 *
 */
public class Sam4s {




    // ------------------------------------------------------------------------------------------------------------------
    // static public methods
    // ------------------------------------------------------------------------------------------------------------------

    /**
     * Send receipt data to Sam 4s
     *
     * @param receipt
     */
    public static void processSam4sSending(Context context, Receipt receipt) {

        // When both USB and a Bluetooth address are set, USB is used.
        boolean sendViaUsb = Configuration.isSam4sSendViaUsb(context);

        String btAddress = Configuration.getBtSam4s(context);
        boolean btEmpty = btAddress.isEmpty();

        // not sent if neither USB nor BT device is set
        if(!sendViaUsb && btEmpty)
            return;

        String barcode = Sam4s.getReceiptAsBarcodeString(context, receipt);
        // The command string is terminated with CR LF before sending.
        barcode += "\r\n";


        // The chosen service receives action "SEND" with the payload under "DATA", encoded with
        // the platform default charset.
        Intent startServiceIntent = new Intent(context, sendViaUsb ? UsbServiceSam4s.class : BluetoothServiceSam4s.class);
        startServiceIntent.setAction("SEND");
        startServiceIntent.putExtra("DATA",barcode.getBytes());
        context.startService(startServiceIntent);

    }


    /**
     * Generate barcode string based on receipt data
     *
     * @param receipt
     * @return
     */
    public static String getReceiptAsBarcodeString(Context context, Receipt receipt){

        // A null receipt yields an empty string.
        if(receipt == null){
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("PTG|1");

        // A receipt is a storno when it carries a storno number; then the note is added in a
        // header segment and item prices and payments are negated.
        boolean isSale = TextUtils.isEmpty(receipt.getStornoNumber());

        if(!isSale){

            // set to storno ..
            sb.append("\\7|0|");
            sb.append(receipt.getNote());
            sb.append("|S1");
        }

        List<Item> items = receipt.getItems();
        for(Item item : items){

            // "Z" items pick their record type by sign and always send the positive amount; they
            // skip the storno negation because of the continue.
            if("Z".equals(item.itemType)){
                if(item.price < 0){
                    sb.append("\\3|").append(Sam4s.percentsToVat(context, item.vat)).append("|").append(DataHelper.normalizePrice(-item.price));
                }else{
                    sb.append("\\4|").append(Sam4s.percentsToVat(context, item.vat)).append("|").append(DataHelper.normalizePrice(item.price));
                }
                continue;
            }

            double price = item.price;

            // in case of storno, change item price sign to minus
            if(! isSale){
                price = (-1) * price;
            }


            // Item record fields: name, empty field, unit price, amount, unit "db", line total,
            // VAT code, empty field, note.
            sb.append("\\1|");
            sb.append(item.name).append("||");
            sb.append(DataHelper.normalizePrice(price)).append("|");
            sb.append(DataHelper.normalizeAmount(item.amount)).append("|");
            sb.append("db").append("|");
            // Line total is price times amount with no decimals.
            sb.append(DataHelper.formatNumber(price * item.amount, 0)).append("|");
            sb.append(Sam4s.percentsToVat(context, item.vat)).append("||");
            sb.append(item.note != null ? item.note : "");
        }

        // NaN payment amounts count as 0.
        double paidByCash = receipt.getPaidBy0();
        if(Double.isNaN(paidByCash)) paidByCash = 0;
        double paidByGift = receipt.getPaidBy1();
        if(Double.isNaN(paidByGift)) paidByGift = 0;
        double paidByCreditCard = receipt.getPaidBy2();
        if(Double.isNaN(paidByCreditCard)) paidByCreditCard = 0;
        double paidByBank = receipt.getPaidBy3();
        if(Double.isNaN(paidByBank)) paidByBank = 0;

        // invert amounts for storno
        if(!isSale){
            paidByCash = (-1) * paidByCash;
            paidByGift = (-1) * paidByGift;
            paidByCreditCard = (-1) * paidByCreditCard;
            paidByBank = (-1) * paidByBank;
        }


        // cash
        if(paidByCash != 0){

            // Withdrawals and deposits use their own record type; a withdrawal sends the negated
            // cash amount, so a cash value of -500 goes out as 500.
            if(receipt.getType() == EetDb.RECEIPT_TYPE_WITHDRAW){
                sb.append("\\9|1|1|1|").append(DataHelper.formatNumber(-paidByCash, 0));
            }
            else if(receipt.getType() == EetDb.RECEIPT_TYPE_DEPOSIT){
                sb.append("\\9|0|1|1|").append(DataHelper.formatNumber(paidByCash, 0));
            }
            // in any other case ..
            else{
                sb.append("\\6|1|").append(DataHelper.formatNumber(paidByCash, 0)).append("|0");
            }
        }


        // gift
        if(paidByGift != 0){
            sb.append("\\6|2|").append(DataHelper.formatNumber(paidByGift, 0)).append("|0");
        }

        // credit card
        if(paidByCreditCard != 0){
            sb.append("\\6|4|").append(DataHelper.formatNumber(paidByCreditCard, 0)).append("|0");
        }

        // bank transfer
        if(paidByBank != 0){
            sb.append("\\6|15|").append(DataHelper.formatNumber(paidByBank, 0)).append("|0");
        }

        return sb.toString();
    }



    /**
     * Convert VAT from %double format to Sam4s format
     *
     * @return
     */
    private static String percentsToVat(Context context, double vatPercent){

        // The first configured rate equal to vatPercent picks the code by index: 0 gives "E00", 1
        // "C00", 2 "B00", 3 "A00". Any other rate, or a missing list entry, also gives "C00".
        // Example: rates {21, 15, 10} and vatPercent 10 give "B00". Comparison is exact double
        // equality.
        String result;

        double[] vats = Configuration.getVats(context);

        if(vats.length > 0 && vatPercent == vats[0]){
            result = "E00";
        }else if(vats.length > 1 && vatPercent == vats[1]){
            result = "C00";
        }else if(vats.length > 2 && vatPercent == vats[2]){
            result = "B00";
        }else if(vats.length > 3 && vatPercent == vats[3]){
            result = "A00";
        }else{
            result = "C00";
        }

        return result;
    }



    /**
     * Generate QR-code
     *
     * @param value
     */
    public static Bitmap encodeQrAsBitmap(String value) {

        // Encodes the value as a 256×256 QR matrix; any encoding error returns null.
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(value, BarcodeFormat.QR_CODE, 256, 256, null);
        } catch (Exception e) {
            return null;
        }

        int width = result.getWidth();

        int[] ptLeft = result.getTopLeftOnBit();
        int[] ptRight = result.getBottomRightOnBit();
        int left = ptLeft[1];
        int right = ptRight[1];

        int height = result.getHeight();

        int[] pixels = new int[width * height];
        // Pixels are stored row by row, so a module at (x, y) goes to index y * width + x.
        for (int y = 0; y < height - 1; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmap;
    }


    /**
     * Get datetime as text
     *
     * @param time
     * @return
     */
    public static String normalizeDatetime(long time){

        // Formats epoch milliseconds in the default time zone; Locale.US keeps the digits ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

        Date dt = new Date(time);
        return sdf.format(dt);
    }

}
