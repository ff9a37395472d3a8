/*
 * Covers pictures for a word and the in-app browser. An ImageSearchServer serves search pages and
 * picture files, ImageSearchLoader.searchBaseUrl points at it, and the TrackedWebView shadow keeps
 * every WebView that loads a URL, so searchView can find the WebView running an image search.
 * answerSearch plays both the page load and the injected script's reply, passing picture addresses
 * back to the WebView client as a dbevent URL. The tests check that a picture is cached and shown,
 * replaced through the picker and cleared from settings, that a word without pictures hides its
 * section, and that a word selected on a site is looked up, bookmarked and that the site reopens
 * from history.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;

import com.dalvifen.dictbox.activity.OnlineImagesActivity;
import com.dalvifen.dictbox.activity.PreferenceActivity;
import com.dalvifen.dictbox.activity.WebBrowserActivity;
import com.dalvifen.dictbox.adapter.PreferenceAdapter;
import com.dalvifen.dictbox.model.ImageSearchLoader;
import com.dalvifen.dictbox.model.MenuItem2;
import com.dalvifen.dictbox.model.SiteItem;
import com.dalvifen.idictboxfa.R;

import imagesearch.ImageSearchServer;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Pictures for a word and the in-app browser. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PicturesAndBrowserTest.TrackedWebView.class)
public class PicturesAndBrowserTest {

    /** Also keeps every WebView that loads a page, so that the image search's own WebView can be found. */
    @Implements(WebView.class)
    public static class TrackedWebView extends MainScreenTest.RecordingWebView {
        /**
         * Static, so it holds views from every shadow; startServer clears it so views from an
         * earlier test cannot match.
         */
        static final List<WebView> all = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // realView is the WebView the shadow belongs to; the contains check keeps one entry
            // per view even when it loads many URLs, such as the injected script.
            if (!all.contains(realView)) {
                all.add((WebView) realView);
            }
            // The superclass records the URL for MainScreenTest.loaded.
            super.loadUrl(url);
        }
    }

    ImageSearchServer server;

    @Before
    public void startServer() throws Exception {
        AppHost.freshProcess();
        server = new ImageSearchServer();
        // Set before any activity starts, so every image search goes to the local server.
        ImageSearchLoader.searchBaseUrl = server.baseUrl;
        TrackedWebView.all.clear();
        MainScreenTest.installFruitDictionary();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The newest WebView showing an image search for the word. */
    WebView searchView(String word) {
        // Scans from the newest view back, so the picker's search, made after the main screen's,
        // is the one returned.
        for (int i = TrackedWebView.all.size() - 1; i >= 0; i--) {
            String url = shadowOf(TrackedWebView.all.get(i)).getLastLoadedUrl();
            // The trailing "&" makes the word the whole q value, so a search for "band" cannot
            // match one for a longer word starting with it.
            if (url != null && url.startsWith(server.baseUrl + "/search?q=" + word + "&")) {
                return TrackedWebView.all.get(i);
            }
        }
        throw new AssertionError("no image search for " + word);
    }

    /**
     * The search page finishes loading, js/gimages.js is injected, and the page answers as that script
     * does: the first max http image addresses, as dbevent://onLoaded&encoded {"items":[...]}.
     */
    static void answerSearch(WebView view, int max) throws Exception {
        ShadowWebView shadow = shadowOf(view);
        String pageUrl = shadow.getLastLoadedUrl();
        // Finishing the page makes the client inject its script; the check that follows requires
        // that script to carry the limit "r.length < max;".
        shadow.getWebViewClient().onPageFinished(view, pageUrl);
        assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().startsWith("javascript:(function")
                && shadow.getLastLoadedUrl().contains("r.length < " + max + ";"));
        // The same page the WebView was given is fetched directly, so the answer holds the
        // addresses the server actually serves.
        String page = IOUtils.toString(new URL(pageUrl), StandardCharsets.UTF_8);
        JSONArray items = new JSONArray();
        Matcher img = Pattern.compile("<img[^>]* src=\"(http[^\"]+)\"").matcher(page);
        // Takes img src values starting with http, in page order and up to max; with max 1 only
        // the first picture is sent.
        while (img.find() && items.length() < max) {
            items.put(img.group(1));
        }
        String answer = "dbevent://onLoaded&" + Uri.encode(new JSONObject().put("items", items).toString());
        // The client must take over the dbevent URL, returning true, rather than let the WebView
        // load it.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, answer));
    }

    /**
     * Like MainScreenTest.await but idling before each sleep; about 5 s at most.
     */
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static int rowOf(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            // Every row is taken to be a WordItem; a title that is not found fails the test.
            if (title.equals(((WordItem) list.getItemAtPosition(i)).getWord())) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void aChosenPictureIsCachedShownForTheWordAndClearedFromSettings() throws Exception {
        MainActivity main = AppHost.launch().get();
        MainScreenTest.search(main, "banana");
        WebView meanings = main.findViewById(R.id.webViewMeanings);
        String cached = ImageSearchDictionary.getOriginPath("banana");
        // The expected call that shows the cached file, with the path escaped as it appears inside
        // a JavaScript string.
        String showCached = "updatePicDictWithURL('file:///" + StringEscapeUtils.escapeEcmaScript(cached) + "')";

        // The main screen's own picture search takes the first picture found.
        answerSearch(searchView("banana"), 1);
        idleUntil(() -> MainScreenTest.loaded(meanings).contains(showCached));
        // The cached file holds the bytes of the first picture the server lists.
        assertArrayEquals(server.picture("banana-bunch"), Files.readAllBytes(new File(cached).toPath()));

        // Tapping the picture opens the picker, which shows every picture found.
        shadowOf(meanings).getWebViewClient().shouldOverrideUrlLoading(meanings,
                "dbevent://changePictureImage&" + Uri.encode("file:///" + cached));
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        OnlineImagesActivity picker = Robolectric.buildActivity(OnlineImagesActivity.class, pick).setup().get();
        // The picker runs its own search, which asks for up to 30 pictures.
        answerSearch(searchView("banana"), 30);
        GridView grid = picker.findViewById(R.id.gridview);
        assertEquals(server.search("banana").size(), grid.getAdapter().getCount());

        // Choosing position 1 picks the second picture, which the cache must then hold.
        grid.performItemClick(null, 1, 1);
        idleUntil(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Robolectric does not deliver the result between activities, so the picker's result is
        // handed to the main screen here.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertArrayEquals(server.picture("banana-split"), Files.readAllBytes(new File(cached).toPath()));
        String shown = MainScreenTest.loaded(meanings);
        // The cached picture is shown again after the change event, which reloads the replaced
        // file.
        assertTrue(shown.lastIndexOf(showCached) > shown.indexOf("changePictureImage"));
        // The flashcards show the word's thumbnail.
        assertTrue(new File(ImageSearchDictionary.getThumbPath("banana")).length() > 0);

        // Settings: clear the picture cache.
        shadowOf(main).clickMenuItem(R.id.action_preference);
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView rows = settings.findViewById(R.id.listWords);
        // Clicks the row whose type is CLEAR_IMAGE_CACHE; the confirmation dialog it opens is
        // accepted below.
        for (int i = 0; i < rows.getCount(); i++) {
            if (((MenuItem2) rows.getItemAtPosition(i)).type == PreferenceAdapter.ItemType.CLEAR_IMAGE_CACHE) {
                rows.performItemClick(null, i, i);
            }
        }
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ImageSearchDictionary.hasOriginal("banana"));
        assertFalse(new File(ImageSearchDictionary.getThumbPath("banana")).exists());
    }

    @Test
    public void aWordWithNoPicturesHidesThePictureSection() throws Exception {
        MainActivity main = AppHost.launch().get();
        MainScreenTest.search(main, "band");
        // The server has no pictures for "band", so the answer carries an empty items list.
        answerSearch(searchView("band"), 1);
        WebView meanings = main.findViewById(R.id.webViewMeanings);
        idleUntil(() -> MainScreenTest.loaded(meanings).contains("hideDictMeaning('wikipic')"));
        assertFalse(MainScreenTest.loaded(meanings).contains("updatePicDictWithURL"));
        // Nothing is cached for a word with no pictures.
        assertFalse(ImageSearchDictionary.hasOriginal("band"));
    }

    @Test
    public void aWordSelectedOnASiteIsLookedUpAndTheSiteReopensFromHistory() throws Exception {
        MainActivity main = AppHost.launch().get();
        ListView rows = main.findViewById(R.id.listViewWords);
        // The word list's row titled with the online-dictionary string opens the browser.
        int row = rowOf(rows, main.getString(R.string.activity_onlineDict));
        rows.performItemClick(null, row, row);
        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // Open a site typed in the address box; once loaded it is in the history.
        ((SearchView) browser.findViewById(R.id.searchView)).setQuery("localhost/fruit.html", true);
        ShadowLooper.idleMainLooper();
        String site = "http://localhost/fruit.html";
        WebView page = browser.findViewById(R.id.webViewMeaning);
        assertEquals(site, shadowOf(page).getLastLoadedUrl());
        // The page-finished callback is what adds the site to the browser history.
        shadowOf(page).getWebViewClient().onPageFinished(page, site);

        // Select a word on the page and choose "DB Translate": its meaning shows in the quick-lookup panel.
        ActionMode mode = page.startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode m, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode m, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode m) { }
        }, ActionMode.TYPE_FLOATING);
        // Item 0 of the menu the app adds to the selection is the one that looks the word up.
        mode.getMenu().performIdentifierAction(0, 0);
        ShadowLooper.idleMainLooper();
        // The script result is a JSON-quoted string with a trailing comma; the history check below
        // shows it is reduced to "banana" before the lookup.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"banana,\"");
        WebView panel = browser.findViewById(R.id.webViewQuickLookup);
        // As with the main page, the panel is filled only after its page-finished callback.
        shadowOf(panel).getWebViewClient().onPageFinished(panel, shadowOf(panel).getLastLoadedUrl());
        String shown = MainScreenTest.loaded(panel);
        assertTrue(shown, shown.contains("javascript:setMeaningContent(") && shown.contains("a long yellow fruit"));
        assertTrue(WordListManager.getInstance().historyList.containsWord("banana"));

        // Bookmark it from the panel.
        browser.findViewById(R.id.buttonBookmarkAddRemove).performClick();
        assertTrue(WordListManager.getInstance().bookmarksList.containsWord("banana"));

        // Back to the history, newest first; open the site again.
        browser.onBackPressed();
        ShadowLooper.idleMainLooper();
        ListView history = browser.findViewById(R.id.listWords);
        assertEquals(site, ((SiteItem) history.getItemAtPosition(0)).url());
        // Tapping the entry asks for confirmation; accepting it loads the site again.
        history.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(site, shadowOf((WebView) browser.findViewById(R.id.webViewMeaning)).getLastLoadedUrl());
    }
}
