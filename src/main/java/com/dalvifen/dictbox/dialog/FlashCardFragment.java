/*
 * Shows one word as a flash card that the user taps through three layouts: the word alone, a
 * picture, and the picture with meanings in a WebView. onCreateView loads a bundled HTML page, and
 * when MeaningWebViewClient sees it finish, onPageReady switches the page to flash card mode and
 * starts the picture lookup. Making the card visible runs MeaningLoadTask, which builds meanings
 * from offline dictionaries or, when none match, asks OnlineTranslatorDictionary for a
 * translation. Page load and meaning data can finish in either order, so they share webReady and
 * pendingMeaningScript: whichever side comes second pushes the script into the page. Sound
 * playback is tagged with a timestamp that a matching DownloadEvent from EventBus later clears.
 */
package com.dalvifen.dictbox.dialog;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.DefinitionNode;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.DictionaryPlugin;
import com.dalvifen.dictbox.ImageSearchDictionary;
import com.dalvifen.dictbox.OnlineTranslatorDictionary;
import com.dalvifen.dictbox.SpeechPlayer;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.activity.FlashCardActivity;
import com.dalvifen.dictbox.model.DownloadEvent;
import com.dalvifen.idictboxfa.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Per-card fragment; dictIndex and word are public and must be set by the creator before the view
 * is built, since loadPicture, updateBookmarkIcon and the meaning loaders all read them.
 */
