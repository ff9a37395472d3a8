/*
 * Shows the history and bookmark word lists as pages of a ViewPager and returns a chosen word to
 * the calling screen as its result. A segmented radio control in the action bar and page swipes
 * both set currentTab. refreshPager then installs a fresh BookmarkPagerAdapter and moves to that
 * page. The chosen tab is read from the app settings JSON in onCreate and written back in onStop.
 * Edit mode is shared state: updateEditUi keeps the editing flag, the edit menu item title and the
 * current fragment in step, while setEditMode shows or hides the Delete all and Done buttons. Both
 * lists are loaded in onCreate and saved after a delete-all.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.Constants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordItem;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.dialog.BookmarkWordListFragment;
import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.dictbox.model.Pair;
import com.dalvifen.idictboxfa.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Serves as its own item-click, item-selection and page-change listener. Its page-change role is
 * attached to the tab strip each time the pager adapter is replaced.
 */
public class BookmarkTranslatorActivity extends BaseAdActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, ViewPager.OnPageChangeListener {
    ListView listView;
    FragmentPagerAdapter pagerAdapter;
    ViewPager viewPager;
    PagerSlidingTabStrip tabStrip;
    /**
     * Page index: 0 is the history tab and 1 is the bookmark tab, matching the order of
     * BookmarkPagerAdapter.tabs. It is persisted under wordListTransIndexKey.
     */
    int currentTab;
    RadioButton historyRadio,bookmarkRadio;
    /**
     * Set from the "hide_favourite" intent extra. When true, the pager has only the history tab
     * and each fragment is told to hide its copy action.
     */
    boolean hideFavourite;

    /**
     * Builds its tab list once, in the constructor, so hideFavourite must already be set when an
     * adapter is created. onCreate reads the extra before loadLists creates the first adapter.
     */
    public class BookmarkPagerAdapter extends FragmentPagerAdapter {
        public List<ListInfo> tabs;

        public BookmarkPagerAdapter(FragmentManager fm) {
            super(fm);
            tabs = new ArrayList<ListInfo>();
            // The history tab goes first so that its index, 0, matches the currentTab value the
            // radio buttons and onPageSelected use for history.
            tabs.add(new ListInfo(getString(R.string.wordlist_history), "dbsHistory", 1));
            if (!hideFavourite)
            tabs.add(new ListInfo(getString(R.string.wordlist_bookmark), "dbsBookmark", 1));
        }

