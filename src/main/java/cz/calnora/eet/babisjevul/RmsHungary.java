/*
 * Builds, signs and sends JSON messages for a receipt-reporting web service, and parses its
 * replies. getReceiptAsJsonObject turns a Receipt into one of four message shapes: daily closure,
 * verification query, cancellation or normal order summary. The serialized text then goes to
 * sendData, which signs it as a detached JWS and posts it over client-certificate TLS to one of
 * three endpoints chosen from the message content. Reply text is read back through
 * getSystemIdentifier, getStatus and ErrorResponse. The remaining static helpers convert between
 * the service's category, VAT and unit codes and the human-readable strings shown in edit fields,
 * using the CATEGORIES and TRANSLATES tables.
 */
package cz.calnora.eet.babisjevul;

import android.text.TextUtils;
import android.util.Base64;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;

import cz.calnora.EetUtil;
import cz.calnora.SoapCommunicator;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RmsHungary {

    /**
     * Endpoint roots; sendData picks one of the three derived URLs per message, so a new message
     * type needs both a URL here and a branch there.
     */
    public final static String URL_BASE = "https://rms.tesztntak.hu/rms/";
    public final static String URL_RECEIPT = URL_BASE + "rendeles-osszesito";
    public final static String URL_CLOSURE = URL_BASE + "napi-zaras";
    public final static String URL_VERIFY = URL_BASE + "ellenorzes";

    /**
     * JSON field names and fixed values of the service's message format, used by the builders
     * below and when parsing replies.
     */
    public static final String PAYMENT_METHOD = "fizetesiMod";
    public static final String SUM_PAID_IN_HUF = "fizetettOsszegHUF";
    public static final String CATERING_ESTABLISHMENT_NUMBER = "vendeglatoUzletRegSzam";
    public static final String STATUS = "statusz";
    public static final String PROCESSING_IDENTIFIER = "feldolgozasAzonosito";
    public static final String GROSS_UNIT_PRICE = "bruttoEgysegar";
    public static final String AMOUNT = "mennyiseg";
    public static final String QUANTITY = "tetelszam";
    public static final String ORDER_ITEMS = "rendelesTetelek";
    public static final String UNIT_OF_MEASUREMENT = "mennyisegiEgyseg";

    public static final String ITEM_AGGREGATOR = "tetelOsszesito";
    public static final String DATETIME_OF_ORDER = "rendelesIdopontja";
    public static final String ITEM_NAME = "megnevezes";
    public static final String VAT_CATEGORY = "afaKategoria";
    public static final String MAIN_CATEGORY = "fokategoria";
    public static final String SUBCATEGORY = "alkategoria";
    public static final String ORDER_SUMMARIES = "rendelesOsszesitok";
    public static final String TOTAL_SUM_OF_ORDER_IN_HUF = "rendelesVegosszegeHUF";
    public static final String PAYMENT_INFORMATION = "fizetesiInformaciok";
    public static final String CATEGORY_SURCHARGE = "EGYEB - SZERVIZDIJ";
    public static final String CATEGORY_DISCOUNT = "EGYEB - KEDVEZMENY";
    public static final String MEANS_OF_PAYMENT = "fizetesiModok";
    public static final String IS_IT_CONSUMER_ON_SITE = "helybenFogyasztott";
    public static final String COMBINED_DATA_PROVISION = "osszesitett";
    public static final String ORDER_SUMMARY_CLASSIFICATION = "rendelesBesorolasa";
    public static final String RMS_ORDER_IDENTIFIER = "rmsRendelesAzonosito";
    public static final String TRANSACTION_DATE = "targynap";
    public static final String ORDER_START = "rendelesKezdete";
    public static final String ORDER_END = "rendelesVege";
    public static final String RMS_ORDER_IDENTIFIER_REFERENCE = "hivatkozottRendelesOsszesito";
    public static final String SENDING_SYSTEM_DETAILS = "kuldoRendszerAdatok";
    public static final String RMS_SYSTEM_IDENTIFIER = "rmsRendszerNTAKAzonosito";
    public static final String RMS_SYSTEM_VERSION_NUMBER = "rmsRendszerVerzioszam";
    public static final String SERVICE_PROVIDER_DATA = "szolgaltatoAdatok";
    public static final String SERVICE_PROVIDER_TAX_NUMBER = "adoszam";
    public static final String MESSAGE_DETAILS = "uzenetAdatok";
    public static final String MESSAGE_SEND_TIME = "uzenetKuldesIdeje";
    public static final String HEADER_ERRORS = "fejlecHibak";
    public static final String UNSUCCESSFUL_ITEM = "sikertelenUzenetek";
    public static final String LIST_OF_ERRORS = "uzenetHibak";
    public static final String NTDSC_IDENTIFIERS = "uzenetValaszok";

    public static final String PROCESSING_IDENTIFIERS = "feldolgozasAzonositok";
    public static final String FIELD_NAME = "mezoNeve";
    public static final String VALUE_SENT = "kuldottErtek";
    public static final String ERROR_KEY = "hibaKulcs";
    public static final String ERROR_MESSAGE = "hibaUzenet";
    public static final String COMPLETELY_SUCCESSFUL = "TELJESEN_SIKERES";
    public static final String DAILY_CLOSURE_DATA = "zarasiInformaciok";
    public static final String DATA_CLASSIFICATION = "targynapBesorolasa";
    public static final String DATETIME_OPENING = "nyitasIdopontja";
    public static final String DATETIME_CLOSING = "zarasIdopontja";
    public static final String TOTAL_TIPS = "osszesBorravalo";

    /**
     * Has the same text as PROCESSING_IDENTIFIER, so either constant reads or writes the same JSON
     * field.
     */
    public static final String UNIQUE_IDENTIFIER = "feldolgozasAzonosito";
    /**
     * Codes of the main categories in display order; getMainCategories maps each one through
     * toText for the main-category picker.
     */
    public static final String[] MAIN_CATEGORIES = {"ETEL", "ALKMENTESITAL_HELYBEN", "ALKMENTESITAL_NEM_HELYBEN", "ALKOHOLOSITAL", "EGYEB"};
    /**
     * Valid main/subcategory pairs, main code first. Some subcodes such as ITALCSOMAG and EGYEB
     * occur under more than one main code, so lookups by subcode find only the first matching row.
     */
    public static final String[][] CATEGORIES = {
            {"ETEL","REGGELI"},
            {"ETEL","SZENDVICS"},
            {"ETEL","ELOETEL"},
            {"ETEL","LEVES"},
            {"ETEL","FOETEL"},
            {"ETEL","KORET"},
            {"ETEL","SAVANYUSAG_SALATA"},
            {"ETEL","DESSZERT"},
            {"ETEL","SNACK"},
            {"ETEL","FOETEL_KORETTEL"},
            {"ETEL","ETELCSOMAG"},
            {"ETEL","EGYEB"},
            {"ALKMENTESITAL_HELYBEN","LIMONADE_SZORP_FACSART"},
            {"ALKMENTESITAL_HELYBEN","ALKOHOLMENTES_KOKTEL"},
            {"ALKMENTESITAL_HELYBEN","ITALCSOMAG"},
            {"ALKMENTESITAL_HELYBEN","TEA_FORROCSOKOLADE"},
            {"ALKMENTESITAL_HELYBEN","KAVE"},
            {"ALKMENTESITAL_NEM_HELYBEN","VIZ"},
            {"ALKMENTESITAL_NEM_HELYBEN","ROSTOS_UDITO"},
            {"ALKMENTESITAL_NEM_HELYBEN","SZENSAVMENTES_UDITO"},
            {"ALKMENTESITAL_NEM_HELYBEN","ITALCSOMAG"},
            {"ALKMENTESITAL_NEM_HELYBEN","SZENSAVAS_UDITO"},
            {"ALKOHOLOSITAL","KOKTEL"},
            {"ALKOHOLOSITAL","LIKOR"},
            {"ALKOHOLOSITAL","PARLAT"},
            {"ALKOHOLOSITAL","SOR"},
            {"ALKOHOLOSITAL","BOR"},
            {"ALKOHOLOSITAL","PEZSGO"},
            {"ALKOHOLOSITAL","ITALCSOMAG"},
            {"EGYEB","EGYEB"},
            {"EGYEB","SZERVIZDIJ"},
            {"EGYEB","BORRAVALO"},
            {"EGYEB","KISZALLITASI_DIJ"},
            {"EGYEB","NEM_VENDEGLATAS"},
            {"EGYEB","KORNYEZETBARAT_CSOMAGOLAS"},
            {"EGYEB","MUANYAG_CSOMAGOLAS"},
            {"EGYEB","KEDVEZMENY"},
    };

    /**
     * Code-to-display-text pairs, searched linearly in order by toText (by column 0) and
     * toJsonValue (by column 1). EGYEB appears as "Egyéb" and again as "egyéb", so toText("EGYEB")
     * always yields the first, "Egyéb".
     */
    public static final String[][] TRANSLATES = {
            {"ETEL","Étel"},
            {"ALKMENTESITAL_HELYBEN","Helyben készített alkoholmentes ital"},
            {"ALKMENTESITAL_NEM_HELYBEN","Nem helyben készített alkoholmentes ital"},
            {"ALKOHOLOSITAL","Alkoholos Ital"},
            {"EGYEB","Egyéb"},
            {"REGGELI","reggeli"},
            {"SZENDVICS","szendvics"},
            {"ELOETEL","előétel"},
            {"LEVES","leves"},
            {"FOETEL","főétel"},
            {"KORET","köret"},
            {"SAVANYUSAG_SALATA","savanyúság/saláta"},
            {"DESSZERT","desszert"},
            {"SNACK","snack"},
            {"FOETEL_KORETTEL","főétel körettel"},
            {"ETELCSOMAG","ételcsomag"},
            {"EGYEB","egyéb"},
            {"LIMONADE_SZORP_FACSART","limonádé / szörp / frissen facsart ital"},
            {"ALKOHOLMENTES_KOKTEL","alkoholmentes koktél"},
            {"ITALCSOMAG","italcsomag"},
            {"TEA_FORROCSOKOLADE","tea/forrócsoki"},
            {"KAVE","kávé"},
            {"VIZ","víz"},
            {"ROSTOS_UDITO","rostos üdítő"},
            {"SZENSAVAS_UDITO","szénsavas üdítő"},
            {"SZENSAVMENTES_UDITO","szénsavmentes üdítő"},
            {"KOKTEL","koktél"},
            {"LIKOR","likőr"},
            {"PARLAT","párlat"},
            {"SOR","sör"},
            {"BOR","bor"},
            {"PEZSGO","pezsgő"},
            {"EGYEB","egyéb"},
            {"SZERVIZDIJ","szervizdíj"},
            {"BORRAVALO","borravaló"},
            {"KISZALLITASI_DIJ","kiszállítási díj"},
            {"NEM_VENDEGLATAS","nem vendéglátás"},
            {"KORNYEZETBARAT_CSOMAGOLAS","környezetbarát csomagolás"},
            {"MUANYAG_CSOMAGOLAS","műanyag csomagolás"},
            {"KEDVEZMENY","kedvezmény"},
    };

    /**
     * Space-separated unit choices for the UI. Each one except "egység" maps to its own code in
     * unitToCode, and "egység" falls through to the EGYSEG default.
     */
    public static final String UNITS = "db l kg egység";

    /**
     * Signs the message, opens a client-certificate TLS connection and posts it. Only the first
     * alias in the PKCS#12 store is used, for the header certificate, the signing key and the TLS
     * client key alike. The returned communicator holds the result of the request, and exceptions
     * from key access, signing or the connection propagate to the caller.
     */
    public SoapCommunicator sendData(KeyStore p12, String pin, String data) throws Exception {
        String alias = p12.aliases().nextElement();
        // Base64.DEFAULT wraps lines and ends with a newline, so the END marker lands on its own
        // line and the text forms a PEM block.
        String pemCert = "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(p12.getCertificate(alias).getEncoded(), Base64.DEFAULT) + "-----END CERTIFICATE-----\n";
        // The whole PEM text is Base64-encoded a second time without line breaks so it fits in a
        // single HTTP header value.
        String encodedCert = Base64.encodeToString(pemCert.getBytes(), Base64.NO_WRAP);

        // The signature covers exactly this data string, so the same unchanged string must be the
        // request body sent below.
        String jwsSignature = createJwsSignature((PrivateKey) p12.getKey(alias, pin.toCharArray()), data);

        // send to server
        Map<String, String> headers = new HashMap<>();
        headers.put("x-jws-signature", jwsSignature);
        headers.put("x-certificate", encodedCert);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
        // The same keystore and PIN feed the key manager, so the TLS client certificate matches
        // the one in the x-certificate header.
        kmf.init(p12, pin.toCharArray());
        KeyManager[] km = kmf.getKeyManagers();

        // Make custom SSLSocketFactory to use client certificate in request

        SSLContext sc = SSLContext.getInstance("TLS");
        // Null trust managers and random source make the platform defaults apply for verifying the
        // server certificate and for randomness.
        sc.init(km, null, null);

        SoapCommunicator com = new SoapCommunicator();
        com.setSSLSocketFactory(sc.getSocketFactory());

        String url;
        // Routing is a plain substring search over the whole body, with the closure key tested
        // before the verification key. A body holding either text anywhere, even inside a value,
        // goes to that endpoint, and anything else goes to the receipt endpoint.
        if (data.contains("zarasiInformaciok")) {
            // zaras dna
            url = URL_CLOSURE;
        } else if (data.contains("feldolgozasAzonositok")) {
            // verify
            url = URL_VERIFY;
        } else {
            // rps
            url = URL_RECEIPT;
        }

        com.https(url, headers, data);
        return com;
    }

    /**
     * Produces an RS256 JWS over the data and returns it with the payload section removed, so the
     * signature travels in a header while the payload travels as the body.
     */
    public static String createJwsSignature(PrivateKey privateKey, String dataStr) throws JOSEException {
        JWSSigner signer = new RSASSASigner(privateKey);
        JWSHeader header = new JWSHeader.Builder(JWSAlgorithm.RS256).build();
        Payload payload = new Payload(dataStr);
        JWSObject jwsObject = new JWSObject(header, payload);
        jwsObject.sign(signer);
        String token = jwsObject.serialize();

        // detached payload: header..signature
        String[] parts = token.split("\\.");
        return parts[0] + ".." + parts[2];
    }

    /**
     * Prefixes "ET" to the CN attribute of a distinguished-name style string, e.g. "CN=12345,O=X"
     * gives "ET12345".
     */
    public static String getProviderCateringNumber(String cn) {
        return "ET" + findValue(cn, "CN");
    }

    public static String getProviderTaxNumber(String ou) {
        return findValue(ou, "2.5.4.97") + "*";
    }

    /**
     * Reads the O attribute and, when it splits on "_" into exactly two parts, keeps the first
     * part, e.g. "ABC_1.2" gives "ABC". A value with no underscore or with several is returned
     * whole, and a missing attribute gives null.
     */
    public static String getRmsSystemIdentifier(String o) {
        String res = findValue(o, "O");
        if (res != null) {
            String [] parts = res.split("_");
            if (parts.length == 2) {
                res = parts[0];
            }
        }
        return res;
    }

    /**
     * Mirror of getRmsSystemIdentifier that keeps the second part, e.g. "ABC_1.2" gives "1.2",
     * under the same whole-value and null rules.
     */
    public static String getRmsSystemVersion(String o) {
        String res = findValue(o, "O");
        if (res != null) {
            String [] parts = res.split("_");
            if (parts.length == 2) {
                res = parts[1];
            }
        }
        return res;
    }

    /**
     * Returns the text after the first "key=" up to the next comma, or to the end of the input for
     * the last attribute. For example, "CN=12345,O=ABC" with key "O" gives "ABC", and a key with
     * no "key=" in the input gives null. The input must not be null.
     */
    public static String findValue(String input, String key) {
        String res;
        int i = input.indexOf(key + '=');
        if (i >= 0) {
            res = input.substring(i + key.length() + 1);
            int c = res.indexOf(',');
            if (c > 0) {
                res = res.substring(0, c);
            }
        } else {
            res = null;
        }
        return res;
    }

    /**
     * Reads the top-level processing identifier from a reply. Any failure, such as invalid JSON or
     * a missing field, yields null instead of an exception.
     */
    public static String getSystemIdentifier(String data) {
        String res;
        try {
            JSONObject json = new JSONObject(data);

            res = json.getString(PROCESSING_IDENTIFIER);
        } catch (Exception e) {

            res = null;
        }
        return res;
    }

    /**
     * Takes the status of the first entry in the reply's response array. Null means the text was
     * not JSON or the array, its first element or the status was missing.
     */
    public static String getStatus(String data) {
        String res;
        try {
            JSONObject json = new JSONObject(data);
            JSONArray response = json.getJSONArray(NTDSC_IDENTIFIERS);
            json = response.getJSONObject(0);
            res = json.getString(STATUS);
        } catch (Exception e) {


            res = null;
        }
        return res;
    }


    /**
     * Builds the full request object, with the provider data, message details and sending-system
     * blocks that every message type shares, then one type-specific body. A null argument to put
     * removes the key in org.json, so fields whose value is null are simply left out of the JSON.
     */
    public static JSONObject getReceiptAsJsonObject(Receipt receipt) throws JSONException {

        JSONObject json = new JSONObject();

        String cashRegisterNTA = null;
        String cashRegisterVersion = null;
        // The cash register type is split on "_", e.g. "ABC_2.0" gives identifier "ABC" and
        // version "2.0". Without an underscore the version stays null and is left out.
        if (!TextUtils.isEmpty(receipt.getCashRegisterType())) {
            String[] a = receipt.getCashRegisterType().split("_");
            if (a.length > 0) {
                cashRegisterNTA = a[0].trim();
            }
            if (a.length > 1) {
                cashRegisterVersion = a[1].trim();
            }
        }

        JSONObject serviceProviderData = new JSONObject();
        json.put(SERVICE_PROVIDER_DATA, serviceProviderData);
        serviceProviderData.put(SERVICE_PROVIDER_TAX_NUMBER, receipt.getDic());
        serviceProviderData.put(CATERING_ESTABLISHMENT_NUMBER, receipt.getIco());


        JSONObject messageDetails = new JSONObject();
        json.put(MESSAGE_DETAILS, messageDetails);

        // 65 = daily closure
        if (receipt.getType() == EetDb.RECEIPT_TYPE_PLU_STATEMENT) {
            messageDetails.put(MESSAGE_SEND_TIME, EetUtil.getDateUtc(receipt.getIssueDate()));
        } else {
            messageDetails.put(MESSAGE_SEND_TIME, EetUtil.getDateUtc(receipt.getDatetime()));
        }

        JSONObject senderSystemDetails = new JSONObject();
        json.put(SENDING_SYSTEM_DETAILS, senderSystemDetails);
        senderSystemDetails.put(RMS_SYSTEM_IDENTIFIER, cashRegisterNTA);
        senderSystemDetails.put(RMS_SYSTEM_VERSION_NUMBER, cashRegisterVersion);

        // 65 = daily closure, 67 = verification
        if (receipt.getType() == EetDb.RECEIPT_TYPE_PLU_STATEMENT) {
            addDailyClosureData(json, receipt);
        } else if (receipt.getType() == EetDb.RECEIPT_TYPE_VERIFY) {
            addVerification(json, receipt);
        } else if (receipt.isCanceled()) {
            addCancelData(json, receipt);
        } else {
            addReceiptData(json, receipt);
        }

        return json;
    }

    /**
     * Fills a single-element order summary array from a normal or corrective receipt, with
     * payments and one entry per item. It writes back to the receipt by adjusting its issue date,
     * and the adjusted value persists in the caller's object.
     */
    private static void addReceiptData(JSONObject json, Receipt receipt) throws JSONException {
        JSONArray orderSummaries = new JSONArray();
        json.put(ORDER_SUMMARIES, orderSummaries);

        JSONObject orderSummary = new JSONObject();
        orderSummaries.put(orderSummary);

        // A missing start time (0) becomes one minute before the end, e.g. end 10:00:00 gives
        // start 09:59:00.
        if (receipt.getIssueDate() == 0) {
            receipt.setIssueDate(receipt.getDatetime() - 1000 * 60);
        }

        // Limits the order span to 86,400,000 ms (one day). A start two days before the end is
        // moved to exactly one day before it.
        if (receipt.getDatetime() - receipt.getIssueDate() > 1000 * 60 * 60 * 24) {
            receipt.setIssueDate(receipt.getDatetime() - 1000 * 60 * 60 * 24);
        }

        // Without a storno number the summary is NORMAL. With one it becomes a corrective summary
        // that references the earlier order by that number.
        if (TextUtils.isEmpty(receipt.getStornoNumber())) {
            orderSummary.put(ORDER_SUMMARY_CLASSIFICATION, "NORMAL");
        } else {
            orderSummary.put(ORDER_SUMMARY_CLASSIFICATION, "HELYESBITO");
            orderSummary.put(RMS_ORDER_IDENTIFIER_REFERENCE, receipt.getStornoNumber());
        }

        orderSummary.put(RMS_ORDER_IDENTIFIER, receipt.getReceiptId());
        // Keeps the first ten characters of the formatted end time as the transaction day;
        // addCancelData and addDailyClosureData derive the day the same way.
        orderSummary.put(TRANSACTION_DATE, EetUtil.getDateUtc(receipt.getDatetime()).substring(0, 10));

        orderSummary.put(ORDER_START, EetUtil.getDateUtc(receipt.getIssueDate()));
        orderSummary.put(ORDER_END, EetUtil.getDateUtc(receipt.getDatetime()));

        orderSummary.put(IS_IT_CONSUMER_ON_SITE, true);
        orderSummary.put(COMBINED_DATA_PROVISION, false);

        JSONObject paymentInformation = new JSONObject();
        orderSummary.put(PAYMENT_INFORMATION, paymentInformation);

        // The reported total includes rounding, e.g. sum 1002 with rounding -2 gives 1000, and the
        // rounding is also listed below as its own payment entry.
        paymentInformation.put(TOTAL_SUM_OF_ORDER_IN_HUF, receipt.getSum() + receipt.getRounding());

        JSONArray meansOfPayment = new JSONArray();
        paymentInformation.put(MEANS_OF_PAYMENT, meansOfPayment);

        // Each payment slot is added only when it is neither NaN nor zero, so unused slots produce
        // no entry and the array may be empty. In slot 0, a positive exchange rate alone chooses
        // between the two cash codes.
        if (!Double.isNaN(receipt.getPaidBy0()) && receipt.getPaidBy0() != 0) {
            JSONObject payment = new JSONObject();
            payment.put(PAYMENT_METHOD, receipt.getExchangeRate() > 0 ? "KESZPENZEUR" : "KESZPENZHUF");
            payment.put(SUM_PAID_IN_HUF, receipt.getPaidBy0());

            meansOfPayment.put(payment);
        }
        if (!Double.isNaN(receipt.getPaidBy1()) && receipt.getPaidBy1() != 0) {
            JSONObject payment = new JSONObject();
            payment.put(PAYMENT_METHOD, "BANKKARTYA");
            payment.put(SUM_PAID_IN_HUF, receipt.getPaidBy1());

            meansOfPayment.put(payment);
        }
        if (!Double.isNaN(receipt.getPaidBy2()) && receipt.getPaidBy2() != 0) {
            JSONObject payment = new JSONObject();
            payment.put(PAYMENT_METHOD, "SZEPKARTYA");
            payment.put(SUM_PAID_IN_HUF, receipt.getPaidBy2());

            meansOfPayment.put(payment);
        }
        if (!Double.isNaN(receipt.getPaidBy3()) && receipt.getPaidBy3() != 0) {
            JSONObject payment = new JSONObject();
            payment.put(PAYMENT_METHOD, "VOUCHER");
            payment.put(SUM_PAID_IN_HUF, receipt.getPaidBy3());

            meansOfPayment.put(payment);
        }
        if (!Double.isNaN(receipt.getPaidBy4()) && receipt.getPaidBy4() != 0) {
            JSONObject payment = new JSONObject();
            payment.put(PAYMENT_METHOD, "ATUTALAS");
            payment.put(SUM_PAID_IN_HUF, receipt.getPaidBy4());

            meansOfPayment.put(payment);
        }
        if (!Double.isNaN(receipt.getPaidBy5()) && receipt.getPaidBy5() != 0) {
            JSONObject payment = new JSONObject();
            payment.put(PAYMENT_METHOD, "SZOBAHITEL");
            payment.put(SUM_PAID_IN_HUF, receipt.getPaidBy5());

            meansOfPayment.put(payment);
        }
        if (!Double.isNaN(receipt.getPaidBy6()) && receipt.getPaidBy6() != 0) {
            JSONObject payment = new JSONObject();
            payment.put(PAYMENT_METHOD, "EGYEB");
            payment.put(SUM_PAID_IN_HUF, receipt.getPaidBy6());

            meansOfPayment.put(payment);
        }
        // Rounding is sent as a separate pseudo-payment so the listed payments add up to the
        // rounded total.
        if (receipt.getRounding() != 0) {
            JSONObject payment = new JSONObject();
            payment.put(PAYMENT_METHOD, "KEREKITES");
            payment.put(SUM_PAID_IN_HUF, receipt.getRounding());

            meansOfPayment.put(payment);
        }

        JSONArray orderItems = new JSONArray();
        orderSummary.put(ORDER_ITEMS, orderItems);

        for (Item item : receipt.getItems()) {

            JSONObject itemObject = new JSONObject();
            String category = null;
            String subcategory = null;
            // Categories are stored as "MAIN - SUB", e.g. "ETEL - LEVES" gives ETEL and LEVES. An
            // empty category becomes EGYEB/EGYEB, and a value without "-" leaves the subcategory
            // null so it is left out.
            if (TextUtils.isEmpty(item.category)) {
                category = "EGYEB";
                subcategory = "EGYEB";
            } else {
                String[] a = item.category.split("-");
                if (a.length > 0) {
                    category = a[0].trim();
                }
                if (a.length > 1) {
                    subcategory = a[1].trim();
                }
            }

            itemObject.put(ITEM_NAME, item.name);
            itemObject.put(MAIN_CATEGORY, category);
            itemObject.put(SUBCATEGORY, subcategory);
            itemObject.put(VAT_CATEGORY, vatToCode(item.vat));
            itemObject.put(GROSS_UNIT_PRICE, item.price);
            itemObject.put(UNIT_OF_MEASUREMENT, unitToCode(item.unit));
            // A non-numeric unitAmount makes parseDouble throw NumberFormatException, which is not
            // a JSONException. An empty one defaults to 1.
            itemObject.put(AMOUNT, !TextUtils.isEmpty(item.unitAmount) ? Double.parseDouble(item.unitAmount) : 1);
            itemObject.put(QUANTITY, item.amount);

            // Every item carries the receipt's adjusted start time, not a time of its own.
            itemObject.put(DATETIME_OF_ORDER, EetUtil.getDateUtc(receipt.getIssueDate()));
            // Line total is quantity times unit price, passed to DataHelper.round with 0 as its
            // second argument, e.g. 3 × 450.0 gives 1350.
            itemObject.put(ITEM_AGGREGATOR, DataHelper.round(item.amount * item.price, 0));

            orderItems.put(itemObject);
        }

    }

    /**
     * A cancellation sends only the classification, the referenced storno number, its own receipt
     * id and the transaction day, with no payments or items.
     */
    private static void addCancelData(JSONObject json, Receipt receipt) throws JSONException {
        JSONArray orderSummaries = new JSONArray();
        json.put(ORDER_SUMMARIES, orderSummaries);

        JSONObject orderSummary = new JSONObject();
        orderSummaries.put(orderSummary);

        orderSummary.put(ORDER_SUMMARY_CLASSIFICATION, "SZTORNO");
        orderSummary.put(RMS_ORDER_IDENTIFIER_REFERENCE, receipt.getStornoNumber());
        orderSummary.put(RMS_ORDER_IDENTIFIER, receipt.getReceiptId());
        orderSummary.put(TRANSACTION_DATE, EetUtil.getDateUtc(receipt.getDatetime()).substring(0, 10));
    }

    /**
     * A verification body holds one processing identifier, the receipt's fik, in a single-element
     * array. Its key is what sendData routes to the verification URL.
     */
    private static void addVerification(JSONObject json, Receipt receipt) throws JSONException {
        JSONArray processingIdentifiers = new JSONArray();
        json.put(PROCESSING_IDENTIFIERS, processingIdentifiers);

        JSONObject key = new JSONObject();
        processingIdentifiers.put(key);

        key.put(PROCESSING_IDENTIFIER, receipt.getFik());
    }

    /**
     * Classifies the closed day: equal datetime and issue date gives ADOTT_NAPON_ZARVA, otherwise
     * a zero sum gives FORGALOM_NELKULI_NAP, and anything else NORMAL_NAP. The equality test comes
     * first, so it wins even when the sum is zero. The day itself is the first ten characters of
     * the formatted datetime.
     */
    private static void addDailyClosureData(JSONObject json, Receipt receipt) throws JSONException {
        String sKuldesIdeje = EetUtil.getDateUtc(receipt.getDatetime());
        String sZarasi = EetUtil.getDateUtc(receipt.getIssueDate());

        String targynap = sKuldesIdeje.substring(0, 10);
        String targynapb;
        if (receipt.getDatetime() == receipt.getIssueDate()) {
            targynapb = "ADOTT_NAPON_ZARVA";
        } else if (receipt.getSum() == 0) {
            targynapb = "FORGALOM_NELKULI_NAP";
        } else {
            targynapb = "NORMAL_NAP";
        }

        JSONObject dClosureData = new JSONObject();
        // Its DAILY_CLOSURE_DATA key is what sendData looks for to route the message to the
        // closure URL.
        json.put(DAILY_CLOSURE_DATA, dClosureData);
        dClosureData.put(TRANSACTION_DATE, targynap);
        dClosureData.put(DATA_CLASSIFICATION, targynapb);
        dClosureData.put(DATETIME_OPENING, sKuldesIdeje);
        dClosureData.put(DATETIME_CLOSING, sZarasi);
        dClosureData.put(TOTAL_TIPS, "0");
    }


    /*
    ----------------------------------------------------------------------------
    DAN	                Daň ID
    5%	                A_5
    18%	                B_18
    27%	                C_27
    AJT nélkül	        D_AJT
    0%, adó mentes	    E_0
     */

    public static String vatToCode(double vat) {
        // Exact double comparison: only 5, 18, 27 and 0 get their own codes. Any other rate, e.g.
        // 12.5 or 5.0001, falls to D_AJT.
        if (vat == 5) {
            return "A_5";
        } else if (vat == 18) {
            return "B_18";
        } else if (vat == 27) {
            return "C_27";
        } else if (vat == 0) {
            return "E_0";
        } else {
            return "D_AJT";
        }
    }

    /**
     * Case-insensitive, so "L", "l" and "Liter" all give LITER. Null and any unknown text,
     * including "egység" from UNITS, give EGYSEG.
     */
    public static String unitToCode(String unit) {
        if (unit == null) {
            return "EGYSEG";
        }
        switch (unit.toLowerCase()) {
            case "db":
                return "DARAB";
            case "liter":
            case "l":
                return "LITER";
            case "kg":
                return "KILOGRAMM";
            default:
                return "EGYSEG";
        }
    }

    /**
     * Maps a reply status to an opaque ARGB color int. Null and unknown statuses share the default
     * value.
     */
    public static int getStatusColor(String status) {

        if (status == null) {
            return 0xFFFFFFFF;
        }

        switch (status) {
            case "TELJESEN_HIBAS":
                return 0xFFF44336;
            case "UJRA_KULDENDO":
                return 0xFF00BCD4;
            case "TELJESEN_SIKERES":
                return 0xFF8BC34A;
            case "RESZBEN_SIKERES":
                return 0xFFFF9800;
            case "BEFOGADVA":
                return 0xFF9E9E9E;
            default:
                return 0xFFFFFFFF;
        }
    }

    /**
     * Collects error entries from a reply and renders them as an HTML report. Both lists are
     * instance state that is never cleared, so calling a method again on the same instance repeats
     * the earlier entries in its report.
     */
    public static class ErrorResponse {

        List<Error> listOfError = new ArrayList<>();
        List<Error> listOfItems = new ArrayList<>();

        /**
         * One error entry as sent by the server: field name, value sent, error key and message.
         */
        static class Error {
            String fiedName;
            String valueSent;
            String errorKey;
            String errorMessage;
        }

        /**
         * Reads every element of the reply's error list. A missing list or missing field in any
         * entry throws, and the report is built only after all entries are parsed.
         */
        String getErrors(String data) throws Exception {
            JSONObject json = new JSONObject(data);
            JSONArray jsonErrorList = json.getJSONArray(LIST_OF_ERRORS);
            for (int i = 0; i < jsonErrorList.length(); i++) {
                JSONObject jsonError = jsonErrorList.getJSONObject(i);
                Error error = new Error();
                error.fiedName = jsonError.getString(FIELD_NAME);
                error.valueSent = jsonError.getString(VALUE_SENT);
                error.errorKey = jsonError.getString(ERROR_KEY);
                error.errorMessage = jsonError.getString(ERROR_MESSAGE);
                listOfError.add(error);
            }

            String report = "<b>Server reports error:</b><br/>\n";
            for (Error e : listOfError) {
                report += "<br/>\n<b>Field:</b>&nbsp;" + e.fiedName + "<br/>\n<b>Value:</b>&nbsp;" + e.valueSent +
                        "<br/>\n<b>Key:</b>&nbsp;" + e.errorKey + "<br/>\n<b>Message:</b>&nbsp;" + e.errorMessage + "<br/>\n";
            }

            return report;
        }

        /**
         * Parses a verification reply: the first response's status, its optional header errors,
         * then the error list of only the first unsuccessful message. A missing response array or
         * status throws, while missing header or item arrays are skipped.
         */
        String getVerifyErrors(String data) throws Exception {
            JSONObject json = new JSONObject(data);
            JSONArray response = json.getJSONArray(NTDSC_IDENTIFIERS);
            json = response.getJSONObject(0);
            String status = json.getString(STATUS);

            JSONArray errors = json.optJSONArray(HEADER_ERRORS);
            if (errors != null) {
                for (int i = 0; i < errors.length(); i++) {
                    JSONObject jsonError = errors.getJSONObject(i);
                    Error error = new Error();
                    error.fiedName = jsonError.getString(FIELD_NAME);
                    error.valueSent = jsonError.getString(VALUE_SENT);
                    error.errorKey = jsonError.getString(ERROR_KEY);
                    error.errorMessage = jsonError.getString(ERROR_MESSAGE);
                    listOfError.add(error);
                }
            }

            errors = json.optJSONArray(UNSUCCESSFUL_ITEM);
            JSONArray items = null;
            if (errors != null) {
                // If the unsuccessful-message array exists but its first element has no error
                // list, getJSONArray throws here.
                JSONObject f = errors.getJSONObject(0);
                items = f.getJSONArray(LIST_OF_ERRORS);
            }
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject jsonError = items.getJSONObject(i);
                    Error error = new Error();
                    error.fiedName = jsonError.getString(FIELD_NAME);
                    error.valueSent = jsonError.getString(VALUE_SENT);
                    error.errorKey = jsonError.getString(ERROR_KEY);
                    error.errorMessage = jsonError.getString(ERROR_MESSAGE);
                    listOfItems.add(error);
                }
            }
            // Header errors are printed before item errors, each in the same
            // Field/Value/Key/Message layout used by getErrors.
            String report = "<b>Server reports status " + status + "</b><br/>\n";
            for (Error e : listOfError) {
                report += "<br/>\n<b>Field:</b>&nbsp;" + e.fiedName + "<br/>\n<b>Value:</b>&nbsp;" + e.valueSent +
                        "<br/>\n<b>Key:</b>&nbsp;" + e.errorKey + "<br/>\n<b>Message:</b>&nbsp;" + e.errorMessage + "<br/>\n";
            }
            for (Error e : listOfItems) {
                report += "<br/>\n<b>Field:</b>&nbsp;" + e.fiedName + "<br/>\n<b>Value:</b>&nbsp;" + e.valueSent +
                        "<br/>\n<b>Key:</b>&nbsp;" + e.errorKey + "<br/>\n<b>Message:</b>&nbsp;" + e.errorMessage + "<br/>\n";
            }

            return report;
        }
    }

    /**
     * Builds a new verification receipt asking about an earlier submission, identified by its fik.
     * It copies the provider, register and identity fields and stamps the current time, which
     * getReceiptAsJsonObject then uses as the send time.
     */
    public static Receipt createVerifyReceipt(Receipt origData) {
        Receipt verifyData = new Receipt();
        // 67 = verification
        verifyData.setType(EetDb.RECEIPT_TYPE_VERIFY);
        verifyData.setStatus(null);
        verifyData.setFik(origData.getFik());
        verifyData.setDatetime(System.currentTimeMillis());
        verifyData.setIco(origData.getIco());
        verifyData.setDic(origData.getDic());
        verifyData.setCashRegisterType(origData.getCashRegisterType());
        verifyData.setNumber(origData.getNumber());
        verifyData.setId(origData.getId());
        return verifyData;
    }

    // pro userfriendly zobrazeni v editacnich polich
    public static String  getMainCategory(String category) {
        // Converts display text back to a code first. Lookup is by subcategory, and the first row
        // wins, so "italcsomag" always yields the first listed main category that has ITALCSOMAG.
        category = toJsonValue(category);
        for (String[] c : CATEGORIES) {
            if (c[1].equals(category)) {
                return toText(c[0]);
            }
        }
        return "";
    }

    /**
     * Returns display names of the subcategories under a main category given as display text.
     * Unknown text converts to "", which matches every row and so returns all subcategories.
     */
    public static String[] getSubcategories(String category) {

        List<String> list = new ArrayList<>();
        category = toJsonValue(category);
        for (String[] c : CATEGORIES) {
            if (c[0].equals(category) || category.isEmpty()) {
                String cat = toText(c[1]);
                list.add(cat);
            }
        }

        return list.toArray(new String[]{});
    }

    /**
     * Keeps MAIN_CATEGORIES order, so an index in the result matches the same index in that array.
     */
    public static String[] getMainCategories() {
        String[] categories = new String[MAIN_CATEGORIES.length];
        for (int i = 0; i < MAIN_CATEGORIES.length; i++) {
            categories[i] = toText(MAIN_CATEGORIES[i]);
        }

        return categories;
    }

    /**
     * Splitting on single spaces gives four entries: db, l, kg, egység.
     */
    public static String[] getUnits() {
        return UNITS.split(" ");
    }

    // pro userfriendly zobrazeni v editacnich polich
    public static String  toText(String vstup) {
        for (String[] prelozka : TRANSLATES) {
            if (vstup.equals(prelozka[0])) {
                return prelozka[1];
            }
        }
        return "";
    }

    // z userfriendly zobrazeni v editacnich polich zpet do pozadovaneho formatu
    public static String  toJsonValue(String vstup) {
        for (String[] prelozka : TRANSLATES) {
            if (vstup.equals(prelozka[1])) {
                return prelozka[0];
            }
        }

        return "";
    }
}
