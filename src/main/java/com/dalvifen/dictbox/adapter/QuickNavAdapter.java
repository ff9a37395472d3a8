/*
 * Shows a list of QuickNavItem titles, one TextView row per item, in the order of the list it was
 * given.
 */
package com.dalvifen.dictbox.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.model.QuickNavItem;
import com.dalvifen.idictboxfa.R;

import java.util.List;

public class QuickNavAdapter extends BaseAdapter {
	/**
	 * The constructor keeps the caller's list reference, so later changes to that list show once
	 * the adapter is asked to redraw.
	 */
	List<QuickNavItem> items;
	LayoutInflater inflater;

	private class QuickNavHolder {
		TextView tvTitle;
	}

	public QuickNavAdapter(List<QuickNavItem> items) {
		this.items = items;
		// The inflater comes from the application context, so no Activity is needed to build the
		// adapter.
		inflater = LayoutInflater
				.from(DictBoxApp.getInstance().getApplicationContext());
	}

	@Override
	public int getCount() {
		// A null list is shown as an empty list.
		if (items == null) {
			return 0;
		}
		return items.size();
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
		View v = convertView;
		QuickNavHolder holder;
		if (v == null) {
			v = inflater.inflate(R.layout.listview_item_quicknav_normal,
					parent, false);
			holder = new QuickNavHolder();
			holder.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
			v.setTag(holder);
		} else if (!(v.getTag() instanceof QuickNavHolder)) {
			v = inflater.inflate(R.layout.listview_item_quicknav_normal,
					parent, false);
			holder = new QuickNavHolder();
			holder.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
			v.setTag(holder);
		} else {
			holder = (QuickNavHolder) v.getTag();
		}
		holder.tvTitle.setText(items.get(position).title);
		return v;
	}

}
