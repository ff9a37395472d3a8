/*
 * Lists the words of one named word list, sorted with WordItemComparator, and lets the user open,
 * select, copy and delete them. Each load or rebuild takes the list from WordListManager, copies
 * and sorts its words, and installs a fresh WordListAdapter. The selection flag lives on the
 * WordItem objects themselves, so selection survives adapter rebuilds until clearSelection resets
 * it. The editing flag shows the per-row checkboxes and delete buttons, and the copy and delete
 * buttons appear only while some item is selected. The first visible row is saved into the app
 * settings JSON whenever a row is drawn, and it is restored when the list is next loaded.
 */
package com.dalvifen.dictbox.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import androidx.core.content.ContextCompat;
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

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;

public class WordListFragment2 extends Fragment implements AdapterView.OnItemClickListener, WordListDialog.WordListDialogListener, AdapterView.OnItemLongClickListener {
    /**
     * Public and assigned from outside; when it is null, setUserVisibleHint does not register this
     * fragment as current.
     */
    public BookmarkTranslatorActivity activity;
    ListView listView;
    /**
     * Controls whether rows show checkboxes and delete buttons, and whether the select-all button
     * is offered.
     */
    boolean editing = false;
    WordListAdapter adapter;
    TextView copyButton, deleteButton, selectAllButton;
    int scrollPosition;
    /**
     * When true, updateButtonVisibility keeps the copy button hidden even while items are
     * selected.
     */
    boolean copyHidden;
    /**
     * Replaced in onCreate by the "wordlist" argument; every load, save and delete uses this name.
     */
    String wordListName = "History";
    /**
     * Default header text, replaced when a "HEADER_TITLE" argument is supplied.
     */
    String headerTitle = "مرور لغات";

    public WordListFragment2() {
        // Required empty public constructor
    }

    /**
     * Adds each selected word whose (word, source language, destination language) triple is not
     * already in the target list, so repeated copies do not create duplicates. It does not save;
     * the caller saves afterwards.
     */
    private void copyItemsTo(WordList list) {
        // Loop through all the words in the ListView adapter to find the checked items
        for (int i = 0; i < this.adapter.getCount(); i++) {
            WordItem word = (WordItem) adapter.getItem(i);
            if (word.isSelected()) {
                if (!list.containsWordEntry(word.getWord(), word.getSourceLang(), word.getDestLang())) {
                    list.addOrUpdateWord(word.getWord(), word.getMeaning(), word.getNotes(), word.getSourceLang(), word.getDestLang(), false, false);
                }
            }
        }
    }

    /**
     * Removes every selected entry from the stored list and saves it. It then rebuilds the adapter
     * from a sorted copy at the same first visible row, leaves editing mode, hides the action
     * buttons and asks the activity to rebuild its pager.
     */
    private void deleteSelected() {
        WordList list = WordListManager.getInstance().getOrCreateList(this.wordListName);
        // Loop through all the words in the ListView adapter to find the checked items
        for (int i = 0; i < adapter.getCount(); i++) {
            WordItem word = (WordItem) adapter.getItem(i);
            if (word.isSelected()) {
                list.removeWordEntry(word.getWord(), word.getSourceLang(), word.getDestLang());
            }
        }

        WordListManager.getInstance().saveNamedList(this.wordListName, list);
        // The list object is copied before sorting so the stored order is untouched, but the
        // WordItem objects are shared with the stored list.
        ArrayList<WordItem> lists = (ArrayList<WordItem>) ((ArrayList) list.words).clone();
        Collections.sort(lists, new WordItemComparator());
        int scrollPosition = this.listView.getFirstVisiblePosition();
        // Set before the new adapter draws its rows, so they appear without checkboxes or delete
        // buttons.
        editing = false;
        this.adapter = new WordListAdapter(getActivity(), R.layout.listview_item_history_speakapp, lists.toArray(new WordItem[0]));
        this.listView.setAdapter(this.adapter);
        this.listView.setSelection(scrollPosition);

        hideActionButtons();

        BookmarkTranslatorActivity navDrawActivity = (BookmarkTranslatorActivity) getActivity();
        navDrawActivity.setupPager(false);
    }

