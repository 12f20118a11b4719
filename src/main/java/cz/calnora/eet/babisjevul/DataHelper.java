/*
 * Converts receipt and item data between in-memory lists and JSON, CSV and XML text, and formats
 * and rounds the numbers used on receipts. It also decides whether selling is allowed: it checks
 * the system clock, the time zone, the last stored receipt, the license level and the device
 * model, and shows a warning dialog for the first check that fails. The license level is computed
 * once and cached in a static field until resetLicenseLevel clears it, and the premium and
 * backoffice checks read bit flags from that cached value. For the CSV item export, the header and
 * the row columns are chosen by the same country flags, so a column must be added to both places
 * together.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import cz.calnora.CsvDecoder;
import cz.calnora.Utils;
import cz.calnora.preference.EkasaUpdatePreference;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import sk.meldelor.ekasa.datamessages.IdentityData;

public class DataHelper {

    /**
     * Milliseconds in one day (86,400,000), which still fits in int arithmetic before it widens to
     * long.
     */
    public static final long ONE_DAY  = 1000 * 60 * 60 * 24;

    /**
     * Expects a JSON object whose "items" array holds one object per Item, each built through the
     * Item(JSONObject) constructor.
     */
    public static List<Item> getItemsByJsonString(String jdata){

        List<Item> items = new ArrayList<Item>();
        try {
            JSONObject jobject = new JSONObject(jdata);
            JSONArray jitems = jobject.getJSONArray("items");
            for (int i = 0; i < jitems.length(); i++) {
                JSONObject jobj = jitems.getJSONObject(i);
                Item item = new Item(jobj);
                items.add(item);
            }

        } catch (Exception e) {
            // Errors are only logged, so bad input yields an empty or partial list and never an
            // exception; the caller cannot tell a failed parse from an empty one.
            Log.d("","Chyba: "+e);
        }
        return items;
    }

    /**
     * The lambda given to CsvDecoder reads named columns from the decoder's current record into a
     * new Item and appends it to items, so the result holds whatever the lambda added while
     * getDataByCsvString ran. The column names match the headers written by getItemsAsCsvString.
     */
    public static List<Item> getItemsByCsvString(String csv) throws Exception {

        List<Item> items = new ArrayList<Item>();
        CsvDecoder csvd = new CsvDecoder((decoder) -> {
            Item item = new Item();
            item.name = decoder.getString("name");
            item.price = decoder.getDouble("price");
            item.amount = decoder.getDouble("amount");
            item.vat = decoder.getDouble("vat");
            item.code = decoder.getString("code");
            item.linkPlu = decoder.getString("linkPlu");
            item.type = decoder.getInt("type");
            item.itemId = decoder.getInt("item_id");
            item.parentId = decoder.getInt("parent_id");
            item.color = decoder.getString("color");
            item.price_excl_tax = decoder.getDouble("price_excl_tax");
            //:CZ
            item.isSpecialTaxMode =  decoder.getBoolean("is_special_tax_mode");
            //:HU
            String category =  decoder.getString("category");
            item.unit = decoder.getString("unit");
            item.unitAmount = decoder.getString("unit_amount");

            // Reads both export forms back as the same value: "PACKAGE" (as written for one
            // country) or "OBAL" in any case (as written for another) both become "PACKAGE", and
            // anything else becomes "ITEM".
            item.category = category.equals("PACKAGE")
                    || category.equalsIgnoreCase("OBAL") ? "PACKAGE" : "ITEM";

            items.add(item);

            System.out.println(item.name);
        });
        csvd.getDataByCsvString(csv);
        return items;
    }

    /**
     * Inverse of getItemsByJsonString: wraps each item's JSON form in an "items" array; on an
     * error it returns the object as built so far.
     */
    public static String getItemsAsJsonString(List<Item> items){

        JSONObject jobject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for(Item item: items){
                JSONObject jitem = item.getItemtAsJsonObject();
                jsonArray.put(jitem);
            }
            jobject.put("items",jsonArray);
        } catch (Exception e) {
            Log.d("","Chyba: "+e);
        }
        return jobject.toString();
    }

    /**
     * Unlike the item variant, JSON errors here propagate to the caller instead of being logged.
     */
    public static String getReceiptsAsJsonString(List<Receipt> receipts) throws JSONException {

        final String RECEIPTS = "receipts";
        JSONObject jobject = new JSONObject();
        JSONArray jarr = new JSONArray();

        for(Receipt receipt: receipts){
            JSONObject jo1 = receipt.getReceiptAsJsonObject();
            jarr.put(jo1);
        }
        jobject.put(RECEIPTS,jarr);
        return jobject.toString();
    }

    /**
     * Appends to the caller's list rather than replacing it, so existing receipts stay in front of
     * the parsed ones.
     */
    public static void setReceiptsByJsonString(String jdata, List<Receipt> receipts) throws JSONException {

        final String RECEIPTS = "receipts";
        JSONObject jobject = new JSONObject(jdata);
        JSONArray jitems = jobject.getJSONArray(RECEIPTS);

        for (int i = 0; i < jitems.length(); i++) {
            JSONObject jobj = jitems.getJSONObject(i);
            Receipt receipt = new Receipt(jobj);
            receipts.add(receipt);
        }

    }

    /**
     * Hand-written scanner for semicolon-separated lines. Each ';' or '\n' outside quotes closes a
     * trimmed field, and each '\n' hands the collected fields of one line to getReceiptByLine. The
     * first line is treated as a header and skipped, and a line that fails to parse is printed and
     * dropped without stopping the rest.
     */
    public static void setReceiptsByCsvString(String data, List<Receipt> receipts) {

        StringBuffer sb = new StringBuffer();
        List<String> list = new ArrayList<>();
        boolean add = false;
        int x = data.length();
        int j=0, iline = 0;
        for( int i=0; i<x; i++ ) {
            char c = data.charAt(i);
            // j is 1 while inside a quoted section; there ';' and '\n' fall through to the else
            // branch and become part of the field.
            if( c==';' && j==0 ) {
                add=true;
            } else if( c=='\n' && j==0 ) {
                add=true;
            } else if( c=='\"' ) {
                j = j==0 ? 1 : 0;
                continue;
            } else {
                sb.append(c);
            }
            if( add ) {
                list.add(sb.toString().trim());
                sb.setLength(0);
                add=false;
                if( c=='\n' ){
                    if( iline++ > 0 ){
                        try {
                            Receipt r = getReceiptByLine(list);
                            if( r != null) receipts.add(r);
                        } catch( Exception e ) {
                            e.printStackTrace();
                        }
                    }
                    list.clear();
                }
            }
        }

    }

    /**
     * Maps one exported receipt line by fixed column position. The fields needed here run up to
     * column 27, so a shorter line throws IndexOutOfBoundsException, which setReceiptsByCsvString
     * catches.
     */
    private static Receipt getReceiptByLine(List<String> list) throws Exception {

        // A null placeholder at index 0 shifts the fields so list.get(n) is column n counted from
        // 1.
        list.add(0,null);

        Receipt receipt = new Receipt();
        List<Item> items = new ArrayList<Item>();
        receipt.setItems(items);

        // Column 2 must be in "yyyy-MM-dd HH:mm:ss" form, read in the device's default time zone;
        // otherwise parse throws and the line is skipped.
        long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(list.get(2)).getTime();
        receipt.setDatetime(time);
        receipt.setDic(list.get(4));
        receipt.setShopId(list.get(6));
        receipt.setDeviceId(list.get(7));
        receipt.setNumber(list.get(8));
        receipt.setSum(num(list.get(10)));
        // Each non-empty tax column becomes one summary item instead of real goods lines. Column
        // 11 is the zero-rate amount, taken as the item price directly.
        if( !list.get(11).isEmpty() ) {
            Item item = new Item();
            items.add(item);
            item.vat = 0;
            item.name = "Položka DPH " + DataHelper.normalizeNumber(item.vat) + "%";
            item.price = num(list.get(11));
        }
        // Columns 12 and 13 hold the base and the tax for the 21% rate; the item price is their
        // sum, e.g. "100,00" and "21,00" give price 121.0 and price_excl_tax 100.0. Columns 14/15
        // and 16/17 do the same for 15% and 10%.
        if( !list.get(12).isEmpty() ) {
            Item item = new Item();
            items.add(item);
            double price_excl_tax = num(list.get(12));
            double vat_amount = num(list.get(13));
            item.vat = 21;
            item.name = "Položka DPH " + DataHelper.normalizeNumber(item.vat) + "%";
            item.price = price_excl_tax + vat_amount;
            item.price_excl_tax = price_excl_tax;
        }
        if( !list.get(14).isEmpty() ) {
            Item item = new Item();
            items.add(item);
            double price_excl_tax = num(list.get(14));
            double vat_amount = num(list.get(15));
            item.vat = 15;
            item.name = "Položka DPH " + DataHelper.normalizeNumber(item.vat) + "%";
            item.price = price_excl_tax + vat_amount;
            item.price_excl_tax = price_excl_tax;
        }
        if( !list.get(16).isEmpty() ) {
            Item item = new Item();
            items.add(item);
            double price_excl_tax = num(list.get(16));
            double vat_amount = num(list.get(17));
            item.vat = 10;
            item.name = "Položka DPH " + DataHelper.normalizeNumber(item.vat) + "%";
            item.price = price_excl_tax + vat_amount;
            item.price_excl_tax = price_excl_tax;
        }
        // Columns 19 to 21 hold the special-tax-mode amounts for 21%, 15% and 10%, stored as the
        // item price with isSpecialTaxMode set.
        if( !list.get(19).isEmpty() ) {
            Item item = new Item();
            items.add(item);
            item.vat = 21;
            item.name = "Položka zvl.r. DPH " + DataHelper.normalizeNumber(item.vat) + "%";
            item.isSpecialTaxMode = true;
            item.price = num(list.get(19));
        }
        if( !list.get(20).isEmpty() ) {
            Item item = new Item();
            items.add(item);
            item.vat = 15;
            item.name = "Položka zvl.r. DPH " + DataHelper.normalizeNumber(item.vat) + "%";
            item.isSpecialTaxMode = true;
            item.price = num(list.get(20));
        }
        if( !list.get(21).isEmpty() ) {
            Item item = new Item();
            items.add(item);
            item.vat = 10;
            item.name = "Položka zvl.r. DPH " + DataHelper.normalizeNumber(item.vat) + "%";
            item.isSpecialTaxMode = true;
            item.price = num(list.get(21));
        }
        // Keeps every receipt with at least one item: when no tax column was filled, one generic
        // item carries the whole receipt sum.
        if( items.size() ==0 ){
            Item item = new Item();
            items.add(item);
            item.name = Configuration.TEXT_ITEM;
            item.price = receipt.getSum();
        }
        // Only the exact value "1" in column 24 marks simplified mode.
        receipt.setSimplifiedMode( list.get(24).equals("1") );
        receipt.setBkp(list.get(25));
        receipt.setFik( list.get(27) );
        return receipt;
    }

    /**
     * Accepts a comma as the decimal separator, e.g. "12,50" gives 12.5; an empty or non-numeric
     * string throws NumberFormatException.
     */
    private static double num(String x) {
        return Double.valueOf(x.replace(',', '.'));
    }

    /**
     * Columns 1 to 10 are shared by all countries, and the flags append extra columns. Header and
     * rows must list the same columns in the same order, because getItemsByCsvString reads them
     * back by header name.
     */
    public static String getItemsAsCsvString(List<Item> items) {

        StringBuilder sb = new StringBuilder(1024);

        if( Configuration.IS_CZ ) {
            sb.append("name, price, amount, vat, code, linkPlu, type, item_id, parent_id, color, price_excl_tax, is_special_tax_mode\n");
        } else if( Configuration.IS_HU ) {
            sb.append("name, price, amount, vat, code, linkPlu, type, item_id, parent_id, color, category, unit, unit_amount\n");
        } else if( Configuration.IS_SK ) {
            sb.append("name, price, amount, vat, code, linkPlu, type, item_id, parent_id, color, category\n");
        } else {
            sb.append("name, price, amount, vat, code, linkPlu, type, item_id, parent_id, color\n");
        }

        for(Item i: items){
            //1
            sb.append( escapeCsv(i.name) );
            sb.append(',');
            //2
            sb.append( formatDbl(i.price) );
            sb.append(',');
            //3
            sb.append( formatDbl(i.amount) );
            sb.append(',');
            //4
            sb.append( formatDbl(i.vat) );
            sb.append(',');
            //5
            sb.append(escapeCsv(i.code));
            sb.append(',');
            //6
            sb.append(escapeCsv(i.linkPlu));
            sb.append(',');
            //7
            sb.append(i.type);
            sb.append(',');
            //8
            sb.append(i.itemId);
            sb.append(',');
            //9
            sb.append(i.parentId==0 ? "" : "" + i.parentId);
            sb.append(',');
            //10
            sb.append( escapeCsv(i.color) );
            if( Configuration.IS_CZ ) {
                //11
                sb.append(',');
                sb.append(formatDbl(i.price_excl_tax));
                //12
                sb.append(',');
                sb.append(i.isSpecialTaxMode ? "1" : "0");
            }
            if( Configuration.IS_HU ) {
                //11
                sb.append(',');
                sb.append( escapeCsv(i.category) );
                //12
                sb.append(',');
                sb.append( escapeCsv(i.unit) );
                //13
                sb.append(',');
                sb.append( escapeCsv(i.unitAmount) );
            }
            if( Configuration.IS_SK ) {
                //11
                sb.append(',');
                // For this country only the package category is exported, as "OBAL"; every other
                // category leaves the column empty.
                sb.append( escapeCsv("PACKAGE".equals(i.category) ? "OBAL" : "") );
            }
            sb.append('\n');
        }

        return sb.toString();
    }

    /**
     * Writes one row per item and repeats the receipt columns (1 to 13) on every row, so a receipt
     * with no items produces no rows at all.
     */
    public static String getReceiptsAsCsvString(List<Receipt> receipts) {

        StringBuilder sb = new StringBuilder(1024);

        sb.append("datetime, number, stornoNumber, isEet, sum, paidBy0, paidBy1, paidBy2, paidBy3, paidBy4, paidBy5, paidBy6, comment," +
                " name, price, amount, vat, sumLine, isSpecialTaxMode\n");

        for (Receipt receipt : receipts) {

            String datetime = Utils.getDatetimeAsFixedString(receipt.getDatetime());
            // The isEet column is "0" only for a receipt whose fik holds the exact marker
            // "NEREGISTROVAT", and "1" for everything else.
            boolean isNonregistered = "NEREGISTROVAT".equals(receipt.getFik());

            for (Item item : receipt.getItems()) {
                // 1
                sb.append(escapeCsv(datetime));
                sb.append(',');
                // 2
                sb.append(escapeCsv(receipt.getNumber()));
                sb.append(',');
                // 3
                sb.append(escapeCsv(receipt.getStornoNumber()));
                sb.append(',');
                // 4
                sb.append(isNonregistered ? "0" : "1");
                sb.append(',');
                // 5
                sb.append(formatDbl(receipt.getSum()));
                sb.append(',');
                // 6
                sb.append(formatDbl(receipt.getPaidBy0()));
                sb.append(',');
                // 7
                sb.append(formatDbl(receipt.getPaidBy1()));
                sb.append(',');
                // 8
                sb.append(formatDbl(receipt.getPaidBy2()));
                sb.append(',');
                // 9
                sb.append(formatDbl(receipt.getPaidBy3()));
                sb.append(',');
                // 10
                sb.append(formatDbl(receipt.getPaidBy4()));
                sb.append(',');
                // 11
                sb.append(formatDbl(receipt.getPaidBy5()));
                sb.append(',');
                // 12
                sb.append(formatDbl(receipt.getPaidBy6()));
                sb.append(',');
                // 13
                sb.append(escapeCsv(receipt.getComment()));
                sb.append(',');
                // Line total as amount times price, e.g. 2 × 12.5 = 25.0, written as "25" by
                // formatDbl.
                double sumLine = item.amount * item.price;
                // 14
                sb.append(escapeCsv(item.name));
                sb.append(',');
                // 15
                sb.append(formatDbl(item.price));
                sb.append(',');
                // 16
                sb.append(formatDbl(item.amount));
                sb.append(',');
                // 17
                sb.append(formatDbl(item.vat));
                sb.append(',');
                // 18
                sb.append(formatDbl(sumLine));
                sb.append(',');
                // 19
                sb.append(item.isSpecialTaxMode ? "1" : "0");
                sb.append('\n');

            }
        }

        return sb.toString();
    }

    /**
     * Null becomes an empty field. Quotes are escaped with a backslash, and the value is wrapped
     * in quotes only when it contains a comma, e.g. a,"b" becomes "a,\"b\"".
     */
    public static String escapeCsv(String text){
        if( text == null ) text = "";
        if( text.indexOf('"') >= 0 ){
            text = text.replace("\"","\\\"");
        }
        if( text.indexOf(',') >= 0 ) {
            text = '"' + text + '"';
        }
        return text;
    }

    /**
     * Whole values lose the ".0", e.g. 3.0 gives "3", while 2.5 stays "2.5".
     */
    private static String formatDbl(double d){
        if( (long) d == d ) return "" + (long) d;
        return "" + d;
    }

    /**
     * Math.round rounds half up toward positive infinity, e.g. 2.5 gives "3" and -2.5 gives "-2".
     */
    public static String normalizeNumber(double numba) {
        return String.valueOf(Math.round(numba));
    }

    public static String normalizeAmount(double amount) {
        if( amount == (long) amount ) return normalizeNumber(amount);
        return String.format(Locale.ENGLISH, "%s", amount);
    }

    /**
     * Writes up to three decimals and drops at most two trailing zeros, so at least one decimal is
     * kept: 1.5 becomes "1.500" and then "1.5", and 1.25 becomes "1.25". Whole values have no
     * decimals.
     */
    public static String normalizeAmount0123(double amount) {
        if( amount == (long) amount ) return normalizeNumber(amount);
        int i=3;
        String s = String.format(Locale.ENGLISH, "%." + i + "f", round(amount,i));
        if( s.endsWith("0") ){
            s = s.substring(0,s.length()-1);
        }
        if( s.endsWith("0") ){
            s = s.substring(0,s.length()-1);
        }
        return s;
    }

    /**
     * Non-whole prices always get two decimals with a '.' separator, e.g. 12.5 gives "12.50";
     * whole prices such as 12 give "12".
     */
    public static String normalizePrice(double amount) {
        if( amount == (long) amount ) return normalizeNumber(amount);
        int i=2;
        return String.format(Locale.ENGLISH, "%." + i + "f", round(amount,i));
    }

    /**
     * Extracts the tax contained in a price that already includes it, as price × vat / (100 +
     * vat), rounded half up to two decimals; e.g. price 121 at vat 21 gives 2541 / 121 = 21.00.
     * Going through String.valueOf keeps decimal inputs such as 0.1 exact.
     */
    public static double computeVatAmount(double price, double vat){
        BigDecimal bigDecimal1 = new BigDecimal(String.valueOf(price));
        BigDecimal bigDecimal2 = new BigDecimal(String.valueOf(vat));
        bigDecimal1 = bigDecimal1.multiply(bigDecimal2);
        BigDecimal bigDecimal3 = new BigDecimal("100");
        bigDecimal3 = bigDecimal3.add(bigDecimal2);
        return bigDecimal1.divide(bigDecimal3, 2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Builds the BigDecimal straight from the double, so it rounds the exact binary value, which
     * can differ from the decimal text of the number.
     */
    public static double round(double number, int scale) {
        BigDecimal bd1 = new BigDecimal(number);
        return bd1.setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Multiplies the decimal text forms, e.g. 0.1 × 3 gives exactly 0.3 before rounding to the
     * given scale.
     */
    public static double multiply(double number1, double number2, int scale) {
        BigDecimal bd1 = new BigDecimal(String.valueOf(number1));
        BigDecimal bd2 = new BigDecimal(String.valueOf(number2));
        bd1 = bd1.multiply(bd2);
        return bd1.setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Truncates toward zero, e.g. 2.789 at scale 2 gives 2.78.
     */
    public static double roundDown(double number, int scale) {
        BigDecimal bd1 = new BigDecimal(String.valueOf(number));
        return bd1.setScale(scale, RoundingMode.DOWN).doubleValue();
    }

    public static double round(String number, int scale) {
        return round(Double.valueOf(number), scale);
    }

    /**
     * Always uses '.' as the separator, whatever the device locale.
     */
    public static String formatNumber(double v, int scale) {
        v = round(v, scale);
        return String.format(Locale.US, "%." + scale + "f", v);
    }

    /**
     * Uses the device locale, so the separator may be a comma; this text is for display, not for
     * parsing back.
     */
    public static String formatNumberLoc(double v, int scale) {
        v = round(v, scale);
        return String.format(Locale.getDefault(), "%." + scale + "f", v);
    }


    /**
     * Fills a receipt from an XML response. The datetime is first set to now, so that value stays
     * when the response has no usable datetime element. The parser remembers the name of the last
     * start tag and copies text under the known tags into the receipt. Any parser error is
     * printed, and fields set before the error are kept.
     */
    public static void addDataToReceipt(Receipt receipt, String response) {

        try {
            receipt.setDatetime(System.currentTimeMillis());
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput( new StringReader(response));
            int eventType = xpp.getEventType();
            String currentTag = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                } else if(eventType == XmlPullParser.TEXT) {
                    if( "okp".equals(currentTag)) {
                        receipt.setOkp( xpp.getText() );
                    } else
                    if( "pkp".equals(currentTag)) {
                        receipt.setPkp( xpp.getText() );
                    } else
                    if( "receiptId".equals(currentTag)) {
                        receipt.setReceiptId( xpp.getText() );
                    } else
                    if( "receiptNumber".equals(currentTag)) {
                        receipt.setNumber( xpp.getText() );
                    } else
                    if( "datetime".equals(currentTag)) {
                        // The datetime element must hold epoch milliseconds; non-numeric text is
                        // ignored and the earlier value stays.
                        try {
                            receipt.setDatetime( Long.parseLong(xpp.getText()) );
                        } catch (Exception e) {
                        }
                    }
                }
                eventType = xpp.next();
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }

    }

    /**
     * Cached license level; -1 means not computed yet.
     */
    private static int licenseLevel = -1;

    public static void resetLicenseLevel(){
        licenseLevel = -1;
    }

    /**
     * Builds the level from the stored identity XML (read for its cash register code), the chdu
     * label, the license code and the stored license XML. The result is cached until
     * resetLicenseLevel is called.
     */
    public static int getLicenseLevel(Context context) {
        if( licenseLevel != -1 )  return licenseLevel;
        try {
            String key = "xmlIdentity";
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String xmlIdentity = prefs.getString(key,"");
            IdentityData identityData = new IdentityData( xmlIdentity );
            String cashRegCode = identityData.getCashRegisterCode();
            String chduLabel = Configuration.getChduLabel(context);
            String srn = Configuration.getLicenseCode(context);

            EkasaLicense ekasaLicense = new EkasaLicense(Configuration.getEkasaLicense(context), cashRegCode, chduLabel, srn);
            licenseLevel = ekasaLicense.info.level;
        } catch (Exception ex) {
            // Any failure is cached as level 0 (no license), so it is not retried until the cache
            // is reset.
            licenseLevel = 0;
        }
        return licenseLevel;
    }

    /**
     * Only the timestamp of the stored license is needed here, hence the empty identity arguments.
     * The license is fetched and saved again once the stored copy is more than one day old.
     */
    public static void reloadAxisLicense(Context context) {
        String xml = Configuration.getEkasaLicense(context);
        EkasaLicense.INFO info = new EkasaLicense( xml, "", "", "").info;
        if( System.currentTimeMillis() > ( info.timestamp + DataHelper.ONE_DAY ) ) {
            EkasaLicense.loadAndSaveLicense(context);
        }
    }

    /**
     * Runs the checks in order and stops at the first failure with a warning dialog and false: the
     * clock, the time zone, the last receipt time, then, unless an API client setting is on,
     * suspension, license level, allowed-update date and device model.
     */
    public static boolean isLicensedByAxis(Context context) {

        long now = System.currentTimeMillis();
        String current_time = Utils.getDatetimeAsStringWithoutSeconds(now);

        // check time valid or not after reset (2019-04-01 00:00 UTC)
        if( now < 1554076800000L ) {
            String message = context.getString(R.string.Invalid_system_time, current_time);
            Utils.showDialogOK(context, context.getString(R.string.Warning), message);
            return false;
        }
        // The raw offset ignores daylight saving, so only zones whose standard offset is exactly
        // +1 hour pass, in summer as well as winter.
        int raw_offset = new GregorianCalendar().getTimeZone().getRawOffset();
        int one_hour = 1000*60*60;
        if( raw_offset != one_hour ){
            String message = context.getString(R.string.Invalid_system_time_zone, Utils.getTimeZoneOffsetAsString(raw_offset));
            Utils.showDialogOK(context, context.getString(R.string.Warning), message);
            return false;
        }

        // last receipt must not be newer than the current time
        Receipt receipt = new EetDb().getLastReceipt(context);
        if( receipt != null && receipt.getDatetime() > now ) {
            String last_activity = Utils.getDatetimeAsStringWithoutSeconds(receipt.getDatetime());
            String message = context.getString(R.string.Suspicious_system_time, current_time, last_activity, receipt.getNumber());
            Utils.showDialogOK(context, context.getString(R.string.Warning), message);
            return false;
        }

        // The non-short-circuit | calls both configuration checks; either one being true skips all
        // license and device checks below.
        boolean isLicensedByClient = Configuration.isApiClientForReceipts(context) | Configuration.isApiClientForOpenReceipts(context);
        if( !isLicensedByClient ) {

            int level = DataHelper.getLicenseLevel(context);

            String xml = Configuration.getEkasaLicense(context);
            EkasaLicense.INFO info = new EkasaLicense( xml, "", "", "").info;

            String suspended = info.suspended;
            if( !TextUtils.isEmpty(suspended) ){
                Utils.showDialogOK(context, context.getString(R.string.Warning), suspended);
                return false;
            }

            // Level 0 also covers a license that failed to load, since getLicenseLevel caches
            // failures as 0.
            if( level == 0 ){
                Utils.showDialogOK(context, context.getString(R.string.Warning), context.getString(R.string.Registration_required));
                return false;
            }
            String allowedUpdate = info.allowedUpdate;
            long date = 0;
            try {
                // When the allowed-update date is missing or unparsable, date stays 0 and fails
                // the threshold check below.
                date = new SimpleDateFormat("y-M-d", Locale.getDefault()).parse(allowedUpdate).getTime();
            } catch(Exception ex){}
            if( date < 1784530110701L ) {
                Utils.showDialogOK(context, context.getString(R.string.Warning), context.getString(R.string.Licensecheck_required));
                return false;
            }

            // pri pouziti 'Swissbit' zariadenia kontrolovat zariadenie
            String serialFromArg = Configuration.getChduDeviceId(context);
            // Only these two device-id values trigger the model check. Three system properties are
            // tried in turn, with Build.MODEL as the last fallback, and the first value starting
            // with "AX" is kept.
            if( serialFromArg.equals("Swissbit") || serialFromArg.equals("EboxSerial") ){

                String model = Utils.getAndroidOsSystemProperty("persist.sys.customer_model");
                if( model == null || !model.startsWith("AX") ) {
                    model = Utils.getAndroidOsSystemProperty("ro.product.custom_model");
                }
                if( model == null || !model.startsWith("AX") ) {
                    model = Utils.getAndroidOsSystemProperty("persist.system.customer.model");
                }
                if( model == null || !model.startsWith("AX") ) {
                    model = Build.MODEL;
                }
                if( model == null ) {
                    model = "Unknown";
                }

                // M1K devices are treated as AX-A61C
                if( "M1K".equals(Build.MODEL) ) {
                    model = "AX-A61C";
                }
                // Covers both an unknown model and a fallback model without the "AX" prefix.
                if( !model.startsWith("AX") ) {
                    Utils.showDialogOK(context, context.getString(R.string.Warning), "Nepodporované zariadenie '" + model + "'.");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Runs on a new thread, so the caller returns at once and the network load does not block it.
     * Failures anywhere are swallowed silently. Every message found is collected into one text
     * shown in a single dialog.
     */
    public static void checkNewVersionInThread(final Context context) {

        new Thread(() -> {
            try {
                String text = "";
                // Waits three seconds before loading the license.
                Utils.sleep(3 * 1000);
                EkasaLicense.loadAndSaveLicense(context);
                String xml = Configuration.getEkasaLicense(context);
                EkasaLicense.INFO info = new EkasaLicense(xml, "", "", "").info;

                String aversion = info.appVersion;
                String cversion = Utils.getAppVersion(context);

                // Compared part by part as numbers, so "1.10" counts as newer than "1.9".
                if (EkasaUpdatePreference.compareVersions(cversion, aversion) < 0) {
                    String appDate = info.appDate;
                    long l = new SimpleDateFormat("y-M-d", Locale.getDefault()).parse(appDate).getTime();
                    text = context.getString(R.string.New_version_is_available, aversion, new SimpleDateFormat("d.M.y", Locale.getDefault()).format(l));
                }

                String suspended = info.suspended;
                if (!TextUtils.isEmpty(suspended)) {
                    // A suspension message replaces any new-version text instead of being added to
                    // it.
                    text = " " + suspended;
                }

                try {
                    long time = new SimpleDateFormat("y-M-d", Locale.getDefault()).parse(info.allowedUpdate).getTime();
                    long daysToExpire = (long) (30);
                    // Adds an expiry warning when the allowed-update date falls within the next 30
                    // days or is already past.
                    if (time < System.currentTimeMillis() + DataHelper.ONE_DAY * daysToExpire) {
                        text += " " + String.format(Locale.getDefault(), context.getString(R.string.LICENSE_EXPIRES), Utils.getDateAsString(time)) ;
                    }
                } catch (Exception ex) {}

                if (!text.isEmpty()) {
                    // The dialog is attached to the application's current activity, not to the
                    // context that was passed in.
                    Utils.showDialogOK(((ApplicationEet) context.getApplicationContext()).currentActivity, context.getString(R.string.Warning), text.trim());
                }

            } catch( Exception ex ) {
            }
        }).start();

    }

    /**
     * Lighter check than isLicensedByAxis: it fails only when the license level is 0 and the
     * receipts API client setting is off.
     */
    public static boolean isElioLicensed(Context context) {

        int level = DataHelper.getLicenseLevel(context);
        boolean isLicensedByGusto = Configuration.isApiClientForReceipts(context);

        if( level == 0 && !isLicensedByGusto ){
            Utils.showDialogOK(context, context.getString(R.string.Warning), context.getString(R.string.Registration_required));
            return false;
        }

        return true;
    }

    /**
     * Applies only to one country; elsewhere the day is always treated as open.
     */
    public static boolean checkOpenDay(Context context) {
        if( !Configuration.IS_HU ) {
            return true;
        }
        long cas = Configuration.getOpeningDatetime(context);
        // A stored opening time of 0 (never opened) opens the day automatically and says so. A
        // negative value passes without opening a day. A time on an earlier day blocks sales until
        // that day is closed.
        if( cas <= 0 || Utils.isTheSameDay(cas, System.currentTimeMillis() )) {
            if( cas == 0 ) {
                Configuration.setOpeningDatetime(context, System.currentTimeMillis());
                Utils.showDialogOK(context, context.getString(R.string.Warning), context.getString(R.string.Day_automatically_opened));
            }
            return true;
        }
        Utils.showDialogOK(context, context.getString(R.string.Warning), context.getString(R.string.Please_close_day));
        return false;
    }

    /**
     * Same states as checkOpenDay, but opening is explicit: it opens silently only when no day is
     * open, and otherwise explains why it did nothing.
     */
    public static void openDay(Context context) {
        long cas = Configuration.getOpeningDatetime(context);
        if( cas == 0 ) {
            Configuration.setOpeningDatetime(context, System.currentTimeMillis());
        }
        else if( Utils.isTheSameDay(cas, System.currentTimeMillis()) ) {
            Utils.showDialogOK(context, context.getString(R.string.Warning), context.getString(R.string.Day_already_open));
        }
        else {
            Utils.showDialogOK(context, context.getString(R.string.Warning), context.getString(R.string.Please_close_day));
        }
    }

    /**
     * Bit 8 of the level, e.g. level 24 = 16 + 8 allows both premium and backoffice, while level
     * 16 allows backoffice only.
     */
    public static boolean isPremiumAllowed(Context context) {
        return (DataHelper.getLicenseLevel(context) & 8) != 0;
    }

    /**
     * Backoffice is allowed by bit 0x10 or by the premium bit.
     */
    public static boolean isBackofficeAllowed(Context context) {
        return (DataHelper.getLicenseLevel(context) & 0x10) != 0
                | isPremiumAllowed(context);
    }

    /**
     * Accepts an edit only if the resulting text has at most two digits after the first '.' (or,
     * if there is none, the first ','). Returning "" rejects the inserted text; null keeps it
     * unchanged.
     */
    public static class InputFilter2Decimals implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Rebuilds the text as it would look after the edit: the replaced range is cut out and
            // the source is inserted at dstart. For "12.34" plus "5" at the end the result is
            // "12.345", whose tail ".345" has length 4 and is rejected.
            String text = dest.toString().substring(0, dstart) + dest.toString().substring(dend);
            text = text.substring(0, dstart) + source.toString() + text.substring(dstart);
            int decsep = text.indexOf('.');
            if( decsep == -1 ) decsep = text.indexOf(',');
            if( decsep > -1 ) {
                text = text.substring(decsep);
                if( text.length() > 3 ) return "";
            }
            return null;
        }
    }

    /**
     * Same check as InputFilter2Decimals, but it allows three digits after the separator.
     */
    public static class InputFilter3decimals implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String text = dest.toString().substring(0, dstart) + dest.toString().substring(dend);
            text = text.substring(0, dstart) + source.toString() + text.substring(dstart);
            int decsep = text.indexOf('.');
            if( decsep == -1 ) decsep = text.indexOf(',');
            if( decsep > -1 ) {
                text = text.substring(decsep);
                // The separator plus three digits gives length 4, e.g. ".125" passes and ".1255"
                // is rejected.
                if( text.length() > 4 ) return "";
            }
            return null;
        }
    }


}
