/*
 * Turns receipt text plus optional header and footer bitmaps into one printer command byte array,
 * then routes it to the printer that the configuration selects. createEpsonData builds the stream
 * in a fixed order: init, centred header, text with inline style markers, centred footer, feed,
 * drawer and cut. It collects the parts in the private ByteBuffer, which skips null parts, so
 * optional pieces can be added without checks. print builds that stream once and hands it to
 * sendToConfiguredEpsonPrinters. For built-in hardware types that are not driven by raw bytes,
 * print instead passes the plain text and bitmaps to a device-specific class. The value from
 * Configuration.getHardware chooses the bitmap encoder, the text routine, the drawer bytes and the
 * built-in device.
 */
package cz.calnora;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import cz.calnora.eet.babisjevul.Configuration;
import cz.calnora.eet.babisjevul.ReceiptHelper;
import cz.calnora.printer.PrintPicture;
import cz.calnora.printer.PrinterCommand;

import java.util.ArrayList;
import java.util.List;

public class EpsonPrinter {

    /**
     * Vytvoreni pole dat pro tisk pres Epson emulator pro tiskarny
     *
     * @param context
     * @param epsonType   Subtyp epson tiskarny
     * @param receiptData Text tisteneho dokladu
     * @param lineLength  Delka cary (pocet znaku)
     * @param fontSmall   Pouzit merkejsi font
     * @param fontBold    Pouzit tucny font
     * @param diacritics  Tisknout bez diakritiky (GBK)?
     * @param openDrawer  Otevrit banku?
     * @param cutReceipt  Vysunout papir?
     * @param headerImage Obrazek hlavicky
     * @param footerImage Obrazek paticky
     * @return pole dat (byte[]) pro tistarny
     */
    public byte[] createEpsonData(Context context, int epsonType, String receiptData, int lineLength, boolean fontSmall, boolean fontBold,
                                  boolean diacritics, boolean openDrawer, boolean cutReceipt,
                                  Bitmap headerImage, Bitmap footerImage) {
        // Each part starts as null and stays null when its option is off. ByteBuffer.add ignores
        // nulls, so the assembly below needs no per-part checks.
        byte[] initData = PrinterCommand.POS_Set_PrtInit(), alignData = null, headerData = null, footerData = null,
                feedData = null, lineSpacingData = null, drawerData = null, cutData = null;
        String textReceiptData = null;

        // Feed lines come from ReceiptHelper.getFeeds plus two extra line breaks. They use the
        // same diacritics choice as the body, but always at normal size and never bold.
        feedData = createFeedData(ReceiptHelper.getFeeds(context) + "\n\n", diacritics);
        textReceiptData = Utils.trimRight(receiptData) + "\n";

        //Header & Footer
        if (headerImage != null || footerImage != null) {
            // Centering is set only when at least one image is present; with no images alignData
            // stays null and is skipped. Init is sent again after the header, which is why
            // alignData is added a second time before the footer.
            alignData = new byte[]{0x1B, 0x61, 0x01}; //Vycentrovani
            if (headerImage != null) {
                // Hardware types 1, 2 and 4 get the raster from PRN_PrintDotBitmap, and every
                // other type uses PrintPicture. If PRN_PrintDotBitmap fails it returns null, and
                // the image is then left out of the stream.
                headerData = epsonType == 1 || epsonType == 2 || epsonType == 4 ?
                        PRN_PrintDotBitmap(headerImage, 0) :
                        PrintPicture.POS_PrintNormalizedBMP(headerImage, 0);
            }
            if (footerImage != null) {
                footerData = epsonType == 1 || epsonType == 2 || epsonType == 4 ?
                        PRN_PrintDotBitmap(footerImage, 0) :
                        PrintPicture.POS_PrintNormalizedBMP(footerImage, 0);
                // One extra line break separates the text from the footer image; it is added only
                // when a footer exists.
                textReceiptData += "\n";
            }
        }

        //Zmena radkovani
        lineSpacingData = PrinterCommand.POS_Set_LineSpace(fontSmall ?
                Configuration.getLineHeightNarrow(context) : Configuration.getLineHeightNormal(context));

        //Vysunuti banky
        if (openDrawer) drawerData = createDataDrawer();

        //Vysunuti baleneho papiru
        if (cutReceipt) cutData = new byte[]{0x0A, 0x0A, 0x1D, 0x56, 0x01};

        //Pokud je v textu {, }, je nutne jej tisknout po castech
        ByteBuffer byteBuffer = new ByteBuffer();
        byteBuffer.add(initData);
        byteBuffer.add(alignData);
        byteBuffer.add(headerData);
        byteBuffer.add(initData);
        byteBuffer.add(lineSpacingData);
        // Style markers are three characters: a '{', a flag letter and one more character, e.g.
        // "{w}". Text between markers is sent as one chunk in the style that was in force while it
        // was collected. A '}' that does not follow a '{' is printed as ordinary text.
        if (textReceiptData.contains("{") || textReceiptData.contains("}")) {
            int txtWidth = 0;
            int txtHeight = 0;
            boolean center = false;
            StringBuilder text = new StringBuilder(256);
            for (int i = 0; i < textReceiptData.length(); i++) {
                char ch = textReceiptData.charAt(i);
                if (ch == '{') {
                    // Flushing before reading the flag keeps the collected text in the previous
                    // style; the new style applies only to what follows the marker.
                    if (text.length() > 0) { //Nejprve vytisknu,co je v bufferu
                        StringBuffer sb = new StringBuffer();
                        // The centering width shrinks with double width: lineLength 32 in wide or
                        // large style gives 32 / (1 + 1) = 16 columns.
                        if (center) appendCentered(sb, text.toString(), lineLength / (txtWidth + 1));
                        else sb.append(text);
                        byteBuffer.add(createTextData(epsonType, sb.toString(), diacritics, txtWidth, txtHeight, fontSmall, fontBold));
                    }
                    text.setLength(0);

                    //A pak jiz jen nastavim priznaky
                    char flag = textReceiptData.charAt(i + 1);
                    i += 2;
                    // An unknown flag changes nothing but still consumes three characters. Once a
                    // 'c' marker is seen, centering stays on to the end, because no flag turns it
                    // off; 's' resets only the size.
                    switch (flag) {
                        case 's': //style small
                            txtWidth = 0;
                            txtHeight = 0;
                            break;
                        case 'l': //style large
                            txtWidth = 1;
                            txtHeight = 1;
                            break;
                        case 'w': //style wide
                            txtWidth = 1;
                            txtHeight = 0;
                            break;
                        case 'h': //style high
                            txtWidth = 0;
                            txtHeight = 1;
                            break;
                        case 'c': //style center
                            center = true;
                            break;
                    }
                } else { //ok jen pridam do bufferu
                    text.append(ch);
                }
            }
            // Flushes whatever follows the last marker, in the last style set.
            StringBuffer sb = new StringBuffer();
            if (center) appendCentered(sb, text.toString(), lineLength / (txtWidth + 1));
            else sb.append(text);
            byteBuffer.add(createTextData(epsonType, sb.toString(), diacritics, txtWidth, txtHeight, fontSmall, fontBold));
        } else {
            // Without markers, the whole receipt goes out as one chunk at normal width and height.
            byteBuffer.add(createTextData(epsonType, textReceiptData, diacritics, 0, 0, fontSmall, fontBold));
        }

        byteBuffer.add(alignData); //pro footer je potreba opet zarovnat
        byteBuffer.add(footerData);
        // Init, line spacing and feed follow the footer, so the feed lines use the configured
        // spacing. The drawer and cut commands come after the feed, and one more init ends the
        // stream.
        byteBuffer.add(initData);
        byteBuffer.add(lineSpacingData);
        byteBuffer.add(feedData);
        byteBuffer.add(drawerData);
        byteBuffer.add(cutData);
        byteBuffer.add(initData);

        return byteBuffer.getBytes();
    }

