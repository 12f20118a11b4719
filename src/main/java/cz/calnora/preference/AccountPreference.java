/*
 * Keeps the name of a chosen Google account as the persisted string and shows it as the summary.
 * When no name is stored, it shows a red prompt and tells dependents to disable.
 * createAccountIntent opens the system chooser, and the picked name is expected back through
 * setValue.
 */
package cz.calnora.preference;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

public class AccountPreference extends Preference {

    public AccountPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        String value = getPersistedString("");

       if(value != null && !value.isEmpty()) {
            setSummary(value);
        } else {
            setSummary(PreferenceHelper.getRedText("Vyberte účet"));
            notifyDependencyChange(true);
        }

        super.onBindView(view);
    }

    public Intent createAccountIntent() {
        Intent intent;
        String value = getPersistedString("");
        Account account = null;
        try {
            account = new Account(value,"com.google");
        } catch (Exception e) {
            //nothing
        }
        // Only Google accounts are listed and the chooser always prompts; the stored account is
        // preselected when one could be built.
        intent = AccountManager.newChooseAccountIntent(account, null, new String[] {"com.google"}, true, null, null, null, null);
        return intent;
    }

    public void setValue(String value) {
        persistString(value);
        setSummary(value);
        notifyDependencyChange(false);
    }

}
