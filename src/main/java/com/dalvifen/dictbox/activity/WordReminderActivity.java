/*
 * Runs the word reminder screen, where the user sets whether notifications are on, how many words
 * a day, a start/end time window, and which word list supplies the words. Settings live in the
 * app's settings JSON and, for the time window, behind AppSettings getters and setters; changes
 * that affect scheduling then call BackupManager.resetAlarms. onCreate builds wordLists from
 * Bookmarks, History, the lists stored under "wordlist-info", and the bundled pre_lists, in that
 * order. It ends by applying the stored window without resetting alarms.
 */
package com.dalvifen.dictbox.activity;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SwitchCompat;

import com.borax12.materialdaterangepicker.time.RadialPickerLayout;
import com.borax12.materialdaterangepicker.time.TimePickerDialog;
import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.Constants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.adapter.WordListNotificationAdapter;
import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.dictbox.reminder.BackupManager;
import com.dalvifen.idictboxfa.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordReminderActivity extends BaseAdActivity implements
		AdapterView.OnItemClickListener, WordListNotificationAdapter.WordClickListener, TimePickerDialog.OnTimeSetListener {

	ListView listView;
	TextView timeText;
	TextView countText;
	AppCompatImageButton plusButton;
	AppCompatImageButton minusButton;
	int wordsPerDay = 1;


	/**
	 * Sets the alarms afresh while reminders are on.
	 */
	private void stopReminderWork() {
		if (BackupManager.getInstance().isNotificationEnabled()) {
			BackupManager.getInstance().resetAlarms(true);
		}
	}

	/**
	 * The picker opens with the window currently stored through AppSettings.
	 */
	private void showTimePicker() {
		// The four stored values are the same ones applyTime writes: start hour, start minute, end
		// hour, end minute, in that order.
		TimePickerDialog timePickerDialog =
				TimePickerDialog.newInstance(
						WordReminderActivity.this,
						AppSettings.getMaxHistory(),
						AppSettings.getBatchCount(),
						false,
						AppSettings.getPageSize(),
						AppSettings.getStartIndex()
				);
		timePickerDialog.setTabIndicators("START", "END");
		timePickerDialog.setStyle(0, R.style.DBAppCompatTimePickerDialogTheme);
		FragmentManager supportFragmentManager = getFragmentManager();
		timePickerDialog.show(supportFragmentManager, "TimePickerDialog");
	}

	private void applyTime(int minHour, int minMin, int maxHour, int maxMin,
						   boolean apply) {
		// Each part is zero-padded to two digits. Example: 9, 5, 17, 30 gives "Start - 09h05 ||
		// End - 17h30".
		String minHourS = (minHour < 10) ? "0" + minHour : "" + minHour;
		String minMinS = (minMin < 10) ? "0" + minMin : "" + minMin;
		String maxHourS = (maxHour < 10) ? "0" + maxHour : "" + maxHour;
		String maxMinS = (maxMin < 10) ? "0" + maxMin : "" + maxMin;


		String infoText = "Start - " + minHourS + "h" + minMinS + " || End - " + maxHourS + "h" + maxMinS;

		// Two checks must pass before anything is stored: the end must not be before the start,
		// and the window must be at least 30 minutes long.
		boolean endAfterStart = isEndAfterStart(minHour, minMin, maxHour, maxMin);
		if (!endAfterStart) {
			Toast.makeText(WordReminderActivity.this, "Your time selected is not valid. End Time must greater than Start Time", Toast.LENGTH_LONG).show();
		} else {
			// Minutes may go negative and be offset by the hours. Example: 9:50 to 10:10 gives
			// 1*60 + (-40) = 20, which is rejected.
			int totalMins = (maxHour - minHour)*60 + (maxMin - minMin);
			boolean missOneWorkTime = totalMins < 30;
			if (missOneWorkTime) {
				Toast.makeText(WordReminderActivity.this, "End Time must greater than Start Time at least 30 minutes", Toast.LENGTH_LONG).show();
			} else {

				timeText.setText(infoText);

				// The window is stored through these four setters and read back by showTimePicker
				// and onCreate through the matching getters.
				AppSettings.setMaxHistory(minHour);
				AppSettings.setBatchCount(minMin);
				AppSettings.setPageSize(maxHour);
				AppSettings.setStartIndex(maxMin);

				try {
					DictBoxApp.saveSettings();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// onCreate passes false, so it only shows and re-stores the saved window; a picker
				// choice passes true and reschedules the alarms.
				if (apply) {
					BackupManager.getInstance().resetAlarms(true);
				}
			}
		}
	}

	private String formatWordListTitle(String name, int wordCount) {
		// Appends the word count in parentheses followed by a fixed label. %d is formatted with
		// the default locale, so the digits follow the device locale.
		return String.format("%s (%d لغت)", name, wordCount);
	}

	public JSONArray getWordListInfo() {
		try {
			// A missing or malformed "wordlist-info" entry yields an empty array, so only the
			// fixed and bundled lists appear.
			return DictBoxApp.getSettingsJson().getJSONArray("wordlist-info");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONArray();
	}

	public List<ListInfo> loadWordLists() {
		List<ListInfo> ltInfo = new ArrayList<ListInfo>();
		JSONArray arr = this.getWordListInfo();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject json = (JSONObject) arr.opt(i);
			ListInfo info = new ListInfo(json);
			// Every stored list gets kind 7, like the other rows, and its title is rewritten to
			// include the current word count of the file it names.
			info.kind = 7;
			WordList mList = WordListManager.getInstance()
					.getOrCreateList(info.fileName);
			int wordCount = mList.getWordCount();
			info.title = formatWordListTitle(info.title, wordCount);

			ltInfo.add(info);
		}
		return ltInfo;
	}

	public boolean isNotificationEnabled() {
		try {
			// A missing key counts as off.
			return DictBoxApp.getSettingsJson().getBoolean("NOTIFICATION_ENABLED");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	public void saveWordsPerDay(int c) {
		try {
			// Only puts the value in the settings JSON; unlike setNotificationEnabled, it does not
			// call saveSettings.
			DictBoxApp.getSettingsJson().put("NUMBERNOTIFYWORDPERDAY", c);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void setNotificationEnabled(boolean enabled) {
		try {
			// The flag is saved before updateReminderState, so the alarm reset that follows runs
			// with the new state already stored.
			DictBoxApp.getSettingsJson().put("NOTIFICATION_ENABLED", enabled);
			DictBoxApp.saveSettings();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		updateReminderState(enabled);
	}

	@Override
	public void onTimeSet(RadialPickerLayout view, int minHour, int minMin,
						  int maxHour, int maxMin) {

		applyTime(minHour, minMin, maxHour, maxMin, true);
	}

	public void openWordList(ListInfo listInfo) {
		Intent intent = new Intent(this, FlashCardWordListActivity.class);
		Bundle b = new Bundle();
		// The list type forwarded here is the kind set when wordLists was built.
		b.putInt("SCROLLTOPOSITION", -1);
		b.putString("wordlist", listInfo.fileName);
		b.putInt("wordlist_type", listInfo.kind);
		intent.putExtras(b);
		this.startActivity(intent);
	}

	@Override
	public void onWordSelected(int pos) {
		// pos indexes wordLists, the same list handed to the adapter, so both orders match.
		openWordList(wordLists.get(pos));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_word_reminder);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		SwitchCompat switchButton = (SwitchCompat) findViewById(R.id.switchButton);
		// The switch is set before its listener is attached, so restoring the stored state does
		// not call setNotificationEnabled.
		switchButton.setChecked(isNotificationEnabled());
		switchButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						setNotificationEnabled(isChecked);
					}
				});

		countText = (TextView)findViewById(R.id.tv_NotifyWordValue);
		plusButton = (AppCompatImageButton) findViewById(R.id.btnPlus);
		minusButton = (AppCompatImageButton) findViewById(R.id.btnMinus);
		wordsPerDay = getWordsPerDay();
		countText.setText(wordsPerDay+"");
		minusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The counter stays between 1 and Constants.maxFontSize; each step is stored at
				// once and shown in countText.
				if(wordsPerDay>1){
					wordsPerDay-=1;
					saveWordsPerDay(wordsPerDay);
					countText.setText(wordsPerDay+"");
				}
			}
		});

		plusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(wordsPerDay<Constants.maxFontSize){
					wordsPerDay+=1;
					saveWordsPerDay(wordsPerDay);
					countText.setText(wordsPerDay+"");
				}
			}
		});

		AppCompatButton actionButton = (AppCompatButton) findViewById(R.id.btnChangeTime);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker();
			}
		});
		timeText = (TextView) findViewById(R.id.tvStartEndTime);


		listView = (ListView) this.findViewById(R.id.listWords);
		listView.setOnItemClickListener(this);

		// The order here (Bookmarks, History, stored lists, then bundled lists) is the row order
		// used by both click handlers.
		wordLists = new ArrayList<ListInfo>();
		WordList mBookmarksList = WordListManager.getInstance().getOrCreateList("Bookmarks");
		int wordCount = mBookmarksList.getWordCount();
		wordLists.add(new ListInfo(formatWordListTitle(
				this.getString(R.string.wordlist_bookmark), wordCount),
				"Bookmarks", 7));
		WordList historyList = WordListManager.getInstance().getOrCreateList("History");
		wordCount = historyList.getWordCount();
		wordLists.add(new ListInfo(formatWordListTitle(
				this.getString(R.string.wordlist_history), wordCount),
				"History", 7));

		wordLists.addAll(loadWordLists());
		for (String n : WordListManager.getInstance().getPreListNames()) {
			// Bundled names have their JSON extension stripped and are loaded from the pre_lists/
			// folder, matching the path form used elsewhere for bundled lists.
			String fileName = WordListManager.getInstance().stripJsonExtension(n);

			WordList wl = WordListManager.getInstance().getOrCreateList(
					"pre_lists/" + fileName);
			wordCount = wl.getWordCount();
			wordLists.add(new ListInfo(wl.name, "pre_lists/" + fileName, 7, wordCount));
		}

		WordListNotificationAdapter adapter = new WordListNotificationAdapter(
				wordLists);
		listView.setAdapter(adapter);

		adapter.setListener(this);

		// Runs last because applyTime writes to timeText, which must already be found. Stored
		// values that fail the checks show a toast here.
		applyTime(AppSettings.getMaxHistory(),
				AppSettings.getBatchCount(),
				AppSettings.getPageSize(),
				AppSettings.getStartIndex(), false);
	}

	protected List<ListInfo> wordLists;

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		WordListNotificationAdapter mAdapter = (WordListNotificationAdapter) listView
				.getAdapter();
		// The chosen list's file name is saved as the reminder source, and alarms are reset right
		// away even if notifications are off.
		ListInfo itemAtPosition = wordLists.get(position);
		DictBoxApp.logSelectContent("reminderlist", itemAtPosition.fileName, "");
		try {
			DictBoxApp.getSettingsJson().put(Constants.wordListNotificationKey,
					itemAtPosition.fileName);
			DictBoxApp.saveSettings();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		BackupManager.getInstance().resetAlarms(true);
		if (mAdapter != null) {
			// The adapter reloads the selected name before redrawing so the new choice is marked.
			mAdapter.reloadListName();
			mAdapter.notifyDataSetChanged();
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

	public void updateReminderState(boolean enabled) {
		// Turning reminders off resets with false; turning them on goes through stopReminderWork,
		// which resets with true only while BackupManager reports notifications enabled.
		if (!enabled) {
			BackupManager.getInstance().resetAlarms(false);
		} else {
			this.stopReminderWork();
		}
	}

	public int getWordsPerDay() {
		try {
			return DictBoxApp.getSettingsJson().getInt("NUMBERNOTIFYWORDPERDAY");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A missing or non-integer value gives 3, which becomes the starting counter value.
		return 3;
	}

	boolean isEndAfterStart(int sh, int sm, int eh, int em) {
		// Equal times count as valid here. Example: 10:15 to 10:15 passes this check, but
		// applyTime then rejects it by the 30-minute rule.
		if (eh > sh)
			return true;
		if (eh < sh)
			return false;
		return em >= sm;
	}
}
