/*
 * Asks for the reference receipt of an item being returned, prefilled with the item's current
 * reference. It reports the item position, the signed price and the reference to the hosting
 * activity, which must implement ReturnItemDialogListener. The item travels as JSON in the
 * arguments and is rebuilt in onCreateDialog.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;

public class DialogFragmentReturnItem extends DialogFragment {

    public interface ReturnItemDialogListener{
        void onClickOkReturnItem(int itemPos, double newPrice, String code);
    }

    public static DialogFragmentReturnItem newInstance(int itemPos, Item item) {
        DialogFragmentReturnItem f = new DialogFragmentReturnItem();

        Bundle bundle = new Bundle();
        bundle.putInt("itemPos", itemPos);
        bundle.putString("item", item.getItemtAsJsonObject().toString());
        f.setArguments(bundle);

        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // itemPos goes back unchanged, so the activity can find the item it passed in.
        final int itemPos = getArguments().getInt("itemPos");
        Item buffItem;
        try {
            buffItem = new Item(new JSONObject(getArguments().getString("item")));
        } catch (Exception e) {
            buffItem = null;
        }

        final Item item = buffItem;

        View linearLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_return_item, null);

        final EditText editRef = linearLayout.findViewById(R.id.editText_ref);
        editRef.setText(item.referenceReceiptId);
        editRef.requestFocus();

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(linearLayout)
                .setTitle(getContext().getString(R.string.Storno) + ": " + item.name)
                .setPositiveButton(R.string.OK, (dialog12, which) -> {
                    item.referenceReceiptId = editRef.getText().toString();
                    // A non-empty reference makes the price negative and an empty one makes it
                    // positive, whatever its sign was before. For example, 120.0 with a reference
                    // becomes -120.0, and -120.0 without one becomes 120.0.
                    if(!item.referenceReceiptId.isEmpty()) item.price = -Math.abs(item.price);
                    else item.price = Math.abs(item.price);

                    ((ReturnItemDialogListener)getActivity()).onClickOkReturnItem(itemPos, item.price, item.referenceReceiptId);
                }).create();

        return dialog;
    }
}
