/*
 * Dialog that shows a caller-supplied list of words with an optional title and item click
 * listener. The caller sets words, title and the listener before the dialog is shown; onCreateView
 * reads them once to build the list through WordListAdapter, and onResume fixes the window width.
 */
package com.dalvifen.dictbox.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.idictboxfa.R;

import java.util.List;

public class WordListPopupDialog extends DialogFragment   {
    String tag = "ListPopup";
    public List<String> words;
    public String title;

    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    AdapterView.OnItemClickListener itemClickListener;
    /**
     * Adapter over the dialog's word list; it inflates from the application context, not the
     * dialog's, so views use the application theme.
     */
    public class WordListAdapter extends BaseAdapter {
        List<String> words;
        LayoutInflater inflater;
        public WordListAdapter(List<String>words){
            this.words = words;
            this.inflater = LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());
        }
        @Override
        public int getCount() {
            // A null list shows as empty rather than failing.
            if(words==null) return 0;
            return words.size();
        }

        @Override
        public Object getItem(int position) {
            return words.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused as it is and only its text is replaced.
            if(view==null) view = inflater.inflate(R.layout.listview_item_copy_wordlist, parent,false);
            TextView tv_word = (TextView)view.findViewById(R.id.tv_word);
            tv_word.setText(words.get(position));
            return view;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Words, title and listener come from the caller and are not saved, so a dialog that the
        // system recreates is closed rather than shown empty.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no title the title bar is removed; requestFeature has to happen here, before the
        // dialog's content is set.
        if (title != null) {
            getDialog().getWindow().setTitle(title);
        } else {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.popup_item_lists, container, false);
        ListView listView = (ListView)view.findViewById(R.id.listWords);
        // The listener is read only when the view is built, so it must be set before the dialog is
        // shown.
        if(this.itemClickListener!=null)
            listView.setOnItemClickListener(this.itemClickListener);
        listView.setAdapter(new WordListAdapter(words));
        
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        float width = AppSettings.dpToPx(400);
        // Screen type 0 gets a 300dp window; any other type gets 400dp.
        if (AppSettings.screenType == 0) {
            width = AppSettings.dpToPx(300);
        }
        window.setLayout((int)width, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }


}
