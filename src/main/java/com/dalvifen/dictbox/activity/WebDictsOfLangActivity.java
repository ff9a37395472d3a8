/*
 * Lists the online dictionaries for one language and lets the user switch each one on or off,
 * keeping the chosen ones in the app's settings JSON. onCreate reads the language code, starts
 * DictsLoadTask to fetch the dictionary list, and loads the saved entries into dictList.
 * DictListAdapter draws each fetched dictionary with a switch whose state comes from dictList,
 * matched by url through indexOfDict, and toggling a switch calls addOrUpdateDict. onStop then
 * writes back only the entries whose fromJson flag is set, so fromJson acts as the on/off state
 * for both fetched rows and saved entries.
 */
package com.dalvifen.dictbox.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.Constants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.SearchResult;
import com.dalvifen.idictboxfa.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebDictsOfLangActivity extends BaseAdActivity {

	String tag = "WebDictsOfLangActivity";
	DictListAdapter adapter;
	ListView listView;
	SearchResult dictArray[];
	String langCode;
	DictsLoadTask loadTask;

	/**
	 * A missing key or a non-array value under onlineDictDataKey yields an empty array, so the
	 * screen starts with nothing selected.
	 */
	private JSONArray getSavedDicts() {
		try {
			return DictBoxApp.getSettingsJson().getJSONArray(
					Constants.onlineDictDataKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONArray();
	}

	/**
	 * Holds the saved entries plus any toggled during this visit. It is the only source getView
	 * consults for switch state.
	 */
	List<SearchResult> dictList;

	/**
	 * Returns the position in dictList of the dictionary whose url matches after both sides pass
	 * through StringEscapeUtils.escapeEcmaScript, or -1.
	 */
	private int indexOfDict(String url) {
		for (int i = 0; i < dictList.size(); i++) {
			SearchResult r = dictList.get(i);
			if (StringEscapeUtils.escapeEcmaScript(r.url).equals(StringEscapeUtils.escapeEcmaScript(url))) {
				return i;
			}
		}
		return -1;
	}

	public void saveDicts() {
		JSONArray ja = new JSONArray();
		// Switched-off entries are dropped here, so turning a dictionary off removes it from the
		// stored array. Each kept entry is written as its json object unchanged.
		for (int i = 0; i < dictList.size(); i++) {
			SearchResult r = dictList.get(i);
			if (!r.fromJson)
				continue;
			ja.put(r.json);
		}
		try {
			DictBoxApp.getSettingsJson().put(Constants.onlineDictDataKey, ja);
		} catch (Exception e) {
			e.printStackTrace();
		}
		DictBoxApp.getInstance().flagA = true;
	}

	/**
	 * An existing entry takes the new on/off state. New entries go to the front, so newest saved
	 * first.
	 */
	public void addOrUpdateDict(SearchResult sr) {
		int index = indexOfDict(sr.url);
		if (index >= 0) {
			// Only the flag is copied; the existing entry keeps its own json and title. Example:
			// with dictList [A, B], enabling a new C gives [C, A, B], while toggling B leaves the
			// order as it is.
			SearchResult r = dictList.get(index);
			r.fromJson = sr.fromJson;
		} else {
			dictList.add(0, sr);
		}
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getExtras() != null) {
			langCode = getIntent().getExtras().getString("mLangCode");
		}
		DictBoxApp.logAnalyticsEvent(
				"web_dicts_dicts_of_lang_activity_create", 1.0);
		this.setContentView(R.layout.fragment_dicts_of_lang);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		listView = (ListView) this.findViewById(R.id.listViewDicts);
		// Without a language code nothing is fetched and the list stays empty. The task's
		// onPostExecute runs on the main thread after onCreate returns, so dictList below is
		// filled before any row is drawn.
		if (langCode != null) {
			String[] params = { langCode };
			loadTask = new DictsLoadTask();
			AppSettings.executeOnThreadPool(loadTask, params);
		}

		dictList = new ArrayList<SearchResult>();
		JSONArray ja = this.getSavedDicts();
		for (int i = 0; i < ja.length(); i++) {
			// Each stored element is assumed to be a JSON object; opt returns null for anything
			// else, and the cast fails if the value is not a JSONObject.
			JSONObject json = (JSONObject) ja.opt(i);
			SearchResult sr = new SearchResult(json);
			dictList.add(sr);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			this.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saving runs on every stop, so toggles are written out even if the activity is later
		// killed without onDestroy.
		this.saveDicts();
	}

	@Override
	protected void onDestroy() {
		// An open progress dialog is dismissed here so it does not outlive the activity window;
		// the task's own dismiss is guarded by isShowing for the same reason.
		if (loadTask != null && loadTask.dialog != null && loadTask.dialog.isShowing()) {
			loadTask.dialog.dismiss();
		}
		super.onDestroy();
	}

	public void showOnlineDicts(SearchResult[] dictArray, boolean showSelected) {
		// The array is kept so the adapter and the activity refer to the same SearchResult objects
		// whose flags the switches change.
		this.dictArray = dictArray;
		adapter = new DictListAdapter(this,
				R.layout.listview_item_online_dicts, dictArray);
		listView.setAdapter(adapter);

	}

	private class DictListAdapter extends ArrayAdapter<SearchResult> {
		Context context;
		SearchResult items[] = null;
		int layoutRes;

		public DictListAdapter(Context context, int layoutResourceId,
				SearchResult[] items) {
			super(context, layoutResourceId, items);
			this.items = items;

			this.layoutRes = layoutResourceId;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				convertView = inflater.inflate(layoutRes, parent, false);
			}

			final SearchResult item = items[position];
			String title = item.title;

			TextView textView = (TextView) convertView
					.findViewById(R.id.textView);
			textView.setText(title);
			textView.setTag(item);

			SwitchCompat switchButton = (SwitchCompat) convertView
					.findViewById(R.id.switchButton);
			// The old listener is removed before setChecked. Otherwise a recycled row would fire
			// the previous item's listener and overwrite that dictionary's saved state.
			switchButton.setOnCheckedChangeListener(null);
			// The fetched item's flag is overwritten from dictList, so a dictionary absent from
			// the saved list always shows as off.
			int index = indexOfDict(item.url);
			if (index >= 0) {
				SearchResult r = dictList.get(index);
				if (r.fromJson) {
					switchButton.setChecked(true);
					item.fromJson = true;
				} else {
					switchButton.setChecked(false);
					item.fromJson = false;
				}

			} else {
				switchButton.setChecked(false);
				item.fromJson = false;
			}

			switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					item.fromJson = isChecked;
					// For a dictionary not yet saved, this same item object is inserted into
					// dictList, so later toggles change the entry that saveDicts writes.
					addOrUpdateDict(item);
					}
			});
			return convertView;
		}
	}

	private class DictsLoadTask extends AsyncTask<String, Void, String> {

		ProgressDialog dialog;
		@Override
		protected String doInBackground(String... params) {
			// params[0] is the language code passed from onCreate, turned into the dictionaries
			// URL by DictBoxApp.
			String url = DictBoxApp.getOnlineDictsUrl(params[0]);
			try {
				String s = AppSettings.fetchText(url);
				return s;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}


		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			try {
				JSONArray jsonArray = new JSONArray(result);
				SearchResult[] dictArray = new SearchResult[jsonArray.length()];

				for (int i = 0; i < jsonArray.length(); i++) {
					SearchResult sr = new SearchResult();
					JSONObject json = jsonArray.getJSONObject(i);

					sr.title = json.getString("title");
					sr.url = json.getString("url");
					// The whole server object is kept because saveDicts stores sr.json, not just
					// title and url.
					sr.json = json;
					dictArray[i] = sr;
				}
				showOnlineDicts(dictArray, true);
			} catch (Exception e) {
				e.printStackTrace();
				// On any fetch or parse error the list is cleared and, unless the activity is
				// finishing, the connection message is shown.
				showOnlineDicts(new SearchResult[] {}, false);
				if (!isFinishing()) {
					AppSettings.showMessageDialog(
							WebDictsOfLangActivity.this, null,
							"Can't connect to server. Please check your network connection");
				}
			}
		}
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(WebDictsOfLangActivity.this,
					"Loading..", "Please wait...");
			dialog.setCancelable(true);
			super.onPreExecute();
		}
	};


}
