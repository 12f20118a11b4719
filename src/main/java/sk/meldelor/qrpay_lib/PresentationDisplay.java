/*
 * Mirrors a payment amount, a QR bitmap and an optional confirmation timeout bar onto a secondary
 * display, using a Presentation created on demand. The first show call looks for a second display
 * and, if one exists, creates and shows MyPresentation; later calls only update its fields and
 * redraw it. isInitialized marks that the lookup has been done, even when no second display was
 * found. isDisplay marks a live presentation. hide dismisses a live presentation and resets both
 * flags, so the next show searches for a display again.
 */
package sk.meldelor.qrpay_lib;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * PresentationDisplay - shows a Presentation on secondary display with init/show/hide.
 * - call show(...) to display (creates presentation on demand)
 * - call setProgress(...) to update progress
 * - call hide() to dismiss and clean up
 */
public class PresentationDisplay {

    private MyPresentation presentation = null;

    private boolean isInitialized = false;
    private boolean isDisplay = false;

    private static PresentationDisplay instance;

    private PresentationDisplay() {}

    public static PresentationDisplay getInstance() {
        if (instance == null) {
            instance = new PresentationDisplay();
        }
        return instance;
    }

    /**
     * Show presentation - creates on demand the Presentation object and displays.
     */
    public void show(Context context, long resPrice, Bitmap resBitmap, boolean confirmationRequired) {
        if (!isInitialized) {
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

            Display[] displays = displayManager.getDisplays();
            // Index 0 is the default display, so more than one entry means a secondary display
            // exists at index 1.
            if (displays.length > 1) {
                try {
                    // first secondary display
                    Display secondaryDisplay = displays[1];
                    presentation = new MyPresentation(context, secondaryDisplay, resPrice, resBitmap, confirmationRequired);
                    presentation.show();
                    isDisplay = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Set even when no secondary display was found, so later show calls skip the lookup
            // and do nothing.
            this.isInitialized = true;

        } else {
           if (isDisplay) {
               // Replaces the stored values and then redraws through showScreen, reusing the views
               // found in onCreate.
               presentation.amountInCents = resPrice;
               presentation.bitmapQr = resBitmap;
               presentation.isConfirmationRequired = confirmationRequired;
               presentation.showScreen();
           }
        }
    }

    /**
     * Update progress displayed on presentation.
     */
    public void setProgress(int max, int current) {
        // Does nothing unless a presentation is live.
        if (isDisplay) {
            presentation.setProgress(max, current);
        }
    }

    /**
     * Hide presentation: dismiss and clear reference.
     */
    public void hide() {
        if (isDisplay) {
            if (presentation != null) {
                // Dismisses the presentation and drops the reference; clearing isInitialized below
                // makes the next show build a new one.
                presentation.dismiss();
                presentation = null;
            }
            isDisplay = false;
            this.isInitialized = false;
        }
    }

    // --- MyPresentation implementation ---
    private static class MyPresentation extends Presentation {
        ImageView imageviewQr;
        TextView textviewAmount;
        LinearLayout layoutTimeout;
        ProgressBar progressbarTimeout;

        /**
         * Values drawn by showScreen; the constructor sets them first and show overwrites them on
         * later calls.
         */
        long amountInCents;
        Bitmap  bitmapQr;
        boolean isConfirmationRequired;

        public MyPresentation(Context context, Display display, long amountInCents, Bitmap bitmapQr, boolean isConfirmationRequired) {
            super(context, display);
            this.amountInCents = amountInCents;
            this.bitmapQr = bitmapQr;
            this.isConfirmationRequired = isConfirmationRequired;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_presentation);
            imageviewQr = findViewById(R.id.imageviewQr);
            textviewAmount = findViewById(R.id.tvTitle);
            layoutTimeout = findViewById(R.id.layout_timeout);
            progressbarTimeout = findViewById(R.id.progressbar_timeout);
            // The first draw happens here because showScreen needs the views found just above.
            showScreen();
        }

        public void showScreen() {
            // amount string format
            String amount = String.format(Locale.US, "%.2f €", ((double) this.amountInCents) / 100);
            textviewAmount.setText(amount);

            imageviewQr.setImageBitmap(this.bitmapQr);

            // The timeout bar is shown only when confirmation is required.
            layoutTimeout.setVisibility(this.isConfirmationRequired ? View.VISIBLE : View.GONE);
        }

        public void setProgress (int max, int progress) {
            // Ignored while the bar is hidden; for example max 30 with progress 12 fills 40% of
            // the bar.
            if (isConfirmationRequired) {
                progressbarTimeout.setMax(max);
                progressbarTimeout.setProgress(progress);
            }
        }
    }
}
