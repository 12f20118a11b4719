/*
 * Shows the entered text in the summary as it would look once formatted, using a format code
 * stored under another preference key and checked against a regex. Both the key and the regex come
 * from the XML attributes. The summary is rebuilt whenever the view is bound and after the edit
 * dialog closes.
 */
package cz.calnora.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;

import cz.calnora.eet.babisjevul.R;

public class FormatedTextPreference extends EditTextPreference {
    private static final String MOBILECITYNS = "http://calnora.cz";

    /**
     * Key of the preference that holds the format code. It is read from the layout attributes and
     * is null when the attribute is absent.
     */
    private final String forKey;
    private final String regex;

    public FormatedTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        forKey = attrs.getAttributeValue(MOBILECITYNS, "forKey");
        regex = attrs.getAttributeValue(MOBILECITYNS, "regex");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The dialog may have changed the text, so the summary is recomputed from the stored value
        // after the superclass handles the dismissal.
        setSummary(getSummary(getText()));
    }

    @Override
    protected void onBindView(View view) {
        // Set before the superclass binds so the summary view already shows text derived from the
        // current value.
        setSummary(getSummary(getText()));
        super.onBindView(view);
    }

    private CharSequence getSummary(CharSequence input)
    {
        CharSequence formatedNumber = null;
        if (input != null) {
            // Falls back to format "1" when no format has been stored yet.
            String format = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(forKey, "1");
            // A null result from the check is treated as a wrong format in the branch below.
            formatedNumber = PreferenceHelper.checkValue(PreferenceHelper.getFormattedNumber(input.toString(), format), regex);
        }

        SpannableStringBuilder text = new SpannableStringBuilder();
        // Empty or null input shows the hint and never reaches the error branch, even though
        // formatting was skipped.
        if (input == null || input.length() == 0)
        {
            text.append(getContext().getString(R.string.Receipt_number_format_info));
        }
        else if (formatedNumber == null)
        {
            text.append(getContext().getString(R.string.Wrong_format_)).append(input);
        }
        else
        {
            text.append(getContext().getString(R.string.Example_)).append(formatedNumber);
        }

        return text;
    }

}
