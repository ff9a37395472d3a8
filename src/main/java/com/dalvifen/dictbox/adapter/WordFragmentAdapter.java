/*
 * Feeds a flashcard pager with one FlashCardFragment per word, loading and sorting words much as
 * FlashcardAdapter does, but with reordering allowed only when the constructor flag is set. load
 * must run before the pager asks for pages; items starts null, and getCount reports zero until
 * then. pendingFlag passes a one-time fetching state to the next fragment created.
 */
package com.dalvifen.dictbox.adapter;

import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.dialog.FlashCardFragment;
import com.dalvifen.dictbox.dialog.SafeFragmentPagerAdapter;
import com.dalvifen.dictbox.model.CountComparator;
import com.dalvifen.dictbox.model.TitleComparator;
import com.dalvifen.dictbox.model.WordItemComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;

public class WordFragmentAdapter extends SafeFragmentPagerAdapter {
	public boolean selectable = false;
	/**
	 * Used up by the next getItem, which copies it into that fragment and resets it, so only one
	 * fragment sees it.
	 */
	public boolean pendingFlag = false;

	ArrayList<WordEntry> items;
	LayoutInflater inflater = LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());
	boolean reorderable = false;
	WordList dictionary;
	private String currentWord;

	public WordFragmentAdapter(FragmentManager fm, boolean reorderable) {
		super(fm);
		this.reorderable = reorderable;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Fragment getItem(int position) {

		// A new fragment is built on every call and receives its position and word, not the entry.
		FlashCardFragment myFragment = new FlashCardFragment();
		myFragment.isFetching = pendingFlag;
		pendingFlag = false;
		myFragment.dictIndex = position;
		myFragment.word = items.get(position).getWord();

		return myFragment;
	}

	/**
	 * Puts the item at order[i] in position i, so the list follows the given permutation.
	 * Negative entries throw.
	 */
	public void reorder(int[] order) {
		if (order == null) {
			return;
		}
		// A non-reorderable adapter ignores the call, as does an array whose length differs from
		// the list.
		if (!reorderable || order.length != items.size()) {
			return;
		}
		int count = items.size();
		// Entries are not checked to form a permutation, e.g. order {1, 1, 2} over [A, B, C]
		// yields [B, B, C].
		ArrayList<WordEntry> old = new ArrayList<WordEntry>(items);
		for (int i = 0; i < count; i++) {
			int i2 = order[i];
			if (i2 >= count || i2 == i)
				continue;
			items.set(i, old.get(i2));
		}
	}

	public String getSortOrder() {
		if (DictBoxApp.getSettingsJson().has("SORTBY")) {
			return DictBoxApp.getSettingsJson().optString("SORTBY");
		} else
			try {
				// When the setting is absent, "By Date" is written into the settings JSON so later
				// reads see it.
				DictBoxApp.getSettingsJson().put("SORTBY", "By Date");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		return "By Date";

	}

	public String getWord(int position) {
		// Positions at or past the end give an empty string.
		if (items.size() > position) {
			return items.get(position).getWord();
		} else
			return "";
	}

	public ArrayList<WordEntry> getItems() {
		// Returns the live list, so a caller's changes affect the pager's pages.
		return items;
	}

	public void load(String word, int sourceType) {
		this.currentWord = word;
		this.dictionary = null;
		// Only source type 10 selects the list named by word; any other type uses flashcardList
		// when it is set, or else the list named by word.
		if (sourceType == 10) {
			this.dictionary = WordListManager.getInstance().getOrCreateList(word);
		} else {

			if (DictBoxApp.getInstance().flashcardList != null) {
				this.dictionary = DictBoxApp.getInstance().flashcardList;
			} else {
				this.dictionary = WordListManager.getInstance().getOrCreateList(currentWord);
			}
		}

		// Shallow copy: sorting leaves the source list's order alone while the entries stay
		// shared.
		items = (ArrayList) ((ArrayList) dictionary.words).clone();

		// Any SORTBY value other than "By Count" or "By Word" falls back to the date comparator.
		Comparator cm = new WordItemComparator();
		if (getSortOrder().equals("By Count")) {
			cm = new CountComparator();
		}

		if (getSortOrder().equals("By Word")) {
			cm = new TitleComparator();
		}

		Collections.sort(items, cm);

	}

}
