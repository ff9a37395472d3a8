/*
 * Drives the dictionary manager and download screens end to end under Robolectric, with each test
 * pointing Constants.apiBaseUrl at a new local AppServer and putting the old value back
 * afterwards. The static helpers carry the shared view work: until pumps the main looper while
 * background downloads run, row lays a ListView out and finds a row by its title, and next turns
 * the last started intent into a live activity. The tests then check DictionaryManager state and
 * the Download, Installed and Uninstall labels of each row, and use download listeners to see
 * progress and results as they arrive.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.activity.DownloadDictsPackActivity;
import com.dalvifen.dictbox.activity.DownloadHDDictsActivity;
import com.dalvifen.idictboxfa.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Dictionary management and downloads against the app's API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DictDownloadsTest {
    AppServer server;

    @Before
    public void startServer() throws Exception {
        // A new server for every test keeps a flag such as cutZips, or a stopped server, from
        // carrying over into the next test.
        server = new AppServer();
        // The old base URL is saved before the swap so that stopServer can restore the shared
        // static field for later test classes.
        savedApiBaseUrl = Constants.apiBaseUrl;
        Constants.apiBaseUrl = server.baseUrl;
    }

    /**
     * Set by startServer and read by stopServer, so it holds a value only while one test runs.
     */
    String savedApiBaseUrl;

    @After
    public void stopServer() {
        server.stop();
        // The URL is restored whatever the test did to the server, including the pack test, which
        // stops it early.
        Constants.apiBaseUrl = savedApiBaseUrl;
    }

    /** Runs the main looper until the condition holds, while background tasks work. */
    public static void until(BooleanSupplier condition) {
        // A fixed 15-second wall-clock deadline: if the condition is still false by then, the test
        // fails with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling delivers whatever background threads posted to the main thread, and the 10 ms
            // sleep gives those threads time to run between checks.
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(10);
        }
    }

    /** Lays the list out and gives the row that shows the text (or has it as its tag). */
    public static View row(ListView list, String text) {
        // Until the list is measured and laid out exactly, it has no child views; 480 by 2000
        // pixels leaves room for the rows these tests use, and only rows that fit inside that
        // height can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The screens' row layouts give their title view different ids, so each of these three
            // is tried in every row.
            for (int id : new int[] {R.id.textView, R.id.rowTextView, R.id.tv_Title}) {
                TextView title = list.getChildAt(i).findViewById(id);
                // A row matches when its title's text equals the text or its tag equals it;
                // writing text.equals(tag) also handles a null tag.
                if (title != null && (title.getText().toString().equals(text) || text.equals(title.getTag()))) {
                    return list.getChildAt(i);
                }
            }
        }
        // Returns null when no laid-out row matches, which tests use to check that a row is gone.
        return null;
    }

    /** Long-presses the first row and drags it below the list. */
    public static void dragFirstRowToTheEnd(ListView list) {
        // Called only for the measure and layout it does, so the list has children to take the
        // touches; the result is ignored.
        row(list, "");
        long t = SystemClock.uptimeMillis();
        // The touch lands at (10,10), inside the first row, and all three events share down time t
        // so they form one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advancing the looper past the long-press timeout lets the long press begin the drag
        // before any move event arrives.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 10, TimeUnit.MILLISECONDS);
        // y = 3000 lies below the 2000-pixel layout, so the row is dropped after the last one.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, 10, 3000, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 10, 3000, 0));
    }

    /**
     * Needs the activity under test to have just started another one; the class is checked first,
     * and the activity is then built and set up with that same intent so its extras reach it.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The download button's text is how these tests follow a dictionary's state.
     */
    static String label(View row) {
        return ((Button) row.findViewById(R.id.buttonDownload)).getText().toString();
    }

    @Test
    public void managerSwitchesOffMovesAndDeletesADictionary() throws Exception {
        DictionaryManager manager = DictionaryCoreTest.installTwoDictionaries();
        MainActivity main = AppHost.launch().get();
        shadowOf(main).clickMenuItem(R.id.action_dicts_manager);
        DictsManagerActivity screen = next(main, DictsManagerActivity.class);
        ListView list = screen.findViewById(R.id.dragSortListView);
        // Whichever of the two dictionaries now answers "apple" is the one that gets switched off
        // and later deleted.
        String first = manager.lookup("apple").source.l();
        // the built-in History has no delete button
        assertEquals(View.INVISIBLE, row(list, "History").findViewById(R.id.buttonDelete).getVisibility());
        View row = row(list, first);
        SwitchCompat onOff = row.findViewById(R.id.switchButton);
        assertTrue(onOff.isChecked());
        // Unchecking must disable the dictionary in the manager at once, so the lookup falls
        // through to the other dictionary.
        onOff.setChecked(false);
        assertTrue(manager.isDisabled(first));
        assertEquals(other(first), manager.lookup("apple").source.l());

        String top = manager.getDicts().get(0).l();
        // After the drag, the dictionary that was first in the manager's order must be last.
        dragFirstRowToTheEnd(list);
        assertEquals(top, manager.getDicts().get(manager.getDicts().size() - 1).l());

        row(list, first).findViewById(R.id.buttonDelete).performClick();
        // Delete asks for confirmation first; only the positive button removes the dictionary, and
        // the idle lets the list refresh before the row is searched for again.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(manager.findDict(first));
        assertNull(row(list, first));
    }

    /** Main screen, dictionary manager, download: the languages come first, then the chosen one's dictionaries. */
    static DictsManagerActivity openDownloads(String language) {
        MainActivity main = AppHost.launch().get();
        shadowOf(main).clickMenuItem(R.id.action_dicts_manager);
        DictsManagerActivity screen = next(main, DictsManagerActivity.class);
        shadowOf(screen).clickMenuItem(R.id.action_download_dicts);
        ShadowLooper.idleMainLooper();
        // No language chosen yet: the languages come first.
        ListView langs = screen.findViewById(R.id.listViewDicts);
        until(() -> langs.getAdapter() != null && langs.getAdapter().getCount() > 0);
        View chosen = row(langs, language);
        // performItemClick needs the adapter position, which is read from the row view that was
        // found.
        langs.performItemClick(chosen, langs.getPositionForView(chosen), 0);
        ShadowLooper.idleMainLooper();
        ListView dicts = screen.findViewById(R.id.listViewDicts);
        until(() -> dicts.getAdapter() != null && dicts.getAdapter().getCount() > 0);
        return screen;
    }

    @Test
    public void aChosenLanguagesDictionaryDownloadsAnswersAndUninstalls() throws Exception {
        ListView dicts = openDownloads("Persian").findViewById(R.id.listViewDicts);
        View row = row(dicts, "English-Persian");
        assertEquals("Download", label(row));
        List<String> shown = new ArrayList<>();
        // Each state change records the row's label at that moment, so the list ends up with the
        // labels in the order a user would see them.
        DictBoxApp.getInstance().addDownloadListener(new DictDownload.DictDownloadListener() {
            @Override
            public void onDownloadStateChanged(DictDownload download, int progress) {
                shown.add(label(row(dicts, "English-Persian")));
            }

            @Override
            public void onDownloadFinished(DictDownload download, boolean ok) {
            }
        });
        row.findViewById(R.id.buttonDownload).performClick();
        DictionaryManager manager = DictionaryManager.getInstance();
        // The download, install and load happen in the background; waiting on isLoaded("enfa")
        // also gives every state callback time to fire.
        until(() -> manager.isLoaded("enfa"));
        // The small pack arrives in one read: 100%, which the row shows as installing.
        assertEquals(Arrays.asList(DictBoxApp.getInstance().getString(R.string.text_installing)), shown);
        // One download installs both directions: enfa answers the English word and faen the
        // Persian one.
        assertEquals("گربه", meaningIn("enfa", "cat"));
        assertEquals("hello", meaningIn("faen", "سلام"));
        row = row(dicts, "English-Persian");
        assertEquals("Installed", label(row));

        // A first tap arms the uninstall, a second asks, yes removes every dictionary of the download.
        row.findViewById(R.id.buttonDownload).performClick();
        // The first tap only changes the label; nothing is removed until the dialog's positive
        // button.
        assertEquals("Uninstall", label(row));
        row.findViewById(R.id.buttonDownload).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Both dictionaries brought in by the download are gone after the uninstall.
        assertFalse(manager.isLoaded("enfa") || manager.isLoaded("faen"));
        assertNull(meaningIn("enfa", "cat"));
        assertEquals("Download", label(row(dicts, "English-Persian")));
    }

    @Test
    public void aDictionaryThatArrivesCutShortIsReportedAsFailed() throws Exception {
        // With cutZips set the server sends truncated archives, so the download has to end with ok
        // false and install nothing.
        server.cutZips = true;
        ListView dicts = openDownloads("Persian").findViewById(R.id.listViewDicts);
        List<Boolean> finished = new ArrayList<>();
        DictBoxApp.getInstance().addDownloadListener(new DictDownload.DictDownloadListener() {
            @Override
            public void onDownloadStateChanged(DictDownload download, int progress) {
            }

            @Override
            public void onDownloadFinished(DictDownload download, boolean ok) {
                finished.add(ok);
            }
        });
        row(dicts, "English-Persian").findViewById(R.id.buttonDownload).performClick();
        // Waits for the finish callback itself; the list must then hold exactly one false.
        until(() -> !finished.isEmpty());
        assertEquals(Arrays.asList(false), finished);
        assertFalse(DictionaryManager.getInstance().isLoaded("enfa"));
        assertEquals("Download", label(row(dicts, "English-Persian")));
    }

    @Test
    public void hdDictionariesOfTheLanguageDownloadTheSameWay() throws Exception {
        DictsManagerActivity screen = openDownloads("Persian");
        shadowOf(screen).clickMenuItem(R.id.action_hd_dicts);
        DownloadHDDictsActivity hd = next(screen, DownloadHDDictsActivity.class);
        ListView list = hd.findViewById(R.id.listViewDicts);
        until(() -> list.getAdapter() != null);
        // Persian offers a single HD dictionary.
        assertEquals(1, list.getAdapter().getCount());
        row(list, "English-Persian HD").findViewById(R.id.buttonDownload).performClick();
        until(() -> DictionaryManager.getInstance().isLoaded("enfa_hd"));
        // Only the start of the HD meaning is checked.
        assertTrue(meaningIn("enfa_hd", "book").startsWith("کتاب؛ "));
        assertEquals("Installed", label(row(list, "English-Persian HD")));
        // An installed dictionary can be downloaded again: the first tap asks.
        Button again = row(list, "English-Persian HD").findViewById(R.id.buttonDownload);
        assertTrue(again.isEnabled());
        again.performClick();
        assertEquals(hd.getString(R.string.text_redownload), again.getText().toString());
    }

    @Test
    public void aPackThatCannotBeFetchedIsReportedAsFailed() throws Exception {
        MainActivity main = AppHost.launch().get();
        shadowOf(main).clickMenuItem(R.id.action_dicts_manager);
        DictsManagerActivity screen = next(main, DictsManagerActivity.class);
        shadowOf(screen).clickMenuItem(R.id.action_dict_packs);
        DownloadDictsPackActivity packs = next(screen, DownloadDictsPackActivity.class);
        ListView list = packs.findViewById(R.id.listViewDicts);
        until(() -> list.getAdapter() != null);
        // The pack screen downloads over Wi-Fi only.
        ConnectivityManager connectivity = packs.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network is registered so the Wi-Fi check passes and the failure can
        // come only from the fetch.
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Stopping the server before the tap makes the pack fetch fail.
        server.stop();
        row(list, "Persian dictionaries").findViewById(R.id.buttonDownload).performClick();
        // The error dialog appears only after the background fetch fails, so the test waits until
        // it is showing.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Downloading failed. Check your internet connection.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // After the failure the pack screen stays open.
        assertFalse(packs.isFinishing());
    }

    /** What the installed dictionary answers for the word in a lookup, or null. */
    public static String meaningIn(String dictId, String word) {
        // Goes through the nodes searchDetailed returns for the word and gives the body of the
        // first one from dictId, so "cat" in "enfa" gives that dictionary's meaning, and after an
        // uninstall it gives null.
        for (DefinitionNode node : DictionaryManager.getInstance().searchDetailed(word, false)) {
            if (node.source.l().equals(dictId)) {
                return node.body;
            }
        }
        return null;
    }

    static String other(String id) {
        // The two installed test dictionaries are fruit and fruitdz; any id other than "fruit"
        // maps to "fruit".
        return id.equals("fruit") ? "fruitdz" : "fruit";
    }
}
