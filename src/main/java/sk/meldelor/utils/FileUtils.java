/*
 * Static file helpers that report success as 0 and failure as 1 instead of throwing (readFile
 * excepted), plus a timestamp-based filename builder and a device-model check. The text writers
 * both delegate to save, which creates the target directory before opening the file.
 */
package sk.meldelor.utils;

import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

public class FileUtils {
    public static int saveToTextFile(String directoryPath, String fileName, String strValues)
    {
        return save(directoryPath, fileName, strValues,false);
    }

    public static int appendToTextFile(String directoryPath, String fileName, String strValues)
    {
        return save(directoryPath, fileName, strValues,true);
    }

    public static int saveToFile(String filePath, byte[] dataToWrite)
    {
        try {
            FileOutputStream out = new FileOutputStream(new File(filePath));
            out.write(dataToWrite);
            out.close();
            return 0;
        }
        catch (Exception ex) {
            Log.d("", "Chyba: " + ex);
            return 1;
        }
    }

    /**
     * The result of createDir is ignored here; if the directory could not be made, opening the
     * stream throws and the method returns 1. With append false an existing file is truncated.
     */
    private static int save(String directoryPath, String fileName, String strValues, boolean append)
    {
        try {
            createDir(directoryPath);

            File file = new File(directoryPath, fileName);

            FileOutputStream out = new FileOutputStream(file, append);
            // getBytes() without arguments encodes with the platform default charset.
            out.write(strValues.getBytes());
            out.close();
            return 0;
        }
        catch (Exception ex) {
            Log.d("", "Chyba: " + ex);
            return 1;
        }
    }

    // vrati 1 pri chybe, 0 ked ide
    public static int createDir(String path)
    {
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                // mkdirs returning false means the directory was not created, which maps to 1.
                return !dir.mkdirs() ? 1 : 0;
            }
            return 0;
        }
        catch (Exception ex) {
            Log.d("", "Chyba: " + ex);
        }
        return 1;
    }

    public static String getDatetimeAsFilename() {
        // The pattern avoids colons and spaces so the result can serve as a filename; a new
        // formatter per call sidesteps SimpleDateFormat's lack of thread safety.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        return sdf.format(System.currentTimeMillis());
    }

    public static void deleteAllFiles(String path) {
        File dir = new File(path);


        if (dir.exists()) {
            // Only direct entries are deleted; a subdirectory that still has contents is left in
            // place.
            for (File file : dir.listFiles()) {
                file.delete();
            }
        } else {
            dir.mkdir();
        }
    }

    public static byte[] readFile(String filePath) throws Exception
    {
        File file = new File(filePath);
        byte[] bytesArray = new byte[(int) file.length()];
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
        bis.read(bytesArray, 0, bytesArray.length);
        bis.close();
        return bytesArray;
    }

    public static boolean isFiscalDevice()
    {
        // Matches only models beginning with "AX" followed by a space.
        return Build.MODEL != null && Build.MODEL.startsWith("AX ");
    }
}
