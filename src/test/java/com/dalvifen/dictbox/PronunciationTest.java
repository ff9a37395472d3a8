/*
 * Robolectric tests that drive the main screen's speaker button against a SoundServer on loopback.
 * setUp resets process-wide state, registers a speech engine package and its locales, points both
 * sound URL templates and the API base URL at the server, and only then launches MainActivity.
 * Each test searches a word, clicks the sound button and idles the main looper, then checks the
 * TextToSpeech or SoundPool shadows. waitFor lets background downloads finish, and useWifi makes
 * the network look connected so downloads are tried at all. tearDown stops the server and restores
 * the static base URL that setUp replaced.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;

import com.dalvifen.dictbox.activity.PreferenceActivity;
import com.dalvifen.dictbox.adapter.PreferenceAdapter;
import com.dalvifen.dictbox.model.LanguageItem;
import com.dalvifen.idictboxfa.R;

import java.io.File;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;

import soundserver.SoundServer;

/** Pronunciation from the main screen's speaker button, with the sound server on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.RecordingWebView.class)
public class PronunciationTest {
    SoundServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Resets app state left by earlier tests, so each test starts as a new process would.
        AppHost.freshProcess();
        server = new SoundServer();
        PackageInfo engine = new PackageInfo();
        engine.packageName = "com.google.android.tts";
        // Registers a package under that name, so code that looks for this engine finds it
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(engine);
        // The shadow engine reports only these locales as available; the dialog test expects the
        // first choice to be spoken in Locale.ENGLISH.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        // Drops the SoundManager singleton, so getInstance builds a new one for this test instead
        // of reusing the last test's instance.
        SoundManager.instance = null;
        MainScreenTest.installFruitDictionary();
        // Two templates are configured: a per-language list for en-US and a general one with
        // __LANG__ and __WORD__ placeholders. A word the server lacks is therefore requested once
        // from each, which is why the no-sound test expects 2 requests.
        DictBoxApp.getSettingsJson().put(Constants.appConfigKey, new JSONObject()
                .put("sound_urls_and_langs", new JSONObject().put("en-US",
                        new JSONArray().put(server.baseUrl + "sounds/en-US/__WORD__")))
                .put("general-sound-url-and-langs", new JSONObject().put("url", server.baseUrl + "sounds/__LANG__/__WORD__")));
        // The app config comes from the app's API at start; here the settings above stand for it.
        savedApiBaseUrl = Constants.apiBaseUrl;
        // Set before AppHost.launch so the launched app sees the loopback address; the old value
        // is kept for tearDown.
        Constants.apiBaseUrl = server.baseUrl;
        controller = AppHost.launch();
        activity = controller.get();
    }

    String savedApiBaseUrl;

    @After
    public void tearDown() {
        // Restores the static URL, or later test classes would keep talking to this stopped
        // server.
        server.stop();
        Constants.apiBaseUrl = savedApiBaseUrl;
    }

    /**
     * Polls up to 500 rounds, each running pending main-looper tasks and then sleeping 10 ms, so
     * the wait is about 5 seconds plus idle time. Idling is what lets results posted to the main
     * looper be delivered. The final assert fails the test if the condition is still false.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static void useWifi(Context context) {
        // With no active network reported, a test cannot expect any download to be tried.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    void speak(String word) {
        MainScreenTest.search(activity, word);
        activity.findViewById(R.id.buttonSound).performClick();
        // Runs what the click posted, so the dialog or the speech call exists before the test
        // looks for it.
        ShadowLooper.idleMainLooper();
    }

    /** Whether the sound pool played the file once it had loaded it. */
    static boolean played(File file) {
        ShadowSoundPool pool = shadowOf(SoundManager.getInstance().soundPool);
        // Marks the file as loaded successfully, which is what lets a queued play go ahead;
        // wasPathPlayed then reports whether it did.
        pool.notifyPathLoaded(file.getAbsolutePath(), true);
        return pool.wasPathPlayed(file.getAbsolutePath());
    }

    @Test
    public void aWordOfNoKnownLanguageIsSpokenInTheLanguagePickedInTheDialog() throws Exception {
        // "zzz" is not in the installed dictionary, so the app asks which language to speak it in.
        speak("zzz");
        ListView choices = activity.getSupportFragmentManager().findFragmentByTag("PronunciationDialog")
                .getView().findViewById(R.id.listWords);
        // Two choices; position 1 is the app's own language, and position 0, clicked below, is
        // spoken in Locale.ENGLISH.
        assertEquals(2, choices.getAdapter().getCount());
        assertEquals("the app's language", "fa", ((LanguageItem) choices.getAdapter().getItem(1)).code);
        choices.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("zzz", shadowOf(activity.tts).getLastSpokenText());
        assertEquals(Locale.ENGLISH, shadowOf(activity.tts).getCurrentLanguage());
    }

    @Test
    public void aNewAccentGetsANewSpeechEngineAndTheOldOnesAreShutDown() throws Exception {
        // Kept so the test can check that this engine is shut down after the accent changes.
        TextToSpeech first = activity.tts;
        SettingsTest.choose(SettingsTest.openSettings(activity), PreferenceAdapter.ItemType.VOICE_ACCENT, 1);
        // The new accent is applied on resume, which replaces the speech engine.
        controller.pause().resume();
        assertTrue(shadowOf(first).isShutdown());
        assertFalse(shadowOf(activity.tts).isShutdown());

        // Destroying the activity must also shut down the engine it currently holds.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(activity.tts).isShutdown());
    }

    @Test
    public void aDownloadedSoundIsCachedPlayedAndPlayedOfflineNextTime() throws Exception {
        useWifi(activity);
        File sound = new File(SoundManager.getSoundPath("en-US/apple"));
        speak("apple");
        // The sound is cached at the path getSoundPath gives for "en-US/apple"; its existence
        // shows the download finished.
        waitFor(sound::exists);
        assertTrue(played(sound));
        assertEquals(1, server.requests);

        // With the server stopped and the played record cleared, a second play can only come from
        // the cached file. The request count stays at 1 and nothing is spoken.
        server.stop();
        shadowOf(SoundManager.getInstance().soundPool).clearPlayed();
        speak("apple");
        assertTrue(played(sound));
        assertEquals(1, server.requests);
        assertTrue("nothing falls back to speech", shadowOf(activity.tts).getSpokenTextList().isEmpty());
    }

    @Test
    public void aWordTheServerHasNoSoundForIsSpokenInstead() throws Exception {
        useWifi(activity);
        speak("band");
        // The fallback speech comes from SoundManager's own engine, which exists only after the
        // fallback starts, hence the null check.
        waitFor(() -> SoundManager.getInstance().tts != null
                && "band".equals(shadowOf(SoundManager.getInstance().tts).getLastSpokenText()));
        assertEquals("its own and the general template were tried", 2, server.requests);
        // A failed download must leave no cache file behind.
        assertFalse(new File(SoundManager.getSoundPath("en-US/band")).exists());
    }

    @Test
    public void theAudioCacheIsClearedFromSettings() throws Exception {
        useWifi(activity);
        File sound = new File(SoundManager.getSoundPath("en-US/apple"));
        speak("apple");
        waitFor(sound::exists);

        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class,
                SettingsTest.openFromDrawer(activity, 5)).setup().get();
        ListView rows = settings.findViewById(R.id.listWords);
        int row = SettingsTest.row(rows, PreferenceAdapter.ItemType.CLEAR_AUDIO_CACHE);
        rows.performItemClick(null, row, row);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The change only happens once the confirmation dialog's positive button is clicked.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(sound.exists());
        // The whole directory at getSoundPath("") is removed, not just the one file.
        assertFalse(new File(SoundManager.getSoundPath("")).exists());
    }
}
