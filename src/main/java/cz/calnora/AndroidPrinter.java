/*
 * Sends an existing file to the Android print framework by copying its bytes unchanged into the
 * print destination. printDocument stores the path and the suggested PDF name in fields, then
 * hands the shared adapter to PrintManager. The framework later calls onLayout and onWrite, which
 * read those fields, so the fields must be set before print is called. Each new call overwrites
 * what the adapter will read.
 */
package cz.calnora;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AndroidPrinter {

    private String file;
    private String nameIfSavedAsPdf;
    private PrintDocumentAdapter pda = new PrintDocumentAdapter() {
        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal,
                            WriteResultCallback callback) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(file);
                out = new FileOutputStream(destination.getFileDescriptor());

                // Copies in 1024-byte chunks until read returns 0 or -1 at end of stream, so the
                // file is copied whole whatever pages were requested.
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                // The whole file was written, so all pages are reported regardless of the pages
                // argument.
                callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
            } catch (Exception e) {
                callback.onWriteFailed(e.getMessage());
            } finally {
                // Close failures are swallowed so that the write callback already sent stays the
                // only result.
                try {
                    in.close();
                    out.close();
                } catch(Exception e) {}
            }
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
            } else {
                // No page count is set because the file is passed through unparsed; true marks the
                // layout as changed, so the framework goes on to request a write.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(nameIfSavedAsPdf).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }
        }
    };

    public void printDocument(Context context, String file, String jobName, String nameIfSavedAsPdf) {
        File f = new File(file);
        f.exists();

        this.file = file;
        this.nameIfSavedAsPdf = nameIfSavedAsPdf;

        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        // Null attributes let the print dialog start from its defaults.
        printManager.print(jobName, pda,null);
    }
}
