/*
 * Static helpers for the message layer. They convert between epoch milliseconds and the zoned
 * timestamp text used in messages, and render that text in day.month.year form for display. They
 * also do decimal arithmetic through BigDecimal values built from each double's String.valueOf
 * form, so results round HALF_UP on the decimal digits shown. Most conversion helpers swallow
 * failures and return a fallback (empty string, 0 or a question-mark placeholder) instead of
 * throwing. No state is shared, and every call builds its own SimpleDateFormat.
 */
package sk.meldelor.ekasa.datamessages;

import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MessageUtils {

    public static String getDatetimeAsNormalizedString(long datetime) {
        String ret = "";
        try {
            // ZZZ yields an offset such as +0100, so the first 22 characters end just after the
            // offset hours.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.UK);
            ret = format.format(datetime);
            // keep only the hour part of the zone offset and write it as "+HH:00"
            ret = ret.substring(0, 22) + ":00";
        } catch(Exception ex) {
            // On failure the error is logged and the empty string is returned.
            Log.d("", "Chyba: " + ex);
        }
        return ret;
    }

    public static String getDatetimeAsNormalizedString() {
        return getDatetimeAsNormalizedString(System.currentTimeMillis());
    }

    public static long getNormalizedDatetimeAsLong(String datetime) {
        try {
            // XXX accepts offsets written as +01:00 or Z, which matches what
            // getDatetimeAsNormalizedString produces; unparsable or null input gives 0.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.UK);
            Date parsedLongDatetime = format.parse(datetime);
            return parsedLongDatetime.getTime();
        } catch(Exception ex) {
            return 0;
        }
    }

    public static String getNormalizedDatetimeAsString(String datetime) {
        String ret;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.UK);
            Date parsedLongDatetime = format.parse(datetime);
            long longDatetime = parsedLongDatetime.getTime();
            // No locale or zone is given, so output uses the device defaults; day, month and hour
            // are not zero-padded, while minutes and seconds are.
            SimpleDateFormat outFormat = new SimpleDateFormat("d.M.yyyy H:mm:ss");
            ret = outFormat.format(longDatetime);
        } catch(Exception ex) {
            ret = "?.?.???? ?:??:??";
        }
        return ret;
    }


    public static String getNormalizedDatetimeAsDateString(String datetime) {
        String ret;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.UK);
            Date parsedLongDatetime = format.parse(datetime);
            long longDatetime = parsedLongDatetime.getTime();
            SimpleDateFormat outFormat = new SimpleDateFormat("d.M.yyyy");
            ret = outFormat.format(longDatetime);
        } catch(Exception ex) {
            // Failure gives the same placeholder as the date-and-time variant, time part included.
            ret = "?.?.???? ?:??:??";
        }
        return ret;
    }

    public static String getDatetimeAsString(long datetime) {
        SimpleDateFormat outFormat = new SimpleDateFormat("d.M.yyyy H:mm:ss");
        return outFormat.format(datetime);
    }

    public static String getDatetimeAsString() {
        return getDatetimeAsString(System.currentTimeMillis());
    }

    /**
     * Compares against midnight on the first day of the current month in the default time zone,
     * and returns true only for timestamps earlier than that.
     */
    public static boolean isCurrentMonth(long itemDatetime) {
        long currentTime = System.currentTimeMillis();
        Calendar checkedDateTime = Calendar.getInstance();

        checkedDateTime.setTime(new Date(itemDatetime));

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(currentTime));

        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        return itemDatetime < calendar.getTimeInMillis();
    }

    public static double round(double value, int decimals) {
        // String.valueOf gives the shortest decimal form, so 2.675 rounds to 2.68, not 2.67.
        BigDecimal bd = new BigDecimal(String.valueOf(value));
        bd = bd.setScale(decimals, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    public static double round(String value, int decimals) {
        // Double.parseDouble throws for null or non-numeric text, and nothing here catches it.
        return round(Double.parseDouble(value), decimals);
    }

    public static String formatNumber(double value, int decimals) {
        Locale loc = Locale.US;
        // Rounding HALF_UP first means format's own rounding cannot change the result; Locale.US
        // keeps a dot as the decimal separator.
        return String.format(loc, "%." + decimals + "f", round(value, decimals));
    }

    public static double multiply(double numberA, double numberB, int decimals) {
        BigDecimal bdNumberA = new BigDecimal(String.valueOf(numberA));
        BigDecimal bdNumberB = new BigDecimal(String.valueOf(numberB));
        // Gives the exact decimal product: for example, 0.1 times 3 gives 0.3 rather than the
        // binary result 0.30000000000000004.
        return (bdNumberA.multiply(bdNumberB)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Extracts the VAT contained in a gross total as total times rate divided by (100 plus rate),
     * rounded HALF_UP to two places; for example, total 120 at rate 20 gives 2400 / 120 = 20.00.
     */
    public static double computeVatAmount(double total, double vatRate) {
        String strTotal = String.valueOf(total);
        String strVatRate = String.valueOf(vatRate);
        BigDecimal bdTotal = new BigDecimal(strTotal);
        BigDecimal bdVatRate = new BigDecimal(strVatRate);
        BigDecimal a = bdTotal.multiply(bdVatRate);
        BigDecimal b = new BigDecimal("100");
        BigDecimal c = (b.add(bdVatRate));
        BigDecimal result = a.divide(c, 2, RoundingMode.HALF_UP);
        return result.doubleValue();
    }
}
