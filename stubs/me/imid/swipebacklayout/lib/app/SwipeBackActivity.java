/*
 * Stand-in for SwipeBackActivity of the SwipeBackLayout library (me.imid.swipebacklayout), which no
 * registry serves: an activity whose window content can be dragged away from an edge to finish it.
 */
package me.imid.swipebacklayout.lib.app;

import android.app.Activity;
import android.os.Bundle;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

public class SwipeBackActivity extends Activity {
    private SwipeBackLayout swipeBackLayout;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getSwipeBackLayout().attachToActivity(this);
    }

    public SwipeBackLayout getSwipeBackLayout() {
        if (swipeBackLayout == null) {
            swipeBackLayout = new SwipeBackLayout(this);
        }
        return swipeBackLayout;
    }

    public void scrollToFinishActivity() {
        finish();
    }
}
