/*
 * Cashier record: id, display name and PIN for lookups.
 */
package cz.calnora.eet.babisjevul;

/**
 * Pokladnik
 *
 */
public class Seller {

    public int id;
    public String name;
    public String pin;
}