    /**
     * Tisk pomocí EPSON emulace
     *
     * @param context
     * @param receiptData Text tisteneho dokladu
     * @param fontSmall   Pouzit merkejsi font
     * @param fontBold    Pouzit tucny font
     * @param diacritics  Tisknout bez diakritiky (GBK)?
     * @param openDrawer  Otevrit banku?
     * @param cutReceipt  Vysunout papir?
     * @param headerImage Obrazek hlavicky
     * @param footerImage Obrazek paticky
     */
    public void print(Context context, String receiptData, boolean fontSmall, boolean fontBold,
                      boolean diacritics, boolean openDrawer, boolean cutReceipt,
                      Bitmap headerImage, Bitmap footerImage) {
        //Priprava dat k tisku
        int epsonType = Configuration.getHardware();
        // The text is trimmed and newline-terminated here too, because the device classes below
        // receive textReceiptData directly instead of the byte stream.
        String textReceiptData = Utils.trimRight(receiptData) + "\n";
        int lineLength = Configuration.getLineLength(context);
        // The byte stream is built even for hardware types that print from text. It is sent to the
        // configured printers first, and built-in types 7 and 9 reuse it below.
        byte[] epsonData = createEpsonData(context, epsonType, textReceiptData, lineLength, fontSmall, fontBold, diacritics, openDrawer, cutReceipt, headerImage, footerImage);
        //Tisk na nastavene tiskarny
        sendToConfiguredEpsonPrinters(context, epsonData);

        //Pokud je nastavena integrovana tiskarna a je pozadovan tisk
        if (Configuration.isInnerPrinter(context)) {
            // The hardware types in this switch (6 to 9 and 12 to 18) do not overlap those that
            // sendToConfiguredEpsonPrinters handles for the built-in printer (1 to 5, 10, 103).
            // Each of these built-in types is therefore printed by one path only.
            if (Configuration.getReceiptsPrinter(context) == 1) {
                switch (epsonType) {
                    case 6:
                        new P2000Printer(context, lineLength, textReceiptData, headerImage, footerImage);
                        break;
                    case 7:
                        new ZkcOldmodelsPrinter(context, epsonData, lineLength, textReceiptData, headerImage, footerImage);
                        break;
                    case 8:
                        new Zkc5501Printer(context, lineLength, textReceiptData, headerImage, footerImage);
                        break;
                    case 9:
                        new DeviceZonerich().printData(context, epsonData);
                        break;
                    case 12:
                        // Object-list devices get header, text and footer in order. Cases 13 to 18
                        // append trailing blank-line strings whose count and form differ per
                        // device; case 12 appends none.
                        List<Object> printObjectsTc = createPrintObjects(headerImage, textReceiptData, footerImage);
                        DeviceTc.getInstance().printObjects(context, Configuration.getLineLength(context), printObjectsTc);
                        break;
                    case 13:
                        List<Object> printObjectsAcl = createPrintObjects(headerImage, textReceiptData, footerImage);
                        printObjectsAcl.add("\n\n\n\n");
                        DeviceAclass.getInstance().print(context, lineLength, printObjectsAcl);
                        break;
                    case 14:
                        List<Object> printObjectsTia = createPrintObjects(headerImage, textReceiptData, footerImage);
                        printObjectsTia.add("\n \n \n");
                        DeviceTianyu.getInstance().printObjects(context, Configuration.getLineLength(context), printObjectsTia);
                        break;
                    case 15:
                        List<Object> printObjectsTelpo = createPrintObjects(headerImage, textReceiptData, footerImage);
                        printObjectsTelpo.add("\n \n \n");
                        DeviceTelpo.getInstance().printObjects(context, Configuration.getLineLength(context), printObjectsTelpo);
                        break;
                    case 16:
                        List<Object> printObjectsSen = createPrintObjects(headerImage, textReceiptData, footerImage);
                        printObjectsSen.add("\n \n \n");
                        DeviceSenraise.getInstance().printObjects(context, printObjectsSen);
                        break;
                    case 17:
                        List<Object> printObjectsN = createPrintObjects(headerImage, textReceiptData, footerImage);
                        printObjectsN.add("\n \n \n \n");
                        DeviceZ108.getInstance().printObjects(context, Configuration.getLineLength(context), printObjectsN);
                        break;
                    case 18:
                        List<Object> printObjectsPax = createPrintObjects(headerImage, textReceiptData, footerImage);
                        printObjectsPax.add("\n \n \n \n \n");
                        DevicePax.getInstance().printObjects(context, Configuration.getLineLength(context), printObjectsPax);
                        break;
                }
            }
        }
    }

