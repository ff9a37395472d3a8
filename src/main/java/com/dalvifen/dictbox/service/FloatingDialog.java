package com.dalvifen.dictbox.service;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;

/**
 * The window of the floating lookup: a Dialog that hands every touch on it, before its views get
 * it, to a listener, which moves or resizes the window.
 */
public class FloatingDialog extends Dialog {

    public interface TouchEventListener {
        void onTouchEvent(MotionEvent motionEvent);
    }

    private TouchEventListener touchListener;

    public FloatingDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setTouchListener(TouchEventListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            touchListener.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
