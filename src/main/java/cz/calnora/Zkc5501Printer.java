package cz.calnora;

import android.content.Context;
import android.graphics.Bitmap;

import cz.calnora.eet.babisjevul.Configuration;
import cz.calnora.printer.PrintPicture;
import cz.calnora.printer.PrinterCommand;

import java.io.ByteArrayOutputStream;

/**
 * Inner printer of the ZKC 5501: builds its own ESC/POS stream from the header image, the text in
 * CP852 and the footer image, and sends it to the serial port the older ZKC models use.
 */
public class Zkc5501Printer {

  public Zkc5501Printer(Context context, int lineLength, String textReceiptData, Bitmap headerImage, Bitmap footerImage) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    add(out, PrinterCommand.POS_Set_PrtInit());
    if (headerImage != null) {
      // ESC a 1 centers the image.
      add(out, new byte[]{0x1B, 0x61, 0x01});
      add(out, PrintPicture.POS_PrintNormalizedBMP(headerImage, 0));
      // Resets the printer, so the text is no longer centered.
      add(out, PrinterCommand.POS_Set_PrtInit());
    }
    add(out, PrinterCommand.POS_Set_LineSpace(Configuration.getLineHeightNormal(context)));
    // Trailing blank lines are dropped and one newline kept, so the last line is printed.
    String text = Utils.trimRight(textReceiptData) + "\n";
    if (Configuration.isRemoveDiacritics(context)) {
      add(out, PrinterCommand.POS_Print_Text4(Utils.removeDiacritics(text), "GBK", 0, 0, 0, 0));
    } else {
      // The CP852 bytes are sent as they are.
      add(out, PrinterCommand.POS_Print_Text3(Utils.getBytesAsCP852(text), 18, 0, 0, 0, false));
    }
    if (footerImage != null) {
      add(out, new byte[]{0x1B, 0x61, 0x01});
      add(out, PrintPicture.POS_PrintNormalizedBMP(footerImage, 0));
    }
    // feed the paper past the tear bar
    add(out, new byte[]{0x0A, 0x0A, 0x0A, 0x0A});
    // Leaves the printer reset for the next job.
    add(out, PrinterCommand.POS_Set_PrtInit());
    // Building the object prints the receipt at once.
    ZkcOldmodelsPrinter.send(out.toByteArray());
  }

  private static void add(ByteArrayOutputStream out, byte[] b) {
    if (b != null) out.write(b, 0, b.length);
  }
}
