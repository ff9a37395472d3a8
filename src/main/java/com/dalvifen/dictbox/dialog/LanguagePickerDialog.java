/*
 * Shows a list of language choices in a dialog and reports the tapped language's code to an
 * optional listener. onCreateView builds the list: "en" always comes first. A non-English app
 * language is added second. When the app language is "en", every source language returned by
 * DictionaryManager is appended instead. A tap calls onLanguageSelected and then dismisses the
 * dialog, and the dismissal calls onDialogDismissed with this dialog's tag, so a selection
 * produces both callbacks in that order. onResume sets the window width from the screen type.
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
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.model.LanguageItem;
import com.dalvifen.idictboxfa.R;

import java.util.ArrayList;
import java.util.List;

public class LanguagePickerDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Built in onCreateView and read by onItemClick, so a click position indexes the same list the
     * adapter displays.
     */
    List<LanguageItem> languages;
    LanguageSelectionListener listener;
    /**
     * Sent to the listener from onDismiss so the receiver can tell which dialog closed.
     */
    String tag = "VoiceLangDialog";

    public LanguagePickerDialog() {

    }

    /**
     * Optional; with no listener, taps still dismiss the dialog but report nothing.
     */
    public void setListener(LanguageSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        String title = "Select an input language";
        // The title is set on the dialog window, and the platform title view is padded and
        // left-aligned only when the window theme provides one.
        getDialog().getWindow().setTitle(title);
        TextView titleTextView = getDialog().findViewById(android.R.id.title);
        if (titleTextView != null) {
            titleTextView.setPadding(15, 15, 15, 15);
            titleTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        // Inflate the view
        View view = inflater.inflate(R.layout.popup_item_lists, container, false);
        ListView lView = (ListView) view.findViewById(R.id.listWords);
        lView.setOnItemClickListener(this);
        //Get the source language
        languages = new ArrayList<LanguageItem>();
        // For an app language of "de" the list is [en, de]; for "en" it is [en] followed by the
        // dictionary's source languages.
        languages.add(new LanguageItem("en"));
        String appLang = DictBoxApp.getInstance().getAppLanguage();
        if (!appLang.equals("en")) {
            languages.add(new LanguageItem(appLang));
        }
        if (DictBoxApp.getInstance().getAppLanguage().equals("en")) {
            for (String i : DictionaryManager.getInstance().getSourceLanguages(true)) {
                languages.add(new LanguageItem(i));
            }
        }
        lView.setAdapter(new LanguageAdapter(languages));

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDialogDismissed(tag);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // The code is reported before dismiss(), so the listener sees onLanguageSelected before
        // the onDialogDismissed that dismissal triggers.
        if (listener != null) {

            listener.onLanguageSelected(languages.get(position).code);
        }
        dismiss();
    }


    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        // Width is 300 dp when screenType is 0 and 400 dp for any other value, and height wraps
        // the content; the size is applied on each resume before super.onResume().
        window.setLayout(AppSettings.screenType == 0 ? (int) AppSettings.dpToPx(300) : (int) AppSettings.dpToPx(400), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    public interface LanguageSelectionListener {
        void onLanguageSelected(String code);

        void onDialogDismissed(String tag);
    }

    public class LanguageAdapter extends BaseAdapter {
        List<LanguageItem> languages;
        LayoutInflater inflater;


        public LanguageAdapter(List<LanguageItem> languages) {
            this.languages = languages;
            // The inflater comes from the application context rather than the dialog's context.
            this.inflater = LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());
        }

        @Override
        public int getCount() {
            // A null list is shown as empty rather than failing.
            return languages == null ? 0 : languages.size();
        }

        @Override
        public Object getItem(int position) {
            return languages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and only their text is replaced.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_item_copy_wordlist, parent, false);
            }
            LanguageItem item = languages.get(position);
            ((TextView) convertView.findViewById(R.id.tv_word)).setText(item.displayName);
            return convertView;
        }
    }
}
