package cz.calnora.eet.babisjevul;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns one taximeter frame (the bytes between STX and ETX, control bytes already removed by the
 * service) into a receipt. The frame is the ticket text the taximeter prints, in lines; the line
 * with the total ("CELKEM", "SPOLU", "K UHRADE", "SUMA" or "TOTAL" and an amount with two
 * decimals) gives the one item of the ride, and the whole ticket text becomes the comment.
 */
public class CommTax2 {
    private static final String[] TOTAL_LABELS = {"CELKEM", "SPOLU", "K UHRADE", "K ÚHRADĚ", "SUMA", "TOTAL"};
    /**
     * An amount with exactly two decimals after a dot or comma and no further digit, e.g. "CELKEM
     * 123,45 Kc" gives 123.45. A leading minus is kept.
     */
    private static final Pattern AMOUNT = Pattern.compile("(-?\\d+)[.,](\\d{2})(?!\\d)");

    private double vat;

    public void setVat(double vat) {
        this.vat = vat;
    }

    /**
     * Returns null when the frame holds no total line, so the caller waits for a complete ticket.
     */
    public Receipt processData(byte[] data, int len) {
        // the ticket uses the code page of the printers (CP852)
        String text = new String(data, 0, len, Charset.forName("Cp852"));
        StringBuilder comment = new StringBuilder();
        Double total = null;
        // Blank lines are dropped, and the others are trimmed and joined with '\n' into the
        // comment.
        for (String line : text.split("\r\n|\r|\n")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (comment.length() > 0) comment.append('\n');
            comment.append(line);
            if (isTotalLine(line)) {
                Matcher m = AMOUNT.matcher(line);
                // The last amount on a total line wins, and a later total line overrides an
                // earlier one. For example, "SUMA 2 x 10,00 20,00" gives 20.00.
                while (m.find()) {
                    total = Double.parseDouble(m.group(1) + "." + m.group(2));
                }
            }
        }
        if (total == null) return null;

        List<Item> items = new ArrayList<>();
        // One line per ride, amount 1, priced at the total. The VAT is whatever setVat gave, or 0
        // if it was never called.
        items.add(new Item("Taxi", 1, total, vat));
        Receipt receipt = new Receipt();
        receipt.setItems(items);
        receipt.setComment(comment.toString());
        return receipt;
    }

    private boolean isTotalLine(String line) {
        // Locale.ROOT keeps the label match independent of the device language.
        String upper = line.toUpperCase(Locale.ROOT);
        for (String label : TOTAL_LABELS) {
            if (upper.contains(label)) return true;
        }
        return false;
    }
}
