/*
 * Reads the CHDU storage record by record and turns what it finds into XML files, a print text
 * file, printed reports, listener callbacks or a raw binary dump. Each public export method passes
 * a bit mask to processAllEntriesByType. That method reads each file's header, acts on the file
 * according to its record type and the mask, and then jumps past the file's continuation blocks.
 * The not-sent search first collects unresolved messages into a map and then either prints them or
 * passes them to the listener. processEntriesDescending walks the records from newest to oldest,
 * and getReceiptNumber uses it to find the latest main document.
 */
package sk.meldelor.ekasa;

import android.text.TextUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.chdu.ChduFileInfo;
import sk.meldelor.ekasa.chdu.Ebox;
import sk.meldelor.ekasa.datamessages.DataMessage;
import sk.meldelor.ekasa.datamessages.IdentityData;
import sk.meldelor.ekasa.datamessages.MessageCreator;
import sk.meldelor.ekasa.datamessages.MessageUtils;
import sk.meldelor.epson.EpsonUtils;
import sk.meldelor.utils.FileUtils;

public class ChduExportUtils {

    public static final String FNAME_PRN = "prn.txt";
    public static final String DIR_NOT_SENT = "Neodoslan\u00e9";
    public static final String DIR_SENT = "Odoslan\u00e9";
    /**
     * These flags are bits ORed into the type mask of processAllEntriesByType. EXPORT_ALL is 7,
     * which covers the not-sent archive, the sent/received archive and the print archive, but not
     * the not-sent search.
     */
    private static final int EXPORT_NOT_SENT = 1;
    private static final int EXPORT_SENT_AND_RECEIVED = 2;
    private static final int EXPORT_PRN = 4;
    private static final int PRINT_NOT_SENT = 8;
    private static final int EXPORT_ALL = EXPORT_NOT_SENT | EXPORT_SENT_AND_RECEIVED | EXPORT_PRN;
    private static final int FIND_NOT_SENT = 64;
    /**
     * This flag is compared with == rather than tested as a bit, so it only acts when passed
     * alone.
     */
    private static final int EXPORT_11 = 16;
    private static final int EXPORT_SEND = 32;

    public int exportNotSentAsXml(String outputDir, ExportListener listener) {
        return processAllEntriesByType(EXPORT_NOT_SENT, null, outputDir, listener);
    }

    public int exportSentAndReceivedAsXml(String outputDir, ExportListener listener) {
        return processAllEntriesByType(EXPORT_SENT_AND_RECEIVED, null, outputDir, listener);
    }

    public int exportPrnAsText(String outputDir, ExportListener listener) {
        return processAllEntriesByType(EXPORT_PRN, null, outputDir, listener);
    }

    public int printNotSent(String outputDir, Filter filter, ExportListener listener) {
        return processAllEntriesByType(PRINT_NOT_SENT, filter, outputDir, listener);
    }

    /**
     * The result is the number of unresolved not-sent messages handed to onMessage, not the number
     * of records read.
     */
    public int findNotSent(ExportListener listener) {
        return processAllEntriesByType(FIND_NOT_SENT, null, null, listener);
    }

    /**
     * Runs the same print as printNotSent with a filter that only sets the earliest date.
     */
    public int printNotSentAfter(long date, ExportListener listener) {
        return processAllEntriesByType(PRINT_NOT_SENT, new Filter(date, null, null, null, false), null, listener);
    }

    public int exportAll(String outputDir, ExportListener listener) {
        return processAllEntriesByType(EXPORT_ALL, null, outputDir, listener);
    }

    public int export11(String outputDir, ExportListener listener) {
        return processAllEntriesByType(EXPORT_11, null, outputDir, listener);
    }

    /**
     * Every sent or not-sent record goes to onMessage in ascending record order, so the listener
     * must be non-null.
     */
    public int synchronizeMessages(ExportListener listener) {
        return processAllEntriesByType(EXPORT_SEND, null, null, listener);
    }

