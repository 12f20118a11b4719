/*
 * Collects a date range, and for saving also a file name, then passes it to the hosting
 * ActivityReceipts. The save type calls onFilenameDone and the delete type calls onDeleteReceipts.
 * Every edit in any of the three fields revalidates the input and enables OK only when the input
 * is acceptable. Both dates are read in the dd.MM.yyyy pattern, and the upper bound is moved to
 * the end of the "to" day.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import cz.calnora.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DialogFragmentSave extends DialogFragment implements TextWatcher {

    /**
     * These values are stored under "dialogtype". The delete type hides the file name row and
     * skips the name check.
     */
    public static final int DIALOGTYPE_SAVE_RECEIPTS = 0;
    public static final int DIALOGTYPE_DELETE_RECEIPTS = 1;

    AlertDialog dialog;
    EditText editName;
    EditText editFrom;
    EditText editTo;
    int dialogtype;

    public static DialogFragmentSave newInstance(int dialogType, int titleId, String defaultName) {
        DialogFragmentSave f = new DialogFragmentSave();

        Bundle bundle = new Bundle();
        bundle.putInt("dialogtype", dialogType);
        bundle.putInt("titleId", titleId);
        bundle.putString("filename", defaultName);
        f.setArguments(bundle);

        return f;
    }

    /**
     * This variant takes a message instead of a default name. The other variant leaves messageId
     * absent, which reads back as 0 and shows no message.
     */
    public static DialogFragmentSave newInstance(int dialogType, int titleId, int messageId) {
        DialogFragmentSave f = new DialogFragmentSave();

        Bundle bundle = new Bundle();
        bundle.putInt("dialogtype", dialogType);
        bundle.putInt("titleId", titleId);
        bundle.putInt("messageId", messageId);
        f.setArguments(bundle);

        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        dialogtype = getArguments().getInt("dialogtype");
        int titleId = getArguments().getInt("titleId");
        int messageId = getArguments().getInt("messageId");

        View linearLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_save, null);

        if(dialogtype == DIALOGTYPE_DELETE_RECEIPTS){
            linearLayout.findViewById(R.id.linearLayout_filename).setVisibility(View.GONE);
        }

        editName = linearLayout.findViewById(R.id.editText_filename);
        editFrom = linearLayout.findViewById(R.id.editText_from);
        editTo = linearLayout.findViewById(R.id.editText_to);

        // Defaults are filled only on first creation, so text restored after recreation is kept.
        // The defaults are the given name, a fixed start date and today as the end.
        if(savedInstanceState == null){
            String defFilename = getArguments().getString("filename");
            editName.setText(defFilename);

            editFrom.setText("1.1.2017");

            String to = Utils.getDateAsString(System.currentTimeMillis());
            editTo.setText(to);
        }

        // The listeners are added after the defaults are set, so filling the fields does not run
        // validation.
        editName.addTextChangedListener(this);
        editFrom.addTextChangedListener(this);
        editTo.addTextChangedListener(this);

        dialog = new AlertDialog.Builder(getContext())
                .setTitle(titleId)
                .setView(linearLayout)
                .setMessage(messageId != 0 ? getString(messageId) : null)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String name = editName.getText().toString();

                            // If either date does not parse, the catch below ends the click
                            // without calling the activity.
                            Date dfrom = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).parse(editFrom.getText().toString());
                            Date dto = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).parse(editTo.getText().toString());

                            // end of day
                            long endOfDayOffset = 3600 * 1000 * 24;

                            // One day is 3600 × 1000 × 24 = 86,400,000 ms. The "to" date parses to
                            // its midnight, so adding one day makes the range end at the following
                            // midnight and include the whole last day.
                            if (dialogtype == DIALOGTYPE_SAVE_RECEIPTS){
                                ((ActivityReceipts) getActivity()).onFilenameDone(name, dfrom.getTime(), dto.getTime() + endOfDayOffset);
                            } else if (dialogtype == DIALOGTYPE_DELETE_RECEIPTS) {
                                ((ActivityReceipts) getActivity()).onDeleteReceipts(dfrom.getTime(), dto.getTime() + endOfDayOffset);
                            }
                        } catch (Exception e) {
                        }
                    }
                })
                .setNeutralButton(R.string.Cancel, null)
                .create();

        return dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean validFilename = true;
        boolean validName = false;
        boolean validResult = false;

        try {
            String name = editName.getText().toString();

            // A save needs a non-empty name without /, \ or :. A delete skips this check.
            if (dialogtype == DIALOGTYPE_SAVE_RECEIPTS && ( name.isEmpty() || (name.contains("/")) || (name.contains("\\")) || (name.contains(":")))) {
                validFilename = false;
            }

            if (validFilename) {
                Date dfrom = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).parse(editFrom.getText().toString());
                Date dto = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).parse(editTo.getText().toString());
                // Equal dates are accepted and select a single day.
                if (dto.after(dfrom) || dto.equals(dfrom)) {
                    validName = true;
                }

                if(validFilename && validName){
                    validResult = true;
                }
            }
        } catch (Exception e) {
        }

        // Any exception, such as a date that does not parse, leaves validResult false and disables
        // OK.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(validResult);
    }
}
