/*
 * Lets the user pick a language in which to speak a word. onCreateView titles the window and
 * builds the list, with English first and the app language second when it differs. Tapping a row
 * passes the word and that language's code to the callback, then dismisses. Every dismissal,
 * whether from a pick or otherwise, reports the tag to the callback through onDismiss. onResume
 * sets the window width by screen type.
 */
package com.dalvifen.dictbox.dialog;

import android.app.Dialog;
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

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.model.LanguageItem;
import com.dalvifen.idictboxfa.R;

import java.util.ArrayList;
import java.util.List;

public class PronunciationDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    String tag = "PronunciationDialog";

    /**
     * Set by the caller before showing and passed unchanged to onLanguageSelected.
     */
    public String word = "";
    List<LanguageItem> languages;
    /**
     * Optional. With no callback, a tap still dismisses the dialog but nothing is reported.
     */
    Callback callback;

    public void setCallback(Callback cb) {
        callback = cb;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setTitle("Speak in");
        TextView textView = (TextView) getDialog().findViewById(android.R.id.title);
        if (textView != null) {
            textView.setPadding(15, 15, 15, 15);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }
        View v = inflater.inflate(R.layout.popup_item_lists, container, false);

        ListView listView = (ListView) v.findViewById(R.id.listWords);
        listView.setOnItemClickListener(this);

        // Example: app language fa gives [en, fa], while app language en gives just [en], so
        // English is never listed twice. Row positions equal this list's indexes, which
        // onItemClick relies on.
        languages = new ArrayList<>();
        languages.add(new LanguageItem("en"));
        String lang = DictBoxApp.getInstance().getAppLanguage();
        if (!lang.equals("en")) {
            languages.add(new LanguageItem(lang));
        }

        LanguageAdapter adapter = new LanguageAdapter(languages);
        listView.setAdapter(adapter);
        return v;
    }

    public interface Callback {
        void onLanguageSelected(String word, String lang);

        void onDismissed(String tag);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This also runs after a pick, so the caller gets onLanguageSelected first and then
        // onDismissed for the same dialog.
        if (callback != null)
            callback.onDismissed(tag);
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (callback != null) {
            callback.onLanguageSelected(word, languages.get(i).code);
        }
        dismiss();
    }

    public class LanguageAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<LanguageItem> items;

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View v, ViewGroup viewGroup) {
            // Recycled rows are reused, and only their text is reset.
            if (v == null)
                v = inflater.inflate(R.layout.listview_item_copy_wordlist, viewGroup, false);
            TextView tvName = (TextView) v.findViewById(R.id.tv_word);
            LanguageItem item = items.get(i);
            tvName.setText(item.displayName);
            return v;
        }

        public LanguageAdapter(List<LanguageItem> items) {
            this.items = items;
            // Rows are inflated from the application context taken from DictBoxApp, not from the
            // dialog's context.
            inflater = LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());
        }

    }

    @Override
    public void onResume() {
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        // The width is 400dp, narrowed to 300dp when screenType is 0, and the height wraps the
        // list. It is reapplied on every resume, before super.onResume.
        float pixel = AppSettings.dpToPx(400);
        if (AppSettings.screenType == 0) {
            pixel = AppSettings.dpToPx(300);
        }
        window.setLayout((int) pixel, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

}
