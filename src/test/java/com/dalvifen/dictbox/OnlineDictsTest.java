/*
 * Checks online dictionaries, web dictionaries and online translation against local HTTP servers.
 * Before each test the Constants URLs are pointed at an AppServer and a WebServices instance, and
 * after it they are restored from saved. The tests walk the web-dictionary chooser (language list,
 * per-language switches, drag to reorder), the online screen as a free user (a browser intent) and
 * as a premium user (ViewPager tabs), translation in the main screen and in the floating window,
 * and the Urban Dictionary and Wikipedia sections, including a service that answers with errors.
 * Premium is switched on by buyPremium through reflection on the billing helper. Waits use
 * DictDownloadsTest.until, and page contents are read through MainScreenTest's recording WebView
 * shadow.
 */
package com.dalvifen.dictbox;

import static com.dalvifen.dictbox.DictDownloadsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.dalvifen.dictbox.activity.OnlineActivity;
import com.dalvifen.dictbox.activity.ReOrderActivity;
import com.dalvifen.dictbox.activity.WebDictsLangActivity;
import com.dalvifen.dictbox.activity.WebDictsOfLangActivity;
import com.dalvifen.dictbox.service.ServiceFloating;
import com.dalvifen.idictboxfa.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import appserver.AppServer;
import webservices.WebServices;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** Online dictionaries, web dictionaries and online translation against loopback stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.RecordingWebView.class)
public class OnlineDictsTest {
    /**
     * AppServer answers the app's own API under apiBaseUrl, serving the app config and the
     * web-dictionary pages.
     */
    AppServer server;
    /**
     * WebServices answers Urban Dictionary, Wikipedia and Google Translate requests; setting its
     * unavailable flag makes it answer with errors.
     */
    WebServices services;

    @Before
    public void startServers() throws Exception {
        server = new AppServer();
        services = new WebServices();
        // The original values are taken before being overwritten, in the order stopServers
        // restores them.
        saved = new String[] {Constants.apiBaseUrl, Constants.urbanDictionaryUrl, Constants.wikipediaUrl, Constants.googleTranslateUrl};
        Constants.apiBaseUrl = server.baseUrl;
        Constants.urbanDictionaryUrl = services.baseUrl;
        // The "/%s" lets the app format the word into the path, as it does with the real Wikipedia
        // address.
        Constants.wikipediaUrl = services.baseUrl + "/%s";
        Constants.googleTranslateUrl = services.baseUrl;
    }

    /**
     * Indexes 0 to 3 hold apiBaseUrl, urbanDictionaryUrl, wikipediaUrl and googleTranslateUrl.
     */
    String[] saved;

    @After
    public void stopServers() {
        server.stop();
        services.stop();
        Constants.apiBaseUrl = saved[0];
        Constants.urbanDictionaryUrl = saved[1];
        Constants.wikipediaUrl = saved[2];
        Constants.googleTranslateUrl = saved[3];
    }

