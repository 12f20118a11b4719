/*
 * Packs receipt data into one digit string for a QR code and parses that string back into an
 * EetQrData. encode joins fixed-width fields in this order: a test flag, a DIC length class, a
 * simple-mode flag, a ten-digit minute timestamp, the DIC digits, the security code with each hex
 * group rewritten as zero-padded decimal, and finally the total in hundredths. decode reads the
 * same fields at the same offsets in the same order, so any layout change must be made in both
 * methods together.
 */
package cz.calnora.eet.babisjevul;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EetQr {
    public static String encode(EetQrData input) {
        // A test code has hex groups of 8-4-4 digits, which puts a dash at index 13. The other
        // form has groups of 8-8 digits, so index 13 holds a digit. For example,
        // "0000000a-0001-00ff" is a test code.
        boolean isTesting = input.code.charAt(13) == '-';
        // Length of the DIC without the two-letter country prefix
        int dic_length = input.dic != null ? input.dic.length() - 2 : 0;

        String isTestingStr = isTesting ? "1" : "2";
        String dicLengthStr = "1";
        String isSimpleModeStr = input.isSimpleMode ? "1" : "0";
        // The date is formatted in the JVM's default time zone and seconds are dropped, so decode
        // restores the time only to the minute.
        String dateTimeStr = new SimpleDateFormat("yyMMddHHmm", Locale.US).format(new Date(input.datetime));

        // "CZ12345678" gives 10 - 2 = 8, so class 2. Any other length, including 0 for a missing
        // DIC, keeps class 1.
        if (dic_length == 8) dicLengthStr = "2";
        else if (dic_length == 9) dicLengthStr = "3";
        else if (dic_length == 10) dicLengthStr = "4";

        String dicStr = input.dic != null && !input.dic.isEmpty() ? input.dic.substring(2) : "";
        String codeStr;

        if (isTesting) {
            long b0 = Long.parseLong(input.code.substring(0, 8), 16);
            long b1 = Long.parseLong(input.code.substring(9, 13), 16);
            long b2 = Long.parseLong(input.code.substring(14, 18), 16);
            // Each width is the decimal width of the largest value its hex group can hold. Eight
            // hex digits reach 4294967295, which is 10 decimal digits, and four reach 65535, which
            // is 5. So "0000000a-0001-00ff" becomes 0000000010, 00001 and 00255.
            codeStr = String.format(Locale.US, "%010d%05d%05d", b0, b1, b2);
        } else {
            long b0 = Long.parseLong(input.code.substring(0, 8), 16);
            long b1 = Long.parseLong(input.code.substring(9, 17), 16);
            codeStr = String.format(Locale.US, "%010d%010d", b0, b1);
        }

        // Be aware: English after floating point, to make sure "." instead of ","
        String totalStr = String.format(Locale.US, "%.0f", input.total * 100);
        // The total goes last and has no fixed width, so decode takes the whole remainder for it.
        // %.0f rounds, so 123.45 * 100, which may come out as 12344.999..., still gives 12345.
        return isTestingStr + dicLengthStr + isSimpleModeStr + dateTimeStr + dicStr + codeStr + totalStr;
    }

    /**
     * Expects exactly the layout that encode writes. A short string or a non-digit field throws
     * from substring, parseLong or the date parser.
     */
    public static EetQrData decode(String source) throws Exception {
        int idx_test = 0;
        int idx_dic_len = 1;
        int idx_is_simpleflag = 2;
        int idx_date_time = 3;
        int idx_dic = 13;

        EetQrData ret = new EetQrData();
        boolean isTesting = source.charAt(idx_test) == '1';

        int dicSize = 0;
        char c = source.charAt(idx_dic_len);
        if (c == '2') dicSize = 8;
        else if (c == '3') dicSize = 9;
        else if (c == '4') dicSize = 10;

        ret.isSimpleMode = source.charAt(idx_is_simpleflag) == '1'; // SimpleMode true = 1

        String dateTimeString = source.substring(idx_date_time, idx_date_time + 10);
        SimpleDateFormat mFormat = new SimpleDateFormat("yyMMddHHmm", Locale.US);
        ret.datetime = mFormat.parse(dateTimeString).getTime();

        // Class 1, or any unknown digit, reads no DIC digits, and dic is then set to an empty
        // string rather than null.
        ret.dic = dicSize > 0 ? "CZ" + source.substring(idx_dic, idx_dic + dicSize) : "";
        int idx = idx_dic + dicSize;

        if (isTesting) {
            // substring(idx, idx += 10) reads idx before the assignment runs, so each call takes
            // the next field and moves idx past it.
            long b0 = Long.parseLong(source.substring(idx, idx += 10));
            long b1 = Long.parseLong(source.substring(idx, idx += 5));
            long b2 = Long.parseLong(source.substring(idx, idx += 5));
            ret.code = String.format(Locale.US, "%08x-%04x-%04x", b0, b1, b2);
        } else {
            long b0 = Long.parseLong(source.substring(idx, idx += 10));
            long b1 = Long.parseLong(source.substring(idx, idx += 10));
            ret.code = String.format(Locale.US, "%08x-%08x", b0, b1);
        }

        String amount = source.substring(idx);
        // For example, a remainder of "12345" gives 123.45.
        ret.total = Double.valueOf(amount) / 100.0;

        return ret;
    }
}