    /**
     * Builds the ordered list of header, text and footer, omitting null images, so the list holds
     * one to three entries. The list is a mutable ArrayList, which lets callers append trailing
     * line breaks.
     */
    private List<Object> createPrintObjects(Bitmap headerImage, String data, Bitmap footerImage) {
        List<Object> printObjects = new ArrayList<Object>();
        if (headerImage != null) printObjects.add(headerImage);
        printObjects.add(data);
        if (footerImage != null) printObjects.add(footerImage);
        return printObjects;
    }

    /**
     * Odescani tisk na vse tiskarny nastavene v aplikaci
     *
     * @param context
     * @param epsonData Data k tisku
     */
    public static void sendToConfiguredEpsonPrinters(Context context, byte[] epsonData) {
        //Tisk na nastavene tiskarny
        int receiptsPrinter = Configuration.getReceiptsPrinter(context);

        //Tisk na externi bluetooth tiskarnu
        if (receiptsPrinter == 6 && !Configuration.getBtPrinter(context).isEmpty()) {
            // Only the part after the first line break of the stored value is used. For
            // "Kitchen\naddr" the result is "addr"; with no line break, indexOf gives -1, so
            // substring(0) keeps the whole value.
            String printer = Configuration.getBtPrinter(context);
            printer = printer.substring(printer.indexOf("\n") + 1);
            PrinterP502a.getInstance().printData(context, printer, epsonData);
        }

        //Tisk na externi usb tiskarnu
        if (receiptsPrinter == 4 && !Configuration.getUsbPrinter(context).isEmpty()) {
            String printer = Configuration.getUsbPrinter(context);
            printer = printer.substring(printer.indexOf("\n") + 1);
            DevicesUsb usb = new DevicesUsb(context, printer);
            usb.send(epsonData);
        }

        //Tisk pres nastavenou sitovou adresu
        if (receiptsPrinter == 2 && !Configuration.getNetPrinter(context).isEmpty()) {
            // The network printer gets the raw stream with the stored value passed as is, without
            // the line-break split used for Bluetooth and USB.
            DeviceNet.getInstance().print(Configuration.getNetPrinter(context), epsonData, null);
        }

        //Tisk na vnitrni tiskarnu
        if (receiptsPrinter == 1 && Configuration.isInnerPrinter(context)) {
            // receiptsPrinter matches at most one branch, so the stream goes to a single
            // destination. For the built-in printer the hardware type picks the driver; the
            // remaining built-in types are served by the switch in print.
            int epsonType = Configuration.getHardware();
            if (epsonType == 1 || epsonType == 2) {
                new JaltevexPrinter().printData(epsonData);
            } else if (epsonType == 3 || epsonType == 4 || epsonType == 5) {
                SunmiPrinter.getInstance().print(context, epsonData);
            } else if (epsonType == 10) {
                DeviceImachine.getInstance().printData(context, epsonData);
            } else if (epsonType == 103) {
                DeviceImachineUsb.getInstance().printData(context, epsonData);
            }
        }
    }

