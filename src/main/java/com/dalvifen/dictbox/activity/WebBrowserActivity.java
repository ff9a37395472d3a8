/*
 * Runs an in-app web browser for word lookup: it starts on a list of visited sites, opens a chosen
 * or typed address in a page WebView, and lets the user send selected text to a lookup panel. A
 * click on the extra item in the text-selection menu posts a "TRANSLATE_NOW" event on the default
 * EventBus. The started QuickLookupFragment receives it, reads the selection, and loads a local
 * meaning page in a second WebView; when that page finishes loading, dictionary results are pushed
 * into it through javascript: calls. Site history lives in the shared SiteRepository singleton, is
 * seeded on first run and is saved when the activity stops, while bookmarks and lookup history go
 * to WordListManager. The activity and the fragment each stay registered on the bus only between
 * onStart and onStop.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.Constants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.DictionaryPlugin;
import com.dalvifen.dictbox.OnlineTranslatorDictionary;
import com.dalvifen.dictbox.SpeechPlayer;
import com.dalvifen.dictbox.TtsHelper;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.DefinitionNode;
import com.dalvifen.dictbox.adapter.WebsiteAdapter;
import com.dalvifen.dictbox.model.DownloadEvent;
import com.dalvifen.dictbox.model.RecencyComparator;
import com.dalvifen.dictbox.model.SiteEntry;
import com.dalvifen.dictbox.model.SiteItem;
import com.dalvifen.dictbox.model.SiteList;
import com.dalvifen.dictbox.model.SiteRepository;
import com.dalvifen.idictboxfa.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Implements TextToSpeech.OnInitListener so the TtsHelper it creates can hand the engine's init
 * status back through onInit.
 */
public class WebBrowserActivity extends BaseAdActivity implements TextToSpeech.OnInitListener {

