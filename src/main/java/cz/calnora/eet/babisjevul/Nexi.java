/*
 * Runs a card payment against a terminal over TCP and decodes the terminal's final status into a
 * PaymentStatus. processPayment starts a worker thread that calls payment. payment encodes amount
 * and currency as BCD, sends the request, then reads replies until a completion or abort message
 * or a long silence; processResponse acknowledges each reply with CONFIRMATION. A status
 * information message is parsed field by field by processStatusInformation and processTLV into the
 * shared status field. The listener receives that status together with any IOException or
 * RuntimeException, and a second payment on the same instance replaces both client and status.
 */
package cz.calnora.eet.babisjevul;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

public class Nexi {
    /**
     * Called once per payment on the worker thread. It receives the parsed status, which is null
     * if no status information arrived, and the exception that ended the run, or null.
     */
    public interface OnPaymentDoneListener {
        void onDone(PaymentStatus paymentStatus, Exception e);
    }

    /**
     * Fields stay at Java defaults unless the matching field type appears. resultCode starts at
     * -1, so a missing result can be told apart from 0, which maps to approved.
     */
    public static class PaymentStatus {
        int resultCode = -1;
        String resultMessage;
        String currency;
        long amountMinorUnits;
        String cardNumber;
        long transactionTime, transactionDate, expiryDate;
        int authentication;
        int receiptNumber;
        int currencyCode;
        String cardName, cardTypeName;
        int cardTypeHw;
        String applicationName;
        String applicationId;
        int resultCodeAS;
        String tid;
        int cardType;
    }

    /**
     * Message codes, compared with the first two bytes of each reply read as a big-endian number.
     */
    static final int PRINT_TEXT_LINE = 1745, INTERMEDIATE_STATUS_INFORMATION = 1279, STATUS_INFORMATION = 1039, PRINT_TEXT_BLOCK = 1747, COMPLETION = 1551, ABORT = 1566;
    static final byte[] CONFIRMATION = {-128, 0x00, 0x00};
    /**
     * Sample status information bytes, parsed by test.
     */
    static byte[] TEST_RESPONSE = {4, 15, 89, 39, 0, 4, 0, 0, 0, 0, 48, 0, 12, 8, 23, 87, 13, 3, 40, 14, -18, -18, 34, -16, -8, -18, -18, -18, -18, -18, -18, 8, 66, 73, 9, 120, -96, 1, 41, 0, 0, 0, 1, -121, 0, 3, -118, 6, -117, -15, -16, 77, 65, 83, 84, 69, 82, 67, 65, 82, 68, 6, 29, 31, 18, 1, 2, 31, 16, 1, 1, 67, 7, -96, 0, 0, 00, 04, 16, 16, 68, 10, 77, 65, 83, 84, 69, 82, 67, 65, 82, 68};
    String host;
    int port;
    PaymentStatus status;
    /**
     * Created anew by each payment call; processResponse sends through it, so it must be connected
     * first.
     */
    TcpClient client;
    public final static int DEFAULT_PORT = 20007;
    static final int MAX_SILENT_READS = 90; // 3 minutes of 2 s reads

    /**
     * Takes the host and port from a host:port string. A missing or non-numeric port falls back to
     * DEFAULT_PORT, so both "host" and "host:x" use 20007.
     */
    public void setHostAndPort(String hostAndPort) {
        String[] split = hostAndPort.split(":");
        host = split[0];
        try {
            port = Integer.parseInt(split[1]);
        } catch (Exception e) {
            port = DEFAULT_PORT;
        }
    }

    /**
     * Returns at once. The listener is called from the new thread after success and also after an
     * IOException or a RuntimeException, such as an unsupported currency or an unknown field type.
     */
    public void processPayment(long amount, String currency, OnPaymentDoneListener onPaymentDoneListener) {
        Thread thread = new Thread(() -> {
            Exception exception = null;
            try {
                payment(amount, currency);
            } catch (IOException | RuntimeException e) {
                exception = e;
            }

            onPaymentDoneListener.onDone(status, exception);
        });

        thread.start();
    }

