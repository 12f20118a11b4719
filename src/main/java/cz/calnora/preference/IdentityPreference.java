/*
 * Imports identification data: the user picks an XML file, the file is checked to parse, and its
 * bytes are written through the Chdu singleton. On success, the returned block key becomes this
 * preference's value and the raw XML is stored under KEY_DATA_IDENTITY. The summary is built from
 * those stored values plus the authorization XML and a certificate password from other
 * preferences. Each line is colored blue or red by format checks or by mismatches with the
 * authorization data, and the same pass stores the "isTaxable" flag. A click needs storage
 * permission and an initialized Chdu first. The file dialog is found again by TAG_FRAGMENT when
 * the activity re-attaches.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;

import cz.calnora.DialogFragmentOk;
import cz.calnora.DialogFragmentSelectFile;
import cz.calnora.Utils;
import cz.calnora.eet.babisjevul.DataHelper;
import cz.calnora.eet.babisjevul.R;

import java.io.FileInputStream;
import java.io.InputStream;

import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.datamessages.AuthData;
import sk.meldelor.ekasa.datamessages.IdentityData;

public class IdentityPreference extends Preference implements DialogFragmentSelectFile.OnFileSelectedListener {

    private static final String MOBILECITYNS = "http://calnora.cz";
    public static final String KEY_DATA_IDENTITY = "xmlIdentity";
    private static final String KEY_DATA_AUTH = "xmlAuth";

    private static final String TAG_FRAGMENT = "dialogSelectFile";

    /**
     * These colors are package-visible because ImagePreference reuses RED for its clear button.
     */
    static final int RED = 0xFFF44336;
    static final int BLUE = 0xFF03A9F4;

    /**
     * Cached summary, computed in the constructor and again after a successful import, then
     * reapplied on every bind.
     */
    private CharSequence summary;
    private String mask = "*.xml";
    /**
     * Holds the name of the preference key that stores the certificate password, not the password
     * itself. It is used as a key in createSummary.
     */
    private String keyCertPass;

    public IdentityPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        keyCertPass = attrs.getAttributeValue(MOBILECITYNS, "keyCertPass");
        // If building the summary fails here, summary stays null and binding shows no summary.
        try {
            summary = createSummary();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onClick() {
        super.onClick();

        // If the permission check reports false, the click does nothing more.
        if (!PreferenceHelper.isStoragePermissionsGranted(((Activity)getContext()), 13))
            return;

        if (!Chdu.getInstance().isInitialized())
        {
            DialogFragmentOk.newInstance("", getContext().getString(R.string.Connect_CHDU_))
                    .show(((Activity) getContext()).getFragmentManager(), "dialogOk");
        }
        else
        {
            // The picker starts at the external storage root and is filtered by mask, so only
            // files matching "*.xml" are offered.
            DialogFragmentSelectFile dialog = DialogFragmentSelectFile.newInstance(Environment.getExternalStorageDirectory() + "/", mask, false);
            // Registers this preference so the selected path comes back through onFileSelected.
            dialog.setListener(this);
            dialog.show(((Activity) getContext()).getFragmentManager(), TAG_FRAGMENT);
        }
    }

    @Override
    public void onFileSelected(String filename) {
        try {

            // Checked again at selection time, not only when the preference was clicked.
            if (!Chdu.getInstance().isInitialized())
            {
                DialogFragmentOk.newInstance(getContext().getString(R.string.Error), getContext().getString(R.string.CHDU_is_not_connected_))
                        .show(((Activity) getContext()).getFragmentManager(), "dialogOk");
            }
            else
            {

                InputStream is = new FileInputStream(filename);
                byte[] data = Utils.convertStreamToByteArray(is);
                // Decodes the bytes with the platform default charset. The same string is later
                // re-encoded for writing and stored as text.
                String xml = new String(data);
                try {
                    // Validation only: parsing the XML and calling length() on the cash register
                    // code throws on bad XML or a null code. Either failure rejects the file
                    // before anything is written or stored.
                    new IdentityData(xml).getCashRegisterCode().length();
                }
                catch (Exception e) {
                    DialogFragmentOk.newInstance(getContext().getString(R.string.Error), getContext().getString(R.string.Selected_file_does_not_contain_identification_data))
                            .show(((Activity) getContext()).getFragmentManager(), "dialogOk");
                    return;
                }

                // A null block key means the write failed. The preference value and the stored XML
                // are only updated when a key is returned.
                String identityBlockKey = Chdu.getInstance().writeFile((byte) 0x05, xml.getBytes());
                if (identityBlockKey != null) {
                    // Stored under getKey(). createSummary reads it back as des and requires it to
                    // be non-empty.
                    persistString(identityBlockKey);
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                            .putString(KEY_DATA_IDENTITY, xml).apply();

                    DataHelper.resetLicenseLevel();

                    // apply() updates the in-memory SharedPreferences at once, so the rebuilt
                    // summary already sees the new XML.
                    summary = createSummary();
                    setSummary(summary);
                }
                else
                {
                    DialogFragmentOk.newInstance(getContext().getString(R.string.Error), getContext().getString(R.string.Cannot_write_to_CDHU_))
                            .show(((Activity) getContext()).getFragmentManager(), "dialogOk");
                }
            }

        } catch (Exception e) {
            // File read errors only reach the log. No dialog is shown in this case.
            e.printStackTrace();
        }
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();

        // vznikol ActivitySettings dialog a pripoji naspat
        try {
            // A cast failure or a non-Activity context is swallowed, leaving any existing dialog
            // without a listener.
            DialogFragmentSelectFile dialogFragmentSelectFile = (DialogFragmentSelectFile) ((Activity) getContext()).getFragmentManager().findFragmentByTag(TAG_FRAGMENT);
            if (dialogFragmentSelectFile != null) {
                dialogFragmentSelectFile.setListener(this);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onBindView(View view) {
        setSummary(summary);
        super.onBindView(view);
    }

    private CharSequence createSummary() {
        final SpannableStringBuilder description = new SpannableStringBuilder();
        try {

            String des = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(this.getKey(), "");
            String xml = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(KEY_DATA_IDENTITY, "");
            String authorizationXml = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(KEY_DATA_AUTH, "");
            String keyCertPassword = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(keyCertPass, "");
            // A missing block key or missing XML shows only the red prompt. In that case the
            // "isTaxable" flag is not touched.
            if (des.isEmpty() || xml.isEmpty())
                return description.append(PreferenceHelper.createFormattedText(getContext(), getContext().getString(R.string.Select_XML_file_with_identification_data_), RED));

            IdentityData identityData = new IdentityData(xml);
            String dic = identityData.getDic();
            String ico = identityData.getIco();
            String icdph = identityData.getIcDph();
            String opid = identityData.getCashRegisterCode();
            String nazov = identityData.getCorporateBodyFullName();
            // adresa1 is postal code plus municipality and adresa2 is the street. The summary
            // shows the street line first.
            String adresa1 = identityData.getPhysicalAddress().getPostalCode() + " " + identityData.getPhysicalAddress().getMunicipality();
            String adresa2 = identityData.getPhysicalAddress().getStreetNameWithNumbers();

            // Both stay null when the authorization XML is missing or fails to parse with the
            // stored password. The mismatch checks below are then skipped and those lines stay
            // blue.
            String dicAuth = null;
            String pidAuth = null;
            try {
                AuthData authorizationData = new AuthData(authorizationXml, keyCertPassword);
                dicAuth = authorizationData.getDic();
                pidAuth = authorizationData.getCashRegisterCode();
            }
            catch (Exception e)
            {}

            // red when it differs from the authorization data
            description.append(PreferenceHelper.createFormattedText(getContext(), getContext().getString(R.string.TaxID) + "\t" + dic, dicAuth != null && !dicAuth.equals(dic) ? RED : BLUE));

            if (ico != null)
                description.append(PreferenceHelper.createFormattedText(getContext(), "\n" + getContext().getString(R.string.BussinesID) + "\t" + ico, ico.matches("[0-9]{8}") ? BLUE : RED));

            if (icdph != null)
                description.append(PreferenceHelper.createFormattedText(getContext(), "\n" + getContext().getString(R.string.IC_DPH) + "\t" + icdph, icdph.matches("SK[0-9]{8,10}") ? BLUE : RED));

            // red when it differs from the authorization data
            description.append(PreferenceHelper.createFormattedText(getContext(), "\n" + getContext().getString(R.string.Cashdesk) + "\t" + opid, pidAuth != null && !pidAuth.equals(opid) ? RED : BLUE));


            description.append(PreferenceHelper.createFormattedText(getContext(), "\n" + getContext().getString(R.string.Company) + "\t" + nazov, BLUE));
            description.append(PreferenceHelper.createFormattedText(getContext(), "\n           \t" + adresa2, BLUE));
            description.append(PreferenceHelper.createFormattedText(getContext(), "\n           \t" + adresa1, BLUE));

            // Branch lines are added only when the identity data reports more than one address.
            if (!identityData.isOneAddress())
            {
                String adresaPobocky1 = identityData.getOrganizationUnitName();
                String adresaPobocky2 = identityData.getOrganizationAddress().getPostalCode() + " " + identityData.getOrganizationAddress().getMunicipality();
                String adresaPobocky3 = identityData.getOrganizationAddress().getStreetNameWithNumbers();

                // With a unit name, the Shop line shows the name and the street goes on the next
                // line. Without one, the street takes the Shop line. The postal line always
                // follows.
                if (adresaPobocky1 != null) {
                    description.append(PreferenceHelper.createFormattedText(getContext(), "\n" + getContext().getString(R.string.Shop) + "\t" + adresaPobocky1, BLUE));
                    description.append(PreferenceHelper.createFormattedText(getContext(), "\n           \t" + adresaPobocky3, BLUE));
                } else
                    description.append(PreferenceHelper.createFormattedText(getContext(), "\n" + getContext().getString(R.string.Shop) + "\t" + adresaPobocky3, BLUE));
                description.append(PreferenceHelper.createFormattedText(getContext(), "\n           \t" + adresaPobocky2, BLUE));
            }

            // isTaxable is true exactly when an IC DPH value is present. It is rewritten on every
            // summary build that reaches this point, including the one in the constructor.
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                    .putBoolean("isTaxable", icdph != null)
                    .apply();

        } catch (Exception e) {
            // The red error text is appended after whatever lines were already built, so a partial
            // summary can precede it.
            String err = getContext().getString(R.string.Error_occured_) + e.getMessage();
            description.append(PreferenceHelper.createFormattedText(getContext(), err, RED));
        }
        return description;
    }
}
