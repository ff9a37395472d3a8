/*
 * Runs the settings screen for a word overlay. A SettingsAdapter list supplies a toggle that
 * stores the enabled flag in the settings JSON and starts or stops OverlayService. Another row
 * opens ListFlashCardActivity to pick the word list the overlay shows. The pick comes back through
 * onActivityResult under request code 1 and is stored as a file name and a title. On create, the
 * service is started again if the stored flag is true.
 */
package com.dalvifen.dictbox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.Constants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.adapter.SettingsAdapter;
import com.dalvifen.dictbox.model.ActionItem;
import com.dalvifen.dictbox.service.OverlayService;
import com.dalvifen.idictboxfa.R;

import org.json.JSONException;

public class WordOverlaySettingActivity extends BaseAdActivity implements
		AdapterView.OnItemClickListener, SettingsAdapter.ToggleListener {


	ListView listView;
	SettingsAdapter wordListAdapter;

	public static String getSelectedWordList() {
		// Falls back to the bundled list path when no overlay list has been chosen yet.
		return DictBoxApp.getSettingsJson().optString(
				Constants.defaultWordlistOverlayFilenameKey,
				"pre_lists/list_1228_ielts");
	}

	public static String getSelectedWordListTitle() {
		// When no title is stored, the localized name of the bundled default list is used, so it
		// matches the file-name default above.
		String ielts = DictBoxApp.getInstance().getString(R.string.wordlist_pre_ielts);
		return DictBoxApp.getSettingsJson().optString(
				Constants.defaultWordlistOverlayTitleKey, ielts);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null)
			return;

		// Request code 1 is the one onItemClick uses to open the list picker; results without
		// word_fileNameSave change nothing.
		if (requestCode == 1) {
			Bundle extras = data.getExtras();
			if (!extras.containsKey("word_fileNameSave"))
				return;
			String fileName = data.getExtras().getString("word_fileNameSave");
			// A missing title is stored as an empty string, while the file name is always present
			// at this point.
			String title = data.getExtras().getString("word_title", "");

			try {
				// Title and file name are written together and saved once, so getSelectedWordList
				// and getSelectedWordListTitle stay in step.
				DictBoxApp.getSettingsJson().put(
						Constants.defaultWordlistOverlayTitleKey, title);
				DictBoxApp.getSettingsJson().put(
						Constants.defaultWordlistOverlayFilenameKey, fileName);
				DictBoxApp.getInstance().saveSettings();

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The adapter is told the new title for its item 2 so the visible row shows the new
			// choice.
			if (wordListAdapter != null)
				wordListAdapter.updateItemValue(2, title);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_overlay_setting);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// When the key is absent nothing happens, so the service is neither started nor stopped on
		// first launch.
		if (DictBoxApp.getSettingsJson().has(
				Constants.wordOverlayEnabledKey)) {

			boolean overlayEnabled = DictBoxApp.getSettingsJson().optBoolean(
					Constants.wordOverlayEnabledKey, false);
			if (overlayEnabled) {
				this.startOverlay();
			}

		}

		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		listView = (ListView) this.findViewById(R.id.listWords);

		this.setupWordListView();
	}

	void stopOverlay() {
		stopService(new Intent(getApplicationContext(), OverlayService.class));
	}



	public void setupWordListView() {

		wordListAdapter = new SettingsAdapter(this);
		wordListAdapter.setToggleListener(this);

		listView.setAdapter(wordListAdapter);
		listView.setOnItemClickListener(this);

	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		ActionItem item = (ActionItem) wordListAdapter.getItem(position);
		// Only type 2 rows react to taps; the picker is opened in selection mode and answers
		// through onActivityResult.
		if (item.type == 2) {
			Intent intent = new Intent(this, ListFlashCardActivity.class);
			Bundle b = new Bundle();

			b.putBoolean("select_a_word_list", true);
			intent.putExtras(b);


			startActivityForResult(intent, 1);
		}
	}

	void startOverlay() {
		//Start the overlay service!
		startService(new Intent(getApplicationContext(), OverlayService.class));
	}



	@Override
	public void onToggle(boolean enabled) {
		try {
			// The flag is stored and saved before the service changes, so onCreate sees the same
			// state on the next visit.
			DictBoxApp.getSettingsJson().put(
					Constants.wordOverlayEnabledKey, enabled);
			DictBoxApp.getInstance().saveSettings();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The two checks act as an if/else: exactly one of start or stop runs for each toggle.
		if (enabled) {
			startOverlay();
		}
		if (!enabled) {
			stopOverlay();

		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		switch (itemId) {
			case android.R.id.home:
				this.onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
