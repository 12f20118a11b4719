package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * List of wares in the wares editor (activity_wares2). After startDrag the row follows the finger:
 * each row it passes asks the listener to move it there, and lifting the finger drops it.
 */
public class DynamicListView extends ListView {

    public interface OnItemMoveListener {
        /** Moves the dragged row from one position to another; false leaves it where it is. */
        boolean onItemMove(int from, int to);

        /** The finger was lifted with the dragged row at position. */
        void onDrop(int position);
    }

    private OnItemMoveListener onItemMoveListener;
    private int dragPosition = INVALID_POSITION;

    public DynamicListView(Context context){
        super(context);
    }

    public DynamicListView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    public void setOnItemMoveListener(OnItemMoveListener listener) {
        onItemMoveListener = listener;
    }

    /**
     * Starts dragging the row at position, usually from a long click while the finger is still
     * down.
     */
    public void startDrag(int position) {
        dragPosition = position;
        // Keeps parent views from taking over the gesture while a row is dragged.
        requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a drag or a listener, the list scrolls and clicks as usual.
        if (dragPosition == INVALID_POSITION || onItemMoveListener == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                // dragPosition follows the finger only when the finger is over another row and the
                // listener accepted the move. A refused move leaves the row where it is.
                if (position != INVALID_POSITION && position != dragPosition
                        && onItemMoveListener.onItemMove(dragPosition, position)) {
                    dragPosition = position;
                    // keeps the rows next to the dragged one in sight at the edges of the list
                    if (position <= getFirstVisiblePosition()) {
                        // Scrolls one row beyond the dragged one, clamped to the list bounds. For
                        // example, at position 0 it scrolls to 0, and at the last row it scrolls
                        // to getCount() - 1.
                        smoothScrollToPosition(Math.max(0, position - 1));
                    } else if (position >= getLastVisiblePosition()) {
                        smoothScrollToPosition(Math.min(getCount() - 1, position + 1));
                    }
                }
                // Move events are consumed during a drag so that ListView does not scroll or fling
                // on its own.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int dropPosition = dragPosition;
                // Cleared before onDrop, so a startDrag called from onDrop is not undone here.
                dragPosition = INVALID_POSITION;
                // A cancel copy lets ListView end its own touch state (pressed row, pending click)
                // without taking the lift as a click. The copy is recycled right after use.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                onItemMoveListener.onDrop(dropPosition);
                return true;
        }
        // Any other action during a drag is swallowed.
        return true;
    }
}