    /**
     * Writes one 512-byte block per record: a 4-byte index followed by the device's reply to a
     * read command. It then pads with index-only blocks up to 30,000,000 and returns the final
     * index.
     */
    public int exportBin(OutputStream os, ExportListener listener) throws Exception {
        Chdu chdu = Chdu.getInstance();
        int count = chdu.getRecordsCount();
        if(count < 0) count = 0;
        int i = 0;
        ByteBuffer bb = ByteBuffer.allocate(512);
        for(;i<count;i++) {
            if(listener != null) {
                listener.onProgress(i, count);
            }
            // The index is sent little-endian in command bytes 4 to 7; for example, i=258 gives
            // bi=2, bi1=1 and zeros for the rest.
            byte bi = (byte)(i & 0xff);
            byte bi1 = (byte)((i & 0xff00) >> 8);
            byte bi2 = (byte)((i & 0xff0000) >> 16);
            byte bi3 = (byte)((i & 0xff000000) >> 24);
            byte[] bufIn = {0x52,0x44,0x78,0x78,bi,bi1,bi2,bi3};
            byte[] bufOut = chdu.comm(bufIn);
            // clear() resets position only, so the array is zeroed before each record; a reply
            // over 508 bytes overflows the buffer.
            bb.clear();
            Arrays.fill(bb.array(), (byte) 0);
            // ByteBuffer writes big-endian by default, so each block starts with the index in the
            // opposite byte order to the command.
            bb.putInt(i);
            if(bufOut != null) {
                bb.put(bufOut);
            }
            os.write(bb.array());
        }

        // When the device holds fewer records, this loop fills the rest, so the output reaches
        // 30,000,000 blocks of 512 bytes; when it holds more, nothing is added and count is
        // returned.
        while(i < 30_000_000) {
            if(listener != null) {
                listener.onProgress(i, 30_000_000);
            }

            bb.clear();
            Arrays.fill(bb.array(), (byte) 0);
            bb.putInt(i);
            os.write(bb.array());

            i++;
        }
        // The stream is closed here, so the caller must not write to it afterwards.
        os.close();

        return i;
    }

    /**
     * The record types used are 1 sent, 2 not sent, 3 response and 64 print. The returned count is
     * the number of files handled, except in the two search modes, where the map result replaces
     * it.
     */
    private int processAllEntriesByType(int type, Filter filter, String outputDir, ExportListener listener) {
        int count = 0;
        Chdu chdu = Chdu.getInstance();
        Map<String,DataMessage> notSentMessages = new HashMap<>();

        int size = chdu.getRecordsCount();
        for(int i=0;i<size;i++) {
            try {
                if(listener != null) {
                    listener.onProgress(i, size);
                }

                // The file is addressed by its starting record index written as a decimal string.
                ChduFileInfo info = chdu.readFileInfo(""+i);

                // archiv neodoslanych sprav
                if((type & EXPORT_NOT_SENT) != 0 && info.type == 2) {
                    byte[] buf = chdu.readFile(""+i);
                    // The bytes are decoded with the platform default charset before being parsed
                    // as XML.
                    saveDataMessage(outputDir, DIR_NOT_SENT, new String(buf));
                    count++;
                }

                // archiv fiskalnych dokladov
                if((type & EXPORT_SENT_AND_RECEIVED) != 0 && (info.type == 1 || info.type == 3)) {
                    byte[] buf = chdu.readFile(""+i);
                    saveDataMessage(outputDir, DIR_SENT, new String(buf));
                    count++;
                }

                // tlac
                if((type & EXPORT_PRN) != 0 && info.type == 64) {
                    // Every print record is appended, without its printer commands, to one shared
                    // prn.txt.
                    FileUtils.appendToTextFile(outputDir, FNAME_PRN, EpsonUtils.removeEpsonCommands(chdu.readFile(""+i)));
                    count++;
                }

                // hladanie neodoslanych
                if(((type & PRINT_NOT_SENT) != 0 || (type & FIND_NOT_SENT) != 0 ) && (info.type == 2 || info.type == 1)) {
                    String xml = new String(chdu.readFile("" + i));
                    checkNotSentMessage(new DataMessage(xml), info.type, notSentMessages);
                    count++;
                }

                // odoslanie sprav
                if((type & EXPORT_SEND) != 0 && (info.type == 2 || info.type == 1)) {
                    String xml = new String(chdu.readFile("" + i));

                    listener.onMessage(new DataMessage(xml));


                    count++;
                }

                // This mode handles every file type, saving it under its record index with an
                // extension chosen by its type.
                if(EXPORT_11 == type) {
                    if(info != null) {
                        byte[] buf = chdu.readFile("" + i);
                        saveFile(outputDir, String.valueOf(i), info.type, buf);

                        count++;
                    }
                }

                // preskocenie dalsich blokov toho isteho suboru
                if(info.blocks > 0) {
                    // The loop's own i++ then lands on the next file's first block; for example, a
                    // file at 10 with 3 blocks sets i to 12, and the next pass reads 13.
                    i += info.blocks - 1;
                }
            } catch(Exception e) {
                // A failure at one position skips it without counting it, and the walk continues
                // with the next index.
                System.out.println("Skipped position " + i);
            }
        }

        // The print mode takes precedence when both search flags are set.
        if((type & PRINT_NOT_SENT) != 0 || (type & FIND_NOT_SENT) != 0 ) {
            if((type & PRINT_NOT_SENT) != 0 ) {
                count = printNotSentMessagesByMap(notSentMessages, filter, outputDir, listener);
            } else {
                count = publishNotSentMessagesByMap(notSentMessages, listener);
            }
        }

        return count;
    }

