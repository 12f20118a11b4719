/*
 * Checkbox for a built-in printer, enabled only on recognised hardware codes and only when the
 * license level has the 0x4000 bit set. The constructor reads the hardware code once, shows a
 * device label as the summary for known codes, and leaves every other code disabled with its
 * summary unchanged.
 */
package cz.calnora.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import cz.calnora.eet.babisjevul.Configuration;
import cz.calnora.eet.babisjevul.DataHelper;

public class CheckBoxPreferenceInnerPrinter
        extends CheckBoxPreference {
    public CheckBoxPreferenceInnerPrinter(Context context, AttributeSet attrs) {
        super(context, attrs);
        int hardware = Configuration.getHardware();
        // The mask tests a single bit and other bits are ignored: a level of 0x4001 counts as
        // licensed, while 0x0001 does not.
        boolean licensed = (DataHelper.getLicenseLevel(context) & 0x4000) > 0;
        boolean enabled = false;

        //podporovaný hardware s vnitřní tiskárnou, povolení podle licence
        switch (hardware) {
            // Several codes share a label (1 and 2; 3 to 5; 7 and 8; 10, 11 and 103), and every
            // known case takes enabled from the license bit alone.
            case 1:
            case 2:
                setSummary("Jaltevex");
                enabled = licensed;
                break;
            case 3:
            case 4:
            case 5:
                setSummary("Sunmi");
                enabled = licensed;
                break;
            case 6:
                setSummary("P2000");
                enabled = licensed;
                break;
            case 7:
            case 8:
                setSummary("ZKC");
                enabled = licensed;
                break;
            case 9:
                setSummary("Zonerich");
                enabled = licensed;
                break;
            case 10:
            case 11:
                setSummary("iMachine");
                enabled = licensed;
                break;
            case 12:
                setSummary("TC");
                enabled = licensed;
                break;
            case 13:
                setSummary("ACLAS");
                enabled = licensed;
                break;
            case 14:
                setSummary("Tianyu");
                enabled = licensed;
                break;
            case 15:
                setSummary("Telpo");
                enabled = licensed;
                break;
            case 17:
                setSummary("ZCS Z108");
                enabled = licensed;
                break;
            case 18:
                setSummary("PAX");
                enabled = licensed;
                break;
            case 103:
                setSummary("iMachine");
                enabled = licensed;
                break;
            // Codes without a case, such as 16 or 0, keep enabled false, so the box stays disabled
            // whatever the license.
            default:
                break;
        }

        // Called after the switch, so this hardware and license decision overrides whatever
        // enabled state the superclass set.
        setEnabled(enabled);
    }
}
