/* Stand-in for the drag-sort ListView's float view manager (com.mobeta.android.dslv): the dragged row stays in place. */
package com.mobeta.android.dslv;

import android.widget.ListView;

public class SimpleFloatViewManager {
    public SimpleFloatViewManager(ListView listView) {
    }

    public void setBackgroundColor(int color) {
    }
}
