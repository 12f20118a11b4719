/*
 * Stores a file or folder path picked in a DialogFragmentSelectFile that starts at the external
 * storage root. The "mask" attribute filters the choices, and "isSelectFolder" switches to folder
 * selection. The preference itself is the dialog's listener: onFileSelected shows and persists the
 * path, and onBindView shows the persisted path as its summary.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import cz.calnora.DialogFragmentSelectFile;

// Umožní volitelný výběr souboru
public class FilePreference extends Preference implements DialogFragmentSelectFile.OnFileSelectedListener {

    private static final String MOBILECITYNS = "http://calnora.cz";

    private static final String TAG_FRAGMENT = "dialogSelectFile";

    private String mask;
    private boolean isSelectFolder;


    public FilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mask = attrs.getAttributeValue(MOBILECITYNS, "mask");
        // Boolean.valueOf gives false for a missing attribute or any text other than "true",
        // ignoring case.
        isSelectFolder = Boolean.valueOf(attrs.getAttributeValue(MOBILECITYNS, "isSelectFolder"));
    }

    @Override
    protected void onClick() {
        super.onClick();

        // Without storage permission no dialog opens.
        if (!PreferenceHelper.isStoragePermissionsGranted((Activity)getContext(), 13)) return;

        String startPath = Environment.getExternalStorageDirectory() + "/";
        DialogFragmentSelectFile f = DialogFragmentSelectFile.newInstance(startPath, mask, isSelectFolder);
        f.setListener(this);

        f.show(((Activity)getContext()).getFragmentManager(), TAG_FRAGMENT);
    }

    // ---- Interface ----

    // From OnFileSelectedListener
    @Override
    public void onFileSelected(String result) {

        setSummary(result);      // Změna zobrazení

        persistString(result);
    }

    /**
     * Reconnects this preference as listener of a file dialog still registered under TAG_FRAGMENT,
     * such as one restored with the activity, so a later selection is still persisted. Lookup
     * failures are ignored.
     */
    protected void onAttachedToActivity () {

        super.onAttachedToActivity();

        try {
            DialogFragmentSelectFile file = (DialogFragmentSelectFile) ((Activity) getContext()).getFragmentManager().findFragmentByTag(TAG_FRAGMENT);
            if (file != null) file.setListener(this);
        }catch (Exception ex){}
    }

    @Override
    protected void onBindView(View view) {

        // Empty string when nothing has been chosen yet.
        String filePath = getPersistedString("");
        setSummary(filePath);

        super.onBindView(view);
    }

}
