/*
 * Reuses BookmarkAdapter's list and inflater but draws every row as a plain title in a copy-list
 * layout, ignoring kinds, stars and ads.
 */
package com.dalvifen.dictbox.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.idictboxfa.R;

import java.util.List;

public class CopyWordListAdapter extends BookmarkAdapter {
    public CopyWordListAdapter(List<ListInfo> objects) {
        super(objects);

    }

    /**
     * Recycled views are reused without a tag check, since this adapter only ever inflates one
     * layout.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.listview_item_copy_wordlist,
                    parent, false);
        }

        TextView tv = (TextView) v.findViewById(R.id.tv_word);
        tv.setText(items.get(position).title);
        return v;
    }

}
