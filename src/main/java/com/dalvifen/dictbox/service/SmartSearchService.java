/*
 * Watches the clipboard from a background service and, when short text is copied and clipboard
 * search is enabled, pops up a floating overlay dialog that looks the text up in the local
 * dictionaries and shows the result in a WebView. A search runs the lookup and HTML building on a
 * worker thread, then posts the result to the main thread. There it is either pushed into the
 * already loaded flashcard page through JavaScript calls, or the page is loaded first and the
 * page-finished callback pushes it. Links and buttons inside the page come back as custom URL
 * schemes that start new searches or pronunciation. Sound files are fetched in an AsyncTask,
 * cached per language under the app files directory and played through one shared SoundPool.
 * showSearchDialog must create the dialog's views before searchWord or the sound methods run,
 * because those use the views without null checks.
 */
package com.dalvifen.dictbox.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.googlecode.bribenor.stardict.StarDict;
import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.Constants;
import com.dalvifen.dictbox.DefinitionNode;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.idictboxfa.R;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Acts as the search box's key listener and as FloatingDialog's touch listener; the touch callback
 * does nothing.
 */
public class SmartSearchService extends Service implements FloatingDialog.TouchEventListener, View.OnKeyListener {

    private WindowManager windowManager;
    /**
     * HTML built for the current meanings, kept beside them so the page-finished callback can
     * inject it again after the page reloads.
     */
    String meaningHtml;
    /**
     * Read from an asset in showSearchDialog; buildMeaningHtml fills its __DICT_*__ and
     * __DISPLAY__ placeholders and needs it set first.
     */
    String meaningTemplate;
    /**
     * Starts as "" so the length checks in searchWord and the sound code work before any dialog
     * exists; search results are dropped unless their word still equals this.
     */
    String currentWord;
    List<DefinitionNode> meanings;
    FirebaseAnalytics analytics;
    WindowManager.LayoutParams dialogParams;
    private WindowManager.LayoutParams floatingParams;
    /**
     * Pixel size of the dialog, set in showSearchDialog and reused by placeDialogAtBottom to
     * compute the bottom position.
     */
    private float dialogHeight, dialogWidth;
    FloatingDialog dialog;
    Button seeMoreButton;
    ImageButton bookmarkButton;
    ImageButton openAppButton;
    ImageButton soundButton;
    EditText searchEditText;
    Date lastLoadDate;
    /**
     * Time of the previous word-link tap, used by handleWordLinkClick to drop taps that follow
     * within one second.
     */
    Date lastLinkClickDate;
    ProgressBar soundProgressBar;
    ViewGroup adsContainer;
    WebView meaningWebView;
    /**
     * True only after the flashcard page has finished loading; searchWord uses it to choose
     * between injecting via JavaScript and reloading the page.
     */
    boolean pageLoaded;
    int clickCount = 0;
    int screenWidth, screenHeight;
    /**
     * Static so that register and unregister pass the same instance; onDestroy clears it only
     * after unregistering.
     */
    private static ClipboardManager.OnPrimaryClipChangedListener clipListener = null;
    SoundPool soundPool;
    /**
     * Sample id of the last sound loaded for playback, unloaded before the next one so the pool
     * keeps a single sample; 0 means none yet.
     */
    int lastSoundId = 0;
    Rect visibleRect = new Rect();
    int[] location = new int[2];
    /**
     * Set true by the dialog's dismiss listener and reset each time a new dialog is shown.
     */
    boolean dismissed;

