/*
 * Drives the manage-lists screen against the in-test DropboxServer on loopback and against the
 * local folder the Drive code writes to, checking export, import, restore and unlink. setUp clears
 * the process-wide singletons and swaps DropboxHolder.requestor for the server's own requestor.
 * tearDown restores the saved requestor and stops the server, so the two must stay paired. Each
 * test seeds word lists or cloud files and walks the screens with Robolectric as a user would tap
 * them. It then polls with waitUntil, because transfers finish asynchronously and report back
 * through the main looper.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.activity.DriveListActivity;
import com.dalvifen.dictbox.activity.DropboxListActivity;
import com.dalvifen.dictbox.activity.WordListOrderActivity;
import com.dalvifen.dictbox.model.DefaultLists;
import com.dalvifen.dictbox.model.DropboxHolder;
import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.dictbox.reminder.DropboxSession;
import com.dalvifen.idictboxfa.R;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.HttpRequestor;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import dropbox.DropboxServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Word lists to and from Dropbox and Google Drive. */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {
    /**
     * A new server is made for each test, and its requestor carries the app's Dropbox HTTP calls
     * once setUp installs it.
     */
    DropboxServer dropbox;
    /**
     * This is the requestor DropboxHolder had before the swap; tearDown puts it back so the
     * replacement does not outlive the test.
     */
    HttpRequestor defaultRequestor;
    /**
     * Set by openManageLists from the launched main screen.
     */
    MainActivity main;

    /** Each test starts as a fresh install would, with the Dropbox API on loopback. */
    @Before
    public void setUp() throws Exception {
        AppHost.freshProcess();
        // Dropping the cached WordListManager keeps words logged in an earlier test from showing
        // up in this one.
        ReflectionHelpers.setStaticField(WordListManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DropboxSession.class, "instance", null);
        DropboxHolder.reset();
        // AuthActivity.result is static in the Dropbox SDK, so an answer left over from an earlier
        // sign-in could be read as this test's.
        AuthActivity.result = null;
        dropbox = new DropboxServer();
        // This must be read before the next line replaces it; otherwise tearDown would restore the
        // server's requestor.
        defaultRequestor = DropboxHolder.requestor;
        DropboxHolder.requestor = dropbox.requestor();
    }

    @After
    public void tearDown() {
        // The requestor is restored before stop, so nothing after this test points at a stopped
        // server.
        DropboxHolder.requestor = defaultRequestor;
        dropbox.stop();
    }

    /**
     * Polls up to 100 times. Each round runs the main-looper tasks due within 100 ms, then sleeps
     * 20 ms so other threads can post results, giving about 10 s of looper time in all. The final
     * assert fails the test if the condition still does not hold.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    <T extends Activity> T nextScreen(Activity from, Class<T> type) {
        // Skips started intents that name no component and builds the activity from the first
        // explicit one; the loop expects such an intent to be queued.
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent.getComponent() == null);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens "manage lists" as the word-list dialog of the main screen does. */
    ActivityController<WordListOrderActivity> openManageLists() {
        // AppHost.launch starts the main screen as it starts after a fresh install.
        main = AppHost.launch().get();
        // Selecting this ListInfo makes the main screen start WordListOrderActivity; the loop
        // skips any implicit intents queued before it.
        main.onWordListSelected(new ListInfo("", "", 3));
        Intent intent;
        do {
            intent = shadowOf(main).getNextStartedActivity();
        } while (intent.getComponent() == null);
        // setup() runs create, start and resume, and the controller is returned so a test can
        // pause and resume the screen later.
        return Robolectric.buildActivity(WordListOrderActivity.class, intent).setup();
    }

    /** Ticks the Bookmarks row, taps Export and picks the cloud, then confirms. */
    static void exportBookmarks(WordListOrderActivity screen, int cloud) {
        // The row at position 1 of the built-in lists is ticked as the Bookmarks row.
        ListView builtIn = screen.findViewById(R.id.nonEditListView);
        ((CheckBox) builtIn.getAdapter().getView(1, null, builtIn).findViewById(R.id.checkBoxSelection)).setChecked(true);
        screen.findViewById(R.id.tv_Export).performClick();
        // Lets the Export click post the chooser fragment before it is looked up by tag.
        ShadowLooper.idleMainLooper();
        // The cloud argument is the chooser row position: the tests pass 0 for Dropbox and 1 for
        // Google Drive.
        DialogFragment chooser = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ListPopup");
        ((ListView) chooser.getView().findViewById(R.id.listWords)).performItemClick(null, cloud, cloud);
        confirm();
    }

    /**
     * Idles first so the latest AlertDialog is the one just shown, taps its positive button, then
     * idles again so the work the button posts runs.
     */
    static void confirm() {
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks the list's first file and confirms the dialog. */
    static void pickFirstFile(Activity screen) throws InterruptedException {
        // The file list fills only after the cloud listing returns, so the helper waits for at
        // least one row before clicking row 0.
        ListView files = screen.findViewById(R.id.listWords);
        waitUntil(() -> files.getAdapter() != null && files.getAdapter().getCount() > 0);
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        confirm();
    }

    /**
     * A token the server issued makes the app count as linked without going through sign-in.
     */
    void linkDropbox() {
        DictBoxApp.putSetting("DROPBOX_TOKEN_V2", dropbox.issueToken());
    }

    @Test
    public void exportSignsInToDropboxThenUploadsTheCheckedList() throws Exception {
        // One word in Bookmarks and one in a user list named Verbs give each exported file known
        // content.
        WordListManager.getInstance().bookmarksList.logWord("kiwi");
        WordListManager.getInstance().getOrCreateList("Verbs").logWord("run");
        ActivityController<WordListOrderActivity> screen = openManageLists();
        // The first user list is ticked too, so two files are expected.
        ListView userLists = screen.get().findViewById(R.id.dragSortListView);
        ((CheckBox) userLists.getAdapter().getView(0, null, userLists).findViewById(R.id.checkBoxSelection)).setChecked(true);
        // With no token stored, choosing Dropbox starts the SDK's sign-in instead of uploading.
        exportBookmarks(screen.get(), 0);

        // The SDK's sign-in screen sends the user to Dropbox's authorize page, which answers
        // with the redirect that carries the token.
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class,
                shadowOf(screen.get()).getNextStartedActivity()).setup();
        // Runs AuthActivity's posted start-up, so it launches the browser intent carrying the
        // authorize URL.
        ShadowLooper.idleMainLooper();
        Intent browser = shadowOf(auth.get()).getNextStartedActivity();
        // dropbox.authorize turns that URL into the redirect URI, which newIntent hands back just
        // as a browser would; the activity must then finish.
        auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(dropbox.authorize(browser.getDataString()))));
        assertTrue(auth.get().isFinishing());
        // The pause and resume stand for returning from sign-in; the upload is expected only after
        // that.
        screen.pause().resume();

        // Both ticked lists, the user's own one too, once the sign-in brings the screen back.
        waitUntil(() -> dropbox.list("/exports/").size() == 2);
        // Files are told apart by name prefix: a Bookmarks file holds kiwi, and any other file
        // holds run.
        for (String file : dropbox.list("/exports/")) {
            assertTrue(file, file.endsWith(".txt"));
            assertEquals(file.startsWith("/exports/Bookmarks - ") ? "kiwi" : "run", dropbox.get(file));
        }
        // Checks that a Verbs file exists, since the loop alone would also pass with two Bookmarks
        // files.
        assertTrue(dropbox.list("/exports/").toString(), dropbox.list("/exports/").toString().contains("/exports/Verbs - "));
        // The stored token must be one the server accepts, which shows the redirect's token was
        // saved.
        assertTrue(dropbox.isValid(DictBoxApp.getSettingsJson().getString("DROPBOX_TOKEN_V2")));
    }

    @Test
    public void importFromDropboxMakesANewList() throws Exception {
        linkDropbox();
        // A tab separates a word from its note and a newline separates entries, so pear gets the
        // note green fruit and plum gets none.
        dropbox.put("/exports/Fruits.txt", "pear\tgreen fruit\nplum");
        WordListOrderActivity screen = openManageLists().get();
        // With a token already stored, Import goes straight to the Dropbox file list.
        shadowOf(screen).clickMenuItem(R.id.action_import);
        pickFirstFile(nextScreen(screen, DropboxListActivity.class));

        // The new list is named after the file, so Fruits.txt gives Fruits.
        waitUntil(() -> "Imported as Fruits".equals(ShadowToast.getTextOfLatestToast()));
        WordList fruits = WordListManager.getInstance().findOpenList("Fruits");
        assertTrue(fruits.containsWord("pear") && fruits.containsWord("plum"));
        // The note lands in the shared notes list, not in Fruits.
        assertEquals("green fruit", WordListManager.getInstance().notesList.findWordByKey("pear").getNotes());
    }

    @Test
    public void restoreFromDropboxBringsBackABackup() throws Exception {
        linkDropbox();
        WordList travel = WordListManager.getInstance().getOrCreateList("Travel");
        travel.logWord("ticket");
        // Travel is saved with its word before DefaultLists is built, so the backup JSON is made
        // while Travel holds ticket.
        travel.save(true);
        // The backup is serialized with only the @Expose fields kept.
        dropbox.put("/autobackup/lists.json",
                new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(new DefaultLists(true)));
        // Deleting Travel afterwards leaves the restore as the only way ticket can come back.
        WordListManager.getInstance().deleteList("Travel");

        WordListOrderActivity screen = openManageLists().get();
        shadowOf(screen).clickMenuItem(R.id.action_restore);
        pickFirstFile(nextScreen(screen, DropboxListActivity.class));

        waitUntil(() -> "Restore Succeeded".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(WordListManager.getInstance().getOrCreateList("Travel").containsWord("ticket"));
    }

    @Test
    public void restoreRefusesAFileThatIsNotABackup() throws Exception {
        linkDropbox();
        // A plain word file placed in the backup folder, which the restore must reject rather than
        // import as a list.
        dropbox.put("/autobackup/Fruits.txt", "pear\nplum");
        WordListOrderActivity screen = openManageLists().get();
        shadowOf(screen).clickMenuItem(R.id.action_restore);
        pickFirstFile(nextScreen(screen, DropboxListActivity.class));

        waitUntil(() -> "Restore Failed!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(WordListManager.getInstance().findOpenList("Fruits"));
    }

    @Test
    public void unlinkRevokesTheDropboxToken() throws Exception {
        linkDropbox();
        // Kept before unlinking so the server can be asked whether this exact token was revoked.
        String token = DictBoxApp.getSettingsJson().getString("DROPBOX_TOKEN_V2");
        WordListOrderActivity screen = openManageLists().get();
        assertTrue(DropboxSession.getInstance().isLinked());

        shadowOf(screen).clickMenuItem(R.id.action_unlink_dropbox);
        waitUntil(() -> !DropboxSession.getInstance().isLinked());
        assertFalse(dropbox.isValid(token));
        // Unlinking leaves an empty string rather than removing the key, since
        // JSONObject.getString would throw on a missing key.
        assertEquals("", DictBoxApp.getSettingsJson().getString("DROPBOX_TOKEN_V2"));
    }

    @Test
    public void driveExportAndImportBack() throws Exception {
        // Only Bookmarks gets a word, so the single export file holds kiwi.
        WordListManager.getInstance().bookmarksList.logWord("kiwi");
        WordListOrderActivity screen = openManageLists().get();
        exportBookmarks(screen, 1);

        // Drive exports land under the app's private drive directory, in Dict Box/exports.
        File exports = new File(RuntimeEnvironment.getApplication().getDir("drive", Context.MODE_PRIVATE), "Dict Box/exports");
        waitUntil(() -> exports.list() != null && exports.list().length == 1);
        String name = exports.list()[0];
        assertEquals("kiwi", new String(Files.readAllBytes(new File(exports, name).toPath()), StandardCharsets.UTF_8));
        // A non-text file placed beside the export, which the Drive file list must leave out.
        Files.write(new File(exports, "cover.png").toPath(), new byte[]{1, 2, 3});

        shadowOf(screen).clickMenuItem(R.id.action_import_drive);
        DriveListActivity drive = nextScreen(screen, DriveListActivity.class);
        pickFirstFile(drive);
        // A single row shows that cover.png was kept out of the listing.
        assertEquals(1, ((ListView) drive.findViewById(R.id.listWords)).getAdapter().getCount());
        // The list name is the file name the app chose, read from disk, with .txt removed.
        String listName = name.substring(0, name.length() - ".txt".length());
        waitUntil(() -> ("Imported as " + listName).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(WordListManager.getInstance().findOpenList(listName).containsWord("kiwi"));
    }
}
