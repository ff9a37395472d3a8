/*
 * Shows a grid of image URLs through the Universal Image Loader singleton, with a progress bar in
 * each cell that follows its download. Display options are built once per adapter: a placeholder
 * while loading, an error icon on failure, memory and disk caching, EXIF orientation and RGB_565
 * bitmaps. The loader singleton has to be initialised before getView runs.
 */
package com.dalvifen.dictbox.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalvifen.idictboxfa.R;

import java.util.List;

public class ImageGridAdapter extends BaseAdapter {
 
    private Context  context;
    private List<String> imageUrls;
    private com.nostra13.universalimageloader.core.DisplayImageOptions options;
    
    private LayoutInflater inflater;
 
    public ImageGridAdapter(Context c, List<String> elems) {
 
       context = c;
       imageUrls = elems;
       
       	inflater = LayoutInflater.from(c);
		// RGB_565 stores two bytes per pixel instead of four, halving bitmap memory but dropping
		// alpha.
		options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.no_image)
				.showImageOnFail(R.drawable.ic_icon_error).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
       
    }
 
	@Override
	public int getCount() {
		return (imageUrls != null ? imageUrls.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		// A null list gives null instead of throwing.
		return (imageUrls != null ? imageUrls.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_grid_image,
					parent, false);
			holder = new ImageHolder();
			holder.image = (ImageView) convertView
					.findViewById(R.id.image);
			holder.progress = (ProgressBar) convertView
					.findViewById(R.id.progress);
			
			convertView.setTag(holder);
		} else {
			// Only item_grid_image rows are created here, so every recycled view carries an
			// ImageHolder tag.
			holder = (ImageHolder) convertView.getTag();
		}

		// A final copy lets the anonymous callbacks reach this cell's progress bar.
		final ImageHolder imageHolder = holder;
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(imageUrls.get(position),
				holder.image, options, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						// The bar is reset to zero and shown when loading starts, then hidden on
						// completion or failure.
						imageHolder.progress.setProgress(0);
						imageHolder.progress.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						imageHolder.progress.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							com.nostra13.universalimageloader.core.assist.FailReason failReason) {
						imageHolder.progress.setVisibility(View.GONE);
					}
				}, new com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener() {
					@Override
					public void onProgressUpdate(String imageUri, View view, int current,
							int total) {
						// Converts bytes received into a percentage, e.g. 512 of 2048 gives 25;
						// float division means a total of 0 does not throw.
						imageHolder.progress.setProgress(Math
								.round(100.0f * current / total));
					}
				});

		return (convertView);
	}
 
   static class ImageHolder {
	   ProgressBar progress;
	   ImageView image;
}
}
