/*
 * Replaces the parent's row list with copy targets, so a word can be copied from one list to
 * another. Each built-in list (History, Bookmarks, Remembered) and each user list whose key equals
 * sourceListKey is left out. A "NewList" row is always added last. Clicks go through the inherited
 * onItemClick, so copyMode and the title field set by the caller still decide which listener
 * callback runs.
 */
package com.dalvifen.dictbox.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvifen.dictbox.adapter.CopyWordListAdapter;
import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.idictboxfa.R;

import java.util.ArrayList;
import java.util.List;

public class CopyToWordListDialog extends WordListDialog {
    String logTag = "CopyToWordListDialog";

    /**
     * Must be set before the view is created. Compared with equals, so it must not be null; the
     * empty default excludes nothing.
     */
    public String sourceListKey = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().getWindow().setTitle(getString(R.string.copy_to));
        TextView titleV = (TextView) getDialog().findViewById(android.R.id.title);

        if (titleV != null) {
            // Padding is in raw pixels here, not converted from dp as in the parent.
            titleV.setPadding(15, 15, 15, 15);
            titleV.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }

        View rootView = inflater.inflate(R.layout.popup_item_lists, container, false);
        ListView wordListView = (ListView) rootView.findViewById(R.id.listWords);
        wordListView.setOnItemClickListener(this);

        items = new ArrayList<>();

        // add recents
        if (!sourceListKey.equals("History")) {
            items.add(new ListInfo(
                    getString(R.string.wordlist_history),
                    "History",
                    4));
        }

        if (!sourceListKey.equals("Bookmarks")) {

            items.add(new ListInfo(
                    getString(R.string.wordlist_bookmark),
                    "Bookmarks",
                    1));
        }

        if (!sourceListKey.equals("Remembered")) {
            items.add(new ListInfo(
                    getString(R.string.wordlist_remember),
                    "Remembered",
                    8));
        }

        List<ListInfo> wordLists = getWordLists();
        for (int i = 0; i < wordLists.size(); i++) {
            // User lists are matched by fileName. For example, a sourceListKey of "verbs" hides
            // only the stored list with that file name.
            if (!wordLists.get(i).fileName.equals(sourceListKey)) {
                items.add(wordLists.get(i));
            }
        }

        // Kind 9 with the key "NewList" is appended unconditionally, so the list always has at
        // least one row.
        ListInfo listInfo = new ListInfo(
                getString(R.string.wordlist_new_list),
                "NewList",
                9);
        items.add(listInfo);

        CopyWordListAdapter adapter = new CopyWordListAdapter(items);

        wordListView.setAdapter(adapter);

        return rootView;
    }
}
