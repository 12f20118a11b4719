package cz.calnora;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height follows its width by the ratio (height / width) of the shown bitmap.
 */
public class BitmapImageView extends ImageView {

    private double ratio;

    public BitmapImageView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public void setRatio(double ratio){
        this.ratio = ratio;
        // Remeasures so a new ratio takes effect.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // No ratio set yet: plain ImageView measuring.
        if(ratio <= 0){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height comes from the width alone and the height spec is ignored, e.g. 600 px wide at
        // ratio 0.5 gives 300 px.
        setMeasuredDimension(width, (int) (width * ratio));
    }
}
