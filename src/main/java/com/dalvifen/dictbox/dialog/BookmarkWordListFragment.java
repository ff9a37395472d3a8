/*
 * Shows one named word list as a sorted list of selectable rows and lets the user open, copy or
 * delete its entries. onCreateView wires the list and three hidden action buttons, then reloadList
 * builds a WordListAdapter over a sorted copy of the stored list. Selection is a flag on each
 * WordItem: long presses, checkboxes and select-all set it, and updateButtonVisibility shows copy
 * and delete only while some item is selected. The editing flag decides whether rows show
 * checkboxes and delete icons. Copies and bulk deletes are saved through WordListManager by list
 * name, and the activity's pager is then rebuilt.
 */
package com.dalvifen.dictbox.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dalvifen.dictbox.Constants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordItem;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.activity.BookmarkTranslatorActivity;
import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.dictbox.model.WordItemComparator;
import com.dalvifen.idictboxfa.R;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;

public class BookmarkWordListFragment extends Fragment implements ListView.OnItemClickListener, WordListDialog.WordListDialogListener, AdapterView.OnItemLongClickListener {

    ListView wordListView;
    WordListAdapter adapter;
    /**
     * Key of the list shown; onCreate overwrites it with the "wordlist" argument, and every load,
     * save and delete here passes it to WordListManager.
     */
    String wordListName = "History";
    String headerTitle = "مرور لغت ها";


    TextView copyButton;
    TextView deleteButton;
    TextView selectAllButton;

    /**
     * Only read in setUserVisibleHint, where a null value skips registering; the other callbacks
     * cast getActivity() instead.
     */
    public BookmarkTranslatorActivity activity;

    /**
     * When true, rows show checkboxes and per-row delete icons and the select-all button appears;
     * change it through setEditing so the rows are redrawn.
     */
    boolean editing = false;
    /**
     * Set by setHideCopy; when true the copy button stays hidden even while items are selected.
     */
    boolean hideCopy;
    /**
     * First visible row read back from the settings JSON, where getView stores it, and used to
     * restore the scroll after a reload.
     */
    int scrollPosition;

    /**
     * When the fragment becomes visible it registers itself as the activity's current fragment;
     * becoming hidden changes nothing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (activity != null) {
                activity.setCurrentFragment(this);
            }
        }
    }

    /**
     * The arguments must be present. The list key is required, the header title is replaced only
     * when given, and edit mode defaults to off.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        wordListName = getArguments().getString("wordlist");
        if (getArguments().getString("HEADER_TITLE") != null) {
            headerTitle = getArguments().getString("HEADER_TITLE");
        }
        editing = getArguments().getBoolean("EDITING", false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.fragment_wordlist, container, false);

        wordListView = (ListView) root.findViewById(R.id.listViewWords);
        wordListView.setOnItemClickListener(this);
        wordListView.setOnItemLongClickListener(this);


        // The three action buttons start hidden; updateEditMode and updateButtonVisibility show
        // them later.
        copyButton = root.findViewById(R.id.tv_Copy);
        copyButton.setVisibility(View.GONE);

        // Copy opens the target-list dialog for this list, and the chosen list comes back through
        // onWordListSelected.
        copyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                CopyToTranslatorWordListDialog editNameDialog = new CopyToTranslatorWordListDialog();
                editNameDialog.sourceListKey = wordListName;
                editNameDialog.setListener(BookmarkWordListFragment.this);
                editNameDialog.show(fm, "CopyToWordListTranslatorDialog");

            }
        });


        deleteButton = root.findViewById(R.id.tv_Delete);
        deleteButton.setVisibility(View.GONE);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The same listener serves both dialog buttons, so only the positive answer
                // deletes the selected items.
                DialogInterface.OnClickListener confirmDeleteListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            deleteSelected();

                        }

                    }
                };

                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.msg_confirm_delete_word)).setPositiveButton(getString(R.string.yes), confirmDeleteListener)
                        .setNegativeButton(getString(R.string.no), confirmDeleteListener).show();

            }
        });

        selectAllButton = root.findViewById(R.id.tv_SelectAll);
        selectAllButton.setVisibility(View.GONE);
        selectAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Marks every row, redraws so the checkboxes show it, hides select-all, then shows
                // copy and delete; with an empty list nothing gets selected, so they stay hidden.
                selectAll();
                adapter.notifyDataSetChanged();
                selectAllButton.setVisibility(View.GONE);
                updateButtonVisibility();

            }
        });


        // The adapter is built first; updateEditMode(false) then only shows select-all if the
        // EDITING argument was set, and clears no selection.
        reloadList(false);
        updateEditMode(false);


        return root;
    }

    private void selectAll() {
        if (adapter != null) {
            for (int index = 0; index < adapter.getCount(); index++) {
                WordItem item = adapter.getItem(index);
                item.setSelected(true);

            }
        }
    }

    /**
     * Entering edit mode shows only select-all, since copy and delete wait for a selection.
     * Leaving it hides all three buttons and, when reload is true, clears every selection flag.
     */
    private void updateEditMode(boolean reload) {

        if (editing == true) {
            selectAllButton.setVisibility(View.VISIBLE);
        } else {
            hideActionButtons();
            if (reload) {
                deselectAll();
            }
        }

    }


