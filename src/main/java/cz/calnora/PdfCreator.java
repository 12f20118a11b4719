/*
 * Renders receipt content into a PDF file with iText. The first createFile writes an optional
 * logo, scaled by paper width, and then the whole text as one bold paragraph. The second walks a
 * list in order: byte arrays become images, strings prefixed "QR: " become QR codes and other
 * strings become bold paragraphs, each through a private add helper. Both overloads use the
 * Courier font file in assets with the Cp1250 encoding and pass their boolean as iText's embed
 * flag. On any failure they delete the partly written file and rethrow the cause wrapped in a
 * RuntimeException.
 */
package cz.calnora;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PdfCreator {

    public void createFile(String pdfPath, String text, boolean europe, byte[] logo, int widthMm, int fontSizePt) {
        try {
            Document pdfDoc = new Document();
            // Opening the FileOutputStream creates or truncates the file before any content is
            // added, which is why the catch block must delete it on failure.
            PdfWriter.getInstance(pdfDoc, new FileOutputStream(pdfPath));
            pdfDoc.open();

            pdfDoc.addTitle("EET");
            pdfDoc.addCreator("EET Pokladna - pokladna.example");

            if (logo != null && logo.length > 0) {
                Image image2 = Image.getInstance(logo);
                image2.setAlignment(Image.LEFT);

                // Scale is picked from the paper width in millimetres: 42 gives 53%, 48 gives 61%,
                // 64 gives 80% and 72 gives 92%; any other width, such as 58, falls to 42%.
                switch (widthMm) {
                    case 42:
                        image2.scalePercent(53);
                        break;
                    case 48:
                        image2.scalePercent(61);
                        break;
                    case 64:
                        image2.scalePercent(80);
                        break;
                    case 72:
                        image2.scalePercent(92);
                        break;
                    default:
                        image2.scalePercent(42);
                }

                pdfDoc.add(image2);
            }

            // The third argument of createFile is iText's embed flag, so europe decides whether
            // the font is embedded in the PDF; the text itself is encoded as Cp1250.
            BaseFont font1252 = BaseFont.createFont("assets/cour.ttf", "Cp1250", europe);
            Font font12 = new Font(font1252, fontSizePt, Font.BOLD);

            pdfDoc.add(new Paragraph(text, font12));
            // Closing the document writes out the finished PDF; an exception before this point
            // leaves the file for the catch block to delete.
            pdfDoc.close();
        } catch (Exception e) {
            // The broken or empty file is removed so that it is not used as a finished PDF.
            new File(pdfPath).delete();
            throw new RuntimeException(e);
        }
    }

    public void createFile(String pdfPath, List<Object> objects, boolean utf8, int widthMm, int fontSize) {
        try {
            Document pdfDoc = new Document();
            PdfWriter.getInstance(pdfDoc, new FileOutputStream(pdfPath));
            pdfDoc.open();

            pdfDoc.addTitle("eKasa");
            pdfDoc.addCreator("eKasa / distributor.example");

            // Objects are added in list order; a type other than byte[] or String throws, and the
            // catch block then deletes the file.
            for (Object object : objects) {
                if (object instanceof byte[])
                    addImage(pdfDoc, (byte[]) object, widthMm);
                else if (object instanceof String) {
                    String line = (String) object;
                    // The four-character prefix is cut off and all newlines are removed, so "QR:
                    // abc\n" encodes "abc".
                    if (line.startsWith("QR: "))
                        addQr(pdfDoc, line.substring(4).replace("\n", ""), widthMm);
                    else
                        addText(pdfDoc, line, utf8, fontSize);
                } else
                    throw new Exception("Nepodporovany format dat pro PDF...");
            }

            pdfDoc.close();
        } catch (Exception e) {
            // The broken or empty file is removed so that it is not used as a finished PDF.
            new File(pdfPath).delete();
            throw new RuntimeException(e);
        }
    }

    private void addText(Document pdfDoc, String line, boolean utf8, int fontSize) throws DocumentException, IOException {
        // A new font object is created for every line, and utf8 is passed as the embed flag, as in
        // the other overload.
        BaseFont font1252 = BaseFont.createFont("assets/cour.ttf", "Cp1250", utf8);
        Font font12 = new Font(font1252, fontSize, Font.BOLD);

        pdfDoc.add(new Paragraph(line, font12));
    }

    private void addImage(Document pdfDoc, byte[] logo, int widthMm) throws DocumentException, IOException {
        Image image2 = Image.getInstance(logo);
        image2.setAlignment(Image.LEFT);

        // Unlike the first overload, 32 is listed here and there is no default, so any unlisted
        // width leaves the image at its natural size.
        switch (widthMm) {
            case 32:
                image2.scalePercent(42);
                break;
            case 48:
                image2.scalePercent(61);
                break;
            case 64:
                image2.scalePercent(80);
                break;
            case 72:
                image2.scalePercent(92);
                break;
            case 42:
                image2.scalePercent(53);
                break;
        }

        pdfDoc.add(image2);
    }

    private void addQr(Document pdfDoc, String qrCodeText, int widthMm) throws DocumentException {
        // The 1000 by 1000 size and null hints go to the barcode generator, and the image is then
        // scaled to a fixed 100 by 100 points.
        BarcodeQRCode qrcode = new BarcodeQRCode(qrCodeText, 1000, 1000, null);
        Image qrImage = qrcode.getImage();

        qrImage.scaleAbsolute(100, 100);
        pdfDoc.add(qrImage);
    }
}