    /**
     * With fromScratch true, selection flags are cleared on the shared items before the new
     * adapter is shown; otherwise selections made earlier are kept.
     */
    private void loadList(boolean fromScratch) {
        WordList wordList = WordListManager.getInstance().getOrCreateList(this.wordListName);

        //Load new list
        ArrayList<WordItem> lists = (ArrayList<WordItem>) ((ArrayList) wordList.words).clone();
        // Sorting is done on the copy, so the stored list keeps its own order.
        Collections.sort(lists, new WordItemComparator());

        this.adapter = new WordListAdapter(getActivity(), R.layout.listview_item_history_speakapp, lists.toArray(new WordItem[0]));
        if (fromScratch) {
            clearSelection();
        }
        this.listView.setAdapter(this.adapter);
        // Reads the index that getView last wrote; the default is 0 when none was saved.
        scrollPosition = DictBoxApp.getSettingsJson().optInt(Constants.scrollIndexKey, 0);

        // Selection is posted rather than applied directly, so it runs after the adapter change
        // has been handled.
        this.listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setSelectionFromTop(scrollPosition, 0);
            }
        }, 0);
    }

    /**
     * Works on the current adapter's items, which are the same objects as the stored list's, so
     * this also clears flags seen by later reloads.
     */
    private void clearSelection() {
        if (this.adapter != null) {

            // Loop through all the words in the ListView adapter to find the checked items
            for (int i = 0; i < adapter.getCount(); i++) {
                WordItem word = (WordItem) (adapter.getItem(i));
                word.setSelected(false);
            }

        }
    }

    /**
     * Select-all is hidden together with copy and delete here, unlike in updateButtonVisibility.
     */
    private void hideActionButtons() {
        this.copyButton.setVisibility(View.GONE);
        this.deleteButton.setVisibility(View.GONE);
        this.selectAllButton.setVisibility(View.GONE);
    }

    /**
     * Only sets the flags; the caller must call notifyDataSetChanged to redraw the checkboxes.
     */
    private void selectAll() {
        if (this.adapter != null) {

            // Loop through all the words in the ListView adapter to find the checked items
            for (int i = 0; i < adapter.getCount(); i++) {
                WordItem word = (WordItem) (adapter.getItem(i));
                word.setSelected(true);
            }

        }
    }

    /**
     * Stops at the first selected item: copy and delete are shown when one is found and hidden
     * when none is. The select-all button is never changed here.
     */
    void updateButtonVisibility() {
        // check if there is any selected items
        boolean hasSelection = false;
        if (this.adapter != null) {

            // Loop through all the words in the ListView adapter to find the checked items
            for (int i = 0; i < adapter.getCount(); i++) {
                WordItem word = (WordItem) (adapter.getItem(i));
                if (word.isSelected()) {
                    this.copyButton.setVisibility(View.VISIBLE);
                    this.deleteButton.setVisibility(View.VISIBLE);
                    hasSelection = true;
                    break;
                }
            }

        }
        if (!hasSelection) {
            this.copyButton.setVisibility(View.GONE);
            this.deleteButton.setVisibility(View.GONE);
        }
        // Applied last so it overrides the visibility chosen above.
        if (copyHidden) {
            this.copyButton.setVisibility(View.GONE);
        }
    }

    /**
     * Entering editing only reveals select-all, because copy and delete depend on the selection.
     * Leaving it hides all three buttons, and the flags are cleared only when reset is true.
     */
    private void updateSelectionMode(boolean reset) {
        if (editing) {

            this.selectAllButton.setVisibility(View.VISIBLE);
        } else {
            hideActionButtons();
            if (reset) {
                clearSelection();
            }
        }
    }

    /**
     * Kinds 1 and 4 copy the selected words into the list named by fileName and save it. Any other
     * kind copies nothing, but the toast and the pager rebuild below still run.
     */
    @Override
    public void onWordListSelected(ListInfo moveInfo) {
        WordList toList;
        switch (moveInfo.kind) {

            case 1:
                // Get word list and save after copying.
                toList = WordListManager.getInstance().getOrCreateList(moveInfo.fileName);
                copyItemsTo(toList);
                WordListManager.getInstance().saveNamedList(moveInfo.fileName, toList);

                break;
            case 4:
                // Get word list and save after copying.
                toList = WordListManager.getInstance().getOrCreateList(moveInfo.fileName);
                copyItemsTo(toList);
                WordListManager.getInstance().saveNamedList(moveInfo.fileName, toList);
                break;
        }
        Toast.makeText(getActivity(), "Just copied words to " + moveInfo.title, Toast.LENGTH_SHORT).show();
        BookmarkTranslatorActivity navDrawActivity = (BookmarkTranslatorActivity) getActivity();
        navDrawActivity.setupPager(true);
    }

    @Override
    public void onWordCopiedToList(ListInfo listInfo, String string) {
        // Nothing here
    }

    @Override
    public void onWordListEdited(ListInfo listInfo) {
        // Nothing here
    }

    @Override
    public void onDialogDismissed(String tag) {
        // Nothing here
    }

    /**
     * Requires arguments; "wordlist" is read unconditionally, while the header title and the
     * editing flag fall back to their defaults.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.wordListName = getArguments().getString("wordlist");
        if (getArguments().getString("HEADER_TITLE") != null)
            this.headerTitle = getArguments().getString("HEADER_TITLE");
        this.editing = getArguments().getBoolean("EDITING", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {


        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_wordlist, container, false);
        this.listView = (ListView) rootView.findViewById(R.id.listViewWords);
        this.listView.setOnItemClickListener(this);
        this.listView.setOnItemLongClickListener(this);
        this.copyButton = rootView.findViewById(R.id.tv_Copy);
        this.copyButton.setVisibility(View.GONE);
        this.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Show the copy-to-list dialog
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // The dialog receives this fragment as its listener, so its choice returns through
                // onWordListSelected.
                CopyToTranslatorWordListDialog dialog = new CopyToTranslatorWordListDialog();
                dialog.sourceListKey = WordListFragment2.this.wordListName;
                dialog.setListener(WordListFragment2.this);
                dialog.show(fm, "CopyToWordListTranslatorDialog");
            }
        });

        this.deleteButton = rootView.findViewById(R.id.tv_Delete);
        this.deleteButton.setVisibility(View.GONE);
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // One listener handles both buttons; only the positive answer deletes.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                deleteSelected();

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.msg_confirm_delete_word)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                        .setNegativeButton(getString(R.string.no), dialogClickListener).show();
            }
        });

        this.selectAllButton = rootView.findViewById(R.id.tv_SelectAll);
        this.selectAllButton.setVisibility(View.GONE);
        // Selects every item, redraws, hides itself and then shows copy and delete, because at
        // least one item is now selected when the list is not empty.
        this.selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectAll();
                WordListFragment2.this.adapter.notifyDataSetChanged();
                WordListFragment2.this.selectAllButton.setVisibility(View.GONE);
                updateButtonVisibility();
            }
        });

        // The list is loaded without clearing selections, and then selection mode is set without a
        // reset, so an "EDITING" argument starts with select-all visible.
        loadList(false);

        updateSelectionMode(false);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WordItem wordItem = (WordItem) parent.getItemAtPosition(position);
        BookmarkTranslatorActivity activity = (BookmarkTranslatorActivity) getActivity();
        // Passes the tapped word, its notes, both languages and the current first visible row back
        // to the activity.
        activity.returnResult(wordItem.getWord(), wordItem.getNotes(), wordItem.getSourceLang(), wordItem.getDestLang(), this.listView.getFirstVisiblePosition());
    }

    /**
     * A long press clears any earlier selection, switches to editing, tells the activity and then
     * selects the pressed row, so exactly that row starts checked. Returning true consumes the
     * long press, so no item click follows it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        clearSelection();
        editing = true;
        updateSelectionMode(true);
        adapter.notifyDataSetChanged();
        BookmarkTranslatorActivity activity = (BookmarkTranslatorActivity) getActivity();
        activity.markEditing();

        // The toggle runs after the clear, so the row always becomes selected and
        // updateButtonVisibility shows copy and delete.
        this.adapter.toggleSelection(position);
        return true;
    }

    /**
     * Removes the entry matching the identifier and both languages from the stored list, saves it
     * and redraws the sorted list at the same first visible row. It is called from the per-row
     * delete confirmation.
     */
    public void addWord(String identifier, String srcLang, String destLang) {
        WordList wordList = WordListManager.getInstance().getOrCreateList(this.wordListName);
        wordList.removeWordEntry(identifier, srcLang, destLang);
        WordListManager.getInstance().saveNamedList(this.wordListName, wordList);
        ArrayList<WordItem> temp = (ArrayList<WordItem>) ((ArrayList) wordList.words).clone();
        Collections.sort(temp, new WordItemComparator());
        int target = this.listView.getFirstVisiblePosition();
        this.adapter = new WordListAdapter(getActivity(), R.layout.listview_item_history_speakapp, temp.toArray(new WordItem[0]));
        this.listView.setAdapter(this.adapter);
        this.listView.setSelection(target);
    }

    /**
     * Leaving editing through this method also clears all selections, and the redraw shows or
     * hides the row checkboxes.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;
        updateSelectionMode(true);

        adapter.notifyDataSetChanged();
    }

    /**
     * Returns null when the asset cannot be opened; the stream is closed after decoding.
     */
    public Bitmap loadFlagBitmap(String flagName) {
        AssetManager assets = getContext().getAssets();
        InputStream buffer = null;
        Bitmap bitmap = null;
        try {
            // The path is relative to the app's assets, for example "flags/flag_en.png" for source
            // language "en".
            buffer = assets.open(flagName);
            bitmap = BitmapFactory.decodeStream(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    public void setCopyHidden(boolean copyHidden) {
        this.copyHidden = copyHidden;
    }

    /**
     * Registers this fragment with the activity only when it becomes visible and the activity
     * field has been set.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Make sure that we are currently visible
        if (this.activity != null) {
            if (isVisibleToUser) this.activity.setCurrentFragment(this);
        }
    }

    /**
     * The adapter holds the sorted array it was built with; getItem reads from that array, and
     * every selection change writes to the shared WordItem objects.
     */
    class WordListAdapter extends ArrayAdapter<WordItem> {

        WordItem[] items = null;
        Context context;
        int layoutRes;

        public WordListAdapter(Context context, int resource, WordItem[] objects) {
            super(context, resource, objects);
            this.items = objects;
            this.layoutRes = resource;
            this.context = context;
        }

        @Override
        public WordItem getItem(int position) {
            return this.items[position];
        }

        /**
         * Flips the item's flag and refreshes the action buttons. The row is not redrawn here;
         * onItemLongClick's earlier notifyDataSetChanged covers the long-press case.
         */
        public void toggleSelection(int position) {
            final WordItem item = (WordItem) items[position];
            if (item.isSelected()) {
                item.setSelected(false);
            } else {
                item.setSelected(true);
            }
            updateButtonVisibility();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            // Recycled rows are reused and have every view reset below, because a row can move
            // between items.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutRes, parent, false);
            } else {
                row = (View) convertView;
            }
            final WordItem item = items[position];
            String title = item.getWord();
            CheckBox check = (CheckBox) row.findViewById(R.id.checkBoxSelection);
            // The new listener is attached before setChecked, so setChecked on a recycled row
            // updates this item rather than the row's previous item.
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    item.setSelected(isChecked);
                    updateButtonVisibility();
                }
            });
            if (item.isSelected()) {
                check.setChecked(true);
            } else {
                check.setChecked(false);
            }

            if (editing) {
                check.setVisibility(View.VISIBLE);
            } else {
                check.setVisibility(View.GONE);
            }

            TextView machineText = row.findViewById(R.id.textView);

            machineText.setText(title);
            machineText.setTag(title);

            TextView sub = row.findViewById(R.id.textViewSub);
            sub.setVisibility(View.GONE);
            // The secondary line is shown only when notes or meaning are non-empty, with each
            // "<br/>" turned into a line break.
            if (!item.getNotesOrMeaning().equals("")) {
                sub.setVisibility(View.VISIBLE);
                sub.setText(item.getNotesOrMeaning().replace("<br/>", "\n"));
            }

            // Each row decodes both flag images from assets every time it is drawn; a missing
            // asset falls back to a generic drawable.
            String srcFlag = "flags/" + "flag_" + item.getSourceLang() + ".png";
            Bitmap loadedBitmapFromSrc = loadFlagBitmap(srcFlag);
            ImageView titleFlag = (ImageView) row.findViewById(R.id.imgFlagTitle);

            if (loadedBitmapFromSrc != null) {
                titleFlag.setImageBitmap(loadedBitmapFromSrc);
            } else {
                titleFlag.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_action_android_app));
            }

            String toFlag = "flags/" + "flag_" + item.getDestLang() + ".png";
            Bitmap loadedBitmapFromTo = loadFlagBitmap(toFlag);
            ImageView subFlag = (ImageView) row.findViewById(R.id.imgFlagSub);
            if (loadedBitmapFromTo != null) {
                subFlag.setImageBitmap(loadedBitmapFromTo);
            } else {
                subFlag.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_action_android_app));
            }

            ImageButton deleteButton = (ImageButton) row.findViewById(R.id.buttonDelete);
            // Per-row delete buttons are visible only in editing mode.
            deleteButton.setVisibility(View.GONE);
            if (editing) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
            }
            deleteButton.setOnClickListener(new DeleteClickListener(this, item, title));

            // Keeps the button from taking focus so the ListView still delivers row clicks.
            deleteButton.setFocusable(false);

            // Records the first visible row on each draw; loadList reads this value back to
            // restore the scroll position.
            try {
                DictBoxApp.getSettingsJson().put(Constants.scrollIndexKey, listView.getFirstVisiblePosition());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return row;
        }

        /**
         * Per-row delete button handler that asks for confirmation before removing the word.
         */
        class DeleteClickListener implements View.OnClickListener {

            final WordItem item;
            final String word;
            final WordListAdapter adapter;

            DeleteClickListener(WordListAdapter adapter, WordItem item,
                                String word) {

                this.adapter = adapter;

                this.item = item;
                this.word = word;
            }

            @Override
            public void onClick(View v) {

                // The same listener receives both dialog buttons and acts only on the positive
                // one.
                DialogInterface.OnClickListener handleMoveToTop = new DeleteConfirmListener(
                        this);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("This action can't be undone. Are you sure to delete '"
                                + word + "'?").setPositiveButton("Yes", handleMoveToTop)
                        .setNegativeButton("No", handleMoveToTop).show();

            }

            class DeleteConfirmListener implements DialogInterface.OnClickListener {
                final DeleteClickListener clickListener;

                DeleteConfirmListener(DeleteClickListener clickListener) {

                    this.clickListener = clickListener;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // Removes the item's entry and rebuilds the adapter through addWord, then
                        // refreshes the action buttons against the new adapter.
                        case DialogInterface.BUTTON_POSITIVE:
                            // Yes button clicked
                            addWord(clickListener.item.getWord(), clickListener.item.getSourceLang(), clickListener.item.getDestLang());
                            updateButtonVisibility();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // No button clicked
                            break;
                    }

                }

            }

        }

    }
}
