/*
 * Asks for a seller's PIN and, once the typed text matches a seller, closes itself and passes that
 * seller's id to the listener. Each edit looks up the whole text through SellersHelper, so the
 * dialog closes as soon as a full PIN is entered. It cannot be cancelled by touch, by the cancel
 * path or by the back key, so within this class only a matching PIN closes it.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.List;

public class DialogFragmentSellersPin extends DialogFragment implements DialogInterface.OnKeyListener, TextWatcher {

    private SellersPinDialogListener listener;

    public interface SellersPinDialogListener {
        void onSellersPinOk(int sellerId);
    }

    public static DialogFragmentSellersPin newInstance() {
        DialogFragmentSellersPin f = new DialogFragmentSellersPin();

        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View linearLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_enter_pin, null);
        EditText editText = linearLayout.findViewById(R.id.editText);
        editText.addTextChangedListener(this);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(linearLayout)
                .setTitle(R.string.Seller_pin)
                .setCancelable(false)
                .setOnKeyListener(this)
                .create();

        dialog.setCanceledOnTouchOutside(false);

        // The soft keyboard opens with the dialog unless the configuration keeps it hidden.
        if(Configuration.isKeyboardHidden(getActivity()) == false) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The first fragment the activity's manager lists becomes the listener if it
            // implements SellersPinDialogListener. Otherwise, or when there are no fragments, the
            // activity is used, and a failed cast there leaves onAttach with the exception.
            AppCompatActivity activity = (AppCompatActivity) context;
            List<Fragment> fragmentList = activity.getSupportFragmentManager().getFragments();
            Fragment targetFragment = fragmentList.get(0);
            listener = (SellersPinDialogListener) targetFragment;
        } catch (Exception e) {
            listener = (SellersPinDialogListener) context;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String newPin = s.toString();
        Seller seller = SellersHelper.getInstance(getContext()).getSellerByPin(newPin);
        if(seller != null){
            dismiss();
            listener.onSellersPinOk(seller.id);
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consuming the back key on release keeps the prompt open; other keys go to default
        // handling.
        if(event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
            return true;
        }

        return false;
    }
}
