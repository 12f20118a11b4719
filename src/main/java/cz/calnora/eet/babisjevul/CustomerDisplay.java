/*
 * Pushes the current receipt and two item lines to the configured customer-facing displays. show
 * returns early when the configuration switch is off. Otherwise it always updates the tablet
 * presentation, then drives one device chosen by the numeric display code. For every code except 3
 * it also writes the same two lines to the LM730 and VFD devices. createLine and rtrim build the
 * fixed-width text those devices receive.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;

import cn.jaltevex.wtandroidjar.ComIO;
import cn.jaltevex.wtandroidjar.DspPos;

import cz.calnora.DeviceLm730;
import cz.calnora.DeviceVfd;
import cz.calnora.DeviceVfdSerial;
import cz.calnora.DeviceZonerich;
import cz.calnora.SunmiPrinter;
import cz.calnora.Utils;

import java.util.Locale;

public class CustomerDisplay {


    /**
     * customerDisplay is compared against literal codes: 4, 9 and 101 each select a device, and
     * any code other than 3 also reaches the LM730 and VFD block below. So code 4, for example,
     * updates Sunmi, LM730 and VFD.
     */
    public static void show(Context context, int customerDisplay, Receipt receipt, Item item1, Item item2, boolean isDiscount) {
        // Returning here skips every output, including the tablet presentation.
        if (!Configuration.isCustomerDisplayEnabled(context)) return;

        // obrazovka na externom Tablete
        PresentationDisplay.getInstance().show(context, receipt);

        if (customerDisplay == 4) { // Sunmi
            String s1 = createLine(item1.name, item1.price, 16);
            String s2 = createLine(item2.name, item2.price, 16);
            SunmiPrinter.getInstance().show(context, s1, s2);
        } else if (customerDisplay == 9) { // Zonerich
            // Zonerich gets only a number: item1's price when isDiscount is true, otherwise
            // item2's price.
            DeviceZonerich.lcd(context, isDiscount ? item1.price : item2.price);
        } else if (customerDisplay == 101) { // VF-D serial
            String s1 = createLine(item1.name, item1.price, 20);
            String s2 = createLine(item2.name, item2.price, 20);
            DeviceVfdSerial.getInstance().show(context, s1, s2);
        }

        // LM730 a VFD
        if (customerDisplay != 3) {
            // This block runs after the device-specific branch, not instead of it, so the
            // 20-column lines are built again even when the VF-D branch already built identical
            // ones.
            String s1 = createLine(item1.name, item1.price, 20);
            String s2 = createLine(item2.name, item2.price, 20);
            DeviceLm730.getInstance().show(context, s1, s2);
            DeviceVfd.getInstance().show(context, s1, s2);
        }
    }

    private static void showOnJaltevex(String line1, String line2, int columns) {
        String katalog1 = "";
        if (!line2.isEmpty()) {
            if (line1.length() > columns) line1 = line1.substring(0, columns);
            if (line2.length() > columns)
                line2 = line2.substring(line2.length() - columns);

            katalog1 = "%" + columns + "s";
            line2 = String.format(katalog1, line2);
        }

        DspPos dsp = new DspPos("/dev/ttySAC3", ComIO.Baudrate.BAUD_9600); // N3
        if (line2.isEmpty()) {
            dsp.DSP_Init();
        } else {
            dsp.DSP_DisplayLine(1, Utils.removeDiacritics(line1), "GBK");
            dsp.DSP_DisplayLine(0, Utils.removeDiacritics(line2), "GBK");
        }
        dsp.DSP_Close();
    }

    private static void showOnSunmi(Context context, double totalAmount) {
        String numStr = String.format(Locale.getDefault(), "%.2f", totalAmount);
        SunmiPrinter.getInstance().show(context, numStr);
    }

    /**
     * Builds a line exactly maxChars wide: the name left-aligned and padded, one space, then the
     * price formatted with 2 decimals. A null or empty name, or a zero price, yields maxChars
     * spaces, which blanks that display line.
     */
    private static String createLine(String name, double price, int maxChars) {
        if (name == null || name.isEmpty() || price == 0d) {
            return String.format("%" + maxChars + "c", ' ');
        }

        String suma = DataHelper.formatNumberLoc(price, 2);
        // Room left for the name. Example: maxChars 20 and a five-character price string give 20 -
        // 1 - 5 = 14.
        int maxLengthItem = maxChars - 1 - suma.length();
        // An over-long name is cut to one character less than the room, its trailing whitespace is
        // dropped, and "_" marks the cut. With room 14, a 30-character name becomes at most 13
        // characters plus "_".
        if (name.length() > maxLengthItem) {
            // skrat bez medzery
            name = rtrim(name.substring(0, maxLengthItem - 1)) + "_";
        }

        // The %-Ns pattern pads a shortened name back up to exactly maxLengthItem, so the price
        // always starts at the same column.
        return String.format("%-" + maxLengthItem + "s %s", name, suma);
    }

    /**
     * Removes only trailing characters that Character.isWhitespace accepts and keeps leading
     * spaces; an all-whitespace input returns an empty string.
     */
    private static String rtrim(String value) {
        int position = value.length();
        while (position > 0 && Character.isWhitespace(value.charAt(position - 1))) {
            position--;
        }
        return value.substring(0, position);
    }
}
