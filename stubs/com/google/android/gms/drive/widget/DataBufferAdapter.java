/* Stand-in for the Google Drive Android API's DataBufferAdapter (see Drive); subclasses make the views. */
package com.google.android.gms.drive.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class DataBufferAdapter<T> extends BaseAdapter {
    protected final Context context;
    protected final int resource;
    private final List<T> items = new ArrayList<>();

    public DataBufferAdapter(Context context, int resource) {
        this.context = context;
        this.resource = resource;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void append(Iterable<? extends T> buffer) {
        for (T item : buffer)
            items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
