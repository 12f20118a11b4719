package cz.calnora;

import android.util.Base64;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

public class EetUtil {
    /**
     * Funkce vraci unikatni id pro kazdy dotaz metode (uuid)
     *
     * @returns {string}
     */
    public static String getUnique() {
        return UUID.randomUUID().toString();
    }


    /**
     * Funkce pretvori aktualni cas do pozadovaneho formatu
     * (formát: CCYY-MM-DDThh:mm:ss±hh:mm)
     * Do casoveho pasma ±hhmm se vlozi dvojtecka
     *
     * @returns {string}
     */
    public static String getDateUtc() { // dat_trzby ... CCYY-MM-DDThh:mm:ss±hh:mm
        // Locale.UK keeps ASCII digits; the string is always 24 characters, "yyyy-MM-ddTHH:mm:ss"
        // plus "+hhmm".
        String datUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"/* Z formát: ±hhmm */, Locale.UK).format(new Date());
        // Index 22 splits the offset, e.g. "2020-01-02T03:04:05+0100" becomes "...+01:00".
        return datUtc.substring(0, 22) + ":" + datUtc.substring(22);
    }

    /**
     * Funkce pretvori zadaný cas do pozadovaneho formatu
     * (formát: CCYY-MM-DDThh:mm:ss±hh:mm)
     * Do casoveho pasma ±hhmm se vlozi dvojtecka
     *
     * @returns {string}
     */
    public static String getDateUtc(long time) { // dat_trzby ... CCYY-MM-DDThh:mm:ss±hh:mm
        String datUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"/* Z formát: ±hhmm */, Locale.UK).format(new Date(time));
        return datUtc.substring(0, 22) + ":" + datUtc.substring(22);
    }

    /**
     * Funkce prevadi z byte[] na Base64 String
     *
     * @param input Pole bytu.
     */
    public static String toBase64(byte[] input) {
        String iMsgB64 = Base64.encodeToString(input, Base64.NO_WRAP);
        return iMsgB64;
    }


    public static String makeSecToken(KeyStore keystore, String keyAlias) throws Exception {
        // Returns the DER-encoded certificate for keyAlias, in Base64 without line breaks.
        X509Certificate certChain = (X509Certificate)keystore.getCertificate(keyAlias);
        byte[] encodedKey = certChain.getEncoded();

        return EetUtil.toBase64(encodedKey);
    }


    public static String makeDigestValue(String iMsg) throws Exception {
        java.security.MessageDigest md = null;
        md = java.security.MessageDigest.getInstance("SHA-256");

        md.reset();
        md.update(iMsg.getBytes("UTF-8"));

// -- digest pak prevedu na base64 kodovaci string
        return toBase64(md.digest());
    }


    public static String makeSignatureValue(KeyStore keystore, String keyAlias, String keyPass, String sIn) throws Exception {
        Signature rsa = Signature.getInstance("SHA256withRSA");
        PrivateKey privateKey=(PrivateKey)keystore.getKey(keyAlias, keyPass.toCharArray());
        rsa.initSign(privateKey);
        rsa.update(sIn.getBytes("UTF-8"));
        byte[] signature = rsa.sign();
        return toBase64(signature);
    }


    /**
     * Funkce pro vypocet PKP (podpis textu klicem z prvniho aliasu keystore)
     *
     * @param plainText Puvodní text
     * @return podpis SHA256withRSA, pouzity pro výpočet BKP
     */
    public static byte[] makePkp(String plainText, KeyStore keystore, String keyPass) throws Exception {
        String keyAlias;
        Enumeration<String> liste=keystore.aliases();
        // Uses only the first alias; an empty keystore throws NoSuchElementException.
        keyAlias=liste.nextElement();

        PrivateKey privateKey = (PrivateKey) keystore.getKey(keyAlias, keyPass.toCharArray());

        // --- vytvorim si podpis dat
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initSign(privateKey);
        rsa.update(plainText.getBytes("UTF-8"));
        byte[] bkpData=rsa.sign();

        return bkpData;
    }

    /**
     * Funkce pro sestaveni BKP
     * @param plainText Data pro hashování (PKP z funkce makePkp(...)).
     * @return {string} SHA-1 hash jako hex po 8 znacich oddeleny pomlckami
     */
    public static String makeBkp(byte[] plainText) throws Exception {

        MessageDigest cript = MessageDigest.getInstance("SHA-1");
        cript.reset();
        cript.update(plainText);
        String hexStr = EetUtil.byteArrayToHex(cript.digest());
        // SHA-1 gives 20 bytes, i.e. 40 hex characters, split into five groups of 8.
        return hexStr.substring(0,8)+'-'+hexStr.substring(8,16)+'-'+hexStr.substring(16,24)+'-'+hexStr.substring(24,32)+'-'+hexStr.substring(32,40);
    }

