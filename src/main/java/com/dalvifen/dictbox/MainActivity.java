/*
 * MainActivity is the dictionary's main screen. It takes a word from launch extras or from text
 * the user selected, then either looks it up here or passes it to the floating-window service. It
 * fetches spell suggestions in the background, rewrites meaning HTML so each word becomes a
 * tappable span, and loads pronunciations when sound-download work finishes. It also opens the
 * camera, review, reminder, bookmark and exit dialogs. Most paths share currentWord, so
 * handleIntentExtras must set it before searchWord, startFloatingService or any dialog reads it.
 */
package com.dalvifen.dictbox;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import androidx.fragment.app.FragmentManager;
import androidx.work.WorkInfo;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalvifen.dictbox.activity.OnlineActivity;
import com.dalvifen.dictbox.camera.OcrCaptureActivity;
import com.dalvifen.dictbox.dialog.LanguagePickerDialog;
import com.dalvifen.dictbox.dialog.NativeAdsExitDialog;
import com.dalvifen.dictbox.dialog.NotesDialog;
import com.dalvifen.dictbox.dialog.PronunciationDialog;
import com.dalvifen.dictbox.dialog.QuickDictOrderDialog;
import com.dalvifen.dictbox.dialog.QuickNavigationDialog;
import com.dalvifen.dictbox.dialog.ReminderDialog;
import com.dalvifen.dictbox.dialog.WordListDialog;
import com.dalvifen.dictbox.dialog.WordReminderDialog;
import com.dalvifen.dictbox.reminder.NotificationListenerHelper;
import com.dalvifen.dictbox.service.ServiceFloating;
import com.dalvifen.idictboxfa.R;
import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * The activity implements the listener interfaces of its own views and dialogs, so every dialog it
 * creates is given this activity as its listener through setListener(this).
 */
