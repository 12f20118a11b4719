/*
 * Edits a comment or note for the receipt or for one item, and keeps a per-type history of recent
 * texts. The dialog shows the current text, a title chosen by the dialog type, and a list of
 * earlier texts loaded from default shared preferences; tapping an entry copies it into the field.
 * OK trims the text, moves it to the top of the history, saves the history, and passes the text
 * and type to ActivityMain. The neutral button hands off to the barcode scanner activity instead.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import cz.calnora.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DialogFragmentComment extends DialogFragment {

    /**
     * The dialog type values also select the preference key for each history, so type 2 uses
     * "messages_2".
     */
    public static final int TYPE_RECEIPT_COMMENT = 0;
    public static final int TYPE_RECEIPT_NOTE = 1;
    public static final int TYPE_ITEM_NOTE = 2;
    public static final int TYPE_ITEM_COMMENT = 3;

    private EditText editText;

    /**
     * In-memory history for the current type, most recent first. loadMessages replaces the list
     * object, so it must run before an adapter wraps it.
     */
    private List<String> messages = new ArrayList<>();


    public static DialogFragmentComment newInstance(int dialogType, String comment, int itemPos) {
        DialogFragmentComment dialog = new DialogFragmentComment();

        Bundle args = new Bundle();
        args.putInt("dialogType", dialogType);
        args.putString("comment", comment);
        args.putInt("itemPos", itemPos);
        dialog.setArguments(args);

        return dialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int dialogType = getArguments().getInt("dialogType");
        String comment = getArguments().getString("comment");
        int itemPos = getArguments().getInt("itemPos");

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_edit_comment, null);

        editText = (EditText) view.findViewById(R.id.editText);
        editText.setText(comment);
        // A null comment leaves the field empty and skips setSelection, which would otherwise fail
        // on comment.length().
        if (comment != null) editText.setSelection(comment.length());
        // Any type value other than the first three falls through to the item comment caption.
        int caption = dialogType == TYPE_RECEIPT_COMMENT ? R.string.Comment_on_receipt :
                (dialogType == TYPE_RECEIPT_NOTE ? R.string.Note_to_receipt :
                        (dialogType == TYPE_ITEM_NOTE ? R.string.Note_to_item : R.string.Comment_to_item));

        String text = getContext().getString(caption);
        // Only the two item types append the item name in quotes, read from ActivityMain's list at
        // itemPos; the receipt types do not use itemPos for the title.
        String title = dialogType == TYPE_ITEM_COMMENT || dialogType == TYPE_ITEM_NOTE ?
                text + " '" + ((ActivityMain) getActivity()).getItems().get(itemPos).name + "'" : text;

        OnClickListener okListener = (dialog, which) -> {
            // The trimmed text is both stored in the history and passed to the activity; an empty
            // string is stored like any other.
            String message = editText.getText().toString().trim();
            addMessage(message);
            saveMessages(getContext(), dialogType);

            ((ActivityMain) getActivity()).onClickOkComment(message, dialogType);
            Utils.hideKeyboardFrom(getContext(), editText);
        };

        // The neutral button starts barcode scanning with ActivityMain's scanner request code and passes
        // along the type and position.
        OnClickListener cancelListener = (dialog, which) -> {
            // camera scanning
            Intent intent = new Intent(getActivity(), ActivityBarcodeScanner.class);
            intent.putExtra("isAutoFinish", true);
            intent.putExtra("dialogType", dialogType);
            intent.putExtra("itemPos", itemPos);
            getActivity().startActivityForResult(intent, ActivityMain.REQUEST_CODE_SCANNER);
        };


        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(title)
                .setPositiveButton(R.string.OK, okListener)
                .setNeutralButton(R.string.Scan_barcode, cancelListener)
                .create();

        // Runs before the ArrayAdapter is created, because loadMessages swaps in a new list
        // object. The adapter and the item click handler then read that same list.
        loadMessages(getContext(), dialogType);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, messages);
        ListView listView = view.findViewById(R.id.listView);
        listView.setOnItemClickListener((AdapterView.OnItemClickListener) (parent, view1, position, id) -> {
            // Selecting an entry only fills the field; the history changes only on OK.
            String selectedText = messages.get(position);
            editText.setText(selectedText);
            editText.setSelection(selectedText.length());
        });
        listView.setAdapter(adapter);

        editText.setHint(R.string.Write_or_select_text_);

        // zobrazit klavesnicu ked je dialog zobrazeny
        Utils.showKeyboard(dialog);
        return dialog;
    }

    public void loadMessages(Context context, int type) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The returned set is copied into a new list, so later edits never touch the set
        // SharedPreferences handed out. A missing key gives an empty history.
        Set<String> messagesSet = prefs.getStringSet("messages_" + type, new HashSet<>());
        messages = new ArrayList<>(messagesSet);
    }

    public void saveMessages(Context context, int type) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // A HashSet keeps no order, so the most-recent-first order of the list is not stored. What
        // persists is which texts, at most ten, are kept.
        Set<String> messagesSet = new HashSet<>(messages);
        editor.putStringSet("messages_" + type, messagesSet);
        editor.apply();
    }

    /**
     * Removes every equal entry, puts the message at index 0, and trims the list to ten. Example:
     * with ten texts and the new one already at index 5, removal leaves nine and insertion brings
     * it back to ten. A new text added to ten entries gives eleven, and the last one is dropped.
     */
    public void addMessage(String message) {
        // odstran rovnake texty
        for (int i = 0; i < messages.size(); i++) {
            if (message.equals(messages.get(i))) {
                messages.remove(i);
                // Steps back after a removal because the next entry has shifted into index i.
                i--;
            }
        }

        // vlozit na vrch, najviac 10 textov
        messages.add(0, message);
        // Removes from the end until at most ten remain, so the oldest entries go first.
        for (int i = messages.size(); i > 10; i--) {
            messages.remove(i - 1);
        }
    }


}