        /**
         * Gives each fragment a link back to this activity and passes the list's file name and
         * title through its arguments. The file name is the same name loadLists and saveLists use
         * with WordListManager.
         */
        @Override
        public Fragment getItem(int position) {
            // create a new fragment and return it.
            BookmarkWordListFragment detailFragment = new BookmarkWordListFragment();
            detailFragment.activity = BookmarkTranslatorActivity.this;
            if (hideFavourite)
                detailFragment.setHideCopy(true);
            Bundle args = new Bundle();
            args.putString("wordlist", tabs.get(position).fileName);
            args.putString("HEADER_TITLE", tabs.get(position).title);
            // Only the page equal to currentTab starts in edit mode. For example, with editing
            // true and currentTab 1, only the bookmark fragment gets EDITING.
            if (editing && position == currentTab)
            {
                args.putBoolean("EDITING", true);
            }

            detailFragment.setArguments(args);
            return detailFragment;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).title;
        }
    }

    WordList historyList;
    WordList bookmarkList;
    MenuItem editMenuItem;
    boolean editing = false;
    Fragment currentFragment;
    /**
     * Holds either "By History" or "By Bookmark". confirmDeleteAll's dialog reads it to decide
     * which list to clear.
     */
    String currentFilter = "By History";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark_translator);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try{
            // If the settings have no stored index, getInt throws JSONException and the history
            // tab (0) is used instead.
            currentTab =  DictBoxApp.getSettingsJson().getInt(Constants.wordListTransIndexKey);
        }
        catch (JSONException e){
            e.printStackTrace();
            currentTab = 0;
        }

        // The flag has to be read before loadLists runs, so that the first adapter already has the
        // right number of tabs.
        if (getIntent() != null && getIntent().getExtras() != null)
        {
            hideFavourite = getIntent().getExtras().getBoolean("hide_favourite",false);
        }
        if (hideFavourite)
        {
            setTitle("Recents");
        }
        // Replaces the title with the segmented history/bookmark control. Its initial checked
        // button follows the restored currentTab: 0 checks history and any other value checks
        // bookmark.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater inflator = (LayoutInflater) this
                    .getLayoutInflater();
            View v = inflator.inflate(R.layout.toolbar_segmented, null);

            historyRadio = (RadioButton) v.findViewById(R.id.radioHistory);
            bookmarkRadio = (RadioButton) v.findViewById(R.id.radioBookmark);
            if (currentTab ==0)
                historyRadio.setChecked(true);
            else
                bookmarkRadio.setChecked(true);
            historyRadio.setOnClickListener(radio_listener);
            bookmarkRadio.setOnClickListener(radio_listener);
            actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));

        }


        // The tab strip stays hidden, so the radio buttons act as the visible tab selector. It is
        // still wired to the pager for page-change events.
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabStrip.setIndicatorColor(0xff3498db);
        tabStrip.setVisibility(View.GONE);
        if (hideFavourite)
            tabStrip.setVisibility(View.GONE);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        listView = (ListView) this.findViewById(R.id.listView);

        // Done leaves edit mode. It clears the flag first, so the rebuilt pager passes no EDITING
        // argument, and then hides the edit container.
        Button button = (Button)findViewById(R.id.btnDone);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editing = false;
                refreshPager();
                setEditMode(false);
            }
        });
        button = (Button)findViewById(R.id.btnDeleteAll);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDeleteAll();
            }
        });
        loadLists();
    }

    /**
     * Sets currentTab only when the tapped button ends up checked, then always rebuilds the pager
     * so that it shows currentTab.
     */
    View.OnClickListener radio_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean checked = ((RadioButton) v).isChecked();

            Log.d("text","on_click_radio_button");
            switch(v.getId()) {
                case R.id.radioHistory:
                    if (checked) {
                        currentTab = 0;
                    }
                    refreshPager();
                    break;
                case R.id.radioBookmark:
                    if (checked) {
                        currentTab = 1;
                    }
                    refreshPager();
                    break;
            }
        }
    };

    /**
     * Always ends edit mode and syncs the menu and fragment. It rebuilds the adapter only when
     * force is true, which is how onPageSelected calls it.
     */
    public void setupPager(boolean force)
    {
        if (viewPager != null)
        {
            editing = false;
            updateEditUi();
            if (force)
            {
                pagerAdapter  = new BookmarkPagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(pagerAdapter);
                tabStrip.setViewPager(viewPager);
                tabStrip.setOnPageChangeListener(this);
                viewPager.setCurrentItem(currentTab);
            }
        }
    }

    /**
     * Installs a new adapter, re-links the tab strip and this page listener to it, and selects
     * currentTab. Unlike setupPager, it leaves the editing flag as it is.
     */
    public void refreshPager()
    {
        if (viewPager!=null)
        {
            pagerAdapter  = new BookmarkPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(viewPager);
            tabStrip.setOnPageChangeListener(this);
            viewPager.setCurrentItem(currentTab);
        }
    }

    /**
     * Both lists are fetched by the same names the tabs pass to their fragments, then the pager is
     * built over them.
     */
    public void loadLists() {
        Log.d("text", "load Data3");
        historyList = WordListManager.getInstance().getOrCreateList("dbsHistory");
        bookmarkList = WordListManager.getInstance().getOrCreateList("dbsBookmark");
        refreshPager();
    }

    /**
     * Writes both in-memory lists back under the names they were loaded with.
     */
    public void saveLists() {
        WordListManager.getInstance().saveNamedList("dbsHistory", historyList);
        WordListManager.getInstance().saveNamedList("dbsBookmark", bookmarkList);
    }

    public void confirmDeleteAll() {
        // "Delete all" clears the list of the tab being shown.
        currentFilter = (currentTab == 0 || hideFavourite) ? "By History" : "By Bookmark";
        // On Yes, only the list matching currentFilter is emptied. The pager is then rebuilt
        // before both lists are saved. With hideFavourite set, the filter is always history,
        // because the only page is history.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (currentFilter.equals("By History")) {
                            historyList.words.clear();
                        }
                        if (currentFilter.equals("By Bookmark")) {
                            bookmarkList.words.clear();
                        }

                        refreshPager();
                        saveLists();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("This action can't be undone. Are you sure to delete all ?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    /**
     * Turns edit mode on for the menu title and the current fragment, but neither rebuilds the
     * pager nor shows the edit container.
     */
    public void markEditing() {
        editing = true;
        updateEditUi();
    }

    public void setCurrentFragment (Fragment fragment)
    {
        currentFragment = fragment;
    }

    /**
     * The menu item is null until onCreateOptionsMenu runs, so it is checked. currentFragment is
     * cast to BookmarkWordListFragment, so only that type may be passed to setCurrentFragment.
     */
    public void updateEditUi()
    {
        if (editMenuItem !=null)
        {
            if (editing)
                editMenuItem.setTitle(getString(R.string.action_done));
            else
                editMenuItem.setTitle(getString(R.string.action_edit));
        }
        if (currentFragment!=null)
        {
            ((BookmarkWordListFragment)currentFragment).setEditing(editing);
        }
    }

    /**
     * Resets the stored scroll index to 0, then hands the word, notes and language pair back with
     * RESULT_OK and closes this screen.
     */
    public void returnResult(String word, String notes, String from, String to, int pos)   {
        try {
            DictBoxApp.getSettingsJson().put(Constants.scrollIndexKey,0);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
        Intent returnIntent = new Intent();
        returnIntent.putExtra("word", word);
        returnIntent.putExtra("notes", notes);
        returnIntent.putExtra("from", from);
        returnIntent.putExtra("to", to);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Stores the selected pair's value as the delete-all filter and rebuilds the pager when it is
     * one of the two known filters.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        Pair pair = (Pair) parent.getItemAtPosition(pos);
        currentFilter = pair.value;
        if (pair.value.equals("By History")) {
            refreshPager();
        }
        if (pair.value.equals("By Bookmark")) {
            refreshPager();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Returns the tapped WordItem's word, notes and source and destination languages as the
     * result, using the same extras as returnResult but without resetting the scroll index.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        WordItem selectedItem = (WordItem) parent.getAdapter().getItem(position);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("word", selectedItem.getWord());
        returnIntent.putExtra("notes", selectedItem.getNotes());
        returnIntent.putExtra("from", selectedItem.getSourceLang());
        returnIntent.putExtra("to", selectedItem.getDestLang());

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_bookmark_translator, menu);
        // Kept so that updateEditUi and setEditMode can change it. setEditMode uses it without a
        // null check, so it relies on the menu already existing.
        editMenuItem = menu.findItem(R.id.action_edit);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * While the Delete all and Done container is shown, the edit menu item is hidden, and the
     * reverse when the container is hidden.
     */
    public void setEditMode(boolean edit) {
        View view = findViewById(R.id.editContainer);
        if (edit) {
            view.setVisibility(View.VISIBLE);
            editMenuItem.setVisible(false);
        } else {
            view.setVisibility(View.GONE);
            editMenuItem.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_edit) {
            // Flips edit mode on the current fragment without rebuilding the pager, and shows
            // the Delete all and Done buttons.
            editing = !editing;
            updateEditUi();
            setEditMode(editing);
            return true;
        }
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * The work inside the check runs only on a real tab change. It updates currentTab, resets the
     * stored scroll index and, if editing, ends edit mode by forcing a pager rebuild and hiding
     * the edit container. The radios are re-synced on every call: 0 checks history and any other
     * position checks bookmark.
     */
    @Override
    public void onPageSelected(int position) {
        if (currentTab != position) {
            currentTab = position;
            try {
                DictBoxApp.getSettingsJson().put(Constants.scrollIndexKey,0);
            }
            catch (JSONException e){
                e.printStackTrace();
            }
            if (editing) {
                setupPager(true);
                setEditMode(false);
            }
        }
        if (historyRadio!=null)
        {
            if ( position == 0 )
                historyRadio.setChecked(true);
            else
                bookmarkRadio.setChecked(true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Saves the current tab so that the next onCreate reopens the same page.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try{
        DictBoxApp.getSettingsJson().put(Constants.wordListTransIndexKey,currentTab);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

}