    /**
     * Created in onCreate and null-checked before every use; it also receives activity results and
     * offline playback requests.
     */
    TtsHelper speechHelper;
    /**
     * The most recent text-selection action mode, kept so finishActionMode can close the selection
     * toolbar after the selected text has been read.
     */
    ActionMode actionMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_browser);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        speechHelper = new TtsHelper();
        // The activity is passed as both context and init listener, so the status later comes back
        // through onInit.
        speechHelper.startTts(true, this, this);
        // Seeding runs before the history fragment is added, so that fragment's first
        // reloadHistory in onResume already sees the seeded sites.
        seedEnglishSites();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The site list is the root screen and is not put on the back stack; openSite replaces it
        // and pushes this state, so Back returns here.
        transaction.add(R.id.fragment_content, new WebBrowserActivity.HistoryFragment());
        transaction.commit();

    }

    @Override
    protected void onDestroy() {
        if (speechHelper != null)
            speechHelper.shutdownTts();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Errors from the superclass result handling are swallowed so the TTS helper below still
        // gets the result.
        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
        }

        if (speechHelper != null)
            speechHelper.onActivityResult(requestCode, resultCode, data, this, this);

    }

    @Override
    public void onInit(int status) {
        if (speechHelper != null)
            speechHelper.onInitStatus(status);
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerEventBus();
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Persists history changes made while browsing, such as titles added by the page
            // client and deletions from the list; a save error is ignored so the bus is still
            // unregistered.
            SiteRepository.getInstance().save();
        } catch (Exception e) {
        }
        unregisterEventBus();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page WebView's own history; only when it has none does the fragment
        // back stack pop to the site list, and from the list the activity finishes.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        if (fragment != null && fragment instanceof WebBrowserActivity.QuickLookupFragment) {
            WebBrowserActivity.QuickLookupFragment f = (WebBrowserActivity.QuickLookupFragment) fragment;
            if (f.canGoBack()) {
                f.goBack();
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up button goes back like the Back key
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //-----------------

    public static class QuickLookupFragment extends Fragment {


        /**
         * The WebView for the browsed site; onDestroy nulls it after destroying it, and canGoBack
         * and goBack check for that.
         */
        WebView webView;
        /**
         * The lookup panel's WebView, which shows the local meaning page; both WebViews use the
         * same client class, and that class tells them apart by identity.
         */
        WebView quickWebView;
        /**
         * Holds the word being looked up; it is disabled, so only translateSelection fills it, and
         * lookup, speech and bookmark actions all read it.
         */
        EditText searchInput;
        /**
         * Default start address, replaced in onCreate by the "url" argument.
         */
        String url = "https://vnexpress.net";
        LayoutInflater inflater;
        /**
         * Per-dictionary HTML block read from assets; buildMeaningHtml fills its __DICT_ID__,
         * __DISPLAY__, __DICT_NAME__, __DICT_WORD__ and __DICT_MEANING__ placeholders.
         */
        String template;
        ViewGroup quickLookupLayout;
        ViewGroup middleBar;
        ImageButton hideButton;
        ImageButton bookmarkButton;
        boolean quickShown = false;
        /**
         * Last URL that finished in the page WebView; it starts empty, so the first page counts as
         * new.
         */
        String loadedUrl = "";
        /**
         * Results of the current lookup, replaced each time the meaning page loads;
         * prepareTranslators may insert a translator entry at index 0.
         */
        List<DefinitionNode> results;
        /**
         * Spinner shown when the page WebView starts a navigation and hidden when the page
         * finishes.
         */
        RelativeLayout progressView;

        private void setQuickLookupVisible(boolean b) {
            if (b) {
                quickLookupLayout.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so the page WebView takes back the panel's space.
                quickLookupLayout.setVisibility(View.GONE);
            }
        }

        /**
         * The star reflects whether the current word is in the bookmarks list; with an empty word
         * the icon is left as it was.
         */
        private void updateBookmarkIcon() {

            String text = searchInput.getText().toString();
            if (text.length()<=0)
                return;
            if (text.length() > 0) {
                if (WordListManager.getInstance().bookmarksList.containsWord(text)) {
                    bookmarkButton.setImageResource(R.drawable.ic_action_star_10);
                } else {
                    bookmarkButton.setImageResource(R.drawable.ic_action_star_0_dark);
                }
            }
        }


        /**
         * Puts an online translator entry at the top of results when no offline dictionary
         * matched, counting only offline results whose D and C are not both "en". The direction
         * comes from the app language and the language the word best matches. For app language
         * "fr", a best match of "en" gives en→fr, and "fr" or null gives fr→en. For "en" or no
         * language, an English match goes to the first offline target language (or en), and
         * anything else goes from its best offline source language to en.
         */
        private void prepareTranslators(String text) {
            if (results == null || text == null)
                return;
            boolean hasLocalTranslator = false;
            for (DefinitionNode result:results) {
                // Online results never count as local matches.
                if (!result.source.isOnline()) {
                    if (result.source.D.equals("en") && result.source.C.equals("en"))
                        continue;
                    hasLocalTranslator = true;
                }
            }
            if (hasLocalTranslator == false) {
                //add translator
                String lang = DictBoxApp.getInstance().getAppLanguage();
                String fromLang, toLang;
                if (lang != null && !lang.equals("en")) {
                    // A null best match falls back to the app language, so the translator then
                    // runs from that language into English.
                    String bestMatchSource = DictionaryManager.getInstance().bestMatch(text, Arrays.asList("en", lang));
                    if (bestMatchSource == null)
                        bestMatchSource = lang;
                    if (bestMatchSource.equals("en")) {
                        fromLang = "en";
                        toLang = lang;
                    } else {
                        fromLang = lang;
                        toLang = "en";
                    }
                } else {
                    String bestMatchSource = DictionaryManager.getInstance().bestMatch(text, Arrays.asList("en"));
                    if (bestMatchSource != null && bestMatchSource.equals("en")) {
                        fromLang = "en";
                        List<String> otherDictLangs = DictionaryManager.getInstance().getTargetLanguages(true);
                        if (otherDictLangs!=null && otherDictLangs.size()>0) {
                            toLang = otherDictLangs.get(0);
                        } else {
                            toLang = "en";
                        }
                    } else {
                        List<String> offlineDictSrcLangs = DictionaryManager.getInstance().getSourceLanguages(true);
                        // English is added as a candidate, so a word that matches no offline
                        // source language can still resolve to en.
                        offlineDictSrcLangs.add("en");
                        toLang = "en";
                        fromLang = DictionaryManager.getInstance().bestMatch(text, offlineDictSrcLangs);
                        if (fromLang==null) {
                            fromLang = "en";
                        }
                    }
                }

                // fromLang is non-null on every path above; an en-to-en pair adds nothing, because
                // it would translate the word into its own language.
                if (toLang == null || fromLang.equals("en") && toLang.equals("en")) {

                } else {
                    DefinitionNode defNode = new DefinitionNode();
                    defNode.title = text;
                    // The entry's body comes from translator.e(text), and inserting it at index 0
                    // makes it the first block in the built HTML.
                    OnlineTranslatorDictionary translator = new OnlineTranslatorDictionary(getContext(), fromLang, toLang, true);
                    defNode.source = translator;
                    defNode.body = translator.e(text);
                    results.add(0, defNode);
                }
            }

        }

        /**
         * The async result path for online translators: the caller has already checked that helper
         * is an OnlineTranslatorDictionary, so the cast holds. With a null result nothing is sent
         * to the page. Otherwise a found result is shown in that dictionary's block, and a
         * not-found one hides the block.
         */
        private void showMeaningInWebView(DictionaryPlugin helper, String text, boolean found, Object result, String htmlId) {
            OnlineTranslatorDictionary tran = (OnlineTranslatorDictionary) helper;
            if (result != null) {
                // The word, the language tag and the translation are each HTML-escaped before
                // going into the markup, with the word in gray above the translation and a speaker
                // input after it.
                result = String.format("<span style='color:gray'>%s</span><br/><span lang='%s'>%s<input class='b-sspk'/></span>",
                        org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(text),
                        org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(tran.targetLang),
                        org.apache.commons.lang3.StringEscapeUtils.escapeHtml4((String) result));
            }
            String loadUrlFormat = "javascript:hideDictMeaning('%s');";
            if (result != null) {
                if (found) {
                    // The markup is then escaped for ECMAScript so it can sit inside a
                    // single-quoted string in a javascript: URL. For an htmlId of "x", the call
                    // becomes showOnlineDict('x-def', html, 'x', 'meaning-x').
                    String html = org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript((String) result);
                    loadUrlFormat = "javascript:showOnlineDict('%s','%s','%s','meaning-%s');";
                    loadUrlFormat = String.format(loadUrlFormat, htmlId + "-def", html, htmlId, htmlId);
                    quickWebView.loadUrl(loadUrlFormat);
                } else {
                    loadUrlFormat = String.format(loadUrlFormat, htmlId);
                    quickWebView.loadUrl(loadUrlFormat);
                }
            }


        }


        private void translateSelection() {
            // evaluateJavascript returns the result JSON-encoded, so a selected string comes back
            // wrapped in double quotes. The quote character in the strip set removes them along
            // with edge punctuation; for example the value "hello," including its quotes becomes
            // hello.
            this.webView.evaluateJavascript("(function(){return window.getSelection().toString()})()",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            String text = value;
                            if (text != null && text.trim().length() > 0) {
                                text = org.apache.commons.lang3.StringUtils.strip(text, ".,?'\";:!|/()[]{}-_");
                                searchInput.setText(text.trim());
                                // optBoolean defaults to true, so pronunciation happens only when
                                // the disable key is present and set to false.
                                boolean pronounce = !DictBoxApp.getSettingsJson().optBoolean(Constants.disabledAutoPronounceKey, true);
                                lookupQuick(pronounce);
                            }
                            // The action mode is finished whether or not text was found, which
                            // closes the selection toolbar; getActivity is null once the fragment
                            // is detached.
                            if (getActivity() != null)
                                ((WebBrowserActivity)getActivity()).finishActionMode();
                        }
                    });
        }

        /**
         * Adds or removes the current word from bookmarks, saving immediately, then refreshes the
         * star; an empty word does nothing.
         */
        private void toggleBookmark() {
            String text = searchInput.getText().toString();
            if (text.length()<=0)
                return;
            if (WordListManager.getInstance().bookmarksList.containsWord(text)) {
                WordListManager.getInstance().bookmarksList.removeWord(text);
                WordListManager.getInstance().bookmarksList.save(true);
                updateBookmarkIcon();
            } else {
                WordListManager.getInstance().bookmarksList.logWord(text);
                WordListManager.getInstance().bookmarksList.save(true);
                updateBookmarkIcon();
            }
        }

        /**
         * Calls WebView.onPause through reflection on the page WebView only, printing and ignoring
         * any reflection failure; onDestroy calls it before destroying the views.
         */
        private void pauseWebView() {
            if (webView != null) {
                try {
                    final Class<?> noparams[] = {};
                    Class<?> WebViewClass = Class.forName("android.webkit.WebView");
                    Method method = WebViewClass.getMethod("onPause", noparams);
                    method.invoke(webView);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * One client class serves both WebViews; each callback compares the view with the
         * fragment's fields to decide which role it plays.
         */
        private class LookupWebViewClient extends WebViewClient {

            /**
             * Pages with a null or empty title are not recorded in history.
             */
            private void saveHistoryTitle() {
                if (webView != null && webView.getTitle() != null && webView.getTitle().length() > 0) {
                    SiteRepository.getInstance().history.addEntry(webView.getTitle(), webView.getUrl());
                }
            }


            @Override
            public void onPageFinished(WebView view, String requestUrl) {
                super.onPageFinished(view, requestUrl);

                if (view == webView) {
                    // A repeat finish for the same URL is skipped, so the history entry and the
                    // select-text hint happen once per new URL; the spinner is hidden either way.
                    if (!loadedUrl.equals(requestUrl)) {
                        saveHistoryTitle();
                        loadedUrl = requestUrl;
                        if (getActivity()!=null)
                            ((WebBrowserActivity)getActivity()).showSelectTextHint();
                    }
                    if (progressView != null)
                        progressView.setVisibility(View.GONE);
                } else if (view == quickWebView) {
                    if (searchInput.getText() != null) {
                        String text = searchInput.getText().toString();
                        results = DictionaryManager.getInstance().search(text);
                        // A translator failure is printed, and the dictionary results are still
                        // shown without it.
                        try {
                            prepareTranslators(text);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        showMeanings(results, quickWebView, text, false);
                    }
                    if (middleBar != null)
                        middleBar.invalidate();

                }

            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("dbevent://")) {
                    if (view != quickWebView) {
                        return true;
                    }
                    //parse it
                    String tempString = url.replace("dbevent://", "");
                    String[] components = tempString.split("&");
                    String name = components[0];
                    String data = null;
                    if (components.length > 1) {
                        data = components[1];
                    }
                    try {
                        Method m = WebBrowserActivity.QuickLookupFragment.class.getMethod(name, WebView.class, String.class);
                        m.invoke(WebBrowserActivity.QuickLookupFragment.this, view, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                } else {
                    // Any other navigation shows the spinner and falls through to the default
                    // handling, which returns false so the WebView loads the URL itself.
                    if (progressView != null)
                        progressView.setVisibility(View.VISIBLE);
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

        }


        public boolean canGoBack() {
            if (webView != null) {
                boolean b = webView.canGoBack();
                return b;
            }
            return false;
        }

        /**
         * Concatenates one filled template block per result, in list order. Online entries render
         * hidden, and their content arrives later through the asynchronous lookup started here.
         * The webView parameter is passed along by showMeanings.
         */
        public String buildMeaningHtml(List<DefinitionNode> results, String text, WebView webView) {
            String html = "";
            for (DefinitionNode result : results) {
                Document doc = Jsoup.parse(result.getHtmlContent());
                Elements es = doc.select("img");
                for (Element e : es) {
                    // For offline sources, only img tags whose class starts with "db" are kept;
                    // jsoup returns "" for a missing attribute, so an unclassed image is removed.
                    if (!result.source.isOnline()) {
                        //make sure that image has db class, otherwise just remove it
                        if (e.attr("class") == null || e.attr("class").indexOf("db") != 0) {
                            e.remove();
                            continue;
                        }
                        continue;
                    }
                    String src = e.attr("src");
                    if (src != null) {
                        // For online sources, src is rebuilt from the directory part of source.w
                        // plus "res/"; with w "/d/f" and src "x.png", the result is
                        // "/d/res/x.png".
                        String absImgPath = org.apache.commons.io.FilenameUtils.getFullPath(result.source.w) + "res/" + src;
                        e.attr("src", absImgPath);
                    }
                }

                // Results from this one named source lose every b, a and br element, and " by " is
                // cut from their body text.
                if (result.source.l().equals("shabdkosh")) {
                    Elements headerRowsElements = doc.select("b");
                    Iterator<Element> it = headerRowsElements.iterator();
                    while (it.hasNext()) {
                        it.next().remove();
                    }
                    headerRowsElements = doc.select("a");
                    it = headerRowsElements.iterator();
                    while (it.hasNext()) {
                        it.next().remove();
                    }
                    headerRowsElements = doc.select("br");
                    it = headerRowsElements.iterator();
                    while (it.hasNext()) {
                        it.next().remove();
                    }

                }
                String bodyString = doc.body().html();
                if (result.source.l().equals("shabdkosh")) {
                    bodyString = bodyString.replace(" by ", "");
                }

                // __DICT_ID__ receives source.l(), which is the same id the async callback below
                // passes as htmlId, so showOnlineDict can find this block.
                String partialHtml = template.replace("__DICT_ID__", result.source.l());
                if (result.source.isOnline()) {
                    partialHtml = partialHtml.replace("__DISPLAY__", "display:none;");
                } else {
                    partialHtml = partialHtml.replace("__DISPLAY__", "display:block;");
                }
                partialHtml = partialHtml.replace("__DICT_NAME__", result.source.k());
                // Only the headword is escaped; the meaning is inserted as raw HTML from the
                // parsed body.
                partialHtml = partialHtml.replace("__DICT_WORD__", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(result.title));
                partialHtml = partialHtml.replace("__DICT_MEANING__", bodyString);
                html += partialHtml;
                if (result.source.isOnline()) {
                    DictionaryPlugin lh = (DictionaryPlugin) result.source;
                    // The captured text, not the result title, is what gets looked up online and
                    // shown in gray.
                    lh.lookup(text, new DictionaryPlugin.ResultListener() {
                        @Override
                        public void onResult(DictionaryPlugin helper, String word, Object result, boolean action) {
                            // Results from the manager's builtin, online and translate helpers are
                            // ignored here; any other OnlineTranslatorDictionary result goes to
                            // showMeaningInWebView.
                            if (helper == DictionaryManager.getInstance().builtinDict || helper == DictionaryManager.getInstance().onlineDict || (helper != null && helper == DictionaryManager.getInstance().translateDict)) {

                            } else if (helper != null && helper instanceof OnlineTranslatorDictionary) {
                                showMeaningInWebView(helper, text, action, result, helper.l());
                            }

                        }

                        @Override
                        public void onSearchStarted(DictionaryPlugin helper, String word) {

                        }

                    });
                }
            }

            return html;
        }

        public void goBack() {
            if (webView != null) {
                webView.goBack();
            }
        }

        /**
         * Does nothing when results is null. Otherwise it logs a non-empty word to lookup history,
         * refreshes the star, and sends three javascript: loads in order: set the content, switch
         * to tap mode, and scroll to the top. The phoneme array is always empty here.
         */
        public void showMeanings(List<DefinitionNode> results, WebView webView, String text, boolean replay) {

            if (results == null)
                return;
            if (text != null && text.length() > 0)
                WordListManager.getInstance().addToHistory(text);
            updateBookmarkIcon();
            String html = buildMeaningHtml(results, text, webView);

            JSONArray jphonemes = new JSONArray();

            // The HTML is escaped for ECMAScript so it survives inside the single-quoted argument.
            String url = String.format("javascript:setMeaningContent('%s','%s');", org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(html), jphonemes.toString());
            webView.loadUrl(url);

            url = String.format("javascript:switchToTapMode(null);");
            webView.loadUrl(url);

            url = String.format("javascript:scrollToTopPage();");
            webView.loadUrl(url);

        }


        /**
         * Shows the panel and reloads the local meaning page; the search itself runs in
         * onPageFinished for quickWebView. Speech starts at once with a null locale.
         */
        public void lookupQuick(boolean pronounce) {
            if (searchInput.getText() == null)
                return;
            setQuickLookupVisible(true);
            quickWebView.loadUrl(getQuickLookupUrl());
            if (pronounce)
                speakWord(null);
        }


        public String getQuickLookupUrl() {
            return "file:///android_asset/js/meaning.html";
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            // Requires arguments holding a "url" entry, as openSite supplies; it replaces the
            // field's initial value before onCreateView loads it.
            url = args.getString("url");
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            this.inflater = inflater;
            ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_web_browser, container, false);

            progressView = (RelativeLayout) rootView.findViewById(R.id.progressView);

            webView = (WebView) rootView.findViewById(R.id.webViewMeaning);
            // A plain WebChromeClient is installed, and JavaScript is enabled before the first
            // load.
            webView.setWebChromeClient(new WebChromeClient());
            webView.getSettings().setAllowFileAccess(true);
            webView.setWebViewClient(new WebBrowserActivity.QuickLookupFragment.LookupWebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(url);

            quickLookupLayout = (ViewGroup) rootView.findViewById(R.id.layoutQuickLookupView);
            quickLookupLayout.setVisibility(View.GONE);

            hideButton = (ImageButton) rootView.findViewById(R.id.buttonHideQuickLookupView);
            hideButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    setQuickLookupVisible(false);
                }
            });

            quickWebView = (WebView) rootView.findViewById(R.id.webViewQuickLookup);
            quickWebView.setWebChromeClient(new WebChromeClient());
            quickWebView.getSettings().setAllowFileAccess(true);
            quickWebView.setWebViewClient(new WebBrowserActivity.QuickLookupFragment.LookupWebViewClient());
            // JavaScript is needed for the javascript: calls that fill and control the meaning
            // page.
            quickWebView.getSettings().setJavaScriptEnabled(true);

            ImageButton quickSpeaker = (ImageButton) rootView.findViewById(R.id.buttonQuickSpeaker);
            quickSpeaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    speakWord(null);
                }
            });

            searchInput = (EditText) rootView.findViewById(R.id.editTextQuickLookup);
            searchInput.setEnabled(false);
            // Read once per view creation and reused for every lookup until the view is rebuilt.
            template = AppSettings.readAsset("js/meaning_template.html");

            middleBar = (ViewGroup) rootView.findViewById(R.id.layoutMiddleBar);

            bookmarkButton = (ImageButton) rootView.findViewById(R.id.buttonBookmarkAddRemove);
            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleBookmark();
                }
            });
            return rootView;
        }


        public void speakWord(String locale) {
            // The word is trimmed before speaking; an empty word or a missing input field does
            // nothing.
            String text = searchInput != null ? searchInput.getText().toString().trim() : "";
            if (text.length() > 0)
                SpeechPlayer.getInstance().speakWord(text, locale, true, false, 0L);
        }


        @Override
        public void onDestroy() {
            super.onDestroy();
            // Only the page WebView is paused, and only it is nulled afterwards; the panel WebView
            // is destroyed but its field is kept.
            pauseWebView();
            if (webView != null)
                webView.destroy();
            if (quickWebView != null)
                quickWebView.destroy();
            webView=null;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Registered only while started, so TRANSLATE_NOW reaches this fragment only while it
            // is the started browsing screen.
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }

        @Override
        public void onStop() {
            super.onStop();
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        }

        /**
         * MAIN thread mode is needed because the handler drives the WebView and views.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(DownloadEvent event) {
            // Only TRANSLATE_NOW is handled here; the activity handles offline playback events.
            if (event!=null && event.action.equals("TRANSLATE_NOW")) {
                translateSelection();
            }
        }
    }

    //-----------------

    public static class HistoryFragment extends Fragment implements WebsiteAdapter.OnDeleteListener {

        ListView listView;
        SearchView searchView;
        MenuItem editItem;
        /**
         * Mirrored into each new adapter's showDelete whenever the list is rebuilt.
         */
        boolean editMode = false;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Reloaded on every resume, so coming back from browsing shows the entries added by
            // page loads.
            reloadHistory();
        }
        private void reloadHistory() {

            SiteList history = SiteRepository.getInstance().getSite("History");
            // Sorts a shallow clone, so the repository's own list order is left as it is; entries
            // must be an ArrayList for this cast.
            ArrayList array = (ArrayList) ((ArrayList)history.entries).clone();
            Collections.sort(array, new RecencyComparator());
            WebsiteAdapter adapter = new WebsiteAdapter(getContext(),
                    (SiteItem[]) array.toArray(new SiteItem[0]));
            adapter.showDelete = editMode;
            adapter.setListener(this);
            listView.setAdapter(adapter);
        }

        /**
         * Removes the entry, then rebuilds the sorted adapter the same way as reloadHistory; the
         * change is written to disk only when the activity stops.
         */
        @Override
        public void onDelete(String name, String url) {
            SiteList history = SiteRepository.getInstance().getSite("History");
            history.removeEntry(name, url);
            ArrayList array = (ArrayList) ((ArrayList)history.entries).clone();
            Collections.sort(array, new RecencyComparator());
            WebsiteAdapter adapter = new WebsiteAdapter(getContext(),
                    (SiteItem[]) array.toArray(new SiteItem[0]));
            adapter.showDelete = editMode;
            adapter.setListener(this);
            listView.setAdapter(adapter);
        }
        /**
         * Every tap on a history entry passes through this dialog; only the positive button opens
         * the site, and the negative button just dismisses it.
         */
        void confirmAdultSite(String link) {
            final String url = link;
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        openSite(url);
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("This site may contain the contents which may not suitable for teen or teenager. Make sure you are over 17+ age!").setPositiveButton("Sure", listener)
                    .setNegativeButton("Not yet", listener)
                    .show();
        }
        /**
         * Replaces the list with a new browsing fragment and pushes the transaction, so Back pops
         * to the list once the page history is used up.
         */
        void openSite(String url) {
            Fragment fragment = new WebBrowserActivity.QuickLookupFragment();

            Bundle args = new Bundle();
            args.putString("url", url);

            fragment.setArguments(args);
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_content, fragment);
            transaction.addToBackStack(null);

            // Commit the transaction
            transaction.commit();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // Inflate the menu; this adds items to the action bar if it is present.

            inflater.inflate(R.menu.fragment_history_site, menu);
            // Kept so onOptionsItemSelected can switch the item's title between Edit and Done.
            editItem = menu.findItem(R.id.action_edit);
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View rootView = inflater.inflate(R.layout.fragment_web_favourite, container, false);
            listView = (ListView) rootView.findViewById(R.id.listWords);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Adapter items are SiteEntry objects, and their url() is what gets opened.
                    SiteEntry entry = (SiteEntry) listView.getAdapter().getItem(i);
                    confirmAdultSite(entry.url());
                }
            });


            searchView = (SearchView) rootView.findViewById(R.id.searchView);
            searchView.setFocusable(false);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    String url = s;
                    if (url != null && url.length() > 0) {
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + s;

                        openSite(url);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Returning false leaves text changes to the SearchView's default behavior.
                    return false;
                }
            });

            return rootView;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            // Toggling edit mode swaps the item title, hides the search box while editing, and
            // rebuilds the list so the delete buttons appear or disappear.
            if (id == R.id.action_edit) {
                editMode = !editMode;
                if (editItem != null) {
                    if (editMode) {
                        editItem.setTitle(getString(R.string.action_done));
                        if (searchView != null)
                            searchView.setVisibility(View.GONE);

                    } else {
                        editItem.setTitle(getString(R.string.action_edit));
                        if (searchView != null)
                            searchView.setVisibility(View.VISIBLE);
                    }
                }
                reloadHistory();
                return true;
            }

            // Other items are left unhandled here, so the activity still gets Up.
            return false;
        }
    }
    //-----------------

    public void registerEventBus() {
        // Unregistering first makes a repeat call harmless, because EventBus rejects registering
        // the same subscriber twice.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    public void unregisterEventBus() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    /**
     * Speaks a TRY_PLAY_OFFLINE request through the activity's TTS helper; event and action must
     * be non-null, and other actions are ignored here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadEvent event) {

        if (event.action.equals("TRY_PLAY_OFFLINE")) {
            if (speechHelper != null)
                speechHelper.speak(event.word, event.lang, true);
        }

    }

    /**
     * The started QuickLookupFragment receives this on the main thread and reads the current
     * selection.
     */
    private void postTranslateEvent() {
        org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadEvent("TRANSLATE_NOW"));
    }

    /**
     * Every selection action mode gets an extra always-visible item. The mode is stored because
     * the selection must still exist when translateSelection reads it, so the mode is closed only
     * after that read. Returning false leaves the click unconsumed for normal menu handling.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        Menu menu = mode.getMenu();
        actionMode = mode;
        menu.add(Menu.NONE, 0, Menu.NONE, "DB Translate")
                .setEnabled(true).setVisible(true)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item != null && item.getTitle() != null && item.getTitle().equals("DB Translate"))
                        {
                            postTranslateEvent();
                        }
                        return false;
                    }

                })
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onActionModeStarted(mode);
    }

    /**
     * Runs only when history is empty, copying every entry of the bundled list under pre_sites/
     * into it. The file name is first passed through stripExtension; later launches find history
     * non-empty and skip this.
     */
    private void seedEnglishSites() {
        SiteList sitelist = SiteRepository.getInstance().history;
        final String filename = SiteRepository.getInstance().stripExtension("english_sites.json");
        SiteList seedlist = SiteRepository.getInstance().getSite("pre_sites/"+filename);
        if (sitelist.size()==0) {
            for (int i=0; i<seedlist.entries.size(); i++) {
                SiteEntry e = seedlist.entries.get(i);
                sitelist.addEntry(e.name(),e.url());
            }
        }
    }

    /**
     * Shown after each new page finishes in the page WebView; the layout must contain the
     * coordinatorLayout view.
     */
    public void showSelectTextHint() {
        Snackbar.make((CoordinatorLayout) findViewById(R.id.coordinatorLayout), "Select a text to translate", Snackbar.LENGTH_LONG)
                .show();
    }

    /**
     * actionMode stays null until a selection has started an action mode, in which case this does
     * nothing.
     */
    public void finishActionMode() {
        if (actionMode!=null)
            actionMode.finish();
    }
    
}
