/*
 * Turns a receipt's items into label text and sends it to up to two configured label printers.
 * processLabelsByReceipt checks the premium flag and that the receipt has items. For each of the
 * two label printer settings, it builds text with createPrintLabelData using that printer's own
 * category list. It passes any non-empty text to print, which picks the transport class from the
 * printer setting's number.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.text.TextUtils;

import cz.calnora.DeviceNet;
import cz.calnora.DevicesNet;
import cz.calnora.DevicesUsb;
import cz.calnora.PrinterP502a;

public class Labels {
    /**
     * The two printers are handled independently: a setting of zero or below skips that printer,
     * so the same receipt may be printed on both, each with a different category filter.
     */
    public static void processLabelsByReceipt(Context context, Receipt receipt) {
        if (DataHelper.isPremiumAllowed(context)) {

            if ((receipt.getItems() != null && receipt.getItems().size() > 0)) {
                int labelPrinter = Configuration.getLabelsPrinter(context);
                if (labelPrinter > 0) {
                    String categories = Configuration.getCategoriesForLabels(context);
                    String p = createPrintLabelData(context, receipt, categories);
                    if (!p.isEmpty()) {
                        print(context, p, labelPrinter);
                    }
                }
                labelPrinter = Configuration.getLabelsPrinter2(context);
                if (labelPrinter > 0) {
                    String categories = Configuration.getCategoriesForLabels2(context);
                    String p = createPrintLabelData(context, receipt, categories);
                    if (!p.isEmpty()) {
                        print(context, p, labelPrinter);
                    }
                }
            }
        }
    }

    /**
     * Settings 5, 4 and 3 read a stored device string and pass on only the text after its first
     * newline. With no newline, indexOf gives -1 and the whole string is used, so a two-line value
     * passes its second line. Any number other than 1 to 5 prints nothing.
     */
    private static void print(Context context, String labelData, int labelPrinter) {
        // getBytes encodes with the platform default charset.
        byte[] data = labelData.getBytes();
        String printer;
        switch (labelPrinter) {
            case 5:
                printer = Configuration.getBtPrinter(context);
                if (!printer.isEmpty()) {
                    printer = printer.substring(printer.indexOf("\n") + 1);
                    PrinterP502a.getInstance().printData(context, printer, data);
                }
                break;
            case 4:
                printer = Configuration.getUsbPrinter2(context);
                if (!printer.isEmpty()) {
                    printer = printer.substring(printer.indexOf("\n") + 1);

                    new DevicesUsb(context, printer).send(data);
                }
                break;
            case 3:
                printer = Configuration.getUsbPrinter(context);
                if (printer.length() > 0) {
                    printer = printer.substring(printer.indexOf("\n") + 1);

                    new DevicesUsb(context, printer).send(data);
                }
                break;
            case 2:
                final String ip2 = Configuration.getNetPrinter2(context);
                DevicesNet devicesNet2 = new DevicesNet(ip2, null);
                devicesNet2.send(data);
                break;
            case 1:
                final String ip = Configuration.getNetPrinter(context);
                DeviceNet.getInstance().print(ip, data, null);
                break;
        }

    }

    /**
     * Builds one copy of the template, followed by CRLF, for each kept item and concatenates them.
     * The result is an empty string when no item is kept, and the caller then skips printing.
     */
    private static String createPrintLabelData(Context context, Receipt receipt, String categories) {
        String labelTemplate = Configuration.getLabelTemplate(context) + "\r\n";
        String label = "";

        for (Item item : receipt.getItems()) {
            // Filtering applies only when a category list is set: items outside the list and items
            // with zero amount are then skipped. With an empty list, every item is labelled,
            // including zero-amount ones.
            if (!categories.isEmpty()) {
                if (!EkasaUtils.isItemCategoryInList(context, item, categories)) {
                    continue;
                }

                if (item.amount == 0) {
                    continue;
                }
            }

            String amount = DataHelper.formatNumberLoc(item.amount, 3);
            // Drops a whole-number fraction, so a formatted "2,000" becomes "2" while "2,500"
            // stays as it is.
            if (amount.endsWith(",000") || amount.endsWith(".000")) {
                amount = amount.substring(0, amount.length() - 4);
            }

            String price = DataHelper.formatNumberLoc(item.price, 2);
            String sum = DataHelper.formatNumberLoc(item.price * item.amount, 2);
            String ean = item.code;
            // A missing code becomes twelve zeros, so the ${code} placeholder is never replaced by
            // empty text.
            if (TextUtils.isEmpty(ean)) {
                ean = "000000000000";
            }

            // String.replace swaps every occurrence, so a template may use the same placeholder
            // several times.
            String label1 = labelTemplate.replace("${name}",item.name);
            label1 = label1.replace("${amount}", amount);
            label1 = label1.replace("${price}", price);
            label1 = label1.replace("${sum}", sum);
            label1 = label1.replace("${code}", ean);

            label = label + label1;
        }

        return label;
    }
}