    /**
     * Blocks until the terminal ends the exchange, and the 2000 passed to connect and receive is
     * the wait per attempt. The first reply must have at least three bytes but is not decoded.
     */
    public void payment(long amount, String currency) throws IOException {
        // připrav data a připoj se
        status = null;
        byte[] data = createPaymentData(amount, currency);
        client = new TcpClient(host, port);
        if (!client.connect(2000)) throw new IOException("Cannot connect to " + host + ":" + port);

        // vygeneruj požadavek na úhradu
        client.send(data);
        data = client.receive(1024, 2000);
        if (data == null || data.length < 3) {
            client.disconnect();
            throw new IOException("No response or invalid response");
        }

        // dokud nedostaneš completion nebo abort, tak čti data
        // a read times out after 2 s while the customer is still at the terminal, so only a long
        // silence ends the wait
        boolean readMore = true;
        int silentReads = 0;
        while (readMore) {
            data = client.receive(1024, 2000);
            // Only empty reads count toward the silence limit, and any real message resets the
            // count. The whole wait can therefore last far longer than MAX_SILENT_READS reads.
            if (data == null || data.length == 0) {
                if (++silentReads > MAX_SILENT_READS) {
                    client.disconnect();
                    throw new IOException("No response");
                }
                continue;
            }
            silentReads = 0;
            // processResponse returns false only for completion or abort, which ends the loop.
            readMore = processResponse(data);
        }

        // odpoj se
        client.disconnect();
    }

    /**
     * The request is two command bytes, a byte 10, field type 4 with the amount as six BCD bytes,
     * then field type 73 with the two-byte currency code. Types 4 and 73 are the same ones
     * processStatusInformation decodes; for example, amount 12345 is written as 00 00 00 01 23 45.
     */
    byte[] createPaymentData(long amount, String currency) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // vygeneruj požadavek na úhradu
        baos.write(new byte[]{06, 01});
        baos.write(10);
        baos.write(4);
        baos.write(longToBcd(amount, 6));
        baos.write(73);
        baos.write(currencyToCode(currency));

