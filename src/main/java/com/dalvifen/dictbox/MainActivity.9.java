package com.dalvifen.dictbox;

import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Toast;
import androidx.core.view.GestureDetectorCompat;
import com.google.android.material.tabs.TabLayout;
import com.googlecode.bribenor.stardict.StarDict;
import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.dictbox.model.MoreAppItem;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class MainActivity extends BaseAdActivity implements Runnable,
        View.OnClickListener,
        DictDownloadListener,
        View.OnFocusChangeListener,
        View.OnKeyListener,
        AdapterView.OnItemClickListener,
        TextToSpeech.OnInitListener,
        View.OnTouchListener,
        RadioGroup.OnCheckedChangeListener,
        com.dalvifen.dictbox.dialog.QuickNavigationDialog.NavListener,
        com.dalvifen.dictbox.dialog.WordListDialog.WordListDialogListener,
        com.dalvifen.dictbox.dialog.NotesDialog.NotesDialogListener,
        com.dalvifen.dictbox.dialog.ReminderDialog.ReminderDialogListener,
        com.dalvifen.dictbox.dialog.PronunciationDialog.Callback,
        com.dalvifen.dictbox.dialog.WordReminderDialog.ReminderListener,
        com.dalvifen.dictbox.dialog.LanguagePickerDialog.LanguageSelectionListener,
        com.dalvifen.dictbox.dialog.QuickDictOrderDialog.OrderListener,
        com.dalvifen.dictbox.dialog.NativeAdsExitDialog.NativeAdsExitListener {
    MenuItem menuItem;
    MenuItem copyMenuItem;
    MenuItem clearMenuItem;
    com.dalvifen.dictbox.helper.ViewHelper viewHelper;
    float screenWidth;
    float screenHeight;
    Date startTime;
    // HTML block for one dictionary, with __DICT_*__ and __DISPLAY__ placeholders
    String dictItemTemplate;
    public List<WordItem2> items;
    boolean busy;
    String currentWord;
    List<DictResult> dictResults;
    ViewGroup headerLayout;
    List<String> wordList;
    SoundPool soundPool;
    Date lastDoubleTapTime;
    Date lastCheckTime;
    TabLayout.h_2 firstTab;
    List<ListEntry> listEntries;
    TabLayout.h_2 secondTab;
    private GestureDetectorCompat gestureDetector;
    MenuAdapter adapter;
    ImageButton actionButton;
    Toast toast;
    CheckBox checkBox;
    WebView meaningWebView;
    ViewGroup footerLayout;
    WebView extraWebView;
    WebView tapWebView;
    ViewGroup rootLayout;
    public boolean active = true;
    boolean started = false;
    private View.OnTouchListener gestureTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            return false;
        }
    };

    public String buildMeaningHtml(List<DictResult> results, String word, WebView targetView) {
        String html = "";
        for (DictResult result : results) {
            Log.v("XDB", "strid: " + result.dict.l());
            Document document = Jsoup.parse(result.getMeaning());
            for (Element element : document.select("img")) {
                if (!result.dict.F) {
                    if (element.attr("class") != null && element.attr("class").indexOf("db") == 0) {
                        continue;
                    }
                    element.remove();
                    continue;
                }
                String src = element.attr("src");
                if (src != null) {
                    element.attr("src", org.apache.commons.io.c_2.d(result.dict.w) + "res/" + src);
                }
            }
            if (result.dict.l().equals("shabdkosh")) {
                Iterator<Element> boldIterator = document.select("b").iterator();
                while (boldIterator.hasNext()) {
                    boldIterator.next().remove();
                }
                Iterator<Element> linkIterator = document.select("a").iterator();
                while (linkIterator.hasNext()) {
                    linkIterator.next().remove();
                }
                Iterator<Element> breakIterator = document.select("br").iterator();
                while (breakIterator.hasNext()) {
                    breakIterator.next().remove();
                }
            }
            String meaningHtml = document.body().html();
            if (result.dict.l().equals("shabdkosh")) {
                meaningHtml = meaningHtml.replace(" by ", "");
            }
            String itemHtml = dictItemTemplate.replace("__DICT_ID__", result.dict.l());
            String dictHtml = (result.dict.F() ? itemHtml.replace("__DISPLAY__", "display:none;")
                    : itemHtml.replace("__DISPLAY__", "display:block;")).replace("__DICT_NAME__", result.dict.k())
                    .replace("__DICT_WORD__", result.word).replace("__DICT_MEANING__", meaningHtml);
            if (!result.dict.F()) {
                // Thai and Japanese text is handled differently
                boolean thaiOrJapanese = false;
                StarDict dict = result.dict;
                String sourceLang = dict.C;
                if (sourceLang != null && dict.D != null
                        && (sourceLang.equals("th") || result.dict.C.equals("ja") || result.dict.D.equals("th")
                        || result.dict.D.equals("ja"))) {
                    thaiOrJapanese = true;
                }
                String linkedHtml = linkifyMeaningHtml(dictHtml, thaiOrJapanese);
                if (linkedHtml != null && linkedHtml.length() > 0) {
                    dictHtml = linkedHtml;
                }
            }
            html = html + dictHtml;
            if (result.dict.F()) {
                if (targetView == meaningWebView) {
                    addDictionary(result.dict);
                }
                ((DictionaryPlugin) result.dict).lookup(word, new DictionaryPlugin.Callback() {
                    @Override
                    public void onResult(DictionaryPlugin plugin, String resultWord, Object data, boolean found) {
                        WebView view = targetView;
                        MainActivity activity = MainActivity.this;
                        if (view == activity.meaningWebView && word.equals(activity.currentWord)) {
                            MainActivity.this.removeStarDict(plugin);
                        }
                        if (plugin == OnlineDicts.getInstance().wikiPicDict) {
                            String picturePath = (String) data;
                            for (WebView webView : MainActivity.this.getWebViewsFor(resultWord)) {
                                if (picturePath != null) {
                                    webView.loadUrl(String.format("javascript:showDictMeaning('%s');", "wikipic"));
                                    if (!picturePath.equals("abc")) {
                                        webView.loadUrl(String.format("javascript:updatePicDictWithURL('file:///%s');",
                                                org.apache.commons.lang3.c_2.a(picturePath)));
                                    }
                                    continue;
                                }
                                webView.loadUrl(String.format("javascript:hideDictMeaning('%s');", "wikipic"));
                                MainActivity.this.dictResults.remove(result);
                            }
                        } else if (plugin == OnlineDicts.getInstance().urbanDict) {
                            for (WebView webView : MainActivity.this.getWebViewsFor(word)) {
                                if (found && data != null) {
                                    webView.loadUrl(String.format("javascript:showOnlineDict('%s','%s','%s','%s');",
                                            "urbandict-def", org.apache.commons.lang3.c_2.a((String) data), "urbandict",
                                            "meaning-urbandict"));
                                    continue;
                                }
                                webView.loadUrl(String.format("javascript:hideDictMeaning('%s');", "urbandict"));
                            }
                        } else if (plugin != null && plugin == OnlineDicts.getInstance().defaultOnlineDict) {
                            MainActivity.this.showDictMeaning2(word, found, data,
                                    OnlineDicts.getInstance().defaultOnlineDict.l());
                        } else if (plugin != null && plugin instanceof OnlineDictPlugin) {
                            MainActivity.this.showOnlineMeaning(plugin, word, found, data, plugin.l());
                        }
                    }

                    @Override
                    public void onLookupStarted(DictionaryPlugin plugin, String lookupWord) {}
                });
            }
        }
        return html;
    }

    public void placeholder() {

    }

    @Override
    public void onTextSubmitted(String text) {}

    @Override
    public void onListSelected(ListInfo listInfo, String word) {}

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    @Override
    public void run() {}

    public String getOcrPackage() {
        return "xbean.image.picture.translate.ocr";
    }

    public String getTranslatezPackage() {
        return "evolly.app.translatez";
    }

    public String getTranslatorPackage() {
        return "com.dalvifen.translator";
    }

    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            lastDoubleTapTime = new Date();
            doubleTapOnWebView(null, "");
            return true;
        }
    }

    private class TranslateTask extends AsyncTask<String, Void, WordItem2> {
        String sourceLang;
        String targetLang;
        String encodedText;

        @Override
        protected WordItem2 doInBackground(String... params) {
            WordItem2 wordItem = null;

            String textToTranslate = "";
            sourceLang = params[0];
            targetLang = params[1];
            String text = params[2];
            encodedText = Uri.encode(text);

            String urlString = String
                    .format("https://clients4.google.com/translate_a/t?&client=dict-chrome-ex&sl=%s&tl=%s&tbb=1&q=%s",
                            sourceLang,
                            targetLang,
                            encodedText);

            try {
                String response = AppSettings.postRequest(urlString, "", true);

                if (response != null && !response.equals("")) {
                    JSONObject jsonObject = new JSONObject(response);

                    JSONArray sentencesJsonArray = jsonObject.optJSONArray("sentences");

                    if (sentencesJsonArray != null && sentencesJsonArray.length() > 0) {
                        for (int j = 0; j < sentencesJsonArray.length(); j++) {
                            JSONObject transSentenceJson = sentencesJsonArray.optJSONObject(j);
                            if (transSentenceJson != null) {
                                String translatedSentence = transSentenceJson.optString("trans");
                                if (translatedSentence != null && translatedSentence.length() > 0) {
                                    textToTranslate += translatedSentence;
                                }
                            }

                        }
                        if (textToTranslate != null && textToTranslate.length() > 0) {
                            wordItem = new WordItem2(text, null);
                            wordItem.label = textToTranslate;
                            wordItem.locked = true;

                            wordItem.subtitle = buildGoogleTranslateUrl(encodedText);

                            return wordItem;
                        }
                    }

                }
            } catch (Exception e) {
            }

            return wordItem;
        }

        @Override
        protected void onPostExecute(WordItem2 wordItem) {
            if (wordItem != null) {
                if (items != null && items.size() > 0) {
                    int position = indexOfSpecialTab();
                    if (position > 0) {
                        if (position < items.size()) {
                            WordItem2 itemToUpdate = items.get(position);
                            if (itemToUpdate.locked && itemToUpdate.priority == 4) {
                                itemToUpdate.label = wordItem.label;
                                itemToUpdate.word = wordItem.word;
                                itemToUpdate.locked = true;
                                itemToUpdate.subtitle = wordItem.subtitle;
                                if (adapter != null) {
                                    showSubText(position, wordItem);
                                }
                            }
                        }
                    } else {

                        items = new ArrayList<WordItem2>();

                        WordItem2 letterItem = null;

                        letterItem = new WordItem2("", null);
                        letterItem.label = wordItem.label;
                        letterItem.word = wordItem.word;
                        letterItem.locked = true;
                        letterItem.subtitle = wordItem.subtitle;
                        letterItem.priority = 4;

                        items.add(0, wordItem);
                        items.add(0, letterItem);
                        setupAdapter();
                    }
                } else {
                    items = new ArrayList<WordItem2>();

                    WordItem2 letterItem = null;

                    letterItem = new WordItem2("", null);
                    letterItem.label = wordItem.label;
                    letterItem.word = wordItem.word;
                    letterItem.locked = true;
                    letterItem.subtitle = wordItem.subtitle;
                    letterItem.priority = 4;

                    items.add(0, wordItem);
                    items.add(0, letterItem);
                    setupAdapter();
                }


            }

        }

    }

    private class MeaningWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            MainActivity.this.setLoadingVisible(false);
            MainActivity.this.injectTapScript();
            WebView webView = MainActivity.this.tapWebView;
            if (webView != null) {
                webView.loadUrl("javascript:switchToTapMode();");
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // dbevent://methodName&argument calls the activity method of that name
            if (url.contains("dbevent://")) {
                String[] parts = url.replace("dbevent://", "").split("&");
                String methodName = parts[0];
                String argument = parts.length > 1 ? parts[1] : null;
                try {
                    MainActivity.class.getMethod(methodName, WebView.class, String.class)
                            .invoke(MainActivity.this, view, argument);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    public class SoundLoadTask extends AsyncTask<String, Void, File> {
        volatile String word;
        String lang;
        int soundId;
        boolean playSound;
        boolean showToast;
        boolean skipDownload;
        boolean useOnlineFallback;
        String statusText;
        int retryDelay;

        public SoundLoadTask() {
            resetDefaults();
        }

        private void resetDefaults() {
            useOnlineFallback = false;
            statusText = "";
            retryDelay = 5;
        }

        @Override
        protected File doInBackground(String... params) {

            word = params[0];
            lang = params[1];
            playSound = Boolean.parseBoolean(params[2]);
            showToast = Boolean.parseBoolean(params[3]);
            skipDownload = Boolean.parseBoolean(params[4]);

            String path = getSoundPath(lang);

            File fpath = new File(path);
            fpath.mkdirs();

            File file = new File(path + "/" + word);

            if (!file.exists() && !skipDownload) {
                List<String> urls = new ArrayList<String>();
                String general_sound_url = null;
                try {
                    general_sound_url = DictBoxApp.getSettingsObject()
                            .getJSONObject("general-sound-url-and-langs")
                            .getString("url");
                    JSONArray arrLangs = DictBoxApp
                            .getSettingsJson()
                            .getJSONObject(Constants.appConfigKey)
                            .getJSONObject("sound_urls_and_langs")
                            .getJSONArray(lang);

                    for (int j = 0; j < arrLangs.length(); j++) {
                        urls.add(arrLangs.getString(j));
                    }

                } catch (Exception e) {
                }

                if (urls.size() == 0 && general_sound_url != null) {
                    // general url
                    urls.add(general_sound_url.replace("__LANG__", lang));
                }

                for (int i = 0; i < urls.size(); i++) {
                    try {
                        String urlString = urls.get(i)
                                .replace("__WORD__", Uri.encode(word));
                        URL url = new URL(urlString);
                        downloadFile(url, file, 5000, 5000);
                        // remove the file if sound pool cannot load it
                        soundPool
                                .setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                    @Override
                                    public void onLoadComplete(SoundPool soundPool,
                                                               int sampleId, int status) {
                                        if (status != 0) {
                                            file.delete();
                                        }
                                    }
                                });
                        soundPool.load(file.getAbsolutePath(), 1);
                        break;
                    } catch (Exception e) {
                        if (i < urls.size() - 1) {
                            continue;
                        }
                        break;
                    }
                }
            }

            if (!file.exists() && !skipDownload) {
                try {
                    String urlString = ((String) DictBoxApp.getSettingsJson()
                            .getJSONObject(Constants.appConfigKey)
                            .getJSONObject("general-sound-url-and-langs")
                            .get("url")).replace("__LANG__", lang)
                            .replace("__WORD__", Uri.encode(word));

                    URL url = new URL(urlString);

                    downloadFile(url, file, 3000, 3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            return file;
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);

            updateSoundState(retryDelay, statusText, useOnlineFallback, lang);

            if (lang == null) {
                return;
            }
            if (file.exists()) {
                if (playSound) {
                    soundPool
                            .setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                @Override
                                public void onLoadComplete(SoundPool pool,
                                                           int sampleId, int status) {
                                    MainActivity.this.soundPool.play(soundId, 1.0f, 1.0f, 1, 0,
                                            AppSettings.getFontScale());
                                }
                            });
                    soundId = soundPool.load(file.getAbsolutePath(), 1);
                }
            } else {
                if (playSound && AppSettings.isAutomaticSortMode()) {
                    // speak
                    speakText(word, lang, showToast,
                            retryDelay, statusText, useOnlineFallback);
                }
            }
            // show toast
            if (playSound && showToast) {
                Locale locale = new Locale(lang);
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(MainActivity.this, "Pronounced in "
                        + locale.getDisplayName(), Toast.LENGTH_SHORT);
                toast.show();
            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            updateSoundLoading(retryDelay, statusText, useOnlineFallback, lang);

        }
    }

    public class SpellCheckTask extends AsyncTask<String, Void, List<String>> {
        String query;

        @Override
        protected List<String> doInBackground(String... params) {
            query = params[0];

            String urlString = String
                    .format("http://spell.wordreference.com/spell/spelljs.php?dict=en&w=%s",
                            Uri.encode(query));
            List<String> suggestions = new ArrayList<String>();
            try {
                String jsonString = AppSettings
                        .fetchJson(urlString, true);
                suggestions = parseSpellSuggestions(jsonString);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return suggestions;
        }

        @Override
        protected void onPostExecute(List<String> suggestions) {
            super.onPostExecute(suggestions);

            showSuggestions(suggestions, query);
        }
    }

    public class AppConfigTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            int screenWidth = (int) MainActivity.this.screenWidth;
            int screenHeight = (int) MainActivity.this.screenHeight;

            String path = String.format(
                    "/dictboxapp/appconfig_3.json?&rmoreapps=true&rdictslangs=true&swidth=%d&sheight=%d",
                    screenWidth, screenHeight);
            String urlString = AppSettings.buildUrl(path);

            Log.e("dbx", "appurl: " + urlString);

            String jsonString = urlString;
            try {
                jsonString = AppSettings.fetchText(urlString);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonString;
        }

        @Override
        protected void onPostExecute(String jsonString) {

            super.onPostExecute(jsonString);
            if (jsonString != null) {
                Log.d("text", "GetAppConfigTask_xxx:" + jsonString);
            }

            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                DictBoxApp.getSettingsJson().put(Constants.appConfigKey,
                        jsonObject);
                DictBoxApp
                        .getSettingsJson()
                        .put(Constants.admobBannerId,
                                jsonObject.getString(Constants.admobBannerId));

                if (getStoredArray().length() <= 0) {
                    // load online dicts
                    try {
                        JSONArray onlineDicts = DictBoxApp.getSettingsJson().getJSONObject(Constants.appConfigKey).optJSONArray("online-dicts");
                        if (onlineDicts != null) {
                            DictBoxApp.getSettingsJson().put(Constants.onlineDictDataKey, onlineDicts);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                clearPendingFlag();


                JSONArray arr2 = jsonObject.optJSONArray("db-more-apps");
                if (arr2 != null) {
                    List<MoreAppItem> items = new ArrayList<MoreAppItem>();
                    for (int i = 0; i < arr2.length(); i++) {
                        JSONObject moreAppObject = arr2.getJSONObject(i);
                        MoreAppItem moreAppItem = new MoreAppItem();
                        moreAppItem.title = moreAppObject.optString("title", "");
                        moreAppItem.bundleId = moreAppObject.optString("bundleid", "");
                        moreAppItem.iconUrl = moreAppObject.optString("icon-url", "");
                        moreAppItem.targetUrl = moreAppObject.optString("targeturl", "");

                        items.add(moreAppItem);
                    }

                    if (items.size() > 0) {
                        List<org.arasthel.googlenavdrawermenu.a.c_2> moreMenuItems =
                                new ArrayList<org.arasthel.googlenavdrawermenu.a.c_2>();
                        for (int i = 0; i < items.size(); i++) {
                            MoreAppItem moreAppItem = items.get(i);
                            boolean installed = isPackageInstalled(moreAppItem.bundleId);
                            if (!installed) {
                                moreMenuItems
                                        .add(new org.arasthel.googlenavdrawermenu.a.c_2(
                                                8,
                                                2,
                                                moreAppItem.title,
                                                moreAppItem.iconUrl,
                                                com.dalvifen.idictboxfa.R.drawable.ic_action_android_app,
                                                moreAppItem.bundleId,
                                                moreAppItem.targetUrl));
                            }
                        }

                        buildDrawerMenu(true, moreMenuItems);
                    }
                }

                String appLanguage = DictBoxApp.getInstance().getAppLanguage();
                if (appLanguage.equals("en")) {
                    showDictsManagerOnce();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

}