    private void hideActionButtons() {

        copyButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        selectAllButton.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the adapter from the stored list. The list is cloned before sorting so the stored
     * order is kept; the clone is shallow, so selection flags set through the adapter land on the
     * stored WordItem objects.
     */
    private void reloadList(boolean deselect) {
        WordList list = WordListManager.getInstance().getOrCreateList(wordListName);
        ArrayList<WordItem> sortedList = (ArrayList<WordItem>) ((ArrayList) list.words).clone();
        Collections.sort(sortedList, new WordItemComparator());
        adapter = new WordListAdapter(getActivity(), R.layout.listview_item_history_translator, sortedList.toArray(new WordItem[0]));

        if (deselect) {
            deselectAll();
        }

        wordListView.setAdapter(adapter);

        // The saved first-visible index defaults to 0. Posting the scroll with no delay runs it on
        // a later pass of the main thread's queue, after the new adapter is attached.
        scrollPosition = DictBoxApp.getSettingsJson().optInt(Constants.scrollIndexKey, 0);
        wordListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                wordListView.setSelectionFromTop(scrollPosition, 0);
            }
        }, 0);
    }

    private void deselectAll() {
        if (adapter != null) {
            for (int index = 0; index < adapter.getCount(); index++) {
                WordItem item = adapter.getItem(index);
                item.setSelected(false);

            }
        }
    }

    /**
     * Hands the tapped entry's word, notes and languages, plus the current first visible row, back
     * to the activity; getActivity() must be a BookmarkTranslatorActivity.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        WordItem item = (WordItem) parent.getItemAtPosition(position);
        BookmarkTranslatorActivity mainActivity = (BookmarkTranslatorActivity) getActivity();
        mainActivity.returnResult(item.getWord(), item.getNotes(), item.getSourceLang(), item.getDestLang(), wordListView.getFirstVisiblePosition());

    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {

        // A long press clears earlier selections, enters edit mode and selects the pressed row,
        // so only this row ends up selected.
        deselectAll();
        setEditing(true);
        BookmarkTranslatorActivity mainActivity = (BookmarkTranslatorActivity) getActivity();
        mainActivity.markEditing();
        adapter.toggleSelection(position);
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }


    /**
     * Adapter over a fixed array: getItem and getView read that array, and the fragment reference
     * lets each row's delete listener reach back to this fragment.
     */
    class WordListAdapter extends ArrayAdapter<WordItem> {
        final BookmarkWordListFragment fragment = BookmarkWordListFragment.this;
        Context context;
        int layoutResourceId;
        WordItem data[] = null;

        public WordListAdapter(Context context, int layoutResourceId,
                               WordItem[] data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public WordItem getItem(int position) {
            return data[position];
        }

        /**
         * Flips one item's flag and then refreshes the copy and delete buttons.
         */
        public void toggleSelection(int position) {
            WordItem item = data[position];
            if (item.isSelected()) {
                item.setSelected(false);

            } else {
                item.setSelected(true);

            }

            updateButtonVisibility();

        }

        /**
         * Rows are recycled through convertView, so every view state is set again here for the
         * current item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
            }


            WordItem item = data[position];
            final String word = item.getWord();

            CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkBoxSelection);
            // The new listener replaces the recycled row's old one before setChecked runs, so
            // checking the box updates this item and not the item the row showed before.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    item.setSelected(isChecked);
                    updateButtonVisibility();

                }
            });


            if (item.isSelected()) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            if (editing) {
                checkBox.setVisibility(View.VISIBLE);
            } else {
                checkBox.setVisibility(View.GONE);

            }

            TextView textView = (TextView) row.findViewById(R.id.textView);
            textView.setText(word);
            textView.setTag(word);


            TextView textViewSub = (TextView) row.findViewById(R.id.textViewSub);
            textViewSub.setVisibility(View.GONE);

            // The sub line is shown only for non-empty notes-or-meaning text, with each <br/>
            // turned into a line break.
            if (!item.getNotesOrMeaning().equals("")) {
                textViewSub.setVisibility(View.VISIBLE);
                textViewSub.setText(item.getNotesOrMeaning().replace("<br/>", "\n"));
            }

            ImageButton buttonDelete = (ImageButton) row.findViewById(R.id.buttonDelete);
            buttonDelete.setVisibility(editing ? View.VISIBLE : View.GONE);

            ImageView buttonBookMark = (ImageView) row.findViewById(R.id.buttonBookMark);
            buttonBookMark.setVisibility(View.VISIBLE);


            // Each row gets its own listener holding this item, so a confirmed delete removes
            // exactly this word in its languages.
            buttonDelete.setOnClickListener(new WordDeleteClickListener(this, item, word));

            // disable item list states
            buttonDelete.setFocusable(false);
            // Focusable children inside a row would take clicks from the ListView; keeping both
            // buttons unfocusable lets onItemClick and onItemLongClick still fire.
            buttonBookMark.setFocusable(false);


            // Each drawn row records the current first visible position in the settings JSON,
            // which reloadList reads back; a JSONException is only printed.
            try {
                DictBoxApp.getSettingsJson().put(Constants.scrollIndexKey, wordListView.getFirstVisiblePosition());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return row;
        }

    }

    @Override
    public void onWordCopiedToList(ListInfo info, String word) {

    }

    /**
     * Only list kinds 1 and 4 receive the selected words; the target is loaded or created by file
     * name and saved back. For any other kind nothing is copied, yet the toast still appears and
     * the pager is still rebuilt.
     */
    @Override
    public void onWordListSelected(ListInfo info) {

        if (info.kind == 1) {
            WordList list = WordListManager.getInstance().getOrCreateList(info.fileName);
            copySelectedTo(list);
            WordListManager.getInstance().saveNamedList(info.fileName, list);

        }

        if (info.kind == 4) {

            WordList list = WordListManager.getInstance().getOrCreateList(info.fileName);
            copySelectedTo(list);
            WordListManager.getInstance().saveNamedList(info.fileName, list);

        }

        Toast.makeText(getActivity(), "Just copied words to " + info.title, Toast.LENGTH_SHORT).show();

        BookmarkTranslatorActivity mainActivity = (BookmarkTranslatorActivity) getActivity();
        mainActivity.setupPager(true);


    }

    @Override
    public void onDialogDismissed(String fileName) {

    }

    @Override
    public void onWordListEdited(ListInfo listInfo) {

    }

    /**
     * Walks the adapter's array, so only selected entries of this fragment's current view are
     * copied, with their meaning, notes and languages.
     */
    private void copySelectedTo(WordList list) {

        for (int index = 0; index < adapter.getCount(); index++) {
            WordItem item = adapter.getItem(index);
            if (item.isSelected()) {
                // Entries already present with the same word and languages are skipped, so
                // copying twice adds no duplicates.
                if (!list.containsWordEntry(item.getWord(), item.getSourceLang(), item.getDestLang())) {
                    list.addOrUpdateWord(item.getWord(), item.getMeaning(), item.getNotes(), item.getSourceLang(), item.getDestLang(), false, false);
                }
            }
        }
    }


    /**
     * Needs the adapter in place. After removing and saving, it rebuilds the adapter from the
     * updated list and keeps the scroll at the same first visible index.
     */
    private void deleteSelected() {
        WordList list = WordListManager.getInstance().getOrCreateList(wordListName);
        // Removes by word and languages, so another entry with the same word in other languages
        // stays.
        for (int index = 0; index < adapter.getCount(); index++) {
            WordItem item = adapter.getItem(index);
            if (item.isSelected()) {
                list.removeWordEntry(item.getWord(), item.getSourceLang(), item.getDestLang());

            }
        }

        WordListManager.getInstance().saveNamedList(wordListName, list);

        ArrayList<WordItem> sortedList = (ArrayList<WordItem>) ((ArrayList) list.words).clone();
        Collections.sort(sortedList, new WordItemComparator());
        int index = wordListView.getFirstVisiblePosition();

        // Edit mode is cleared before the new adapter is attached, so the rebuilt rows show no
        // checkboxes or delete icons.
        editing = false;

        adapter = new WordListAdapter(getActivity(), R.layout.listview_item_history_translator, sortedList.toArray(new WordItem[0]));

        wordListView.setAdapter(adapter);
        wordListView.setSelection(index);


        hideActionButtons();
        BookmarkTranslatorActivity mainActivity = (BookmarkTranslatorActivity) getActivity();
        // The pager is rebuilt with false here, while the copy path passes true.
        mainActivity.setupPager(false);

    }


    /**
     * Stops at the first selected item. For example, with hideCopy true and one item selected only
     * delete shows; with none selected both stay hidden. Select-all is not touched here.
     */
    final void updateButtonVisibility() {

        boolean hasSelected = false;
        if (adapter != null) {
            for (int index = 0; index < adapter.getCount(); index++) {
                WordItem item = adapter.getItem(index);
                if (item.isSelected()) {
                    hasSelected = true;
                    break;
                }
            }
        }

        if (hasSelected == true) {
            copyButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            copyButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);

        }

        if (hideCopy == true) {
            copyButton.setVisibility(View.GONE);

        }
    }


    /**
     * Removes one entry by word and languages, saves, and rebuilds the adapter at the same first
     * visible index. Unlike deleteSelected, it leaves edit mode and the pager as they are.
     */
    public void removeWordFromList(String word, String fromLang, String toLang) {

        WordList list = WordListManager.getInstance().getOrCreateList(wordListName);
        list.removeWordEntry(word, fromLang, toLang);
        WordListManager.getInstance().saveNamedList(wordListName, list);

        ArrayList<WordItem> sortedList = (ArrayList<WordItem>) ((ArrayList) list.words).clone();
        Collections.sort(sortedList, new WordItemComparator());
        int index = wordListView.getFirstVisiblePosition();
        adapter = new WordListAdapter(getActivity(), R.layout.listview_item_history_translator, sortedList.toArray(new WordItem[0]));

        wordListView.setAdapter(adapter);
        wordListView.setSelection(index);

    }

    /**
     * Needs the adapter from onCreateView. Leaving edit mode clears all selections, and the
     * data-change notice then redraws each row's checkbox and delete icon.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;
        updateEditMode(true);
        adapter.notifyDataSetChanged();

    }

    /**
     * Only stored; it takes effect the next time updateButtonVisibility runs.
     */
    public void setHideCopy(boolean hideCopy) {
        this.hideCopy = hideCopy;
    }
}
