/*
 * Shows sort choices as bookmark-style rows and marks with a tick the one equal to the saved sort
 * order. It uses BookmarkAdapter's items and inflater, and reads the current choice from the
 * "SORTBY" settings key once, when the adapter is created.
 */
package com.dalvifen.dictbox.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.idictboxfa.R;

import java.util.List;

import org.json.JSONException;

public class SortOrderAdapter extends BookmarkAdapter {


    /**
     * This initializer runs right after the superclass constructor. The saved value is read only
     * then, so later changes need sortBy to be reassigned.
     */
    public String sortBy = readSortBy();
    public SortOrderAdapter(List<ListInfo> items)
    {
        super(items);
    }

    public String readSortBy()
    {
        String  sortBy = "By Date";
        if (DictBoxApp.getSettingsJson().has("SORTBY") )
        {
            sortBy = DictBoxApp.getSettingsJson().optString("SORTBY");
        }
        else
        {
            try {
                // When the key is absent, "By Date" is both returned and stored, so later reads
                // find a value.
                DictBoxApp.getSettingsJson().put("SORTBY", "By Date");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sortBy;
    }


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_item_bookmark, parent, false); 
		}
		TextView textView = (TextView) convertView.findViewById(R.id.tv_word);
        ImageView imgView = (ImageView) convertView.findViewById(R.id.imgView);

        // Visibility is reset first because a recycled row may have been hidden for a choice that
        // was not selected.
        imgView.setVisibility(View.VISIBLE);
        // The title must equal the saved string exactly, case included, to get the tick.
        if (items.get(position).title.equals(sortBy))
        {
            imgView.setImageResource(R.drawable.ic_action_tick);
        }
        else
        {
            imgView.setVisibility(View.GONE);
        }

		textView.setText(items.get(position).title);

		return convertView;
	}


}