public class FlashCardFragment extends androidx.fragment.app.Fragment
        implements DictionaryPlugin.ResultListener, View.OnClickListener {
    public int dictIndex;
    public String word;
    String logTag = "FlashCardFragment";
    ViewGroup cardContainer;
    LayoutInflater inflater;
    TextView wordText;
    ImageView soundIcon;

    ProgressBar soundProgress;
    ImageView bookmarkIcon;
    WebView meaningWebView;
    ImageView changeImageIcon;
    ImageView cardImage;
    /**
     * Image lookup helper whose flags are set in onCreate and whose pending request onDestroy
     * cancels under the same cache key that loadPicture assigns.
     */
    ImageSearchDictionary imageCache = new ImageSearchDictionary(false);
    /**
     * Callback for the picture lookup: each result redraws the card image from disk and clears
     * both loading indicators. onDestroy sets it to null.
     */
    DictionaryPlugin.ResultListener lookupListener = new DictionaryPlugin.ResultListener() {
        @Override
        public void onSearchStarted(DictionaryPlugin dictionaryPlugin, String query) {

        }

        @Override
        public void onResult(DictionaryPlugin dictionaryPlugin, String query,
                Object result, boolean isFetching) {
            loadCardImage();
            setActivityLoading(false);
            if(loadingProgress!=null)
                loadingProgress.setVisibility(View.GONE);
        }
    };

    ProgressBar loadingProgress;
    boolean pagePaused = false;
    boolean webReady = false;
    /**
     * JavaScript call that fills the page with meanings; an empty string means no content is
     * waiting to be pushed yet.
     */
    String pendingMeaningScript = "";
    OnlineTranslatorDictionary meaningLoader;
    long soundStartTime;
    public boolean isFetching = false;
    DefinitionNode currentEntry;
    /**
     * Read once per fragment; its placeholders for dictionary id, name, word and meaning are
     * replaced by buildMeaningHtml and buildHtmlMeanings.
     */
    String meaningTemplate = AppSettings.readAsset("js/meaning_template_flashcard.html");
    MeaningLoadTask loadTask;
    ViewGroup rootView;
    ConstraintLayout contentLayout;
    RelativeLayout imageContainer;
    /**
     * Calls WebView.onPause through reflection; any failure is only printed, so onDestroy goes on
     * to destroy the view regardless.
     */
    private void pauseWebView(){
        if(meaningWebView!=null){
            try {
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(meaningWebView, (Object[]) null);
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (InvocationTargetException e1) {
                e1.printStackTrace();
            } catch (NoSuchMethodException e1) {
                e1.printStackTrace();
            } catch (ClassNotFoundException e1) {
                e1.printStackTrace();
            }
        }
    }
    /**
     * Passes the loading state to the host activity, doing nothing once the fragment is detached
     * and getActivity returns null.
     */
    private void setActivityLoading(boolean isLoading){
        FlashCardActivity a = (FlashCardActivity) getActivity();
        if(a!=null){
            a.setLoading(isLoading);
        }
    }
    /**
     * If ImageSearchDictionary already holds the word's original image, it is shown at once;
     * otherwise a lookup starts and lookupListener shows the image when it arrives.
     */
    private void loadPicture() {

        // check with image search dictionary, if image is present
        // if yes, load the image and return
        if (ImageSearchDictionary.hasOriginal(word)) {
            loadCardImage();
        } else {
            
            setActivityLoading(true);
            // The key is per dictIndex, so onDestroy can cancel exactly this card's request by
            // rebuilding the same string.
            imageCache.cacheKey = "pic_dict_" + dictIndex;
            imageCache.lookup(word, lookupListener);
            if(loadingProgress!=null) loadingProgress.setVisibility(View.VISIBLE);
        }
    }

    // forcing page to load flashcard mode
    private void applyFlashCardMode() {
        // Marks the page ready and flushes any meaning script that arrived before the page
        // finished loading, hiding the loading indicator before the content is set.
        meaningWebView.loadUrl("javascript:setFlashCardMode()");
        webReady = true;
        if (!pendingMeaningScript.equals("")) {
            String hideLoadingScript = String.format("javascript:hideFlashCardIndicator('%s');",
                    "img-loading");
            meaningWebView.loadUrl(hideLoadingScript);
            meaningWebView.loadUrl(pendingMeaningScript);
        }
    }

    private void updateBookmarkIcon() {
        if(word!=null && word.length()>0) {
            if (WordListManager.getInstance().rememberedList.containsWord(word)) {
                bookmarkIcon.setImageResource(R.drawable.ic_action_tick_green);
            } else {
                bookmarkIcon.setImageResource(R.drawable.ic_action_tick);
            }
        }
    }
    /**
     * Cycles 1 to 2 to 3 and back to 1 through nextDisplayMode; it starts from the activity's mode
     * in onCreateView so a new card matches the others.
     */
    int displayMode = 1; // 1: title, 2: picture, 3:meanings

    /**
     * Mode 1 hides the content area and shows the word; mode 2 hides the WebView and stretches the
     * image container over the whole content area; mode 3 shows the WebView and shrinks the image
     * to a fixed height. Any other value changes nothing.
     */
    private void updateLayoutForMode() {

        switch (displayMode) {
            case 1:
                contentLayout.setVisibility(View.GONE);
                wordText.setVisibility(View.VISIBLE);
                break;

            case 2:

                wordText.setVisibility(View.GONE);
                meaningWebView.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                // Pins the image container's bottom to the content layout's bottom so, together
                // with MATCH_PARENT, the picture fills the card.
                ConstraintSet contentConstraint = new ConstraintSet();
                contentConstraint.clone(contentLayout);
                contentConstraint.connect(R.id.imageViewContainer, ConstraintSet.BOTTOM, R.id.layout_flashcard_content, ConstraintSet.BOTTOM, 0);
                contentConstraint.applyTo(contentLayout);

                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) imageContainer.getLayoutParams();
                layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
                layoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
                imageContainer.setLayoutParams(layoutParams);

                break;
            case 3:

                meaningWebView.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.VISIBLE);
                wordText.setVisibility(View.GONE);

                // Mode 2 may have left the bottom constraint in place, so it is cleared before the
                // height is set to 180dp, otherwise the image would still be stretched.
                ConstraintSet contentConstraint2 = new ConstraintSet();
                contentConstraint2.clone(contentLayout);
                contentConstraint2.clear(R.id.imageViewContainer, ConstraintSet.BOTTOM);
                contentConstraint2.applyTo(contentLayout);

                ConstraintLayout.LayoutParams layoutParams2 = (ConstraintLayout.LayoutParams) imageContainer.getLayoutParams();
                layoutParams2.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
                layoutParams2.height = (int)AppSettings.dpToPx(180);
                imageContainer.setLayoutParams(layoutParams2);

                break;
        }

    }

    private void playSound(String str) {
        SpeechPlayer.getInstance().speak(word, false, 0);
    }
    /**
     * Picks a language for the sound. With English or no app language it tries English first, then
     * the dictionaries' source languages plus English; with another app language it picks between
     * English and that language. It may return null.
     */
    private String findLanguageMeaning(String word) {
        String meaningLang = null;
        String prefLanguage = DictBoxApp.getInstance().getAppLanguage();
        if(prefLanguage==null || prefLanguage.equals("en")) {
            meaningLang = DictionaryManager.getInstance().bestMatch(word, Arrays.asList("en" ));
            if(meaningLang!=null && meaningLang.equals("en")) return meaningLang;
            List<String> meaningLangs = DictionaryManager.getInstance().getSourceLanguages(true);
            meaningLangs.add("en");
            meaningLang = DictionaryManager.getInstance().bestMatch(word, meaningLangs);
        } else {
            meaningLang = DictionaryManager.getInstance().bestMatch(word, Arrays.asList("en", prefLanguage));
        }
        return meaningLang;

    }

    /**
     * Only a local result, HTML-encoded and wrapped in a gray span, becomes page content; every
     * other case just hides the loading indicator when the page is ready.
     */
    private void applyMeaningResult(DictionaryPlugin dictionary, String query,
                                                    boolean isLocal, Object result, String locale) {
        if(result != null){
            String resultS = String.format("<span style='color:gray'>%s</span>",
                    TextUtils.htmlEncode((String) result));
            // The script is stored even when the page is not ready yet, so applyFlashCardMode can
            // push it later. The text is escaped for a JavaScript string because it is placed
            // inside single quotes in a javascript: URL.
            if(isLocal){
                                            // indicate the result is finish, hide the loading indicator
                                            pendingMeaningScript = String.format(
                                                    "javascript:setMeaningContent('%s','%s');",
                                                        org.apache.commons.lang3.StringEscapeUtils
                                                                .escapeEcmaScript(buildMeaningHtml(resultS)),
                                                    "");
                                            if (meaningWebView != null && webReady) {
                                                String hideLoadingScript = String.format(
                                                        "javascript:hideFlashCardIndicator('%s');",
                                                        "img-loading");
                                                meaningWebView.loadUrl(hideLoadingScript);
                                                meaningWebView.loadUrl(pendingMeaningScript);
                                            }

            } else{
                // A non-local result only ends the indicator; the content waits for a local
                // result.
                if(webReady && meaningWebView != null) {
                    String hideLoadingScript = String
                            .format("javascript:hideFlashCardIndicator('%s');", "img-loading");
                    meaningWebView.loadUrl(hideLoadingScript);
                }
            }


        } else {
            if(webReady && meaningWebView != null) {
                String hideLoadingScript = String
                        .format("javascript:hideFlashCardIndicator('%s');", "img-loading");
                meaningWebView.loadUrl(hideLoadingScript);
            }
        }


    }
    /**
     * Wraps from 3 back to 1, re-applies the layout and tells the activity so it can keep later
     * cards in the same mode.
     */
    private void nextDisplayMode() {
        this.displayMode += 1;
        if (this.displayMode > 3) {
            
            this.displayMode = 1;
        }
        updateLayoutForMode();
        if (getActivity() != null) {
            ((FlashCardActivity)getActivity()).onDisplayModeChanged(displayMode);
        }
    }
    /**
     * Uses currentEntry, so it can only run after loadMeaningData has set that entry and its
     * source.
     */
    private String buildMeaningHtml(String meanings) {
        return meaningTemplate
                .replace("__DICT_ID__", currentEntry.source.l())
                .replace("__DICT_NAME__", currentEntry.source.k())
                .replace("__DICT_WORD__", currentEntry.title)
                .replace("__DICT_MEANING__", meanings);
    }
    
    
    
    /**
     * Called when the bundled meaning page finishes loading; both arguments are ignored.
     */
    public void onPageReady(boolean success, boolean isLoadedFirstTime){
        if (meaningWebView != null) {
            applyFlashCardMode();
        }
        if(cardImage != null){
            cardImage.setVisibility(View.VISIBLE);
            loadPicture();
        }
    }
    @Override
    public void onResult(DictionaryPlugin dictionaryPlugin, String s, Object o, boolean b) {

    }

    @Override
    public void onSearchStarted(DictionaryPlugin dictionaryPlugin, String s) {

    }

    /**
     * Shows the cached original image for the word if the file exists; a missing file leaves the
     * current image as it is.
     */
    void loadCardImage() {
        File imagePath = new File(ImageSearchDictionary.getOriginPath(word));
        if(imagePath.exists()){
            Bitmap bmp = BitmapFactory.decodeFile(imagePath.getAbsolutePath());
            cardImage.setImageBitmap(bmp);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Handles both the sound and bookmark icons, which are registered with this listener in
     * onCreateView.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imgSound) {
            // The word's own language comes first; findLanguageMeaning is only the fallback, and
            // with no language at all the activity is told instead of speaking.
            String meaningLang = DictionaryManager.getInstance().getLanguageOf(word);
            if(meaningLang==null) meaningLang = findLanguageMeaning(word);
            if(meaningLang==null) {
                FlashCardActivity a = (FlashCardActivity)getActivity();
                if(a!=null){
                    a.onSoundLanguageMissing(word);
                }
            } else {
                if(soundIcon!=null && soundProgress!=null){
                    soundIcon.setVisibility(View.GONE);
                    soundProgress.setVisibility(View.VISIBLE);
                }
                // The timestamp doubles as the request key that onMessageEvent matches to swap the
                // progress bar back to the icon.
                soundStartTime = System.currentTimeMillis();
                SpeechPlayer.getInstance().speak(word, false, soundStartTime );
            }
            
        } 
        // Marks word lists as changed before the activity handles the bookmark, so other screens
        // can know to refresh.
        if (view.getId() == R.id.imgBookMark) {
            DictBoxApp.getInstance().wordListsChanged = true;
            FlashCardActivity a = (FlashCardActivity) getActivity();
            if (a != null) {
                a.onBookmarkClicked(dictIndex, word);

            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageCache.noImages = true;
        imageCache.directCallback = true;
        imageCache.useMlModel = true;
        
        // Built here, before onCreateView, because the WebView touch listener there uses it.
        gestureDetector = new GestureDetector(getContext(), new CardGestureListener());
        
    }

    private GestureDetector gestureDetector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = (ViewGroup)inflater.inflate(R.layout.flashcard_adapter, container, false);
        cardContainer = rootView.findViewById(R.id.layout_flashcard_container);
        contentLayout = rootView.findViewById(R.id.layout_flashcard_content);
        imageContainer = rootView.findViewById(R.id.imageViewContainer);
        // Tapping the card background advances the display mode.
        cardContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                nextDisplayMode();
            }
        });

        cardImage = rootView.findViewById(R.id.imgViewFlashCard);
        soundIcon = rootView.findViewById(R.id.imgSound);
        
        soundIcon.setOnClickListener(this);
        
        soundProgress = rootView.findViewById(R.id.soundProgressBar);
        loadingProgress = rootView.findViewById(R.id.loadingProgressBar);
        
        bookmarkIcon = (ImageView) rootView.findViewById(R.id.imgBookMark);
        bookmarkIcon.setOnClickListener(this);
        updateBookmarkIcon();
        meaningWebView = (WebView) rootView.findViewById(R.id.webViewMeaning);
        meaningWebView.setWebChromeClient(new WebChromeClient());
        meaningWebView.getSettings().setAllowFileAccess(true);
        meaningWebView.setWebViewClient(new MeaningWebViewClient());
        WebSettings meaningSettings = meaningWebView.getSettings();
        meaningSettings.setJavaScriptEnabled(true);
        // A single tap advances the mode and consumes the event; otherwise the touch only toggles
        // the activity's loading state on press and release, and returning false lets the WebView
        // scroll normally.
        meaningWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(gestureDetector.onTouchEvent(event)) {
                    setActivityLoading(false);
                    nextDisplayMode();
                    return true;
                }
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        setActivityLoading(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        setActivityLoading(false);

                }
                return false;
            }
        });

        // Must run before getMeaningUrl so the day or night page is chosen.
        updateNightMode();
        meaningWebView.setBackgroundColor(0); // make transparent
        // Page load is asynchronous; MeaningWebViewClient.onPageFinished triggers onPageReady once
        // it is done.
        meaningWebView.loadUrl(getMeaningUrl());
        wordText = (TextView) rootView.findViewById(R.id.tv_Word);
        wordText.setText(this.word);
        wordText.setVisibility(View.GONE);

        // A detached fragment keeps the default title mode, and the change-image icon keeps its
        // layout visibility.
        FlashCardActivity a = (FlashCardActivity) getActivity();
        if (a != null) {
            this.displayMode = a.displayMode;

        }
        updateLayoutForMode();

        changeImageIcon = (ImageView) rootView.findViewById(R.id.imgChangeImage);
        if (a != null) {
            if (a.shouldHideChangeImage()) {
                changeImageIcon.setVisibility(View.GONE);
            } else {
                changeImageIcon.setVisibility(View.VISIBLE);
            }
        }
        changeImageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlashCardActivity a = (FlashCardActivity) getActivity();
                if (a != null) {
                    a.onChangeImageClicked(word);
                }
            }
        });

        return rootView;
    }

    /**
     * The WebView is paused before it is destroyed, then all pending image, meaning and
     * translation work is cancelled so no callback reaches the freed views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        pauseWebView();
        if (meaningWebView != null) meaningWebView.destroy();
        meaningWebView = null;
        lookupListener  = null;
        if (imageCache != null) {
            imageCache.cancelRequest("pic_dict_" + dictIndex);
        }
        if(loadTask!=null)loadTask.cancel(true);
        if (meaningLoader != null) {
            meaningLoader.cancelGoogleRequests();
            meaningLoader.setCallback(null);
        }
    }

    /**
     * Delivered on the main thread while the fragment is registered between onStart and onStop;
     * only the event whose key equals this card's last sound request restores the sound icon.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadEvent event){
        if(soundStartTime==event.key){
            if(soundIcon!=null && soundProgress!=null){
                soundIcon.setVisibility(View.VISIBLE);
                soundProgress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reflects the system night setting read by updateNightMode; an undefined night mode leaves
     * the previous value.
     */
    protected boolean nightMode = false;
    public void updateNightMode() {
        try {
            switch (getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    nightMode = false;
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    nightMode = true;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Builds one template block for each offline entry and skips online sources; an empty or
     * all-online list gives an empty string.
     */
    public String buildHtmlMeanings(List<DefinitionNode> list, String word) {
        String html = "";
        String template = meaningTemplate;
        for (DefinitionNode entry : list) {
            if (!entry.source.isOnline()) {
                Element docMeaning = Jsoup.parse(entry.getHtmlContent());
                
                Elements imgList = docMeaning.select("img");
                for (Element img : imgList) {
                    String classAttr = img.attr("class");
                    // Keeps only images whose class starts with "db", for example "dbicon", and
                    // removes all others, including images with no class, since an empty class
                    // gives -1 here.
                    if (classAttr != null && classAttr.indexOf("db") == 0) {
                        continue;
                    }
                    else img.remove();
                }
                String meanings = docMeaning.html();
                html += template.replace("__DICT_ID__", entry.source.l())
                        .replace("__DICT_NAME__", entry.source.k())
                        .replace("__DICT_WORD__", entry.title)
                        .replace("__DICT_MEANING__", meanings);
            }
        }
        return html;
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        // Each time the card becomes visible a new meaning task starts and the word is spoken
        // unless a fetch is flagged as running.
        if (isVisibleToUser) {
            loadTask = new MeaningLoadTask();
            loadTask.execute("");
            if(!isFetching) {
                playSound("setUserVisibleHint");
            }
        }
    }

    public String getMeaningUrl() {
        if (isNightMode()) {
            return "file:///android_asset/js/meaning_flashcard_night.html";
        }
        return "file:///android_asset/js/meaning_flashcard.html";
    }
    
    public boolean isNightMode() {
        return nightMode;
    }
    /**
     * Runs the offline dictionary search off the main thread, then either shows its result or
     * falls back to online translation.
     */
    private class MeaningLoadTask extends AsyncTask<String,Void,String>{
        @Override
        protected String doInBackground(String... strings) {
            prepareMeaningHtml();
            return "";
        }

        @Override
        protected void onPostExecute(String s) {

            // An empty script after the search means no offline entry matched, so online
            // translation is tried; otherwise the script is pushed only if the page is ready, and
            // applyFlashCardMode handles the other case.
            if(webReady) {
                String hideLoadingScript = String.format("javascript:hideFlashCardIndicator('%s');",
                        "img-loading");

                if (pendingMeaningScript.equals("")) {
                    loadMeaningData();
                } else {
                    if (meaningWebView != null) {
                        meaningWebView.loadUrl(hideLoadingScript);
                        meaningWebView.loadUrl(pendingMeaningScript);
                    }
                }
            } else if (pendingMeaningScript.equals("")) {
                loadMeaningData();
            }

        }

        /**
         * Shows the page's loading indicator before the search starts, if the WebView still
         * exists.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String showIndicatorScript = String.format("javascript:showFlashCardIndicator('%s');",
                    "img-loading");
            if(meaningWebView!=null)meaningWebView.loadUrl(showIndicatorScript);

        }
    }

    /**
     * Reports only single taps, which the WebView touch listener turns into a mode change.
     */
    private class CardGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }

    public class MeaningWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only the bundled flash card pages, day or night, count as ready.
            if (url.contains("meaning_flashcard")) {
                onPageReady(true, false);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

    /**
     * Stores a script only when some offline entry produced HTML, so an empty string still signals
     * that the search found nothing.
     */
    void prepareMeaningHtml(){
        List<DefinitionNode> reslist = DictionaryManager.getInstance().searchDetailed(word, false);
        String html = buildHtmlMeanings(reslist, word);

        if (!html.equals("")) {
            pendingMeaningScript = String.format(
                    "javascript:setMeaningContent('%s','%s');",
                    org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(html), "");
        }
    }

    /**
     * Chooses a translation direction, then asks OnlineTranslatorDictionary for the word, with
     * results passed to applyMeaningResult.
     */
    void loadMeaningData(){
        List<String> meaningLangs = null;
        String meaningFrom = null;
        String meaningTo = null;
        String prefLanguage = DictBoxApp.getInstance().getAppLanguage();
        // English app language: if the word is not matched as English, translate from its best
        // source language, or English, into English. Otherwise translate from English into the
        // first target language, or English.
        if(prefLanguage==null || prefLanguage.equals("en")) {
            String tmpFrom = DictionaryManager.getInstance().bestMatch(word, Arrays.asList("en"));
            if (tmpFrom == null || !tmpFrom.equals("en")) {
                meaningLangs = DictionaryManager.getInstance().getSourceLanguages(true);
                meaningLangs.add("en");
                meaningFrom = DictionaryManager.getInstance().bestMatch(word, meaningLangs);
                meaningTo = "en";
                if(meaningFrom==null) meaningFrom = "en";
            } else {
                meaningLangs = DictionaryManager.getInstance().getTargetLanguages(true);
                if (meaningLangs != null && meaningLangs.size() > 0) {
                    meaningTo = meaningLangs.get(0);
                } else {
                    meaningTo = "en";
                }
                meaningFrom = "en";
            }
        } else {
            // Other app language, for example "fa": a word matched as English goes from English to
            // "fa"; anything else, including no match, goes from "fa" to English.
            String tmpFrom = DictionaryManager.getInstance().bestMatch(word, Arrays.asList("en", prefLanguage));
            if (tmpFrom == null) {
                tmpFrom = prefLanguage;
            }
            if (!tmpFrom.equals("en")) {
                meaningFrom = prefLanguage;
                meaningTo = "en";
            } else {
                meaningFrom = "en";
                meaningTo = prefLanguage;
            }
        }

        // English to English has nothing to translate, so the indicator is hidden and no request
        // is made.
        if (meaningFrom.equals("en") && meaningTo.equals("en")) {
            if (webReady) {
                String hideLoadingScript = String.format(
                        "javascript:hideFlashCardIndicator('%s');", "img-loading");
                meaningWebView.loadUrl(hideLoadingScript);
            }
            return;
        }

        new ArrayList<>();

        // This entry provides the title and source that buildMeaningHtml later puts into the
        // template.
        currentEntry = new DefinitionNode();
        currentEntry.title = word;
        meaningLoader = new OnlineTranslatorDictionary(getContext(), meaningFrom,
                meaningTo, true);
        meaningLoader.disableAutoPlay();
        currentEntry.source = meaningLoader;
        currentEntry.body = meaningLoader.e(word);
        DictionaryPlugin.ResultListener listener = new DictionaryPlugin.ResultListener() {
            @Override
            public void onSearchStarted(DictionaryPlugin dictionary, String query) {}
            @Override
            public void onResult(DictionaryPlugin dictionary, String query,
                                                    Object result, boolean isLocal) {
                applyMeaningResult(dictionary,query,isLocal,result,null);
            }

        };
        // meaningLoader is kept in a field so onDestroy can cancel its requests and clear its
        // callback.
        meaningLoader.translateWith(word, listener);

    }
}
