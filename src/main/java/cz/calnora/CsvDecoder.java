package cz.calnora;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CsvDecoder {
    /**
     * Map contains names of columns in the first row of a CSV file and their position in a split row.
     */
    private final Map<String, Integer> mapNames = new HashMap<>();

    /**
     * Splited values of row in a CSV file
     */
    private final List<String> values = new ArrayList<>();

    private final CsvCallback listener;

    /**
     * Interface for callback after line of CSV parsed.
     */
    public interface CsvCallback {
        void onValuesRead(CsvDecoder csvDecoder);
    }

    public CsvDecoder(CsvCallback listener) {
        this.listener = listener;
    }

    /**
     * Iterates over CSV string line by line, fills {@link #mapNames} by the first line and calls
     * {@link CsvCallback#onValuesRead(CsvDecoder)} of {@link #listener} for each following line.
     * @param csvString
     * @throws Exception
     */
    public void getDataByCsvString(String csvString) throws Exception {
        // Quote characters only toggle the quoted state and are not copied, so commas and newlines
        // inside quotes stay part of the value.
        boolean inQuotes = false;
        int lineNo = 0;
        StringBuilder value = new StringBuilder();
        int pos = 0;

        try {
            if (!csvString.isEmpty() && !csvString.endsWith("\n")) {
                csvString += "\n";
            }
            int len = csvString.length();
            while (pos < len) {
                char ch = csvString.charAt(pos);

                if (ch == ',' && !inQuotes) {
                    values.add(value.toString().trim());
                    value.setLength(0);
                } else if (ch == '\n' && !inQuotes) {
                    // A row ends only at an unquoted newline; a newline is appended when the input
                    // does not end with one.
                    lineNo++;
                    values.add(value.toString().trim());
                    value.setLength(0);

                    // The first line defines column positions; duplicate header names keep the
                    // last position.
                    if (lineNo == 1) {
                        int k = 0;
                        for (String key : values) {
                            mapNames.put(key, k++);
                        }
                    } else {
                        // The listener reads the current row through the getters before values is
                        // cleared.
                        listener.onValuesRead(this);
                    }

                    values.clear();

                } else if (ch == '\"') {
                    inQuotes = !inQuotes;

                } else {
                    value.append(ch);
                }

                pos++;
            }
        } catch (Exception e) {
            // Errors, including those thrown by the listener, are rethrown with the number of the
            // line that had been completed.
            if (e.getMessage() != null) {
                throw new Exception("Line " + lineNo + ", " + e.getMessage(), e);
            } else {
                throw new Exception("Line " + lineNo + ".", e);
            }
        }
    }

    /**
     * Missing columns and short rows give empty values rather than failing.
     */
    public String getString(String columnName) {
        Integer index = mapNames.get(columnName);
        String value = (index != null && index < values.size()) ? values.get(index) : "";
        return value.isEmpty() ? "" : value;
    }

    public int getInt(String columnName) {
        Integer index = mapNames.get(columnName);
        String value = (index != null && index < values.size()) ? values.get(index) : "";
        // Non-empty values must be plain integers; "1.5" throws NumberFormatException.
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    public double getDouble(String columnName) {
        Integer index = mapNames.get(columnName);
        String value = (index != null && index < values.size()) ? values.get(index) : "";
        return value.isEmpty() ? 0 : Double.parseDouble(value);
    }

    public boolean getBoolean(String columnName) {
        Integer index = mapNames.get(columnName);
        String value = (index != null && index < values.size()) ? values.get(index) : "";
        // Any non-zero integer is true; text like "true" throws.
        return !value.isEmpty() && Integer.parseInt(value) != 0;
    }
}