    // returns the number of files passed to the listener
    public int processEntriesDescending(ExportListener listener) {

        // Walks from the newest record downward and hands each file header to onFile until that
        // method returns false.
        int count = 0;
        Chdu chdu = Chdu.getInstance();
        boolean proceed = true;


        int size = chdu.getRecordsCount();
        for(int i=size-1;i>=0 && proceed;i--) {
            try {
                if(listener != null) {
                    listener.onProgress(i, size);
                }

                ChduFileInfo info = chdu.readFileInfo("" + i);

                // With no listener, the walk covers every record and returns 0; an exception from
                // onFile is caught below and leaves proceed unchanged.
                if (listener != null) {
                    proceed = listener.onFile(info);
                    count ++;
                }

                if(info.blocks > 0) {
                    // The loop's i-- then moves just before the file's first block; for example,
                    // if the last record 99 belongs to a file at pos 97, the next index read is
                    // 96.
                    i = info.pos;
                }
            } catch(Exception e) {
                System.out.println("Skipped position " + i);
            }
        }

        return count;
    }

    /**
     * Records arrive in ascending order, so a later sent copy resolves an earlier not-sent one,
     * and a later not-sent copy replaces it. For example, the sequence 2, 2, 1 for the same key
     * leaves nothing in the map.
     */
    private void checkNotSentMessage(DataMessage message, int type, Map<String, DataMessage> map) {
        // The key is the creation date, followed by the receipt number when one is present.
        String key = message.getCreateDate();
        if(!TextUtils.isEmpty(message.getReceiptNumber())) {
            key += message.getReceiptNumber();
        }
        DataMessage notSent = map.get(key);
        if(notSent == null) {
            // A sent record with no pending not-sent entry is ignored.
            if(type == 2) {
                map.put(key, message);
            }
        } else {
            // mam nacitane neodoslane
            // teraz narazalm na 1 --> je to odoslane
            if(type == 1) {
                map.remove(key);
            // teraz narazim na neodoslane a mam uz jedno
            } else {
                map.remove(key);
                map.put(key, message);
            }
        }
    }

