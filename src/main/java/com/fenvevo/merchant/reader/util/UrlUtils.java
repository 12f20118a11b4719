/*
 * Opens a URI in whichever app handles a view intent, or logs a warning and shows a dismissable
 * dialog when the check below finds no such app.
 */
package com.fenvevo.merchant.reader.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.reader.R;

import java.util.Objects;

public class UrlUtils {

    public static void openUrl(Activity activity, Uri uri) {
        Objects.requireNonNull(activity);
        Objects.requireNonNull(uri);

        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // Checked before launching, since startActivity throws when no activity can handle the
        // intent.
        if (OSUtils.isIntentTypeSupported(activity, intent)) {
            activity.startActivity(intent);
        } else {
            Log.w("No web browser detected to open the url");

            // The OK button has a null listener, so tapping it only closes the dialog.
            final AlertDialog message = new AlertDialog.Builder(activity)
                    .setMessage(Utils.getString(R.string.sumup_no_web_browser))
                    .setPositiveButton(R.string.sumup_btn_ok, null)
                    .setCancelable(true)
                    .create();

            message.show();
        }
    }
}
