/*
 * Hands a receipt to a separate print app by broadcast instead of printing it here; all the work
 * happens in the constructor. If the receiving package is missing, the constructor shows a toast
 * and sends nothing. Otherwise the intent carries the line length, the receipt text and optional
 * PNG-encoded header and footer images.
 */
package cz.calnora;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

/**
 * Tisk pres P2000 - predani dat broadcastem externi aplikaci pro tisk
 */

public class P2000Printer {
    public P2000Printer(Context context, int lineLength, String textReceiptData, Bitmap headerImage, Bitmap footerImage) {

        if (!Utils.isPackageInstalled(context, "cz.calnora.p2000.printer")) {
            Toast.makeText(context, "Nainstalujte prosím podporu tisku pro P2000 od printsupport.example...", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent("cz.calnora.p2000.printer.PRINT");
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the receiver even if its app has
        // not been started since install or was force-stopped.
        intent.setFlags(intent.getFlags()|Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("LINE_LENGTH", lineLength);
        intent.putExtra("TEXT_RECEIPT", textReceiptData);
        if (headerImage != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Images travel as PNG bytes in byte-array extras; the quality value 100 has no effect
            // for lossless PNG.
            headerImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] bitmap = baos.toByteArray();
            intent.putExtra("BITMAP_HEADER", bitmap);
        }
        if (footerImage != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            footerImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] bitmap = baos.toByteArray();
            intent.putExtra("BITMAP_FOOTER", bitmap);
        }
        context.sendBroadcast(intent);
    }
}
