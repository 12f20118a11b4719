/*
 * Shows a dialog with a QR code image that Sam4s.encodeQrAsBitmap builds from the string given to
 * newInstance; the string is kept in the arguments so it survives recreation.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

public class DialogFragmentQR extends DialogFragment {

    public static DialogFragmentQR newInstance(String data){
        DialogFragmentQR dialog = new DialogFragmentQR();

        Bundle args = new Bundle();
        args.putString("data", data);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String data = getArguments().getString("data");

        Bitmap bitmap = Sam4s.encodeQrAsBitmap(data);

        ImageView imageView = new ImageView(getContext());

        // The image takes the full width with wrap-content height. adjustViewBounds lets the
        // height follow the bitmap's aspect ratio, so FIT_XY scales the code to the width without
        // distorting it.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setAdjustViewBounds(true);

        imageView.setImageBitmap(bitmap);

        // A null click listener on OK just closes the dialog.
        AlertDialog builder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.receipt)
                .setView(imageView)
                .setPositiveButton(R.string.OK, null)
                .create();

        return builder;
    }
}
