/*
 * Shows a Sort By list with three choices, by word, by date and by count. It fills the items list
 * and title inherited from WordListDialog, and this class leaves the inherited click handling
 * unchanged. Each choice is a ListInfo with an empty second field and 5 as its third value.
 */
package com.dalvifen.dictbox.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvifen.dictbox.adapter.BookmarkAdapter;
import com.dalvifen.dictbox.adapter.SortOrderAdapter;
import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.idictboxfa.R;

import java.util.ArrayList;

public class SortDialog extends WordListDialog {
    String tag = "SortDialog";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setTitle("Sort By");
        TextView textView = (TextView) getDialog().findViewById(android.R.id.title);
        if (textView != null) {
            textView.setPadding(15, 15, 15, 15);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }
        View v = inflater.inflate(R.layout.popup_item_lists, container, false);

        ListView listView = (ListView) v.findViewById(R.id.listWords);
        listView.setOnItemClickListener(this);

        items = new ArrayList<>();
        // Order matters: clicks reach the inherited handler as positions 0, 1 and 2, meaning word,
        // date and count.
        items.add(new ListInfo("By Word", "", 5));
        items.add(new ListInfo("By Date", "", 5));
        items.add(new ListInfo("By Count", "", 5));

        BookmarkAdapter sortOrderAdapter = new SortOrderAdapter(items);
        // The inherited title goes into the adapter's word field, and the SortOrderAdapter is held
        // through its BookmarkAdapter type.
        sortOrderAdapter.word = title;


        listView.setAdapter(sortOrderAdapter);

        return v;
    }
}
