/*
 * Frame layout kept square, drawing scan result points and a touch marker on top of its children.
 * Callers pass zxing result points with X and Y scale factors; onDraw scales each point, shifts it
 * by this view's position, and draws a line for two points or circles otherwise. A separate touch
 * square is drawn once drawTouch has set a non-negative X.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.ResultPoint;

/**
 * Square layout and draw point and lines on bitmap
 *
 */
public class SquareFrameLayout extends FrameLayout {

    /**
     * Points in the source image's coordinates; null means none are drawn.
     */
    ResultPoint points[];

    float stretchX;
    float stretchY;

    /**
     * -1 means no touch marker; drawTouch sets a real position.
     */
    float touchX = -1;
    float touchY;
    float touchSize;
    int touchColor;

    public SquareFrameLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // Passing the width spec for both dimensions makes the height match the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }


    @Override
    protected void onDraw(Canvas canvas){

        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setColor(Color.RED);

        if(this.points != null){

            paint.setStrokeWidth(20);
            paint.setColor(0x7f00ff00);         // semi-transparent green


            // Points are scaled into parent coordinates, then this view's position is subtracted
            // so they land in its own canvas.
            int offsetX = (int) this.getX();
            int offsetY = (int) this.getY();

            // Two points are joined by a line; any other count gets a 20 px circle at each point.
            if(this.points.length == 2){

                float x0 = (this.points[0].getX() * stretchX) - offsetX;
                float y0 = (this.points[0].getY() * stretchY) - offsetY;
                float x1 = (this.points[1].getX() * stretchX) - offsetX;
                float y1 = (this.points[1].getY() * stretchY) - offsetY;


                canvas.drawLine(x0, y0, x1, y1, paint);

            }else{

                for (ResultPoint point : this.points) {

                    float x = (point.getX() * stretchX) - offsetX;
                    float y = (point.getY() * stretchY) - offsetY;

                    canvas.drawCircle(x, y, 20, paint);
                }
            }

        }

        if(this.touchX >= 0){
            paint.setColor(touchColor);
            // Square of side touchSize centred on the touch point.
            canvas.drawRect(touchX - touchSize/2, touchY - touchSize/2, touchX + touchSize/2, touchY + touchSize/2, paint);
        }
    }



    /**
     * Stores the points and scale factors and redraws.
     */
    public void drawPoints(ResultPoint points[], float stretchX, float stretchY){

        this.points = points;
        this.stretchX = stretchX;
        this.stretchY = stretchY;

        invalidate();
    }


    /**
     * Redraws only if there were points to remove.
     */
    public void clearPoints(){

        if(this.points != null){
            this.points = null;
            invalidate();
        }
    }


    public void drawTouch(float touchX, float touchY, float touchSize, int touchColor, float stretchX){

        this.touchX = touchX;
        this.touchY = touchY;
        this.touchSize = touchSize;
        this.touchColor = touchColor;

        this.stretchX = stretchX;
        this.stretchY = stretchX;

        invalidate();
    }


    public void changeTouchColor(int touchColor){

        this.touchColor = touchColor;
        invalidate();
    }


}
