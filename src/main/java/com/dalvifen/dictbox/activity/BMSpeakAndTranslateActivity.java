/*
 * Replaces the parent translator activity's word-list pager with one of its own. It shows a
 * history tab and, unless hideFavourite is set, a bookmark tab, each backed by a new
 * WordListFragment2. Each fragment receives its list file name and title, and an editing flag if
 * it is the current tab in edit mode. The parent's viewPager, tabStrip, currentTab and editing
 * state are shared. setupPager rebuilds only on reload, while refreshPager always rebuilds.
 */
package com.dalvifen.dictbox.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.dictbox.dialog.WordListFragment2;
import com.dalvifen.idictboxfa.R;

import java.util.ArrayList;
import java.util.List;

public class BMSpeakAndTranslateActivity extends BookmarkTranslatorActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	/**
	 * This is an inner class so it can read hideFavourite, editing and currentTab from the
	 * enclosing activity.
	 */
	public class WordListPagerAdapter extends FragmentPagerAdapter {
		public List<ListInfo> tabs;

		public WordListPagerAdapter(FragmentManager fm) {
			super(fm);

			// The tab list is fixed when the adapter is built, so a change to hideFavourite
			// appears only after setupPager or refreshPager creates a new adapter.
			tabs = new ArrayList<ListInfo>();
			tabs.add(new ListInfo(getString(R.string.wordlist_history),
					"dbsHistory", 1));
			// With hideFavourite true there is one tab and getCount returns 1. Otherwise there are
			// two.
			if (!hideFavourite) {
				tabs.add(new ListInfo(getString(R.string.wordlist_bookmark),
						"dbsBookmark", 1));
			}

		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabs.get(position).title;
		}

		@Override
		public Fragment getItem(int position) {
			WordListFragment2 wordListFragment = new WordListFragment2();
			wordListFragment.activity = BMSpeakAndTranslateActivity.this;
			if (hideFavourite){
				wordListFragment.setCopyHidden(true);
			}
			Bundle args = new Bundle();
			args.putString("wordlist", tabs.get(position).fileName);
			args.putString("HEADER_TITLE", tabs.get(position).title);
			// Only the current tab starts in edit mode. For example, with editing true and
			// currentTab 1, only the bookmark fragment gets EDITING.
			if (editing && position == currentTab) {
				args.putBoolean("EDITING", true);
			}
			wordListFragment.setArguments(args);
			return wordListFragment;
		}

	}

	@Override
	public void setupPager(boolean reload) {
		// Before the pager view exists, this neither resets editing nor rebuilds.
		if (viewPager == null) {
			return;
		}

		// Edit mode is cleared before updateEditUi, so the menu shows the edit title and the
		// current fragment leaves edit mode.
		editing = false;
		updateEditUi();

		if (reload) {
			// show word lists
			pagerAdapter = new WordListPagerAdapter(getSupportFragmentManager());
			viewPager.setAdapter(pagerAdapter);
			tabStrip.setViewPager(viewPager);
			tabStrip.setOnPageChangeListener(this);
			viewPager.setCurrentItem(currentTab);
		}
	}

	@Override
	public void refreshPager() {
		if (viewPager == null) {
			return;
		}
		// Unlike setupPager, this keeps editing, so the rebuilt fragment for the current tab
		// receives EDITING if edit mode is on.
		pagerAdapter = new WordListPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		tabStrip.setViewPager(viewPager);
		tabStrip.setOnPageChangeListener(this);
		viewPager.setCurrentItem(currentTab);
	}

	@Override
	public void updateEditUi() {
		// The menu item is null until the options menu exists, so only the fragment is updated
		// then.
		if (editMenuItem != null){
			if (editing) {
				editMenuItem.setTitle(getString(R.string.action_done));
			}
			else {
				editMenuItem.setTitle(getString(R.string.action_edit));
			}
		}

		// The cast assumes the current fragment came from this adapter.
		if (currentFragment != null) {
			((WordListFragment2) currentFragment).setEditing(editing);
		}
	}
}
