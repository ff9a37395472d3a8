/*
 * Shows word lists from the inherited items, marking with a tick the list whose fileName matches
 * the name stored under wordListNotificationKey. Taps on a row's details button are reported to a
 * WordClickListener as that row's index. The stored name is read when the adapter is created and
 * again only through reloadListName.
 */
package com.dalvifen.dictbox.adapter;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvifen.dictbox.Constants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.idictboxfa.R;

import java.util.List;

import org.json.JSONException;

public class WordListNotificationAdapter extends BookmarkAdapter {

	public interface WordClickListener {
		void onWordSelected(int index);

	}
	WordClickListener listener;
	/**
	 * One listener serves every row; each details button carries its row position as its tag,
	 * which is read back here.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			if (listener != null) {
				listener.onWordSelected(position);
			}
		}
	};

	public WordListNotificationAdapter(List<ListInfo> items) {
		super(items);
		Log.d("TAG", "wordListNotification" + listName);
	}
	/**
	 * Initialized after the superclass constructor returns and before the log line in the
	 * constructor body, so that log shows the loaded name.
	 */
	String listName = loadListName();

	/**
	 * Returns the stored list name, or stores History as the default and returns it, so the first
	 * call also writes the settings JSON; a JSONException on that write is printed and History is
	 * still returned.
	 */
	public String loadListName() {
		if (DictBoxApp.getSettingsJson().has(Constants.wordListNotificationKey))
			return DictBoxApp.getSettingsJson().optString(
					Constants.wordListNotificationKey);


		try {
			DictBoxApp.getSettingsJson().put(Constants.wordListNotificationKey,
					"History");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "History";

	}
	/**
	 * Call after the stored name changes; rows bound afterwards tick the new list.
	 */
	public void reloadListName()
	{
		listName=loadListName();
	}
	public void setListener(WordClickListener listener) {
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// Views are reused without a holder, so the lookups below run on every bind.
		if ((v == null)) {

			v = inflater.inflate(R.layout.listview_item_notification, parent,
					false);

		}
		TextView tv = (TextView) v.findViewById(R.id.tv_word);
		ImageView tickImg = (ImageView) v.findViewById(R.id.imgView);
		// Visibility is reset first because a recycled row may have been hidden for a list that
		// did not match.
		tickImg.setVisibility(View.VISIBLE);
		ImageView btnDetails = (ImageView) v.findViewById(R.id.btnDetails);
		btnDetails.setOnClickListener(clickListener);
		btnDetails.setTag(position);
		if (items.get(position).fileName.equals(listName)) {
			tickImg.setImageResource(R.drawable.ic_action_tick);

		} else {
			tickImg.setVisibility(View.GONE);
		}
		tv.setText(items.get(position).title);

		return v;
	}

}
