/*
 * Cashier list plus the last issued id, stored as JSON.
 */
package cz.calnora.eet.babisjevul;

import java.util.List;

/**
 * Seznam pokladniku
 *
 */
public class Sellers {

    public int lastId;
    public List<Seller> list;

}
