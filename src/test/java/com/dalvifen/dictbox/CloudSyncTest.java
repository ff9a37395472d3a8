/*
 * Exercises Google sign-in, Firebase sync of word lists, cloud restore and the boot-time scheduled
 * backup through the backup and sync screen. Each test opens BackupSyncActivity from the main
 * screen's drawer and signs in by passing SignInActivity's result back to it. It then inspects the
 * Realtime Database directly with read, or writes into it as another device would. freshProcess
 * unregisters the previous FirebaseSyncManager from EventBus and clears the cached singletons, so
 * no listener or signed-in state carries over. Premium comes from makePremium, and the test that
 * skips it checks that restore and auto backup are refused.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.activity.BackupSyncActivity;
import com.dalvifen.dictbox.newiap.PremiumManager;
import com.dalvifen.idictboxfa.R;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Account, cloud sync and restore, scheduled backup. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    /**
     * A user's word items sit under this node, keyed by the email after encodeKey. Each item key
     * is the list name, two underscores, then the encoded word.
     */
    static final String USER_NODE = "\u0644\u063a\u062a/" + FirebaseSyncManager.encodeKey(SignInActivity.EMAIL);

    /** The app keeps these for the process; each test starts as a fresh install would. */
    @Before
    public void freshProcess() {
        AppHost.freshProcess();
        // The old manager is still registered on the process-wide EventBus, so it is unregistered
        // before its instance is dropped; otherwise it would still react to this test's events.
        Object manager = ReflectionHelpers.getStaticField(FirebaseSyncManager.class, "instance");
        if (manager != null) EventBus.getDefault().unregister(manager);
        // Clearing each instance field makes the next getInstance build a new object, so no
        // earlier signed-in user or cached reference is reused.
        for (Class<?> c : new Class<?>[]{FirebaseSyncManager.class, FirebaseDatabase.class, FirebaseAuth.class, WordListManager.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
    }

    /** Test code alone makes the user premium, through the billing stand-in. */
    static void makePremium() {
        // Sets the private purchased flag on the app's billing helper by reflection.
        ReflectionHelpers.setField(DictBoxApp.getInstance().getBillingHelper(), "purchased", true);
    }

    /**
     * Set by openBackupSync; tests use it to bookmark words on the main screen.
     */
    MainActivity main;

    /** Opens the backup and sync screen from the main screen's drawer, as a user does. */
    BackupSyncActivity openBackupSync() {
        main = AppHost.launch().get();
        // Selecting this drawer section starts BackupSyncActivity; the loop skips implicit intents
        // queued before it.
        main.drawerListener.onSectionSelected(null, 0, 16);
        Intent intent;
        do {
            intent = shadowOf(main).getNextStartedActivity();
        } while (intent.getComponent() == null);
        return Robolectric.buildActivity(BackupSyncActivity.class, intent).setup().get();
    }

    /** Taps Google sign-in, lets the sign-in screen answer and hands its result back. */
    static void signIn(BackupSyncActivity screen) {
        ((ViewGroup) screen.findViewById(R.id.btnLogin)).getChildAt(0).performClick();
        // The request is the intent the login button started. Building SignInActivity from it
        // yields a result code and intent, which receiveResult hands to the screen the way
        // onActivityResult would.
        Intent request = shadowOf(screen).getNextStartedActivity();
        Activity signIn = Robolectric.buildActivity(SignInActivity.class, request).setup().get();
        shadowOf(screen).receiveResult(request, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        // Runs what the result posts, so the screen shows the signed-in account before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper, its 3 s batching delays included, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Advancing one second per round lets a 3 s delay elapse within three rounds, over at most
        // 100 rounds. The 20 ms sleep lets other threads post back.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the app run for a few seconds of its own time. */
    static void settle() throws InterruptedException {
        // Five one-second rounds, longer than one 3 s delay, used where a test checks that nothing
        // happened.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
    }

    /**
     * Reads a path once and returns its value. It returns null if the path holds nothing or the
     * listener has not fired after one looper idle.
     */
    static Object read(String path) {
        // A one-element array, because the anonymous listener can only assign through an
        // effectively final local.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            // A cancelled read leaves the value null.
            public void onCancelled(DatabaseError error) {
            }
        });
        ShadowLooper.idleMainLooper();
        return value[0];
    }

    /** A word as another device stores it under the user's node. */
    static void writeFromOtherDevice(String list, String word) {
        // The item carries word, list, a fixed timestamp and an added-to map naming a device other
        // than this one.
        Map<String, Object> item = new HashMap<>();
        item.put("word", word);
        item.put("list", list);
        item.put("timestamp", 1700000000L);
        // Copied into a HashMap because Map.of returns an immutable map.
        item.put("added-to", new HashMap<>(Map.of("other-device", true)));
        // The key has the list__word form the other tests read back.
        FirebaseDatabase.getInstance().getReference().child(USER_NODE + "/" + list + "__" + word).setValue(item);
    }

    @Test
    public void signInAndOut() {
        BackupSyncActivity screen = openBackupSync();
        signIn(screen);
        assertEquals(SignInActivity.EMAIL, ((TextView) screen.findViewById(R.id.user_email)).getText().toString());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        // Sign-in also writes the account's name under users/, keyed by the encoded email.
        assertEquals(SignInActivity.NAME, read("users/" + FirebaseSyncManager.encodeKey(SignInActivity.EMAIL) + "/name"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnLogout).getVisibility());

        screen.findViewById(R.id.btnLogout).performClick();
        ShadowLooper.idleMainLooper();
        // Logout must clear both the app's sync state and Firebase's current user.
        assertFalse(FirebaseSyncManager.getInstance().isSignedIn());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The screen swaps back to the login button.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnLogin).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btnLogout).getVisibility());
    }

    @Test
    public void autoSyncCarriesListChangesBothWays() throws Exception {
        // Premium is set before the switch is flipped, since a free user's switch is turned back
        // off.
        makePremium();
        BackupSyncActivity screen = openBackupSync();
        signIn(screen);
        ((SwitchCompat) screen.findViewById(R.id.switchAutoBackup)).setChecked(true);

        main.setCurrentWord("kiwi");
        // Bookmarking adds the word to the list stored in the cloud as Starred, which auto sync
        // uploads after its delay.
        main.toggleBookmark();
        waitUntil(() -> read(USER_NODE + "/Starred__kiwi") != null);
        assertEquals("kiwi", ((Map<?, ?>) read(USER_NODE + "/Starred__kiwi")).get("word"));
        // A slash would make a path of the key: it is escaped like the other characters keys can't hold.
        main.setCurrentWord("and/or");
        main.toggleBookmark();
        // The stored key holds the escaped form, while the item's word field keeps the slash.
        waitUntil(() -> read(USER_NODE + "/Starred__and%2For") != null);
        assertEquals("and/or", ((Map<?, ?>) read(USER_NODE + "/Starred__and%2For")).get("word"));

        // Written straight to the database, so only the app's own listener on the user node can
        // bring pear into Bookmarks.
        writeFromOtherDevice("Starred", "pear");
        waitUntil(() -> WordListManager.getInstance().bookmarksList.containsWord("pear"));
    }

    @Test
    public void restoreBringsTheCloudListsBack() throws Exception {
        makePremium();
        BackupSyncActivity screen = openBackupSync();
        signIn(screen);
        // Two items from another device make Verbs exist only in the cloud.
        writeFromOtherDevice("Verbs", "run");
        writeFromOtherDevice("Verbs", "swim");

        screen.findViewById(R.id.btnRestore).performClick();
        // restoring stays true while the restore runs and clears once it has finished.
        waitUntil(() -> !FirebaseSyncManager.getInstance().restoring);
        WordList verbs = WordListManager.getInstance().findOpenList("Verbs");
        assertTrue(verbs.containsWord("run") && verbs.containsWord("swim"));
        // The restore button is enabled again once the restore ends.
        assertTrue(screen.findViewById(R.id.btnRestore).isEnabled());
    }

    @Test
    public void restoreAndAutoBackupAreRefusedToAFreeUser() throws Exception {
        BackupSyncActivity screen = openBackupSync();
        signIn(screen);
        writeFromOtherDevice("Verbs", "run");
        // A local word that a working auto backup would upload as Starred__plum.
        WordListManager.getInstance().bookmarksList.logWord("plum");

        ((SwitchCompat) screen.findViewById(R.id.switchAutoBackup)).setChecked(true);
        // For a free user the switch springs back off and the setting stays false.
        assertFalse(((SwitchCompat) screen.findViewById(R.id.switchAutoBackup)).isChecked());
        assertFalse(DictBoxApp.getSettingsJson().optBoolean(Constants.autoSyncEnabledKey));

        // Restore shows the dialog asking for the pro version instead, and loads nothing.
        screen.findViewById(R.id.btnRestore).performClick();
        settle();
        assertNull(WordListManager.getInstance().findOpenList("Verbs"));
        assertEquals(screen.getString(R.string.backup_sync_ask_install_pro_version),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Even with the setting forced on, the boot broadcast must upload nothing for a free user.
        DictBoxApp.putSetting(Constants.autoSyncEnabledKey, true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        assertNull(read(USER_NODE + "/Starred__plum"));
    }

    @Test
    public void scheduledBackupRunsAtBootWhenDue() throws Exception {
        makePremium();
        BackupSyncActivity screen = openBackupSync();
        signIn(screen);
        WordListManager.getInstance().bookmarksList.logWord("plum");
        DictBoxApp.putSetting(Constants.autoSyncEnabledKey, true);
        // A two-day schedule with the last backup one day ago means no backup is due yet.
        DictBoxApp.putSetting("NUMBER_DAY_BACKUP_SCHEDULE", 2);
        DictBoxApp.putSetting("last-backup-time", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        // Nothing at all under the user node, so no backup ran.
        assertNull(read(USER_NODE));

        // Three days ago is past the two-day schedule, so the next boot must back up.
        DictBoxApp.putSetting("last-backup-time", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitUntil(() -> read(USER_NODE + "/Starred__plum") != null);
        // After the backup the last backup time is set to within a minute of now.
        assertTrue(System.currentTimeMillis() - DictBoxApp.getSettingsJson().optLong("last-backup-time") < 60_000);
    }
}
