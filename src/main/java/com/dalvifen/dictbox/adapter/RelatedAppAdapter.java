/*
 * Lists RelatedApp entries as rows, each with a title and a remote image loaded through Universal
 * Image Loader's shared instance. A recycled row is reused as it is. The title and the image are
 * both reset on every bind, so no data from an earlier item stays on the row.
 */
package com.dalvifen.dictbox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.model.RelatedApp;
import com.dalvifen.idictboxfa.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class RelatedAppAdapter extends BaseAdapter {


	Context context;
	LayoutInflater inflater;
    List<RelatedApp> items;

	public RelatedAppAdapter(List<RelatedApp> items)
	{
		this.items = items;
		this.context=DictBoxApp.getInstance().getApplicationContext();
		this.inflater=LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());
	}

	@Override
	public int getCount() {

		// A null list counts as empty. getItem and getView read the list without this check.
		if (items == null)
		{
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
		// The id is only the position, so it is not stable when the list changes.
		return position;
	}



	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		if (convertView == null) 
		{
			convertView = inflater.inflate(R.layout.listview_item_releatedapp, parent, false); 
		}

        TextView textView = (TextView) convertView.findViewById(R.id.tv_Title);
            textView.setText(items.get(position).title);

        ImageView imageView = (ImageView)convertView.findViewById(R.id.imageView);

        // An empty URL skips loading and clears the row's image; a null URL throws here.
        if (items.get(position).imageUrl.equals("") == false)
        {
            // The image arrives asynchronously. The loader is handed the row's ImageView as the
            // target.
            ImageLoader.getInstance().displayImage(items.get(position).imageUrl, imageView);
        }
        else
        {
            // Cancelling first stops a load still pending from the row's earlier item from landing
            // on a row that has no URL.
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.setImageDrawable(null);
        }

		return convertView;
	}


}