    /**
     * Gets the services and sets a default top-left floating position before registering the
     * clipboard listener, so a clipboard change can reach showSearchDialog with windowManager and
     * floatingParams already in place.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        analytics = FirebaseAnalytics.getInstance(this);
        currentWord = "";
        // A pool limited to one simultaneous stream on the music stream.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        updateScreenSize();

        floatingParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        floatingParams.gravity = Gravity.TOP | Gravity.LEFT;
        floatingParams.x = 0;
        floatingParams.y = 100;
        dismissed = false;
        registerClipListener();
    }

    /**
     * Unregisters before nulling the static listener; if the order were reversed, getClipListener
     * would build a new instance and the removal would not match the registered one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterClipListener();
        clipListener = null;
        if ((dialog != null) && dialog.isShowing()) {
            dialog.dismiss();
        }
        soundPool.release();
    }

    /**
     * Reads the default display's pixel size; showSearchDialog calls it again each time, so a size
     * change since onCreate is picked up.
     */
    private void updateScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * Enter key-down in the search box runs the same sequence as the Done action: read the text,
     * search with history, hide the keyboard and move the dialog to the bottom; returning true
     * consumes the key.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // If the event is a key-down event on the "enter" button
        if ((v == searchEditText) && (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            // handle search event
            currentWord = searchEditText.getText().toString();
            // Auto-pronounce stays on unless the settings JSON has the disabled key at all; the
            // key's value is not checked.
            this.searchWord(true, false, false, !DictBoxApp.getSettingsJson().has(Constants.disabledAutoPronounceKey));
            hideKeyboard();
            placeDialogAtBottom();
            return true;
        }
        return false;
    }

    /**
     * The view argument is ignored; with an empty word nothing happens, and passing a null
     * language makes playSound look it up from the dictionaries.
     */
    public void onSpeakerButtonClicked(View v) {
        if (currentWord.length() > 0) {
            playSound(currentWord, null, true, false);
        }
    }

    /**
     * Needs searchEditText, so only valid once showSearchDialog has built the dialog.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    /**
     * Builds the HTML when none is given, then calls the page's setMeaningContent with it and an
     * empty JSON array, switches the page to tap mode, hides the loading indicator and re-enables
     * bookmarking. With null meanings, for example while a search is still running when the page
     * finishes loading, only the indicator is hidden.
     */
    public void updateMeaningView(List<DefinitionNode> meanings, String meaningHtml, WebView webView, String currentWord, boolean playSound) {

        if (meanings != null) {
            if (meaningHtml == null) {
                meaningHtml = buildMeaningHtml(meanings, currentWord);
            }

            JSONArray jsonArray = new JSONArray();
            // escapeEcmaScript escapes quotes, backslashes and line breaks so the HTML can sit
            // inside the single-quoted JavaScript literal.
            webView.loadUrl(String.format("javascript:setMeaningContent('%s','%s');", StringEscapeUtils.escapeEcmaScript(meaningHtml), jsonArray.toString()));
            webView.loadUrl(String.format("javascript:switchToTapMode(null);"));
            String imgLoadingId = "img-loading";
            String statement = String.format("javascript:hideFlashCardIndicator('%s');", imgLoadingId);
            meaningWebView.loadUrl(statement);
            if (bookmarkButton != null) {
                bookmarkButton.setEnabled(true);
            }
        } else {
            String imgLoadingId = "img-loading";
            String statement = String.format("javascript:hideFlashCardIndicator('%s');", imgLoadingId);
            meaningWebView.loadUrl(statement);
        }
    }

    /**
     * Scrolls back to the top when the page reports onMeaningLoaded.
     */
    public void scrollWebViewToTop(WebView webView, String id) {
        webView.scrollTo(0, 0);
    }

    /**
     * Shows the filled star when the current word is bookmarked and the empty one otherwise; an
     * empty word leaves the icon unchanged.
     */
    private void updateBookmarkIcon() {
        if (currentWord.length() > 0) {
            if (WordListManager.getInstance().bookmarksList.containsWord(currentWord)) {
                bookmarkButton.setImageResource(R.drawable.ic_action_star_10);
            } else {
                bookmarkButton.setImageResource(R.drawable.ic_action_star_0_dark);
            }
        }

    }

