/*
 * Keeps one presentation window on a second screen and fills it with a plain-text receipt. The
 * first show call looks up the displays, opens a presentation on the entry at index 1 when more
 * than one exists, and marks setup as done; later calls only refresh the text, and hide tears it
 * down so the next show probes again. The presentation sizes its font once from the view width,
 * then builds rows padded to 42 columns from the receipt and scrolls to the bottom.
 */
package cz.calnora.eet.babisjevul;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Paint;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

public class PresentationDisplay {

    /**
     * Created lazily by getInstance and kept for the life of the process, so the flags below are
     * shared by every caller.
     */
    private static PresentationDisplay instance;

    /**
     * Becomes true after the first show call, whether or not a second screen was found.
     */
    private boolean isInitialized;
    /**
     * True only when a presentation was created and shown without an exception; guards every use
     * of presentation.
     */
    private boolean isDisplay;
    private MyPresentation presentation;


    private PresentationDisplay(){
    }

    public static PresentationDisplay getInstance(){
        if(instance == null){
            instance = new PresentationDisplay();
        }
        return instance;
    }

    /**
     * On the first call this only creates the presentation, whose onCreate renders the receipt; on
     * later calls it re-renders into the existing one.
     */
    public void show(Context context, Receipt receipt){
        if(!isInitialized){
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display[] displays = displayManager.getDisplays();
            // The entry at index 1 is taken as the second screen, so at least two displays are
            // needed.
            if(displays.length>1){
                try {
                    Display display = displays[1];
                    presentation = new MyPresentation(context, display, receipt);
                    presentation.show();
                    isDisplay = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Set even when no second screen exists, so the display lookup runs once; in that case
            // isDisplay stays false and hide does not reset it, so no new lookup happens.
            isInitialized = true;
        }else{
            if(isDisplay){
                presentation.showReceipt(receipt);
            }
        }
    }

    /**
     * Clears all three fields together so that the next show call starts over with a fresh display
     * lookup.
     */
    public void hide(){
        if(isDisplay){
            if(presentation!=null){
                presentation.dismiss();
            }
            presentation = null;
            isDisplay = false;
            isInitialized = false;
        }
    }



    // ------------------------------------------------------------------------------------------------------------------
    // private classes
    // ------------------------------------------------------------------------------------------------------------------

    private static class MyPresentation extends Presentation{

        /**
         * Receipt passed at construction and rendered in onCreate; later receipts go straight to
         * showReceipt.
         */
        Receipt receipt;

        TextView textView;
        ScrollView scrollView;
        /**
         * Set once the reference text has sized the font; stays true for the life of this
         * presentation.
         */
        boolean isFontSizeSet;

        public MyPresentation(Context context, Display display, Receipt receipt){
            super(context, display);
            this.receipt = receipt;

        }

        @Override
        protected void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);

            setContentView(R.layout.dialog_display);
            textView = (TextView) findViewById(R.id.textView_receipt);
            scrollView = (ScrollView) findViewById(R.id.scrollView_receipt);

            // If the text view has no width yet, showReceipt only clears the text, and the receipt
            // appears on the next showReceipt call.
            showReceipt(receipt);
        }


        public void showReceipt(Receipt receipt){
            // Text is written only after the font size has been fixed from a non-zero width; until
            // then the view is left empty.
            if(checkOrSetFontSize()){
                textView.setText(getReceiptAsText(receipt));
                // 9999 is past any realistic content height, so the view lands at the bottom where
                // the total is. It scrolls after the new text is laid out, as it is clamped to the
                // laid-out height.
                scrollView.post(() -> scrollView.scrollTo(0, 9999));
            }else{
                textView.setText("");
            }
        }


        /**
         * Returns true once the font is sized. The watcher is attached only while the reference
         * dash line is set, so the font is fitted to that line and later receipt text keeps that
         * size instead of being resized again.
         */
        private boolean checkOrSetFontSize(){
            if(!isFontSizeSet){
                if(textView.getWidth() > 0){

                    // set reference(ish) layout parameter
                    TextWatcher tw = textAutoResizeWatcher(getContext(), textView, 14, 255);        // sp
                    textView.addTextChangedListener(tw);
                    textView.setText("------------------------------------------");
                    textView.removeTextChangedListener(tw);

                    // nastavim sirku oblasti, aby nebyl tisk orezan
                    findViewById(R.id.scrollView_receipt).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    isFontSizeSet = true;
                }
            }

            return isFontSizeSet;
        }



        /**
         * Builds the receipt text. With an item list it prints each item with quantity, unit price
         * and line total right-aligned to 42 columns, then a total row; without one it prints the
         * total and the change due.
         */
        private String getReceiptAsText(Receipt receipt){

            StringBuffer sb = new StringBuffer();
            sb.append("\n");

            String aa = getContext().getString(R.string.TOTAL);

            // individualni polozkovy tisk? ..
            List<Item> items = receipt.getItems();
            // A null item list switches to the summary of total and change below.
            if(items != null){

                for(int i = 0; i< receipt.getItems().size(); i++) {
                    // Every row is printed except a last row whose price is 0.
                    Item item = receipt.getItems().get(i);

                    // not last row and not empty?
                    if(i != (receipt.getItems().size()-1) || item.price != 0){

                        // "##" inside a name marks a line break.
                        String name = item.name.replace("##", "\n");
                        String price = DataHelper.formatNumber(item.price, 2);
                        String quantity = DataHelper.normalizeAmount(item.amount);
                        // Line total is price times amount, formatted to two decimals.
                        String totalPrice = DataHelper.formatNumber((item.price * item.amount), 2);

                        // The name is written wrapped at 42 columns; the returned count reduces
                        // the space left for the numbers below.
                        int extraLines = Receipt.appendLongText(sb, name, 42);

                        // With a one-character quantity the row is 1 + 1 + 8 + 1 + 8 = 19
                        // characters, as each price field is padded to 8.
                        String aaBov = String.format(Locale.getDefault(), "%s %8s %8s", quantity, price, totalPrice);

                        // Example: with a return value of 0 and a 19-character number row, 23
                        // spaces are added and the numbers end at column 42 on the same line.
                        int calculatedPad = (42 - extraLines) - aaBov.length();
                        if(calculatedPad > 0){
                            Receipt.appendSpaces(sb, calculatedPad);

                        }else{
                            // When the numbers do not fit, they go on a new line right-aligned to
                            // 42 columns.
                            sb.append("\n");
                            Receipt.appendSpaces(sb, 42 - aaBov.length());
                        }

                        sb.append(aaBov);

                        sb.append("\n");
                    }
                }


                sb.append("\n");
                String total = DataHelper.formatNumber(receipt.getSum(), 2);
                String aaBov = String.format(Locale.getDefault(), "%s %8s\n", aa, total);
                // aaBov ends with a newline, so 43 minus its length right-aligns the visible text
                // to 42 columns; a 5-character label gives 5 + 1 + 8 = 14 visible characters and
                // 28 spaces.
                Receipt.appendSpaces(sb, 43 - aaBov.length());
                sb.append(aaBov);

            }else{
                double sum = receipt.getSum();
                double receivedAmount = receipt.getReceivedAmount();
                double pay1 = receipt.getPaidBy1();
                double pay2 = receipt.getPaidBy2();
                double pay3 = receipt.getPaidBy3();
                double pay4 = receipt.getPaidBy4();
                double pay5 = receipt.getPaidBy5();
                double pay6 = receipt.getPaidBy6();

                // Change is received minus sum plus the six other payment amounts; for example sum
                // 100, received 150 and no other payments give 50.
                double diff = receivedAmount - sum;
                diff = diff + pay1 + pay2 + pay3 + pay4 + pay5 +pay6;
                diff = DataHelper.round(diff, 2);
                // Negative change, such as 80 received for a sum of 100, is shown as 0.
                if(diff < 0) diff = 0;

                String aaBov = getContext().getString(R.string.Return);
                // Builds the format "%33s %8s", so label and amount together fill 33 + 1 + 8 = 42
                // columns.
                sb.append(String.format(Locale.getDefault(), "%" + 33 + "s %8s\n", aa, DataHelper.formatNumber(sum, 2)));
                sb.append("\n");
                sb.append(String.format(Locale.getDefault(), "%" + 33 + "s %8s\n", aaBov, DataHelper.formatNumber(diff, 2)));
            }

            return sb.toString();
        }


        /**
         * Auto texts resize to TextView size
         *
         * @param context
         * @param mainText
         * @param MIN_SP
         * @param MAX_SP
         * @return
         */
        private TextWatcher textAutoResizeWatcher(final Context context, final TextView mainText, final int MIN_SP, final int MAX_SP) {
            // Returns a watcher that, after each text change, steps the font size in whole sp so
            // the current single line of text just fits the view width, within MIN_SP and MAX_SP.
            return new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Get the width of the view, and other stats
                    int containerWidth = mainText.getWidth() - mainText.getPaddingRight() - mainText.getPaddingLeft();
                    Paint paint = new Paint(mainText.getPaint());
                    // Current size is converted to sp so each step below changes it by exactly 1
                    // sp.
                    float targetTextSize = pixelsToSp(context, mainText.getTextSize());
                    paint.setTextSize(spToPixels(context, targetTextSize));
                    String text = mainText.getText().toString();
                    float lineWidth = paint.measureText(text);

                    // If above minimum and above container, scale down text.
                    if (lineWidth >= containerWidth) {
                        while (lineWidth > containerWidth || targetTextSize > MAX_SP) {
                            // At MIN_SP the loop stops and the size is held at MIN_SP even if the
                            // text still overflows.
                            if (targetTextSize < MIN_SP) {
                                targetTextSize = MIN_SP;
                                break;
                            }
                            targetTextSize -= 1;
                            paint.setTextSize(spToPixels(context, targetTextSize));
                            lineWidth = paint.measureText(text);
                        }
                    // ...else increment the size until the text fills the container.
                    } else {
                        // Grow branch: raise the size until the text reaches the width or passes
                        // MAX_SP.
                        while (lineWidth < containerWidth && targetTextSize <= MAX_SP) {
                            targetTextSize += 1;
                            paint.setTextSize(spToPixels(context, targetTextSize));
                            lineWidth = paint.measureText(text);
                        }
                        // The loop exits one step too large; for example, if the text first
                        // reaches the width at 22 sp, the size set is 21 sp.
                        targetTextSize = targetTextSize - 1;
                    }

                    // Set and force refresh the text size.
                    mainText.setTextSize(targetTextSize);
                }
            };
        }

        /**
         * Pixels to SP value
         *
         * @param context
         * @param pixelValue
         * @return
         */
        private float pixelsToSp(Context context, float pixelValue) {
            // Divides by the font scale density; with a scale of 2, 28 px gives 14 sp.
            float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
            return pixelValue / scaledDensity;
        }

        /**
         * SP to Pixels
         *
         * @param context
         * @param spValue
         * @return
         */
        private float spToPixels(Context context, float spValue) {
            // Multiplies by the font scale density; with a scale of 2, 14 sp gives 28 px.
            float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
            return spValue * scaledDensity;
        }


    }
}
