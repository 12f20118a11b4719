/*
 * Shows a dialog with a locked field holding the saved product import URL. Edit unlocks the field;
 * OK saves the URL, starts a background import and closes the dialog. The import fetches JSON from
 * the URL, adding Basic authentication when a backoffice user or password is set. It parses the
 * JSON into items, replaces the stored items of types 1 and 2, and returns a message for
 * TaskLongOperation. The ok field, set only after a successful insert, decides whether
 * ActivityWares2.onDownloadDone runs afterwards.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import cz.calnora.SoapCommunicator;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogFragmentDownload extends DialogFragment {

    /**
     * Written by download on the background thread and read in onPostExecute. It starts false and
     * is never reset.
     */
    private boolean ok;

    public static DialogFragmentDownload newInstance() {
        return new DialogFragmentDownload();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_download, null);

        EditText editText = view.findViewById(R.id.editText);

        // The field is filled only on first creation, so an edited URL survives recreation.
        if (savedInstanceState == null) {
            editText.setText(Configuration.getUrlWaresPosexpert(getContext()));
        }
        // The field is locked on every creation, even when restored text is present; button_edit
        // unlocks it.
        editText.setEnabled(false);

        View buttonOk = view.findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(v -> {
            String str = editText.getText().toString();
            Configuration.setUrlWaresPosexpert(getContext(), str);
            // The URL must be saved first, because download reads it back from Configuration
            // rather than from the field.
            startDownload(getContext());
            dismiss();
        });

        View buttonEdit = view.findViewById(R.id.button_edit);
        buttonEdit.setOnClickListener(v -> editText.setEnabled(true));

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setView(view)
                .setTitle(R.string.import_posexpert);

        return builder.create();
    }

    /*
        Asynchronní na pozadí načte zboží z URL
     */

    private void startDownload(Context context) {
        // onPostExecute casts the context to ActivityWares2, so the dialog must be hosted by that
        // activity.
        TaskLongOperation task = new TaskLongOperation(context, R.string.import_posexpert) {
            @Override
            protected String doInBackground(String... strings) {
                return download(context);
            }
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (ok) {
                    // Pokud vše v pohodě, oznámím dokončení importu
                    ((ActivityWares2)context).onDownloadDone();
                }
            }
        };
        task.execute();
    }

    /*
        Načte zboží z URL
     */

    private String download(Context context) {

        String urlPosexpert = Configuration.getUrlWaresPosexpert(context);
        String user = Configuration.getBackofficeUser(context);
        String password = Configuration.getBackofficePassword(context);
        Map<String, String> headerFields = new HashMap<>();

        // The header carries "user:password" in Base64 without line breaks. It is added when at
        // least one of the two values is non-empty.
        if (!TextUtils.isEmpty(user) || !TextUtils.isEmpty(password)) {
            String credentials = user+":"+password;
            byte[] data = credentials.getBytes();
            String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
            headerFields.put("Authorization", "Basic "+base64);
        }

        try {

            SoapCommunicator soap = new SoapCommunicator();
            int responseCode = soap.https(urlPosexpert, headerFields, null);

            // Both 200 and 201 count as success. Any other code becomes an exception carrying the
            // response code and body.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {

                String jsonStr = soap.getResponseData();
                boolean isCodeSupported = Configuration.isCodeSupported(context);
                List<Item> list = new Posexpert().getWaresByJson(jsonStr, isCodeSupported);

                // An empty list throws instead, so existing items are deleted only when
                // replacements exist.
                if (!list.isEmpty()) {

                    WaresHelper.checkNotAllowedChars(list);

                    // Pokud vše v pohodě, smažu stávající položky typu 1 a 2
                    new EetDb().deleteItemsByType(context, 1);
                    new EetDb().deleteItemsByType(context, 2);
                    // a vložím nové zboží
                    new EetDb().insertListItems(context, list);

                    // ok is set only after the delete and insert have finished. Any earlier
                    // failure leaves it false, and onDownloadDone is skipped.
                    ok = true;
                    return context.getString(R.string.Items_read_) + list.size();

                } else {
                    throw new Exception(context.getString(R.string.List_is_empty_));
                }

            } else {
                throw new Exception("http code: "+soap.getResponseCode()+"\nhttp data: "+soap.getResponseData());
            }

        } catch (Exception e) {
            // Every failure ends here, including HTTP errors and an empty list. The error text is
            // returned together with the URL instead of being thrown.
            return context.getString(R.string.Import_error)+" "+urlPosexpert+"\n\n"+e.getMessage();
        }

    }

}
