/*
 * Stand-in for the drag-sort ListView (com.mobeta.android.dslv): the served 1.0 lacks the
 * confirm-before-remove members the app calls. Long-press a row and drag it to move it (the drop
 * listener hears from and to); swipe a row sideways to remove it, asking the confirm listener
 * first when one is set, which then calls removeItem to remove it.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class DragSortListView extends ListView {
    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    /** Asked before a swiped row is removed. */
    public interface d_2 {
        void a(int which);
    }

    private DropListener dropListener;
    private RemoveListener removeListener;
    private d_2 confirmRemoveListener;
    private int touchedPosition = INVALID_POSITION;
    private float downX, downY;
    private boolean dragging;
    private final Runnable startDrag = () -> dragging = touchedPosition != INVALID_POSITION;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setConfirmRemoveListener(d_2 listener) {
        confirmRemoveListener = listener;
    }

    /**
     * The manager is ignored here, whereas the real list uses it to build the floating copy of the
     * row that follows the finger.
     */
    public void setFloatViewManager(SimpleFloatViewManager manager) {
    }

    /** Removes the row at the position. */
    public void removeItem(int which) {
        // This calls the remove listener at once, whereas the real removeItem first animates the
        // row out.
        if (removeListener != null) {
            removeListener.remove(which);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            onTouchEvent(event);
        }
        return dragging || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                touchedPosition = pointToPosition((int) downX, (int) downY);
                postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    removeCallbacks(startDrag);
                }
                if (dragging) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(startDrag);
                int from = touchedPosition;
                touchedPosition = INVALID_POSITION;
                // Unlike the real list, no row floats or shifts while dragging; the move shows
                // only through the drop listener, on release.
                if (dragging) {
                    dragging = false;
                    int to = pointToPosition((int) event.getX(), (int) event.getY());
                    if (to == INVALID_POSITION) {
                        to = event.getY() < 0 ? 0 : getCount() - 1;
                    }
                    if (from != INVALID_POSITION && to != from && dropListener != null) {
                        dropListener.drop(from, to);
                    }
                    return true;
                }
                if (from != INVALID_POSITION && Math.abs(event.getX() - downX) > getWidth() / 3f
                        && Math.abs(event.getY() - downY) < getHeight() / 8f) {
                    if (confirmRemoveListener != null) {
                        confirmRemoveListener.a(from);
                    } else {
                        removeItem(from);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(startDrag);
                dragging = false;
                break;
        }
        return super.onTouchEvent(event);
    }
}
