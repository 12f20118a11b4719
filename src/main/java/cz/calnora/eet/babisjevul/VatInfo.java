/*
 * A mutable holder of four double amounts, all zero, and an isSet flag that starts false.
 */
package cz.calnora.eet.babisjevul;

public class VatInfo {
    public double vat = 0.0;
    public double base = 0.0;
    public double tax = 0.0;
    public double sum = 0.0;
    public boolean isSet = false;
}
