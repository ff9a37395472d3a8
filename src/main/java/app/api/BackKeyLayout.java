/*
 * Transparent RelativeLayout that requests focus on construction so it gets key events, and lets
 * subclasses swallow the Back key through isBackConsumed.
 */
package app.api;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public class BackKeyLayout extends RelativeLayout {

    public BackKeyLayout(final Context context) {
        super(context);
        this.setFocusableInTouchMode(true);
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
        this.requestFocus();
    }

    @Override
    public boolean dispatchKeyEventPreIme(final KeyEvent event) {
        // Only the release of Back reaches isBackConsumed; the press and every other key go to the
        // default pre-IME dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return isBackConsumed();
        }
        return super.dispatchKeyEventPreIme(event);
    }

    // Subclasses return true to swallow the back key release.
    public boolean isBackConsumed() {
        return false;
    }
}
