/*
 * Lists saved websites with name, URL, a favicon fetched from the site's host, and an optional
 * delete button. Deleting goes through a confirmation dialog whose positive button reports the
 * site's name and URL to an OnDeleteListener. The adapter never removes the entry itself, so the
 * listener has to update the data. showDelete is read each time a row is bound, so a change takes
 * effect only when rows are redrawn.
 */
package com.dalvifen.dictbox.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvifen.idictboxfa.R;
import com.dalvifen.dictbox.model.SiteItem;

import java.net.MalformedURLException;
import java.net.URL;

public class WebsiteAdapter extends BaseAdapter {

	public boolean showDelete;
	Context context;
	private LayoutInflater inflater;
	private SiteItem[] websites;

	public WebsiteAdapter(Context context, SiteItem[] websites) {
		this.context = context;
		this.websites = websites;
		this.inflater = LayoutInflater.from(context);
		imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.no_image)
				.showImageOnFail(R.drawable.ic_icon_error).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Builds protocol plus host plus "/favicon.ico", dropping the path, query and port; a
	 * malformed URL gives an empty string after the stack trace is printed.
	 */
	private String faviconUrl(String url) {
		String favicon = "";
		try {
			URL urlEntry = new URL(url);
			favicon = urlEntry.getProtocol() + "://"
					+ urlEntry.getHost() + "/favicon.ico";
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		return favicon;
	}

	private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;

	/**
	 * Read when the dialog is confirmed rather than when the row is bound, so setListener may be
	 * called after rows are drawn.
	 */
	OnDeleteListener listener;

	static class WebsiteHolder {
		TextView nameText;
		TextView urlText;
		ImageView faviconView;
		ImageButton deleteButton;
	}

	public void setListener(OnDeleteListener listener) {
		this.listener = listener;
	}

	public interface OnDeleteListener {
		void onDelete(String name, String url);
	}

	/**
	 * Captures the row's name and URL at bind time, so a click reports the site that row showed
	 * then.
	 */
	class DeleteClickListener implements View.OnClickListener {
		public DeleteClickListener(WebsiteAdapter adapter, String name,
				String url) {
			this.adapter = adapter;
			this.name = name;
			this.url = url;
		}

		final WebsiteAdapter adapter;
		final String name;
		final String url;

		@Override
		public void onClick(View view) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					adapter.context);
			// One listener instance serves both buttons and acts only on the positive one.
			DeleteDialogListener listener = new DeleteDialogListener(this);
			builder.setMessage(
					"This action can't be undone. Are you sure to delete '"
							+ name + "'?")
					.setPositiveButton("Yes", listener)
					.setNegativeButton("No", listener).show();
		}

		private class DeleteDialogListener implements DialogInterface.OnClickListener {

			public DeleteDialogListener(DeleteClickListener clickListener) {
				this.clickListener = clickListener;
			}

			final DeleteClickListener clickListener;

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// "No" and any other button do nothing.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					DeleteClickListener clickListener = this.clickListener;
					final OnDeleteListener deleteListener = clickListener.adapter.listener;
					if (deleteListener != null) {
						deleteListener.onDelete(clickListener.name,
								clickListener.url);
					}
				}
			}
		}
	}

	@Override
	public int getCount() {
		return (websites != null ? websites.length : 0);
	}

	@Override
	public Object getItem(int position) {
		return (websites != null ? websites[position] : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WebsiteHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_item_website,
					parent, false);
			holder = new WebsiteHolder();
			holder.nameText = (TextView) convertView
					.findViewById(R.id.textView);
			holder.urlText = (TextView) convertView
					.findViewById(R.id.textViewSub);
			holder.faviconView = (ImageView) convertView
					.findViewById(R.id.imageViewWord);
			holder.deleteButton = (ImageButton) convertView
					.findViewById(R.id.buttonDelete);

			convertView.setTag(holder);
		} else {
			// Only listview_item_website rows are inflated here, so every recycled view holds a
			// WebsiteHolder.
			holder = (WebsiteHolder) convertView.getTag();
		}

		SiteItem item = websites[position];
		String name = item.name();
		String url = item.url();
		holder.nameText.setText(item.name());
		holder.urlText.setText(item.url());

		if (showDelete) {
			holder.deleteButton.setVisibility(View.VISIBLE);
		} else {
			holder.deleteButton.setVisibility(View.GONE);
		}

		final WebsiteHolder defaultHolder = holder;
		// The click listener is replaced on every bind, so a recycled button targets the current
		// row's site.
		holder.deleteButton
				.setOnClickListener(new DeleteClickListener(this, name, url));

		// load the site's favicon, falling back to a generic icon on failure
		String imageUrl = faviconUrl(item.url());
		// Only the failure callback does any work, swapping in a generic web-site icon.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(imageUrl,
				holder.faviconView, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							com.nostra13.universalimageloader.core.assist.FailReason failReason) {
						defaultHolder.faviconView
								.setImageResource(R.drawable.ic_action_web_site_light);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
		return convertView;
	}

}
