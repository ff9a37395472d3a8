/*
 * Offers just two copy targets, History and Bookmarks, identified by the keys "dbsHistory" and
 * "dbsBookmark". Whichever matches sourceListKey is left out. Item clicks are handled by the
 * inherited onItemClick against this reduced row list.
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

public class CopyToTranslatorWordListDialog extends WordListDialog {
    String logTag = "CopyToWordListTranslatorDialog";

    /**
     * Compared against the two fixed keys only. Any other value, including the empty default,
     * shows both rows.
     */
    public String sourceListKey = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().getWindow().setTitle(getString(R.string.copy_to));
        TextView titleV = (TextView) getDialog().findViewById(android.R.id.title);

        if (titleV != null) {
            titleV.setPadding(15, 15, 15, 15);
            titleV.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }

        View rootView = inflater.inflate(R.layout.popup_item_lists, container, false);
        ListView wordListView = (ListView) rootView.findViewById(R.id.listWords);
        wordListView.setOnItemClickListener(this);

        items = new ArrayList<>();
        // Because a key can match at most one row, at least one row always remains. For example,
        // "dbsBookmark" leaves only the History row.
        if (!sourceListKey.equals("dbsHistory")) {
            items.add(new ListInfo(
                    getString(R.string.wordlist_history),
                    "dbsHistory",
                    4));
        }

        if (!sourceListKey.equals("dbsBookmark")) {
            items.add(new ListInfo(
                    getString(R.string.wordlist_bookmark),
                    "dbsBookmark",
                    1));
        }

        // This adapter is held locally, so the inherited adapter field stays unset for this
        // dialog.
        CopyWordListAdapter adapter = new CopyWordListAdapter(items);
        wordListView.setAdapter(adapter);

        return rootView;
    }

}
