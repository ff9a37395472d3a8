/*
 * Robolectric tests for word reminders, the lock-screen word overlay and the quick-search
 * notification, all reached through the main screen's drawer and settings. The setup runs
 * AsyncTask work inline on the calling thread, so results exist as soon as a click returns. The
 * reminder tests set a time window, turn reminders on and pick the History list. They then check
 * the alarms AlarmManager holds, fire one, and follow the posted notification back into
 * MainActivity. The overlay test starts OverlayService by hand and sends a screen-off broadcast,
 * then checks the lock-screen activity it starts. Screens are opened by replaying the Intents the
 * shadows recorded.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.activity.OverlayActivity;
import com.dalvifen.dictbox.activity.PreferenceActivity;
import com.dalvifen.dictbox.activity.WordOverlaySettingActivity;
import com.dalvifen.dictbox.activity.WordReminderActivity;
import com.dalvifen.dictbox.model.MenuItem2;
import com.dalvifen.dictbox.service.OverlayService;
import com.dalvifen.dictbox.notification.DictBoxNotificationReceiver;
import com.dalvifen.dictbox.notification.OnBoot;
import com.dalvifen.idictboxfa.R;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Word reminders, the lock-screen overlay and the quick-search notification. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void runAsyncTasksInPlace() {
        AppHost.freshProcess();
        // Replaces the AsyncTask executor with Runnable::run, so background work runs
        // synchronously inside the click that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    WordReminderActivity openReminders(MainActivity main) {
        // Drawer section 10 is the reminder screen; the shadow records the Intent and the screen
        // is built from it.
        main.drawerListener.onSectionSelected(null, 0, 10);
        Intent open = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(WordReminderActivity.class, open).setup().get();
    }

    @Test
    public void remindersOnSetAlarmsThatPostTheWordAndComeBackAfterBoot() throws Exception {
        MainScreenTest.installFruitDictionary();
        WordListManager.getInstance().addToHistory("banana");
        MainActivity main = AppHost.launch().get();
        WordReminderActivity screen = openReminders(main);
        // Sets the window from 8:00 to 20:00, then turns reminders on and picks the History list
        // at row 1.
        screen.onTimeSet(null, 8, 0, 20, 0);
        screen.findViewById(R.id.switchButton).performClick();
        ((ListView) screen.findViewById(R.id.listWords)).performItemClick(null, 1, 1); // History
        ShadowLooper.idleMainLooper();
        // The picked list is stored as the reminder word source.
        assertEquals("History", BackupManager().getWordSource());
        assertFalse(alarms().getScheduledAlarms().isEmpty());

        // Firing the earliest alarm posts the reminder; its title is the word and its text comes
        // from the dictionary's definition.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("banana", posted.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(posted.extras.getString(Notification.EXTRA_TEXT).contains("yellow"));

        // Tapping it opens the word with Done / Memorized; Memorized moves it to the remembered list.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        // Starting MainActivity from the notification's Intent is expected to show the reminder
        // dialog with its Memorized button.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) opened.getSupportFragmentManager().findFragmentByTag("WordReminderAlertDialog");
        dialog.getView().findViewById(R.id.btnRemember).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(WordListManager.getInstance().rememberedList.containsWord("banana"));
        // Nothing left to remind of: no alarms, and a notification asks for a new list.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNotNull(shadowOf(notifications()).getNotification(DictBoxNotificationReceiver.WORD_LIST_NOTIFICATION_ID));

        WordListManager.getInstance().addToHistory("apple");
        // A boot broadcast makes OnBoot schedule alarms again, now from the history that holds
        // "apple"; the next alarm's Intent carries it as the "word" extra.
        new OnBoot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertFalse(alarms().getScheduledAlarms().isEmpty());
        assertEquals("apple", shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("word"));
    }

    @Test
    public void aWindowEndingBeforeItStartsOrTooShortIsRefusedAndNothingIsStored() {
        WordReminderActivity screen = openReminders(AppHost.launch().get());
        // An end before the start is refused first; then a 20-minute window is refused for being
        // under 30 minutes.
        screen.onTimeSet(null, 20, 0, 8, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not valid"));
        screen.onTimeSet(null, 8, 0, 8, 20);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("at least 30 minutes"));
        assertEquals(6, AppSettings.getMaxHistory());
        assertEquals(22, AppSettings.getPageSize());
        // Neither refused window schedules an alarm.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void remindersFallInsideAWindowThatStartsOnTheHalfHour() throws Exception {
        MainScreenTest.installFruitDictionary();
        WordListManager.getInstance().addToHistory("banana");
        WordReminderActivity screen = openReminders(AppHost.launch().get());
        // Window from 8:30 to 20:30, i.e. minute of day 510 to 1230.
        screen.onTimeSet(null, 8, 30, 20, 30);
        screen.findViewById(R.id.switchButton).performClick();
        ((ListView) screen.findViewById(R.id.listWords)).performItemClick(null, 1, 1); // History
        ShadowLooper.idleMainLooper();
        assertFalse(alarms().getScheduledAlarms().isEmpty());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            // For example, an alarm at 09:15 gives 9*60+15 = 555, inside 510..1230. The bounds are
            // inclusive and use the default Calendar's time zone.
            int minuteOfDay = at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
            assertTrue(at.getTime().toString(), minuteOfDay >= 8 * 60 + 30 && minuteOfDay <= 20 * 60 + 30);
        }
    }

    ListView openPreferences(MainActivity main) {
        // Section 5 opens the settings screen; its listWords ListView is returned.
        main.drawerListener.onSectionSelected(null, 0, 5);
        return Robolectric.buildActivity(PreferenceActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get().findViewById(R.id.listWords);
    }

    /**
     * Linear search by row title; throws an AssertionError naming the title when no row matches.
     */
    static int rowTitled(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem2) list.getAdapter().getItem(i)).title)) return i;
        }
        throw new AssertionError(title);
    }

    @Test
    public void overlayOnShowsAWordOfTheChosenListWhenTheScreenGoesOff() throws Exception {
        MainScreenTest.installFruitDictionary();
        WordListManager.getInstance().addToHistory("banana");
        MainActivity main = AppHost.launch().get();
        ListView prefs = openPreferences(main);
        prefs.performItemClick(null, rowTitled(prefs, main.getString(R.string.text_word_overlay)), 0);
        // The overlay settings screen is started through the application, so its Intent is taken
        // from the application's shadow.
        Intent open = shadowOf(app).getNextStartedActivity();
        WordOverlaySettingActivity settings = Robolectric.buildActivity(WordOverlaySettingActivity.class, open).setup().get();
        ListView rows = settings.findViewById(R.id.listWords);
        rows.performItemClick(null, 1, 1);  // the list picker
        Intent picked = new Intent().putExtra("word_fileNameSave", "History").putExtra("word_title", "History");
        // Feeds the picker's result back as if History had been chosen, using the extras the
        // screen reads.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK, picked);
        // The switch on row 0 turns the overlay on and starts OverlayService.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.switchButton).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(OverlayService.class.getName(), start.getComponent().getClassName());
        // Coming back to the screen with the overlay on starts the service once, not again on binding.
        ListView again = Robolectric.buildActivity(WordOverlaySettingActivity.class, open).setup().get().findViewById(R.id.listWords);
        again.getAdapter().getView(0, null, again);
        // Each getNextStartedService call takes one recorded start, so a null on the second call
        // shows exactly one start.
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedService());

        // The service is created and started before the broadcast, so the screen-off event below
        // can reach it.
        Robolectric.buildService(OverlayService.class, start).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        Intent overlay = shadowOf(app).getNextStartedActivity();
        OverlayActivity lockScreen = Robolectric.buildActivity(OverlayActivity.class, overlay).setup().get();
        TextView word = lockScreen.findViewById(R.id.tvWord);
        // The stored word "banana" is shown capitalised.
        assertEquals("Banana", word.getText().toString());
        assertEquals("a long yellow fruit", ((TextView) lockScreen.findViewById(R.id.tvDescription)).getText().toString());
        lockScreen.findViewById(R.id.buttonBookmarkAddRemove).performClick();
        assertTrue(WordListManager.getInstance().bookmarksList.containsWord("banana"));
        lockScreen.findViewById(R.id.imgSound).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping the sound button must not hide it.
        assertEquals(View.VISIBLE, lockScreen.findViewById(R.id.imgSound).getVisibility());
    }

    @Test
    public void quickSearchNotificationShowsAndOpensTheLookup() {
        MainActivity main = AppHost.launch().get();
        ListView prefs = openPreferences(main);
        int row = rowTitled(prefs, main.getString(R.string.text_quick_search_notification));
        View toggle = prefs.getAdapter().getView(row, null, prefs).findViewById(R.id.switchButton);
        toggle.performClick();
        // The quick-search notification is posted under id 9099 and is ongoing, so the user cannot
        // swipe it away.
        Notification quick = shadowOf(notifications()).getNotification(9099);
        assertTrue((quick.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(quick.contentIntent).getSavedIntent();
        // With the setting still on, launching MainActivity from the notification's Intent posts
        // it again.
        notifications().cancelAll(); // as after a restart: the app's start shows it again
        MainActivity lookup = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertTrue(lookup.findViewById(R.id.editTextInput).isShown());
        assertNotNull(shadowOf(notifications()).getNotification(9099));
        toggle.performClick();
        // Turning the switch off removes it.
        assertNull(shadowOf(notifications()).getNotification(9099));
    }

    /**
     * Gives the reminder package's BackupManager singleton, which holds the reminder word source.
     */
    static com.dalvifen.dictbox.reminder.BackupManager BackupManager() {
        return com.dalvifen.dictbox.reminder.BackupManager.getInstance();
    }
}
