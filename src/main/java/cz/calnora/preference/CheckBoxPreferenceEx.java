/*
 * A checkbox configured by extra attributes in a custom namespace. It is disabled with an
 * alternate summary on older platform versions, enabled from another boolean preference, and
 * guarded by a storage permission check when switched on. It also refuses to toggle the isTaxable
 * key while identity XML is stored.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

public class CheckBoxPreferenceEx
        extends CheckBoxPreference {
    private int targetApi;
    private String summaryAlt;
    private String permission;
    private String dependencyExt;
    private static final String MOBILECITYNS = "http://calnora.cz";

    public CheckBoxPreferenceEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            // A missing or non-numeric targetApi falls back to 0, which no SDK level is below, so
            // the version check never disables the box.
            targetApi = Integer.valueOf(attrs.getAttributeValue(MOBILECITYNS, "targetApi"));
        } catch (Exception e) {
            targetApi = 0;
        }
        summaryAlt = attrs.getAttributeValue(MOBILECITYNS, "summaryAlt");
        dependencyExt = attrs.getAttributeValue(MOBILECITYNS, "dependency");
        permission = attrs.getAttributeValue(MOBILECITYNS, "permission");

        if(Build.VERSION.SDK_INT < targetApi) {
            setSummary(summaryAlt);
            setEnabled(false);
        }
        // Runs after the version check and overrides its setEnabled result; an unset dependency
        // key counts as true.
        if(dependencyExt != null) {
            setEnabled(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(dependencyExt, true));
        }
    }

    //kontrola práv při zapnutí
    @Override
    protected void onClick() {
        //pro klíč isTaxable - nelze měnit, když je nahraná identita
        if(getKey().equals("isTaxable")) {
            String xmlIden = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getString("xmlIdentity", "");
            if (!xmlIden.isEmpty()) {
                return;
            }
        }

        //jinak kontrola práv
        if(!isChecked() && permission != null && !PreferenceHelper.isStoragePermissionsGranted((Activity)getContext(), 13))
            return;

        // Switching off never checks permission; only turning on with a permission attribute does.
        super.onClick();
    }
}
