/*
 * Drives the main dictionary screen under Robolectric. Each test starts from AppHost.freshProcess,
 * usually installs a small StarDict test dictionary, launches MainActivity and works its views as
 * a user would. The RecordingWebView shadow keeps every URL loaded into each WebView, so tests
 * assert on the javascript: calls that fill the meaning page by joining those URLs with loaded.
 * The helpers search, loaded and installFruitDictionary are also called from the other test
 * classes. The tests cover lookup and history, shared text, the word list while typing, spelling
 * suggestions, an empty search box, and ads for free and premium users.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvifen.dictbox.adapter.WordSuggestionAdapter;
import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.dictbox.model.TextItem;
import com.dalvifen.dictbox.newiap.PremiumManager;
import com.dalvifen.idictboxfa.R;
import com.google.android.gms.ads.AdView;
import com.googlecode.bribenor.stardict.StarDictTest;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import spellserver.SpellServer;

/**
 * Registering RecordingWebView as a shadow sends every WebView.loadUrl in these tests through it,
 * which loaded relies on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.RecordingWebView.class)
public class MainScreenTest {
    /**
     * Runs before every test, so each test's history and dialog checks start from the state
     * AppHost.freshProcess sets up rather than from the previous test.
     */
    @Before
    public void newProcess() {
        AppHost.freshProcess();
    }


    /** Keeps every URL a WebView is asked to load, javascript: calls included. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * One list per shadow, and so per WebView, in call order; it is never cleared, so a later
         * search's calls add to the earlier ones.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The URL is recorded before delegating so that the base shadow's last-loaded URL,
            // which search reads, is still kept.
            urls.add(url);
            super.loadUrl(url);
        }
    }

    /**
     * The lines are joined with newlines so that one contains check covers every load; the cast
     * works only while the class is run with RecordingWebView or a subclass of it, as
     * PicturesAndBrowserTest's TrackedWebView is.
     */
    static String loaded(WebView view) {
        return String.join("\n", ((RecordingWebView) Shadow.extract(view)).urls);
    }

    /**
     * Writes the "fruit" dictionary into the directory returned for extraDictDirFor(true) and then
     * reloads, so the manager lists it before any activity starts; mkdirs leaves an existing
     * directory as it is.
     */
    static void installFruitDictionary() throws Exception {
        File dir = new File(DictionaryManager.extraDictDirFor(true));
        dir.mkdirs();
        StarDictTest.writeDict(dir, "fruit", false);
        DictionaryManager.getInstance().reloadDicts();
    }

    /** Types the word and presses Enter, then lets the meaning page finish loading. */
    static void search(MainActivity activity, String word) {
        EditText input = activity.findViewById(R.id.editTextInput);
        input.setText(word);
        // An ACTION_DOWN Enter key sent straight to the activity's key listener starts the lookup
        // without any real key dispatch.
        activity.onKey(input, KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        WebView page = activity.findViewById(R.id.webViewMeanings);
        ShadowWebView shadow = shadowOf(page);
        // Robolectric does not render pages, so the test fires onPageFinished itself with the last
        // loaded URL; the setMeaningContent calls that tests check for appear only after this
        // callback.
        shadow.getWebViewClient().onPageFinished(page, shadow.getLastLoadedUrl());
        // Runs the tasks the lookup posted to the main looper before the caller inspects the page.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aTypedWordShowsItsMeaningAndLandsInHistory() throws Exception {
        installFruitDictionary();
        MainActivity activity = AppHost.launch().get();
        search(activity, "banana");
        WebView page = activity.findViewById(R.id.webViewMeanings);
        String loaded = loaded(page);
        // The joined URLs are the failure message; ">yellow <" matches markup text produced from
        // the test dictionary's entry for banana.
        assertTrue(loaded, loaded.contains("javascript:setMeaningContent(") && loaded.contains("Test Fruit") && loaded.contains(">yellow <"));
        assertTrue(WordListManager.getInstance().historyList.containsWord("banana"));
    }

    @Test
    public void sharedTextIsLookedUpOnceAndTheNextWordStaysOnReturn() throws Exception {
        installFruitDictionary();
        // The package is set so that resolveActivity below checks that this app's own manifest
        // routes a plain-text share to MainActivity.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "banana");
        share.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(share, 0).activityInfo.name);
        // Both are set up before the activity is built, because setup runs onCreate with the share
        // intent at once.
        AppHost.useLoopbackServers();
        AppHost.startWorkManager();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, share).setup();
        MainActivity activity = controller.get();
        // The shared text is looked up during setup, without any typing.
        assertEquals("banana", activity.currentWord);

        search(activity, "bazaar");
        // A full stop-and-restart round trip; the share extra is still on the intent, so the word
        // staying "bazaar" shows the shared text is not looked up a second time.
        controller.pause().stop().restart().resume();
        assertEquals("bazaar", activity.currentWord);
    }

    /** Runs the main looper until the check holds; background lookups post their results to it. */
    static void await(BooleanSupplier check) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s; the sleep lets background threads finish and the
        // idle delivers what they posted.
        for (int i = 0; i < 500 && !check.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Fails here once the rounds run out without the check holding.
        assertTrue(check.getAsBoolean());
    }

    /** Types into the search box and lets the 300 ms pause before a search pass. */
    static void type(MainActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.editTextInput)).setText(text);
        // Advances the paused main looper's clock by 300 ms, so delayed search work scheduled
        // after the text change runs.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    static List<String> listedWords(MainActivity activity) {
        ListView list = activity.findViewById(R.id.listViewWords);
        List<String> words = new ArrayList<>();
        // A list that has no adapter yet gives an empty result, so await keeps polling instead of
        // failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            words.add(((WordItem) list.getAdapter().getItem(i)).getWord());
        }
        return words;
    }

    @Test
    public void typingListsWordsFromTheDictionariesAndHistory() throws Exception {
        installFruitDictionary();
        MainActivity activity = AppHost.launch().get();
        // Looking up "bazaar" first puts it in history, so the list for "ba" must mix history with
        // dictionary words such as "Bank", matched here with its case.
        search(activity, "bazaar");
        type(activity, "ba");
        await(() -> listedWords(activity).containsAll(List.of("banana", "band", "Bank", "bazaar")));
    }

    @Test
    public void anUnknownWordGetsSpellingSuggestionsThatLookUp() throws Exception {
        SpellServer server = new SpellServer();
        // Plain HTTP requests that honour these system properties go through the local SpellServer
        // on its port; the finally block clears them and stops the server so later tests are not
        // routed through it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port));
        try {
            installFruitDictionary();
            MainActivity activity = AppHost.launch().get();
            type(activity, "aple");
            RecyclerView suggestions = activity.findViewById(R.id.listViewWordSuggestion);
            // The suggestions list turns visible only after the background spelling lookup posts
            // its result.
            await(() -> suggestions.getVisibility() == View.VISIBLE);
            WordSuggestionAdapter adapter = (WordSuggestionAdapter) suggestions.getAdapter();
            // Position 2 of the server's answer is expected to be "apple", the spelling that the
            // fruit dictionary knows.
            assertEquals("apple", adapter.getItem(2));
            // Without a measure and layout the RecyclerView creates no view holders, and
            // findViewHolderForAdapterPosition would return null.
            suggestions.measure(0, 0);
            suggestions.layout(0, 0, 1000, 1000);
            suggestions.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.word_title).performClick();
            WebView page = activity.findViewById(R.id.webViewMeanings);
            // As in search, the page-finished callback is fired by hand so the chosen word's
            // meaning is written into the page.
            shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
            ShadowLooper.idleMainLooper();
            assertEquals(View.GONE, suggestions.getVisibility());
            assertTrue(loaded(page).contains("Test Fruit") && loaded(page).contains(">round <"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop();
        }
    }

    @Test
    public void anEmptySearchBoxSearchesNothing() throws Exception {
        installFruitDictionary();
        MainActivity activity = AppHost.launch().get();
        WebView page = activity.findViewById(R.id.webViewMeanings);
        // The history size is read before pressing Enter, so any entry added by an empty search
        // would show up as a change.
        int history = WordListManager.getInstance().historyList.getWordCount();
        EditText input = activity.findViewById(R.id.editTextInput);
        activity.onKey(input, KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
        // No setMeaningContent call at all means the page was never filled for the empty input.
        assertFalse(loaded(page).contains("setMeaningContent"));
        assertEquals(history, WordListManager.getInstance().historyList.getWordCount());
    }

    /**
     * Holds only when the container is visible with exactly one child, an AdView whose first child
     * is a TextView reading "Ad".
     */
    static boolean bannerShown(MainActivity activity) {
        ViewGroup container = activity.findViewById(R.id.viewAdsContainer);
        return container.getVisibility() == View.VISIBLE && container.getChildCount() == 1
                && ((TextView) ((AdView) container.getChildAt(0)).getChildAt(0)).getText().equals("Ad");
    }

    /** A banner shows at once; the fifth lookup brings an interstitial. */
    @Test
    public void adsShowForAFreeUser() throws Exception {
        installFruitDictionary();
        MainActivity activity = AppHost.launch().get();
        assertTrue(bannerShown(activity));
        // The dialog current after launch, which may be null; comparing against it later shows
        // whether any new dialog appeared.
        Dialog promo = ShadowDialog.getLatestDialog();
        for (String word : new String[]{"apple", "banana", "band", "bank"}) {
            search(activity, word);
        }
        // Four lookups open no new dialog.
        assertEquals(promo, ShadowDialog.getLatestDialog());
        // The fifth lookup opens a new, showing dialog whose message is "Ad".
        search(activity, "apple");
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad != promo && ad.isShowing());
        assertEquals("Ad", ((TextView) ad.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aPremiumUserSeesNoAds() throws Exception {
        // Sets PremiumManager's private purchased field on the app's billing helper, so the app
        // treats the user as premium without a purchase flow.
        Field purchased = PremiumManager.class.getDeclaredField("purchased");
        purchased.setAccessible(true);
        purchased.set(DictBoxApp.getInstance().getBillingHelper(), true);
        installFruitDictionary();
        MainActivity activity = AppHost.launch().get();
        assertFalse(bannerShown(activity));
        Dialog promo = ShadowDialog.getLatestDialog();
        for (String word : new String[]{"apple", "banana", "band", "bank", "apple"}) {
            search(activity, word);
        }
        // Even after five lookups no new dialog has appeared.
        assertEquals(promo, ShadowDialog.getLatestDialog());
        // nor a native ad in the word-list and quick-navigation dialogs
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        shadowOf(activity).clickMenuItem(R.id.action_bookmark);
        // DialogsTest.shown finds the open dialog by name and hasRow scans its rows; for a premium
        // user neither dialog may hold a row with the kind value checked here.
        assertFalse(DialogsTest.hasRow(DialogsTest.shown(activity, "BookmarkDialog"), o -> ((ListInfo) o).kind == 11));
        activity.findViewById(R.id.buttonQuickNavigate).performClick();
        assertFalse(DialogsTest.hasRow(DialogsTest.shown(activity, "QuickNavigationDialog"), o -> ((TextItem) o).kind == 7));
    }
}
