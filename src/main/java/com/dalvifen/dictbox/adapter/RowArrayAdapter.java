/*
 * Binds an array of WordEntry2 rows into a layout chosen by the caller, showing each definition
 * and attaching its headword to the text view as a tag, so code holding the view can recover the
 * headword.
 */
package com.dalvifen.dictbox.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalvifen.dictbox.WordEntry2;
import com.dalvifen.idictboxfa.R;

public class RowArrayAdapter extends ArrayAdapter<WordEntry2> {

	Context context; 
	int layoutResId; 
	WordEntry2 rows[] = null;

	public RowArrayAdapter(Context context, int layoutResourceId, WordEntry2[] aRow) {
		super(context, layoutResourceId, aRow);

		rows = aRow;
		layoutResId = layoutResourceId;
		this.context = context;
	}
 

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		if (view == null) {

			// The context is cast to Activity to use its inflater, so this adapter must be built
			// with an Activity context.
			LayoutInflater  inflater = ((Activity) context)
					.getLayoutInflater();

			view = inflater.inflate(layoutResId, parent, false);

		}

		// Rows are read from the array given to the constructor.
		WordEntry2 rowEntry = rows[position];

		TextView textView = (TextView) view
				.findViewById(R.id.rowTextView);
		
		textView.setText(rowEntry.definition);
		textView.setTag(rowEntry.headword);

		return view;
	}
}
