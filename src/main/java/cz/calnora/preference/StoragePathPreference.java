/*
 * Lets the user choose a storage location and shows whether it is writable. The location is either
 * a file path, picked in a file dialog fragment below API 23, or a document-tree URI passed to
 * setValue. The dialog fragment is found again by its tag after the activity is recreated, so its
 * result still reaches this preference. The summary is rebuilt from the persisted value on each
 * bind.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import androidx.documentfile.provider.DocumentFile;

import cz.calnora.DialogFragmentSelectFile;

import java.io.File;

public class StoragePathPreference extends Preference implements DialogFragmentSelectFile.OnFileSelectedListener {
    /**
     * The fragment tag is shared by onClick, which shows the dialog, and onAttachedToActivity,
     * which looks it up again.
     */
    private final static String TAG_FRAGMENT = "dialogSelectStoragePath";

    public StoragePathPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        super.onClick();
        Activity context = (Activity) getContext();
        // Request code 13 identifies the permission result. When access is not yet granted, the
        // request is started and nothing else happens on this click.
        if (!PreferenceHelper.isStoragePermissionsGranted(context, 13)) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Opens the dialog at the saved path, or at the external storage root plus "/" when
            // none is saved.
            DialogFragmentSelectFile dialog = DialogFragmentSelectFile.newInstance(getPersistedString(Environment.getExternalStorageDirectory() + "/"), null, true);
            dialog.setListener(this);
            dialog.show(context.getFragmentManager(), TAG_FRAGMENT);
        }
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        try {
            Activity context = (Activity) getContext();
            // A dialog shown before a configuration change survives as a fragment but still
            // references the old preference. Re-registering here routes its selection to this
            // instance.
            DialogFragmentSelectFile dialog = (DialogFragmentSelectFile) context.getFragmentManager().findFragmentByTag(TAG_FRAGMENT);
            if (dialog != null)
                dialog.setListener(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onBindView(View view) {
        try {
            // Exceptions while building the summary are swallowed, so binding still completes with
            // the previous summary.
            setSummary(createSummary());
        } catch (Exception e) {
        }
        super.onBindView(view);
    }

    @Override
    public void onFileSelected(String address) {
        persistString(address);
        setSummary(address);
    }

    public void setValue(Uri treeUri) {
    	// Takes persistable read and write access to the tree so it survives restarts.
    	getContext().grantUriPermission(getContext().getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION |  Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        getContext().getContentResolver().takePersistableUriPermission( treeUri, takeFlags );
        // Drops write access on every other persisted URI, so only the newly chosen tree keeps
        // write permission.
        for (UriPermission persUri : getContext().getContentResolver().getPersistedUriPermissions()) {
            if (!treeUri.toString().equals(persUri.getUri().toString()))
                getContext().getContentResolver().releasePersistableUriPermission(persUri.getUri(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        persistString(treeUri.toString());
        setSummary(createSummary());
    }

    private CharSequence createSummary() {
        String summary = getPersistedString("");
        CharSequence summaryFinal = summary;
        // A "content:" value is shown as a fixed word plus the URI's last path segment with a
        // trailing ":" removed. For example, "primary:" becomes "primary". It gets a warning
        // suffix in the warning color when the DocumentFile reports it cannot be written.
        if (summary.startsWith("content:")) {
            String label = "Úložiště " + Uri.parse(summary).getLastPathSegment();
            if (label.endsWith(":"))
                label = label.substring(0, label.length() - 1);
            DocumentFile fileDoc = DocumentFile.fromTreeUri(getContext(), Uri.parse(summary));
            if(fileDoc != null && !fileDoc.canWrite())
                summaryFinal = PreferenceHelper.getRedText(label+" - nelze zapisovat!");
            else
                summaryFinal = label;
        }
        else if (!summary.isEmpty()) {
            // A plain path is shown as is, with the warning suffix colored when the directory
            // cannot be written.
            File targetDir = new File(summary);
            if (!targetDir.canWrite())
                summaryFinal = PreferenceHelper.getRedText(summaryFinal + " - nelze zapisovat!");
        } else
            summaryFinal = getSummary();
        return summaryFinal;
    }
}
