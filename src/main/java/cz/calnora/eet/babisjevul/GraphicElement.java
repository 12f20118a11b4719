/*
 * Models one rectangular element of an editable layout, in one of four types: background, table,
 * menu and menu option. Its x and y are relative to an optional parent, and every hit test and
 * draw adds the parent's x and y to get absolute coordinates. The isInside and edge tests let
 * touch code tell a tap inside the rectangle from a grab near an edge, widened by a shared
 * TOLERANCE. The draw methods paint onto a caller's Bitmap scaled by zoom: drawElement fills the
 * rectangle, then adds the name label, centered text or selection handles depending on type and
 * the active flag.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import cz.calnora.Utils;

public class GraphicElement {
	
	int id;
	int type;
	int x;
	int y;
	int width;
	int height;
	String name;
	/**
	 * For types below TYPE_MENU this is either a color string starting with "#" or a
	 * Base64-encoded image; for menu types it must be a color, and backgroundAlt replaces it while
	 * the element is active.
	 */
	String background;
	String backgroundAlt;
	/**
	 * Static and shared by every element, so setTouchTolerance changes the edge-grab band for all
	 * of them at once.
	 */
	static int TOLERANCE = 8;
	/**
	 * Only one level of parent offset is ever added, so a parent's own parent does not shift this
	 * element.
	 */
	GraphicElement parent;
	boolean isMovable;
	boolean isResizable;
	boolean inResizeBottom;
	boolean inResizeTop;
	boolean inResizeLeft;
	boolean inResizeRight;
	boolean inMove;
	boolean isReceiptEdited;
	boolean isReceiptLocked;
	
	static final int TYPE_BACKGROUND = 0;
	static final int TYPE_TABLE = 1;
	static final int TYPE_MENU = 10;
	static final int TYPE_MENU_OPTION = 11;
	
	
	public GraphicElement(){}
	
	public GraphicElement(int type, int id, String name, int x, int y, int width, int height, String background, String backgroundAlt, int margin, GraphicElement parent){
		this.type = type;
        this.id = id;
        this.name = name;
		// The margin insets the rectangle on every side; for example x 10, width 100 and margin 5
		// give x 15 and width 90.
		this.x = x + margin;
		this.y = y + margin;
		this.width = width - margin * 2;
		this.height = height - margin * 2;
		this.background = background;
		this.backgroundAlt = backgroundAlt;
		this.parent = parent;
		// In this constructor only menus can be moved and nothing is resizable, so the edge tests
		// all return false.
		isMovable = type == TYPE_MENU;
	}
	
	public GraphicElement(int type, String name, int x, int y, int width, int height, String background){
		this.type = type;
		this.name = name;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.background = background;
		// Free-standing elements have no parent and id stays 0; they are both movable and
		// resizable.
		isMovable = true;
		isResizable = true;
	}
	
	public static void setTouchTolerance(int tol){
		TOLERANCE = tol;
	}
	
	public boolean isInside(int mouseX, int mouseY){
		// Edges are inclusive; with parent x 100, x 10 and width 50, any touch from 110 to 160
		// horizontally counts as inside.
		int x1  = x + (parent != null ? parent.x : 0);
		int y1  = y + (parent != null ? parent.y : 0);
		int x2 = x1 + width;
		int y2 = y1 + height;
		return (mouseX >= x1 && mouseY >= y1 && mouseX <= x2 && mouseY <= y2);
	}
	
	public boolean isRight(int mouseX, int mouseY){
		int x1  = x + (parent != null ? parent.x : 0);
		int y1  = y + (parent != null ? parent.y : 0);
		// The hit band runs TOLERANCE on both sides of the right edge and extends TOLERANCE above
		// and below it; with the edge at 160 and tolerance 8, x must be 152 to 168. A point near a
		// corner passes two of these edge tests at once.
		return isResizable ? (mouseX >= x1+width-TOLERANCE && mouseX <= x1+width+TOLERANCE && mouseY >= y1-TOLERANCE && mouseY <= y1+height+TOLERANCE) : false; 
	}

	public boolean isLeft(int mouseX, int mouseY){
		int x1  = x + (parent != null ? parent.x : 0);
		int y1  = y + (parent != null ? parent.y : 0);
		return isResizable ? (mouseX >= x1-TOLERANCE && mouseX <= x1+TOLERANCE && mouseY >= y1-TOLERANCE && mouseY <= y1+height+TOLERANCE) : false; 
	}

	public boolean isBottom(int mouseX, int mouseY){
		int x1  = x + (parent != null ? parent.x : 0);
		int y1  = y + (parent != null ? parent.y : 0);
		return isResizable ? (mouseY >= y1+height-TOLERANCE && mouseY <= y1+height+TOLERANCE && mouseX >= x1-TOLERANCE && mouseX <= x1+width+TOLERANCE) : false; 
	}

	public boolean isTop(int mouseX, int mouseY){
		int x1  = x + (parent != null ? parent.x : 0);
		int y1  = y + (parent != null ? parent.y : 0);
		return isResizable ? (mouseY >= y1-TOLERANCE && mouseY <= y1+TOLERANCE && mouseX >= x1-TOLERANCE && mouseX <= x1+width+TOLERANCE) : false;
	}
	
	public void drawName(Context ctx, Bitmap bmp, float zoom){
		// The default label is white on an opaque colored box, and the lock icon is drawn after it
		// so it sits on top; the five-argument overload never draws the lock.
		drawName(ctx, bmp, zoom, Color.WHITE, 0xFFF44336);
        if(isReceiptLocked){
            drawLock(ctx, bmp, zoom);
        }
	}

	public void drawName(Context ctx, Bitmap bmp, float zoom, int fontColor, int bgColor) {
		float x1 = x*zoom + (parent != null ? parent.x*zoom : 0);
		float y1 = y*zoom + (parent != null ? parent.y*zoom : 0);
		// A locked element pushes the label 18 dp right instead of 4 dp, leaving room for the 14
		// dp icon drawLock places 2 dp in.
		float x2 = x1 + Utils.dp2px(ctx, isReceiptLocked ? 18 : 4);
		float y2 = y1 + Utils.dp2px(ctx, 4);
		String name_ = " " + name + " ";
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(Utils.dp2px(ctx, 14));
        paint.setFakeBoldText(isReceiptEdited);
		float width = paint.measureText(name_);
		float top = paint.getFontMetrics().top;
		float bottom = paint.getFontMetrics().bottom;
		paint.setColor(bgColor);
		// Font metrics top is negative, so the box spans from y2 down by bottom minus top, the
		// full line height, and the baseline at y2 minus top puts the text's top at y2.
		canvas.drawRect(x2, y2, x2+width, y2-top+bottom, paint);
		paint.setColor(fontColor);
		canvas.drawText(name_, x2, y2-top, paint);
	}
	
	public void drawTextCentered(Context ctx, Bitmap bmp, float zoom, String text){
		drawTextCentered(ctx, bmp, zoom, text, Color.BLACK, Color.WHITE, Color.BLACK);

	}

	public void drawTextCentered(Context ctx, Bitmap bmp, float zoom, String text, int fontColor, int bgColor, int borderColor){
		int pad = Utils.dp2px(ctx, 3);
		float x1 = x*zoom + (parent != null ? parent.x*zoom : 0);
		float y1 = y*zoom + (parent != null ? parent.y*zoom : 0);
		float w = width*zoom;
		float h = height*zoom;
		String txt = " " + text + " ";
		Canvas c = new Canvas(bmp);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setTextSize(Utils.dp2px(ctx, 14));
		Rect textBounds = new Rect();
		p.getTextBounds(txt, 0, txt.length(), textBounds);
		// The box is the measured text plus 3 dp padding on each side, centered in the zoomed
		// rectangle by the l and t calculations below.
		float strWidth = textBounds.width() + pad*2;
		float strHeight =  textBounds.height() + pad*2;
		p.setColor(bgColor);
		p.setStyle(Paint.Style.FILL);
		p.setStrokeWidth(Utils.dp2px(ctx, 1));
		float l = x1+(w-strWidth)/2;
		float t = y1+(h-strHeight)/2;
		float r = l + strWidth;
		float b = t + strHeight;
		c.drawRect(l, t, r, b, p);
		p.setStyle(Paint.Style.FILL);
		p.setColor(fontColor);
		// Subtracting the bounds' exact center places the glyphs' visual center on the rectangle's
		// center rather than their baseline.
		c.drawText(txt, x1+w/2f-textBounds.exactCenterX(), y1+h/2f-textBounds.exactCenterY(), p);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(borderColor);
		// The border is stroked last so it stays on top of the fill and text; menu options pass
		// transparent colors here and for the fill, so only their text shows.
		c.drawRect(l, t, r, b, p);
	}

	/**
	 * Vepise text do praveho dolniho rohu elementu (bez orameseni).
	 * @param ctx
	 * @param bmp
	 * @param zoom
	 * @param text
	 */
	public void drawTextRightDown(Context ctx, Bitmap bmp, float zoom, String text, int color){
		float pad = Utils.dp2px(ctx, 3);
		float x1 = x*zoom + (parent != null ? parent.x*zoom : 0);
		float y1 = y*zoom + (parent != null ? parent.y*zoom : 0);
		float w = width*zoom;
		float h = height*zoom;
		Canvas c = new Canvas(bmp);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setTextSize(Utils.dp2px(ctx, 14));
		Rect textBounds = new Rect();
		p.getTextBounds(text, 0, text.length(), textBounds);
		p.setStyle(Paint.Style.FILL);
		p.setColor(color);
		// Shifting left by textBounds.right aligns the ink's right edge to 3 dp inside the
		// element's right edge; the baseline sits 3 dp above the bottom edge, lowered by the
		// bounds' bottom.
		float coord_x = x1+w-pad-textBounds.right;
		float coord_y = y1+h-pad+textBounds.bottom;
		c.drawText(text, coord_x, coord_y, p);
	}
	
	public void drawElement(Context ctx, Bitmap bmp, float zoom, boolean active){
		float x1 = x*zoom + (parent != null ? parent.x*zoom : 0);
		float y1 = y*zoom + (parent != null ? parent.y*zoom : 0);
		float w = width*zoom;
		float h = height*zoom;
		Canvas c = new Canvas(bmp);
		Paint p = new Paint();
		p.setAntiAlias(true);
		// Backgrounds and tables get a sharp-cornered fill, either a decoded image scaled into the
		// rectangle or a solid color; menu types get a rounded fill with a 4 dp radius instead.
		if(type < TYPE_MENU){
			if(!background.startsWith("#")){
				// Flag 0 is Base64.DEFAULT; the image is decoded again on every draw.
				byte[] image = Base64.decode(background, 0);
		        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
				p.setFilterBitmap(true); //so bitmap is scaled with antialiasing
				p.setDither(true);
				p.setFilterBitmap(true);
				c.drawBitmap(bitmap, null, new RectF(x1, y1, x1+w, y1+h), p);
			} else {
				p.setColor(Color.parseColor(background));
				c.drawRect(x1, y1, x1+w, y1+h, p);
			}
		} else {
			String color = active ? backgroundAlt : background;
			p.setColor(Color.parseColor(color));
			c.drawRoundRect(new RectF(x1, y1, x1+w, y1+h), Utils.dp2px(ctx, 4), Utils.dp2px(ctx, 4), p);
		}
		// Labels are drawn after the fill so they are not covered by it.
		if(type == TYPE_TABLE){
			// The table name is drawn with the current zoom, so it stays at the table's corner.
			drawName(ctx, bmp, zoom);
		}
		if(type == TYPE_MENU_OPTION){
			drawTextCentered(ctx, bmp, zoom, name, Color.WHITE, 0x00000000, 0x00000000);
		}

		// Selection handles are only shown for backgrounds and tables: nine circles at the
		// corners, edge midpoints and center.
		if(active && type < TYPE_MENU){
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(Utils.dp2px(ctx, 2));
			p.setColor(Color.WHITE);
			float s = Utils.dp2px(ctx, 4);
			c.drawCircle(x1, y1, s, p);			
			c.drawCircle(x1+w, y1, s, p);			
			c.drawCircle(x1+w, y1+h, s, p);			
			c.drawCircle(x1, y1+h, s, p);			
			c.drawCircle(x1+w/2, y1, s, p);			
			c.drawCircle(x1+w, y1+h/2, s, p);			
			c.drawCircle(x1+w/2, y1+h, s, p);			
			c.drawCircle(x1, y1+h/2, s, p);			
			c.drawCircle(x1+w/2, y1+h/2, s, p); //ovladaci body
			
			// Each edge is drawn as two segments that stop one handle radius short of every
			// circle, so the lines meet the circles' outlines instead of crossing them.
			c.drawLine(x1+s, y1, x1+w/2-s, y1, p);
			c.drawLine(x1+w/2+s, y1, x1+w-s, y1, p);

			c.drawLine(x1+w, y1+s, x1+w, y1+h/2-s, p);
			c.drawLine(x1+w, y1+h/2+s, x1+w, y1+h-s, p);

			c.drawLine(x1+s, y1+h, x1+w/2-s, y1+h, p);
			c.drawLine(x1+w/2+s, y1+h, x1+w-s, y1+h, p);
			
			c.drawLine(x1, y1+s, x1, y1+h/2-s, p);
			c.drawLine(x1, y1+h/2+s, x1, y1+h-s, p);

		}
	}

    private void drawLock(Context ctx, Bitmap bmp, float zoom){
        float x1 = x*zoom + (parent != null ? parent.x*zoom : 0);
        float y1 = y*zoom + (parent != null ? parent.y*zoom : 0);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        // The icon is rasterized to a 14 dp square on every call and drawn 2 dp right and 6 dp
        // down from the element's top-left corner.
        int px = Utils.dp2px(ctx, 14);
        Bitmap icon = getBitmapFromVectorDrawable(ctx, R.drawable.ic_baseline_lock_24, px, px);
        canvas.drawBitmap(icon, x1+Utils.dp2px(ctx, 2), y1+Utils.dp2px(ctx, 6), paint);
    }

	private static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId, int width, int height) {
		Drawable drawable = ContextCompat.getDrawable(context, drawableId);
		// Both branches render the drawable into a new ARGB_8888 bitmap of the requested size by
		// stretching its bounds to the whole canvas.
		if (Build.VERSION.SDK_INT >= 21) {
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			return bitmap;
		} else {
			// On older platforms the drawable is wrapped and mutated first, so changing its bounds
			// does not touch the state shared with other users of the same resource.
			drawable = (DrawableCompat.wrap(drawable)).mutate();
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);

			return bitmap;
		}
	}

}
