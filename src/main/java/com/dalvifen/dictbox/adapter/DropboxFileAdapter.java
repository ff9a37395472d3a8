/*
 * Lists Dropbox metadata entries by the last segment of their display path, marking folders with a
 * status label and greyed text. Only file entries count as enabled, so users can pick files but
 * not folders or other metadata types. The list passed in is kept by reference and is read without
 * null checks.
 */
package com.dalvifen.dictbox.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dalvifen.idictboxfa.R;

import java.util.List;

public class DropboxFileAdapter extends BaseAdapter {
	List<Metadata> metadataList = null;


	private final Context context;
	private final LayoutInflater inflater;

	public DropboxFileAdapter(Context context, List<Metadata> metaList) {
		this.metadataList = metaList;
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Keeps only the name after the last separator, e.g. "/Words/list.txt" gives "list.txt".
	 */
	private String getDisplayPath(Metadata metadata) {
		return org.apache.commons.io.FilenameUtils.getName(metadata.getPathDisplay());
	}

	@Override
	public int getCount() {
		// The list must be non-null; its size is read directly.
		return metadataList.size();
	}

	@Override
	public Object getItem(int position) {
		return metadataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	@SuppressLint("InlinedApi")
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			int layoutId;
			// The layout is chosen only when a new view is inflated; API 11 and later get the
			// activated variant, so a selected row can show its activated state.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				layoutId = android.R.layout.simple_list_item_activated_2;
			} else {
				layoutId = android.R.layout.simple_list_item_2;
			}
			view = inflater.inflate(layoutId, parent, false);
		}

		Metadata metadata = metadataList.get(position);
		TextView text1 = (TextView) view.findViewById(android.R.id.text1);
		text1.setText(getDisplayPath(metadata));

		TextView text2 = (TextView) view.findViewById(android.R.id.text2);
		if (metadata instanceof FolderMetadata) {
			// File rows clear the second line, so a recycled folder row does not keep its folder
			// label.
			text2.setText(R.string.status_folder);
			// Greyed text marks the row visually; isEnabled is what actually blocks clicks.
			text1.setEnabled(false);
			text2.setEnabled(false);
		} else {
			// Every branch sets the text and the enabled state, so a recycled row never shows
			// stale values.
			text2.setText("");
			text1.setEnabled(true);
			text2.setEnabled(true);
		}

		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		Metadata metadata = metadataList.get(position);
		// Enabled only for FileMetadata, so folder rows and any other metadata subtype cannot be
		// selected.
		return metadata instanceof FileMetadata;
	}
}
