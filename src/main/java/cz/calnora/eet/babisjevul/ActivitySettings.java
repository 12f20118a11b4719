/*
 * Hosts the preference screen from R.xml.preferences and carries out the clicks that need another
 * activity: a folder picker, an image picker and an account chooser. Their results come back to
 * onActivityResult and are written into the preference with the matching key. A click that needs
 * storage access is remembered in SettingsFragment. Once the permission dialog or, from API 33,
 * the all-files screen grants access, repeatClick replays that click so the preference carries on.
 * The fragment also watches shared preferences to drop the cached licence level when the licence
 * changes.
 */
package cz.calnora.eet.babisjevul;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cz.calnora.preference.AccountPreference;
import cz.calnora.preference.ImagePreference;
import cz.calnora.preference.StoragePathPreference;

/**
 * Settings screen. The preferences of cz.calnora.preference use the framework API and the
 * activity's framework fragment manager, so a framework PreferenceFragment is hosted here. The
 * caller (ActivityMain) recreates itself when this activity returns.
 */
public class ActivitySettings extends AppCompatActivity {

    // request code the preferences use for their permission requests
    static final int REQUEST_CODE_PERMISSION = 13;
    /**
     * Request codes of the activities started from onPreferenceTreeClick. onActivityResult reads
     * each one back to decide which preference receives the result.
     */
    static final int REQUEST_CODE_STORAGE_PATH = 14;
    static final int REQUEST_CODE_IMAGE = 15;
    static final int REQUEST_CODE_ACCOUNT = 16;

    /**
     * getSettingsFragment finds the fragment again by this tag, also after recreation.
     */
    private static final String TAG_FRAGMENT = "fragmentSettings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.Settings);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The result is set up front, so leaving by back or up still returns RESULT_OK to the
        // caller.
        setResult(RESULT_OK);

        // After recreate() the fragment is restored by the fragment manager.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment(), TAG_FRAGMENT)
                    .commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private SettingsFragment getSettingsFragment() {
        return (SettingsFragment) getFragmentManager().findFragmentByTag(TAG_FRAGMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SettingsFragment fragment = getSettingsFragment();
        // Without the fragment there is nowhere to deliver the value, so the result is ignored.
        if (fragment == null) return;
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                // From API 33 the preferences ask for all-files access through the system screen
                if (Build.VERSION.SDK_INT >= 33 && Environment.isExternalStorageManager())
                    fragment.repeatClick();
                break;
            case REQUEST_CODE_STORAGE_PATH:
                // Each case needs RESULT_OK and a non-null value. A cancelled picker leaves the
                // preference unchanged.
                if (resultCode == RESULT_OK && data != null && data.getData() != null)
                    ((StoragePathPreference) fragment.findPreference("storagePath")).setValue(data.getData());
                break;
            case REQUEST_CODE_IMAGE:
                if (resultCode == RESULT_OK && data != null && data.getData() != null)
                    ((ImagePreference) fragment.findPreference("receiptLogo")).createBitmapInTask(data.getData());
                break;
            case REQUEST_CODE_ACCOUNT:
                if (resultCode == RESULT_OK && data != null && data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) != null)
                    ((AccountPreference) fragment.findPreference("gmailAccount")).setValue(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this activity's permission code counts. An empty result array, as given for an
        // interrupted request, or any single denial leaves the stored click without a replay.
        if (requestCode != REQUEST_CODE_PERMISSION || grantResults.length == 0) return;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return;
        }
        SettingsFragment fragment = getSettingsFragment();
        if (fragment != null) fragment.repeatClick();
    }

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        // the last clicked preference and its screen, clicked again once a permission is granted
        private PreferenceScreen clickedScreen;
        private Preference clickedPreference;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            String[] states = getResources().getStringArray(R.array.settings_states);
            // An index outside the array keeps the summary from the XML.
            if (Configuration.STATE >= 0 && Configuration.STATE < states.length)
                findPreference("state").setSummary(states[Configuration.STATE]);

            // Registered here and unregistered in onDestroy, so the listener lives as long as the
            // fragment.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onDestroy() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The licence preferences store the new licence, the cached level must be read again
            if ("ekasaLicense".equals(key))
                DataHelper.resetLicenseLevel();
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Every click is remembered, not only those of the special preferences, so repeatClick
            // can replay whichever one waited on a permission.
            clickedScreen = preferenceScreen;
            clickedPreference = preference;
            Activity activity = getActivity();

            if (preference instanceof StoragePathPreference) {
                // From API 23 the folder comes from the system picker, once storage access is granted
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isStorageAccessGranted())
                    activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_CODE_STORAGE_PATH);
                // Without access nothing is started, but the click is still consumed. After access
                // is granted, repeatClick clicks the preference again, the click comes back here,
                // and the picker opens.
                return true;
            }
            if (preference instanceof ImagePreference) {
                activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_CODE_IMAGE);
                return true;
            }
            if (preference instanceof AccountPreference) {
                activity.startActivityForResult(((AccountPreference) preference).createAccountIntent(), REQUEST_CODE_ACCOUNT);
                return true;
            }
            if ("state".equals(preference.getKey())) {
                DialogFragmentStates.newInstance().show(((AppCompatActivity) activity).getSupportFragmentManager(), "dialogStates");
                return true;
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        private boolean isStorageAccessGranted() {
            // From API 33 this checks all-files access; below it, the runtime write permission.
            if (Build.VERSION.SDK_INT >= 33)
                return Environment.isExternalStorageManager();
            return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * The preferences drop a click that has to wait for a permission; once it is granted the
         * same preference is clicked again, so its action goes on.
         */
        void repeatClick() {
            if (clickedScreen == null || clickedPreference == null) return;
            // onItemClick takes a position, so the stored preference is searched for in its
            // screen's root adapter. If it is no longer listed there, nothing happens.
            ListAdapter adapter = clickedScreen.getRootAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i) == clickedPreference) {
                    // Only the position is used to find the preference; the parent and the view
                    // are passed as null.
                    clickedScreen.onItemClick(null, null, i, 0);
                    return;
                }
            }
        }
    }
}