    /**
     * Vytvori pole dat pro otevreni banky (Epson kod)
     *
     * @return
     */
    public static byte[] createDataDrawer() {
        // The default byte sequence is used for every hardware value that is not checked below.
        int hardware = Configuration.getHardware();
        byte[] open = new byte[]{
                0x1B, 0x70, 0x00, 0x1E, (byte) 0xFF,
        };

        // All three of these hardware constants share one replacement sequence.
        if (hardware == Configuration.HARDWARE_SUNMI_V1 || hardware == Configuration.HARDWARE_SUNMI_T1 || hardware == Configuration.HARDWARE_SUNMI) { //Sunmi
            open = new byte[]{0x10, 0x14, 0x00, 0x00, 0x00};
        } else if (hardware == Configuration.HARDWARE_IMACHINE_A1) { //imachine
            open = new byte[]{
                    0, 0, 0, 0x1B, 0x70, 0x00, 0x20, 0x01
            };
        }

        return open;
    }

    /**
     * Vycentruje radek textu v ramci dane sirky a prinde jej do bufferu
     *
     * @param buffer
     * @param text
     * @param width
     */
    public static void appendCentered(StringBuffer buffer, String text, int width) {
        // Dropping one trailing line break stops split from producing a final empty element, which
        // would otherwise print as an extra padded blank line.
        if (text.endsWith("\n")) text = text.substring(0, text.length() - 1); //Odsekne posledni EOL
        // The -1 limit keeps empty strings between consecutive line breaks, so blank lines in the
        // middle survive as padded blank lines.
        String[] lines = text.split("\\n", -1);
        for (String line : lines) {
            while (true) {
                // A line longer than width is cut into width-sized pieces, and each piece is
                // trimmed and centred on its own output line.
                int n = Math.min(line.length(), width);
                String sub = line.substring(0, n).trim();
                line = line.substring(n);
                int k = sub.length();
                int dist = width - k;
                // Left padding takes half of the free space: width 10 with "ABC" gives k = 3, dist
                // = 7 and m = 3 + 3 = 6. "%6s" then yields three spaces plus "ABC", and the right
                // side is not padded.
                int m = k + dist / 2;
                String pad = String.format("%" + m + "s\n", sub);
                buffer.append(pad);
                // An empty input line still produces one padded line, because this check runs
                // after the append.
                if (line.isEmpty()) break;
            }
        }
    }

