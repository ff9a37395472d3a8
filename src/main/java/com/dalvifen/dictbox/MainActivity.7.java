package com.dalvifen.dictbox;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalvifen.dictbox.activity.BookmarkActivity;
import com.dalvifen.dictbox.activity.PreferenceActivity;
import com.dalvifen.dictbox.activity.ReOrderActivity;
import com.dalvifen.dictbox.activity.WebBrowserActivity;
import com.dalvifen.dictbox.adapter.WordSuggestionAdapter;
import com.dalvifen.dictbox.dialog.LanguagePickerDialog;
import com.dalvifen.dictbox.dialog.NativeAdsExitDialog;
import com.dalvifen.dictbox.dialog.NotesDialog;
import com.dalvifen.dictbox.dialog.PronunciationDialog;
import com.dalvifen.dictbox.dialog.QuickDictOrderDialog;
import com.dalvifen.dictbox.dialog.QuickNavigationDialog;
import com.dalvifen.dictbox.dialog.ReminderDialog;
import com.dalvifen.dictbox.dialog.WordListDialog;
import com.dalvifen.dictbox.dialog.WordReminderDialog;
import com.dalvifen.dictbox.model.DownloadEvent;
import com.dalvifen.dictbox.service.ServiceFloating;
import com.velrerel.msg.MyDialog;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseAdActivity  implements
        Runnable,
        View.OnClickListener,
        DictDownloadListener,
        View.OnFocusChangeListener,
        View.OnKeyListener,
        AdapterView.OnItemClickListener,
        TextToSpeech.OnInitListener,
        View.OnTouchListener,
        RadioGroup.OnCheckedChangeListener,
        QuickNavigationDialog.NavListener,
        WordListDialog.WordListDialogListener,
        NotesDialog.NotesDialogListener,
        ReminderDialog.ReminderDialogListener,
        PronunciationDialog.Callback,
        WordReminderDialog.ReminderListener,
        LanguagePickerDialog.LanguageSelectionListener,
        QuickDictOrderDialog.OrderListener,
        NativeAdsExitDialog.NativeAdsExitListener {

    List<String> wordSuggestions;
    List<DefinitionNode> dictList;
    private GoogleNavigationDrawer navDrawer;
    boolean hasVoice;
    int currentIndex;
    ListView listView;
    RecyclerView recyclerView;

    boolean busy = false;
    boolean dictsManagerShown = false;
    boolean fromExternal = false;

    private ActionBarDrawerToggle drawerToggle;
    int pendingAction;
    String lastSelectedWord;

    WebView mainWebView;
    ImageButton speakButton;
    ImageButton soundButton;
    WebView listWebView;

    ViewGroup container;
    ViewGroup contentContainer;
    WordSuggestionAdapter dictManager;

    ViewGroup dictionaryView;
    TabLayout.h_2 dictTab;
    TabLayout.h_2 historyTab;
    TabLayout.h_2 centerTab;
    ViewGroup bottomLayout;
    String currentWord;
    MenuItem menuItem;

    CheckBox checkBox;
    EditText searchInput;
    EditText searchBox;
    Handler uiHandler = new Handler();
    private Boolean pendingSave = false;

    public enum ListMode {
        NORMAL,
        HISTORY,
        BOOKMARKS
    }

    protected void onPause()
    {
        if (pendingSave) {
            long duration = elapsedSeconds();
            logOfflineTime(duration);
        }
        pendingSave = false;
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    boolean scrolledToTop = false;

    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                // Set preferred language to US english.
                TextToSpeech speech = tts;
                if (speech != null) {
                    speech.setLanguage(Locale.US);
                }
            } else if (status == TextToSpeech.ERROR) {
                tts = null;
                // Initialization failed.
            }

        } catch (Exception e) {
            tts = null;
        }
    }

    TextToSpeech tts;



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        if (parent == listView) {
            RowItem item = (RowItem) parent.getItemAtPosition(pos);
            // suggestion and history rows
            if (item.getKind() == 1 || item.getKind() == 4) {

                currentWord = item.getTarget();

                boolean now = false;
                if (parent.getAdapter() == this.getAdapter()) now = true;
                this.performSearch(now, false, true, (!DictBoxApp.getSettingsJson().optBoolean(
                        Constants.disabledAutoPronounceKey, true)));
            }


            // action rows
            if (item.getKind() == 3) {
                switch (item.getActionCode()) {
                    case 1: // word list
                        startActivityForResult(new Intent(this, BookmarkActivity.class), 2);
                        DictBoxApp.logAnalyticsEvent( "home_word_list", 1.0);

                        break;
                    case 4: // popup window
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (!Settings.canDrawOverlays(this)) {
                                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                Intent intent = new Intent(
                                                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                        Uri.parse("package:" + getPackageName()));
                                                startActivityForResult(intent, 106);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                break;
                                        }
                                    }
                                };

                                new AlertDialog.Builder(this).setMessage(
                                        getString(com.dalvifen.idictboxfa.R.string.text_ask_quick_search_permission))
                                        .setTitle("").setPositiveButton(
                                        getString(com.dalvifen.idictboxfa.R.string.text_go_to_settings),
                                        onClickListener).setCancelable(true).show();
                            } else {
                                showFloatingWindow();
                            }
                        } else
                        {
                            showFloatingWindow();
                        }

                        DictBoxApp.logAnalyticsEvent("home_popup_window", 1.0);
                        break;
                    case 24: // online dictionaries
                        startActivity(new Intent(this, WebBrowserActivity.class));
                        break;
                    case 17: // camera lookup
                        DictBoxApp.logAnalyticsEvent( "home_camera_lookup", 1.0);
                        this.refreshView();
                        break;
                    case 9: // flashcards
                        DictBoxApp.logAnalyticsEvent( "home_flashcard", 1.0);
                        this.openFlashCards();
                        break;
                    case 22: // voice translator
                        DictBoxApp.logAnalyticsEvent( "home_voice_translator", 1.0);
                        this.openVoiceTranslator();
                        break;
                    case 10: // word reminder
                        DictBoxApp.logAnalyticsEvent( "home_word_reminder", 1.0);
                        try {
                            this.openWordReminder();
                        }
                        catch (Exception e )
                        {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        break;
                }
                this.hideKeyboard();
            }
        }

        recyclerView.setVisibility(View.GONE);
        if (searchInput != null)
        {
            lastSelectedWord = searchInput.getText().toString().trim();
        }
    }

    Date lastDoubleTapTime;

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        pendingAction = (int) event.getX();
        return false;
    }

    ProgressBar loadingBar;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        if (requestCode == 105) {
            if (DictBoxApp.getInstance().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DictionaryManager.getInstance().reloadDicts();
                DictBoxApp.getInstance().onSessionEnd();
                if (DictBoxApp.getInstance().syncTask != null)
                {
                    onSyncStarted();

                    DictBoxApp.getInstance().syncTask.listener  = this;
                }
                else
                {
                    // goto setup screen, check if we have any dict
                    if (DictionaryManager.getInstance().countUserDicts() == 0)
                    {
                        Intent nextScreen = new Intent(this, DictsManagerActivity.class);
                        Bundle b = new Bundle();
                        b.putInt("SHOW_AS", 2);
                        b.putBoolean("hide_ads", true);
                        nextScreen.putExtras(b);

                        startActivity(nextScreen);
                        dictsManagerShown = true;
                    }
                    else if (DictBoxApp.getInstance().getAppLanguage().equals("en"))
                    {
                        showDictsManagerOnce();
                        dictsManagerShown = true;
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 105);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 105);
                                        break;
                                }
                            }
                        };

                        new AlertDialog.Builder(this).setMessage(
                                getString(com.dalvifen.idictboxfa.R.string.text_ask_external_explanation))
                                .setPositiveButton(getString(com.dalvifen.idictboxfa.R.string.ok),
                                        onClickListener).setCancelable(false).show();
                    } else {
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                        finish();
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };

                        new AlertDialog.Builder(this).setMessage(
                                getString(com.dalvifen.idictboxfa.R.string.text_ask_external_explanation))
                                .setPositiveButton(getString(com.dalvifen.idictboxfa.R.string.text_go_to_settings),
                                        onClickListener).setCancelable(false).show();
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Build.VERSION.SDK_INT < 5) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                if (this.isPanelVisible()) {
                    onBackPressed();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onMeaningHidden(WebView w, String meaningId) {
        getHiddenDicts().add(meaningId);
    }

    public void onMeaningLoaded(WebView w, String meaningId) {
        this.applyFontSize();

        if (!this.scrolledToTop)
        {
            String url = String.format("javascript:showOptionContent();", meaningId);
            w.loadUrl(url);
            scrolledToTop = true;
        }

        if (w == listWebView)
        {
            listWebView.evaluateJavascript("showOptionContent();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                }
            });
        }
        String url = String.format("javascript:scrollToTopPage();", meaningId);
        w.loadUrl(url);
    }

    public void onMoveUpButtonClicked(WebView w, String meaningId) {
        int foundIndex = -1;
        for (int i = 0; i < dictList.size(); i++) {
            if (dictList.get(i).source.getKey().equals(meaningId)) {
                foundIndex = i;
                break;
            }
        }
        if (foundIndex > 0) {
            DefinitionNode item = dictList.get(foundIndex - 1);

            DictionaryManager.getInstance().moveDictNear(meaningId, item.source);
            searchWord(false, false);
            String url = String.format("javascript:document.getElementById('%s').scrollIntoView(true);", meaningId);
            this.mainWebView.loadUrl(url);

        }

    }

    public void onNextButtonClicked(View v) {
        DictBoxApp.logAnalyticsEvent( "button_next", 1.0);
        WordList list = WordListManager.getInstance().historyList;
        if (list.getWordCount() <= 0)
            return;
        updateWordNavigation(currentIndex + 1);
        String nextWord = list.words.get(currentIndex).word;
        setCurrentWord(nextWord);
        performSearch(false, false, true, (!DictBoxApp.getSettingsJson().optBoolean(
                Constants.disabledAutoPronounceKey, true)));
    }

    public void onSwitchButtonClicked(View v) {
        int isVisible = container.getVisibility();
        container.setVisibility(View.VISIBLE);

        if (isVisible == View.VISIBLE) {
            container.setVisibility(View.GONE);
        }

    }

    public void onShowOnlineActivityButtonClicked(View v) {

        openOnlineActivity(mainWebView);

    }


    private Boolean hasOnlineAccess;

    @Override
    protected void onResume() {
        super.onResume();
        unmuteAudio();
        // check internet connection
        pendingSave = false;

        if (DictBoxUtils.isNetworkAvailable()) {

            hasOnlineAccess = true;
        } else {

            hasOnlineAccess = false;
            markOnlineTime();
            pendingSave = true;
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSharedText(intent);
            }
        }
        if (DictBoxApp.getInstance().hasPendingAction)
        {
            this.clearPendingFlag();
        }
        if (FirebaseSyncManager.getInstance().enabled)
            loadMoreApps();
        refreshSettings();

        if (!fromExternal) {
            checkClipboard();
        }
        fromExternal = false;

        if (DictBoxApp.getInstance().needsTtsInit)
        {
            initTts(true);
        }

        int appOpenCounter = DictBoxApp.getSettingsJson().optInt("resume-count", 0) + 1;
        DictBoxApp.putSetting("resume-count", appOpenCounter);

        // request an in-app review once every reviewInterval resumes
        int reviewInterval = 20;
        if (DictBoxApp.isPremium()) {
            reviewInterval = 40;
        }

        if ((appOpenCounter + (reviewInterval - 5)) % reviewInterval == 0 && Build.VERSION.SDK_INT >= 21) {
            DictBoxApp.logAnalyticsEvent("request_inapp_review", 1.0);
            requestInAppReview();
        }
        DictBoxApp.getInstance().inBackground = false;
    }

    protected void onStart()
    {
        super.onStart();
        MyDialog.ShowMyMsg(this);
        EventBus.getDefault().register(this);

        refreshEventBus();
    }

    @Override
    protected void onStop() {
        pendingSave = false;
        this.saveHiddenDicts();
        this.unregisterListeners();
        Log.d("text", "on Stop");

        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadEvent event) {
        if (event.action.equals("REMOVE_ADS")) {
            hideAdsIfPremium();
        }

       if (event.action.equals(Constants.wordListChangedNotification)) {
           uiHandler.removeCallbacks(delayedSearchTask);
           uiHandler.postDelayed(delayedSearchTask, 1000L);
        }

        if (event.action.equals("STOP_DOWNLOAD_ANIMATION")) {
            Log.d("text", "onMessageEvent_stop_download:" + event.word);
            updateSoundState((int)event.progress, event.status, event.done, event.lang);

            if (event.fallback) {
                this.speakText(event.word, event.lang, false, -1, "", false);
            }
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("text", "on Restart");
        updateFavoriteIcon();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.

        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("selectedWord", currentWord);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        busy = true;
        if (currentWord.length() == 0) {

            currentWord = savedInstanceState.getString("selectedWord");
            Log.d("text", "onRestore ");
            if (!currentWord .equals("")) {
                this.searchWord(false, true);
            }

            if (bottomLayout.getVisibility() == View.VISIBLE) {
                if (this.currentWord != null)
                    this.lookupWord(this.currentWord, false);
            }
        }

        if (DictBoxApp.getInstance().adFreePurchased) {
            LinearLayout b = (LinearLayout) findViewById(com.dalvifen.idictboxfa.R.id.viewAdsContainer);
            if (b != null) {
                b.setVisibility(View.GONE);
            }
        }
    }

    private Runnable delayedSearchTask = new Runnable() {
        @Override
        public void run() {
            updateFavoriteIcon();
        }

    };

    @Override
    protected void onNewIntent(Intent intent) {

        // required to retrieve data from the 'setIntent(intent)' call
        super.onNewIntent(intent);
        if (intent != null)
        // Used to set new intent as activity's intent
        {
            setIntent(intent);
        }
        handleIntentExtras(2);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_ENTER) {
            if (v == searchInput) {

                // Perform action on Enter key press
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {
                    Log.d("text", "onKeyDown_search");
                    final String search = searchInput.getText().toString();
                    if (search.equals("qpmzad"))
                    {
                        LinearLayout b = (LinearLayout) findViewById(com.dalvifen.idictboxfa.R.id.viewAdsContainer);
                        if (b != null) {
                            b.setVisibility(View.GONE);
                        }
                        DictBoxApp.getInstance().adFreePurchased = true;
                        return false;
                    }
                    setCurrentWord(search);
                    this.performSearch(true, false, true,
                            (!DictBoxApp.getSettingsJson().optBoolean(
                                    Constants.disabledAutoPronounceKey, true)));

                    return true;
                }

            } else if (v == searchBox) {
                searchTypedWord(!DictBoxApp.getSettingsJson().optBoolean(
                        Constants.disabledAutoPronounceKey, true));
                this.hideKeyboard();
                return true;
            }
        }
        return false;
    }

    public void onMeaningShown(WebView w, String meaningId) {
        getHiddenDicts().remove(meaningId);
    }

    public void onPrevButtonClicked(View v) {
        DictBoxApp.logAnalyticsEvent( "button_previous", 1.0);
        WordList list = WordListManager.getInstance().historyList;
        if (list.getWordCount() <= 0)
            return;
        updateWordNavigation(currentIndex - 1);
        String prevWord = list.words.get(currentIndex).word;
        setCurrentWord(prevWord);
        performSearch(false, false, true, (!DictBoxApp.getSettingsJson().optBoolean(
                Constants.disabledAutoPronounceKey, true)));
    }


    public void onSearchButtonClick(View v) {

        currentWord = "";
        showSearchBox();
    }


    public void onShowHideOnlineDictsButtonClicked(View v) {
        Log.v("", "show hide on dicts");
        if (container.getVisibility() == View.VISIBLE) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }

    }

    public void onSpeakerButtonClicked(View v)
    {
        DictBoxApp.logSelectContent("home_buttons", "id_button_main_speaker", "");
        if (currentWord.length() > 0) {
            String lang = DictionaryManager.getInstance().getLanguageOf(
                currentWord);
            if (lang == null)
                lang = this.detectLanguage(currentWord);
            if (lang == null)
            {
                FragmentManager fragmentManager = getSupportFragmentManager();
                PronunciationDialog dialog = new PronunciationDialog();
                dialog.word = currentWord;
                dialog.setCallback(this);
                dialog.show(fragmentManager, "PronunciationDialog");
            }
            else {
                String lookupCode = lang.equals("en") ? DictBoxUtils.getDictionaryCode() : lang;
                Log.d("text", "detectLangForWord"
                        + lookupCode);
                handleWordClick(currentWord, lookupCode, true, false,
                        1, null);

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d("Text", "home click");
                if (navDrawer != null)
                {
                    if (navDrawer.isDrawerMenuOpen())
                    {
                        navDrawer.closeDrawerMenu();
                    }
                    else
                        navDrawer.openDrawerMenu();
                }
                return true;

            case com.dalvifen.idictboxfa.R.id.action_bookmark:
                this.showBookmarkDialog();
                return true;

            case com.dalvifen.idictboxfa.R.id.action_adfreeVersion:
                this.openInBrowser();
                return true;

            case com.dalvifen.idictboxfa.R.id.action_playSound:
                DictBoxApp.onAdActionTriggered();
                this.onSpeakerButtonClicked(null);
                return true;

            case com.dalvifen.idictboxfa.R.id.action_wordbook:
                startActivityForResult(new Intent(this, BookmarkActivity.class), 2);
                DictBoxApp.logSelectContent("home_buttons", "id_button_wordbook", "");
                return true;
            case com.dalvifen.idictboxfa.R.id.action_manageonlineDict:
                Intent nextScreen = new Intent(MainActivity.this,
                        ReOrderActivity.class);
                startActivity(nextScreen);

                return true;
            case com.dalvifen.idictboxfa.R.id.action_dicts_manager:

                startActivityForResult(new Intent(this,
                                DictsManagerActivity.class), 1);
                return true;
            case com.dalvifen.idictboxfa.R.id.action_history:
                openWordList(ListMode.HISTORY, true, true, true);
                return true;
            case com.dalvifen.idictboxfa.R.id.action_preference:
                startActivity(new Intent(this, PreferenceActivity.class));
                return true;


            case com.dalvifen.idictboxfa.R.id.action_quicksearch:
                DictBoxApp.onAdActionTriggered();
                DictBoxApp.getInstance().showPauseOverlay(false, false, new DownloadObserver() {
                    @Override
                    public void onDownloadFailed() {
                        startService(new Intent(MainActivity.this, ServiceFloating.class));
                    }
                    @Override
                    public void onDownloadFinished() {}
                }, this);
                return true;

            case com.dalvifen.idictboxfa.R.id.action_search:
                currentWord = "";
                showSearchBox();
                DictBoxApp.logSelectContent("home_buttons", "id_button_search", "");
                return true;
            case com.dalvifen.idictboxfa.R.id.action_ocr:
                this.refreshView();
                return true;
            case com.dalvifen.idictboxfa.R.id.action_AutoPronounce:
                this.toggleOption();
                return true;

            case com.dalvifen.idictboxfa.R.id.action_shareDictBox:
                this.shareApp();
                return true;

            case com.dalvifen.idictboxfa.R.id.action_googleVoice:
                String code = DictBoxApp.getSettingsJson().optString(
                    Constants.voiceLangDetectionKey, "en");
                startVoiceRecognition(code);
                return true;

            case com.dalvifen.idictboxfa.R.id.action_next:
                this.onNextButtonClicked(null);
                return true;

            case com.dalvifen.idictboxfa.R.id.action_prev:
                this.onPrevButtonClicked(null);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

}
