/*
 * Backs a toolbar spinner with an in-memory list of Pair entries, showing each entry's key both in
 * the closed spinner and in its dropdown. The two views use separate layouts, and a string tag on
 * each row records which layout built it, so recycling never hands one kind of row to the other.
 * addItem and clear change the entries without notifying the adapter, so callers have to do that
 * themselves.
 */
package com.dalvifen.dictbox.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.model.Pair;
import com.dalvifen.idictboxfa.R;

import java.util.ArrayList;
import java.util.List;

public class SpinnerAdapter extends BaseAdapter {
	public void addItem(Pair item) {
		entries.add(item);
	}

	public void clear() {
		entries.clear();
	}

	private List<Pair> entries = new ArrayList<Pair>();
	LayoutInflater inflater = LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end give null instead of throwing.
		if (position < entries.size()) {
			return entries.get(position);
		} else
			return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A recycled view is kept only if its tag says it was built for the closed spinner;
		// otherwise a new one is inflated and tagged.
		if (rowView == null || !rowView.getTag().toString().equals("NON_DROPDOWN")) {

			rowView = inflater.inflate(R.layout.toolbar_spinner_item_actionbar, parent, false);
			rowView.setTag("NON_DROPDOWN");
		}

		TextView textView = (TextView) rowView.findViewById(android.R.id.text1);
		textView.setText(getItemText(position));
		return rowView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// Same check, made for the dropdown layout.
		if (rowView == null || !rowView.getTag().toString().equals("DROPDOWN")) {
			rowView = inflater.inflate(R.layout.toolbar_spinner_item_dropdown, parent, false);
			rowView.setTag("DROPDOWN");
		}

		TextView textView = (TextView) rowView.findViewById(android.R.id.text1);
		textView.setText(getItemText(position));

		return rowView;
	}

	private String getItemText(int position) {
		String s = "";
		// Out-of-range positions give an empty label.
		if (position >= 0 && position < entries.size()) {
			s = entries.get(position).key;
		}
		return s;
	}

}
