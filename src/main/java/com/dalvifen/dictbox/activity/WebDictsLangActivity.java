/*
 * Shows a list of languages fetched as JSON from the server and opens the dictionary list for
 * whichever language is tapped. onCreate builds the request URL and starts LangsLoadTask on a
 * thread pool. The task fetches the text in the background, then parses it on the UI thread into
 * WordEntry2 rows and hands them to showLanguages. Each row carries the language id in headword,
 * and the click listener forwards it to WebDictsOfLangActivity as the mLangCode extra.
 */
package com.dalvifen.dictbox.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.WordEntry2;
import com.dalvifen.dictbox.adapter.RowArrayAdapter;
import com.dalvifen.idictboxfa.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebDictsLangActivity extends BaseAdActivity {

	RowArrayAdapter adapter;
	ListView listView;
	String langsUrl;

	private class LangsLoadTask extends
	AsyncTask<Void, Void, String> {
		ProgressDialog dialog;
		@Override
		protected String doInBackground(Void... params) {
			try {
				// Any fetch failure becomes null, so the parse in onPostExecute takes its error
				// branch and shows an empty list plus the connection message.
				return AppSettings.fetchText(langsUrl);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				// The window is already gone once the activity has been destroyed.
				e.printStackTrace();
			}
			try {
				JSONArray array = new JSONArray(result);


				// Every element must be an object with id, english-name and native-name. One bad
				// element makes getString or the cast throw, and then the whole list is replaced
				// by an empty one.
				WordEntry2[] items = new WordEntry2[array.length()];

				for (int i = 0; i < array.length(); i++) {
					JSONObject json = (JSONObject) array.get(i);
					WordEntry2 item = new WordEntry2();

					String id = json.getString("id");
					String english_name = json.getString("english-name");
					String native_name = json.getString("native-name");

					// WordEntry2 fields are reused as plain slots: headword holds the id the click
					// handler needs, and definition and phonetic hold the two display names.
					item.headword = id;
					item.definition = english_name;
					item.phonetic = native_name;

					items[i] = item;
				}
				showLanguages(items);
			} catch (Exception e) {
				e.printStackTrace();
				// The list is cleared even on failure. The dialog is skipped while the activity is
				// finishing, because a dialog cannot be attached to a window that is going away.
				showLanguages(new WordEntry2[] {});
				if (!isFinishing()) {
					AppSettings.showMessageDialog(WebDictsLangActivity.this, null, "Can't connect to server. Please check your network connection");
				}

			}
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(WebDictsLangActivity.this, "Loading..", "Please wait...");
			// Cancelling only closes the dialog; no cancel listener is set, so the fetch still
			// runs and onPostExecute still fills the list.
			dialog.setCancelable(true);
			super.onPreExecute();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_dicts);

		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		listView = (ListView) findViewById(R.id.listViewDicts);
		DictBoxApp.logAnalyticsEvent("web_dicts_langs_have_dicts", 1.0);
		langsUrl = AppSettings.buildUrl("/dictboxapp/langs_have_dicts.json?");
		Void[] params = {};
		AppSettings.executeOnThreadPool(new LangsLoadTask(), params);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				// The id stored in headword at parse time becomes the language code for the next
				// screen.
				WordEntry2 entry = (WordEntry2)arg0.getItemAtPosition(arg2);
				Log.v("", "itm: " + entry.headword);
				Intent intent = new Intent(WebDictsLangActivity.this, WebDictsOfLangActivity.class);
				Bundle b = new Bundle();

				b.putString("mLangCode", entry.headword);
				intent.putExtras(b);
				startActivity(intent);

			}
		});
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

	public void showLanguages(WordEntry2 items[]) {


		// A new adapter is built on each call, so the rows from any earlier call are replaced
		// rather than appended to.
		adapter = new RowArrayAdapter(this, R.layout.listview_item_simplerow, items);

		listView.setAdapter(adapter);
	}
}
