/*
 * Holds fixed strings shared across the package: the production and test service endpoints, a
 * company name, and the name and version strings for two components.
 */
package sk.meldelor.ekasa.datamessages;

public class MessageConstants {
    public static final String EKASA_URL = "https://ekasa.financnasprava.sk/mdu/soap/services/v2";
    public static final String EKASA_URL_TEST = "https://iekasa.financnasprava.sk/mdu/soap/services/v2";

    public static final String COMPANY_NAME = "Contoso Trade, s.r.o.";

    public static final String PPEKK_VERSION = "4.02.00";
    public static final String PPEKK_NAME = "ELIO Kasa A";
    public static final String CHDU_VERSION = "V1.01 F6 180";
    public static final String CHDU_NAME = "ELIO eBox Swissbit";
}
