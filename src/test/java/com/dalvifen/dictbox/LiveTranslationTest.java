/*
 * Tests the floating bubble service (live translation) and the clipboard smart search service,
 * each started by the app and then built from the intent the app sent. Setup installs the fruit
 * dictionary and makes AsyncTask work run inline on the calling thread. The tests put text on the
 * clipboard and read the overlay views held by the service's WindowManager. Robolectric's WebView
 * does not load pages, so meaningPage fires onPageFinished itself, and the recording WebView
 * shadow named in the class config captures what the page was given.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvifen.dictbox.activity.LiveTranslationActivity;
import com.dalvifen.dictbox.notification.OnBoot;
import com.dalvifen.dictbox.service.FloatingDialog;
import com.dalvifen.dictbox.service.ServiceFloating;
import com.dalvifen.dictbox.service.SmartSearchService;
import com.dalvifen.idictboxfa.R;

import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating lookup bubble (live translation) and the clipboard smart search. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.RecordingWebView.class)
public class LiveTranslationTest {
    /**
     * Robolectric's application: its shadow records the services that are started, and its
     * clipboard is what the services listen to.
     */
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.freshProcess();
        // AsyncTask bodies run at once on the calling thread, so lookups have finished by the time
        // the triggering call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainScreenTest.installFruitDictionary();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Checks up to 500 times at 10 ms apart, about 5 s in all, idling the looper between
        // checks; the last check is asserted, so a timeout fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    void copy(String text) {
        // The idle delivers the clipboard change to the listening services before the test looks
        // at the result.
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", text));
        ShadowLooper.idleMainLooper();
    }

    List<View> overlayViews(ServiceController<?> service) {
        WindowManager windows = (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE);
        // The shadow lists every view added through that window manager, in the order they were
        // added.
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
    }

    /** Lets the dialog's meaning page finish loading and returns every URL it was given. */
    static String meaningPage(Dialog dialog) {
        WebView page = dialog.findViewById(R.id.webViewMeanings);
        ShadowWebView shadow = shadowOf(page);
        // The page never finishes loading by itself, so the client's onPageFinished is called with
        // the last loaded URL to let the dialog fill in the meaning.
        shadow.getWebViewClient().onPageFinished(page, shadow.getLastLoadedUrl());
        return MainScreenTest.loaded(page);
    }

    Intent nextStarted(Class<?> service) {
        // Drains the started-service queue; intents for other services are used up on the way, and
        // anything after the match stays queued.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getComponent().getClassName().equals(service.getName())) return i;
        }
        throw new AssertionError(service.getName() + " not started");
    }

    @Test
    public void liveTranslationOnShowsTheBubbleThenMeaningsSuggestionsBookmarkAndSound() throws Exception {
        PackageInfo tts = new PackageInfo();
        tts.packageName = "com.google.android.tts";
        // A package with the TTS engine's package name is installed so the app finds a speech
        // engine.
        shadowOf(app.getPackageManager()).installPackage(tts);
        MainActivity main = AppHost.launch().get();
        // Drawer section 14 starts LiveTranslationActivity, which is built from the next started
        // activity.
        main.drawerListener.onSectionSelected(null, 0, 14);
        ActivityController<LiveTranslationActivity> screen = Robolectric.buildActivity(
                LiveTranslationActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Switching on without overlay permission asks first, and yes sends the user to the
        // overlay-permission settings.
        screen.get().getSupportActionBar().getCustomView().findViewById(R.id.switchButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen.get()).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Once the permission is granted, pausing and resuming the screen lets it start the
        // floating service.
        screen.pause().resume();

        ServiceController<ServiceFloating> service = Robolectric.buildService(ServiceFloating.class,
                nextStarted(ServiceFloating.class)).create().startCommand(0, 1);
        // The service runs in the foreground under notification id 1000.
        assertEquals(1000, shadowOf(service.get()).getLastForegroundNotificationId());
        copy("banana");
        List<View> views = overlayViews(service);
        // The newest overlay view is taken to be the bubble that the copy added.
        View bubble = views.get(views.size() - 1);
        // A down event is sent before the click, as a real tap would send it.
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        bubble.performClick();
        Dialog window = ShadowDialog.getLatestDialog();
        assertTrue(window.isShowing());
        String page = meaningPage(window);
        assertTrue(page, page.contains("javascript:setMeaningContent(") && page.contains("a long yellow fruit"));

        EditText input = window.findViewById(R.id.editTextWord);
        input.requestFocus();
        input.setText("ban");
        // Advances the clock 300 ms so that delayed suggestion work can run.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        ListView suggestions = window.findViewById(R.id.listViewWords);
        waitFor(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getCount() >= 2);
        assertEquals("banana", ((WordItem) suggestions.getAdapter().getItem(0)).getWord());
        input.setText("band");
        // Enter looks up the typed word, so the page now shows the meaning of "band".
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(meaningPage(window).contains("a group of musicians"));

        window.findViewById(R.id.buttonBookmarkAddRemove).performClick();
        assertTrue(WordListManager.getInstance().bookmarksList.containsWord("band"));
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine is reported ready and English is marked available, so speaking can go ahead.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en"));
        WebView meanings = window.findViewById(R.id.webViewMeanings);
        // Simulates a tap on the speaker link in the meaning page; the text spoken is the word on
        // screen, "band".
        shadowOf(meanings).getWebViewClient().shouldOverrideUrlLoading(meanings, "dbevent://onDictSpeakerClicked&fruit");
        ShadowLooper.idleMainLooper();
        assertEquals("band", shadowOf(speech).getLastSpokenText());
        service.destroy();
    }

    ServiceController<ServiceFloating> startWithLiveTranslationOn() {
        // With the permission granted and the setting on, launching the app starts ServiceFloating
        // by itself; the service is only created and gets no start command.
        ShadowSettings.setCanDrawOverlays(true);
        DictBoxApp.putSetting(Constants.liveTranslationEnabledKey, true);
        AppHost.launch();
        return Robolectric.buildService(ServiceFloating.class, nextStarted(ServiceFloating.class)).create();
    }

    @Test
    public void theBubbleComesBackWhenTheSystemStopsItAndAfterBootButNotAfterTheUserStopsIt() {
        // A service destroyed without the user flag is started again.
        startWithLiveTranslationOn().destroy();
        ShadowLooper.idleMainLooper();
        nextStarted(ServiceFloating.class);
        // The boot receiver starts it too.
        new OnBoot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        nextStarted(ServiceFloating.class);
        Intent userStop = new Intent(app, ServiceFloating.class).putExtra(Constants.stopServiceFloatingByUserKey, true);
        // With stopServiceFloatingByUserKey set to true, destroying the service leads to no
        // restart.
        Robolectric.buildService(ServiceFloating.class, userStop).create().startCommand(0, 1).destroy();
        ShadowLooper.idleMainLooper();
        // A null here shows that no service of any kind was started after the user's stop.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void copiedTextThatIsNoWordShowsNoBubble() {
        ServiceController<ServiceFloating> service = startWithLiveTranslationOn();
        int windows = overlayViews(service).size();
        // Blank text, punctuation only, and 600 letters in a row must all leave the overlay count
        // unchanged.
        copy("   ");
        copy("?!...");
        copy(new String(new char[600]).replace('\0', 'a'));
        assertEquals(windows, overlayViews(service).size());
        copy("apple");
        assertEquals(windows + 2, overlayViews(service).size()); // the bubble and its close panel
        service.destroy();
    }

    @Test
    public void smartSearchShowsTheMeaningOfACopiedWordButNotOfALongPassage() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        AppHost.launch();
        ServiceController<SmartSearchService> service = Robolectric.buildService(SmartSearchService.class,
                nextStarted(SmartSearchService.class)).create();
        // A copied sentence longer than a word must not open a floating dialog.
        copy("a copied sentence longer than any word");
        assertFalse(ShadowDialog.getLatestDialog() instanceof FloatingDialog);
        copy("banana");
        Dialog window = ShadowDialog.getLatestDialog();
        assertTrue(window instanceof FloatingDialog && window.isShowing());
        WebView page = window.findViewById(R.id.webViewMeanings);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // The meaning arrives through the recorded page loads, so the test polls until it shows
        // up.
        waitFor(() -> MainScreenTest.loaded(page).contains("a long yellow fruit"));
        // A lookup of a copied word is also recorded in History.
        assertTrue(WordListManager.getInstance().historyList.containsWord("banana"));
        service.destroy();
    }
}