    /**
     * filter must be non-null here; printNotSent passes the caller's filter, and printNotSentAfter
     * passes a filter holding only its date.
     */
    private int printNotSentMessagesByMap(Map<String,DataMessage> map, Filter filter, String outputDir, ExportListener listener) {
        List<DataMessage> list = new ArrayList<>(map.values());
        for(int i=0;i<list.size();i++) {
            DataMessage message = list.get(i);
            long date = MessageUtils.getNormalizedDatetimeAsLong(message.getCreateDate());
            int number = 0;
            try {
                // A missing or non-numeric receipt number counts as 0 in the number filter.
                number = Integer.parseInt(message.getReceiptNumber());
            } catch(Exception e) {}

            // Each bound is inclusive, and a null bound means no limit; dates are compared as the
            // normalized long from MessageUtils.
            if((filter.dateFrom != null && date < filter.dateFrom) ||
                    (filter.dateTo != null && date > filter.dateTo) ||
                    (filter.numberFrom != null && number < filter.numberFrom) ||
                    (filter.numberTo != null) && number > filter.numberTo) {
                // The i-- makes the next pass re-read the element that shifted into the removed
                // slot.
                list.remove(i--);
            }
        }

        // Messages are sorted by creation date as text, with a null date treated as "" and placed
        // first.
        Collections.sort(list, (new Comparator<DataMessage>() {
            @Override
            public int compare(DataMessage o1, DataMessage o2) {
                String s1 = o1.getCreateDate() == null ? "" : o1.getCreateDate();
                String s2 = o2.getCreateDate() == null ? "" : o2.getCreateDate();
                return s1.compareTo(s2);
            }
        }));

        // The header goes out as its own onPrint call before any messages.
        listener.onPrint(createReportHeader(outputDir) + " \n");
        StringBuilder sb = new StringBuilder(1 << 10);
        for(DataMessage message : list) {
            String content = message.toReportString() + "\n \n";
            if(filter.isTextOnly) {
                content = content.replace("QR: ", "QR k\u00f3d: ");
            }

            sb.append(content);
            // Text is flushed in chunks once the builder passes 10240 characters; the last chunk
            // always carries the document count.
            if(sb.length() > 10240) {
                listener.onPrint(sb.toString());
                sb.setLength(0);
            }
        }
        sb.append("Dokladov: ").append(list.size()).append("\n \n \n \n");
        listener.onPrint(sb.toString());


        // The returned value is the number of messages left after filtering.
        return list.size();
    }

    /**
     * Messages go out in HashMap iteration order, which follows no date or number order.
     */
    private int publishNotSentMessagesByMap(Map<String,DataMessage> map, ExportListener listener) {
        Collection<DataMessage> collection = map.values();
        for(DataMessage message : collection) {
            listener.onMessage(message);
        }

        return map.size();
    }

    private String createReportHeader(String outputDir) {
        String swid = null;
        String dic = null;
        try {
            swid = MessageCreator.createSwid();
        } catch(Exception e) {}

        try {
            // The CHDU file named by the outputDir argument is read as identity data to get the
            // cash register code.
            byte[] buf = Chdu.getInstance().readFile(outputDir);
            IdentityData idData = new IdentityData(new String(buf));
            dic = idData.getCashRegisterCode();
        } catch(Exception e) {}

        // A value that failed to load appears as "null" in the header.
        return "NEODOSLAN\u00c9 D\u00c1TOV\u00c9 SPR\u00c1VY\n" + dic + "\n" + swid + "\n" + MessageUtils.getDatetimeAsString() + "\n";
    }

    /**
     * The file is named from the issue date in yyyyMMddHHmmss form plus "_" and the receipt
     * number. A date that does not match the pattern throws, and the caller skips that record.
     */
    private void saveDataMessage(String rootDir, String subdir, String xml) throws Exception {
        DataMessage message = new DataMessage(xml);
        String datetime = message.getIssueDate();
        Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(datetime);
        String fileName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(date) + "_" + message.getReceiptNumber() + ".xml";

        // The file is appended to, so two records with the same date and number end up in one
        // file.
        FileUtils.appendToTextFile(rootDir + "/" + subdir, fileName, xml);
    }