    public static String byteArrayToHex(byte[] byteArray) {
        StringBuilder hex = new StringBuilder(byteArray.length * 2);
        for (int j = 0; j < byteArray.length; j++) {
            // The mask makes each byte unsigned, so -1 prints as "ff", not a negative number.
            hex.append(String.format("%02x", byteArray[j] & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Funkce pro uriznuti DIC z certifikatu
     * @returns DIC z CN subjektu certifikatu
     */
    public static String getDic(KeyStore keyStore) throws Exception {
        String keyAlias;
        X509Certificate cert;
        String CN="CN=CZ";

        int pos;

        Enumeration<String> liste=keyStore.aliases();
        keyAlias=liste.nextElement();

        cert=(X509Certificate) keyStore.getCertificate(keyAlias);
        String subject=cert.getSubjectX500Principal().getName();
        String[] items=subject.split(",");
        for (String item:items) {
            // Matches "CN=CZ"; substring(pos+3) keeps the "CZ" prefix, so "CN=CZ123" yields
            // "CZ123".
            pos=item.indexOf(CN);
            if (pos>=0) {
                return item.substring(pos+3).trim();
            }
        }

        throw new KeyStoreException("Nebyl nalezen certifikát s DIČ.");
    }

    public static boolean isTestCertificate(KeyStore keyStore) throws Exception {
        boolean isTest;

        String keyAlias;
        X509Certificate cert;

        Enumeration<String> liste=keyStore.aliases();
        keyAlias=liste.nextElement();

        cert=(X509Certificate) keyStore.getCertificate(keyAlias);
        String subject=cert.getIssuerDN().getName();
        // Uses > 0, so an issuer name that starts with "Playground" is not counted.
        isTest= subject.indexOf("Playground")>0;

        return isTest;
    }

    public static String getUrl(boolean isTest) {
        if (isTest) return "https://pg.eet.cz:443/eet/services/EETServiceSOAP/v3";
        else return "https://prod.eet.cz:443/eet/services/EETServiceSOAP/v3";
    }

    public static double calculatePriceWithTax(double price, double taxRate) {
        // Převod ceny a daně na BigDecimal
        BigDecimal priceBD = BigDecimal.valueOf(price);
        BigDecimal taxRateBD = BigDecimal.valueOf(taxRate);

        // Výpočet ceny s daní
        BigDecimal taxRateDecimal=taxRateBD.divide(BigDecimal.valueOf(100),10, RoundingMode.HALF_UP);
        BigDecimal taxAmount = priceBD.multiply(taxRateDecimal);

        BigDecimal priceWithTax=priceBD.add(taxAmount);
        return priceWithTax.setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public static double calculatePriceWithoutTax(double priceWithTax, double taxRate) {
        BigDecimal priceWithTaxBD = BigDecimal.valueOf(priceWithTax);
        BigDecimal taxRateBD = BigDecimal.valueOf(taxRate);
        // Net = gross / (1 + rate/100). For example, 121 at 21 gives 100.00.
        BigDecimal priceWithoutTaxBD = priceWithTaxBD.divide(BigDecimal.ONE.add(taxRateBD.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP)), 2, RoundingMode.HALF_UP);
        return priceWithoutTaxBD.doubleValue();
    }

    public static double calculateTaxAmount(double priceWithTax, double taxRate) {
        BigDecimal priceWithTaxBD = BigDecimal.valueOf(priceWithTax);
        // The rate is rounded to 2 places here, so 21 becomes 0.21, while 10.5 also gives 0.11,
        // which differs from the function above.
        BigDecimal taxRateBD = BigDecimal.valueOf(taxRate).divide(BigDecimal.valueOf(100),2, RoundingMode.HALF_UP);
        BigDecimal priceWithTax2=priceWithTaxBD.divide(BigDecimal.ONE.add(taxRateBD),2, RoundingMode.HALF_UP);
        BigDecimal taxAmountBD = priceWithTaxBD.subtract(priceWithTax2);
        return taxAmountBD.setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public static double round(double value,boolean isIntegerRounding) {
        if (isIntegerRounding) {
            // Rounds the magnitude and restores the sign, so -2.5 becomes -3 (half away from
            // zero), not -2.
            return Math.signum(value) * Math.round(Math.abs(value));
        }
        else return Math.signum(value) * Math.round(Math.abs(value)*100) / 100d;
    }
}
