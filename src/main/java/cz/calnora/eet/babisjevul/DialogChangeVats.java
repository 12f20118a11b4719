/*
 * Offers, once the 2025 VAT rules apply, to move stored items from the old basic and old reduced
 * VAT rates to the current ones. checkVats loads both groups from the database and shows a
 * non-cancelable dialog with one checkbox per group. On OK it rewrites the chosen items' VAT,
 * saves them and reports the counts. Nothing is shown when neither group has items.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import cz.calnora.DialogFragmentOk;

import java.util.List;
import java.util.Locale;

import sk.meldelor.ekasa.datamessages.DataMessage;

public class DialogChangeVats {

    /**
     * Inflates views and shows dialogs, so it needs a live activity on the UI thread. It returns
     * silently before the 2025 switch or when there is nothing to convert.
     */
    public static void checkVats(ActivityMain activity) {
        if (!EkasaUtils.isYear2025Plus()) return;

        EetDb db = new EetDb();
        // The argument 1 is an item type filter passed to the query. Both lists are loaded up
        // front and captured by the button listeners below, so OK updates exactly the items
        // counted here.
        List<Item> listBasic = db.getItemsByTypeAndVat(activity, 1, DataMessage.vatRateBasicOld);
        List<Item> listReduced = db.getItemsByTypeAndVat(activity, 1, DataMessage.vatRateReducedOld);
        if (listBasic.isEmpty() && listReduced.isEmpty()) return;

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_vats_change, null);

        CheckBox checkBoxBasic = view.findViewById(R.id.checkbox_change_basic);
        CheckBox checkBoxReduced = view.findViewById(R.id.checkbox_change_reduced);

        // The layout's label text is followed directly by the count, with no separator, so a group
        // of 12 items shows the label ending in 12.
        checkBoxBasic.setText(checkBoxBasic.getText().toString() + listBasic.size());
        checkBoxReduced.setText(checkBoxReduced.getText().toString() + listReduced.size());

        // An empty group's checkbox is disabled and unchecked, so only groups that actually have
        // items can be converted.
        checkBoxBasic.setEnabled(!listBasic.isEmpty());
        checkBoxReduced.setEnabled(!listReduced.isEmpty());

        checkBoxBasic.setChecked(!listBasic.isEmpty());
        checkBoxReduced.setChecked(!listReduced.isEmpty());

        DialogInterface.OnClickListener cancel = (dialogInterface, i) -> {
            DialogFragmentOk.newInstance(null, "Zmena DPH nebola vykonaná.").show(activity.getFragmentManager(), "dialogOk");
        };

        // Items are changed in place inside the captured lists and then written back. The isEmpty
        // checks repeat the guard the disabled checkboxes already give.
        DialogInterface.OnClickListener ok = (dialogInterface, i) -> {
            String message = "";
            if (checkBoxBasic.isChecked() && !listBasic.isEmpty()) {
                for (Item item : listBasic) {
                    item.vat = DataMessage.vatRateBasic;
                }
                db.updateListItems(activity, listBasic);
                // Messages for both groups are concatenated without a separator, and %.0f prints
                // the rates with no decimals.
                message = message + String.format(Locale.getDefault(),
                        "Bolo zmenených %d položiek s DPH %.0f %% na %.0f %%.",
                        listBasic.size(), DataMessage.vatRateBasicOld, DataMessage.vatRateBasic);
            }

            if (checkBoxReduced.isChecked() && !listReduced.isEmpty()) {
                for (Item item : listReduced) {
                    item.vat = DataMessage.vatRateReduced2;
                }
                db.updateListItems(activity, listReduced);
                message = message + String.format(Locale.getDefault(),
                        "Bolo zmenených %d položiek s DPH %.0f %% na %.0f %%.",
                        listReduced.size(), DataMessage.vatRateReducedOld, DataMessage.vatRateReduced2);
            }

            // An empty message means neither box was checked, so nothing was saved and the
            // activity is not notified.
            if (message.isEmpty()) {
                message = "Zmena DPH nebola vykonaná.";
            } else {
                // Calls the activity's result handler directly with request code 2 and result code
                // 0; this happens only after at least one group was updated.
                activity.onActivityResult(2, 0, null);
            }

            new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(R.string.OK, null)
                    .create()
                    .show();
        };

        // setCancelable(false) forces the user through OK or Cancel, so one of the two listeners
        // runs.
        new AlertDialog.Builder(activity)
                .setView(view)
                .setTitle("Potrebná zmena DPH")
                .setNegativeButton(R.string.Cancel, cancel)
                .setPositiveButton(R.string.OK, ok)
                .setCancelable(false)
                .create()
                .show();
    }

}