    /** The billing stand-in reports the purchase; only tests do this. */
    static void buyPremium() throws Exception {
        // The field is looked up on the billing helper's runtime class; the dictionaries are
        // reloaded afterwards so that the purchase takes effect in the lists they build.
        Field purchased = DictBoxApp.getInstance().getBillingHelper().getClass().getDeclaredField("purchased");
        purchased.setAccessible(true);
        purchased.set(DictBoxApp.getInstance().getBillingHelper(), true);
        DictionaryManager.getInstance().reloadDicts();
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Each row of the reorder list is a SearchResult; only its title is compared.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((SearchResult) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    /** Taps the language and opens its web dictionaries; they are saved when the screen stops. */
    ActivityController<WebDictsOfLangActivity> ofLang;

    ListView dictsOf(WebDictsLangActivity langs, String language) {
        // Stopping the previous per-language screen first is what saves its switches, which the
        // second visit in the test depends on.
        if (ofLang != null) {
            ofLang.pause().stop();
        }
        ListView langList = langs.findViewById(R.id.listViewDicts);
        // The language list fills asynchronously, so the test waits until it has rows before
        // tapping one.
        until(() -> langList.getAdapter() != null && langList.getAdapter().getCount() > 0);
        View row = DictDownloadsTest.row(langList, language);
        langList.performItemClick(row, langList.getPositionForView(row), 0);
        // Tapping a language only records a started intent; the test builds the per-language
        // screen from that intent itself.
        ofLang = Robolectric.buildActivity(WebDictsOfLangActivity.class, shadowOf(langs).getNextStartedActivity()).setup();
        ListView offered = ofLang.get().findViewById(R.id.listViewDicts);
        until(() -> offered.getAdapter() != null && offered.getAdapter().getCount() > 0);
        return offered;
    }

    static SwitchCompat switchOf(ListView list, String title) {
        return DictDownloadsTest.row(list, title).findViewById(R.id.switchButton);
    }

    @Test
    public void webDictionariesOfALanguageAreChosenOrderedAndOpenTheWord() throws Exception {
        MainActivity main = AppHost.launch().get();
        // The app config brings the app language's web dictionaries.
        until(() -> main.getStoredArray().length() == 1);
        shadowOf(main).clickMenuItem(R.id.action_manageonlineDict);
        ActivityController<ReOrderActivity> reorder = Robolectric.buildActivity(ReOrderActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ListView ordered = reorder.get().findViewById(R.id.dragSortListView);
        // At first only the dictionary brought by the app config is chosen.
        assertEquals(Arrays.asList("Persian-English"), titles(ordered));

        // English: two switched on, one of them off again; then, on a second visit, the saved one off and on.
        shadowOf(reorder.get()).clickMenuItem(Menu.FIRST);
        reorder.pause();
        WebDictsLangActivity langs = DictDownloadsTest.next(reorder.get(), WebDictsLangActivity.class);
        ListView offered = dictsOf(langs, "English");
        switchOf(offered, "English-French").setChecked(true);
        switchOf(offered, "English-Persian").setChecked(true);
        // Switching English-Persian on and then off again must leave only English-French chosen.
        switchOf(offered, "English-Persian").setChecked(false);
        offered = dictsOf(langs, "English");
        // The second visit shows the switch saved when the first screen stopped.
        assertTrue(switchOf(offered, "English-French").isChecked());
        switchOf(offered, "English-French").setChecked(false);
        switchOf(offered, "English-French").setChecked(true);
        // Stopping saves this second visit's off-then-on change; resuming the reorder screen then
        // lists the new dictionary ahead of the old one.
        ofLang.pause().stop();
        reorder.resume();
        assertEquals(Arrays.asList("English-French", "Persian-English"), titles(ordered));

        DictDownloadsTest.dragFirstRowToTheEnd(ordered);
        assertEquals(Arrays.asList("Persian-English", "English-French"), titles(ordered));

        // Free: the list opens the browser on the word.
        MainScreenTest.search(main, "cat");
        // A null view is passed to the click handler.
        main.onShowOnlineActivityButtonClicked(null);
        OnlineActivity online = DictDownloadsTest.next(main, OnlineActivity.class);
        ListView webDicts = online.findViewById(R.id.listWebDicts);
        View row = DictDownloadsTest.row(webDicts, "English-French");
        webDicts.performItemClick(row, webDicts.getPositionForView(row), 0);
        Intent browser = shadowOf(online).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser address is the API base URL with the dictionary's path and the word as q;
        // fetching it checks that the server's page holds the French word.
        assertEquals(server.baseUrl + "/dictboxapp/web/enfr?q=cat", browser.getDataString());
        assertTrue(AppSettings.fetchText(browser.getDataString()).contains("chat"));

        // Premium: tabs, the chosen one showing the word's page.
        buyPremium();
        main.onShowOnlineActivityButtonClicked(null);
        online = DictDownloadsTest.next(main, OnlineActivity.class);
        ViewPager pager = online.findViewById(R.id.viewPager);
        // After the drag Persian-English is first, so item 1 is English-French, the dictionary
        // opened above.
        assertEquals(1, pager.getCurrentItem());
        ShadowLooper.idleMainLooper();
        // FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager's id and the
        // item id, which is how the tab's fragment is found.
        Fragment tab = online.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + ((FragmentPagerAdapter) pager.getAdapter()).getItemId(1));
        WebView page = tab.getView().findViewById(R.id.webViewMeaning);
        // The premium tab loads the same address that the free user's browser intent carried.
        assertEquals(browser.getDataString(), shadowOf(page).getLastLoadedUrl());

        // Reordered from the tabs' menu: back on the tabs, the first one shows its own dictionary.
        shadowOf(online).clickMenuItem(R.id.manage_dict);
        DictDownloadsTest.dragFirstRowToTheEnd(DictDownloadsTest.next(online, ReOrderActivity.class).findViewById(R.id.dragSortListView));
        // Pausing and resuming the online screen is what makes it read the new order after the
        // drag.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(online);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(online);
        ShadowLooper.idleMainLooper();
        assertEquals("English-French", pager.getAdapter().getPageTitle(0));
        tab = online.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + ((FragmentPagerAdapter) pager.getAdapter()).getItemId(0));
        // Tab 0 is now English-French and still loads the word's page for that dictionary.
        assertEquals(browser.getDataString(), shadowOf((WebView) tab.getView().findViewById(R.id.webViewMeaning)).getLastLoadedUrl());
    }

    @Test
    public void textIsTranslatedOnlineInTheMainScreenAndTheFloatingWindow() throws Exception {
        MainActivity main = AppHost.launch().get();
        EditText input = main.findViewById(R.id.editTextInput);
        input.setText("read book");
        // 400 ms of looper time passes the typing delay before the lookup starts.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // Waits for a first item with priority 4, the entry whose label is then checked against
        // the server's Persian translation.
        until(() -> main.items != null && main.items.size() > 0 && main.items.get(0).priority == 4);
        assertEquals("بخوان کتاب", main.items.get(0).label);

        // A word chosen in another app opens the floating window, which translates it too and shows Wikipedia.
        ShadowSettings.setCanDrawOverlays(true);
        Intent chosen = new Intent(Intent.ACTION_PROCESS_TEXT).setClass(main, MainActivity.class)
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "water");
        MainActivity second = Robolectric.buildActivity(MainActivity.class, chosen).setup().get();
        // The started service is only recorded, so the test creates it from that intent and
        // delivers a start command; the window then shows as the newest dialog.
        Intent start = shadowOf(second).getNextStartedService();
        Robolectric.buildService(ServiceFloating.class, start).create().startCommand(0, 1);
        WebView meanings = ShadowDialog.getLatestDialog().findViewById(R.id.webViewMeanings);
        until(() -> MainScreenTest.loaded(meanings).contains("showOnlineDict('online_translator-def'")
                && MainScreenTest.loaded(meanings).contains("showOnlineDict('wikipedia_en-def'"));
        String shown = MainScreenTest.loaded(meanings);
        // The markup is escaped as a JavaScript string, since it arrives inside a javascript: URL.
        assertTrue(shown, shown.contains(StringEscapeUtils.escapeEcmaScript("<span lang='fa'>آب<")));
        assertTrue(shown, shown.contains("Water is an inorganic compound"));
    }

