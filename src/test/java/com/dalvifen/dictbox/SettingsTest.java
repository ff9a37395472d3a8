/*
 * Robolectric tests for the settings screen and the offline translation models, all reached from
 * the main screen's drawer. setUp starts a ModelServer, points FirebaseModelManager's static base
 * URL at it, and clears the TranslationModelManager singleton so it must read the models again.
 * The static helpers open the drawer section, find a settings row by type and pick an entry in the
 * "ListPopup" dialog; PronunciationTest also uses them. The tests cover changed settings seen
 * after a simulated restart, a dialog dropped on recreation, downloading, using and deleting
 * models, and the language picker. tearDown restores the static default night mode, which would
 * otherwise leak into the next test.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.activity.LanguageActivity;
import com.dalvifen.dictbox.activity.OfflineTranslationActivity;
import com.dalvifen.dictbox.activity.PreferenceActivity;
import com.dalvifen.dictbox.adapter.PreferenceAdapter;
import com.dalvifen.dictbox.model.GoogleTranslator;
import com.dalvifen.dictbox.model.MenuItem2;
import com.dalvifen.dictbox.model.OfflineTranslator;
import com.dalvifen.idictboxfa.R;
import com.google.firebase.ml.common.modeldownload.FirebaseModelManager;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import modelserver.ModelServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Settings and offline translation models, reached from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.RecordingWebView.class)
public class SettingsTest {
    ModelServer server;

    @Before
    public void setUp() throws Exception {
        AppHost.freshProcess();
        server = new ModelServer();
        // A static field, so every model download in this test goes to the loopback server.
        FirebaseModelManager.modelBaseUrl = server.baseUrl;
        // Runs after the URL is set, so the new manager is built only after the download address
        // is in place.
        restartModelManager();
    }

    @After
    public void tearDown() {
        server.stop();
        // The default night mode is static: the next test's app must not find it changed.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        ShadowLooper.idleMainLooper();
    }

    /** A new process starts with a new model manager, which knows of no model until it reads them. */
    static void restartModelManager() throws Exception {
        // Clears the private static singleton by reflection; the next getInstance call builds a
        // fresh manager that knows of no model until it reads them.
        Field instance = TranslationModelManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Picks the drawer's section with that id, as a tap on it does, and gives the screen it starts. */
    static Intent openFromDrawer(MainActivity activity, int sectionId) {
        // Looks in every ListView among the drawer container's direct children and clicks each
        // position whose item id equals sectionId. It returns the activity that started, or
        // whatever getNextStartedActivity gives if none did.
        ViewGroup drawer = activity.findViewById(R.id.navigation_drawer_container);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (drawer.getChildAt(i) instanceof ListView) {
                ListView menu = (ListView) drawer.getChildAt(i);
                Adapter adapter = menu.getAdapter();
                for (int p = 0; p < adapter.getCount(); p++) {
                    if (adapter.getItemId(p) == sectionId) menu.performItemClick(null, p, sectionId);
                }
            }
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    static PreferenceActivity openSettings(MainActivity main) {
        return Robolectric.buildActivity(PreferenceActivity.class, openFromDrawer(main, 5)).setup().get();
    }

    static int row(ListView list, PreferenceAdapter.ItemType type) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem2) list.getAdapter().getItem(i)).type == type) return i;
        }
        throw new AssertionError("no " + type + " row");
    }

    static View rowView(ListView list, PreferenceAdapter.ItemType type) {
        // getView with a null convertView builds a new row view; the tests use the controls on
        // that view, not on the list's own rows.
        return list.getAdapter().getView(row(list, type), null, list);
    }

    /** Taps the row, then the choice at position in the list dialog it opens. */
    static void choose(PreferenceActivity settings, PreferenceAdapter.ItemType type, int position) {
        ListView list = settings.findViewById(R.id.listWords);
        int r = row(list, type);
        list.performItemClick(null, r, r);
        // Idling commits the dialog fragment, so it can be found by its "ListPopup" tag.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("ListPopup");
        ListView choices = dialog.getView().findViewById(R.id.listWords);
        choices.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void changedSettingsTakeEffectOnTheMainScreenAfterItRestarts() throws Exception {
        PackageInfo engine = new PackageInfo();
        engine.packageName = "com.google.android.tts";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(engine);
        // Only Locale.UK is made available, and the main screen is later expected to speak in it
        // after the accent change.
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        MainScreenTest.installFruitDictionary();
        MainActivity main = AppHost.launch().get();
        PreferenceActivity settings = openSettings(main);
        ListView list = settings.findViewById(R.id.listWords);

        // Choice 1 makes sound offline-first, so the button later speaks even with Wi-Fi up.
        choose(settings, PreferenceAdapter.ItemType.ONLINE_OFFLINE_SOUND, 1);
        choose(settings, PreferenceAdapter.ItemType.VOICE_ACCENT, 1);
        SeekBar fontSize = rowView(list, PreferenceAdapter.ItemType.FONTSIZE).findViewById(R.id.seekBar);
        // Calls the listener directly with progress 5, as a user drag would; the main screen is
        // later expected at 24 px, 150% of the 16 default.
        shadowOf(fontSize).getOnSeekBarChangeListener().onProgressChanged(fontSize, 5, true);
        ((CompoundButton) rowView(list, PreferenceAdapter.ItemType.AUTO_CLIPBOARD_LOOKUP).findViewById(R.id.switchButton)).performClick();
        ((CompoundButton) rowView(list, PreferenceAdapter.ItemType.QUICK_TRANSLATE_NOTIFICATION).findViewById(R.id.switchButton)).performClick();
        NotificationManager notifications = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("the quick-search notification is up", 1, shadowOf(notifications).getAllNotifications().size());

        // The theme takes effect by restarting the app: its launcher intent, then the process ends.
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(noExit);
        try {
            choose(settings, PreferenceAdapter.ItemType.THEMES, 2);
            // Reached only if choosing the theme never asked to exit.
            throw new AssertionError("the app did not restart");
        } catch (SecurityException expected) {
        } finally {
            // Removed in finally, so later code can exit normally whatever happened.
            System.setSecurityManager(null);
        }
        Intent relaunch = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK on the relaunch Intent means the old task is cleared, not
        // stacked under the new screen.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // The new process: the app applies its theme, then the main screen starts with a copied word.
        DictBoxApp.getInstance().applyLanguageConfig(RuntimeEnvironment.getApplication());
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        // Put on the clipboard before launch, so the auto clipboard lookup turned on above finds
        // it when the main screen starts.
        clipboard.setPrimaryClip(ClipData.newPlainText("word", "banana"));
        main = AppHost.launch().get();
        assertTrue(main.isNightMode());
        assertEquals("the copied word is looked up", "banana", main.currentWord);
        MainScreenTest.search(main, "apple");
        assertEquals("150% of 16", 24, ((WebView) main.findViewById(R.id.webViewMeanings)).getSettings().getDefaultFontSize());
        PronunciationTest.useWifi(main);
        main.findViewById(R.id.buttonSound).performClick();
        // Wi-Fi is connected, yet offline-first sound means speech is used instead of a download.
        assertEquals("offline first: speech, though online", "apple", shadowOf(main.tts).getLastSpokenText());
        assertEquals(Locale.UK, shadowOf(main.tts).getCurrentLanguage());
    }

    @Test
    public void aListDialogIsClosedWhenTheScreenIsRecreated() throws Exception {
        MainActivity main = AppHost.launch().get();
        ActivityController<PreferenceActivity> controller = Robolectric.buildActivity(PreferenceActivity.class, openFromDrawer(main, 5)).setup();
        ListView list = controller.get().findViewById(R.id.listWords);
        int r = row(list, PreferenceAdapter.ItemType.ONLINE_OFFLINE_SOUND);
        list.performItemClick(null, r, r);
        ShadowLooper.idleMainLooper();

        // Recreation must not restore the open list dialog; a restored one would still be found by
        // its tag.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("ListPopup"));
    }

    @Test
    public void translationModelsAreDownloadedUsedOfflineAndDeleted() throws Exception {
        MainActivity main = AppHost.launch().get();
        PreferenceActivity settings = openSettings(main);
        ListView list = settings.findViewById(R.id.listWords);
        int r = row(list, PreferenceAdapter.ItemType.OFFLINE_TRANSLATOR);
        list.performItemClick(null, r, r);
        // The offline translator row starts OfflineTranslationActivity, which is built from the
        // recorded Intent.
        OfflineTranslationActivity models = Robolectric.buildActivity(OfflineTranslationActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        ListView rows = models.findViewById(R.id.listViewDicts);
        assertEquals("English and the app's language", 2, rows.getAdapter().getCount());
        // Starts the download of both models, English and the app's language.
        for (int p = 0; p < 2; p++) {
            rows.getAdapter().getView(p, null, rows).findViewById(R.id.imgDownload).performClick();
        }
        PronunciationTest.waitFor(() -> TranslationModelManager.getInstance().areBothDownloaded("en", "fa"));
        // Once both models are on disk, the Persian row's button reads as installed.
        assertEquals(models.getString(R.string.text_instaled), buttonText(rows, 1));

        // After a restart, the main screen reads the models and translates a Persian word with them.
        restartModelManager();
        main = AppHost.launch().get();
        PronunciationTest.waitFor(() -> TranslationModelManager.getInstance().areBothDownloaded("en", "fa"));
        // Searches a Persian word; the page is expected to show the English "apple" from the
        // offline translator.
        MainScreenTest.search(main, "سیب");
        WebView page = main.findViewById(R.id.webViewMeanings);
        // The result reaches the page through a showOnlineDict JavaScript call. Inside that string
        // literal the quotes are backslash-escaped, which is why the span is matched as
        // lang=\'en\'.
        PronunciationTest.waitFor(() -> MainScreenTest.loaded(page).contains("javascript:showOnlineDict('online_translator-def'"));
        assertTrue(MainScreenTest.loaded(page).contains("<span lang=\\'en\\'>apple<"));

        // Installed -> uninstall -> confirmed.
        View persian = rows.getAdapter().getView(1, null, rows);
        persian.findViewById(R.id.imgDownload).performClick();
        persian.findViewById(R.id.imgDownload).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PronunciationTest.waitFor(() -> !TranslationModelManager.getInstance().areBothDownloaded("en", "fa"));
        assertEquals(models.getString(R.string.text_download), buttonText(rows, 1));
        // The model file for Persian's language code is gone from disk, not just marked as
        // removed.
        assertFalse(FirebaseModelManager.modelFile(TranslationModelManager.getInstance().languageCodeOf("fa")).exists());
    }

    static CharSequence buttonText(ListView rows, int position) {
        // Built fresh, so the label shows the row's current state.
        return ((Button) rows.getAdapter().getView(position, null, rows).findViewById(R.id.buttonDownload)).getText();
    }

    static int position(ListView list, String code) {
        // Scans from the last row backwards, so if a code appears in more than one row the last
        // one wins; throws when no row's item equals the code.
        for (int p = list.getAdapter().getCount() - 1; p >= 0; p--) {
            if (code.equals(list.getAdapter().getItem(p))) return p;
        }
        throw new AssertionError("no " + code + " row");
    }

    @Test
    public void languagesArePickedAndAPairWithNoModelIsReported() throws Exception {
        // Nothing in this app starts the picker; it is started as another app's translate box would.
        LanguageActivity picker = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        ListView list = picker.findViewById(R.id.listLanguage);
        int de = position(list, "de");
        list.performItemClick(null, de, de);
        // The switch to the target side changes the list, so it is looked up again before taking
        // "ja"'s position.
        picker.findViewById(R.id.radioTarget).performClick();
        list = picker.findViewById(R.id.listLanguage);
        int ja = position(list, "ja");
        list.performItemClick(null, ja, ja);

        // No model of Japanese on the server: the download fails and the row offers it again.
        list.getAdapter().getView(ja, null, list).findViewById(R.id.imgDownload).performClick();
        int japanese = TranslationModelManager.getInstance().languageCodeOf("ja");
        // Waits until the failed download stops counting as in progress before checking that
        // nothing was installed.
        PronunciationTest.waitFor(() -> !TranslationModelManager.getInstance().isDownloading(japanese));
        assertFalse(TranslationModelManager.getInstance().isDownloaded(japanese));
        assertTrue(list.getAdapter().getView(ja, null, list).findViewById(R.id.imgDownload).isEnabled());

        // Done returns RESULT_OK with change_languages true and stores the pair as GTSource and
        // GTTarget in the settings JSON.
        picker.findViewById(R.id.btnDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(shadowOf(picker).getResultIntent().getBooleanExtra("change_languages", false));
        assertEquals("de", DictBoxApp.getSettingsJson().optString("GTSource"));
        assertEquals("ja", DictBoxApp.getSettingsJson().optString("GTTarget"));

        OfflineTranslator translator = new OfflineTranslator(picker);
        // No Japanese model exists, so the en→ja pair is unsupported.
        assertFalse(translator.isSupported("en", "ja"));
        final List<Integer> errors = new ArrayList<>();
        // onResult and onStart2 throw, so only an error is allowed to happen.
        translator.setListener(new GoogleTranslator.TranslateListener() {
            @Override
            public void onError(int mode) {
                errors.add(mode);
            }

            @Override
            public void onResult(int mode, String result, boolean isJSResult) {
                throw new AssertionError(result);
            }

            @Override
            public void onStart2(int mode) {
                throw new AssertionError("started");
            }
        });
        translator.translate("apple", "en", "ja");
        // The error must arrive before translate returns, since the list is checked with no
        // waiting; exactly one error with mode 9 is expected.
        assertEquals(List.of(9), errors);
    }
}
