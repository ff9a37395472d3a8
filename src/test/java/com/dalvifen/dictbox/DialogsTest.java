/*
 * Opens each main-screen dialog the way a user does and checks what choosing a row or button
 * changes. Dialogs are reached through menu items, buttons, long presses, the back key, a tapped
 * notification or a link clicked on the meaning page. The shown, rowOf, clickRow and hasRow
 * helpers find a DialogFragment by tag and work on its listWords list by the model each row holds,
 * so tests pick rows by content rather than position. Meanings come from MainScreenTest's fruit
 * dictionary. The RecordingWebView shadow keeps the URLs loaded into the page, so runOnMeaningPage
 * can replay them with HtmlUnit against meaning.html.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.speech.RecognizerIntent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.model.LanguageItem;
import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.dictbox.model.QuickNavItem;
import com.dalvifen.dictbox.model.TextItem;
import com.dalvifen.dictbox.notification.DictBoxNotificationReceiver;
import com.dalvifen.idictboxfa.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The main screen's dialogs, each opened the way the screen opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.RecordingWebView.class)
public class DialogsTest {
    @Before
    public void newProcess() {
        // Resets app state before each test.
        AppHost.freshProcess();
    }


    static DialogFragment shown(MainActivity activity, String tag) {
        // Idles so a dialog that was just requested is attached before the lookup; the failure
        // message names the missing tag.
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " is not shown", fragment);
        assertTrue(fragment.getDialog().isShowing());
        return fragment;
    }

    /** The position of the first row of the dialog's list whose model the check accepts, or -1. */
    static int rowOf(DialogFragment fragment, java.util.function.Predicate<Object> check) {
        // The check is run on adapter items, not views, so it casts to whatever model class that
        // dialog lists.
        ListView list = fragment.getDialog().findViewById(R.id.listWords);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (check.test(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Clicks the first row of the dialog's list whose model the check accepts. */
    static void clickRow(DialogFragment fragment, java.util.function.Predicate<Object> check) {
        ListView list = fragment.getDialog().findViewById(R.id.listWords);
        int i = rowOf(fragment, check);
        // A missing row fails the test rather than clicking position -1.
        if (i < 0) {
            throw new AssertionError("no such row");
        }
        // Passes a row view built by the adapter, with both position and id set to i.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // Runs what the click posts, such as closing this dialog or opening the next one.
        ShadowLooper.idleMainLooper();
    }

    /** Whether the dialog's list has a row whose model the check accepts, and draws that row. */
    static boolean hasRow(DialogFragment fragment, java.util.function.Predicate<Object> check) {
        ListView list = fragment.getDialog().findViewById(R.id.listWords);
        int i = rowOf(fragment, check);
        // Building the row through getView checks that the adapter can draw that item, not just
        // hold it.
        return i >= 0 && list.getAdapter().getView(i, null, list) != null;
    }

    /**
     * Installs the fruit dictionary before launch, then returns the screen with the word already
     * searched.
     */
    static MainActivity lookedUp(String word) throws Exception {
        MainScreenTest.installFruitDictionary();
        MainActivity activity = AppHost.launch().get();
        MainScreenTest.search(activity, word);
        return activity;
    }

    @Test
    public void thePromoDialogShowsOnceAtTheStart() throws Exception {
        AppHost.launch();
        AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(promo.isShowing());
        assertTrue(shadowOf(promo).getMessage().toString().contains("sample.example"));
        promo.dismiss();
        // The second launch must show no new AlertDialog, so the latest dialog is still the
        // dismissed promo.
        AppHost.launch();
        assertEquals(promo, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void quickNavigationJumpsToADictionary() throws Exception {
        MainActivity activity = lookedUp("apple");
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS); // the screen loads its native ads
        activity.findViewById(R.id.buttonQuickNavigate).performClick();
        DialogFragment dialog = shown(activity, "QuickNavigationDialog");
        // The row is found by its kind value alone.
        assertTrue(hasRow(dialog, o -> ((TextItem) o).kind == 7)); // a free user's native ad
        // Picks the row whose subtitle is the fruit dictionary's id.
        clickRow(dialog, o -> ((TextItem) o).kind == 3 && ((TextItem) o).subtitle.equals("fruit"));
        String loaded = MainScreenTest.loaded(activity.findViewById(R.id.webViewMeanings));
        // Choosing it makes the page run jumpToSelectDict with that id.
        assertTrue(loaded, loaded.contains("javascript:jumpToSelectDict('fruit');"));
    }

    @Test
    public void aNoteIsSavedAndShownAgainButAnEmptyOneIsRefused() throws Exception {
        MainActivity activity = lookedUp("apple");
        // The first round saves an empty note, which must leave no entry in the notes list.
        shadowOf(activity).clickMenuItem(R.id.action_bookmark);
        clickRow(shown(activity, "BookmarkDialog"), o -> ((ListInfo) o).kind == 6);
        DialogFragment notes = shown(activity, "NotesDialog");
        ((EditText) notes.getDialog().findViewById(R.id.editTextNotes)).setText("");
        notes.getDialog().findViewById(R.id.btnDone).performClick();
        assertNull(WordListManager.getInstance().notesList.findWordByKey("apple"));

        // Each round reopens the bookmark menu and picks the notes row again.
        shadowOf(activity).clickMenuItem(R.id.action_bookmark);
        clickRow(shown(activity, "BookmarkDialog"), o -> ((ListInfo) o).kind == 6);
        notes = shown(activity, "NotesDialog");
        ((EditText) notes.getDialog().findViewById(R.id.editTextNotes)).setText("eat one\na day");
        notes.getDialog().findViewById(R.id.btnDone).performClick();
        ShadowLooper.idleMainLooper();

        shadowOf(activity).clickMenuItem(R.id.action_bookmark);
        clickRow(shown(activity, "BookmarkDialog"), o -> ((ListInfo) o).kind == 6);
        notes = shown(activity, "NotesDialog");
        // The saved note, newline included, fills the editor when the dialog opens again.
        assertEquals("eat one\na day", ((EditText) notes.getDialog().findViewById(R.id.editTextNotes)).getText().toString());
    }

    @Test
    public void aWordIsAddedToTheChosenList() throws Exception {
        MainActivity activity = lookedUp("banana");
        // The same 20 s wait as in the quick-navigation test, so the ad row exists when the
        // bookmark dialog opens.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        shadowOf(activity).clickMenuItem(R.id.action_bookmark);
        DialogFragment dialog = shown(activity, "BookmarkDialog");
        assertTrue(hasRow(dialog, o -> ((ListInfo) o).kind == 11)); // a free user's native ad
        clickRow(dialog, o -> ((ListInfo) o).kind == 8);
        // The word goes only to the chosen list, not to Bookmarks as well.
        assertTrue(WordListManager.getInstance().rememberedList.containsWord("banana"));
        assertFalse(WordListManager.getInstance().bookmarksList.containsWord("banana"));
    }

    /**
     * Gives the index in DictionaryManager's current order of the first entry whose l() value
     * equals the id, or -1 when none does.
     */
    static int positionOf(String dictId) {
        List<String> ids = new ArrayList<>();
        for (BaseDict dict : DictionaryManager.getInstance().dicts) {
            ids.add(dict.l());
        }
        return ids.indexOf(dictId);
    }

    /** Tapping a dictionary's title on the meaning page opens its order menu. */
    static void openOrderMenu(MainActivity activity, String dictId) {
        WebView page = activity.findViewById(R.id.webViewMeanings);
        // Calls the page's WebViewClient directly with the dbevent URL a tapped title sends, with
        // the dictionary id after the ampersand.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "dbevent://webview_onDictTitleClicked&" + dictId);
    }

    @Test
    public void aDictionaryMovesUpInTheOrder() throws Exception {
        MainActivity activity = lookedUp("apple");
        int before = positionOf("fruit");
        openOrderMenu(activity, "fruit");
        // Expects exactly one step up, which also requires fruit not to have been first.
        clickRow(shown(activity, "QuickDictOrderDialog"), o -> ((QuickNavItem) o).type == 2);
        assertEquals(before - 1, positionOf("fruit"));
    }

    /** Runs the call on meaning.html as the device's WebView does, after the meanings the screen put into the page. */
    static String runOnMeaningPage(WebView page, String call) throws Exception {
        // try-with-resources closes the HtmlUnit WebClient after the single call.
        try (WebClient browser = new WebClient()) {
            HtmlPage html = browser.getPage(new File("src/main/assets/js/meaning.html").toURI().toURL());
            // Messages the script tries to send are simply dropped here.
            html.executeJavaScript("dbSend = function () {};"); // the app's WebViewClient takes these messages
            for (String url : ((MainScreenTest.RecordingWebView) Shadow.extract(page)).urls) {
                // Only setMeaningContent calls are replayed, in the order the WebView received
                // them, so the page holds the same meanings.
                if (url.startsWith("javascript:setMeaningContent(")) {
                    html.executeJavaScript(url.substring("javascript:".length()));
                }
            }
            // The result of the call comes back as a Java string.
            return (String) html.executeJavaScript(call).getJavaScriptResult();
        }
    }

    @Test
    public void theMeaningOfOneDictionaryIsShared() throws Exception {
        MainActivity activity = lookedUp("apple");
        openOrderMenu(activity, "fruit");
        clickRow(shown(activity, "QuickDictOrderDialog"), o -> ((QuickNavItem) o).type == 6);
        WebView page = activity.findViewById(R.id.webViewMeanings);
        // Sharing asks the page for that dictionary's meaning as text through evaluateJavascript.
        String call = shadowOf(page).getLastEvaluatedJavascript();
        assertEquals("getDictMeaningAsText('fruit');", call);
        // the WebView hands the function's result over as a JSON string
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(runOnMeaningPage(page, call)));
        // The started activity wraps the send intent in its EXTRA_INTENT extra.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // the fruit dictionary's title and meaning (its us/uk/au speakers included) and no other's; shareMeaning keeps the JSON quotes
        assertEquals("\"Test Fruit us uk au a round fruit of a tree apple pie a pie made with apples\"", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anUnknownWordIsSpokenInTheChosenLanguage() throws Exception {
        // the device has Google's speech engine with an English voice
        PackageInfo engine = new PackageInfo();
        // Installing the engine package and making English available lets the pronunciation dialog
        // offer English and speak in it.
        engine.packageName = "com.google.android.tts";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(engine);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en"));
        // zorro is not in the fruit dictionary, so the spoken text must come from text to speech.
        MainActivity activity = lookedUp("zorro");
        activity.findViewById(R.id.buttonSound).performClick();
        clickRow(shown(activity, "PronunciationDialog"), o -> ((LanguageItem) o).code.equals("en"));
        // Speech starts asynchronously, so the test waits on the last spoken text.
        MainScreenTest.await(() -> "zorro".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
    }

    @Test
    public void theVoiceSearchLanguageIsChosen() throws Exception {
        MainActivity activity = AppHost.launch().get();
        // A long press opens the language choice; a plain click then starts recognition in the
        // chosen language.
        activity.findViewById(R.id.fabVoiceSearch).performLongClick();
        clickRow(shown(activity, "VoiceLangDialog"), o -> ((LanguageItem) o).code.equals("fa"));
        activity.findViewById(R.id.fabVoiceSearch).performClick();
        Intent voice = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        assertEquals("fa", voice.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    }

    /** A word reminder's notification, tapped, opens the main screen with the reminder dialog. */
    @Test
    public void theReminderDialogMarksTheWordRemembered() throws Exception {
        MainScreenTest.installFruitDictionary();
        AppHost.startWorkManager();
        Context app = RuntimeEnvironment.getApplication();
        // The receiver builds a notification for the word given in its extra.
        new DictBoxNotificationReceiver().onReceive(app, new Intent().putExtra("word", "bank"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent is unwrapped to the intent it would start, so the tap
        // can be replayed by building MainActivity from it.
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        DialogFragment dialog = shown(activity, "WordReminderAlertDialog");
        // The dialog shows bank's short meaning from the fruit dictionary.
        assertEquals("a place that keeps money", ((TextView) dialog.getDialog().findViewById(R.id.tvWordSimplyMeaning)).getText().toString());
        dialog.getDialog().findViewById(R.id.btnRemember).performClick();
        assertTrue(WordListManager.getInstance().rememberedList.containsWord("bank"));
    }

    @Test
    public void theExitDialogClosesTheApp() throws Exception {
        MainActivity activity = AppHost.launch().get();
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        // Back shows the exit dialog rather than finishing the activity; only its Yes button
        // finishes it.
        activity.onBackPressed();
        DialogFragment dialog = shown(activity, "NativeAdsExitPopupDialog");
        assertFalse(activity.isFinishing());
        dialog.getDialog().findViewById(R.id.exitDlg_YesBtn).performClick();
        assertTrue(activity.isFinishing());
    }
}
