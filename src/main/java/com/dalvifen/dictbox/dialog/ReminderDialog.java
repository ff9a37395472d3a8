/*
 * Edits reminder settings: a switch for word notifications, a words-per-day counter and a list of
 * word lists to pick from. Both settings live in the shared settings JSON from DictBoxApp, under
 * NOTIFICATION_ENABLED and NUMBERNOTIFYWORDPERDAY. onCreateView builds the list as Bookmarks,
 * History, the user's lists from getWordLists and then the pre-made lists, most of them titled
 * with their word count. Row taps go to the inherited listener, while switch changes go to
 * listener2.
 */
package com.dalvifen.dictbox.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.Constants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.adapter.WordListNotificationAdapter;
import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.idictboxfa.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderDialog extends WordListDialog implements WordListNotificationAdapter.WordClickListener {

    TextView wordCountView;
    /**
     * Working copy of the per-day count. onCreateView overwrites it from settings, and the plus
     * and minus buttons keep it and the settings in step.
     */
    int wordsPerDay = 1;
    ListView wordList;
    ImageButton plusButton;
    ImageButton minusButton;
    public interface ReminderDialogListener {

        void onNotificationToggled(boolean isEnable);
    }

    String dialogTag = "NotificationDialog";

    /**
     * Kept apart from the inherited listener; it only receives onNotificationToggled.
     */
    ReminderDialogListener listener2;
    /**
     * Puts the count in parentheses after the title using a fixed format string; a title with 12
     * words gets 12 inside the brackets.
     */
    private String formatWordCount(String title, int count) {
        return String.format("%s (%d لغت)", title, count);
    }

    /**
     * Builds one entry per saved list description from loadWordListInfo. Each entry is tagged with
     * kind 7, like the built-in entries, and its title is replaced by the title plus the list's
     * current word count.
     */
    @Override
    public List<ListInfo> getWordLists() {
        List<ListInfo> items = new ArrayList<>();

        JSONArray listArray = loadWordListInfo();

        for (int i = 0; i < listArray.length(); i++) {
            JSONObject listObject = (JSONObject) listArray.opt(i);
            ListInfo item = new ListInfo(listObject);
            item.kind = 7;
            WordList list = WordListManager.getInstance().getOrCreateList(item.fileName);
            int wordCount = list.getWordCount();
            item.title = formatWordCount(item.title, wordCount);
            items.add(item);
        }

        return items;
    }

    /**
     * Looks up the adapter's position in items and reports that entry as an edit request rather
     * than a selection.
     */
    @Override
    public void onWordSelected(int position) {

        if(listener != null)
        {
            ListInfo item = items.get(position);
            listener.onWordListEdited(item);
        }
    }



    /**
     * Logs the chosen list and reports it as selected, then reloads the adapter's list names so
     * updated word counts show. Without a listener, only the logging happens.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        DictBoxApp.logSelectContent("reminderlist", items.get(position).fileName, "");

        if (listener != null) {
            listener.onWordListSelected(items.get(position));
            // We need to reload to show number of word updated in the list view
            WordListNotificationAdapter adapter = (WordListNotificationAdapter) wordList.getAdapter();
            if(adapter!=null) {
                adapter.reloadListName();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().setTitle(getString(R.string.word_reminder));
        final View view = inflater.inflate(R.layout.notification_dialog, container, false);

        // The switch starts from the stored setting, and every change is stored and reported
        // through setNotificationEnabled.
        SwitchCompat mySwitch = (SwitchCompat) view.findViewById(R.id.switchButton);

        // Reflect the saved notification setting
        mySwitch.setChecked(isNotificationEnabled());

        //attach a listener to check for changes in state
        mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                setNotificationEnabled(isChecked);
            }
        });

        wordCountView = (TextView) view.findViewById(R.id.tv_NotifyWordValue);
        plusButton = (ImageButton) view.findViewById(R.id.btnPlus);
        minusButton = (ImageButton) view.findViewById(R.id.btnMinus);

        wordsPerDay = getWordsPerDay();
        wordCountView.setText(wordsPerDay + "");

        // Minus stops at 1, so the count never drops below one per day.
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (wordsPerDay > 1) {
                    wordsPerDay -= 1;
                    setWordsPerDay(wordsPerDay);
                    wordCountView.setText("" + wordsPerDay);
                }
            }
        });

        // Plus only increases while the count is below Constants.maxFontSize, which serves as the
        // upper bound here.
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (wordsPerDay < Constants.maxFontSize) {
                    wordsPerDay += 1;
                    setWordsPerDay(wordsPerDay);
                    wordCountView.setText("" + wordsPerDay);
                }
            }
        });

        this.wordList = (ListView) view.findViewById(R.id.listWords);

        // Set item click listener
        wordList.setOnItemClickListener(this);

        // Add items to items list
        items = new ArrayList<>();

        // Bookmarks and History always come first, with kind 7 and their current word counts in
        // the title.
        int bookmarkCount = WordListManager.getInstance().getOrCreateList("Bookmarks").getWordCount();

        items.add(new ListInfo(
                formatWordCount(getString(R.string.wordlist_bookmark), bookmarkCount),
                "Bookmarks", 7));

        int historyCount = WordListManager.getInstance().getOrCreateList("History").getWordCount();

        items.add(new ListInfo(
                formatWordCount(getString(R.string.wordlist_history), historyCount),
                "History", 7));
        // Load the user's word lists
        items.addAll(getWordLists());

        // Add pre list
        List<String> prelistNames = WordListManager.getInstance().getPreListNames();

        // Pre-made lists are opened under pre_lists/ with the name returned by stripJsonExtension.
        // Their counts go to ListInfo as a separate argument instead of into the title.
        for (String filterName : prelistNames) {
            String listName = WordListManager.getInstance().stripJsonExtension(filterName);
            WordList list = WordListManager.getInstance().getOrCreateList("pre_lists/" + listName);
            int wordCount = list.getWordCount();

            items.add(new ListInfo(list.name, "pre_lists/" + listName,
                    7, wordCount));

        }

        // Set adapter to list view
        WordListNotificationAdapter adapter = new WordListNotificationAdapter(items);
        // Positions passed back from the adapter are looked up in items, so this list's order must
        // match the one handed to the adapter.
        wordList.setAdapter(adapter);
        adapter.setListener(this);

        return view;
    }

    public ReminderDialog() {
    }

    /**
     * Returns 3 when the key is missing or not an int, because getInt then throws JSONException.
     */
    public int getWordsPerDay() {
        int ret = 3;
        JSONObject settingsJson = DictBoxApp.getSettingsJson();

        try {
            ret = settingsJson.getInt("NUMBERNOTIFYWORDPERDAY");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Defaults to false on the same kind of failure.
     */
    public boolean isNotificationEnabled() {
        boolean ret = false;
        JSONObject settingsJson = DictBoxApp.getSettingsJson();

        try {
            ret = settingsJson.getBoolean("NOTIFICATION_ENABLED");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Writes the value into the object returned by getSettingsJson; a JSONException from put is
     * only printed.
     */
    public void setWordsPerDay(int wordsPerDay) {

        JSONObject settingsJson = DictBoxApp.getSettingsJson();

        try {
            settingsJson.put("NUMBERNOTIFYWORDPERDAY", wordsPerDay);
            DictBoxApp.saveSettings();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores and saves the flag, then notifies listener2 even if saving threw, since the callback
     * comes after the try block.
     */
    public void setNotificationEnabled(boolean isChecked) {
        JSONObject settingsJson = DictBoxApp.getSettingsJson();

        try {
            settingsJson.put("NOTIFICATION_ENABLED", isChecked);
            DictBoxApp.saveSettings();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (listener2 != null)
            listener2.onNotificationToggled(isChecked);
    }
}
