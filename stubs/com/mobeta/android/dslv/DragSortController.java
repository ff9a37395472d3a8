/* Stand-in for the drag-sort ListView's controller (com.mobeta.android.dslv): rows drag from anywhere. */
package com.mobeta.android.dslv;

public class DragSortController extends SimpleFloatViewManager {
    public DragSortController(DragSortListView listView) {
        super(listView);
    }

    public void setDragHandleId(int id) {
    }
}
