/*
 * Presents a pickable list of word lists and reports the choice to a WordListDialogListener. Rows
 * come from built-in entries plus the user lists stored under "wordlist-info" in the settings
 * JSON, and each row carries a numeric kind that the adapter and click handler use. Callers
 * configure mode, title and copy behaviour through setters before showing the dialog. A click then
 * either selects a list or copies the word held in title to it, and the dialog always closes and
 * reports its dismissal.
 */
package com.dalvifen.dictbox.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.ads.nativead.NativeAd;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.adapter.BookmarkAdapter;
import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.idictboxfa.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WordListDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Row model shared with the adapter. onItemClick indexes into it by position, so it must match
     * the adapter's order.
     */
    protected List<ListInfo> items;
    /**
     * Serves both as the window title and as the word passed on in copy mode.
     */
    protected String title = "";
    protected boolean isSpecificList = false;
    protected String listName = "";
    public boolean copyMode = false;
    public boolean bookmarksFirst = false;
    protected WordListDialogListener listener;
    BookmarkAdapter adapter;
    private NativeAd nativeAd;

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    /**
     * Any failure, including a missing key, yields an empty array, so callers just see no user
     * lists.
     */
    public JSONArray loadWordListInfo() {
        try {
            return DictBoxApp.getSettingsJson().getJSONArray("wordlist-info");
        } catch (Exception e1) {
            e1.printStackTrace();
            JSONArray arr = new JSONArray();
            return arr;
        }
    }

    /**
     * Every stored entry becomes a ListInfo forced to kind 2, whatever the JSON holds.
     */
    public List<ListInfo> getWordLists() {
        List<ListInfo> wordLists = new ArrayList<ListInfo>();
        JSONArray arr = loadWordListInfo();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = (JSONObject) arr.opt(i);

            ListInfo info = new ListInfo(obj);
            info.kind = 2;

            wordLists.add(info);
        }
        return wordLists;
    }

    public void setListener(WordListDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike setSpecificList, this only changes the mode flag and leaves listName as it is.
     */
    public void setListMode(boolean specific) {
        isSpecificList = specific;
    }

    public void setDialogTitle(String title) {
        this.title = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setTitle(title);
        TextView titleV = (TextView) getDialog().findViewById(android.R.id.title);

        int padding = (int) AppSettings.dpToPx(16.0f);
        if (titleV != null) {
            titleV.setPadding(padding, padding, padding, padding);
            titleV.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }

        View rootView = inflater.inflate(R.layout.popup_item_lists, container, false);
        ListView wordListView = (ListView) rootView.findViewById(R.id.listWords);
        wordListView.setOnItemClickListener(this);

        items = new ArrayList<>();

        // Specific mode shows only Bookmarks and Remembered, ordered by bookmarksFirst, followed
        // by the user lists. The general mode adds an ad row when available, then Notes and a
        // manage-lists entry at the end.
        if (isSpecificList) {
            if (bookmarksFirst) {
                items.add(new ListInfo(getString(R.string.wordlist_bookmark), "Bookmarks", 1));
                items.add(new ListInfo(getString(R.string.wordlist_remember), "Remembered", 8));
            } else {
                items.add(new ListInfo(getString(R.string.wordlist_remember), "Remembered", 8));
                items.add(new ListInfo(getString(R.string.wordlist_bookmark), "Bookmarks", 1));
            }

            items.addAll(getWordLists());
        } else {
            items.add(new ListInfo(getString(R.string.wordlist_bookmark), "Bookmarks", 1));
            items.add(new ListInfo(getString(R.string.wordlist_remember), "Remembered", 8));

            if (nativeAd != null) {
                // Kind 11 marks the placeholder row filled by the native ad. onItemClick ignores
                // it.
                ListInfo nativeAdListInfo = new ListInfo("", "", 11);
                items.add(nativeAdListInfo);
            }

            items.addAll(getWordLists());
            items.add(new ListInfo(getString(R.string.wordlist_notes), "", 6));
            items.add(new ListInfo(getString(R.string.action_manage_list), "", 3));
        }

        adapter = new BookmarkAdapter(items);
        adapter.word = title;

        if (nativeAd != null) {
            adapter.setNativeAd(nativeAd);
        }

        wordListView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Fires on every dismissal, including those triggered by dismiss() after a click.
        if (listener != null) listener.onDialogDismissed("BookmarkDialog");
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        ListInfo item = items.get(position);
        // the native ad row is not selectable
        if (item != null && item.kind == 11) {
            return;
        }

        // Logged before the listener runs, even when the copy is then skipped.
        DictBoxApp.logSelectContent("bookmarklist", item.title,
                "");

        if (listener != null) {
            if (copyMode) {
                // With an empty title, copy mode sends no callback, but the dialog still
                // dismisses.
                if (title != null && title.length() > 0) {
                    listener.onWordCopiedToList(items.get(position), title);
                }
            } else {
                listener.onWordListSelected(items.get(position));
            }
        }
        dismiss();
    }

    @Override
    public void onResume() {

        int maxWidth = (int) AppSettings.dpToPx(400.0f);
        Window window = getDialog().getWindow();
        // When screenType is 0 the dialog spans the full width; otherwise it is capped at 400dp.
        if (AppSettings.screenType == 0) {
            maxWidth = WindowManager.LayoutParams.MATCH_PARENT;
        }
        window.setLayout(maxWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        super.onResume();
    }

    public void setSpecificList(String listName) {
        isSpecificList = true;
        this.listName = listName;
    }

    public interface WordListDialogListener {
        void onWordCopiedToList(ListInfo listInfo, String word);

        void onWordListSelected(ListInfo listInfo);

        void onWordListEdited(ListInfo listInfo);

        void onDialogDismissed(String tag);
    }
}