    /**
     * For example, record 17 of type 2 is saved as "17.not_sent.xml"; unknown types get
     * ".unspecified".
     */
    private void saveFile(String rootDir, String name, int type, byte[] body) {
        switch(type) {
            case 1: name += ".sent.xml"; break;
            case 2: name += ".not_sent.xml"; break;
            case 3: name += ".received.xml"; break;
            case 4: name += ".auth.xml"; break;
            case 5: name += ".identity.xml"; break;
            case 32: name += ".p12"; break;
            case 64: name += ".prn"; break;
            default: name += ".unspecified";
        }

        FileUtils.saveToFile(rootDir + "/" + name, body);
    }

    /**
     * Takes the newest main document (sending count "1") and returns its number plus one when that
     * document falls in the current month, or "1" otherwise.
     * MessageUtils.isCurrentMonth is true for a time before the current month.
     */
    public String getReceiptNumber() { // hladam posledny hlavny XML doklad a jeho cislo

        String[] number = new String[1];
        long[] datetime = new long[1];

        // A separate instance is used; the walk shares no state with this object.
        ChduExportUtils instance = new ChduExportUtils();
        int count = instance.processEntriesDescending(new ExportListener() {
            @Override
            public void onProgress(int i, int count) {

            }

            @Override
            public boolean onFile(ChduFileInfo info) throws Exception {

                if (info.type == 1 || info.type == 2) {
                    // The cast requires the CHDU instance to be an Ebox, whose readFile accepts
                    // the header.
                    String xml = new String(((Ebox)Chdu.getInstance()).readFile(info));
                    DataMessage dm = new DataMessage(xml);
                    if("1".equals(dm.getSendingCount())) { // hlavny doklad
                        number[0] = dm.getReceiptNumber();
                        datetime[0] = MessageUtils.getNormalizedDatetimeAsLong(dm.getCreateDate());
                    }
                }
                // Returning true keeps the walk going until a main document has set both the
                // number and the date.
                return number[0] == null || datetime[0] == 0;
            }

            @Override
            public void onMessage(DataMessage message) {

            }

            @Override
            public void onPrint(String text) {

            }
        });
        // isCurrentMonth is true before the current month; if no main document was found, the date
        // stays 0 and numbering starts at 1.
        String num = MessageUtils.isCurrentMonth(datetime[0]) ? "1" : "" + (Integer.parseInt(number[0]) + 1);
        // This only prints the summary to standard output; num is the result.
        System.out.println("Preh\u013eadalo sa " + count + " s\u00faborov.\n\n" +
                "\u010c\u00edslo posledn\u00e9ho dokladu: " + (number[0] == null ? "?" :number[0]) + "\nD\u00e1tum: " + (datetime[0] > 0 ? MessageUtils.getDatetimeAsString(datetime[0]) : "?") + "\n" +
                "\u010c\u00edslo nov\u00e9ho dokladu: " + num);

        return num;
    }

    /**
     * Limits applied by printNotSentMessagesByMap; isTextOnly only changes the QR label in the
     * printed text.
     */
    public static class Filter {
        Long dateFrom;
        Long dateTo;
        Integer numberFrom;
        Integer numberTo;
        boolean isTextOnly;

        /**
         * Pass null for any bound that should not limit the result.
         */
        public Filter(Long dateFrom, Long dateTo, Integer numberFrom, Integer numberTo, boolean isTextOnly) {
            this.dateFrom = dateFrom;
            this.dateTo = dateTo;
            this.numberFrom = numberFrom;
            this.numberTo = numberTo;
            this.isTextOnly = isTextOnly;
        }
    }

    /**
     * Callbacks used by the walks; only some are called in each mode, as the export methods above
     * show.
     */
    public interface ExportListener {
        void onProgress(int i, int count);
        /**
         * Return false to stop processEntriesDescending; an exception thrown here skips that file.
         */
        boolean onFile(ChduFileInfo info) throws Exception;
        void onMessage(DataMessage message);
        void onPrint(String text);
    }
}