public class MainActivity extends BaseAdActivity implements View.OnClickListener, DictDownloadListener, View.OnFocusChangeListener,
        View.OnKeyListener, AdapterView.OnItemClickListener, Runnable,
        TextToSpeech.OnInitListener, View.OnTouchListener, RadioGroup.OnCheckedChangeListener,
        QuickNavigationDialog.NavListener, WordListDialog.WordListDialogListener,
        NotesDialog.NotesDialogListener, ReminderDialog.ReminderDialogListener,
        PronunciationDialog.Callback, WordReminderDialog.ReminderListener,
        LanguagePickerDialog.LanguageSelectionListener, QuickDictOrderDialog.OrderListener,
        NativeAdsExitDialog.NativeAdsExitListener
{
    /**
     * Lookup templates, each with a title and a url containing __WORD__. getTemplate returns ""
     * while this list is null.
     */
    List<SearchResult> dictItems;
    /**
     * The word being looked up. handleIntentExtras turns a missing "word" extra into "", so later
     * equals calls on it do not meet a null from that path.
     */
    String currentWord;
    /**
     * Scanned under synchronized(items) in indexOfSpecialTab, so any code that changes the list
     * must lock the same object to keep the scan consistent.
     */
    public List<WordItem> items ;
    ImageButton soundButton, micButton, speakButton;
    ViewGroup bottomLayout, contentContainer, bottomBar2;
    ImageButton cameraButton;
    View bottomBar;
    EditText searchBox;
    EditText searchInput;
    MenuItem menuItem;
    ImageView clearIcon;
    TabLayout tabLayout;
    TabLayout.h_2 centerTab;
    /**
     * Stops showDictsManagerOnce from opening the manager twice in one activity instance, even
     * before the persisted settings key is written.
     */
    boolean dictsManagerShown=false;
    /**
     * Set to true whenever the screen was opened with a word extra, with selected text, or from a
     * reminder notification.
     */
    boolean fromExternal=false;
    WebView mainWebView;
    WebView listWebView, dictWebView;
    int previousTab=0;
    /**
     * Set to true by selectCurrentTab immediately before it passes the tab at previousTab to
     * tabLayout.C.
     */
    boolean tabSelectionPending=false;


    List<String> suggestions;
    /**
     * Kept as a field so the anonymous button listeners in showCameraOptionSheet can dismiss the
     * sheet that contains them.
     */
    BottomSheetDialog optionSheet;
    private SoundDownloadViewModel soundWorkViewModel;
    /**
     * showExitDialog only shows its dialog when loadedAds has at least one entry, and it always
     * uses the first one.
     */
    com.dictbox.admobnativeadsadvancelib.NativeAdsLoader nativeAds;
    ReviewManager reviewManager;
    /**
     * Fetches spelling suggestions for one query off the UI thread. The query is kept in a field
     * so onPostExecute can hand it to showSuggestions together with the result.
     */
    public class SpellCheckTask extends AsyncTask<String, Void, List<String>> {
        String query;
        @Override
        protected List<String> doInBackground(String... parms) {
            // Only the first parameter is used. Uri.encode escapes spaces and reserved characters,
            // so "ice cream" is sent as "ice%20cream".
            query = parms[0];
            String url = String.format("http://spell.wordreference.com/spell/spelljs.php?dict=en&w=%s",
                    Uri.encode(query));
            List<String> strings = new ArrayList<String>();
            try {
                String json = DictBoxUtils.fetchJson(url, true);
                // Any network or parse exception drops through to the empty list below, so
                // showSuggestions gets an empty list instead of the task failing.
                return parseSpellSuggestions(json);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return strings;
        }
        /**
         * AsyncTask runs this on the UI thread, which lets showSuggestions touch views directly.
         */
        protected void onPostExecute(List<String> result) {
            super.onPostExecute(result);
            showSuggestions(result, query);
        }


    }
    private String getTemplate(String dictName) {
        if(dictItems == null) return "";
        for (SearchResult si : dictItems) {
            if (si.title.equals(dictName)) {
                return si.url.replace("__WORD__", currentWord);
            }
        }
        return "";
    }
    /**
     * Returns the index of the first WordItem whose priority is 4, or -1 when items is null, empty
     * or has no such entry. The lock keeps the indexes stable during the scan.
     */
    final int indexOfSpecialTab() {
        if (items != null) {
            if (items.size() > 0) {
                synchronized (items)
                {
                    for (int i = 0; i < items.size(); i++) {
                        WordItem item = items.get(i);
                        if (item.priority == 4) {
                            return i;
                        }
                    }
                }

            }
        }

        return -1;
    }
    /**
     * Reads the launch extras in a fixed order. A non-empty "word" extra starts a search here.
     * Otherwise, selected text from EXTRA_PROCESS_TEXT is trimmed and sent to the floating
     * service. After that, the notification flag and the notification-list count are checked
     * independently of the first two steps. Nothing happens when there are no extras.
     */
    private void handleIntentExtras(int WHICHONE) {
        if (getIntent().getExtras() != null) {

            currentWord = getIntent().getExtras().getString("word");
            boolean open_from_notification = getIntent().getExtras().getBoolean("open_from_notification", false);
            if (currentWord == null) {
                currentWord = "";
            }
            // A word extra takes priority. The selected-text path is only tried when "word" is
            // missing or empty.
            if(!currentWord.equals("")) {
                fromExternal = true;
                searchWord(false, true);
            }
            else {

                // Float a word from intent.
                try {
                    CharSequence selectedText = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
                    if (selectedText != null) {
                        currentWord = selectedText.toString().trim();
                        fromExternal = true;

                        // This may call finish(), but the notification checks below still run in
                        // this same call.
                        startFloatingService();
                    }
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            // This runs whether or not a word was found, so the reminder dialog can receive "" as
            // its word.
            if(open_from_notification) {
                fromExternal = true;
                FragmentManager fm = getSupportFragmentManager();
                final WordReminderDialog wordDetailDialog = new WordReminderDialog();
                wordDetailDialog.setListener(this);
                wordDetailDialog.setWord(currentWord);
                // The dialog opens highlighted only if the exact word string is already in the
                // remembered list.
                if(WordListManager.getInstance().rememberedList.contains(currentWord)) {
                    wordDetailDialog.setHighlighted(true);
                }
                wordDetailDialog.show(fm, "WordReminderAlertDialog");
            }
            // A missing key reads as 0, so the reminder list opens only when a positive count was
            // passed.
            int show_notification_list = getIntent().getExtras().getInt("show_notification_list", 0);
            if(show_notification_list > 0) {
                openWordReminder();
            }


        }
    }
    /**
     * Each default is written only when its key is absent, so a choice the user has already saved
     * is never overwritten. On first run, both auto-pronounce and the quick-translate notification
     * start out disabled.
     */
    private void initDefaultSettings() {

        if (!DictBoxApp.getSettingsJson().has(Constants.disabledAutoPronounceKey)) {
            DictBoxApp.putSetting(Constants.disabledAutoPronounceKey, true);
        }
        if (!DictBoxApp.getSettingsJson().has(Constants.disabledQuickTranslateNotificationKey)) {
            DictBoxApp.putSetting(Constants.disabledQuickTranslateNotificationKey, true);
        }



    }
    /**
     * On API 23 and above without overlay permission, it falls back to an in-activity search,
     * searchWord(true, true). Otherwise it starts ServiceFloating with floatingPopupKey set and
     * the current word, then finishes this activity. Below API 23, overlay drawing needs no
     * runtime grant, so the service is always started. Both intent-building blocks must be kept
     * identical.
     */
    private void startFloatingService() {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {

                searchWord(true, true);
            } else {
                Intent myIntent = new Intent(getApplicationContext(), ServiceFloating.class);
                Bundle extras = new Bundle();
                extras.putBoolean(Constants.floatingPopupKey, true);
                extras.putString("word", currentWord);
                myIntent.putExtras(extras);
                startService(myIntent);
                finish();
            }
        }
        else {
            Intent myIntent = new Intent(getApplicationContext(), ServiceFloating.class);
            Bundle extras = new Bundle();
            extras.putBoolean(Constants.floatingPopupKey, true);
            extras.putString("word", currentWord);
            myIntent.putExtras(extras);
            startService(myIntent);
            finish();

        }
    }
    /**
     * Always true below API 23. From API 23 on, it depends on the user's "draw over other apps"
     * grant.
     */
    private boolean hasOverlayPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
    }

    private void hideSearchViews() {
        if (searchInput != null) {
            searchInput.setVisibility(View.GONE);
        }
        if (bottomBar2 != null) {
            bottomBar2.setVisibility(View.GONE);
        }
    }



    /**
     * The clear icon is shown for non-empty text and hidden for null or "". The guard checks
     * micButton and cameraButton, not clearIcon, so clearIcon must already be bound whenever those
     * two are.
     */
    private void updateClearIcon(String text) {
        if (text != null && text.length() > 0) {
            if (micButton != null && cameraButton != null) {
                clearIcon.setVisibility(View.VISIBLE);

            }
        } else {
            if (micButton != null && cameraButton != null) {

                clearIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both must hold: the live-translation setting (false when absent) and the overlay permission.
     */
    private boolean isFloatingEnabled() {
        return DictBoxApp.getSettingsJson().optBoolean(Constants.liveTranslationEnabledKey, false)
                && hasOverlayPermission();

    }

    /**
     * getSupportActionBar() must return an action bar here. The theme has to provide one before
     * this is called.
     */
    private void setActionBarHidden(boolean hidden) {

        if(hidden) {
            getSupportActionBar().hide();
        }
        else  getSupportActionBar().show();
    }
    private boolean isSettingEnabled() {
        return DictBoxApp.getSettingsJson().optBoolean(Constants.wordOverlayEnabledKey, false);
    }


    /**
     * Wraps the asset script in a javascript: URL that builds a script element and appends it to
     * the page head. The text from c_2.a is placed inside a single-quoted JavaScript string
     * through %s, so it must hold no unescaped single quote or line break. Nothing is injected
     * when dictWebView is null.
     */
    private void injectTapScript() {
        String jsCode = DictBoxUtils.readAsset("js/tapJS.js");
        jsCode = org.apache.commons.lang3.c_2.a(jsCode);
        String js = "javascript:(function() {";
        js += String.format("var script = document.createElement('script');script.setAttribute('type', 'text/javascript');script.appendChild(document.createTextNode('%s'));document.getElementsByTagName('head').item(0).appendChild(script);", jsCode);
        js += "})()";
        if (dictWebView != null) {
            dictWebView.loadUrl(js);
        }
    }
    /**
     * Builds a new bottom sheet on every call and replaces optionSheet. The word-scan button opens
     * OcrCaptureActivity with autofocus on and flash off, and its result comes back under request
     * code 9003. Each button dismisses the sheet after acting.
     */
    private void showCameraOptionSheet() {
        View sheetView = getLayoutInflater().inflate(R.layout.camera_option_sheet, null);
        optionSheet = new BottomSheetDialog(this);
        optionSheet.setContentView(sheetView);

        Button btnWordScan = sheetView.findViewById(R.id.btnWordScan);

        btnWordScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DictBoxApp.logAnalyticsEvent("camera_lookup", 1.0);
                DictBoxApp.onAdActionTriggered();
                Intent intent = new Intent(MainActivity.this, OcrCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("UseFlash", false);

                startActivityForResult(intent,9003);
                optionSheet.dismiss();
            }
        });

        Button btnPhotoTranslator = sheetView.findViewById(R.id.btnPhotoTranslator);

        btnPhotoTranslator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DictBoxApp.logAnalyticsEvent("camera_photo_translator", 1.0);
                openPhotoTranslator();
                optionSheet.dismiss();
            }
        });

        Button btnCancel = sheetView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionSheet.dismiss();
            }
        });

        optionSheet.show();
    }
    /**
     * Does nothing for English. For any other app language it calls translate with "en" as the
     * first argument and the app language as the second.
     */
    private void resetLanguageIfNeeded() {
        if(!DictBoxApp.getInstance().getAppLanguage().equals("en")) {
            TranslationModelManager.getInstance().translate("en", DictBoxApp.getInstance().getAppLanguage());
        }
    }

    /**
     * A NameNotFoundException is the only signal for "not installed". Any other failure from
     * getPackageInfo is not caught here.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * The dictionaries manager opens only when all of these hold: the settings key is absent, the
     * app language is English, it has not been shown in this instance, and no syncTask is running.
     * The key is then stored with an empty value, because has() checks only that it exists. Any
     * exception is swallowed, so a failure simply skips the prompt.
     */
    private void showDictsManagerOnce() {
        try {
            if(!DictBoxApp.getSettingsJson().has(Constants.askedToInstallMoreDictsKey) &&
                    DictBoxApp.getInstance().getAppLanguage().equals("en") && !dictsManagerShown && DictBoxApp.getInstance().syncTask == null)
            {


                Intent myIntent = new Intent(this, DictsManagerActivity.class);
                Bundle extras = new Bundle();
                extras.putInt("SHOW_AS", 2);
                extras.putBoolean("hide_ads", true);
                myIntent.putExtras(extras);

                startActivity(myIntent);
                dictsManagerShown=true;
                DictBoxApp.putSetting(Constants.askedToInstallMoreDictsKey, "");
            }
        }
        catch(Exception ex) {

        }

    }
    /**
     * Shows or hides the whole bottomBar view, which must already be bound.
     */
    private void setLoadingVisible(boolean loadingVisible) {
        if(loadingVisible) {
            bottomBar.setVisibility(View.VISIBLE);
        }
        else {
            bottomBar.setVisibility(View.GONE);
        }
    }
    /**
     * Only when request.g() is true is request.e() cast to ReviewInfo and passed to
     * launchReviewFlow. The three analytics events mark, in order: request finished, launch
     * started, launch finished. With a null reviewManager, only the first event is logged.
     */
    private void onReviewInfoReady(Task request) {
        if (request.g()) {
            // We can get the ReviewInfo object
            ReviewInfo reviewInfo = (ReviewInfo) request.e();
            DictBoxApp.logAnalyticsEvent("request_review_finished", 1.0);
            if(reviewManager != null) {
                DictBoxApp.logAnalyticsEvent("launch_review_started", 1.0);
                Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
                flow.a(task -> {
                    DictBoxApp.logAnalyticsEvent("launch_review_finished", 1.0);
                });
            }
        }
    }
    /**
     * Focus is requested first. The keyboard request is posted 100 ms later so it runs after the
     * focus change has been handled.
     */
    private void showKeyboardOnSearch() {

        searchInput.requestFocus();
        // Show the system keyboard.
        searchInput.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchInput, 0);
            }
        }, 100);
    }

    /**
     * Watches the sound-download work with this activity as lifecycle owner, so updates stop when
     * the activity is destroyed. Only the first WorkInfo in the list is examined. When
     * workInfo.b().a() is true and workInfo.a() is non-null, it reads the file path and sound
     * metadata and then loads the sound.
     */
    private void observeSoundWork() {
        // Get the ViewModel
        soundWorkViewModel = androidx.lifecycle.y.b(this)
                .a(SoundDownloadViewModel.class);

        // Observe the sound download work
        soundWorkViewModel.getWorkInfo().h(this, new androidx.lifecycle.Observer<List<WorkInfo>>() {
            @Override
            public void onChanged(List<WorkInfo> workInfos) {
                // A null or empty list means no matching work yet, and it is ignored.
                if (workInfos == null || workInfos.isEmpty()) {
                    return;
                }

                WorkInfo workInfo = workInfos.get(0);

                if (workInfo.b().a() && workInfo.a() != null) {
                    String filePath = workInfo.a().k("SOUND_FILEPATH_KEY");
                    workInfo.a().h("SOUND_FILE_EXISTING_KEY", false);
                    // Without a file path, nothing is loaded or updated, even when the work
                    // matched.
                    if (filePath != null) {
                        // A missing sound id reads as -1. It is cast to int for updateSoundState,
                        // and missing strings become "" so neither callee gets null.
                        long soundId = workInfo.a().j("SOUND_SOUNDID_KEY", -1L);
                        String dictId = workInfo.a().k("SOUND_DICTID_KEY");
                        String dictid = dictId != null ? dictId : "";
                        boolean extSound = workInfo.a().h("SOUND_EXTSOUND_KEY", false);
                        String lang = workInfo.a().k("SOUND_LANG_KEY");
                        lang = lang != null ? lang : "";
                        String word = workInfo.a().k("SOUND_WORD_KEY");
                        word = word != null ? word : "";
                        boolean retryOffline = workInfo.a().h("SOUND_RETRY_OFFLINE_KEY", false);
                        boolean playAfter = workInfo.a().h("SOUND_PLAY_AFTER_KEY", false);
                        boolean showLangToast = workInfo.a().h("SOUND_SHOW_LANG_TOAST_KEY", false);
                        updateSoundState((int)soundId, dictid, extSound, lang);
                        SoundManager.getInstance().loadSound(word, lang, filePath, playAfter, showLangToast, retryOffline);
                    }

                }
            }
        });
    }
    /**
     * The online dictionary index comes from settings and stays 0 when the key is missing. The
     * word passed depends on which view asked: mainWebView sends currentWord, listWebView sends
     * the search box text (or "" if its text is null), and any other WebView sends no word at all.
     */
    private void openOnlineActivity(WebView webView) {
        int index = 0;
        try {
            index = DictBoxApp.getSettingsJson().getInt(Constants.onlineDictIndexKey);
        } catch (JSONException e) {
        }
        Intent myIntent = new Intent(this, OnlineActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("index", index);
        if (webView == mainWebView) {
            extras.putString("word", currentWord);

        }
        if (webView == listWebView) {
            extras.putString("word", searchBox.getText() != null ? searchBox.getText().toString() : "");
        }
        myIntent.putExtras(extras);
        startActivity(myIntent);
    }


    private void refreshEventBus() {
        // Re-register this activity with the event bus
        EventBus eventBus = EventBus.getDefault();
        eventBus.o(this);
        eventBus.m(this);
    }
    /**
     * Builds one SearchResult per element of the stored array, in order. Every element must be a
     * JSON object, or the cast throws ClassCastException.
     */
    private List<SearchResult> loadTemplates() {
            List<SearchResult> templates = new ArrayList<SearchResult>();
            JSONArray jsonArray = getStoredArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = (JSONObject) jsonArray.opt(i);
                SearchResult si = new SearchResult(obj);
                templates.add(si);
            }
            return templates;
         }
    /**
     * The exit dialog appears only if at least one native ad is loaded, and it shows the first
     * one. Otherwise the default back behaviour of the parent class runs immediately.
     */
    private void showExitDialog() {
        FragmentManager fm = getSupportFragmentManager();

        NativeAdsExitDialog dialog = new NativeAdsExitDialog();
        dialog.setListener(this);
        if (nativeAds != null && nativeAds.loadedAds.size() > 0) {
            dialog.setNativeAd(nativeAds.loadedAds.get(0).nativeAd);
            dialog.show(fm, "NativeAdsExitPopupDialog");
        }
        else {
            super.onBackPressed();
        }

    }
    /**
     * Logs the current theme: 0 as system, 1 as light, 2 as dark. Any other mode logs nothing. A
     * separate event is logged when the user is already signed in.
     */
    private void saveThemeSetting() {
        Context applicationContext = getApplicationContext();
        int themeMode = DictBoxUtils.getThemeMode(applicationContext);
        switch (themeMode) {
            case 0:
                // System-based Theme
                DictBoxApp.logSelectContent("app_theme", "system", "");
                break;
            case 1:
                // Light Theme
                DictBoxApp.logSelectContent("app_theme", "light", "");
                break;
            case 2:
                // Dark Theme
                DictBoxApp.logSelectContent("app_theme", "dark", "");
                break;
        }
        // If already login, track event once login
        if(FirebaseSyncManager.getInstance().isSignedIn()) {
            DictBoxApp.logAnalyticsEvent("user_login_oncreate", 1.0);

        }


    }
    /**
     * Does nothing if tabLayout is null or has no tab at previousTab. Otherwise it raises
     * tabSelectionPending before calling tabLayout.C with that tab.
     */
    private void selectCurrentTab() {
        if (tabLayout != null && tabLayout.getTabAt(previousTab) != null) {

            tabSelectionPending = true;
            tabLayout.C(tabLayout.getTabAt(previousTab));

        }
    }
    private void showQuickSearchNotificationIfNeeded() {
        // When the key is absent it defaults to true (disabled), matching the first-run value
        // written by initDefaultSettings, so the notification appears only after the user turns it
        // on.
        boolean disabledQuickTranslateNotification = DictBoxApp.getSettingsJson().optBoolean(Constants.disabledQuickTranslateNotificationKey, true);
        if (!disabledQuickTranslateNotification) {
            NotificationListenerHelper.getInstance().showQuickSearchNotification(this, false);
        }
    }

    /**
     * Turns each word of the text under the first div.meaning into a span that calls
     * wlinkClicked(this). Text nodes already inside a link, under an onclick element, or equal to
     * a single space are marked prelink and kept. For example, the text "big cat" becomes a span
     * "big " followed by a span "cat ". Returns the body HTML, or null when html is null or
     * parsing fails.
     */
    private String linkifyMeaningHtml(String html, boolean linkifyMeaning) {
        if (html != null) {
            // Parse data
            try
            {
                Document doc = Jsoup.parse(html);
                ArrayList<Node> textNodes = new ArrayList<Node>();
                Element meaning = doc.selectFirst("div.meaning");
                collectTextNodes(meaning, textNodes);
                for (int i = 0; i < textNodes.size(); i++) {
                    // Every collected node is cast to TextNode and its parent to Element, so
                    // collectTextNodes must return only text nodes that sit under elements.
                    TextNode node = (TextNode) textNodes.get(i);
                    Element elem = (Element) node.parentNode();
                    if (elem != null && (elem.nodeName().equals("a") || elem.nodeName().equals("A") ||elem.hasAttr("onclick") ||
                            node.text().equals(" "))) {

                        // The marker is the only thing that lets this node survive the removal
                        // pass below.
                        node.attr("prelink", "true");
                    } else {
                        try {
                            String[] words = node.text().split(" ");
                            for (int j = 0; j < words.length; j++) {
                                String word = words[j];
                                word = word.trim();
                                ArrayList<String> wordSplits = null;
                                if (linkifyMeaning) {
                                    // splitWords is used only when linkifyMeaning is true. If it
                                    // returns more than one piece, each non-empty piece gets its
                                    // own span with no trailing space, so split pieces join
                                    // without gaps.
                                    wordSplits = splitWords(word);
                                }
                                if (wordSplits != null && wordSplits.size() > 1) {
                                    for (int k = 0; k < wordSplits.size(); k++) {
                                        String wkey = wordSplits.get(k);
                                        if (wkey.length() > 0) {
                                            Element newNode = doc.createElement("span");
                                            newNode.html(wkey);
                                            newNode.attr("onclick", "wlinkClicked(this)");
                                            // New spans go before the original node, which stays
                                            // in the tree until the second loop. That keeps each
                                            // insertion anchored and preserves word order.
                                            node.before(newNode);

                                        }
                                    }
                                } else {
                                    if (word.length() > 0) {
                                        Element newNode = doc.createElement("span");
                                        newNode.html(word + " ");
                                        newNode.attr("onclick", "wlinkClicked(this)");
                                        node.before(newNode);
                                    }
                                }



                            }
                        }
                        catch(Exception ex) {
                            ex.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                }

                // Removal runs in a separate pass after all insertions. Every unmarked text node
                // now has span copies, so deleting it avoids showing the text twice.
                for (int i = 0; i < textNodes.size(); i++) {
                    if (!textNodes.get(i).hasAttr("prelink")) {
                        textNodes.get(i).remove();
                    }
                }
                // Pretty printing is turned off so the serializer adds no line breaks or
                // indentation between the inline spans.
                doc.outputSettings().prettyPrint(false);
                Element body = doc.body();
                String returnHtml = body.html();
                return returnHtml;
            }
            catch(Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }

        }
        return null;
    }
    /**
     * Opens the word-list dialog titled with currentWord and with this activity as its listener,
     * after logging the star-button selection.
     */
    private void showBookmarkDialog() {
        DictBoxApp.logSelectContent("home_buttons", "id_button_button_star", "");

        FragmentManager fm = getSupportFragmentManager();
        WordListDialog wordlistDlg = new WordListDialog();
        if (!DictBoxApp.isUpgraded()) {
            if (nativeAds != null) {
                nativeAds.loadedAds.size();
            }
        }
        wordlistDlg.setDialogTitle(currentWord);
        wordlistDlg.setListener(this);
        wordlistDlg.show(fm, "BookmarkDialog");

    }

}
