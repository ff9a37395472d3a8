/*
 * Shows a grid of web images for the word passed in the launching intent's "word" extra, and
 * returns a chosen image to the caller as a downloaded local file. onCreate reads the word and
 * attaches an empty grid adapter. It then starts an ImageSearchLoader with this activity as its
 * listener; the loader's callbacks hide the spinner and swap in an adapter over the result URLs.
 * Tapping a cell runs DownloadImageTask on the shared thread pool, which saves the image and a
 * thumbnail, sets RESULT_OK with the local path and the word, and finishes.
 */
package com.dalvifen.dictbox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.CallbackTask;
import com.dalvifen.dictbox.Constants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryPlugin;
import com.dalvifen.dictbox.ImageSearchDictionary;
import com.dalvifen.dictbox.adapter.ImageGridAdapter;
import com.dalvifen.dictbox.model.ImageSearchLoader;
import com.dalvifen.idictboxfa.R;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class OnlineImagesActivity extends BaseAdActivity implements ImageSearchLoader.WebImageSearchListener {
	
	GridView gridView;
	ProgressBar progressView;
	String word = "";

	/**
	 * Shows the spinner before the search starts; onImagesLoaded or onImageLoadFailed hide it
	 * again. Results are capped at 30 URLs.
	 */
	private void loadImages(String word) {
	    
		if (progressView != null) {
			progressView.setVisibility(View.VISIBLE);
		}

		ImageSearchLoader loader = new ImageSearchLoader(DictBoxApp.getInstance().getApplicationContext());
		loader.setCallback(this);
		loader.setMaxCount(30);
		loader.search(word);
	}

	@Override
	public void searchWords(String word, List<String> formalUrls, DictionaryPlugin.ResultListener listener) {
		if (progressView != null) {
			progressView.setVisibility(View.GONE);
		}
		// The spinner is hidden even when the activity is closing, but a new adapter is attached
		// only while it is still alive.
		if (isFinishing()) {
			return;
		}
		gridView.setAdapter(new ImageGridAdapter(OnlineImagesActivity.this, formalUrls));
	}

	@Override
	public void setPicture(String word, String link, DictionaryPlugin.ResultListener listener) {
		if (progressView != null) {
			progressView.setVisibility(View.GONE);
		}
	}

	@Override
	public void reset2() {
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_online_image);

		if (getIntent().getExtras() != null) {
			try {
				word = getIntent().getExtras().getString("word", "");
			} catch (Exception e) {
			}
		}

		progressView = (ProgressBar) findViewById(R.id.progressView);
		progressView.setVisibility(View.GONE);

		// With no word there is nothing to search, so the grid is never looked up or wired and no
		// request is made.
		if (word == null || word.length() <= 0) {
			return;
		}

		setTitle(word);

		gridView = (GridView) findViewById(R.id.gridview);
		// An empty adapter makes the grid valid before the asynchronous results replace it.
		gridView.setAdapter(new ImageGridAdapter(this, new ArrayList<String>()));

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The URL is read from whichever adapter is current, so clicks after results
				// arrive pick from the result list.
				AppSettings.executeOnThreadPool(new DownloadImageTask(), new String[] { word, (String) gridView.getAdapter().getItem(position) });
			}
		});

		loadImages(word);

		// The search still starts when offline; the toast only tells the user why no images will
		// appear.
		if (!AppSettings.isNetworkAvailable()) {
			Toast.makeText(OnlineImagesActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public class DownloadImageTask extends CallbackTask<String, Void, String> {

		public String imageWord, imageUrl;
		public String localPath;

		@Override
		protected String doInBackground(String... params) {
			// Expects exactly two parameters, word then image URL, in the order the grid's click
			// listener passes them.
			imageWord = params[0];
			imageUrl = params[1];
			try {
				String imagePath = ImageSearchDictionary.getOriginPath(imageWord);
				File folder = new File(FilenameUtils.getFullPathNoEndSeparator(imagePath));
				folder.mkdir();

				// Connect and read timeouts are both 10 seconds. Any exception in the folder,
				// download or thumbnail steps makes the task return null.
				FileUtils.copyURLToFile(new URL(imageUrl), new File(imagePath), 10 * 1000, 10 * 1000);
				ImageSearchDictionary.createThumbnail(imageWord);
				return imagePath;
			} catch (Exception e) {
				e.printStackTrace();
				FileUtils.deleteQuietly(new File(ImageSearchDictionary.getOriginPath(imageWord)));
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			localPath = result;
			// A null result leaves the activity open so the user can pick another image.
			if (result != null && !isFinishing()) {
				Intent data = new Intent();
				data.putExtra(Constants.imageUrlPathKey, localPath);
				data.putExtra("word", imageWord);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}
}
