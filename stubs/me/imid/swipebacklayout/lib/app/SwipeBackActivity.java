/*
 * Stand-in for SwipeBackLayout's SwipeBackActivity (me.imid.swipebacklayout.lib), which no
 * registry serves: an activity with a swipe-back layout that finishes on scrollToFinishActivity.
 */
package me.imid.swipebacklayout.lib.app;

import androidx.fragment.app.FragmentActivity;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

public class SwipeBackActivity extends FragmentActivity {
    private SwipeBackLayout swipeBackLayout;

    public SwipeBackLayout getSwipeBackLayout() {
        if (swipeBackLayout == null)
            swipeBackLayout = new SwipeBackLayout(this);
        return swipeBackLayout;
    }

    public void scrollToFinishActivity() {
        finish();
    }
}
