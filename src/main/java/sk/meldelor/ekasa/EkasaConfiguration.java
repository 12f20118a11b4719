/*
 * Shared mutable settings: reply timeout in seconds, service URL and printer baud rate.
 */
package sk.meldelor.ekasa;

public class EkasaConfiguration {
    public static int timeout = 5; // sec
    public static String url = "https://iekasa.financnasprava.sk/mdu/soap/services/v2";
    public static int serialPrinterBaudrate = 9600;
}
