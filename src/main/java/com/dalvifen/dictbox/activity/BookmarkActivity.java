package com.dalvifen.dictbox.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.Constants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordItem;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.dialog.SortDialog;
import com.dalvifen.dictbox.dialog.WordListDialog;
import com.dalvifen.dictbox.dialog.WordListFragment;
import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.idictboxfa.R;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The word book: one tab per word list (History, Bookmarks, Remembered, Notes, then the user's
 * lists), each a WordListFragment. Tapping a word returns it to the caller under wordSelectedKey;
 * the menu switches the current list into editing and picks the sort order. The fragments run
 * their copy and delete tasks through this screen, which shows their progress and keeps one task
 * at a time.
 */
public class BookmarkActivity extends BaseAdActivity implements WordListDialog.WordListDialogListener {
    private static final int MENU_SORT = Menu.FIRST;

    ViewPager viewPager;
    List<ListInfo> lists;
    WordListFragment currentList;
    AsyncTask currentTask;
    ProgressDialog progressDialog;
    MenuItem editMenuItem;
    boolean editing;
    int currentTab;

    public class ListPagerAdapter extends FragmentPagerAdapter {
        public ListPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            WordListFragment fragment = new WordListFragment();
            fragment.activity = BookmarkActivity.this;
            Bundle args = new Bundle();
            args.putString("wordlist", lists.get(position).fileName);
            args.putString("HEADER_TITLE", lists.get(position).title);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return lists.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return lists.get(position).title;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lists = new ArrayList<>();
        lists.add(new ListInfo(getString(R.string.wordlist_history), "History", 4));
        lists.add(new ListInfo(getString(R.string.wordlist_bookmark), "Bookmarks", 1));
        lists.add(new ListInfo(getString(R.string.wordlist_remember), "Remembered", 8));
        lists.add(new ListInfo(getString(R.string.wordlist_notes), "Notes", 6));
        lists.addAll(WordListManager.getInstance().getWordList());

        currentTab = Math.min(DictBoxApp.getSettingsJson().optInt(Constants.wordListIndexKey, 0), lists.size() - 1);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new ListPagerAdapter());
        viewPager.setCurrentItem(currentTab);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentTab = position;
                putSetting(Constants.scrollIndexKey, 0);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    /** Lists the system restores after a restart get this screen back too. */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof WordListFragment) {
            ((WordListFragment) fragment).activity = this;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        putSetting(Constants.wordListIndexKey, currentTab);
    }

    @Override
    protected void onDestroy() {
        hideProgress();
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        super.onDestroy();
    }

    private static void putSetting(String key, int value) {
        try {
            DictBoxApp.getSettingsJson().put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        editMenuItem = menu.add(Menu.NONE, R.id.action_edit, 0, R.string.action_edit);
        editMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, MENU_SORT, 1, R.string.action_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        setActionsEnabled(editing);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_edit) {
            setActionsEnabled(!editing);
            if (currentList != null) {
                currentList.setEditing(editing);
            }
            return true;
        }
        if (id == MENU_SORT) {
            SortDialog dialog = new SortDialog();
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "SortDialog");
            return true;
        }
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Returns the tapped word to the caller, which looks it up; the list's scroll place is kept. */
    public void openWord(String word, int scrollPosition) {
        putSetting(Constants.scrollIndexKey, scrollPosition);
        Intent data = new Intent();
        data.putExtra(Constants.wordSelectedKey, word);
        setResult(RESULT_OK, data);
        finish();
    }

    public void onEditingStarted() {
        setActionsEnabled(true);
    }

    /** Shows the edit item as Done while the current list is being edited. */
    public void setActionsEnabled(boolean enabled) {
        editing = enabled;
        if (editMenuItem != null) {
            editMenuItem.setTitle(enabled ? R.string.action_done : R.string.action_edit);
        }
    }

    /** Reviews the given words as flashcards. */
    public void startFlashcards(List<WordItem> words) {
        ListInfo info = lists.get(currentTab);
        WordList deck = new WordList(info.fileName);
        for (WordItem word : words) {
            deck.words.add((WordEntry) word);
        }
        DictBoxApp.getInstance().flashcardList = deck;
        Intent intent = new Intent(this, FlashCardActivity.class);
        intent.putExtra("wordlist", info.fileName);
        intent.putExtra("HEADER_TITLE", info.title);
        intent.putExtra("wordlist_type", info.kind);
        startActivity(intent);
    }

    /** Called by the list on show; the list that was being edited leaves editing. */
    public void setCurrentList(WordListFragment fragment) {
        if (currentList != null && currentList != fragment && editing && currentList.getView() != null) {
            currentList.setEditing(false);
        }
        setActionsEnabled(false);
        currentList = fragment;
    }

    /** One task at a time: an unfinished one is cancelled before the next starts. */
    public void prepareTask() {
        if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED) {
            currentTask.cancel(true);
        }
        currentTask = null;
    }

    public void setCurrentTask(AsyncTask task) {
        currentTask = task;
    }

    public void onTaskFinished() {
        currentTask = null;
        hideProgress();
    }

    public void showProgress(String message) {
        hideProgress();
        progressDialog = ProgressDialog.show(this, null, message);
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /** The sort dialog's choice ("By Word", "By Date", "By Count") becomes the lists' order. */
    @Override
    public void onWordListSelected(ListInfo listInfo) {
        try {
            DictBoxApp.getSettingsJson().put("SORTBY", listInfo.title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setActionsEnabled(false);
        // A new adapter re-attaches the lists, which reload their words in the new order.
        viewPager.setAdapter(new ListPagerAdapter());
        viewPager.setCurrentItem(currentTab);
    }

    @Override
    public void onWordCopiedToList(ListInfo listInfo, String word) {
    }

    @Override
    public void onWordListEdited(ListInfo listInfo) {
    }

    @Override
    public void onDialogDismissed(String tag) {
    }
}
