/*
 * Mirrors a payment amount and its QR bitmap onto a secondary screen through an Android
 * Presentation. A lazily created single instance holds that presentation. The first show call
 * looks up the displays and opens the presentation on the second one. Later show calls only
 * overwrite the presentation's fields and redraw it. setProgress forwards to the timeout bar, and
 * hide dismisses the presentation and clears both flags.
 */
package sk.meldelor.qrpay;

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

public class PresentationDisplay {

    private static PresentationDisplay instance = null;
    private MyPresentation presentation;
    /**
     * isInitialized records that a display lookup has happened, even if it found nothing, so later
     * show calls skip the lookup; isDisplay is true only once a presentation was actually shown.
     */
    private boolean isDisplay,isInitialized;

    private PresentationDisplay() {
    }

    /**
     * Creates the instance on the first call without any locking; every later call returns that
     * same object.
     */
    public static PresentationDisplay getInstance(){
        if (instance == null){
            instance = new PresentationDisplay();
        }
        return instance;
    }

    public void show(Context context, long amount, Bitmap bitmap, boolean timeoutVisible){
        if (!isInitialized) {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display[] displays = dm.getDisplays();
            // With a single display nothing is shown, yet isInitialized is still set; hide only
            // clears it when isDisplay is true, so later calls never repeat the lookup.
            if (displays.length > 1) {
                try {
                    Display display = displays[1];
                    presentation = new MyPresentation(context, display, amount, bitmap, timeoutVisible);
                    presentation.show();
                    isDisplay = true;
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            isInitialized = true;
        }else{
            if (isDisplay){
                // Works only because onCreate already ran during the earlier show() and found the
                // views that showScreen uses.
                presentation.amountInCents = amount;
                presentation.bitmapQr = bitmap;
                presentation.isConfirmationRequired = timeoutVisible;
                presentation.showScreen();
            }
        }
    }

    public void setProgress(int max, int progress){
        if (isDisplay) {
            presentation.setProgress(max, progress);
        }
    }

    /**
     * Clearing both flags makes the next show call repeat the display lookup and build a new
     * presentation.
     */
    public void hide(){
        if (isDisplay) {
            if (presentation != null) {
                presentation.dismiss();
            }
            presentation = null;
            isDisplay = false;
            isInitialized = false;
        }
    }

    //second display content
    private static class MyPresentation extends Presentation {

        /**
         * Set by the constructor, then overwritten by the outer show before each redraw.
         */
        long amountInCents;
        Bitmap bitmapQr;
        boolean isConfirmationRequired;
        ImageView imageviewQr;
        TextView textviewAmount;
        LinearLayout layoutTimeout;
        ProgressBar progressbarTimeout;

        public MyPresentation(Context context, Display display, long amount, Bitmap bitmapQr, boolean isConfirmationRequired) {
            super(context, display);
            this.amountInCents = amount;
            this.bitmapQr = bitmapQr;
            this.isConfirmationRequired = isConfirmationRequired;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The views must be looked up before showScreen runs, because it uses all three of the
            // ones it touches.
            setContentView(R.layout.activity_presentation);
            imageviewQr = findViewById(R.id.imageviewQr);
            textviewAmount = findViewById(R.id.tvTitle);
            layoutTimeout = findViewById(R.id.layout_timeout);
            progressbarTimeout = findViewById(R.id.progressbar_timeout);

            showScreen();
        }

        public void showScreen(){
            // For example, 1234 cents becomes 12.34 and is shown as "12.34 €"; Locale.US forces a
            // dot as the decimal separator.
            String amountFormatted = String.format(Locale.US, "%.2f €", amountInCents / 100.0);
            textviewAmount.setText(amountFormatted);
            imageviewQr.setImageBitmap(bitmapQr);
            layoutTimeout.setVisibility(isConfirmationRequired ? View.VISIBLE : View.GONE);
        }

        public void setProgress(int max, int progress){
            // While the timeout row is hidden, progress updates are dropped.
            if (isConfirmationRequired) {
                progressbarTimeout.setMax(max);
                progressbarTimeout.setProgress(progress);
            }
        }
    }
}