    public static byte[] createTextData(int epsonType, String textData, boolean diacritics, int width, int height, boolean fontSmall, boolean fontBold) {
        // With diacritics set, accents are stripped and the text is encoded as GBK. Otherwise the
        // text becomes CP852 bytes, sent through POS_Print_Text3 at normal size or through
        // POS_Print_Text3b once width or height is enlarged.
        if (diacritics) {
            if (epsonType == 3 || epsonType == 4 || epsonType == 5 || epsonType == 6 || epsonType == 7) {
                // Hardware types 3 to 7 use POS_Print_Text4 and the others use POS_Print_Text2.
                // fontBold is not passed in this branch, so bold affects only CP852 output.
                return PrinterCommand.POS_Print_Text4(Utils.removeDiacritics(textData), "GBK", 0, width, height, fontSmall ? 1 : 0);
            } else {
                return PrinterCommand.POS_Print_Text2(Utils.removeDiacritics(textData), "GBK", 0, width, height, fontSmall ? 1 : 0);
            }
        } else {
            if (width == 0 && height == 0) {
                return PrinterCommand.POS_Print_Text3(Utils.getBytesAsCP852(textData), 18, width, height, fontSmall ? 1 : 0, fontBold);
            } else {
                return PrinterCommand.POS_Print_Text3b(Utils.getBytesAsCP852(textData), 18, width, height, fontSmall ? 1 : 0, fontBold);
            }
        }
    }

    /**
     * Encodes the feed text the same way createTextData encodes body text, but with size flags at
     * 0 and bold off.
     */
    private byte[] createFeedData(String text, boolean diacritics) {
        byte[] data;
        if (diacritics)
            data = PrinterCommand.POS_Print_Text2(text, "GBK", 0, 0, 0, 0);
        else
            data = PrinterCommand.POS_Print_Text3(Utils.getBytesAsCP852(text), 18, 0, 0, 0, false);
        return data;
    }


    /**
     * Funkce pro konverzi bitmapy do pole bytu pro tisk na tiskarne
     *
     * @param mBitmap Bitmapa
     * @param mode    Rezim tisku rastru (GS v 0)
     * @return pole dat pro predani tiskarne, pri chybe null
     */
    public byte[] PRN_PrintDotBitmap(Bitmap mBitmap, int mode) {

        byte[] escCmd;

        try {
            {
                int mWidth = mBitmap.getWidth();
                int mHeight = mBitmap.getHeight();

                // Each row takes mWidth / 8 + 1 bytes, one more than needed when the width is a
                // multiple of 8. Width 384 gives 49 bytes per row, so a 384 x 100 image needs 4900
                // data bytes plus the 11-byte header.
                escCmd = new byte[
                        mHeight * ((mWidth / 8) + 1)   // Bitmap pix data
                                + 11];    // 11 bytes command

                escCmd[0] = 0x1b;    // linespace to base line
                escCmd[1] = 0x33;
                escCmd[2] = 0x00;

                escCmd[3] = 0x1d;    // draw Bitmap
                escCmd[4] = 0x76;
                escCmd[5] = 0x30;
                escCmd[6] = (byte) mode;

                // Row byte count and height are written low byte first. 49 gives xL = 49, xH = 0,
                // and height 300 gives yL = 44, yH = 1.
                escCmd[7] = (byte) ((mWidth / 8 + 1) % 256);    //xL
                escCmd[8] = (byte) ((mWidth / 8 + 1) / 256);    //xH

                escCmd[9] = (byte) (mHeight % 256); //yL
                escCmd[10] = (byte) (mHeight / 256);  //yH


                { //Create bitmap data buffer
                    int offset = 11;
                    int k = 0;
                    for (int i = 0; i < mHeight; i++) {
                        for (int j = 0; j < mWidth / 8 + 1; j++) {
                            for (int bit = 0; bit < 8; ++bit) {
                                k = j * 8 + bit; // Image pixel #
                                // If not transparent paint black...
                                if ((k < mWidth) && mBitmap.getPixel(k, i) == Color.BLACK) {
                                    // offset + rowBytes * i + j addresses byte j of row i after
                                    // the header. Each bit is added at most once, so += works like
                                    // a bitwise OR.
                                    escCmd[offset + (mWidth / 8 + 1) * i + j] += (128 >> bit);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception while reading the bitmap yields null, which createEpsonData passes on
            // and ByteBuffer.add skips.
            escCmd = null;
            ex.printStackTrace();
        }

        return escCmd;
    }

    /**
     * Pomocna trida - umoznuje poskladat bytove pole.
     */
    private static class ByteBuffer {
        /**
         * Each add allocates a new array and copies everything collected so far, so the cost grows
         * with the total size of the receipt.
         */
        byte[] buf;

        ByteBuffer() {
            buf = new byte[0];
        }

        void add(byte[] b) {
            if (b != null) {
                byte[] buf1 = buf;
                buf = new byte[buf1.length + b.length];
                System.arraycopy(buf1, 0, buf, 0, buf1.length);
                System.arraycopy(b, 0, buf, buf1.length, b.length);
            }
        }

        byte[] getBytes() {
            return buf;
        }
    }
}
