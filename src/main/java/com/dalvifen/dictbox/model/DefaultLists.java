/*
 * Builds the default set of word lists for Gson output: four fixed lists, then the user lists that
 * WordListManager reports. Each list is loaded from its file and renamed from its ListInfo.
 */
package com.dalvifen.dictbox.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;

import java.util.ArrayList;
import java.util.List;

public class DefaultLists {
	@Expose
	@SerializedName("lists")
	public List<WordList> lists = new ArrayList<WordList>();
	

	public DefaultLists(boolean dummy) {
		List<ListInfo> listInfos = new ArrayList<ListInfo>();
		
		listInfos.add(new ListInfo("Remembered", "Remembered", 8));
		listInfos.add(new ListInfo("Bookmarks", "Bookmarks", 1));
        listInfos.add(new ListInfo("History", "History", 4));
		listInfos.add(new ListInfo("Notes", "Notes", 6));
		// User lists are appended after the fixed ones, so the fixed entries always come first in
		// lists.
		listInfos.addAll(WordListManager.getInstance().getWordList());
		for (int i=0; i<listInfos.size(); i++){
			ListInfo info = listInfos.get(i);
			WordList list = WordListManager.getInstance().loadList(info.fileName);
			// The loaded list's fileName and name are overwritten, so the display name comes from
			// the ListInfo title.
			list.fileName = info.fileName;
			list.name = info.title;
            lists.add(list);
		}
		
	}

}
