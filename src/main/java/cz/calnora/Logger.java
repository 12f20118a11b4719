/*
 * Appends timestamped lines to a log file while enabled. The file is named after the time of the
 * first log call and placed in the external storage root. Each call opens the file in append mode,
 * writes one line and closes it, so nothing stays open between calls. remove deletes the file
 * unless saving was requested and clears the reference, so the next message starts a new file.
 */
package cz.calnora;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Logovani spojenych s chybami pri pouziti aplikace
 */

public class Logger {
    private boolean isEnabled = false;
    private boolean isSaveEnabled = false;
    private File file = null;


    public Logger(boolean isEnabled, boolean isSaveEnabled) {
        this.isEnabled = isEnabled;
        this.isSaveEnabled = isSaveEnabled;
    }

    /**
     * Called lazily from log; if it fails, file stays null and opening the stream in log throws,
     * which log catches, so that message is lost.
     */
    private void init() {
        try {
            long ts = System.currentTimeMillis();
            String datePattern = "yyyy-MM-dd_HH-mm-ss";
            String time = new SimpleDateFormat(datePattern, Locale.US).format(ts);
            File rootDir = Environment.getExternalStorageDirectory();
            String path = rootDir.getPath();
            String filename = "ekasa." + time + ".log";
            file = new File(path, filename);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void log(String message) {
        if (isEnabled) {
            try {
                if (file == null) {
                    init();
                }

                // UTF-8 is named explicitly, so the bytes written do not depend on the platform's
                // default encoding.
                Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
                long ts = System.currentTimeMillis();
                String datePattern = "yyyy-MM-dd HH:mm:ss.SSS";
                String timestamp = new SimpleDateFormat(datePattern, Locale.US).format(ts);
                writer.write(timestamp);
                writer.write(" ");
                writer.write(message);
                writer.write("\n");
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when logging is off or the log is meant to be kept.
     */
    public void remove() {
        if (isEnabled && !isSaveEnabled) {
            try {
                file.delete();
                file = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