    @Test
    public void urbanDictionaryIsForPremiumUsersAndWikipediaForAll() throws Exception {
        MainActivity activity = AppHost.launch().get();
        MainScreenTest.search(activity, "cat");
        WebView page = activity.findViewById(R.id.webViewMeanings);
        until(() -> MainScreenTest.loaded(page).contains("small domesticated"));
        String shown = MainScreenTest.loaded(page);
        assertTrue(shown, shown.contains("showOnlineDict('wikipedia_en-def'"));
        // A free user's page gets no Urban Dictionary section.
        assertFalse(shown, shown.contains("urbandict"));

        buyPremium();
        MainScreenTest.search(activity, "yeet");
        until(() -> MainScreenTest.loaded(page).contains("showOnlineDict('urbandict-def'"));
        shown = MainScreenTest.loaded(page);
        // The slash in "<br\/>" is escaped because the text sits inside a JavaScript string.
        assertTrue(shown, shown.contains("To throw something with great force.<br\\/>Ex: <i>He yeeted"));
        assertTrue(shown, shown.contains("A shout of excitement."));
    }

    @Test
    public void aServiceAnsweringWithAnErrorHidesItsSection() throws Exception {
        // Set before launch, so every lookup against WebServices gets an error answer.
        services.unavailable = true;
        buyPremium();
        MainActivity activity = AppHost.launch().get();
        MainScreenTest.search(activity, "cat");
        WebView page = activity.findViewById(R.id.webViewMeanings);
        until(() -> MainScreenTest.loaded(page).contains("hideDictMeaning('wikipedia_en')")
                && MainScreenTest.loaded(page).contains("hideDictMeaning('urbandict')"));
        // Both sections are hidden and no online section is shown at all.
        assertFalse(MainScreenTest.loaded(page).contains("showOnlineDict("));
    }
}
