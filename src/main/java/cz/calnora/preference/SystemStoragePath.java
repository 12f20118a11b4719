/*
 * A read-only preference whose summary is the external storage directory path, read once at
 * construction. Failures leave the summary unset.
 */
package cz.calnora.preference;

import android.content.Context;
import android.os.Environment;
import android.preference.Preference;
import android.util.AttributeSet;

public class SystemStoragePath extends Preference {
    public SystemStoragePath(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            setSummary(Environment.getExternalStorageDirectory().toString());
        } catch (Exception e) {
        }
    }
}
