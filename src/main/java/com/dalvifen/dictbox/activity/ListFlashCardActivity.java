/*
 * Shows every word list as a row with its word count. A tap either returns the chosen list to the
 * caller or opens FlashCardWordListPreviewActivity for it. onCreate reads the select-mode flag and
 * takes the user lists from WordListManager. The adapter is rebuilt in every onResume, so the
 * counts match the lists at that moment. Rows come in a fixed order: four built-in lists (History,
 * Bookmarks, Remembered, Notes), then the user lists, then bundled lists under the "pre_lists/"
 * prefix with kind 10. A list with no words is never opened; a dialog appears instead.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.idictboxfa.R;

import java.util.ArrayList;
import java.util.List;

public class ListFlashCardActivity extends BaseAdActivity implements AdapterView.OnItemClickListener {

    ListView listView;
    /**
     * Lists returned by WordListManager. The adapter writes each one's word count into its
     * position field, so these objects are changed in place.
     */
    List<ListInfo> wordLists;

    /**
     * When true, a tap hands the list back through setResult instead of opening the preview. It is
     * set from the "select_a_word_list" extra and stays false when that extra is absent.
     */
    boolean selectMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_item_lists);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Any failure while reading the extras is caught and ignored, which leaves selectMode
        // false.
        try {
            if (getIntent().getExtras() != null) {
                Bundle extras = getIntent().getExtras();
                selectMode = extras.getBoolean("select_a_word_list", false);
            }
        } catch (Exception e) {

        }

        listView = (ListView) findViewById(R.id.listWords);

        // Must be assigned here, before onResume, because the adapter constructor reads wordLists.
        wordLists = WordListManager.getInstance().getWordList();
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        ListInfo listInfo = (ListInfo) parent
                .getItemAtPosition(position);

        DictBoxApp.logSelectContent("flashcardlist", listInfo.fileName, "");
        // Both branches look the list up by fileName, so bundled rows resolve through their
        // "pre_lists/" prefixed name.
        WordList list = listInfo.kind == 10
                ? WordListManager.getInstance().getOrCreateList(listInfo.fileName)
                : WordListManager.getInstance().getOrCreateList(listInfo.fileName);

        // This checks the live word count, not the count shown in the row, which was taken when
        // the adapter was last built.
        if (list.getWordCount() > 0) {
            if (selectMode) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("word_title", listInfo.title);
                resultIntent.putExtra("word_fileNameSave", listInfo.fileName);
                // -1 is Activity.RESULT_OK; the caller receives the list's title and file name
                // under the same keys the preview bundle uses.
                setResult(-1, resultIntent);
                finish();
            } else {
                Intent intent = new Intent(ListFlashCardActivity.this,
                        FlashCardWordListPreviewActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString("wordlist", listInfo.fileName);
                bundle.putString("HEADER_TITLE", listInfo.title);
                // kind tells the preview which list it is: 4 History, 1 Bookmarks, 8 Remembered, 6
                // Notes, 10 bundled, or whatever value a user list carries.
                bundle.putInt("wordlist_type", listInfo.kind);
                bundle.putString("word_fileNameSave", listInfo.fileName);
                // Only the list whose file name is exactly "Bookmarks" sets this flag to true.
                if (listInfo.fileName.equals("Bookmarks")) {
                    bundle.putBoolean("showBookMarkWordList", true);
                } else {
                    bundle.putBoolean("showBookMarkWordList", false);
                }
                intent.putExtras(bundle);

                startActivity(intent);
            }
        } else {
            // An empty list opens nothing. The OK button only dismisses the dialog, and because it
            // is cancelable the back key closes it too.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.text_list_empty));
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            builder.show();
        }
    }

    /**
     * Builds all its rows once in the constructor, so a fresh instance is needed to pick up new
     * counts; loadAdapter creates one on each resume.
     */
    private class WordListAdapter extends BaseAdapter {

        protected List<ListInfo> items = new ArrayList();
        protected LayoutInflater inflater;

        public WordListAdapter() {

            // The four built-in rows always appear, even with zero words. Each count is read from
            // getWordCount when the adapter is built.
            int count = WordListManager.getInstance().getOrCreateList("History").getWordCount();
            ListInfo item = new ListInfo(getString(R.string.wordlist_history), "History", 4, count);
            items.add(item);

            count =  WordListManager.getInstance().getOrCreateList("Bookmarks").getWordCount();
            item = new ListInfo(getString(R.string.wordlist_bookmark), "Bookmarks", 1,count);
            items.add(item);


            count =  WordListManager.getInstance().getOrCreateList("Remembered").getWordCount();
            item = new ListInfo(getString(R.string.wordlist_remember), "Remembered", 8,count);
            items.add(item);


            count =  WordListManager.getInstance().getOrCreateList("Notes").getWordCount();
            item = new ListInfo(getString(R.string.wordlist_notes), "Notes", 6,count);
            items.add(item);

            // Each user list's position field is overwritten with its word count, because getView
            // displays position as the count for every row.
            for (int i = 0; i < wordLists.size(); i++) {
                ListInfo listInfo = wordLists.get(i);
                int totalCount = WordListManager.getInstance().getOrCreateList(listInfo.fileName).getWordCount();
                listInfo.position = totalCount;
            }
            items.addAll(wordLists);

            // Bundled file names lose their JSON extension and are looked up under "pre_lists/".
            // For example, a file "x.json" becomes fileName "pre_lists/x". The row title is the
            // loaded list's own name.
            List<String> preListNames = WordListManager.getInstance().getPreListNames();
            for (String preListFile : preListNames) {
                String name = WordListManager.getInstance().stripJsonExtension(preListFile);
                WordList preList = WordListManager.getInstance().getOrCreateList("pre_lists/" + name);
                int totalCount = preList.getWordCount();
                item = new ListInfo(preList.name,"pre_lists/" + name,10,totalCount);
                items.add(item);
            }


            inflater = (LayoutInflater) LayoutInflater.from(
                    DictBoxApp.getInstance().getApplicationContext());
        }

        /**
         * Puts the count in parentheses after the title, followed by a fixed suffix. For example,
         * "Notes" with 3 gives "Notes (3 " plus the suffix. String.format uses the default locale,
         * so the digits follow that locale.
         */
        private String formatTitleWithCount(String aTitle, int aCount) {
            return String.format("%s (%d لغت)", aTitle, aCount);
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;


            // Inflates a row only when no recycled view is passed in. The text is set on every
            // call, so a reused row never keeps an old label.
            if (view == null) {
                view = inflater.inflate(R.layout.listview_item_copy_wordlist, parent, false);
            }

            final TextView title = (TextView) view.findViewById(R.id.tv_word);
            title.setText(formatTitleWithCount(items.get(position).title, items.get(position).position));

            return view;
        }

    }

    /**
     * Replaces the whole adapter rather than updating the old one, so every resume recounts every
     * list.
     */
    private void loadAdapter() {
        WordListAdapter adapter = new WordListAdapter();
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadAdapter();
    }

}
