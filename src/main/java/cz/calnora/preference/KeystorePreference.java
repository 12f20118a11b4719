/*
 * Lets the user pick a PKCS#12 file from external storage, stores its bytes Base64-encoded as this
 * preference's value, and shows the certificate's details as a colored, tab-aligned summary. The
 * constructor reads two XML attributes that name other shared-preference keys: one where the
 * chosen file name is written, and one from which the keystore password is read. A click checks
 * storage permission and opens a file-selection dialog. onFileSelected then persists the data and
 * rebuilds the summary, and onAttachedToActivity reconnects a dialog restored after recreation.
 * The summary is cached in a field and applied in onBindView.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TabStopSpan;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;

import cz.calnora.DialogFragmentSelectFile;
import cz.calnora.Utils;
import cz.calnora.eet.babisjevul.Configuration;
import cz.calnora.eet.babisjevul.R;
import cz.calnora.eet.babisjevul.RmsHungary;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

public class KeystorePreference extends Preference implements DialogFragmentSelectFile.OnFileSelectedListener {

    private static final String MOBILECITYNS = "http://calnora.cz";
    private static final String TAG_FRAGMENT = "dialogSelectFile";

    /**
     * mask is the file pattern given to the dialog; keyCertName and keyCertPass hold the keys of
     * other shared-preference entries, not their values.
     */
    private String mask = "*.p12", keyCertName, keyCertPass;

    private CharSequence summary;

    public KeystorePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        keyCertName = attrs.getAttributeValue(MOBILECITYNS, "keyCertName");
        keyCertPass = attrs.getAttributeValue(MOBILECITYNS, "keyCertPass");
        // A failure while building the summary here leaves summary null, so the preference shows
        // no summary until a file is chosen.
        try {
            summary = createSummary();
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    protected void onClick() {
        super.onClick();

        // Without storage permission the click ends here; the helper is given request code 13.
        if (!PreferenceHelper.isStoragePermissionsGranted((Activity) getContext(), 13)) return; // no permissions granted

        // The dialog starts at the external storage root and lists files that match mask.
        DialogFragmentSelectFile dialog = DialogFragmentSelectFile.newInstance(Environment.getExternalStorageDirectory() + "/", mask, false);
        dialog.setListener(this);
        // The tag lets onAttachedToActivity find this dialog again after the activity is
        // recreated.
        dialog.show(((Activity) getContext()).getFragmentManager(), TAG_FRAGMENT);
    }

    @Override
    public void onFileSelected(String filename) {
        try {
            // The whole file is read into memory and stored as single-line Base64 under this
            // preference's own key, which is where createSummary decodes it from; if reading
            // fails, nothing is persisted and the error is only printed.
            persistString(Base64.encodeToString(Utils.convertStreamToByteArray(new FileInputStream(filename)), Base64.NO_WRAP));
            // Only the part after the last '/' is kept, e.g. "/sdcard/certs/shop.p12" becomes
            // "shop.p12", and that becomes the first line of the summary.
            filename = filename.substring(filename.lastIndexOf('/') + 1);
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(keyCertName, filename).apply();
            // The field is updated as well, so later onBindView calls show the new text rather
            // than the one built in the constructor.
            setSummary(summary = createSummary());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        try {
            // A dialog shown before the activity was recreated is found by its tag; setting the
            // listener again routes its result to this instance.
            DialogFragmentSelectFile dialog = (DialogFragmentSelectFile) ((Activity) getContext()).getFragmentManager().findFragmentByTag(TAG_FRAGMENT);
            if (dialog != null) dialog.setListener(this);
        } catch (Exception ignore) { }
    }

    @Override
    protected void onBindView(View view) {
        // The summary is set before super binds the view, so the bound view shows the cached text.
        setSummary(summary);
        super.onBindView(view);
    }

    /**
     * Builds a first line with the stored file name (empty if none), followed by a block with the
     * certificate data or an error text.
     */
    private CharSequence createSummary() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // prvni radek
        sb.append(PreferenceManager.getDefaultSharedPreferences(getContext()).getString(keyCertName, ""));

        int color;
        String rad;

        try {
            String pass = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(keyCertPass, "");
            String certData = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), "");

            InputStream p12Stream = new ByteArrayInputStream(Base64.decode(certData, android.util.Base64.DEFAULT));

            KeyStore keystore = KeyStore.getInstance("pkcs12");

            // A wrong password or corrupt data makes load throw IOException, which ends in the
            // first catch and shows CAN_NOT_DISPLAY_CERTIFICATE.
            keystore.load(p12Stream, pass.toCharArray());
            // A keystore without aliases makes nextElement throw, and that exception is not caught
            // here; both callers catch it.
            String keyAlias = keystore.aliases().nextElement(); // pouzije se prvni alias
            X509Certificate cert = (X509Certificate) keystore.getCertificate(keyAlias);

            BigInteger serial = cert.getSerialNumber();
            Date since = cert.getNotBefore();
            Date until = cert.getNotAfter();

            // RFC 1779 form gives a comma-separated "CN=..., O=..." string, which the branches
            // below parse or print.
            String subject = cert.getSubjectX500Principal().getName(X500Principal.RFC1779);
            // Configuration.STATE selects the layout: 1 gives a decimal serial and a DIČ, 4 gives
            // a hex serial and fields parsed by RmsHungary, and any other value gives a hex serial
            // and the full subject.
            if (Configuration.STATE == 1) {
                // najdu a naparsuju DIC
                String[] parts = subject.split(",");
                String dic = "";
                for (String part : parts) {
                    // The "+ 3" skips "CN=" but keeps the "CZ" prefix, e.g. the part "
                    // CN=CZ12345678" yields "CZ12345678"; if no part matches, dic stays empty.
                    int indexCN = part.indexOf("CN=CZ");
                    if (indexCN >= 0) {
                        dic = part.substring(indexCN + 3).trim();
                        break;
                    }
                }
                // Each label ends with a tab, so the values line up at the tab stop set below.
                rad = "\n\nČíslo    \t" + serial +
                        "\nPlatnost \t" + Utils.getDateAsString(since.getTime()) + " - " + Utils.getDateAsString(until.getTime()) +
                        "\nDIČ      \t" + dic;
            } else {
                if (Configuration.STATE == 4) {

                    rad = "\n\nSerial   \t" + serial.toString(16) +
                            "\nValidity \t" + Utils.getDateAsString(since.getTime()) + " - " + Utils.getDateAsString(until.getTime()) +
                            "\nTax No.  \t" + RmsHungary.getProviderTaxNumber(subject) +
                            "\nCat. No. \t" + RmsHungary.getProviderCateringNumber(subject) +
                            "\nSystem ID\t" + RmsHungary.getRmsSystemIdentifier(subject) +
                            "\nVersion  \t" + RmsHungary.getRmsSystemVersion(subject);


                } else {
                    rad = "\n\nSerial   \t" + serial.toString(16) +
                            "\nValidity \t" + Utils.getDateAsString(since.getTime()) + " - " + Utils.getDateAsString(until.getTime()) +
                            "\nCN       \t" + subject;

                }
            }
            // Blue marks success; every catch below sets red instead.
            color = 0xff03a9f4;

        } catch (IOException e) {

            rad = "\n\n" + getContext().getString(R.string.CAN_NOT_DISPLAY_CERTIFICATE);
            color = 0xfff44336;
        } catch (KeyStoreException e) {
            rad = "\n\nError: your system does not support keystore PKCS12.";
            color = 0xfff44336;
        } catch (java.security.cert.CertificateException e) {
            rad = "\n\nError: Can not access certificate in keystore.";
            color = 0xfff44336;
        } catch (NoSuchAlgorithmException e) {
            rad = "\n\nError: Particular cryptographic algorithm is requested but is not available in the environment.";
            color = 0xfff44336;
        }
        // Converts 80 dp to pixels, since densityDpi / 160 is the scale factor; e.g. at 480 dpi, 3
        // × 80 = 240 px.
        int colGap = (int) (getContext().getResources().getDisplayMetrics().densityDpi / 160F * 80F);
        SpannableString ss1 = new SpannableString(rad);
        ss1.setSpan(new ForegroundColorSpan(color), 0, ss1.length(), 0);
        // Both spans cover only the appended block, so the file-name line keeps the default style.
        ss1.setSpan(new TabStopSpan.Standard(colGap), 0, ss1.length(), 0);
        sb.append(ss1);

        return sb;
    }
}
