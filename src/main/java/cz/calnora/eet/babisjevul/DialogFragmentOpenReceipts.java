/*
 * Builds one of two dialogs over the open receipts that EetDb returns for type 1. The dialogType
 * argument decides which one. The load dialog lists them by name and hands the chosen receipt's id
 * to the host activity. The save dialog asks for a name and either creates a new open receipt or
 * adds to an existing one with the same name. The load dialog and its static adapter share the
 * static editedReceiptName, which marks the receipt the host is editing. The save dialog's text
 * watcher keeps existingReceipt, which the Add button passes on.
 */
package cz.calnora.eet.babisjevul;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.calnora.Utils;
import cz.calnora.preference.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DialogFragmentOpenReceipts extends DialogFragment {
    public static final int DIALOG_TYPE_LOAD = 0;
    public static final int DIALOG_TYPE_SAVE = 1;

    /**
     * Static so the static nested adapter can read it. It is reset every time createDialogLoad
     * runs, from whichever host activity shows the dialog.
     */
    private static String editedReceiptName;

    /**
     * Filled by the create method that runs. In the load dialog the adapter shows this same list
     * after sorting, so the clicked position pos maps directly to receipts.get(pos).
     */
    final List<Receipt> receipts = new ArrayList<>();
    /**
     * Holds the last receipt whose name matched the typed text. It is not cleared when the text
     * stops matching, but then the Add button is disabled, so it is only passed on while it
     * matches.
     */
    private Receipt existingReceipt;

    /**
     * Set only by createDialogSave, so a non-null value tells onStart that the save dialog is
     * showing.
     */
    private EditText editLabel;

    public static DialogFragmentOpenReceipts newInstance(int dialogType) {
        DialogFragmentOpenReceipts frag = new DialogFragmentOpenReceipts();
        Bundle args = new Bundle();
        args.putInt("dialogType", dialogType);
        frag.setArguments(args);
        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        if (getArguments().getInt("dialogType") == DIALOG_TYPE_LOAD) {
            return createDialogLoad();
        } else {
            return createDialogSave();
        }
    }

    @Override
    public void onStart() {
        // DialogFragment's onStart shows the dialog, so its buttons exist when setText below fires
        // the text watcher. This sets Create and Add for the default name. Because it runs on
        // every start, any typed text is replaced by the formatted default name, with the cursor
        // moved to its end.
        super.onStart();
        if (editLabel != null) {
            String name = Configuration.getOpenReceiptDefaultName(getActivity());
            name = PreferenceHelper.getFormattedNumber(name, "");
            editLabel.setText(name);
            editLabel.setSelection(name.length());
        }
    }

    private Dialog createDialogLoad() {
        (new EetDb()).getReceiptsByType(getActivity(), receipts, 1);

        // With no open receipts, a plain message dialog is returned and the repair, sort and list
        // steps below are skipped.
        if (receipts.size() == 0) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Open_receipts)
                    .setMessage(R.string.List_is_empty_)
                    .setPositiveButton(R.string.OK, null)
                    .create();
        }

        // Receipts without a name take their comment as the name and are written back to the
        // database. The sort, the lock check and the bold marking then compare these copied names.
        for (Receipt r: receipts) {
            if (r.getName() == null) {
                r.setName(r.getComment());
                (new EetDb()).updateReceipt(getContext(), r);
            }
        }

        // Any host other than ActivityMain or ActivityCalculator is cast to ActivityTables, so
        // only these three hosts are supported here.
        if (getActivity() instanceof ActivityMain) {
            editedReceiptName = ((ActivityMain)getActivity()).receiptName;
        } else if (getActivity() instanceof ActivityCalculator) {
            editedReceiptName = ((ActivityCalculator)getActivity()).receiptName;
        } else {
            editedReceiptName = ((ActivityTables)getActivity()).editedReceiptName;
        }

        Collections.sort(receipts, new Comparator<Receipt>() {
            @Override
            public int compare(Receipt lhs, Receipt rhs) {
                // The sort is case-insensitive and treats a null name as "", so "bar" sorts before
                // "Table 2".
                return (lhs.getName() == null ? "" : lhs.getName()).compareToIgnoreCase(rhs.getName() == null ? "" : rhs.getName());
            }
        });

        final ListView listView = new ListView(getContext());

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.Select_receipt)
                .setView(listView)
                .create();

        listView.setAdapter(new ArrayAdapterOpenReceipts(getActivity(), receipts));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                Receipt r = receipts.get(pos);
                long recId = r.getId();

                // a receipt locked by another device can be opened only while the API server runs
                if (!TextUtils.equals(editedReceiptName, r.getName()) &&
                        OpenReceipts.isLocked(getActivity(), r)) {
                    // When the receipt is not the one being edited and OpenReceipts reports it
                    // locked, the click does nothing while the API server is stopped, and the
                    // dialog stays open.
                    if (!Configuration.isApiServerStarted(getActivity())) {
                        return;
                    }
                }
                // ActivityMain and ActivityCalculator open the receipt in place, while
                // ActivityTables finishes with the id as its result.
                if (getActivity() instanceof ActivityMain) {
                    ((ActivityMain) getActivity()).onOpenReceiptSelected(recId, 0);
                } else if (getActivity() instanceof ActivityCalculator) {
                    ((ActivityCalculator) getActivity()).onOpenReceiptSelected(recId, 0);
                } else if (getActivity() instanceof ActivityTables) {
                    ((ActivityTables) getActivity()).finishWithResult(recId);
                }
                // Reached only after the receipt has been handed to the host. cancel closes the
                // list.
                dialog.cancel();
            }
        });

        return dialog;
    }

    /**
     * Loads the same open receipts so the text watcher can compare the typed name against existing
     * names.
     */
    private Dialog createDialogSave() {
        (new EetDb()).getReceiptsByType(getActivity(), receipts, 1);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_edit_comment, null);

        editLabel = layout.findViewById(R.id.editText);
        editLabel.setSelectAllOnFocus(false);

        // switch numpad
        final Switch switchNumeric = layout.findViewById(R.id.switchNumeric);
        switchNumeric.setVisibility(View.VISIBLE);
        // The field starts numeric. Toggling the switch sets number input when checked and text
        // input when unchecked.
        editLabel.setInputType(InputType.TYPE_CLASS_NUMBER);
        switchNumeric.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editLabel.setInputType(isChecked ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setTitle(R.string.Account_name)
                // Add action buttons
                .setPositiveButton(R.string.Create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Create passes null as the existing receipt, so the host makes a new one.
                        // Any host that is not ActivityCalculator is cast to ActivityMain.
                        String name = editLabel.getText().toString();
                        if (getActivity() instanceof ActivityCalculator) {
                            ((ActivityCalculator)getActivity()).onOpenReceiptSave(name, null);
                        } else {
                            ((ActivityMain)getActivity()).onOpenReceiptSave(name, null);
                        }
                        Utils.hideKeyboardFrom(getContext(), editLabel);
                    }
                })
                .setNeutralButton(R.string.Add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Add passes existingReceipt, the receipt the watcher last matched to this
                        // name.
                        String name = editLabel.getText().toString();
                        if (getActivity() instanceof ActivityCalculator) {
                            ((ActivityCalculator)getActivity()).onOpenReceiptSave(name, existingReceipt);
                        } else {
                            ((ActivityMain)getActivity()).onOpenReceiptSave(name, existingReceipt);
                        }
                        Utils.hideKeyboardFrom(getContext(), editLabel);
                    }
                });

        final AlertDialog dialog = builder.create();
        Utils.showKeyboard(dialog);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean recNameExists = false;
                boolean recIsLocked = false;

                // The name must match exactly and is case-sensitive, unlike the load sort, and the
                // first match wins. Create is enabled only for a non-empty name that no receipt
                // has. Add is enabled only for a non-empty existing name that is not locked.
                String recNameTyped = s.toString();
                for (Receipt r: receipts) {
                    if (recNameTyped.equals(r.getName())) {
                        recNameExists = true;
                        // A receipt is locked when it has a device id that differs from this
                        // terminal's id. For example, a receipt held by device T2 while this
                        // terminal is T1 disables Add and shows the lock icon.
                        recIsLocked = !TextUtils.isEmpty(r.getDeviceId()) && !Configuration.getTerminalId(getContext()).equals(r.getDeviceId());
                        existingReceipt = r;
                        break;
                    }
                }
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!recNameExists && !recNameTyped.isEmpty());
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(recNameExists && !recIsLocked && !recNameTyped.isEmpty());
                if (recIsLocked) {
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_lock_24, 0, 0, 0);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
        };
        editLabel.addTextChangedListener(textWatcher);

        return dialog;
    }

    private static class ArrayAdapterOpenReceipts extends ArrayAdapter<Receipt> {
        private final List<Receipt> list;
        private final LayoutInflater inflater;

        ArrayAdapterOpenReceipts(@NonNull Context context, @NonNull List<Receipt> list) {
            // The base class gets the application context, and getContext() in getView returns
            // that context. Rows are inflated with the passed-in context.
            super(context.getApplicationContext(), R.layout.layout_openreceipt_line, list);
            this.list = list;
            this.inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView , @NonNull ViewGroup parent) {
            final ViewHolder viewHolder;
            // Each row view is inflated once and reused. Its child views are cached in a
            // ViewHolder stored as the view's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_openreceipt_line, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.imageviewLock = convertView.findViewById(R.id.imageView_lock);
                viewHolder.textviewLocker = convertView.findViewById(R.id.textView_locker);
                viewHolder.textviewName = convertView.findViewById(R.id.textView_name);
                viewHolder.textviewPrice = convertView.findViewById(R.id.textView_price);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            Receipt r = list.get(position);

            String sum;
            // STATE 1 or 4 shows the sum with no decimals and the currency from EkasaUtils. Any
            // other state shows two decimals and a euro sign.
            if (Configuration.STATE == 1 || Configuration.STATE == 4) {
                sum = DataHelper.formatNumber(r.getSum(), 0) + " " + EkasaUtils.getCurrency();
            } else {
                sum = DataHelper.formatNumber(r.getSum(), 2) + " \u20ac";
            }

            // The receipt being edited is shown in bold and never shown as locked. Other rows show
            // a lock icon and the locking device id when OpenReceipts.isLocked returns true.
            // INVISIBLE keeps the icon's space, so names stay aligned.
            boolean opened = TextUtils.equals(editedReceiptName, r.getName());
            boolean locked = !opened && OpenReceipts.isLocked(getContext(), r);
            viewHolder.imageviewLock.setVisibility(locked ? View.VISIBLE : View.INVISIBLE);
            viewHolder.textviewLocker.setText(locked ? r.getDeviceId() : "");
            viewHolder.textviewName.setText(r.getName());
            viewHolder.textviewName.setTypeface(null, opened ? Typeface.BOLD : Typeface.NORMAL);
            viewHolder.textviewPrice.setText(sum);

            return convertView;
        }

        static class ViewHolder {
            ImageView imageviewLock;
            TextView textviewLocker;
            TextView textviewName;
            TextView textviewPrice;
        }
    }
}
