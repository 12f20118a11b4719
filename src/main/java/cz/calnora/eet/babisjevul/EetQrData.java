/*
 * Plain holder for the fields carried in the QR string. EetQr reads and writes these
 * package-private fields directly. toString prints them for display, with the full date-time and
 * the total to two decimals.
 */
package cz.calnora.eet.babisjevul;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EetQrData {
    boolean isSimpleMode;
    /**
     * Epoch milliseconds, as passed to Date.
     */
    long datetime;
    String dic;
    String code;
    /**
     * Held in currency units; EetQr stores it as hundredths.
     */
    double total;

    public EetQrData() {
    }

    public EetQrData(boolean isSimpleMode, long datetime, String code, String dic, double total) {
        this.isSimpleMode = isSimpleMode;
        this.datetime = datetime;
        this.code = code;
        this.dic = dic;
        this.total = total;
    }

    @Override
    public String toString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        return "isSimpleMode=" + this.isSimpleMode + ", datetime=" + sdf.format(new Date(datetime)) +
                ", dic=" +
                this.dic + ", code=" + this.code + ", amount=" + String.format(Locale.US, "%.2f", this.total);
    }
}