        return baos.toByteArray();
    }

    /**
     * Messages shorter than three bytes are ignored without acknowledgement. Every other message,
     * unknown ones included, is acknowledged before it is dispatched, and the third byte is
     * printed as its length.
     */
    boolean processResponse(byte[] r) {
        if (r == null || r.length < 3) return true;

        client.send(CONFIRMATION);

        int command = (r[0] & 0xFF) << 8 | (r[1] & 0xFF);
        switch (command) {
            case PRINT_TEXT_LINE:
                System.out.println("Received print text line");
                return true;
            case PRINT_TEXT_BLOCK:
                System.out.println("Received print text block");
                return true;
            case INTERMEDIATE_STATUS_INFORMATION:
                System.out.println("Received intermediate status information");
                return true;
            case COMPLETION:
                System.out.println("Received completion message");
                return false;
            case ABORT:
                System.out.println("Received abort message");
                return false;
            case STATUS_INFORMATION:
                // Status information does not end the exchange; reading continues until completion
                // or abort.
                System.out.println("Received final status information");
                processStatusInformation(r);
                return true;
            default:
                System.out.println("Received unknown message: " + String.format(Locale.US, "%04X len=%d", command, r[2]));
                return true;
        }
    }

    // Parses the BMP fields of a final status information message into a new PaymentStatus.
    private void processStatusInformation(byte[] r) {
        // The third byte bounds offset, which starts after the three header bytes. status is
        // replaced rather than merged, so fields from an earlier message are lost.
        int length = r[2] & 0x000000FF;
        int offset = 3;
        int bmpLength;
        status = new PaymentStatus();
        while (offset < length) {
            int btype = r[offset++] & 0x000000FF;
            long tmp;
            // Each field is a type byte followed by a payload of fixed size per type or with a
            // length prefix. An unknown type throws IllegalArgumentException and leaves status
            // partly filled, and processPayment passes that exception to the listener.
            switch (btype) {
                case 0x04:
                    status.amountMinorUnits = bcdToLong(r, offset, 6);
                    offset += 6;
                    break;
                case 12: // 12 Time
                    status.transactionTime = bcdToLong(r, offset, 3);
                    offset += 3;
                    break;
                case 13: // 13 Date
                    status.transactionDate = bcdToLong(r, offset, 2);
                    offset += 2;
                    break;
                case 14: // 14 Date of expiry
                    status.expiryDate = bcdToLong(r, offset, 2);
                    offset += 2;
                    break;
                case 0x27:
                    status.resultCode = r[offset] & 0x000000FF;
                    offset++;
                    status.resultMessage = resultCodeToMessage(status.resultCode);
                    break;
                case 0x22://34:
                    // The payload is ten bytes: two are skipped, then eight BCD bytes give 16
                    // characters.
                    status.cardNumber = bcdToCardNumber(r, offset + 2, 8);
                    offset += 10;
                    break;
                case 0x29://41:
                    tmp = bcdToLong(r, offset, 4);
                    offset += 4;
                    // The terminal id is kept as eight zero-padded digits; for example, 1234
                    // becomes 00001234.
                    status.tid = String.format(Locale.US, "%08d", tmp);
                    break;
                case 0x06:
                    // One length byte precedes a TLV block that processTLV decodes; offset then
                    // jumps past the whole block.
                    bmpLength = r[offset++] & 0x000000FF;
                    processTLV(r, offset, bmpLength);
                    offset += bmpLength;
                    break;
                case 0x87: // 135
                    status.receiptNumber = (int) bcdToLong(r, offset, 2);
                    offset++;
                    offset++;
                    break;
                case 0xA0://160
                    status.resultCodeAS = (int) bcdToLong(r, offset, 1);
                    offset++;
                    break;
                case 0x8A://138
                    status.cardType = (int) bcdToLong(r, offset, 1);
                    offset++;
                    status.cardTypeName = cardTypeToString(status.cardType);
                    break;
                case 0x49://73
                    status.currencyCode = (int) bcdToLong(r, offset, 2);
                    offset++;
                    offset++;
                    status.currency = codeToCurrency(status.currencyCode);
                    break;
                case 0x8B://139
                    // A two-byte length whose low nibbles are tens and units, as decoded by
                    // getLengthXX.
                    bmpLength = getLengthXX(r, offset);
                    offset += 2;
                    status.cardName = getString(r, offset, bmpLength);
                    offset += bmpLength;
                    break;
                default:
                    throw new IllegalArgumentException(String.format(Locale.US, "Unknown BMP type %02X in status information.", btype));
            }
        }
    }

    /**
     * tlvLength is reused for inner lengths only after to is fixed, so the loop bound stays that
     * of the whole block. Tag 1F is followed by a second tag byte and a length; for 1F10 and 1F12
     * only the first value byte is stored and the rest are skipped. Tags 43 and 44 carry a
     * one-byte length and become a hex id and text.
     */
    void processTLV(byte[] r, int offset, int tlvLength) {
        int from = offset;
        int to = from + tlvLength;
        while (offset < to) {
            int s;
            int tag = r[offset++] & 0x000000FF;
            switch (tag) {
                case 0x1F://31:
                    tag = r[offset++] & 0x000000FF;
                    tlvLength = r[offset++] & 0x000000FF;
                    switch (tag) {
                        case 0x10://16:
                            status.authentication = r[offset] & 0x000000FF;
                            break;
                        case 0x12://18:
                            status.cardTypeHw = r[offset] & 0x000000FF;
                            break;
                        default:
                            throw new IllegalArgumentException(String.format(Locale.US, "Unknown tag 1F%02X in status information.", tag));
                    }
                    offset += tlvLength;
                    break;
                case 0x43://67:
                    s = r[offset++] & 0x000000FF;
                    status.applicationId = getId(r, offset, s);
                    offset += s;
                    break;
                case 0x44://68:
                    s = r[offset++] & 0x000000FF;
                    status.applicationName = getString(r, offset, s);
                    offset += s;
                    break;
                default:
                    throw new IllegalArgumentException(String.format(Locale.US, "Unknown tag %02X in status information.", tag));
            }
        }
    }

    /**
     * Writes n as packed BCD, two digits per byte with the lower digit in the low nibble, filling
     * from the last byte. For n=12345 and len=6, i=5 takes 5 and 4 giving 0x45, i=4 gives 0x23,
     * i=3 gives 0x01, and the rest are 0x00. Digits beyond 2*len are dropped.
     */
    static byte[] longToBcd(long n, int len) {
        byte[] bcd = new byte[len];

        for (int i = len - 1; i >= 0; i--) {
            int b1 = (int) (n % 10);
            n /= 10;

            int b2 = (int) (n % 10);
            n /= 10;

            b1 = (b2 << 4) | b1;
            bcd[i] = (byte) b1;
        }

        return bcd;
    }

    /**
     * Reads length packed BCD bytes, high nibble first, and counts nibbles 14 and 15 as 9. For
     * bytes 0x09 0x78, the result is 9 after the first byte and (9*10+7)*10+8 = 978 after the
     * second.
     */
    static long bcdToLong(byte[] r, int offset, int length) {
        long result = 0;

        for (int i = 0; i < length; i++) {
            int n = r[offset + i];
            int n1 = n & 0x0F;
            int n2 = (n & 0x000000FF) >> 4;
            n2 &= 0x0F;

            if (n1 >= 14) n1 = 9;
            if (n2 >= 14) n2 = 9;

            result = (result * 10 + n2) * 10 + n1;
        }

        return result;
    }

    /**
     * Works like bcdToLong but keeps the digits as text and shows nibbles 14 and 15 as an
     * asterisk, so length bytes give 2*length characters.
     */
    static String bcdToCardNumber(byte[] r, int offset, int length) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < length; i++) {
            int n = r[offset + i];
            int n1 = n & 0x0F;
            int n2 = (n & 0x000000FF) >> 4;
            n2 &= 0x0F;

            sb.append(n2 >= 14 ? "*" : n2);
            sb.append(n1 >= 14 ? "*" : n1);
        }

        return sb.toString();
    }

    /**
     * Returns the ISO 4217 numeric code as two BCD bytes. For example, 9 and 120 are 0x09 and
     * 0x78, which bcdToLong reads as 978, matching codeToCurrency.
     */
    static byte[] currencyToCode(String code) {
        switch (code) {
            case "EUR":
                return new byte[]{9, 120};
            case "USD":
                return new byte[]{8, 64};
            case "CZK":
                return new byte[]{2, 3};
            default:
                throw new IllegalArgumentException("Unsupported currency: " + code);
        }
    }

    /**
     * Unknown codes give "???" instead of throwing, unlike currencyToCode.
     */
    static String codeToCurrency(int code) {
        switch (code) {
            case 978:
                return "EUR";
            case 840:
                return "USD";
            case 203:
                return "CZK";
            default:
                return "???";
        }
    }


    /**
     * Uses only the low nibble of each byte; for example, 0xF1 0xF0 gives 1*10 + 0 = 10.
     */
    static int getLengthXX(byte[] r, int offset) {
        return ((r[offset] & 0x0F) * 10) + (r[offset + 1] & 0x0F);
    }

    /**
     * Maps each byte to a char and drops only zero bytes. Negative bytes become chars above the
     * Latin-1 range instead of being skipped.
     */
    static String getString(byte[] r, int offset, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            char ch = (char) r[offset + i];
            if (ch > 0) sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Writes two uppercase hex digits per byte, negative bytes included; for example, 0xA0 0x00
     * gives A000.
     */
    static String getId(byte[] r, int offset, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02X", r[offset + i]));
        }
        return sb.toString();
    }

    /**
     * Unknown codes return a description with the hex value instead of throwing.
     */
    static String cardTypeToString(int code) {
        switch (code) {
            case 0x08:
                return "Amex";
            case 0x09:
                return "ELV";
            case 0x0A:
                return "Visa";
            case 0x0c:
                return "Diners";
            case 0x0d:
                return "V PAY";
            case 0x0e:
                return "JCB";
            case 0x06:
                return "MasterCard";
            case 0xc6:
                return "CUP";
            case 0x2e:
                return "Maestro";
            case 0xec:
                return "EGEP";
            case 0xfc:
                return "IQ-Card";
            case 0xed:
                return "COOP";
            case 0x6f:
                return "Instant Payment";
            default:
                return String.format("Unknown card type %02X", code);
        }
    }

    /**
     * Maps the terminal's result byte to English text; unknown values produce a hex description.
     */
    static String resultCodeToMessage(int resultCode) {
        String msg;
        switch (resultCode) {
            case 0x00:
                msg = "Approved / no error";
                break;
            case 0x01:
                msg = "Declined – referral";
                break;
            case 0x02:
                msg = "Unspecified error";
                break;
            case 0x04:
                msg = "Declined – capture";
                break;
            case 0x05:
                msg = "Decline";
                break;
            case 0x6C:
                msg = "Canceled";
                break;
            case 0x78:
                msg = "Card expired";
                break;
            case 0x7D:
                msg = "Communication error";
                break;
            case 0x9A:
                msg = "Protocol error";
                break;
            case 0xB7:
                msg = "Wrong amount (amount is under or over terminal limits)";
                break;
            case 0xC5:
                msg = "Payment method not supported";
                break;
            case 0xFA:
                msg = "Error transmitting offline transactions";
                break;
            case 0xB4:
                msg = "Transaction reversed";
                break;
            case 0xB5:
                msg = "Reversal not possible";
                break;
            default:
                msg = "Unknown result code " + String.format("%02X", resultCode);
        }
        return msg;
    }

    /**
     * Parses TEST_RESPONSE into status without any connection, so the client field is never used.
     */
    void test() {
        processStatusInformation(TEST_RESPONSE);
    }
}
