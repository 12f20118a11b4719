/*
 * A date-picker dialog preference that stores the chosen day as epoch milliseconds.
 * onSetInitialValue seeds value and the day, month and year fields, and onBindDialogView copies
 * those fields into the picker. onDialogClosed reads them back, persists the new time and updates
 * the fields, so the next dialog opens on the last chosen date. The summary is always formatted
 * from value.
 */
package cz.calnora.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DatePreference extends DialogPreference {

    private DatePicker picker;
    private long value;
    private int day;
    /**
     * Month is 0-based as in Calendar, so 0 is January.
     */
    private int month;
    private int year;

    public DatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new DatePicker(getContext());
        picker.setCalendarViewShown(false);
        return picker;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        picker.updateDate(year, month, day);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if(positiveResult) {
            year = picker.getYear();
            month = picker.getMonth();
            day = picker.getDayOfMonth();

            // A new calendar starts at the current moment and set() changes only the date, so the
            // stored milliseconds keep the present time of day.
            Calendar calendar = new GregorianCalendar();
            calendar.set(year, month, day);
            value = calendar.getTimeInMillis();

            // Nothing is stored unless the change listener accepts the value.
            if (callChangeListener(value)) {
                persistLong(value);
                // month+1 turns the 0-based month into its calendar number, so month 2 shows as 3.
                setSummary(day + "." + (month+1) + "." + year);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        final Calendar calendar = Calendar.getInstance();
        if(restoreValue) {
            value = getPersistedLong(defaultValue == null ? System.currentTimeMillis() : (Long) defaultValue);
            calendar.setTimeInMillis(value);
        } else {
            // The calendar is not set in this branch, so the fields take today's date while value
            // holds the parsed default.
            value = Long.parseLong(String.valueOf(defaultValue));
        }

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public CharSequence getSummary() {
        // Reformats value on every call, so the shown summary follows value and not text passed to
        // setSummary.
        return new SimpleDateFormat("d.M.yyyy", Locale.getDefault()).format(value);
    }
}