    public class MeaningWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);
            // Loading the flashcard page marks it ready and injects whatever meanings are stored;
            // any other URL clears the flag so the next search reloads the page first.
            if (view == meaningWebView) {
                if (url.equals(getFlashcardUrl())) {
                    pageLoaded = true;
                    updateMeaningView(meanings, meaningHtml, view, currentWord, false);
                } else {
                    pageLoaded = false;
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.indexOf("bword://") >= 0) {
                String word = url.replace("bword://", "");
                word = android.net.Uri.decode(word);
                String expected = ".,?'\";:!|/";
                for (int i = 0; i < expected.length(); i++) {
                    word = word.replace(expected.substring(i, i + 1), "");
                }
                currentWord = word;
                if (searchEditText != null) {
                    searchEditText.setText(word);
                }
                searchWord(false, false, false, false);
                return true;
            }
            if (url.contains("dbevent://")) {
                String[] data = url.replace("dbevent://", "").split("&");
                String action = data[0];
                String param = null;
                if (data.length > 1) {
                    param = data[1];
                }
                if (action.equals("onDictSpeakerClicked")) {
                    handleDictSpeakerClick(meaningWebView, param);
                }
                if (action.equals("webview_onWLinkClicked")) {
                    handleWordLinkClick(meaningWebView, param);
                }
                if (action.equals("onMeaningLoaded")) {
                    scrollWebViewToTop(meaningWebView, param);
                }
                if (action.equals("webview_onExSpeakerClicked")) {
                    handleExampleSpeakerClick(meaningWebView, param);
                }
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * Looks up the dictionary named by data and plays the current word using that dictionary's
         * C value as language; when C is null, playSound resolves the language itself and is told
         * to follow the preferred one. Nothing happens if no dictionary matches.
         */
        public void handleDictSpeakerClick(WebView view, String data) {
            DictionaryManager dictionaryManager = DictionaryManager.getInstance();
            String word = currentWord;
            StarDict dict = dictionaryManager.findDict(data);
            if (dict != null) {
                String lang = dict.C;
                playSound(word, lang, true, lang == null);
            }
        }

        /**
         * data is URL-encoded JSON with a "lang" key; the current word, not the example text, is
         * played in that language, and parse errors are only logged.
         */
        public void handleExampleSpeakerClick(WebView view, String data) {
            try {
                String lang;
                String jsonString = data;
                jsonString = android.net.Uri.decode(jsonString);
                JSONObject jsonObject = null;
                jsonObject = new JSONObject(jsonString);
                lang = jsonObject.optString("lang");

                if (lang == null) {
                    return;
                }
                playSound(currentWord, lang, true, false);
            } catch (Exception e) {
                Log.v("", "exc: " + e.toString());
            }

        }

        /**
         * Debounces in two stages: a tap within 1000 ms of the previous one is dropped, and an
         * accepted tap runs 500 ms later. data is a URL-encoded JSON array of strings whose second
         * element is the word to search.
         */
        public void handleWordLinkClick(WebView view, final String data) {
            //check multi click touches
            Date now = new Date();
            long diff = 0;
            if (lastLinkClickDate != null) {
                diff = now.getTime() - lastLinkClickDate.getTime();
            }
            boolean touchedRecently = false;
            // Math.abs also treats a clock that moved backwards by under a second as a recent tap.
            if ((lastLinkClickDate != null) && (Math.abs(diff) < 1000)) {
                touchedRecently = true;
            }
            // Updated even for dropped taps, so a steady series of taps less than a second apart
            // keeps being ignored.
            lastLinkClickDate = new Date();

            if (touchedRecently) {
                return;
            }

            //delay , if previous request finished recently
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {

                    // Skips the search when the previous load finished less than a second ago.
                    if (lastLoadDate != null) {
                        Date now = new Date();
                        long diff = now.getTime() - lastLoadDate.getTime();
                        Log.v("", "diff: " + diff);
                        if (Math.abs(diff) < 1000) {
                            return;
                        }
                    }
                    List<String> wordsInfoList = new ArrayList<String>();
                    String wordsStr = data;
                    try {
                        wordsStr = android.net.Uri.decode(wordsStr);
                        JSONArray jsonArray = new JSONArray(wordsStr);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String wordInfoStr = jsonArray.optString(i);
                            if (wordInfoStr != null) {
                                wordsInfoList.add(wordInfoStr);
                            }
                        }
                    } catch (Exception e) {
                        Log.v("", "exc: " + e.toString());
                    }

                    String word = wordsInfoList.get(1);
                    String expected = ".,?'\";:!|/";
                    word = StringUtils.strip(word, expected);
                    currentWord = word;
                    if (searchEditText != null) {
                        searchEditText.setText(word);
                    }
                    searchWord(true, false, false, false);
                }
            }, 500);

        }

    }

    /**
     * Used only as a started service; returning null refuses binding.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
    }

    /**
     * Takes the language from the dictionaries when none is given and does nothing if it is still
     * unknown. Otherwise it shows the spinner and starts a download task, passing every argument
     * as a string because the task's parameters are Strings. With play false the file is still
     * fetched into the cache but not played. Any exception is swallowed.
     */
    void playSound(String word, String lang, boolean play, boolean followPreferredLang) {
        try {
            if (lang == null) {
                DictionaryManager dictionaryManager = DictionaryManager.getInstance();
                lang = dictionaryManager.getLanguageOf(word);
            }

            String playSoundStr = "false";
            if ((lang != null) && play) {
                playSoundStr = "true";
            }
            if (lang != null) {
                showSoundProgress(true);
                SoundDownloadTask task = new SoundDownloadTask();
                AppSettings.executeOnThreadPool(task, word, lang, playSoundStr, (followPreferredLang) ? "true" : "false");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Swaps the spinner and the speaker button; both views must exist.
     */
    private void showSoundProgress(boolean show) {
        if (show) {
            soundProgressBar.setVisibility(View.VISIBLE);
            soundButton.setVisibility(View.GONE);
        } else {
            soundProgressBar.setVisibility(View.GONE);
            soundButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes [word, lang, play, followPreferredLang] as strings and returns the cache file, or null
     * when the path check fails. A cached file is reused; otherwise configured per-language URLs
     * are tried, then a general URL pattern, then the general server URL from the app config;
     * onPostExecute plays the result.
     */
    public class SoundDownloadTask extends AsyncTask<String, Void, File> {

        volatile String word;
        String lang;
        boolean playWhenLoaded;
        boolean speakAfterLoad;
        /**
         * Holds the sample id returned by SoundPool.load, read by the load-complete listener to
         * start playback.
         */
        int soundStreamId;

        @Override
        protected File doInBackground(String... params) {
            word = params[0];
            lang = params[1];
            playWhenLoaded = Boolean.parseBoolean(params[2]);
            speakAfterLoad = Boolean.parseBoolean(params[3]);

            // Cache path is <files>/sounds/<lang>/<word>, e.g. lang "en" and word "cat" give
            // …/sounds/en/cat.
            String soundDirPath = getSoundPath(lang);
            File soundsRoot = new File(DictBoxApp.getInstance().getFilesDirPath() + "/sounds");
            final File soundFile = new File(soundDirPath + "/" + word);
            try {
                // Both the language folder and the file must resolve strictly inside their
                // parents; a word like "../x" resolves to …/sounds/x, outside …/sounds/en, so null
                // is returned and nothing is downloaded or played.
                if (!isInsideDir(soundsRoot, new File(soundDirPath)) || !isInsideDir(new File(soundDirPath), soundFile)) {
                    return null;
                }
            } catch (IOException e) {
                return null;
            }
            new File(soundDirPath).mkdirs();
            // An existing cache file skips the network entirely.
            if (soundFile.exists() == false) {
                List<String> candidateSoundSrcs = new ArrayList<String>();
                String acceptableUrlFormat = null;
                try {
                    // The general pattern is read before the per-language list, so if the app
                    // config lacks this language the exception still leaves the pattern available
                    // for the fallback below.
                    acceptableUrlFormat = DictBoxApp.getSettingsObject().getJSONObject("general-sound-url-and-langs").getString("url");
                    JSONObject configJSON = DictBoxApp.getSettingsJson().getJSONObject(Constants.appConfigKey);
                    JSONObject langs = configJSON.getJSONObject("sound_urls_and_langs");
                    JSONArray urls = langs.getJSONArray(lang);

                    for (int i = 0; i < urls.length(); i++) {
                        candidateSoundSrcs.add(urls.getString(i));
                    }
                } catch (Exception e) {
                }
                // fall back to the general sound URL pattern
                if ((candidateSoundSrcs.size() == 0) && (acceptableUrlFormat != null)) {
                    // __LANG__ is filled here and __WORD__ per candidate below, e.g.
                    // "…/__LANG__/__WORD__" with "en" and "ice cream" becomes "…/en/ice%20cream".
                    String candidateSrc = acceptableUrlFormat.replace("__LANG__", lang);
                    candidateSoundSrcs.add(candidateSrc);
                }

                // Candidates are tried in order; the first successful download ends the loop, a
                // failure moves to the next, and a failure on the last gives up.
                for (int i = 0; i < candidateSoundSrcs.size(); i++) {
                    try {
                        String urlStr = candidateSoundSrcs.get(i);
                        urlStr = urlStr.replace("__WORD__", android.net.Uri.encode(word));
                        URL url = new URL(urlStr);
                        downloadFile(url, soundFile, 5000, 5000);

                        // Loading acts as a decode test: a nonzero status deletes the file so an
                        // unplayable download is not reused from the cache.
                        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

                            @Override
                            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                if (status != 0) {
                                    soundFile.delete();
                                }
                            }
                        });
                        soundPool.load(soundFile.getAbsolutePath(), 1);
                        break;
                    } catch (Exception e2) {
                        if (i < candidateSoundSrcs.size() - 1) {
                            continue;
                        }
                        break;
                    }
                }
            }

            //if still cannot find, try server
            if (soundFile.exists() == false) {
                try {
                    JSONObject configJSON = DictBoxApp.getSettingsJson().getJSONObject(Constants.appConfigKey);
                    JSONObject langs = configJSON.getJSONObject("general-sound-url-and-langs");
                    String url = (String) langs.get("url");
                    url = url.replace("__LANG__", lang);
                    url = url.replace("__WORD__", android.net.Uri.encode(word));

                    URL generalUrl = new URL(url);
                    downloadFile(generalUrl, soundFile, 3000, 3000);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return soundFile;
        }

        /**
         * Runs on the main thread; plays only when the file exists and playback was requested,
         * then hides the spinner.
         */
        @Override
        protected void onPostExecute(File soundFile) {
            super.onPostExecute(soundFile);
            if (lang == null) {
                return;
            }
            if ((soundFile != null) && soundFile.exists() && playWhenLoaded) {
                // The listener is set before load so the completion callback plays the new sample;
                // the previous sample is unloaded first so the pool holds only one.
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        // Plays at full left and right volume, priority 1, no loop, normal rate.
                        getService().soundPool.play(soundStreamId, 1, 1, 1, 0, 1);
                    }
                });
                if (lastSoundId != 0)
                    soundPool.unload(lastSoundId);
                soundStreamId = soundPool.load(soundFile.getAbsolutePath(), 1);
                lastSoundId = soundStreamId;
            }
            showSoundProgress(false);
        }

        /**
         * Gives the anonymous listener access to the outer service's pool.
         */
        SmartSearchService getService() {
            return SmartSearchService.this;
        }

    }

    /**
     * Attempts to download the contents at the specified URL and save it to `file`,
     * using the given connect and read timeouts.
     *
     * @param url  The URL to download. Must not be null.
     * @param file The file to which the downloaded resource should be saved. Must not be null.
     * @throws IOException If anything went wrong.
     */
    public static void downloadFile(URL url, File file, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        final URLConnection connection = url.openConnection();

        connection.setConnectTimeout(connectTimeoutMs);
        // Sends browser-like User-Agent and Accept-Language headers with the request.
        connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.9; rv:25.0) Gecko/20100101 Firefox/25.0");
        connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
        connection.setReadTimeout(readTimeoutMs);
        try {
            FileUtils.copyInputStreamToFile(connection.getInputStream(), file);
        } catch (IOException e) {
            // Removing a partial file means a later exists() check only finds complete downloads.
            file.delete();
            throw e;
        }
    }

    /**
     * Appends the language unchanged, which is why the download task checks canonical paths before
     * using it.
     */
    public String getSoundPath(String lang) {
        String soundDirPath = DictBoxApp.getInstance().getFilesDirPath() + "/sounds/" + lang;
        return soundDirPath;
    }

    /**
     * Canonical paths resolve ".." and symlinks, and the trailing separator requires strict
     * containment: with dir /a/sounds, both /a/sounds itself and /a/soundsX/y fail.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base + File.separator);
    }

    /**
     * Does nothing for an empty word. Otherwise it optionally writes the word into the box and
     * history, shows the loading indicator, runs the lookup on a new thread and starts the sound
     * download at once; playSound decides only whether the sound is played once fetched.
     */
    public void searchWord(final boolean addToHistory, boolean force, final boolean reloadMeanings, final boolean playSound) {
        if (currentWord.length() <= 0) {
            return;
        }
        if (force) {
            if (searchEditText != null) {
                searchEditText.setText(currentWord);
            }
        }
        if (addToHistory) {
            WordListManager.getInstance().addToHistory(currentWord);
        }

        String imgLoadingId = "img-loading";
        String statement = String.format("javascript:showFlashCardIndicator('%s');", imgLoadingId);
        meaningWebView.loadUrl(statement);
        meaningWebView.scrollTo(0, 0);

        final Handler uiHandler = new Handler(Looper.getMainLooper());
        // Snapshot of the word at call time, used by the worker and by the staleness check.
        final String searchedWord = currentWord;
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // The result is kept in locals and stored in the shared fields on the main thread,
                // only if no later search has changed the current word meanwhile.
                final List<DefinitionNode> foundMeanings = DictionaryManager.getInstance().search(searchedWord);
                final String foundHtml = SmartSearchService.this.buildMeaningHtml(foundMeanings, searchedWord);

                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Drops stale results: search "cat", then "dog" before "cat" finishes, and
                        // the "cat" result arrives to find currentWord "dog" and is ignored.
                        if (!searchedWord.equals(currentWord)) {
                            return;
                        }
                        meanings = foundMeanings;
                        meaningHtml = foundHtml;
                        if (pageLoaded) {
                            updateMeaningView(meanings, meaningHtml, meaningWebView, currentWord, reloadMeanings);
                        } else {
                            // When the page is not ready it is loaded instead; onPageFinished then
                            // injects the meanings stored just above.
                            meaningWebView.loadUrl(getFlashcardUrl());
                        }
                        updateBookmarkIcon();
                    }
                });
            }
        });
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();


        playSound(currentWord, null, playSound, false);
    }

    /**
     * For each entry not hidden, parses its HTML with Jsoup, removes images whose class does not
     * start with "db", fills the template's placeholders and appends the result; an empty list
     * gives "". meaningTemplate must already be set.
     */
    public String buildMeaningHtml(List<DefinitionNode> meanings, String wordStr) {
        String meaningHtml = "";
        for (DefinitionNode node : meanings) {
            if (node.source.isHidden()) {
                continue;
            }
            String html = node.getHtmlContent();
            Document doc = Jsoup.parse(html);
            Elements elements = doc.select("img");
            for (Element img : elements) {
                // Class "dbicon" is kept, "icon db" is removed because "db" is at index 1, and an
                // image without a class is removed because Jsoup returns "" for it.
                if ((img.attr("class") != null) && (img.attr("class").indexOf("db") == 0)) {
                    continue;
                }
                img.remove();
            }
            // Re-serializes the whole parsed document, including the html, head and body wrapper
            // Jsoup adds.
            String mean = doc.html();
            String meaningString = meaningTemplate;
            // String.replace fills every occurrence of each placeholder, using node.source's l()
            // and k() values and the node title.
            meaningString = meaningString.replace("__DICT_ID__", node.source.l());
            meaningString = meaningString.replace("__DICT_NAME__", node.source.k());
            meaningString = meaningString.replace("__DICT_WORD__", node.title);
            meaningString = meaningString.replace("__DICT_MEANING__", mean);
            if (node.source.isHidden()) {
                meaningString = meaningString.replace("__DISPLAY__", "display:none;");
            } else {
                meaningString = meaningString.replace("__DISPLAY__", "display:block;");
            }
            meaningHtml = meaningHtml + meaningString;
        }
        return meaningHtml;
    }

    /**
     * The same string loads the page and is compared in onPageFinished to recognize it, so both
     * uses must stay identical.
     */
    public String getFlashcardUrl() {
        return "file:///android_asset/js/meaning_flashcard.html";
    }

    /**
     * Returns without change while a dialog is showing, ignoring the new word. Otherwise it builds
     * the dialog at full screen width and 270 dp tall, or 220 dp when screenType is 0, and places
     * it at the bottom: if dpToPx(270) gives 810 on a 1920-pixel screen, y is 1110. It wires up
     * the views and runs the first search before showing.
     */
    private void showSearchDialog(String word) {
        updateScreenSize();

        if ((dialog != null) && dialog.isShowing()) {
            return;
        }
        // Logs an analytics event each time a new dialog is created.
        DictBoxApp.logSelectContent("livetranslate", "id_livetranslate", "");
        // Built on the application context because a service has no activity to attach a dialog
        // to.
        dialog = new FloatingDialog(getApplicationContext(), R.style.NewDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.smart_search_window);
        // An overlay window lets the dialog appear from a service, over whatever app is in front;
        // from API 26 that is the only overlay type apps may use.
        dialog.getWindow().setType(Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));

        dialogWidth = screenWidth;
        dialogHeight = AppSettings.dpToPx(270);

        if (AppSettings.screenType == 0) {
            dialogWidth = screenWidth;
            dialogHeight = AppSettings.dpToPx(220);
        }

        dialog.getWindow().setLayout((int) dialogWidth, (int) dialogHeight);
        dialogParams = dialog.getWindow().getAttributes();
        dialogParams.gravity = Gravity.TOP | Gravity.LEFT;
        floatingParams.y = (int) (screenHeight - dialogHeight);
        dialogParams.x = (int) floatingParams.x;
        dialogParams.y = (int) floatingParams.y;

        meaningTemplate = AppSettings.readAsset("js/meaning_template.html");

        adsContainer = (LinearLayout) dialog.findViewById(R.id.viewAdsContainer);

        meaningWebView = (WebView) dialog.findViewById(R.id.webViewMeanings);
        meaningWebView.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                Log.v("webview", message);
                return super.onJsAlert(view, url, message, result);
            }
        });
        WebSettings webSettings = meaningWebView.getSettings();
        webSettings.setAllowFileAccess(true);
        // The client is set before the first load so onPageFinished catches it; JavaScript must be
        // on for the page scripts and the javascript: calls.
        meaningWebView.setWebViewClient(new MeaningWebViewClient());
        webSettings.setJavaScriptEnabled(true);
        meaningWebView.loadUrl(getFlashcardUrl());

        //hidden default context menu
        meaningWebView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Consumes long presses only below API 23; from API 23 it returns false and the
                // WebView's own long-press handling runs.
                return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : false;
            }
        });

        searchEditText = (EditText) dialog.findViewById(R.id.editTextWord);
        searchEditText.setText(word);
        // Puts the cursor after the copied word.
        searchEditText.setSelection(word.length());

        searchEditText.setOnKeyListener(this);
        searchEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tapping the box moves the dialog up to y 150; placeDialogAtBottom moves it back
                // after a search.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    resetDialogPosition();
                }
                return false;
            }
        });
        searchEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        searchEditText.setImeActionLabel(getResources().getString(R.string.action_done), EditorInfo.IME_ACTION_DONE);
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // onCreateActionMode returns false, so the text selection action bar never opens in the
        // search box.
        searchEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                return false;
            }
        });

        //handle enter key search
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event == null) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        currentWord = searchEditText.getText().toString();
                        searchWord(true, false, false, !DictBoxApp.getSettingsJson().has(Constants.disabledAutoPronounceKey));
                        hideKeyboard();
                        placeDialogAtBottom();
                    } else if (actionId == EditorInfo.IME_ACTION_NEXT) {

                    } else if (actionId == EditorInfo.IME_ACTION_GO) {

                    } else {
                        return false; // Let system handle all other null KeyEvents
                    }
                } else if (actionId == EditorInfo.IME_NULL) {
                    // Capture most enter presses
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    }

                } else {
                    return false; // Let system handle all other KeyEvents
                }

                return true;
            }
        });

        // Set after the box is filled so the searchWord call at the end looks up the copied word.
        currentWord = word;

        soundProgressBar = (ProgressBar) dialog.findViewById(R.id.soundProgressBar);
        soundProgressBar.setVisibility(View.GONE);
        seeMoreButton = (Button) dialog.findViewById(R.id.btnSeeMore);
        seeMoreButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(SmartSearchService.this, MainActivity.class);
                // NEW_TASK is required to start an activity from a service context, and CLEAR_TASK
                // replaces any existing task of the app.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Bundle extras = new Bundle();
                extras.putString("word", currentWord);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });

        soundButton = (ImageButton) dialog.findViewById(R.id.btnPlaySound);
        soundButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
                onSpeakerButtonClicked(null);
            }
        });

        openAppButton = (ImageButton) dialog.findViewById(R.id.buttonOpenApp);
        openAppButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(SmartSearchService.this, MainActivity.class);
                // Does the same as the see-more button: dismiss and open the main screen with the
                // current word.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Bundle extras = new Bundle();
                extras.putString("word", currentWord);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });

        bookmarkButton = (ImageButton) dialog.findViewById(R.id.buttonBookmarkAddRemove);
        bookmarkButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
                toggleBookmark();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override

            public void onDismiss(DialogInterface dialog) {
                dismissed = true;
            }
        });

        updateBookmarkIcon();

        this.dismissed = false;
        // Adds the copied word to history without playing it, though the sound is still fetched
        // into the cache.
        this.searchWord(true, false, false, false);
        dialog.show();
    }

    /**
     * Registers the single shared listener; failures are ignored and leave clipboard search off.
     */
    private void registerClipListener() {
        if (Build.VERSION.SDK_INT >= 11) {
            try {
                ClipboardManager clipBoard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipBoard.addPrimaryClipChangedListener(getClipListener());
            } catch (Exception e) {
            }
        }
    }

    @SuppressLint("NewApi")
    private void unregisterClipListener() {
        if (Build.VERSION.SDK_INT >= 11) {
            try {
                ClipboardManager clipBoard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipBoard.removePrimaryClipChangedListener(getClipListener());
            } catch (Exception e) {
            }
        }
    }

    @SuppressLint("NewApi")
    ClipboardManager.OnPrimaryClipChangedListener getClipListener() {
        // The listener is static and kept until the service is destroyed, so unregistering removes
        // the same instance that was registered.
        if (clipListener == null) {
            clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                public void onPrimaryClipChanged() {
                    if (Build.VERSION.SDK_INT >= 11) {
                        try {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            if (clipboard.getPrimaryClip() != null) {
                                ClipData cd = clipboard.getPrimaryClip();
                                // Takes the first clip item's text trimmed; a clip without text
                                // throws inside the try and is ignored.
                                final String keyword = cd.getItemAt(0).getText().toString().trim();

                                if (keyword == null) {
                                    return;
                                }
                                // Only 1 to 29 characters after trimming open the dialog, e.g.
                                // "hello" does and a 40-character sentence does not.
                                if ((keyword.length() < 30) && (keyword.length() > 0)) {
                                    if (isClipboardSearchEnabled()) {
                                        showSearchDialog(keyword);
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            };
        }
        return clipListener;
    }

    /**
     * Enabled when the setting is absent or true, disabled only when it is present and false.
     */
    private boolean isClipboardSearchEnabled() {
        return (!DictBoxApp.getSettingsJson().has(Constants.liveTranslationEnabledKey) || DictBoxApp.getSettingsJson().optBoolean(Constants.liveTranslationEnabledKey, false));
    }

    /**
     * No-op until a dialog has been built; afterwards it moves the window back to the bottom
     * position computed in showSearchDialog.
     */
    private void placeDialogAtBottom() {
        if (dialogParams != null) {
            floatingParams.y = (int) (screenHeight - dialogHeight);
            dialogParams.x = (int) floatingParams.x;
            dialogParams.y = (int) floatingParams.y;
            if (dialog != null) {
                dialog.getWindow().setAttributes(dialogParams);
            }
        }
    }

    /**
     * Moves the window to the fixed y of 150 pixels, keeping the current x.
     */
    private void resetDialogPosition() {
        if (dialogParams != null) {
            floatingParams.y = 150;
            dialogParams.x = (int) floatingParams.x;
            dialogParams.y = (int) floatingParams.y;
            if (dialog != null) {
                dialog.getWindow().setAttributes(dialogParams);
            }
        }
    }

    /**
     * Removes the word if bookmarked, otherwise records it with logWord; either way the list is
     * saved at once and the star icon refreshed.
     */
    private void toggleBookmark() {
        if (WordListManager.getInstance().bookmarksList.containsWord(currentWord)) {
            WordListManager.getInstance().bookmarksList.removeWord(currentWord);
            WordListManager.getInstance().bookmarksList.save(true);
            updateBookmarkIcon();
        } else {
            WordListManager.getInstance().bookmarksList.logWord(currentWord);
            WordListManager.getInstance().bookmarksList.save(true);
            updateBookmarkIcon();
        }
    }

}
