/*
 * Runs a floating dictionary overlay as an Android service: a draggable bubble icon, a bottom
 * close panel, and a resizable quick-search dialog built from the quick_search_window layout.
 * Clipboard changes, start intents and bubble taps open the dialog, and typing in it starts
 * debounced suggestion lookups through WordLoader and WordListUpdater. lookupWord runs a
 * dictionary search, renders the results as HTML into a template page in meaningWebView through
 * JavaScript calls, and starts pronunciation through SoundLoader, with text-to-speech as the
 * fallback. The bubble position and dialog size are shared through currentParams, width and
 * height, and saveSettings stores them in QUICK_SEARCH_SETTING. The service is sticky and asks a
 * receiver to restart it unless requestStop was called.
 */
package com.dalvifen.dictbox.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.googlecode.bribenor.stardict.StarDict;
import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.Constants;
import com.dalvifen.dictbox.TaskQueue;
import com.dalvifen.dictbox.DefinitionNode;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.DictionaryPlugin;
import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.OnlineTranslatorDictionary;
import com.dalvifen.dictbox.WordItem;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.ActionItem;
import com.dalvifen.dictbox.notification.RestartLiveTranslationReceiver;
import com.dalvifen.idictboxfa.R;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ServiceFloating extends Service implements View.OnKeyListener, AdapterView.OnItemClickListener, FloatingDialog.TouchEventListener, TextToSpeech.OnInitListener {

    /**
     * Current quick-search dialog size in pixels. It is read from and written to
     * QUICK_SEARCH_SETTING, changed by the resize handle, and kept within the screen by
     * clampDialogSize.
     */
    private float width, height;
    /**
     * Lower bounds in pixels for the dialog. A smaller saved size or a smaller drag on the resize
     * handle is raised to these.
     */
    private static final int minWidth = (int) AppSettings.dpToPx(280f);
    private static final int minHeight = (int) AppSettings.dpToPx(200f);
    /**
     * Raw screen coordinates of the last dialog drag step. Zero means "not yet captured", so the
     * first ACTION_MOVE records a start point instead of moving the window.
     */
    private float downX, downY;
    SmoothProgressBar loadingBar;
    WebView onlineWebView;
    /**
     * Set by MeaningWebViewClient once the meaning template page has finished loading. Until then,
     * lookupWord reloads the page and leaves the content injection to onPageFinished.
     */
    boolean meaningLoaded;
    EditText wordInput;
    /**
     * Keys are looked-up words. lookupWord clears the map and then marks the current word, and
     * showMeanings uses that mark to decide whether an empty meaning string still gets injected.
     */
    Map meaningCache;
    String currentWord;
    /**
     * HTML snippet from js/meaning_template.html with __DICT_*__ and __DISPLAY__ placeholders. It
     * is loaded in showSearchDialog and must be set before buildMeaningHtml runs.
     */
    String meaningTemplate;
    /**
     * Results of the last search, including any fallback translator node placed first.
     * buildMeaningHtml also uses this list as its lock.
     */
    List<DefinitionNode> lookupResults;
    String meaningHtml;
    WebView meaningWebView;
    ListView menuList;
    ImageView menuButton;
    SoundPool soundPool;
    /**
     * Sample id from the previous SoundLoader playback. It is unloaded before the next sample is
     * loaded, and 0 means nothing is loaded yet.
     */
    int lastSoundId = 0;
    /**
     * When true, the bubble is not re-added after the dialog is dismissed and only animates on
     * show. onStartCommand clears it for quick-search intents, and the menu's exit entries set it.
     */
    boolean iconMode;
    boolean paused = false;
    private Boolean firstShow = Boolean.TRUE;
    int pendingCount = 0;
    boolean dismissOnOpen = true;
    private LinearLayout bubbleLayout;
    private ImageView bubbleIcon;
    /**
     * Layout of the bubble window. currentParams points to this same object after onCreate, so
     * moving one moves the other.
     */
    WindowManager.LayoutParams bubbleParams;
    Animation bubbleAnimation;
    Animation zoomAnimation;
    private LinearLayout closePanel;
    private ImageView closeIcon;
    private WindowManager.LayoutParams panelParams;
    /**
     * Position used for both the bubble and the dialog's initial placement. Dragging the dialog
     * also shifts it, so the bubble reappears where the dialog was last placed.
     */
    private WindowManager.LayoutParams currentParams;
    Handler handler;
    private WindowManager windowManager;
    /**
     * Bubble position captured on ACTION_DOWN. If the bubble is dropped on the close panel, the
     * bubble is put back here so it reappears at its pre-drag position.
     */
    private int savedX;
    private int savedY;
    /**
     * Time of the last bubble ACTION_DOWN. The click handler only opens the dialog if the click
     * follows within 500 ms.
     */
    long lastTouchTime;
    boolean wasDragged = false;
    boolean zoomedIn;
    boolean isDragging;
    int bubbleWidth;
    int screenWidth;
    int screenHeight;
    /**
     * Query the user last committed with Enter or by picking a suggestion. WordListUpdater hides
     * the suggestion list when its word equals this, so a committed word does not pop the list up
     * again.
     */
    String lastQuery = "";
    /**
     * True while the bubble is not attached to the window manager. It keeps hideRunnable from
     * removing a bubble that is already gone.
     */
    boolean bubbleHidden = true;
    int closeWidth;
    FloatingDialog searchDialog;
    WindowManager.LayoutParams dialogParams;
    FrameLayout contentFrame;
    RelativeLayout header;
    private ImageView moveIcon;
    private ImageView resizeIcon;
    boolean isResizing;
    ListView wordList;
    ListPopupWindow menuPopup;
    PopupWindow popupWindow;
    FrameLayout anchorView;
    ImageButton bookmarkButton;
    ImageButton clearButton;
    // DATA
    boolean dialogDismissed;
    /**
     * Timestamps used to debounce word-link events from the meaning page; clicks closer together
     * than one second are ignored.
     */
    Date lastLinkTime;
    Date lastOnlineTime;
    /**
     * Static so a single listener object is shared; registration and removal both go through
     * getClipListener, so they always use the same instance.
     */
    private static ClipboardManager.OnPrimaryClipChangedListener clipListener = null;

    /**
     * Starts the close icon's zoom-in animation the first time, during one drag, that the bubble
     * overlaps the close panel. zoomedIn is reset on each ACTION_DOWN, and fillAfter keeps the
     * enlarged state until stopBubbleAnimation clears it on release.
     */
    private void zoomCloseIcon() {
        if (!zoomedIn && isOverPanel()) {
            zoomedIn = true;
            zoomAnimation = AnimationUtils.loadAnimation(getApplication(), R.anim.anim_zoom_in);
            zoomAnimation.setFillAfter(true);
            closeIcon.startAnimation(zoomAnimation);
        }

    }

    /**
     * Shows a filled star when the current word is in the bookmarks list and an empty star
     * otherwise. With an empty word, the icon is left as it was.
     */
    private void refreshBookmarkIcon() {
        if (currentWord.length() > 0) {
            if (WordListManager.getInstance().bookmarksList.containsWord(currentWord)) {
                    bookmarkButton.setImageResource(R.drawable.ic_action_star_10);
            } else {
                    bookmarkButton.setImageResource(R.drawable.ic_action_star_0_dark);
            }
        }
    }

    /**
     * Re-adds the close panel (hidden) and the bubble unless the dialog is open. If addView
     * throws, for example because the bubble is already attached, only the show animation is
     * replayed. In every case, a new auto-hide is scheduled 6 seconds later, replacing any pending
     * one.
     */
    private void showBubble() {
        if (searchDialog != null && searchDialog.isShowing()) return;
        showClosePanel();
        setClosePanelVisible(false);
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                try {
                    windowManager.addView(bubbleLayout, currentParams);
                    if (iconMode) {
                        bubbleAnimation = AnimationUtils.loadAnimation(getApplication(), R.anim.floating_show);
                        bubbleIcon.startAnimation(bubbleAnimation);
                    }
                    bubbleHidden = false;
                } catch (Exception ex) {

                    if (bubbleIcon != null) {
                        bubbleAnimation = AnimationUtils.loadAnimation(getApplication(), R.anim.floating_show);
                        bubbleIcon.startAnimation(bubbleAnimation);
                    }
                }
            }
        });
        try {
            if (handler != null) {
                handler.removeCallbacks(hideRunnable);
                handler.postDelayed(hideRunnable, 6000);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The close panel is removed first so the later addView does not fail on a view that is
     * already attached. The add is posted to the handler rather than done at once.
     */
    private void showClosePanel() {
        try {
            windowManager.removeView(closePanel);
        } catch (Exception ex) {
        }
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                try {
                    windowManager.addView(closePanel, panelParams);
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Writes a word and its meaning into the history list, removing any existing entry for the
     * word before adding it, then saves the list. The language arguments are not stored, and
     * failures are only printed.
     */
    private void saveFlashcard(String word, String meaning, String sourceLang, String targetLang, boolean isReadOnly, boolean isBookmark) {
        try {
            WordList historyList = WordListManager.getInstance().historyList;
            historyList.removeWord(word);
            historyList.addOrUpdateWord(word, meaning, "", "", "", isReadOnly, isBookmark);
            historyList.save(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * When the search found nothing besides online sources and sources whose C and D are both
     * "en", this puts an online translator node at the front of lookupResults. The language pair
     * depends on the app language and on which language the word best matches.
     */
    private void addFallbackResult() {
        if (lookupResults != null && currentWord != null) {
            boolean hasResult = false;
            for (DefinitionNode node : lookupResults) {
                if (node.source.isOnline()) continue;
                // Sources with C and D both "en" do not count as a hit, so a word found only there
                // still gets the translator fallback.
                if (node.source.C.equals("en") && node.source.D.equals("en")) continue;
                hasResult = true;
            }

            if (!hasResult) {
                String mLang = DictBoxApp.getInstance().getAppLanguage();
                String sLang, tLang;
                // Example: app language "fr" and the word "bonjour". If bestMatch picks "fr", the
                // pair becomes fr→en. If it picks "en", the pair is en→fr. If it returns null, the
                // app language is assumed, so fr→en.
                if (mLang != null && !mLang.equals("en")) {
                    String detected = DictionaryManager.getInstance().bestMatch(currentWord, Arrays.asList("en", mLang));
                    if (detected == null) detected = mLang;
                    if (!detected.equals("en")) {
                        sLang = mLang;
                        tLang = "en";
                    } else {
                        sLang = "en";
                        tLang = mLang;
                    }
                } else {
                    // With an English or unknown app language, a word that does not match English
                    // is matched against all offline source languages plus "en" and translated
                    // into English. An English word is translated into the first offline target
                    // language, or "en" if there is none.
                    String detected = DictionaryManager.getInstance().bestMatch(currentWord, Arrays.asList("en"));
                    if (detected == null || !detected.equals("en")) {
                        List<String> langs = DictionaryManager.getInstance().getSourceLanguages(true);
                        langs.add("en");
                        sLang = DictionaryManager.getInstance().bestMatch(currentWord, langs);
                        tLang = "en";
                        if (sLang == null) sLang = "en";
                    } else {
                        //if english word exists, make it better to lookup from en->fr
                        List<String> langs = DictionaryManager.getInstance().getTargetLanguages(true);
                        if (langs != null && langs.size() > 0) {
                            tLang = langs.get(0);
                        } else {
                            tLang = "en";
                        }
                        sLang = "en";
                    }

                }

                // When both languages came out as "en", no translator node is added.
                if (tLang != null && !sLang.equals("en") || !tLang.equals("en")) {
                    DefinitionNode node = new DefinitionNode();
                    node.title = currentWord;
                    OnlineTranslatorDictionary translator = new OnlineTranslatorDictionary(this, sLang, tLang, true);
                    node.source = translator;
                    // The body is taken at once from translator.e; buildMeaningHtml later sees the
                    // node as online and starts its own lookup for it.
                    node.body = translator.e(currentWord);
                    lookupResults.add(0, node);
                }
            }
        }
    }


    // ---------- SEARCH DIALOG ----------

    private boolean isAutoSearchOff() {
        JSONObject json = DictBoxApp.getSettingsJson();
        return !json.optBoolean(Constants.disabledAutoPronounceKey, true);
    }

    /**
     * Refreshes screenWidth and screenHeight from the default display. It is called before the
     * dialog is sized so clamping and placement use the current orientation.
     */
    private void updateScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    /**
     * Creates the channel for the foreground-service notification and returns its id. The
     * importance is lowered to IMPORTANCE_NONE after construction, so the channel is registered
     * with that importance.
     */
    private String createNotificationChannel2() {
        NotificationChannel channel = new NotificationChannel("db_service_floating", "DB Service Floating", NotificationManager.IMPORTANCE_HIGH);
        channel.setLightColor(Color.BLUE);
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
        return "db_service_floating";
    }

    /**
     * Gap kept between the dialog and the screen edges: the dialog can be at most screen size
     * minus this in each direction.
     */
    float edgeMargin = AppSettings.dpToPx(50f);

    /**
     * Keeps the dialog within screen size minus edgeMargin and at least minWidth × minHeight; the
     * minimum is applied last, so it wins on very small screens. Example at density 3: screen 1080
     * px wide, edgeMargin 150 px, so a saved width of 1000 becomes 930, and a width of 500 becomes
     * 840 (280 dp).
     */
    void clampDialogSize() {
        if (width > screenWidth - edgeMargin) width = screenWidth - edgeMargin;
        if (height > screenHeight - edgeMargin) height = screenHeight - edgeMargin;
        if (width <= minWidth) width = minWidth;
        if (height <= minHeight) height = minHeight;
    }

    /**
     * Builds a new quick-search dialog each time it opens. It detaches the bubble and close panel,
     * sizes and places the window, wires the web views, input, lists and buttons, and then fills
     * the initial content from the clipboard, from the given word, or with an empty focused input.
     */
    private void showSearchDialog(final String word) {
        try {
            windowManager.removeView(bubbleLayout);
            bubbleHidden = true;
            handler.removeCallbacks(hideRunnable);
        } catch (Exception ex) {
        }
        try {
            windowManager.removeView(closePanel);
        } catch (Exception ex) {
        }
        // Only one dialog at a time. The bubble was already removed above, so calling this while
        // the dialog is open just hides the bubble.
        if (searchDialog != null && searchDialog.isShowing()) return;
        updateScreenSize();
        searchDialog = new FloatingDialog(getApplicationContext(), R.style.NewDialog);
        searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        searchDialog.setCanceledOnTouchOutside(true);
        searchDialog.setTouchListener(this);
        searchDialog.setContentView(R.layout.quick_search_window);
        // An overlay window type is needed because the dialog is shown from a service context:
        // TYPE_APPLICATION_OVERLAY from API 26, TYPE_PHONE for 19–25, and TYPE_SYSTEM_ALERT below
        // that.
        if (Build.VERSION.SDK_INT >= 19) {
            if (Build.VERSION.SDK_INT >= 26) {
                searchDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                searchDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
            }
        } else {
            searchDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        searchDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
        try {
            // The saved size is restored when present. If the key is missing, getJSONObject throws
            // and the fields keep their previous values, so a first run leaves width at 0.
            JSONObject setting = DictBoxApp.getSettingsJson().getJSONObject("QUICK_SEARCH_SETTING");
            if (setting != null) {
                width = setting.getInt("width");
                height = setting.getInt("height");
            }
        } catch (Exception ex) {
        }
        // A zero width means no size was ever saved in this process, so the dialog falls back to
        // 280×250 dp.
        if (width == 0) {
            width = AppSettings.dpToPx(280f);
            height = AppSettings.dpToPx(250f);
            if (AppSettings.screenType == 0) {
                width = AppSettings.dpToPx(280f);
                height = AppSettings.dpToPx(250f);
            }
        }
        clampDialogSize();

        searchDialog.getWindow().setLayout((int)width, (int)height);
        dialogParams = searchDialog.getWindow().getAttributes();
        dialogParams.gravity = Gravity.LEFT | Gravity.TOP;
        // The dialog opens at the bubble position, but is shifted left or up so it fits on screen.
        // Example: screen 1080 wide, width 840, bubble x 500: 500+840 is not below 1080, so x
        // becomes 240.
        if (currentParams.x + width < screenWidth) {
            dialogParams.x = currentParams.x;
        } else {
            dialogParams.x = (int) (screenWidth - width);
        }
        if (currentParams.y + height < screenHeight) {
            dialogParams.y = currentParams.y;
        } else {
            dialogParams.y = (int) (screenHeight - height);
        }
        meaningTemplate = AppSettings.readAsset("js/meaning_template.html");
        loadingBar = (SmoothProgressBar) searchDialog.findViewById(R.id.loadingIndicator);
        onlineWebView = (WebView) searchDialog.findViewById(R.id.onlineWebView);
        onlineWebView.setWebChromeClient(new WebChromeClient());
        // The online web view hides the progress bar once any page finishes. It starts hidden and
        // is only shown in place of the meaning view.
        onlineWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideProgress();
            }
        });
        onlineWebView.getSettings().setJavaScriptEnabled(true);
        onlineWebView.setVisibility(View.GONE);
        updateNightMode();
        meaningWebView = (WebView) searchDialog.findViewById(R.id.webViewMeanings);
        meaningWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        meaningWebView.getSettings().setAllowFileAccess(true);
        meaningWebView.setWebViewClient(new MeaningWebViewClient());
        meaningWebView.getSettings().setJavaScriptEnabled(true);
        // Loads the day or night template page. MeaningWebViewClient.onPageFinished then marks it
        // loaded and injects the current results.
        meaningWebView.loadUrl(getMeaningPageUrl());
        meaningWebView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Below Android M the long click is consumed, so the web view starts no text
                // selection. From M on, the default long-press handling runs.
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
            }
        });

        contentFrame = (FrameLayout) searchDialog.findViewById(R.id.contentView);
        header = (RelativeLayout) searchDialog.findViewById(R.id.headerView);
        moveIcon = (ImageView) searchDialog.findViewById(R.id.imgMove);
        resizeIcon = (ImageView) searchDialog.findViewById(R.id.imgResize);
        androidx.core.graphics.drawable.DrawableCompat.setTint(resizeIcon.getDrawable(), androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.daynight_popup_window));
        isResizing = false;
        isDragging = false;
        try {
            // The resize handle grows the window by the finger's movement since the first
            // ACTION_MOVE, measured from the size at ACTION_DOWN. The result is clamped to the
            // same bounds as clampDialogSize. A startRawX of 0 marks "origin not yet taken".
            resizeIcon.setOnTouchListener(new View.OnTouchListener() {
                private float startRawX;
                private float startRawY;
                private float startWidth;
                private float startHeight;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startRawX = 0;
                            startRawY = 0;
                            startWidth = width;
                            startHeight = height;
                            isResizing = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            startRawX = 0;
                            startRawY = 0;
                            isResizing = false;

                            break;
                        case MotionEvent.ACTION_MOVE:
                            isResizing = true;
                            // Touches reported past the screen bounds are consumed without
                            // resizing.
                            if (motionEvent.getRawX() > screenWidth) return true;
                            if (motionEvent.getRawY() > screenHeight) return true;
                            if (startRawX == 0) {
                                startRawX = motionEvent.getRawX();
                                startRawY = motionEvent.getRawY();

                            }
                            if (startWidth == 0) {
                                startWidth = width;
                                startHeight = height;
                            }
                            float deltaX = motionEvent.getRawX() - startRawX;
                            float deltaY = motionEvent.getRawY() - startRawY;
                            // Example: start size 840×750, finger moved +60,−900 px gives
                            // 900×−150, which the clamps below turn into 900×600 (minHeight at
                            // density 3).
                            width = startWidth + deltaX;
                            height = startHeight + deltaY;
                            if (width <= minWidth) {
                                width = minWidth;
                            }
                            if (height <= minHeight) {
                                height = minHeight;
                            }
                            if (width > screenWidth - edgeMargin) {
                                width = screenWidth - edgeMargin;
                            }
                            if (height > screenHeight - edgeMargin) {
                                height = screenHeight - edgeMargin;
                            }
                            if (searchDialog != null)
                               searchDialog.getWindow().setLayout((int)width, (int)height);
                            break;
                    }

                    return true;
                }
            });
        } catch (Exception ex) {
        }
        wordInput = (EditText) searchDialog.findViewById(R.id.editTextWord);
        wordInput.setOnKeyListener(this);
        // Returning false from onCreateActionMode suppresses the text-selection action bar for the
        // search field.
        wordInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

        });
        wordInput.addTextChangedListener(new TextWatcher() {

            Runnable pendingRunnable;

            // Debounces typing: each change cancels the pending runnable and schedules a new one
            // 300 ms later. That runnable only starts a suggestion search if the field still holds
            // the same text. Changes made while the field is unfocused, or that empty it, start no
            // search.
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                if (!wordInput.isFocused()) return;
                if (s.length() == 0) return;
                final String query = wordInput.getText().toString();
                if (pendingRunnable != null)
                    wordInput.removeCallbacks(pendingRunnable);
                // Typing something other than the committed query clears lastQuery, so the
                // suggestion list is allowed to show again.
                if (!lastQuery.equals(query)) {  // changed the query
                    lastQuery = "";
                }
                pendingRunnable = new Runnable() {

                    @Override
                    public void run() {
                        if (query.equals(wordInput.getText().toString()) && query.length() > 0) {
                            searchOnline(query, false);
                        }
                    }
                };
                wordInput.postDelayed(pendingRunnable, 300);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        wordList = (ListView) searchDialog.findViewById(R.id.listViewWords);
        wordList.setOnItemClickListener(this);
        menuList = (ListView) searchDialog.findViewById(R.id.listViewMenu);
        menuList.setOnItemClickListener(this);
        clearButton = (ImageButton)searchDialog.findViewById(R.id.buttonClear);
        // The clear button empties the field, focuses it and brings up the keyboard without
        // re-reading the clipboard.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               focusSearchInput(false);
            }
        });

        bookmarkButton = (ImageButton)searchDialog.findViewById(R.id.buttonBookmarkAddRemove);
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBookmark();
            }
        });
        // Stays disabled until showMeanings runs for the first lookup.
        bookmarkButton.setEnabled(false);
        menuButton = (ImageView) searchDialog.findViewById(R.id.imgMenu);
        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMenu(true);
            }
        });
        searchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogDismissed = true;
                saveSettings(true);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            if (!iconMode) {
                                showClosePanel();
                                setClosePanelVisible(false);
                                windowManager.addView(bubbleLayout, currentParams);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }, 50);
            }
        });
        refreshBookmarkIcon();
        dialogDismissed = false;
        // The clipboard takes priority over the word passed in; searchClipboard looks up only text
        // it reports as new.
        boolean pasted = searchClipboard();
        if (pasted) {
            hideKeyboard();
        }  else if (word != null && word.length() > 0) {
            currentWord = word;
            wordInput.setText(word);
            wordInput.setSelection(currentWord.length());
            lookupWord(true, false, false, isAutoSearchOff());
            hideKeyboard();
        } else {
            // From API 29 only the app with input focus can read the clipboard, so the clipboard
            // is checked again inside focusSearchInput after the field is focused.
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                focusSearchInput(true);
            } else {
                focusSearchInput(false);
            }
        }

        searchDialog.show();

    }

    /**
     * Adds the shared clipboard listener. Any failure is swallowed, leaving the service without
     * clipboard monitoring.
     */
    private void registerClipboardListener () {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.addPrimaryClipChangedListener(getClipListener());
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Auto-hide for the bubble, scheduled 6 seconds after showBubble. It does nothing if the
     * bubble is already detached.
     */
    Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            if (!bubbleHidden) hideBubble();
        }

    };

    /**
     * Tests whether the bubble's square (bubbleWidth on each side) overlaps a closeWidth square
     * centred horizontally at the panel's y. Example: screen 1080, closeWidth 100, so the target
     * spans x 490–590. A bubble at x 450 with width 120 spans 450–570 and overlaps it if the y
     * ranges meet too.
     */
    private boolean isOverPanel() {
        if (currentParams == null || panelParams == null) return false;

        Rect bubbleRect = new Rect(currentParams.x, currentParams.y, currentParams.x + bubbleWidth, currentParams.y + bubbleWidth);
        Rect panelRect = new Rect(screenWidth / 2 - closeWidth / 2, panelParams.y, screenWidth / 2 - closeWidth / 2 + closeWidth, panelParams.y + closeWidth);
        return bubbleRect.intersect(panelRect);
    }

    /**
     * Adds the current word to bookmarks or removes it, saves the list at once, and updates the
     * star icon.
     */
    private void toggleBookmark() {
        if (WordListManager.getInstance().bookmarksList.containsWord(currentWord)) {
            WordListManager.getInstance().bookmarksList.removeWord(currentWord);
            WordListManager.getInstance().bookmarksList.save(true);
            refreshBookmarkIcon();
        } else {
            WordListManager.getInstance().bookmarksList.logWord(currentWord);
            WordListManager.getInstance().bookmarksList.save(true);
            refreshBookmarkIcon();
        }
    }

    /**
     * Needs wordInput to exist, so it can only be used after showSearchDialog has built the
     * dialog.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(wordInput.getWindowToken(), 0);
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public void scrollWebViewToTop(WebView webView, String _dictID) {
        webView.scrollTo(0, 0);
    }

    /**
     * Injects the meaning HTML into the template page by calling its setMeaningContent function,
     * then switchToTapMode. A null list means nothing to show: the progress bar is hidden and the
     * move icon is shown again. If meaning is null, it is built from the list.
     */
    public void showMeanings(List<DefinitionNode> list, String meaning, final WebView webView, String word, boolean scrollToTop, int attempts) {

        if (list == null) {
            hideProgress();
            if (moveIcon != null)
                moveIcon.setVisibility(View.VISIBLE);
            return;
        }
        if (moveIcon != null)
            moveIcon.setVisibility(View.GONE);
        if (meaning == null) {
            meaning = buildMeaningHtml(list, word);
        }
        // An empty meaning is injected only for a word not marked in the cache. lookupWord marks
        // the current word before calling here, so an empty result for it leaves the page content
        // as it was.
        if (meaning != null && (meaning.length() != 0 || !getMeaningCache().containsKey(word))) {
            if (meaningWebView != null && onlineWebView != null) {
                meaningWebView.setVisibility(View.VISIBLE);
                onlineWebView.setVisibility(View.GONE);
            }
            JSONArray update_packages = new JSONArray();
            // The HTML is escaped for a JavaScript string literal, because it is placed inside
            // single quotes in a javascript: URL.
            String encodedHtml = StringEscapeUtils.escapeEcmaScript(meaning);
            String call = String.format("javascript:setMeaningContent('%s','%s');", encodedHtml, update_packages.toString());
            webView.loadUrl(call);
            call = String.format("javascript:switchToTapMode(null);");
            webView.loadUrl(call);
            hideProgress();
        }


        if (bookmarkButton != null)
            bookmarkButton.setEnabled(true);
    }

    private void hideProgress() {
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sound files live under <files dir>/sounds/<language>/<word>. Calling this with "" gives the
     * sounds root used for the path checks.
     */
    public String getSoundPath(String language) {
        String p = DictBoxApp.getInstance().getFilesDirPath() + "/sounds/";
        p = p + language;
        return p;
    }

    // online
    public class SoundLoader extends AsyncTask<String, Void, File> {
        int soundId;
        volatile String word;
        boolean autoPlay;
        String language;
        boolean useFallback;

        @Override
        protected File doInBackground(String... params) {
            word = params[0];
            language = params[1];
            autoPlay = Boolean.parseBoolean(params[2]);
            useFallback = Boolean.parseBoolean(params[3]);
            String path = getSoundPath(language);
            File soundsRoot = new File(getSoundPath(""));
            File languageDir = new File(path);
            final File soundFile = new File(path + "/" + word);
            // The word comes from user input and page links, so both the language folder and the
            // file are checked to resolve inside the sounds root. Otherwise nothing is loaded or
            // written, and onPostExecute falls back to speech.
            if (!isInsideFolder(soundsRoot, languageDir) || !isInsideFolder(languageDir, soundFile)) {
                return null;
            }
            languageDir.mkdirs();
            if (!soundFile.exists()) {
                List<String> soundUrls = new ArrayList<String>();
                String generalURL = null;
                // URL templates come from the per-language list in the app config first. The
                // default settings object provides a general template, used only when that list is
                // empty or missing. Any missing key just leaves the lists as far as they got.
                try {
                    JSONObject def = DictBoxApp.getSettingsObject();
                    JSONObject general = def.getJSONObject("general-sound-url-and-langs");
                    generalURL = general.getString("url");

                    JSONObject setting = DictBoxApp.getSettingsJson();
                    JSONObject json = setting.getJSONObject(Constants.appConfigKey);
                    JSONObject soundUrlsAndLangs = json.getJSONObject("sound_urls_and_langs");

                    // update urls from settings
                    JSONArray jUrls = soundUrlsAndLangs.getJSONArray(language);
                    for (int i = 0; i < jUrls.length(); i++) {
                        soundUrls.add(jUrls.getString(i));
                    }

                } catch (Exception e) {
                }

                if (soundUrls.size() == 0 && generalURL != null) {
                    soundUrls.add(generalURL.replace("__LANG__", language));
                }
                for (int i = 0; i < soundUrls.size(); i++) {
                    try {
                        String url = soundUrls.get(i);
                        url = url.replace("__WORD__", android.net.Uri.encode(word));
                        downloadFile(new URL(url), soundFile, 5000,
                                5000);
                        // Each URL is tried in order with 5 s timeouts, stopping at the first
                        // download that does not throw. The file is preloaded, and deleted if the
                        // sound pool cannot decode it, so a bad download is not kept in the cache.
                        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                            @Override
                            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                if (status != 0) soundFile.delete();
                            }
                        });
                        soundPool.load(soundFile.getAbsolutePath(), 1);
                        break;
                    } catch (Exception ex) {
                        if (i < soundUrls.size() - 1) continue;
                        else break;
                    }

                }
            }
            // Last try: the general template from the app config, with shorter 3 s timeouts. A
            // failure leaves the file missing, and only the stack trace is printed.
            if (!soundFile.exists()) {
                // general sound url and lang: attempt if possible
                try {
                    JSONObject json = DictBoxApp.getSettingsJson();
                    json = json.getJSONObject(Constants.appConfigKey);
                    json = json.getJSONObject("general-sound-url-and-langs");
                    String genURL = (String) json.get("url");
                    genURL = genURL.replace("__LANG__", language);
                    genURL = genURL.replace("__WORD__", android.net.Uri.encode(word));
                    downloadFile(new URL(genURL), soundFile, 3000, 3000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
            return soundFile;
        }

        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);
            if (language == null) return;
            if (result == null || !result.exists()) {
                if (autoPlay) {
                    speak(word, language, true);
                }
            } else {
                if (autoPlay) {
                    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                            soundPool.play(soundId, 1, 1, 1, 0, AppSettings.getFontScale());
                        }
                    });
                    if (lastSoundId != 0)
                        soundPool.unload(lastSoundId);
                    soundId = soundPool.load(result.getAbsolutePath(), 1);
                    lastSoundId = soundId;
                }
            }
        }

    }

    /**
     * Compares canonical paths so "..", "." and symlinks are resolved first. Example: base
     * /files/sounds and file /files/sounds/en/../../x resolve to /files/x, so the result is false.
     * A sibling such as /files/soundsX is also rejected, because a separator is required after the
     * base.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * With no language given, it is taken from the word through DictionaryManager. If none can be
     * found, no sound task starts at all. autoPlay is only kept when a language is known.
     */
    void playSound(String word, String language, boolean autoPlay, boolean appendLiveSound) {

        if (language == null) {
            language = DictionaryManager.getInstance().getLanguageOf(word);
        }
        autoPlay = autoPlay && (language != null);
        if (language != null)
            AppSettings.executeOnThreadPool(new SoundLoader(), new String[]{word, language, autoPlay + "", (appendLiveSound ? "true" : "false" )});
    }

    /**
     * Speaks a word with the TTS engine in the given language. "en-US" becomes Locale("en","US"),
     * while codes of two letters or without a hyphen are used as a plain language. Returns false
     * with no engine, when the voice data is marked notInstalled, when setLanguage reports the
     * language missing or unsupported, or when speak throws.
     */
    boolean speak(String word, String language, boolean bShowError) {
        if (tts == null) return false;
        Locale locale = new Locale(language);
        if (language.length() > 2) {
            String[] parts = language.split("-");
            if (parts.length >= 2) {
                locale = new Locale(parts[0], parts[1]);
            }
        }
        // setLanguage returns a negative code for missing or unsupported languages; values of 0
        // and above mean some level of support, which decides the branch below.
        int result = tts.setLanguage(locale);

        try {
            boolean notInstalled = false;
            if (Build.VERSION.SDK_INT >= 21) {

                Voice v = tts.getVoice();
                if (v != null) {
                    Set<String> features = v.getFeatures();
                    if (features != null && features.contains("notInstalled")) {
                        notInstalled = true;
                    }
                }

            } else {
                Set<String> features = tts.getFeatures(locale);
                if (features != null && features.contains("notInstalled")) {
                    notInstalled = true;
                }

            }
            if (notInstalled) {
                Toast.makeText(getApplicationContext(), "This language data is missing. Go to More Settings/Install TTS to install it", Toast.LENGTH_LONG).show();
                return false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // QUEUE_FLUSH drops anything still being spoken, so the latest word replaces earlier
        // speech.
        if (result >= 0) {
            try {
                int code = 0;
                if (Build.VERSION.SDK_INT >= 21) {
                    tts.setSpeechRate(AppSettings.getFontScale());
                    code = tts.speak(word, TextToSpeech.QUEUE_FLUSH, null, null);
                } else {
                    tts.setSpeechRate(AppSettings.getFontScale());
                    code = tts.speak(word, TextToSpeech.QUEUE_FLUSH, null);
                }

                Log.v("", "code: " + code);
                return true;
            } catch (Exception e) {
                Log.v("", "err");
            }

        } else {
            if (bShowError) {
                if (DictBoxApp.isPackageInstalled("com.google.android.tts", getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), "Voice is not available", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Voice is not available. Please go to More Settings/Install TTS to play offline sound", Toast.LENGTH_LONG).show();
                }
            }
        }
        return false;
    }

    /**
     * Reads the night bit of the current configuration. An undefined night mode leaves the
     * previous value. The result picks the night or day template in getMeaningPageUrl.
     */
    public void updateNightMode() {
        try {
            int nightMode = getApplicationContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (nightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    this.nightMode = false;
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    this.nightMode = true;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up currentWord. It optionally copies it into the input and logs it to history, runs
     * the dictionary search, adds the fallback translator node, and builds the HTML. It shows the
     * HTML at once if the template page is ready, or reloads the page so onPageFinished injects
     * it. It then updates the bookmark star, hides suggestions and starts pronunciation.
     */
    public void lookupWord(boolean changeHistory, boolean updateWordInput,
                                    boolean scrollToTop, boolean autoPlay) {
        if (moveIcon != null)
            moveIcon.setVisibility(View.GONE);
        // Requires the dialog to be built, because wordInput, meaningWebView and wordList are used
        // unguarded below.
        if (currentWord.length() <= 0)
            return;
        if (updateWordInput) {
            wordInput.setText(currentWord);
        }
        if (changeHistory) {
            WordListManager.getInstance().addToHistory(currentWord);
        }
        if (meaningWebView != null && onlineWebView != null) {
            meaningWebView.setVisibility(View.VISIBLE);
            onlineWebView.setVisibility(View.GONE);
        }
        showProgress();
        meaningWebView.scrollTo(0, 0);
        // The cache is cleared on every lookup, so it only ever marks the word being shown now.
        Map cached = getMeaningCache();
        cached.clear();

        lookupResults = DictionaryManager.getInstance().search(currentWord);
        try { addFallbackResult(); }
        catch (Exception ex) {ex.printStackTrace();}
        // force cache here
        meaningHtml = buildMeaningHtml(lookupResults, currentWord);
        cached.put(currentWord, "1");

        if (meaningLoaded) {
            showMeanings(lookupResults, meaningHtml, meaningWebView, currentWord, scrollToTop, 2);
        } else {
            meaningWebView.loadUrl(getMeaningPageUrl());
        }
        refreshBookmarkIcon();
        wordList.setVisibility(View.GONE);
        playSound(currentWord, null, autoPlay, false);
    }

    /**
     * Drops queued tasks from TaskQueue and runs a suggestion search for the query on a new
     * thread. Its results come back to the main thread through WordListUpdater. Nothing is started
     * once the dialog has been dismissed.
     */
    public void searchOnline(String query, boolean online) {
        if (dialogDismissed) return;
        TaskQueue.getInstance().clearPending();
        Thread thread = new Thread(new WordLoader(this, query));
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    private String normalizeWord(String word) {
        word = word.replace('\u00A0',' ').trim(); // Replace 'non-breaking spaces' with regular ones, then trim
        return word;
    }

    /**
     * Strips runs of Unicode punctuation from both ends but keeps inner ones. Example: "(don't!)"
     * becomes "don't". Null and "" are returned as they are.
     */
    private String stripPunctuation(String word) {
        if( word == null || word.equals("")) return word;
        word = word.replaceAll("^\\p{P}+|\\p{P}+$", "");
        word = word.trim();
        return word;
    }

    /**
     * Reads the first clipboard item, trims and normalizes it, and looks it up when it is under
     * 500 characters and AppSettings reports it as new text, then records it as the last
     * clipboard. Returns true only in that case. An empty clipboard, non-text items and any
     * exception give false.
     */
    boolean searchClipboard() {
        String paste_data = null;
        if (Build.VERSION.SDK_INT >= 11) {
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard.getPrimaryClip() != null) {
                    ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                    paste_data = item.getText().toString().trim();
                    paste_data = stripPunctuation(paste_data);
                    if( paste_data != null) {
                        Log.d("text", "paste_data:" + paste_data);
                        String w = normalizeWord( paste_data );
                        if( w.length() < 500 ) {
                            boolean isNew = AppSettings.isNewClipboardText( w );
                            if( isNew ) {
                                currentWord = w;
                                wordInput.setText(currentWord);
                                wordInput.setSelection(currentWord.length());
                                lookupWord(true, false, false, isAutoSearchOff());

                                AppSettings.saveLastClipboard( w );
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception ex) {

            }
        }
        return false;
    }

    private void showProgress() {
        if (loadingBar != null) {
            loadingBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enter in the search field commits the typed text: it becomes both currentWord and lastQuery,
     * so a late suggestion result for it stays hidden.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (v == wordInput) {
            if ((event.getAction() == KeyEvent.ACTION_DOWN)
                    && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                currentWord = normalizeWord( wordInput.getText().toString().trim() );
                lastQuery = currentWord;
                lookupWord(true, false, false, isAutoSearchOff());
                hideKeyboard();
                wordList.setVisibility(View.GONE);
                return true;
            }
        }
        return false;
    }

    /**
     * Handles both lists. Menu positions follow showMenu's order: 0 opens the main activity with
     * the current word, and 1 switches to icon mode and closes. A suggestion tap looks up that
     * word and fills it into the input.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                     long id) {
        if (adapterView == menuList) {
            menuList.setVisibility(View.GONE);
            if (position == 0) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (currentWord != null && currentWord.length() > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("word", currentWord);
                    intent.putExtras(bundle);
                }
                startActivity(intent);
                if (this.dismissOnOpen) {
                    saveSettings(true);
                    searchDialog.dismiss();
                }
            }
            if (position == 1) {
                if (this.dismissOnOpen) {
                    iconMode = true;
                    saveSettings(true);
                    searchDialog.dismiss();
                } else {
                    iconMode = true;
                    popupWindow.dismiss();
                }
            }
        }
        if (adapterView == wordList) {
            WordItem item = (WordItem) adapterView.getItemAtPosition(position);
            // Setting lastQuery here keeps a pending WordListUpdater for the same word from
            // showing the list again.
            lastQuery = currentWord = item.getWord();
            lookupWord(true, true, false, isAutoSearchOff());
            hideKeyboard();
            wordList.setVisibility(View.GONE);
        }
    }

    // Getters
    public String getMeaningPageUrl() {
        if (isNightMode()) {
            return "file:///android_asset/js/meaning_flashcard_night.html";
        }
        return "file:///android_asset/js/meaning_flashcard.html";
    }


    /**
     * Builds one template block per result in lookupResults, under that list's lock. Images are
     * removed unless their class starts with "db". Online sources get display:none and a lookup
     * whose callback later shows or hides their block on the page through JavaScript.
     */
    public String buildMeaningHtml(final List<DefinitionNode> results, String keyword) {
        String meaningHtml = "";
        synchronized (lookupResults) {
            for (final DefinitionNode node : lookupResults) {
                String bodyHtml = null;
                Document doc = Jsoup.parse(node.getHtmlContent());

                ArrayList images = doc.select("img");
                try {
                    for (Iterator imgIter = images.iterator(); imgIter.hasNext(); ) {
                        Element img = (Element) imgIter.next();
                        // indexOf("db") == 0 keeps images whose class attribute starts with "db",
                        // such as "db-icon"; all others, including images with no class, are
                        // dropped.
                        if (img.attr("class") == null || img.attr("class").indexOf("db") != 0)
                            img.remove();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                bodyHtml = doc.html();
                String html = meaningTemplate.replace("__DICT_ID__", node.source.l());
                html = html.replace("__DICT_NAME__", node.source.k());
                html = html.replace("__DICT_WORD__", node.title);
                html = html.replace("__DICT_MEANING__", bodyHtml);
                if (node.source.isOnline()) {
                    html = html.replace("__DISPLAY__", "display:none;");
                } else {
                    html = html.replace("__DISPLAY__", "display:block;");
                }
                meaningHtml += html;

                if (node.source.isOnline()) {
                    DictionaryPlugin dict = ((DictionaryPlugin) node.source);
                    dict.lookup(keyword, new DictionaryPlugin.ResultListener() {

                        @Override
                        public void onSearchStarted(DictionaryPlugin dictProvider, String word) {

                        }

                        @Override
                        public void onResult(DictionaryPlugin dictProvider, String word, Object result, boolean hasPendingQueries) {
                            // Translator results go through updateOnlineMeaning. For the two
                            // shared online dictionaries, the block is filled when
                            // hasPendingQueries is true and a result exists, and hidden otherwise.
                            if (dictProvider != null && dictProvider instanceof OnlineTranslatorDictionary)
                                updateOnlineMeaning(dictProvider, word, hasPendingQueries, result, dictProvider.l());
                            else if (dictProvider != null && (dictProvider == DictionaryManager.getInstance().onlineDict
                                    || dictProvider == DictionaryManager.getInstance().translateDict))
                                meaningWebView.loadUrl(hasPendingQueries && result != null
                                        ? String.format("javascript:showOnlineDict('%s','%s','%s','meaning-%s');", dictProvider.l() + "-def",
                                        StringEscapeUtils.escapeEcmaScript((String) result), dictProvider.l(), dictProvider.l())
                                        : String.format("javascript:hideDictMeaning('%s');", dictProvider.l()));
                        }

                    });
                }
            }
        }
        return meaningHtml;
    }

    /**
     * Fills the translator's block with the query in gray and the translation tagged with the
     * target language. The text is HTML-escaped, then escaped again for the JavaScript string.
     * Each shown translation is also saved to history. With hasPendingQueries false the block is
     * hidden, and a null result changes nothing.
     */
    private void updateOnlineMeaning(DictionaryPlugin dictDataSource, String word, boolean hasPendingQueries, Object result, String dictId) {
        OnlineTranslatorDictionary odict = (OnlineTranslatorDictionary)dictDataSource;
        if (result != null) {
            String meaning = (String) result;

            String html = String.format("<span style='color:gray'>%s</span><br/><span lang='%s'>%s<input class='b-sspk'/></span>", StringEscapeUtils.escapeHtml4(word), odict.targetLang, StringEscapeUtils.escapeHtml4(meaning));
            if (hasPendingQueries) {
                html = StringEscapeUtils.escapeEcmaScript(html);
                String call = String.format("javascript:showOnlineDict('%s','%s','%s','meaning-%s');", dictId+ "-def", html, dictId, dictId);
                meaningWebView.loadUrl(call);
                saveFlashcard(odict.queryText, meaning, odict.sourceLang, odict.targetLang, true, false);
            } else {
                String call = String.format("javascript:hideDictMeaning('%s');", dictId);
                meaningWebView.loadUrl(call);
            }
        }
    }

    /**
     * Created lazily, so callers never get null.
     */
    private Map getMeaningCache() {
        if (meaningCache == null) {
            meaningCache = new HashMap();
        }
        return meaningCache;
    }


    public class MeaningWebViewClient extends WebViewClient {
        public MeaningWebViewClient() {
            super();
        }

        /**
         * Only a finished load of the current day or night template counts as loaded. Any other
         * URL in this view clears the flag, so the next lookupWord reloads the template.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (view == meaningWebView) {
                if (url.equals(getMeaningPageUrl())) {
                    meaningLoaded = true;
                    showMeanings(lookupResults, meaningHtml,view, currentWord, false, 1);
                } else {
                    meaningLoaded = false;
                }
            }
        }

        /**
         * Ignores link events within one second of the previous one. Half a second later, it also
         * skips if lastOnlineTime is under a second old. It decodes the data as a JSON array,
         * takes its second entry with surrounding punctuation stripped, and looks it up without
         * speaking.
         */
        public void handleWordLink(final WebView view, final String url) {
            Date currentTime = new Date();
            long diff = 0;
            if (lastLinkTime != null) {
                diff = currentTime.getTime() - lastLinkTime.getTime();
            }
            boolean duplicated = false;
            if (lastLinkTime != null && Math.abs(diff) < 1000) duplicated = true;
            lastLinkTime = new Date();
            if (duplicated) return;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (lastOnlineTime != null) {
                        long onlineDiff = new Date().getTime() - lastOnlineTime.getTime();

                        Log.v("", "diff: " + onlineDiff);
                        if (Math.abs(onlineDiff) < 1000) return;
                    }

                    List<String> texts = new ArrayList<String>();
                    try {
                        JSONArray links = new JSONArray(android.net.Uri.decode(url));
                        for (int i = 0; i < links.length(); i++) {
                            String link = links.optString(i);
                            if (link != null) {
                                texts.add(link);
                            }
                        }
                    } catch (Exception ex) {
                        Log.v("", "exc: " + ex.toString());
                    }

                    final String word = StringUtils.strip(texts.get(1), ".,?'\";:!|/");
                    currentWord = word;
                    if (wordInput != null) {
                        wordInput.setText(word);
                    }
                    lookupWord(true, false, false, false);
                }
            }, 500);
        }

        /**
         * Data is a URI-encoded JSON object whose "sentences" text is played in its "lang"
         * language with autoPlay set.
         */
        public void handleTranslatorSpeaker(WebView view, String encodedData) {
            String _sentences = null;
            String lang = null;
            try {
                JSONObject obj = new JSONObject(android.net.Uri.decode(encodedData));
                lang = obj.optString("lang");
                _sentences = obj.optString("sentences");
            } catch (Exception ex) {
                Log.v("", "exc: " + ex.toString());
            }
            if (lang != null && _sentences != null) {
                playSound(_sentences, lang, true, false);
            }
        }

        /**
         * Speaks the current word in the language named by the encoded JSON's "lang" field.
         */
        public void handleExSpeaker(WebView view, String encodedData) {
            String lang = null;
            try {
                JSONObject obj = new JSONObject(android.net.Uri.decode(encodedData));
                lang = obj.optString("lang");
            } catch (Exception ex) {
                Log.v("", "exc: " + ex.toString());
            }
            if (lang == null) return;
            playSound(currentWord, lang, true, false);
        }

        /**
         * Pronounces the current word in the language from the dictionary's C field. When that is
         * null, playSound infers the language from the word.
         */
        public void handleDictSpeaker(WebView view, String dictId) {

            String word = currentWord;
            StarDict dict = DictionaryManager.getInstance().findDict(dictId);
            if (dict != null) {
                String lang = dict.C;
                playSound(word, lang, true, lang == null);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            if (url.indexOf("bword://") >= 0) {
                final String word = android.net.Uri.decode(url.replace("bword://", ""));
                String[] remove_signals = {".", ",","?", "'", "\"", ";", ":", "!", "|", "/"};
                String w = word;
                for (int i = 0; i < remove_signals.length; i++) {
                    w = w.replace(remove_signals[i], "");
                }
                currentWord = w;
                if (wordInput != null) {
                    wordInput.setText(w);
                }
                lookupWord(false, false, false, false);
            } else if (url.contains("dbevent://")) {
                String[] parts = url.replace("dbevent://", "").split("&");
                String event = parts[0];
                String data = null;
                if (parts.length > 1) {
                    data = parts[1];
                }
                if (event.equals("onDictSpeakerClicked")) {
                    handleDictSpeaker(meaningWebView, data);
                }
                if (event.equals("webview_onWLinkClicked")) {
                    handleWordLink(meaningWebView, data);
                }

                if (event.equals("onMeaningLoaded")) {
                    scrollWebViewToTop(meaningWebView, data);
                }
                if (event.equals("webview_onExSpeakerClicked")) {
                    handleExSpeaker(meaningWebView, data);
                }
                if (event.equals("webview_onTranslatorSpeakerClicked")) {
                    handleTranslatorSpeaker(meaningWebView, data);
                }

            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
            return true;
        }

    }

    private void setClosePanelVisible(boolean v) {
        if (closePanel != null) {
            if (v)
                closePanel.setVisibility(View.VISIBLE);
            else
                closePanel.setVisibility(View.GONE);
        }
    }



    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Offers two entries, open the main app and exit, in that order, which onItemClick and the
     * popup listener rely on. With noPopup, they are shown in the dialog's inline menu list.
     * Otherwise they are shown in a ListPopupWindow whose exit paths call requestStop.
     */
    public void showMenu(boolean noPopup) {
        List<ActionItem> actionItems = new ArrayList<ActionItem>();
        actionItems.add(new ActionItem(1, -1, getString(R.string.text_opendictbox), ""));
        actionItems.add(new ActionItem(2, -1, getString(R.string.text_exit), ""));
        PopupMenuAdapter adapter = new PopupMenuAdapter(getApplicationContext(),
                R.layout.listview_item_word_popup, actionItems.toArray(new ActionItem[0]));
        if (noPopup) {
            menuList.setVisibility(View.VISIBLE);
            menuList.setAdapter(adapter);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                menuPopup = new ListPopupWindow(this);
                menuPopup.setAdapter(adapter);
                // The adapter is set, but the popup is not anchored or shown once the dialog has
                // been dismissed.
                if (this.dialogDismissed) return;
                menuPopup.setAnchorView(anchorView);
                menuPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                                            int position, long arg3) {
                        if (position == 0) {
                            Intent intent = new Intent();
                            intent.setClass(ServiceFloating.this,
                                    MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (currentWord != null && currentWord.length() > 0) {
                                Bundle bundle = new Bundle();
                                bundle.putString("word", currentWord);
                                intent.putExtras(bundle);
                            }
                            startActivity(intent);
                            iconMode = true;
                            menuPopup.dismiss();
                            popupWindow.dismiss();
                            requestStop();
                        }
                        if (position == 1) {
                            iconMode = true;
                            menuPopup.dismiss();
                            popupWindow.dismiss();
                            requestStop();

                        }
                    }
                });
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    menuPopup.show();
            } else {
                menuList.setVisibility(View.VISIBLE);
                menuList.setAdapter(adapter);
            }
        }
    }

    // bubble section
    private void handleBubbleRelease() {
        // The close panel is only made visible during a drag, so a plain tap changes nothing here.
        // Dropped on the panel, the bubble is hidden and its position is reset to where the drag
        // started. Dropped elsewhere, the panel is hidden and the new position is saved.
        if (closePanel.getVisibility() == View.VISIBLE) {
            if (isOverPanel()) {
                hideBubble();
                if (currentParams != null) {
                    currentParams.x = savedX;
                    currentParams.y = savedY;
                }
            } else {
                setClosePanelVisible(false);
                saveSettings(true);
            }
        }
    }

    /**
     * Lifecycle
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // From Android O the service runs in the foreground with notification 1000 on a silent
        // channel. Failures are only printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = createNotificationChannel2();
            try {
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
                notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
                notificationBuilder.setContentTitle("Dict Box");
                notificationBuilder.setContentText("Start Live Translation Service");
                notificationBuilder.setCategory("service");
                notificationBuilder.setPriority(-2);
                Notification notification = notificationBuilder.build();
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(1000, notificationBuilder.build());
                startForeground(1000, notification);
            } catch (Exception ex) { ex.printStackTrace(); }
        }
        currentWord = "";
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        updateScreenSize();
        bubbleIcon = new ImageView(this);
        bubbleLayout = new LinearLayout(this);
        bubbleLayout.addView(bubbleIcon);
        // The service starts in icon mode; only a quick-search start intent turns it off.
        setIconMode(true);
        bubbleIcon.setImageResource(R.drawable.ic_action_floating);
        closeIcon = new ImageView(this);
        closeIcon.setImageResource(R.drawable.ic_icon_close_window);
        closePanel = new LinearLayout(this);
        closePanel.setBackgroundColor(getResources().getColor(R.color.black_overlay));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        int margin = (int) AppSettings.dpToPx(10f);
        layoutParams.setMargins(margin, margin, margin, margin);
        closePanel.addView(closeIcon, layoutParams);
        // The bubble window is not focusable, so it does not take keyboard focus from the app
        // below. It uses TYPE_APPLICATION_OVERLAY from O, because TYPE_PHONE cannot be used there.
        bubbleParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bubbleParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
        bubbleParams.gravity = Gravity.LEFT | Gravity.TOP;
        try {
            if (bubbleIcon.getDrawable().getIntrinsicWidth() > 0) {
                bubbleWidth = bubbleIcon.getDrawable().getIntrinsicWidth();
                // By default the bubble sits at the right edge, 500 px above the bottom. A saved
                // location_x and location_y replace this default.
                bubbleParams.x = screenWidth - bubbleIcon.getDrawable().getIntrinsicWidth();
            }
        } catch (Exception ex) {
            bubbleParams.x = 0;
            bubbleWidth = 100;
        }
        bubbleParams.y = screenHeight - 500;
        try {
            JSONObject setting = DictBoxApp.getSettingsJson().getJSONObject("QUICK_SEARCH_SETTING");
            if (setting != null) {
                bubbleParams.x = setting.getInt("location_x");
                bubbleParams.y = setting.getInt("location_y");
            }
        } catch (Exception ex) {
        }
        // currentParams now shares the object with bubbleParams and with the touch listener's
        // params, so all three always hold the same position.
        currentParams = bubbleParams;
        panelParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            panelParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
        panelParams.gravity = Gravity.LEFT | Gravity.TOP;
        try {
            if (closeIcon.getDrawable().getIntrinsicWidth() > 0) {
                closeWidth = closeIcon.getDrawable().getIntrinsicWidth();
                panelParams.x = 0;
                // The close panel spans the width near the bottom: its y leaves 50 px plus one
                // icon width below it. If reading the drawable throws, 100 px and screenHeight −
                // 200 are used.
                panelParams.y = screenHeight - 50 - closeIcon.getDrawable().getIntrinsicWidth();
            }
        } catch (Exception ex) {
            panelParams.x = 0;
            closeWidth = 100;
            panelParams.y = screenHeight - 200;

        }
        try {
            bubbleLayout.setOnTouchListener(new View.OnTouchListener() {
                private WindowManager.LayoutParams params = bubbleParams;
                private int startParamX, startParamY;
                private float startRawX, startRawY;

                // Moves the bubble by the finger's offset from ACTION_DOWN, showing the close
                // panel and zooming its icon on overlap. Returning false lets the click listener
                // still receive the tap.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastTouchTime = System.currentTimeMillis();
                            startParamX = params.x;
                            startParamY = params.y;
                            startRawX = event.getRawX();
                            startRawY = event.getRawY();
                            wasDragged = false;
                            zoomedIn = false;
                            if (currentParams != null) {
                                savedX = currentParams.x;
                                savedY = currentParams.y;
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            params.x = startParamX + (int) (event.getRawX() - startRawX);
                            params.y = startParamY + (int) (event.getRawY() - startRawY);
                            currentParams = params;
                            try {
                                windowManager.updateViewLayout(bubbleLayout, params);
                                setClosePanelVisible(true);
                                zoomCloseIcon();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            break;
                        case MotionEvent.ACTION_UP:
                            float rawX = event.getRawX();
                            float rawY = event.getRawY();
                            // The movement is converted to dp so the drag threshold is the same on
                            // every density. Example: 30 px at density 3 is 10 dp, which counts as
                            // a drag, but only when no show animation is running.
                            float dpDelta = AppSettings.pxToDp((float)Math.sqrt((startRawX - rawX) * (startRawX - rawX) + (startRawY - rawY) * (startRawY - rawY)));
                            if (dpDelta >= 10f) {
                                if (bubbleAnimation == null ||
                                        bubbleAnimation.hasEnded()) {
                                    wasDragged = true;
                                }
                            }

                            handleBubbleRelease();
                            stopBubbleAnimation();
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }
        bubbleLayout
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        long currentTime = System.currentTimeMillis();
                        // A click opens the dialog only if the touch was not a drag and came
                        // within 500 ms of ACTION_DOWN.
                        if (!wasDragged
                                && Math.abs(currentTime - lastTouchTime) < 500) {
                            showSearchDialog(null);
                        }
                    }
                });
        handler = new Handler();
        registerClipboardListener();
        initTts();
    }

    /**
     * Returns the shared listener, creating it on first use. On a clipboard change with non-blank
     * text under 500 characters, it either opens the search, when monitoring is on, or just
     * animates the bubble icon.
     */
    ClipboardManager.OnPrimaryClipChangedListener getClipListener() {
        if (clipListener == null) {
            clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        try {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            if (clipboard.getPrimaryClip() != null) {
                                ClipData.Item item = clipboard.getPrimaryClip()
                                        .getItemAt(0);
                                String paste_data = item.getText().toString()
                                        .trim();
                                paste_data = stripPunctuation(paste_data);
                                if( paste_data != null) {
                                    String w = normalizeWord(paste_data);
                                    if( w.length() < 500 && w.length() > 0) {
                                        if (isClipboardMonitorOn() && !StringUtils.isBlank(w)) {
                                            try {
                                                // The stored LAST_CLIPBOARD value is cleared before
                                                // the dialog opens, so the text just copied is not
                                                // matched against the previous one.
                                                DictBoxApp.getSettingsJson().put("LAST_CLIPBOARD", "");
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                            // Popup mode opens the dialog straight away; otherwise
                                            // the bubble appears and waits for a tap.
                                            if (isPopupMode()) {
                                                showSearchDialog(null);
                                            } else {
                                                showBubble();
                                            }
                                        } else if (!StringUtils.isBlank(w)) {
                                            if (bubbleIcon != null) {
                                                bubbleAnimation = AnimationUtils.loadAnimation(getApplication(),
                                                        R.anim.floating_show);
                                                bubbleIcon.startAnimation(bubbleAnimation);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {

                        }
                    }
                }
            };
        }
        return clipListener;
    }

    /**
     * Removal is posted to a new Handler rather than done at once. A bubble that is already
     * detached throws, so bubbleHidden then keeps its old value.
     */
    public void hideBubble() {
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                try {
                    windowManager.removeView(bubbleLayout);
                    if (closePanel != null && closePanel.getVisibility() == View.VISIBLE) {
                        windowManager.removeView(closePanel);
                    }
                    bubbleHidden = true;
                } catch (Exception ex) {
                }
            }
        });
    }

    public void hideClosePanel() {
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                try {
                    windowManager.removeView(closePanel);
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Both settings default to false when missing: no clipboard monitoring, and bubble rather than
     * popup.
     */
    private boolean isClipboardMonitorOn() {
        JSONObject json = DictBoxApp.getSettingsJson();
        return json.optBoolean(Constants.liveTranslationEnabledKey, false);
    }

    private boolean isPopupMode() {
        JSONObject json = DictBoxApp.getSettingsJson();
        return json.optBoolean(Constants.showLiveTranslationOneStepKey, false);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        saveSettings(true);
        hideBubble();
        hideClosePanel();
        // The listener is removed through getClipListener before clipListener is nulled below. In
        // the other order, a new listener object would be created, and the registered one would
        // stay attached.
        unregisterClipboardListener();
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        if (soundPool != null) {
            soundPool.release();
        }
        try {
            clipListener = null;
        } catch (Exception ex) {

        }
        // Stopped by the system rather than by the user: have the receiver start it again.
        if (!stopRequested) {
            sendBroadcast(new Intent(this, RestartLiveTranslationReceiver.class));
        }
    }

    private void unregisterClipboardListener() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.removePrimaryClipChangedListener(getClipListener());
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Writes the dialog size and the bubble position into QUICK_SEARCH_SETTING; when save is true,
     * the settings are also written out. The float sizes come back through getInt, which truncates
     * them. Errors are swallowed.
     */
    private void saveSettings(boolean save) {
        try {
            JSONObject setting = new JSONObject();
            setting.put("width", width);
            setting.put("height", height);
            if (currentParams != null) {
                setting.put("location_x", currentParams.x);
                setting.put("location_y", currentParams.y);
            }
            DictBoxApp.getSettingsJson().put("QUICK_SEARCH_SETTING", setting);
            if (save)
                DictBoxApp.saveSettings();
        } catch (Exception ex) {
        }
    }

    private void setIconMode(boolean b) {
        iconMode = b;
    }

    private void stopBubbleAnimation() {
        if (closeIcon != null) {
            if (zoomedIn)
                closeIcon.clearAnimation();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().getBoolean(Constants.quickSearchKey, false)) {
                setIconMode(false);
                try {
                    String word = intent.getExtras().getString("word", "");
                    if (word != null && word.length() > 0) {
                        showSearchDialog(word);
                    } else {
                        showSearchDialog(null);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            this.stopRequested = intent.getExtras().getBoolean(Constants.stopServiceFloatingByUserKey, false);
        }
        return Service.START_STICKY;
    }

    /**
     * Set before stopSelf so onDestroy can tell a user stop from a system stop and skip the
     * restart broadcast.
     */
    boolean stopRequested = false;
    public void requestStop() {
        stopRequested = true;
        stopSelf();
    }

    /**
     * Downloads a URL into a file with the given connect and read timeouts in milliseconds,
     * sending a desktop browser User-Agent and English Accept-Language. If copying fails, the
     * partly written file is deleted and the IOException is passed on. A connection failure throws
     * before anything is written.
     */
    public static void downloadFile(URL u, File file, int connect_timeout,
                                    int read_timeout) throws IOException {
        URLConnection conn = u.openConnection();
        conn.setConnectTimeout(connect_timeout);
        conn.addRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.9; rv:25.0) Gecko/20100101 Firefox/25.0");
        conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
        conn.setReadTimeout(read_timeout);
        InputStream in = conn.getInputStream();
        try {
            FileUtils.copyInputStreamToFile(in, file);
        } catch (IOException ex) {
            file.delete();
            throw ex;
        }
    }

    /**
     * Adapter for the two menu entries. It reuses convertView when there is one and shows each
     * item's title in normal weight.
     */
    private class PopupMenuAdapter extends ArrayAdapter<ActionItem> {
        int layoutRes;
        Context context;
        ActionItem[] items = null;


        public PopupMenuAdapter(Context context, int layoutResourceId,ActionItem[] items) {
            super(context, layoutResourceId, items);
            this.items=items;
            this.layoutRes=layoutResourceId;
            this.context=context;
        }

        @Override
        public View getView(int position, View vx, ViewGroup parent) {
            View view = vx;
            if(view==null){
                LayoutInflater inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                view = inflater.inflate(layoutRes, parent, false);
            }
            String text = items[position].title;
            TextView textField = (TextView)view.findViewById(R.id.textView);
            textField.setTypeface(null, Typeface.NORMAL);
            textField.setText(text);
            return view;
        }

    }

    /**
     * Adapter for suggestion rows. A row shows the item's label when it has one, such as the
     * "translate online" entry, and otherwise the word itself.
     */
    class WordListAdapter extends ArrayAdapter<WordItem> {
        WordItem[] items = null;
        int layoutRes;
        Context context;

        public WordListAdapter(Context context, int layoutResourceId, WordItem[] items) {
            super(context, layoutResourceId, items);
            this.items = items;
            this.layoutRes = layoutResourceId;
            this.context = context;
        }

        @Override
        public View getView(int position, View vx, ViewGroup parent) {
            View view = vx;
            if (view == null) {
                LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                view = inflater.inflate(layoutRes, parent, false);
            }
            WordItem item = items[position];
            String word = item.getWord();
            TextView textField = (TextView) view.findViewById(R.id.textView);
            textField.setTypeface(null, Typeface.NORMAL);
            if (item.hasLabel()) {
                textField.setText(item.getLabel());
            } else {
                textField.setText(word);
            }
            return view;
        }

    }

    // TTS section

    TextToSpeech tts;
    /**
     * Engine callback after initTts. On success, US English is set as a starting language. On
     * error or exception, tts is nulled so speak returns false.
     */
    @Override
    public void onInit(int status){

        try {
            if(status == TextToSpeech.SUCCESS){
                if (tts != null)
                    tts.setLanguage(Locale.US);
            }else if (status == TextToSpeech.ERROR){
                tts = null;
            }
        } catch (Exception ex) {
            tts = null;
        }
    }
    /**
     * The engine is only created when the Google TTS package is installed. Otherwise tts stays
     * null, and speech fallback does nothing.
     */
    private void initTts() {
        try {
            if (DictBoxApp.isPackageInstalled("com.google.android.tts", getApplicationContext())) {
                tts =  new TextToSpeech(getApplicationContext(), this, "com.google.android.tts");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Empties and focuses the search field. The keyboard request and the optional clipboard check
     * run 100 ms later, so a dialog that is shown right after this call is on screen by then.
     */
    public void focusSearchInput(final boolean checkClipboard) {
        wordInput.requestFocus();
        wordInput.setText("");
        wordInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(wordInput, 0);
                if (checkClipboard) searchClipboard();
            }
        }, 100);

    }
        /**
         * Dialog touch handling. ACTION_UP hides the suggestion and menu lists when the touch
         * lands outside them. ACTION_DOWN starts a drag from the header, or from the content area
         * while there are no results and no suggestions showing. ACTION_MOVE shifts the dialog and
         * currentParams by each step.
         */
        @Override
        public void onTouchEvent (MotionEvent motionEvent) {
            int eventaction = motionEvent.getAction();


            //get finger position on screen
            int X = (int) motionEvent.getRawX();
            int Y = (int) motionEvent.getRawY();

            switch (eventaction) {
                case MotionEvent.ACTION_UP:
                    if (!isPointInView(wordList, X, Y)) wordList.setVisibility(View.GONE);
                    if (!isPointInView(menuList, X, Y)) menuList.setVisibility(View.GONE);
                    isDragging = false;
                    downX = 0;
                    downY = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isResizing) return;
                    if (!isDragging) return;

                    // The first move after ACTION_DOWN only records the start point, because downX
                    // is reset to 0 there.
                    if (downX == 0) {
                        downX = motionEvent.getRawX();
                        downY = motionEvent.getRawY();
                    }

                    // Calculate move distance
                    int dx = (int) (motionEvent.getRawX() - downX);
                    int dy = (int) (motionEvent.getRawY() - downY);
                    // Move current view with finger movement
                    currentParams.x += dx;
                    currentParams.y += dy;
                    downX = motionEvent.getRawX();
                    downY = motionEvent.getRawY();
                    if (searchDialog != null && dialogParams != null) {
                        dialogParams.x += dx;
                        dialogParams.y += dy;
                        searchDialog.getWindow().setAttributes(dialogParams);
                    }
                    break;

                case MotionEvent.ACTION_DOWN:
                    // drag
                    downX = 0;
                    downY = 0;
                    isDragging = false;
                    if (header != null && isPointInView(header, X, Y)) {
                        if (!isResizing) isDragging = true;
                    } else if (isPointInView(contentFrame, X, Y) && lookupResults == null) {
                        if (wordList != null && wordList.getVisibility() == View.GONE && !isResizing) isDragging = true;
                    }
                    break;
            }
            return;
        }
    protected boolean nightMode = false;

    /**
     * Reused buffers, so each touch test does not allocate a new Rect and array; they are only
     * used on the main thread.
     */
    Rect drawingRect = new Rect();
    int[] locationBuffer = new int[2];
    /**
     * Turns the view's drawing rect into screen coordinates and tests whether the raw touch point
     * falls inside it.
     */
    private boolean isPointInView(View locationOfViewArg, int pX, int pY) {
        locationOfViewArg.getDrawingRect(drawingRect);
        locationOfViewArg.getLocationOnScreen(locationBuffer);
        drawingRect.offset(locationBuffer[0], locationBuffer[1]);
        return drawingRect.contains(pX, pY);
    }

}
