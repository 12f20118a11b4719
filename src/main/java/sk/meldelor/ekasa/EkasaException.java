/*
 * Checked exception thrown when CHDU, data or signature checks fail.
 */
package sk.meldelor.ekasa;

public class EkasaException extends Exception {

    public EkasaException(String message, Throwable reason) { super(message, reason); }

    public EkasaException(String message) {
        super(message);
    }
}
