/*
 * Lets the user pick an XML file of authentication data, uploads it to the CHDU and shows the
 * certificate details as a coloured summary. onClick checks storage permission and the CHDU
 * connection, then opens a file picker whose callback, onFileSelected, validates, writes and
 * stores the file. createSummary rebuilds the summary text from shared preferences, both at
 * construction and after a successful load. onAttachedToActivity reconnects a picker kept by the
 * fragment manager, so its callback still reaches this preference. The cached summary is applied
 * on every bind.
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
import cz.calnora.eet.babisjevul.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.datamessages.AuthData;
import sk.meldelor.ekasa.datamessages.IdentityData;

public class AuthenticationPreference
        extends Preference
        implements DialogFragmentSelectFile.OnFileSelectedListener {
    /**
     * File filter handed to the picker; only names matching it are offered.
     */
    private String mask;
    private CharSequence summary;

    public static final String KEY_DATA_AUTH = "xmlAuth";
    private static final String KEY_DATA_IDENTITY = "xmlIdentity";
    private static final String TAG_FRAGMENT = "dialogSelectFile";
    private static final String MOBILECITYNS ="http://calnora.cz";
    /**
     * Name of the shared-preference key that holds the certificate password, read from the
     * keyCertPass attribute in the custom namespace; createSummary looks up the password under
     * that key.
     */
    private String keyCertPass;

    /**
     * ARGB summary colours: red for errors, mismatches or expiry, purple for validity ending
     * within 30 days, blue otherwise.
     */
    static final int RED = 0xfff44336;
    static final int BLUE = 0xff03a9f4;
    static final int PURPLE = 0xff9c27b0;

    public AuthenticationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mask = "*.xml";
        keyCertPass = attrs.getAttributeValue(MOBILECITYNS, "keyCertPass");
        try {
            summary = createSummary();
        } catch (Exception e) {
            //nothing
        }
    }

    @Override
    protected void onClick() {
        super.onClick();
        //kontrola práv
        if(!PreferenceHelper.isStoragePermissionsGranted((Activity)getContext(), 13)) return;

        // Without a connected CHDU the upload cannot happen, so an informational dialog is shown
        // instead of the picker.
        if(!Chdu.getInstance().isInitialized()) {
            DialogFragmentOk newFragment = DialogFragmentOk.newInstance("", getContext().getString(R.string.Connect_CHDU_));
            newFragment.show(((Activity) getContext()).getFragmentManager(), "dialogOk");
            return;
        }
        //zobrazení dig.souboru
        DialogFragmentSelectFile newFragment = DialogFragmentSelectFile.newInstance(Environment.getExternalStorageDirectory() + "/", mask, false);
        //nastavení odposlechu listview
        newFragment.setListener(this);
        //zobrazení dialogu
        newFragment.show(((Activity) getContext()).getFragmentManager(), "dialogSelectFile");
    }

    @Override
    public void onFileSelected(String filename) {
        try {
            // The connection is checked again because it can change while the picker is open.
            if(!Chdu.getInstance().isInitialized()) {
                DialogFragmentOk newFragment = DialogFragmentOk.newInstance(getContext().getString(R.string.Error), getContext().getString(R.string.CHDU_is_not_connected_));
                newFragment.show(((Activity) getContext()).getFragmentManager(), "dialogOk");
            } else {
                InputStream in = new FileInputStream(filename);
                byte[] buff = Utils.convertStreamToByteArray(in);
                String xmlauth = new String(buff);
                //test načtení dat bez hesla
                try {
                    // Parsing with a null password and touching getData() serves as a content
                    // check: any exception means the file is not authentication data, and the
                    // method returns before anything is written.
                    AuthData auth = new AuthData(xmlauth, null);
                    int x = auth.getData().length();
                } catch (Exception e) {
                    DialogFragmentOk newFragment = DialogFragmentOk.newInstance(getContext().getString(R.string.Error), getContext().getString(R.string.Selected_file_does_not_contain_authentication_data));
                    newFragment.show(((Activity) getContext()).getFragmentManager(), "dialogOk");
                    return;
                }
                //nahrát do chdu
                String errs = Chdu.getInstance().writeFile((byte) 4, xmlauth.getBytes());
                if (errs != null) {
                    //všechno ok => uložit do pref. a zobrazit přečtená data
                    persistString(errs);
                    // The XML is also saved under KEY_DATA_AUTH; createSummary needs both this
                    // entry and the persisted value to be non-empty before it shows details.
                    PreferenceManager.getDefaultSharedPreferences(getContext())
                            .edit().putString(KEY_DATA_AUTH, xmlauth).apply();
                    summary = createSummary();
                    setSummary(summary);
                } else {
                    //chyba!
                    DialogFragmentOk newFragment = DialogFragmentOk.newInstance(getContext().getString(R.string.Error), getContext().getString(R.string.Cannot_write_to_CDHU_));
                    newFragment.show(((Activity) getContext()).getFragmentManager(), "dialogOk");
                }
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        //opětovné nastavení odposlechu pro dialogSelectFile
        try {
            // Looks up the same tag that onClick uses, so a picker restored with the activity gets
            // this instance as its listener again; errors here are ignored.
            DialogFragmentSelectFile fragment = (DialogFragmentSelectFile) ((Activity) getContext())
                    .getFragmentManager().findFragmentByTag(TAG_FRAGMENT);
            if (fragment != null) fragment.setListener(this);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onBindView(View view) {
        // Applies the cached text, so binding never re-reads preferences.
        setSummary(summary);
        super.onBindView(view);
    }

    private CharSequence createSummary() {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        try {
            String xmlAuthOld, xmlAuth, xmlIden;
            // Four values drive the summary: the persisted upload result, the identity XML, the
            // authentication XML and the password stored under the key named by keyCertPass;
            // missing entries read as empty.
            xmlAuthOld = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), "");
            xmlIden = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(KEY_DATA_IDENTITY, "");
            xmlAuth = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(KEY_DATA_AUTH, "");
            String certPass = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(keyCertPass, "");

            // Details appear only after a successful upload has stored both the result and the
            // XML.
            if(xmlAuthOld.isEmpty() || xmlAuth.isEmpty()) {
                sb.append(PreferenceHelper.createFormattedText(getContext(), getContext().getString(R.string.Select_XML_file_with_authentication_data_), RED));
            } else {
                int color = BLUE;
                // A decoding failure falls into one of the catch blocks below, each of which gives
                // its own red message.
                AuthData authData = new AuthData(xmlAuth, certPass);
                String cDic = authData.getDic();
                String cDkp = authData.getCashRegisterCode();
                BigInteger cCrt = authData.getSerial();            //certifikát - sériové číslo
                long cTill = authData.getDateUntil().getTime();

                //DIC a kasa kontrola
                String iDic = null;
                String iDkp = null;
                try {
                    // Identity data is optional here: if it cannot be parsed, both values stay
                    // null and the tax ID and cash desk lines stay blue.
                    IdentityData iden = new IdentityData(xmlIden);
                    iDic = iden.getDic();
                    iDkp = iden.getCashRegisterCode();
                } catch (Exception e) {
                }
                // A line turns red only when identity data exists and its value differs from the
                // certificate's.
                sb.append(PreferenceHelper.createFormattedText(getContext(), getContext().getString(R.string.TaxID) + "\t" + cDic,
                        (iDic == null || iDic.equals(cDic)) ? color : RED));
                sb.append(PreferenceHelper.createFormattedText(getContext(), "\n" + getContext().getString(R.string.Cashdesk) + "\t" + cDkp,
                        (iDkp == null || iDkp.equals(cDkp)) ? color : RED));
                sb.append(PreferenceHelper.createFormattedText(getContext(), "\n" + getContext().getString(R.string.Number) + "\t" + cCrt, color));
                //platnost
                color = cTill < System.currentTimeMillis() ? RED :
                        cTill - 30L * 24 * 60 * 60 * 1000 < System.currentTimeMillis() ? PURPLE : BLUE;
                // The validity colour is chosen just above: red if already expired, purple if
                // within 30 days (30×24×60×60×1000 = 2,592,000,000 ms) of cTill, otherwise blue.
                // For example, expiry 10 days from now puts cTill minus 30 days in the past, so
                // the line is purple.
                sb.append(PreferenceHelper.createFormattedText(getContext(), "\n" + getContext().getString(R.string.Validity) + "\t" + Utils.getDatetimeAsString(cTill), color));
            }
        } catch (IOException e) {
            // Each checked exception maps to its own red message; the generic case at the end
            // appends the exception message.
            String text = getContext().getString(R.string.Could_not_display_certificate_details);
            sb.append(PreferenceHelper.createFormattedText(getContext(), text, RED));
        } catch (KeyStoreException e) {
            String text = getContext().getString(R.string.Key_store_exception);
            sb.append(PreferenceHelper.createFormattedText(getContext(), text, RED));
        } catch (CertificateException e) {
            String text = getContext().getString(R.string.Certificate_exception);
            sb.append(PreferenceHelper.createFormattedText(getContext(), text, RED));
        } catch (NoSuchAlgorithmException e) {
            String text = getContext().getString(R.string.No_such_algorithm_exception);
            sb.append(PreferenceHelper.createFormattedText(getContext(), text, RED));
        } catch (Exception e) {
            String text = getContext().getString(R.string.Error_occured_) + e.getMessage();
            sb.append(PreferenceHelper.createFormattedText(getContext(), text, RED));
        }

        // Returns whatever was appended, so an error yields a red line rather than an exception.
        return sb;
    }

}
