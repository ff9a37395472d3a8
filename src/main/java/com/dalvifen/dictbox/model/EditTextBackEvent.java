/*
 * An edit text that tells a listener, with its current text, when the back key is released while
 * the soft keyboard is taking keys.
 */
package com.dalvifen.dictbox.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextBackEvent extends AppCompatEditText {
    public EditTextBackEvent(final Context context, final AttributeSet atts) {
        super(context, atts);
    }

    public interface OnImeBackListener {
        public void onImeBack(EditTextBackEvent ctrl, String text);
    }

    private OnImeBackListener imeBackListener;

    @Override
    public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
        // Only the release of back notifies, so one press gives one callback; whatever the
        // listener does, the event is still passed on through dispatchKeyEvent.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (imeBackListener != null) {
                    imeBackListener.onImeBack(this, this.getText().toString());
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }
    public void setOnEditTextImeBackListener(final OnImeBackListener listener) {
        imeBackListener = listener;
    }
}
