/*
 * Robolectric tests drive the word book, the list manager and the translator's list screen through
 * their menus, long presses, dialogs and drags, then check what the list views show and what
 * WordListManager holds. Each test resets the process, clears the manager singleton and fills
 * lists directly through WordList methods. It then launches MainActivity and follows each captured
 * start intent by building the target activity itself. Static helpers wrap the recurring steps:
 * reading row labels, switching pager pages, finding dialog lists by fragment tag, long-pressing,
 * confirming alerts and dragging rows. Most helpers idle the main looper after acting, so fragment
 * transactions and posted work finish before the assertions run.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.dalvifen.dictbox.activity.BookmarkTranslatorActivity;
import com.dalvifen.dictbox.activity.BookmarkActivity;
import com.dalvifen.dictbox.activity.WordListOrderActivity;
import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.idictboxfa.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Word-list screens: the word book, list management and the translator's lists. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.RecordingWebView.class)
public class WordListScreensTest {

    /** Each test starts from the lists in its own app folder. */
    @Before
    public void freshLists() {
        AppHost.freshProcess();
        // Nulling the singleton makes the next getInstance call build a new manager rather than
        // reuse one holding an earlier test's lists.
        WordListManager.instance = null;
    }

    /**
     * Gives one label per adapter row: a WordItem yields its word, and any other item is cast to
     * ListInfo and yields its title, so an adapter holding another type fails with
     * ClassCastException.
     */
    static List<String> words(AdapterView<?> list) {
        List<String> words = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            words.add(item instanceof WordItem ? ((WordItem) item).getWord() : ((ListInfo) item).title);
        }
        return words;
    }

    /** Logs the words a second apart, oldest first. */
    static void fill(WordList list, String... words) {
        // Times start at a fixed instant and grow by 1000 ms per index, so for "kiwi", "apple",
        // "mango" kiwi is oldest and mango newest; a newest-first screen then shows mango, apple,
        // kiwi.
        for (int i = 0; i < words.length; i++) {
            list.logWordAt(words[i], new Date(1_600_000_000_000L + i * 1000L), false, false, new HashMap(), new HashMap());
        }
    }

    /** The pager's page at position, shown. */
    static View page(FragmentActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Passing false skips the smooth scroll so the switch is immediate, and the idle lets the
        // pager attach that page's fragment.
        pager.setCurrentItem(position, false);
        ShadowLooper.idleMainLooper();
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives the
        // fragments it creates, so this finds the page without holding the adapter.
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
        return fragment.getView();
    }

    static ListView listOf(View page) {
        return page.findViewById(R.id.listViewWords);
    }

    static ListView dialogList(FragmentActivity activity, String tag) {
        // Idling first commits a DialogFragment shown by the preceding click, so the lookup by tag
        // can find it.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog.getDialog().findViewById(R.id.listWords);
    }

    static void longPress(ListView list, int position) {
        // Calls the listener directly with a null view, and the position doubles as the id, so no
        // touch handling is involved; the idle afterwards lets the edit controls appear.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ShadowLooper.idleMainLooper();
    }

    static void confirm() {
        // Works only if the preceding action showed an AlertDialog, because it presses the
        // positive button of the most recent one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Background tasks run at once, so their results are in place when the main looper idles. */
    static MainActivity launch() {
        MainActivity main = AppHost.launch().get();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return main;
    }

    static BookmarkActivity openWordBook(MainActivity main) {
        // The menu item only records a start intent; the test builds the BookmarkActivity from it,
        // since nothing launches it otherwise.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_wordbook));
        Intent intent = shadowOf(main).getNextStartedActivity();
        BookmarkActivity book = Robolectric.buildActivity(BookmarkActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return book;
    }

    @Test
    public void browseListsAndOpenAWordOnTheMainScreen() throws Exception {
        // The dictionary gives the clicked word meanings to render at the end.
        MainScreenTest.installFruitDictionary();
        MainActivity main = launch();
        WordListManager lists = WordListManager.getInstance();
        fill(lists.historyList, "apple", "banana");
        lists.bookmarksList.logWord("cherry");
        lists.notesList.recordWord("damson", "a small plum");
        lists.getOrCreateList("Fruits").logWord("elder");

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_wordbook));
        Intent started = shadowOf(main).getNextStartedActivity();
        BookmarkActivity book = Robolectric.buildActivity(BookmarkActivity.class, started).setup().get();
        ViewPager pager = book.findViewById(R.id.viewPager);
        // Pages 0, 1 and 3 show history, bookmarks and notes, and the first custom list follows at
        // page 4.
        assertEquals("Fruits", pager.getAdapter().getPageTitle(4));
        assertEquals(List.of("cherry"), words(listOf(page(book, 1))));
        ListView notes = listOf(page(book, 3));
        assertEquals(List.of("damson"), words(notes));
        assertEquals("a small plum", ((TextView) notes.getChildAt(0).findViewById(R.id.textViewSub)).getText().toString());
        assertEquals(List.of("elder"), words(listOf(page(book, 4))));
        ListView history = listOf(page(book, 0));
        // "banana" was logged a second after "apple", so newest first puts it on top.
        assertEquals(List.of("banana", "apple"), words(history));

        // Row 1 is "apple"; the click finishes the word book with a result intent.
        shadowOf(history).performItemClick(1);
        assertTrue(book.isFinishing());
        // The result is handed back to MainActivity by hand, because the test built the word book
        // itself rather than letting MainActivity receive it.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(book).getResultIntent());
        WebView meanings = main.findViewById(R.id.webViewMeanings);
        // Reporting the last loaded URL as finished lets MainActivity go on to show the chosen
        // word's meanings.
        shadowOf(meanings).getWebViewClient().onPageFinished(meanings, shadowOf(meanings).getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        assertEquals("apple", main.currentWord);
        assertTrue(MainScreenTest.loaded(meanings).contains(">round <"));
    }

    @Test
    public void copyDeleteAndSortWords() {
        MainActivity main = launch();
        WordListManager lists = WordListManager.getInstance();
        fill(lists.historyList, "kiwi", "apple", "mango");
        BookmarkActivity book = openWordBook(main);
        View history = page(book, 0);
        ListView list = listOf(history);
        assertEquals(List.of("mango", "apple", "kiwi"), words(list));

        // copy "mango" to Remembered
        longPress(list, 0);
        history.findViewById(R.id.tv_Copy).performClick();
        ListView targets = dialogList(book, "CopyToWordListDialog");
        // Row 1 of the copy targets is checked to be Remembered before it is clicked.
        assertEquals("Remembered", ((ListInfo) targets.getAdapter().getItem(1)).fileName);
        shadowOf(targets).performItemClick(1);
        ShadowLooper.idleMainLooper();
        assertTrue(lists.rememberedList.containsWord("mango"));
        // The history still holds 3 words, so copying leaves the source list as it was.
        assertEquals(3, lists.historyList.getWordCount());

        // Done, then delete "apple"
        book.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        // Row 1 is still "apple", because the copy did not change the history view.
        longPress(list, 1);
        history.findViewById(R.id.tv_Delete).performClick();
        confirm();
        assertEquals(List.of("mango", "kiwi"), words(listOf(history)));
        assertFalse(lists.historyList.containsWord("apple"));

        // sort by word
        book.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
        // Menu.FIRST opens the sort dialog, and option 0 orders by word, so "kiwi" comes before
        // "mango".
        shadowOf(dialogList(book, "SortDialog")).performItemClick(0);
        assertEquals(List.of("kiwi", "mango"), words(listOf(page(book, 0))));
    }

    static WordListOrderActivity openListManager(MainActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_bookmark));
        ListView rows = dialogList(main, "BookmarkDialog");
        // The last row of the bookmark dialog opens the list manager.
        shadowOf(rows).performItemClick(rows.getAdapter().getCount() - 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        WordListOrderActivity manager = Robolectric.buildActivity(WordListOrderActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return manager;
    }

    /** Types the name into the add/rename dialog and presses its button. */
    static void enterName(WordListOrderActivity manager, String name) {
        ShadowLooper.idleMainLooper();
        // The dialog is looked up on each call, so a second call after a refused name types into
        // the same dialog.
        DialogFragment dialog = (DialogFragment) manager.getSupportFragmentManager().findFragmentByTag("AddNewBookMarkDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.editText)).setText(name);
        dialog.getDialog().findViewById(R.id.addBtn).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * getChildAt takes an index among laid-out children, which equals the adapter position only
     * while the list shows its first row at the top.
     */
    static void check(ListView lists, int position, boolean checked) {
        ((CheckBox) lists.getChildAt(position).findViewById(R.id.checkBoxSelection)).setChecked(checked);
    }

    static void drag(ListView list, int from, int to) {
        // All three events share one down time and event time t; row positions are read before any
        // movement.
        long t = SystemClock.uptimeMillis();
        View a = list.getChildAt(from), b = list.getChildAt(to);
        float x = a.getWidth() / 2f;
        // Pressing one pixel inside the source row's top at its horizontal middle keeps the touch
        // on that row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, a.getTop() + 1, 0));
        // Advancing the looper by the long-press timeout lets the list treat the press as the
        // start of a drag before the move arrives.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, b.getTop() + 1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, b.getTop() + 1, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addRenameReorderAndDeleteLists() {
        MainActivity main = launch();
        WordListManager.getInstance().getOrCreateList("Verbs").logWord("run");
        WordListOrderActivity manager = openListManager(main);
        ListView lists = manager.findViewById(R.id.dragSortListView);
        assertEquals(List.of("Verbs"), words(lists));

        manager.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        enterName(manager, "Nouns");
        assertEquals(List.of("Verbs", "Nouns"), words(lists));

        // Dragging row 1 onto row 0 moves "Nouns" above "Verbs".
        drag(lists, 1, 0);
        assertEquals(List.of("Nouns", "Verbs"), words(lists));

        // After the reorder, row 1 is "Verbs", the list holding "run", so the rename must carry
        // that word to "Actions".
        check(lists, 1, true);
        manager.findViewById(R.id.tv_Rename).performClick();
        enterName(manager, "Actions");
        WordList renamed = WordListManager.getInstance().findOpenList("Actions");
        assertTrue(renamed.containsWord("run"));
        assertNull(WordListManager.getInstance().findOpenList("Verbs"));

        // Unchecking row 1 leaves only "Nouns" selected when Delete is pressed.
        check(lists, 1, false);
        check(lists, 0, true);
        manager.findViewById(R.id.tv_Delete).performClick();
        confirm();
        assertFalse(words(lists).contains("Nouns"));
        assertNull(WordListManager.getInstance().findOpenList("Nouns"));

        // the word book shows the lists the manager left
        ViewPager pager = openWordBook(main).findViewById(R.id.viewPager);
        assertEquals("Actions", pager.getAdapter().getPageTitle(pager.getAdapter().getCount() - 1));
    }

    @Test
    public void aRenameToAnEmptyOrTakenNameIsRefused() {
        MainActivity main = launch();
        WordListManager.getInstance().getOrCreateList("Verbs");
        WordListManager.getInstance().getOrCreateList("Nouns");
        WordListOrderActivity manager = openListManager(main);
        ListView lists = manager.findViewById(R.id.dragSortListView);
        check(lists, 0, true);

        manager.findViewById(R.id.tv_Rename).performClick();
        // An empty name is refused without closing the dialog.
        enterName(manager, "");
        assertNotNull("the dialog stays open", manager.getSupportFragmentManager().findFragmentByTag("AddNewBookMarkDialog"));
        // "nouns" differs from the existing "Nouns" only in case, yet the test expects a refusal
        // toast, so the name check ignores case.
        enterName(manager, "nouns");
        assertEquals("Can't create nouns. Please try another name.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Verbs", "Nouns"), words(lists));
        assertNotNull(WordListManager.getInstance().findOpenList("Verbs"));
    }

    @Test
    public void translatorHistoryAndBookmarks() {
        launch();
        // The translator screen shows "dbsHistory" on page 0 and "dbsBookmark" on page 1, as the
        // later assertions show.
        WordList history = WordListManager.getInstance().getOrCreateList("dbsHistory");
        history.addOrUpdateWord("hello", "salam", "", "en", "fa", false, false);
        history.addOrUpdateWord("merci", "thanks", "", "fr", "en", false, false);
        WordList bookmarks = WordListManager.getInstance().getOrCreateList("dbsBookmark");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookmarkTranslatorActivity.class);
        BookmarkTranslatorActivity screen = Robolectric.buildActivity(BookmarkTranslatorActivity.class, intent).setup().get();

        View page = page(screen, 0);
        ListView list = listOf(page);
        // The test does not fix the row order, so rows are found with indexOf.
        List<String> shown = words(list);
        assertEquals(2, shown.size());
        longPress(list, shown.indexOf("hello"));
        page.findViewById(R.id.tv_Copy).performClick();
        // Copy target 0 is the bookmark list, and containsWordEntry checks the word together with
        // its language pair.
        shadowOf(dialogList(screen, "CopyToWordListTranslatorDialog")).performItemClick(0);
        assertTrue(bookmarks.containsWordEntry("hello", "en", "fa"));

        // The page is fetched again after the copy before the "merci" row is looked up.
        page = page(screen, 0);
        longPress(listOf(page), words(listOf(page)).indexOf("merci"));
        page.findViewById(R.id.tv_Delete).performClick();
        confirm();
        assertEquals(List.of("hello"), words(listOf(page(screen, 0))));

        // "Delete all" on the bookmarks tab
        assertEquals(List.of("hello"), words(listOf(page(screen, 1))));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        screen.findViewById(R.id.btnDeleteAll).performClick();
        confirm();
        assertEquals(0, bookmarks.getWordCount());
        // "Delete all" on the bookmarks tab leaves the history's one remaining word in place.
        assertEquals(1, history.getWordCount());

        // Clicking the remaining history row returns the word and its languages as "word", "from"
        // and "to" extras.
        shadowOf(listOf(page(screen, 0))).performItemClick(0);
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("hello", result.getStringExtra("word"));
        assertEquals("en", result.getStringExtra("from"));
        assertEquals("fa", result.getStringExtra("to"));
    }
}
