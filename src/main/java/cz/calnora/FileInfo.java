/*
 * Holds display data for one entry of a file listing. It can be built from a java.io.File, a
 * DocumentFile, explicit values or a JSON object, or from a bare name that marks the entry leading
 * back to the parent directory. Each data constructor derives readable size and time strings when
 * it runs. The JSON form carries only id, name, time and size, so only those four fields
 * round-trip through getFileInfoAsJsonObject and setFileInfoByJson.
 */
package cz.calnora;

import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Typ informace o souboru nebo adresari
 */
public class FileInfo {
    public String id; //Identifikator
    public String name; //nazev souboru
    public String uri;  //url souboru
    public boolean isDirectory; //je adresar?
    public boolean isReadable; //je citelny?
    public long size; //velikost
    public String sizeAsString; //velikost jako text
    public long time; //cas modifikace
    public String timeAsString; //cas jako text
    public boolean isBack; //je navrat do nadrazeneho adresare

    //Konstruktor pro pridani operace back
    public FileInfo(String back) {
        // Only name and isBack are set; size and time stay 0 and the text fields stay null.
        this.name = back;
        this.isBack = true;
    }

    public FileInfo(File file) {
        // id and uri stay null for entries built from a java.io.File.
        name = file.getName();
        isDirectory = file.isDirectory();
        isReadable = file.canRead();
        size = file.length();
        sizeAsString = size2string(size);
        time = file.lastModified();
        // Medium date with short time in the device locale. Passing a long works because
        // DateFormat.format accepts a Number.
        timeAsString = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM,
                SimpleDateFormat.SHORT, Locale.getDefault()).format(time);
    }

    public FileInfo(DocumentFile file) {
        // id stays null here, while uri keeps the document URI as text.
        name = file.getName();
        uri = file.getUri().toString();
        isDirectory = file.isDirectory();
        isReadable = file.canRead();
        size = file.length();
        sizeAsString = size2string(size);
        time = file.lastModified();
        timeAsString = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM,
                SimpleDateFormat.SHORT, Locale.getDefault()).format(time);
    }

    public FileInfo(String id, String name, long size, long time) {
        this.id = id;
        this.name = name;
        isDirectory = false;
        isReadable = true;
        this.size = size;
        sizeAsString = size2string(size);
        this.time = time;
        timeAsString = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM,
                SimpleDateFormat.SHORT, Locale.getDefault()).format(this.time);
    }

    public FileInfo(JSONObject fileInfo) {
        setFileInfoByJson(fileInfo);
    }

    private String size2string(long size) {
        String[] units = new String[] {"B", "KB", "MB", "GB", "TB"};
        int unit = 0;
        long rest = 0;
        // Each pass divides by 1024 and moves one unit up, keeping only the remainder of the last
        // division.
        while (size >= 1024) { //prevod na vyssi jednotku
            rest = size % 1024;
            size /= 1024;
            unit += 1;
        }
        String value = String.valueOf(size);
        // Values below 10 get one truncated decimal digit: 1536 gives rest 512 and "1.5 KB", and
        // 2621440 gives "2.5 MB". 15360 prints "15 KB", and 1023 never enters the loop and prints
        // "1023 B".
        if (size < 10 && rest>0)  //je zbytek po celociselnem deleni?
            value += "." + (rest * 10) / 1024; //zlomkova cast pro hodnoty mensi nez 10
        return value + " " + units[unit];
    }

    public JSONObject getFileInfoAsJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("name", name);
            jsonObject.put("time", time);
            jsonObject.put("size", size);
        } catch (Exception e) {
            Log.d("FileInfo", "Chyba: " + e);
        }
        return jsonObject;
    }

    public void setFileInfoByJson(JSONObject fileInfo) {
        try {
            // optString and optLong return "" and 0 for missing keys instead of throwing.
            // isDirectory keeps its default false and uri stays null.
            id = fileInfo.optString("id");
            name = fileInfo.optString("name");
            time = fileInfo.optLong("time");
            size = fileInfo.optLong("size");
            sizeAsString = size2string(size);
            timeAsString = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM,
                    SimpleDateFormat.SHORT, Locale.getDefault()).format(time);
            isReadable = true;
        } catch (Exception e) {
            Log.d("FileInfo", "Chyba: " + e);
        }
    }
}
