/*
 * Walks the flashcard flow from the main screen: the list of word lists, a list's preview, the
 * card pager, the jump list and autoplay. Every test starts from a fresh process with
 * WordListManager cleared. reviewHistory fills History with three words, opens it through preview
 * and review, and registers a real FlashcardService binder so the card screen can bind to it.
 * Timed behaviour is driven by idling the main looper for set durations.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.dalvifen.dictbox.activity.FlashCardActivity;
import com.dalvifen.dictbox.activity.FlashCardWordListActivity;
import com.dalvifen.dictbox.activity.FlashCardWordListPreviewActivity;
import com.dalvifen.dictbox.activity.ListFlashCardActivity;
import com.dalvifen.dictbox.adapter.WordFragmentAdapter;
import com.dalvifen.dictbox.service.FlashcardService;
import com.dalvifen.idictboxfa.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Flashcards, from the list of lists the main screen opens. */
@RunWith(RobolectricTestRunner.class)
public class FlashcardsTest {

    @Before
    public void freshLists() {
        // Both resets run before every test, so words saved in one test never show up in the next
        // test's lists.
        AppHost.freshProcess();
        WordListManager.instance = null;
    }

    MainActivity main;

    /** The main screen's list of lists. */
    ListFlashCardActivity chooseList() {
        main = AppHost.launch().get();
        // openFlashCards only starts an intent, and the list screen is then built from that
        // intent.
        main.openFlashCards();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ListFlashCardActivity.class, intent).setup().get();
    }

    /** History holding kiwi, apple, mango (newest last), previewed and then reviewed. */
    FlashCardActivity reviewHistory() {
        ListFlashCardActivity lists = chooseList();
        WordList history = WordListManager.getInstance().historyList;
        // The words are added oldest first, so mango is the newest.
        WordListScreensTest.fill(history, "kiwi", "apple", "mango");
        history.save(true);
        // Position 0 of the list of lists is History.
        shadowOf((ListView) lists.findViewById(R.id.listWords)).performItemClick(0);
        Intent intent = shadowOf(lists).getNextStartedActivity();
        FlashCardWordListPreviewActivity preview = Robolectric.buildActivity(FlashCardWordListPreviewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The preview shows the newest word first, the reverse of the order the words were added.
        assertEquals(WordListScreensTest.words(preview.findViewById(R.id.listViewWords)), List.of("mango", "apple", "kiwi"));
        preview.findViewById(R.id.btnReviewWord).performClick();
        intent = shadowOf(preview).getNextStartedActivity();

        // the system binds the activity to the autoplay service
        Application app = RuntimeEnvironment.getApplication();
        // Without a registered binder, bindService would connect to nothing; this hands the card
        // screen the binder of a real, created FlashcardService.
        FlashcardService service = Robolectric.buildService(FlashcardService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FlashcardService.class), service.onBind(null));
        FlashCardActivity cards = Robolectric.buildActivity(FlashCardActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return cards;
    }

    static ViewPager pager(FlashCardActivity cards) {
        return cards.findViewById(R.id.viewPager);
    }

    @Test
    public void theCardsFollowTheList() {
        FlashCardActivity cards = reviewHistory();
        ViewPager pager = pager(cards);
        WordFragmentAdapter deck = (WordFragmentAdapter) pager.getAdapter();
        // The deck keeps the preview's order, so mango is at 0 and kiwi at 2.
        assertEquals(3, deck.getCount());
        assertEquals("mango", deck.getWord(0));
        assertEquals("apple", deck.getWord(1));
        assertEquals("kiwi", deck.getWord(2));

        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        View card = cards.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":1").getView();
        card.findViewById(R.id.layout_flashcard_container).performClick();
        assertEquals("the card turns to its picture", 2, cards.displayMode);
        // The bookmark icon adds the word to the remembered list and must leave the pager on the
        // same card.
        card.findViewById(R.id.imgBookMark).performClick();
        assertTrue(WordListManager.getInstance().rememberedList.containsWord("apple"));
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void theJumpReturnsTheChosenIndex() {
        FlashCardActivity cards = reviewHistory();
        // Menu.FIRST + 2 is the item that opens the word list used for jumping.
        cards.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 2));
        Intent started = shadowOf(cards).getNextStartedActivity();
        FlashCardWordListActivity list = Robolectric.buildActivity(FlashCardWordListActivity.class, started).setup().get();
        ListView rows = list.findViewById(R.id.listWords);
        assertEquals("kiwi", rows.getAdapter().getItem(2));
        // Tapping row 2, kiwi, sets the result extra FLASHCARDINDEX to 2.
        shadowOf(rows).performItemClick(2);
        assertEquals(2, shadowOf(list).getResultIntent().getIntExtra("FLASHCARDINDEX", -1));

        // Passing that result back to the card screen moves the pager to index 2.
        shadowOf(cards).receiveResult(started, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals(2, pager(cards).getCurrentItem());
    }

    @Test
    public void autoplayMovesToTheNextCardAfterItsInterval() {
        FlashCardActivity cards = reviewHistory();
        // the settings dialog's slider at 13 of 14: a card every 3 seconds
        cards.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 1));
        ShadowLooper.idleMainLooper();
        DialogFragment settings = (DialogFragment) cards.getSupportFragmentManager().findFragmentByTag("FlashCardSettingsDialog");
        ((SeekBar) settings.getDialog().findViewById(R.id.seekBarTimeInterval)).setProgress(13);
        // The interval is set before the dialog is dismissed, and autoplay is started only after
        // that.
        settings.dismiss();

        // Menu.FIRST starts autoplay.
        cards.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
        // At 2 s the first card is still showing, at 3 s the pager moves to 1, and at 6 s in total
        // it reaches 2.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0, pager(cards).getCurrentItem());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, pager(cards).getCurrentItem());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(2, pager(cards).getCurrentItem());
    }

    @Test
    public void anEmptyListIsRefused() {
        ListFlashCardActivity lists = chooseList();
        ListView rows = lists.findViewById(R.id.listWords);
        // Clears any starts left from setup, so only a start caused by the tap could be seen.
        shadowOf(lists).clearNextStartedActivities();
        // In a fresh process the list at row 1 holds no words, so the tap must start nothing and
        // show the list-empty message.
        shadowOf(rows).performItemClick(1);
        assertNull(shadowOf(lists).getNextStartedActivity());
        assertEquals(lists.getString(R.string.text_list_empty),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
