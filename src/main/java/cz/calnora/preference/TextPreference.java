/*
 * An edit-text preference whose summary shows the current value, with password input masked by one
 * "•" per character. The summary is checked against an optional regex, and the part that fails is
 * colored. When a "summaryEmpty" attribute is present and the value is empty, the summary set in
 * XML is shown instead. The preference can be disabled by a boolean preference named in
 * "negativeDependency".
 */
package cz.calnora.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;

public class TextPreference extends EditTextPreference {


    private final static String MOBILECITYNS = "http://calnora.cz";
    /**
     * Captured in the constructor, before any setSummary call, so it keeps the summary declared in
     * XML.
     */
    private CharSequence originalSummary;
    private String regex;
    private String summaryEmpty;
    private String dependencyNeg;

    public TextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        regex = attrs.getAttributeValue(MOBILECITYNS, "regex");
        summaryEmpty = attrs.getAttributeValue(MOBILECITYNS, "summaryEmpty");
        dependencyNeg = attrs.getAttributeValue(MOBILECITYNS, "negativeDependency");
        originalSummary = super.getSummary();
        // The preference is enabled only while the named boolean is false. A missing key counts as
        // true, which disables it. This is read once, when the preference is constructed.
        if(dependencyNeg != null)
            setEnabled(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(dependencyNeg, true));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            // replaceAll(".") turns every character except line breaks into "•". If getText()
            // returns null for a password field, the exception is swallowed and the summary is
            // left unchanged.
            CharSequence text = !isPasswordType() ? getText() : getText().replaceAll(".", "•");
            CharSequence summary = PreferenceHelper.checkValue(text, regex);
            if(summaryEmpty != null && summary.length() == 0)
                setSummary(originalSummary);
            else
                setSummary(summary);

        } catch (Exception e) {

        }
    }

    @Override
    protected void onBindView(View view) {
        // Layout editors render with isInEditMode true. In that case the summary is left as
        // declared.
        if (!view.isInEditMode()) {
            boolean passStyle = !isPasswordType();
            String text = getText();
            // passStyle is true for non-password input, so masking happens only for password
            // types.
            if(!passStyle && text != null)
            {
                text = text.replaceAll(".", "•");
            }
            CharSequence summary = PreferenceHelper.checkValue(text, regex);
            if (summaryEmpty != null && (summary == null || summary.length() == 0))
                setSummary(originalSummary);
            else
                setSummary(summary);
        }
        super.onBindView(view);
    }

    private boolean isPasswordType() {
        // Keeps only the class and variation bits, so flags such as multi-line do not affect the
        // comparison against the four password kinds.
        int variation = getEditText().getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

}
