/*
 * Serves a small local HTTP-style API for the cash register. processRequest takes the caller IP,
 * method, path and body, checks the IP against a license-limited allow list, and routes the call
 * to one handler. The handlers issue receipts, manage open receipts, list tables or wares, or
 * print reports, orders and text. Each handler writes its result into the responseCode,
 * responseText and responseData fields, and the caller reads them through the getters after
 * processRequest returns, so the fields describe the last request this instance handled. Card
 * payments for issued receipts wait on local broadcasts from a payment activity; the receiver
 * fields catch those broadcasts and release the waiting flags.
 */
package cz.calnora.eet.babisjevul;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cz.calnora.Utils;

import java.util.ArrayList;
import java.util.List;

public class EkasaRestApi {
    /**
     * Result of the last processRequest call. processRequest resets these to 200, "OK" and an
     * empty body before routing, so a handler that sets nothing, for example on an unmatched
     * method, answers 200 OK with an empty body.
     */
    private int responseCode;
    private String responseText;
    private String responseData;

    /**
     * Set to true before the payment activity starts and cleared by broadcastReceiverSumup;
     * processReceipt polls it every 100 ms and does not go on until it turns false.
     */
    boolean isSumupWaiting;
    /**
     * Fills sumupResult and sumupMessage from the "Result" and "Message" extras of a
     * "SumupPaymentData" local broadcast, and clears the waiting flag last, after both are stored.
     */
    BroadcastReceiver broadcastReceiverSumup = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            sumupResult = b.getString("Result");
            sumupMessage = b.getString("Message");
            isSumupWaiting = false;
        }
    };
    String sumupResult;
    String sumupMessage;

    boolean isNexoWaiting;
    /**
     * Stores the "NEXO_RESPONSE" extra and clears isNexoWaiting, following the same pattern as the
     * other receivers.
     */
    BroadcastReceiver broadcastReceiverNexo = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            nexoResponse = b.getString("NEXO_RESPONSE");
            isNexoWaiting = false;
        }
    };
    String nexoResponse;

    boolean isRenbezaWaiting;
    /**
     * Same pattern for "RenbezaPaymentData" broadcasts: it stores the "Result" and "Message"
     * extras, then ends the wait in processReceipt.
     */
    BroadcastReceiver broadcastReceiverRenbeza = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            renbezaResult = b.getString("Result");
            renbezaMessage = b.getString("Message");
            isRenbezaWaiting = false;
        }
    };
    String renbezaResult;
    String renbezaMessage;

    /**
     * The IP check runs before the default response is set, so a rejected call returns 403 with
     * the caller IP echoed in the body. Routes are tested in order and the first match wins. Only
     * the two receipt-issuing routes require POST; the others match on path alone, so any method
     * on "/ekasa/v1/receipts/print/last" prints.
     */
    public void processRequest(Context context, final String ip, final String httpMethod, final String path, final String body) {
        // ochrana prístupu ALLOWED IP
        if (!isIpAllowed(context, ip)) {
            responseCode = 403;
            responseText = "Forbidden";
            responseData = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<title>Forbidden: Access is Denied.</title>\n\nAccess from IP " + ip + " is not allowed.";
            return;
        }

        // default response
        responseCode = 200;
        responseText = "OK";
        responseData = "";

        // vystavenie účtovného dokladu (zo systému POHODA)
        if ("POST".equals(httpMethod) && "/ekasa/v1/receipts".equals(path)) {
            processReceipt(context, body, true);
        }

        // vystavenie účtovného dokladu (z iného systému)
        else if ("POST".equals(httpMethod) && "/ekasa/v1/receipt".equals(path)) {
            processReceipt(context, body, false);
        }

        // správy Otvorených účtenek
        else if (path.startsWith("/ekasa/v1/receipts/open")) {
            processOpenReceipts(context, httpMethod, path, body);
        }

        // tlač posledného účtovného dokladu
        else if ("/ekasa/v1/receipts/print/last".equals(path)) {
            printLastReceipt(context);
        }

        // tlač dnešnej pokladničnej správy
        else if ("/ekasa/v1/reports/print/today".equals(path)) {
            // The day offset selects the report range: 0 means today and 1 means yesterday.
            printReport(context, 0);
        }

        // tlač včerajšej pokladničnej správy
        else if ("/ekasa/v1/reports/print/yesterday".equals(path)) {
            printReport(context, 1);
        }

        // požiadavka na zoznam názvov stolov
        else if ("/ekasa/v1/tables".equals(path)) {
            processTables(context, httpMethod, body);
        }

        // požiadavka na zoznam položiek (tovarov, ...)
        else if ("/ekasa/v1/wares".equals(path)) {
            processWares(context, httpMethod, body);
        }

        // tlač objednávky
        else if (path.startsWith("/ekasa/v1/orders/print")) {
            // Prefix match, so a trailing segment such as "/ekasa/v1/orders/print/2" can choose
            // the printer.
            printOrder(context, path, body);
        }

        // tlač textu
        else if ("/ekasa/v1/print-text".equals(path)) {
            printText(context, body);
        }

        // nenájdené API
        else {
            responseCode = 404;
            responseText = "Not Found";
            responseData = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<title>Not Found</title>";
        }
    }

    private boolean isIpAllowed(Context context, final String ip) {
        // The allowed count is bits 4 to 6 of the license level plus one, so it ranges from 1 to
        // 8; for a level of 0x25, (0x25 & 0x70) >> 4 is 2 and the limit is 3.
        int licenseAllow = ((DataHelper.getLicenseLevel(context) & 0x70) >> 4) + 1;
        String[] allowedIps;
        String allowedIpsString = Configuration.getApiAllowedIPs(context);
        // An empty setting gives an empty array rather than the single empty entry split would
        // return, and the append step below relies on that to avoid a leading space.
        if (!allowedIpsString.isEmpty()) {
            allowedIps = allowedIpsString.split(" ");
        } else {
            allowedIps = new String[0];
        }

        // Entries beyond the license limit are ignored even if they match; with a limit of 1 and
        // the list "A B", only A is accepted.
        int count = allowedIps.length;
        if (count > licenseAllow) count = licenseAllow;
        for (int i = 0; i < count; i++) {
            String allowedIP = allowedIps[i].trim();
            if (ip.equals(allowedIP)) {
                // je povolená
                return true;
            }
        }

        if (allowedIps.length < licenseAllow) {
            // je povolená a pridaná do zoznamu povolených IP
            allowedIpsString = allowedIps.length == 0 ? ip : allowedIpsString + " " + ip;
            Configuration.setApiAllowedIPs(context, allowedIpsString);
            return true;
        }

        // nie je povolená
        return false;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseText() {
        return responseText;
    }

    public String getResponseData() {
        return responseData;
    }

    /**
     * Prints a daily summary. Reports computes the time window using the configured hour shift,
     * the database supplies the sum, and the result is rendered as text in the configured report
     * type and line length.
     */
    private void printReport(Context context, int dayshift) {
        int reportType = Configuration.getReportType(context);
        int lineLength = Configuration.getLineLength(context);
        Report report;
        int hoursShift = Configuration.getReportsHoursShift(context);
        Reports reports = new Reports();
        // The configured shift is in hours and is passed in milliseconds, so a shift of 2 becomes
        // 7,200,000.
        reports.computeTimes(hoursShift * 3600000);
        String title;
        long reportDate1;
        long reportDate2;
        // dayshift 0 covers the start of today up to now; any other value covers all of yesterday,
        // ending at the start of today.
        if (dayshift == 0) {
            title = context.getString(R.string.Today);
            reportDate1 = reports.startToday;
            reportDate2 = reports.now;
        } else {
            title = context.getString(R.string.Yesterday);
            reportDate1 = reports.startYesterday;
            reportDate2 = reports.startToday;
        }
        EetDb eetDb = new EetDb();
        double sum = eetDb.getSum(context, reportDate1, reportDate2);
        report = new Report(title, context.getString(R.string.Daily_overview), reportDate1, reportDate2, sum);

        String text = reports.createReportAsText(context, reportType, lineLength, eetDb, report);

        // vytlač
        List<Object> list = new ArrayList<>();
        list.add(text);
        EkasaUtils.printViaChdu(context, list);
    }

    /**
     * Loads the most recent receipt and its items (item type 0 under the receipt id) and prints
     * it; with no receipt nothing prints and the response stays the default 200.
     */
    private void printLastReceipt(Context context) {
        EetDb eetDb = new EetDb();
        Receipt receipt = eetDb.getLastReceipt(context);
        if (receipt != null) {
            receipt.setItems(new EetDb().getItemsByTypeAndParentId(context, 0, receipt.getId()));

            // tlač účtenky
            EkasaUtils.printReceiptViaChdu(context, receipt, true);
        }
    }

    /**
     * Issues one receipt. It parses the body, collects any card payment for the paidBy1 amount
     * first, then hands the receipt to EetSenderTask and saves the task's output. Any exception,
     * including a declined card payment, becomes the error string and a 400 response; an empty
     * error gives 201 with the receipt identifiers.
     */
    private void processReceipt(Context context, final String body, boolean isFromPohoda) {
        String error;
        Receipt receipt = new Receipt();

        try {
            // parsovanie tela požiadavky do Receipt
            if (isFromPohoda) {
                Pohoda pohoda = new Pohoda();
                pohoda.setReceiptByPohodaXml(receipt, body);
            } else {
                receipt = new Receipt(body);
            }

            // Card handling runs only for a positive paidBy1, and the terminal type picks the
            // branch: 1 or 4 goes to isCardNexo, 2 goes to isCardSumup when premium or license bit
            // 1 is set, and 3 goes to isCardRenbeza. With type 2 but no premium, no branch runs
            // and the receipt is issued without a card step.
            if (receipt.getPaidBy1() > 0) {
                boolean isPremiumAllowed = DataHelper.isPremiumAllowed(context) || ((DataHelper.getLicenseLevel(context) & 2) != 0);
                boolean isCardSumup = isPremiumAllowed && (Configuration.getCardTerminalType(context) == 2);
                boolean isCardNexo = (Configuration.getCardTerminalType(context) == 1) || (Configuration.getCardTerminalType(context) == 4);
                boolean isCardRenbeza = Configuration.getCardTerminalType(context) == 3;
                String currency = Configuration.IS_CZ ? "CZK" : "EUR";
                double amount = receipt.getPaidBy1();
                String sAmount = DataHelper.formatNumber(amount, 2);

                if (isCardNexo) {
                    Nexo nexo = new Nexo();
                    nexo.processNexoPaymentRemote(context, sAmount, currency, 3);
                    // Any result other than "Success" is thrown, so the receipt is not issued and
                    // the result text becomes the error.
                    if ("Success".equals(nexo.result)) {
                        addInfoToReceipt(receipt, nexo.createInfo(context));
                    } else {
                        throw new Exception(nexo.result);
                    }
                } else if (isCardSumup) {
                    // register BroadcastReceiver
                    LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiverSumup, new IntentFilter("SumupPaymentData"));
                    isSumupWaiting = true;

                    // call ActivitySumup
                    Intent sumupIntent = new Intent(context, ActivitySumup.class);
                    // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                    // context that is not an activity.
                    sumupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    sumupIntent.putExtra("amount", amount);
                    sumupIntent.putExtra("currency", currency);
                    context.startActivity(sumupIntent);

                    // and waiting for response Data
                    while (isSumupWaiting) {
                        Utils.sleep(100);
                    }
                    // The success message is appended to the receipt comment; any other result
                    // throws with the message as the error text.
                    if ("Success".equals(sumupResult)) {
                        addInfoToReceipt(receipt, sumupMessage);
                    } else {
                        throw new Exception(sumupMessage);
                    }

                    // unregister BroadcastReceiver
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiverSumup);
                }

                // RenbeZa
                else if (isCardRenbeza) {
                    // register BroadcastReceiver
                    LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiverRenbeza, new IntentFilter("RenbezaPaymentData"));
                    // Same order as the isCardSumup branch: the flag is set after registering the
                    // receiver and before the activity starts.
                    isRenbezaWaiting = true;

                    // call ActivityRenbeza
                    Intent renbezaIntent = new Intent(context, ActivityRenbeza.class);
                    renbezaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    renbezaIntent.putExtra("amount", amount);
                    renbezaIntent.putExtra("currency", currency);
                    context.startActivity(renbezaIntent);

                    // and waiting for response Data
                    while (isRenbezaWaiting) {
                        Utils.sleep(100);
                    }
                    if ("Success".equals(renbezaResult)) {
                        addInfoToReceipt(receipt, renbezaMessage);
                    } else {
                        throw new Exception(renbezaMessage);
                    }

                    // unregister BroadcastReceiver
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiverRenbeza);
                }
            }

            // vytvorenie (odoslanie) účtovného dokladu
            EetSenderTask eetSenderTask = new EetSenderTask(context, receipt, null);
            // An empty returned string means the receipt was issued; otherwise it describes the
            // failure. The text, data content and sentence the task produced are then saved.
            error = eetSenderTask.processEkasaReceipt(context, receipt, false);
            EetSenderTask.saveReceiptsDataIfNeeded(context, receipt, eetSenderTask.textReceipt, eetSenderTask.dataContent, eetSenderTask.dataSentence);
        } catch (Exception e) {
            error = e.getMessage();
            e.printStackTrace();
        }

        // vráť Response Data/Error
        if (TextUtils.isEmpty(error)) {
            responseCode = 201;
            responseText = "Created";
            responseData = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                    + "\n<okp>" + receipt.getOkp() + "</okp>"
                    + "\n<pkp>" + receipt.getPkp() + "</pkp>"
                    + "\n<receiptId>" + receipt.getReceiptId() + "</receiptId>"
                    + "\n<receiptNumber>" + receipt.getNumber() + "</receiptNumber>"
                    + "\n<datetime>" + receipt.getDatetime() + "</datetime>"
                    + "\n";
        } else {
            responseCode = 400;
            responseText = "Bad request";
            responseData = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
            responseData += "\n<error>Error: " + error + "</error>";
        }
    }

    /**
     * Appends payment info to the receipt comment after a blank line: the comment "Table 4" plus
     * the info "Paid" gives "Table 4\n\nPaid", and an empty comment is simply replaced.
     */
    private void addInfoToReceipt(Receipt receipt, final String info) {
        String comment = receipt.getComment();
        if (TextUtils.isEmpty(comment)) {
            receipt.setComment(info);
        } else {
            comment += "\n\n" + info;
            receipt.setComment(comment);
        }
    }

    /**
     * The body is parsed as a Receipt and printed as an order. The printer number is the last path
     * segment: "/ekasa/v1/orders/print/3" gives 3, while "/ekasa/v1/orders/print" yields "print",
     * which fails to parse and leaves 0. A zero, whether left by a failed parse or sent as a "0"
     * segment, falls back to the configured orders printer.
     */
    private void printOrder(Context context, final String path, final String body) {
        Receipt order = new Receipt(body);
        int printerNumber = 0;
        try {
            String printerNumberString = path.substring(path.lastIndexOf('/') + 1);
            printerNumber = Integer.parseInt(printerNumberString);
        } catch (Exception ex) {
            // ignore
        }
        if (printerNumber == 0) printerNumber = Configuration.getOrdersPrinter(context);
        Order.print(context, order, printerNumber);
    }

    /**
     * Open receipts are addressed by name: DELETE and PATCH take the name as the whole request
     * body, while GET by name reads it from the URL. Each action that changes data broadcasts
     * "Refresh". Methods with no branch keep the default 200 OK with an empty body.
     */
    private void processOpenReceipts(Context context, String httpMethod, String path, final String body) {
        if ("DELETE".equals(httpMethod)) {
            // delete Receipt by name
            EetDb db = new EetDb();
            Receipt receipt = db.getOpenReceiptByName(context, body);
            if (receipt != null) {
                // Both the receipt row and its items are removed; the items are found by the
                // receipt id as parent.
                db.deleteReceipt(context, receipt.getId());
                db.deleteReceiptItemsByParentId(context, receipt.getId());
            }
            // The refresh is broadcast and OK is returned even when no receipt of that name
            // exists.
            sendMessageToActivity(context, "Refresh");
            responseData = "OK";
            responseCode = 200;
        } else if ("PATCH".equals(httpMethod)) {
            // clear the device of the open receipt by name
            EetDb db = new EetDb();
            Receipt receipt = db.getOpenReceiptByName(context, body);
            if (receipt != null) {
                // Clearing the device id detaches the receipt from its device while keeping its
                // items.
                receipt.setDeviceId("");
                db.updateReceipt(context, receipt);
            }
            sendMessageToActivity(context, "Refresh");
            responseData = "OK";
            responseCode = 201;
        } else if ("GET".equals(httpMethod) && path.equals("/ekasa/v1/receipts/open")) {
            // get all Open Receipts
            try {
                List list = new ArrayList();
                EetDb eetDb = new EetDb();
                // Type 1 selects open receipts; each one then gets its items (type 0, by parent
                // id) before the list is serialised.
                eetDb.getReceiptsByType(context, list, 1);

                for (Object obj : list) {
                    Receipt receipt = (Receipt) obj;
                    receipt.setItems(eetDb.getItemsByTypeAndParentId(context, 0, receipt.getId()));
                }
                responseData = DataHelper.getReceiptsAsJsonString(list);
                responseCode = 200;
            } catch (Exception ex) {
                // On failure the body is still a valid empty JSON array, with the message in the
                // status text and code 500.
                responseData = "[]";
                responseText = "Error: " + ex.getMessage();
                responseCode = 500;
            }
        } else if ("GET".equals(httpMethod) && path.startsWith("/ekasa/v1/receipts/open/name=")) {
            // get Open Receipt by name
            String name = Uri.decode(path.substring("/ekasa/v1/receipts/open/name=".length()));
            EetDb eetDb = new EetDb();
            Receipt receipt = eetDb.getOpenReceiptByName(context, name);
            responseData = receipt == null ? "" : receipt.getReceiptAsJsonString();
            responseCode = 200;
        } else if ("PUT".equals(httpMethod)) {
            Receipt receipt = new Receipt(body);
            // create/update the receipt
            EetDb db = new EetDb();
            // An existing open receipt with the same name is deleted with its items before the new
            // one is processed as an order and inserted.
            Receipt oldReceipt = db.getOpenReceiptByName(context, receipt.getName());
            if (oldReceipt != null) {
                db.deleteReceipt(context, oldReceipt.getId());
                db.deleteReceiptItemsByParentId(context, oldReceipt.getId());
            }

            // spracovanie objednávky z účtenky
            Order.processOrderByReceipt(context, receipt);

            db.insertReceipt(context, receipt);
            sendMessageToActivity(context, "Refresh");
            responseData = "OK";
            responseCode = 201;
        }
    }

    private void processTables(Context context, String httpMethod, final String body) {
        if ("GET".equals(httpMethod)) {
            // Only GET answers, returning the configured tables map as the body.
            responseData = Configuration.getTablesMap(context);
            responseCode = 200;
        }
    }

    private void processWares(Context context, String httpMethod, final String body) {
        if ("GET".equals(httpMethod)) {
            // Items of type 2 come first in the list, followed by those of type 1.
            List<Item> wares = new EetDb().getItemsByType(context, 2);
            wares.addAll(new EetDb().getItemsByType(context, 1));
            // For a non-taxable setup, VAT is zeroed on the loaded items before serialising;
            // nothing is written back here.
            if (!Configuration.isTaxable(context)) {
                for (Item item : wares) {
                    item.vat = 0;
                }
            }
            responseData = DataHelper.getItemsAsJsonString(wares);
            responseCode = 200;
        }
    }

    /**
     * Prints the request body as one text entry, the same way printReport sends its text.
     */
    private void printText(Context context, final String text) {
        List<Object> list = new ArrayList<>();
        list.add(text);
        EkasaUtils.printViaChdu(context, list);
    }

    /**
     * Sends a local broadcast with action "RestApi" and the message in the "Message" extra, for a
     * listener elsewhere in the app.
     */
    private void sendMessageToActivity(Context context, String msg) {
        Intent intent = new Intent("RestApi");
        intent.putExtra("Message", msg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
