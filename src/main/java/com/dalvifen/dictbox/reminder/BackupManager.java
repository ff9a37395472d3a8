/*
 * Schedules per-word reminder alarms and decides when an automatic cloud backup is due.
 * scheduleAllWords takes the configured word list, drops words found in the remembered list,
 * shuffles the rest and hands each day's slots to scheduleAlarm, which turns a slot into a wake-up
 * time and a broadcast to DictBoxNotificationReceiver. resetAlarms and scheduleAlarmsAsync run
 * that work on an AsyncTask, and resetAlarms first cancels every alarm id in a fixed range so a
 * reschedule starts from a clean set. Settings are read from and written to the shared DictBoxApp
 * settings JSON, which backup also updates with the last backup time.
 */
package com.dalvifen.dictbox.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalvifen.dictbox.Constants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.FirebaseSyncManager;
import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.notification.DictBoxNotificationReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupManager {

	private static BackupManager instance;

	public static BackupManager getInstance() {
		if (instance == null) {
			instance = new BackupManager();
		}
		return instance;
	}

	public BackupManager() {
		super();

	}

	/**
	 * Schedules one reminder for word in slot number_per_day (0-based within the day) on day
	 * offset day, using word_of_the_day_index as both the notification id extra and the
	 * PendingIntent request code. Example with getMaxHistory 9, getBatchCount 0, getPageSize 21
	 * and getStartIndex 0 at 3 words a day: the window is 720 minutes, 240 per word, so slot 2
	 * gives 480 minutes, hour_dis 8, minute_diff 0, and the alarm lands at 17:00 plus day×24
	 * hours.
	 */
	private void scheduleAlarm(String word, int word_of_the_day_index,
			int number_per_day, int day) {

		PendingIntent mAlarmSender;
		Intent intent = new Intent(DictBoxApp.getInstance()
				.getApplicationContext(), DictBoxNotificationReceiver.class);
		intent.putExtra(DictBoxNotificationReceiver.EXTRA_NOTIFICATION_ID, word_of_the_day_index);
		intent.putExtra("word", word);
		// The request code keeps alarms apart, and FLAG_UPDATE_CURRENT replaces the extras of an
		// existing PendingIntent with the same code and receiver, so rescheduling an id carries
		// the new word rather than the old one.
		mAlarmSender = PendingIntent.getBroadcast(DictBoxApp.getInstance()
				.getApplicationContext(), word_of_the_day_index, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Date timeToRemind = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(timeToRemind);
		// The window starts at getMaxHistory hours and getBatchCount minutes and ends at
		// getPageSize hours and getStartIndex minutes.
		int hour = AppSettings.getMaxHistory();
		int minute = AppSettings.getBatchCount();
		// spread the day's words evenly over the configured time window (at least 30 minutes)
		float diffMin = (AppSettings.getPageSize() - hour) * 60
				+ (AppSettings.getStartIndex() - minute);
		if (diffMin < 30) {
			diffMin = 30;
		}
		float time_of_day = (float) diffMin * 1F / (float) getWordsPerDay();
		float word_time_of_day = 1F * number_per_day * time_of_day;
		int hour_dis = (int) (word_time_of_day / 60);
		int minute_diff = (int) (word_time_of_day - 1F * hour_dis * 60);
		// Calendar is lenient by default, so a minute sum above 59 rolls into the next hour;
		// seconds and milliseconds stay those of the current time.
		calendar.set(Calendar.HOUR_OF_DAY, hour + hour_dis);
		calendar.set(Calendar.MINUTE, minute + minute_diff);
		// Day 0 is today; each further day adds 24 hours to the same slot time.
		calendar.add(Calendar.HOUR_OF_DAY, day * 24);

		Log.d("text", "word_of_the_day_index:" + word_of_the_day_index + "---"
				+ calendar.getTime());

		AlarmManager am = (AlarmManager) DictBoxApp.getInstance()
				.getSystemService(Context.ALARM_SERVICE);
		if (am != null && mAlarmSender != null) {
			try {
				// Slots already in the past, such as today's earlier ones, are skipped and get no
				// alarm.
				if (calendar.getTimeInMillis() > System.currentTimeMillis()) {

					am.set(AlarmManager.RTC_WAKEUP,
							calendar.getTimeInMillis(), mAlarmSender);
				}
			} catch (Exception ex) {
				// A scheduling failure is recorded to Crashlytics and that slot is left without an
				// alarm.
				FirebaseCrashlytics.getInstance().recordException(ex);
			}

		}

	}

	/**
	 * Fills Constants.minFontSize days of getWordsPerDay() slots from the words not yet
	 * remembered; does nothing when notifications are off or below API level 16.
	 */
	private void scheduleAllWords() {
		if (!isNotificationEnabled()) {
			return;
		}
		if (Build.VERSION.SDK_INT >= 16) {
			int word_per_day = getWordsPerDay();

			WordList wordList = WordListManager.getInstance().getOrCreateList(
					getWordSource());
			WordList knownWordList = WordListManager.getInstance().rememberedList;

			ArrayList<WordEntry> originWordList = (ArrayList<WordEntry>) wordList
					.getWords();
			// Words are compared with the remembered list by their text; the source list itself is
			// not modified, only this copy is shuffled.
			ArrayList<WordEntry> copyWordList = new ArrayList<WordEntry>();
			for (WordEntry word : originWordList) {
				if (!knownWordList.containsWord(word.getWord())) {
					copyWordList.add(word);
				}
			}
			try {
				// The random order means each reschedule picks different words for the days ahead.
				Collections.shuffle(copyWordList);
			} catch (Exception e) {

			}
			int words_list_len = copyWordList.size();

			if (words_list_len > 0) {
				// word_index walks the shuffled list across all days and wraps to 0 at the end, so
				// with words A and B at 3 per day the order is A, B, A, then B, A, B.
				int word_index = 0;
				for (int i = 0; i < Constants.minFontSize; i++) {
					for (int j = 0; j < word_per_day; j++) {
						if (word_index >= words_list_len) {
							word_index = 0;
						}
						String wordText = copyWordList.get(word_index)
								.getWord();
						if (!wordText.equals("")) {

							// Ids run from 1 as i×word_per_day+j+1, for example day 1 slot 0 at 3
							// per day gives 4, matching the cancel loop that starts at 1.
							scheduleAlarm(wordText, i * word_per_day + j + 1,
									j, i);

							++word_index;
						} else {
							// A word with empty text restarts the walk at the first word and
							// leaves this slot without an alarm.
							word_index = 0;
							continue;
						}

					}
				}
			} else {
				// Every word of the list is remembered: ask for another list.
				postReminder(DictBoxNotificationReceiver.WORD_LIST_NOTIFICATION_ID);
			}

		}
	}

	/** Has DictBoxNotificationReceiver post its backup or word-list reminder. */
	private void postReminder(int notificationId) {
		Context context = DictBoxApp.getInstance().getApplicationContext();
		// Sent at once rather than through AlarmManager, and it carries only the notification id,
		// no word extra.
		context.sendBroadcast(new Intent(context, DictBoxNotificationReceiver.class)
				.putExtra(DictBoxNotificationReceiver.EXTRA_NOTIFICATION_ID, notificationId));
	}

	/**
	 * Cancelling and the optional rescheduling run in one background task, so cancelling always
	 * finishes before the new plan is built.
	 */
	public void resetAlarms(boolean reschedule) {
		new CancelAndRescheduleTask().execute(reschedule);
	}

	private class CancelAndRescheduleTask extends AsyncTask<Boolean, Void, String> {
		Boolean reschedule = false;

		@Override
		protected String doInBackground(Boolean... params) {
			reschedule = params[0];
			AlarmManager am = (AlarmManager) DictBoxApp.getInstance()
					.getSystemService(Context.ALARM_SERVICE);

			// Scheduled ids reach minFontSize×words per day, so this range covers all of them
			// while words per day stays at most maxFontSize.
			for (int i = 1; i <= Constants.maxFontSize * Constants.minFontSize; i++) {
				Intent intent = new Intent(DictBoxApp.getInstance()
						.getApplicationContext(),
						DictBoxNotificationReceiver.class);

				// Extras are ignored when PendingIntents are matched, so an intent for the same
				// receiver with the same request code finds the scheduled one; both it and its
				// alarm are cancelled.
				PendingIntent mAlarmSender = PendingIntent.getBroadcast(
						DictBoxApp.getInstance().getApplicationContext(), i,
						intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				mAlarmSender.cancel();
				am.cancel(mAlarmSender);
			}
			if (reschedule) {
				scheduleAllWords();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
		}

	}

	/**
	 * A missing setting gives 3 words a day.
	 */
	public int getWordsPerDay() {
		JSONObject settings = DictBoxApp.getSettingsJson();
		int result = settings.optInt("NUMBERNOTIFYWORDPERDAY", 3);
		return result;
	}

	/**
	 * When no list name is saved, "History" is written into the in-memory settings JSON, not saved
	 * to storage here, so later calls find it.
	 */
	public String getWordSource() {
		if (DictBoxApp.getSettingsJson().has(Constants.wordListNotificationKey)) {
			String result = DictBoxApp.getSettingsJson().optString(
					Constants.wordListNotificationKey);
			return result;
		}
		try {
			DictBoxApp.getSettingsJson().put(
					Constants.wordListNotificationKey,
					"History");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "History";
	}

	public boolean isNotificationEnabled() {
		try {
			JSONObject settings = DictBoxApp.getSettingsJson();
			// getBoolean throws when the key is missing or not a boolean, so an unset value counts
			// as disabled.
			boolean result = settings.getBoolean("NOTIFICATION_ENABLED");
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * Schedules without cancelling first; alarms with matching ids are replaced by AlarmManager
	 * and any others stay.
	 */
	private class ScheduleAlarmsTask extends AsyncTask<Void, Void, String> {
		String result = "";

		@Override
		protected String doInBackground(Void... params) {
			scheduleAllWords();
			return null;
		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
		}

	}

	public void scheduleAlarmsAsync() {
		new ScheduleAlarmsTask().execute();
	}

	/**
	 * Due when automatic backup, a premium feature, is on and the last backup is as old as the
	 * chosen number of days.
	 */
	public boolean isBackupDue() {
		JSONObject settings = DictBoxApp.getSettingsJson();
		// With the default 3 days the threshold is 3×24×60×60×1000 = 259,200,000 ms; with no
		// recorded backup time the elapsed time counts from 0, so the backup is due at once when
		// enabled.
		return DictBoxApp.isUpgraded() && settings.optBoolean(Constants.autoSyncEnabledKey, false)
				&& System.currentTimeMillis() - settings.optLong("last-backup-time", 0)
				>= settings.optInt("NUMBER_DAY_BACKUP_SCHEDULE", 3) * 24 * 60 * 60 * 1000L;
	}

	/** Backs the word lists up to the cloud and records the time; signed out, it reminds the user. */
	public void backup() {
		// Only a true result from startSync(true) stores the time and saves the settings, so a
		// failed attempt leaves the backup still due.
		if (FirebaseSyncManager.getInstance().startSync(true)) {
			DictBoxApp.putSetting("last-backup-time", System.currentTimeMillis());
			DictBoxApp.saveSettings();
		} else {
			postReminder(DictBoxNotificationReceiver.BACKUP_NOTIFICATION_ID);
		}
	}
}
