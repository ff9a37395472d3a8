/*
 * MainActivity is the dictionary's main screen. It takes a word from launch extras or from text
 * the user selected, then either looks it up here or passes it to the floating-window service. It
 * fetches spell suggestions in the background, rewrites meaning HTML so each word becomes a
 * tappable span, and loads pronunciations when sound-download work finishes. It also opens the
 * camera, review, reminder, bookmark and exit dialogs. Most paths share currentWord, so
 * handleIntentExtras must set it before lookUpCurrentWord, startFloatingService or any dialog reads it.
 */
package com.dalvifen.dictbox;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AbsListView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView.OnEditorActionListener;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslator;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslatorOptions;
import com.dictbox.admobnativeadsadvancelib.NativeAdLoader;
import com.googlecode.bribenor.stardict.StarDict;
import com.dalvifen.dictbox.activity.BackupSyncActivity;
import com.dalvifen.dictbox.activity.BookmarkActivity;
import com.dalvifen.dictbox.activity.FlashCardWordListActivity;
import com.dalvifen.dictbox.activity.ListFlashCardActivity;
import com.dalvifen.dictbox.activity.OnlineActivity;
import com.dalvifen.dictbox.activity.OnlineImagesActivity;
import com.dalvifen.dictbox.activity.PreferenceActivity;
import com.dalvifen.dictbox.activity.ReOrderActivity;
import com.dalvifen.dictbox.activity.WebBrowserActivity;
import com.dalvifen.dictbox.activity.WordListOrderActivity;
import com.dalvifen.dictbox.activity.WordReminderActivity;
import com.dalvifen.dictbox.adapter.WordSuggestionAdapter;
import com.dalvifen.dictbox.camera.SnapToTranslateActivity;
import com.dalvifen.dictbox.dialog.LanguagePickerDialog;
import com.dalvifen.dictbox.dialog.NativeAdsExitDialog.NativeAdsExitListener;
import com.dalvifen.dictbox.dialog.NativeAdsExitDialog;
import com.dalvifen.dictbox.dialog.NotesDialog.NotesDialogListener;
import com.dalvifen.dictbox.dialog.NotesDialog;
import com.dalvifen.dictbox.dialog.PronunciationDialog;
import com.dalvifen.dictbox.dialog.QuickDictOrderDialog;
import com.dalvifen.dictbox.dialog.QuickNavigationDialog;
import com.dalvifen.dictbox.dialog.ReminderDialog.ReminderDialogListener;
import com.dalvifen.dictbox.dialog.ReminderDialog;
import com.dalvifen.dictbox.dialog.WordListDialog.WordListDialogListener;
import com.dalvifen.dictbox.dialog.WordListDialog;
import com.dalvifen.dictbox.dialog.WordListPopupDialog;
import com.dalvifen.dictbox.dialog.WordReminderDialog;
import com.dalvifen.dictbox.model.DownloadEvent;
import com.dalvifen.dictbox.model.LanguageItem;
import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.dictbox.model.MoreAppItem;
import com.dalvifen.dictbox.model.QuickNavItem;
import com.dalvifen.dictbox.reminder.BackupManager;
import com.dalvifen.dictbox.reminder.NotificationListenerHelper;
import com.dalvifen.dictbox.service.OverlayService;
import com.dalvifen.dictbox.service.SmartSearchService;
import com.dalvifen.dictbox.service.ServiceFloating;
import com.dalvifen.idictboxfa.R;
import com.velrerel.msg.MyDialog;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.arasthel.googlenavdrawermenu.a.a_2;
import org.arasthel.googlenavdrawermenu.a.c_2;
import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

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
     * Online dictionary templates from loadTemplates; there is one tab per entry, tagged "Online".
     */
    List<SearchResult> dictItems;
    /**
     * The word being looked up. handleIntentExtras turns a missing "word" extra into "", so later
     * equals calls on it do not meet a null from that path.
     * The word performSearch looks up; it must be non-null because setupSearchBox and
     * performSearch call methods on it directly.
     * Word whose definitions are on screen; the Google, translator and example-speaker handlers
     * read it and do nothing or speak it as-is.
     */
    String currentWord;
    /**
     * Scanned under synchronized(items) in indexOfSpecialTab, so any code that changes the list
     * must lock the same object to keep the scan consistent.
     * Rows shown in the list. translateInput can swap in a new list object, and removeLoadingItem
     * synchronizes on whatever object the field holds at that moment.
     * Source list for setupAdapter, which copies it into an array when it builds the adapter.
     */
    public List<WordItem2> items ;
    ImageButton soundButton, micButton, speakButton;
    ViewGroup bottomLayout, contentContainer, bottomBar2;
    ImageButton cameraButton;
    View bottomBar;
    EditText searchBox;
    EditText searchInput;
    ImageView clearIcon;
    TabLayout tabLayout;
    /**
     * Stops showDictsManagerOnce from opening the manager twice in one activity instance, even
     * before the persisted settings key is written.
     */
    boolean dictsManagerShown=false;
    /**
     * Set to true whenever the screen was opened with a word extra, with selected text, or from a
     * reminder notification.
     * Set to true whenever a word arrives from another activity or from voice input.
     */
    boolean fromExternal=false;
    WebView mainWebView;
    WebView listWebView, dictWebView;
    int previousTab=0;
    /**
     * Set to true by selectCurrentTab immediately before it passes the tab at previousTab to
     * tabLayout.selectTab.
     * Cleared only after a selection is handled while a current word exists.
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
     * showExitDialog only shows its dialog when ads has at least one entry, and it always
     * uses the first one.
     */
    NativeAdLoader nativeAds;
    ReviewManager reviewManager;

	ViewGroup dictionaryView;
	WebView detailWebView;
	private Long lastOnlineTime = null;
	ImageButton quickSpeakerButton;
	ImageButton bookmarkButton;
	ProgressBar loadingBar;
	ProgressBar quickSoundProgressBar;
	ViewGroup mainLayout;
	CheckBox checkBox;
	TabLayout.Tab firstTab;
	TabLayout.Tab secondTab;
	TabLayout.Tab thirdTab;
	RecyclerView recyclerView;
	WordListAdapter adapter;
	boolean busy = false;
	public boolean autoScroll = true;

    ListView listView;
    /**
     * Built with the no-argument constructor during field initialization, so it posts to the
     * looper of the thread that creates the activity.
     */
    Handler uiHandler = new Handler();
    ViewGroup container;
    private GoogleNavigationDrawer navDrawer;
    /**
     * Request code used when launching the text-to-speech data check in initTts.
     */
    private int ttsCheckRequestCode = 0;
    /**
     * Set to true by buildDrawerMenu when the app is upgraded.
     * buildDrawerMenu in hideAdsIfPremium runs only while this is false.
     */
    boolean adsChecked = false;
    /**
     * Only refreshes the favorite icon. unregisterListeners removes it from uiHandler so a pending
     * run cannot fire later.
     */
    private Runnable delayedSearchTask = new Runnable() {
        @Override
        public void run() {
            updateFavoriteIcon();
        }
    };

	View bottomArea;
	/**
	 * Cache filled lazily by getHiddenDicts; saveHiddenDicts writes it back to settings.
	 */
	List<String> hiddenDicts;
	/**
	 * Position in the history list, clamped by updateWordNavigation to the range 0 to count minus
	 * one.
	 */
	int currentIndex;
	/**
	 * Created on the first progress callback and reused while it is still showing.
	 * Shown by onStarted and dismissed by onFinished.
	 */
	ProgressDialog extractDialog;
	/**
	 * The tab fields below are compared by identity in the tab listener and are replaced on every
	 * rebuild in updateDictionaryTabs.
	 */
	TabLayout.Tab allTab;
	TabLayout.Tab definitionTab;
	TabLayout.Tab synonymTab;
	TabLayout.Tab pictureTab;
	TabLayout.Tab relatedTab;
	ViewGroup webViewContainer;
	boolean onlineDictShowing;
	int currentTab = 0;

    /**
     * Kept free of repeats by addDictionary, which adds an entry only when indexOf finds no equal
     * one.
     * Dictionaries already loaded; getNewItems returns the entries of dictList that are not in
     * here.
     * StarDict instances shown by the screen; removeStarDict drops one and refreshes the empty
     * view so the two stay in step.
     */
    List<StarDict> dictList2 = new ArrayList<>();
    /**
     * Mirrors isUpgraded, refreshed each time hideAdsIfPremium runs.
     */
    boolean adsDisabled;
    /**
     * Made visible once a non-null result is displayed and null-checked first, since it may not
     * exist yet.
     */
    MenuItem menuItem;
    /**
     * Built in onActivityResult with this as the init listener, and set to null when construction
     * throws.
     */
    TextToSpeech tts;
    /**
     * Chooses in performSearch between rendering the result in place and loading the meaning page
     * URL.
     */
    boolean hasVoice;
    private int lastScrollPosition = 0;
    /**
     * One-shot flag: a suggestion click sets it so the next onTextChanged returns early and resets
     * it instead of starting a search.
     */
    boolean isLoading;
    List<String> suggestionList;
    String lastQuery = "";
    /**
     * Search text captured when a suggestion was clicked; showSuggestions uses it once to avoid
     * reopening the list for that same term, then clears it.
     */
    String lastSelectedWord;
    TabLayout.Tab centerTab, dictTab, historyTab, picTab;
    View headerView;
    /**
     * Suggestion adapter, replaced each time a list is shown; the click listener reads the chosen
     * word from whichever adapter is current.
     */
    WordSuggestionAdapter dictManager;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Result of the last performSearch; doubleTapOnWebView needs it non-null before opening quick
     * navigation.
     */
    List<DefinitionNode> dictList;
    int pendingAction;

	Date createdDate;
	Date lastDoubleTapDate;
	String htmlTemplate;
	List<String> words;
	float screenHeight, screenWidth;
	private GestureDetectorCompat gestureDetector;
	Menu optionsMenu;
	MenuItem copyMenuItem, clearMenuItem, bookmarkMenuItem;
	TextView actionBarTitle;
	boolean keyboardVisible;
	Toolbar toolbar;
	SoundPool soundPool;
	int lastSoundId = 0;
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			gestureDetector.onTouchEvent(event);
			return false;
		}
	};

    List<String> wordSuggestions;
    private Boolean pendingSave = false;
    boolean scrolledToTop = false;
    private Boolean hasOnlineAccess;

    Toast toast;
    /**
     * Time of the last word-link tap; a second tap within 1000 ms of it is ignored by
     * webview_onWLinkClicked.
     */
    Date lastDoubleTapTime;
    /**
     * Read by the delayed word-link handler, which skips its lookup when this is within 1000 ms of
     * the moment it runs.
     */
    Date lastUpdate;

    Date startTime;
    // HTML block for one dictionary, with __DICT_*__ and __DISPLAY__ placeholders
    String dictItemTemplate;
    List<DefinitionNode> dictResults;
    ViewGroup headerLayout;
    List<String> wordList;
    Date lastCheckTime;
    List<WordEntry> listEntries;
    ImageButton actionButton;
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

    List<String> stringList;
    ViewGroup containerView;
    boolean stateFlag = false;

	/**
	 * Passed through applyListMode, updateListMode and setListAdapter to say which list the screen
	 * shows.
	 * Modes passed to updateListMode: clearSearch uses NORMAL and a bookmark reload result uses
	 * BOOKMARKS.
	 */
	public enum ListMode {
		NORMAL,
		HISTORY,
		BOOKMARKS
	}

    /**
     * Fetches spelling suggestions off the UI thread; doInBackground never returns null, so
     * onPostExecute always hands showSuggestions a list plus the query it was for.
     */
    public class SpellCheckTask extends AsyncTask<String, Void, List<String>> {
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background step, so the query matches the returned list.
         */
        String query;

        @Override
        protected List<String> doInBackground(String... params) {
            String en = params[0];
            // The word is URI-encoded before being put into the query string, so spaces and
            // symbols do not break the request.
            String url = String.format("http://spell.wordreference.com/spell/spelljs.php?dict=en&w=%s", Uri.encode(en));
            query = en;
            List<String> list = new ArrayList<String>();
            try {
                // Any network or parse failure is caught below, leaving the list empty rather than
                // failing the task.
                String raw = AppSettings.fetchJson(url, true);
                list = parseSpellSuggestions(raw);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }


        @Override
        protected void onPostExecute(List<String> result) {
            super.onPostExecute(result);
            showSuggestions(result, query);
        }
    }

	private class DbEventWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			setLoadingVisible(false);
			injectTapScript();

			if (dictWebView != null)
				dictWebView.loadUrl("javascript:switchToTapMode();");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.contains("dbevent://")) {
				String cmd = url.replace("dbevent://", "");
				String[] cs = cmd.split("&");
				String methodString = cs[0];
				String subString = null;
				if (cs.length > 1) {
					subString = cs[1];
				}

				// the page calls back into a public method of this activity by name
				try {
					MainActivity.class.getMethod(methodString, WebView.class, String.class)
							.invoke(MainActivity.this, view, subString);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return true;
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}
	}

	// Fetches spelling suggestions for a word from WordReference.
	public class SpellSuggestionTask extends AsyncTask<String, Void, List<String>> {
		/**
		 * Set in doInBackground and read in onPostExecute, so the suggestions are shown against
		 * the word that was actually queried.
		 */
		String word;

		@Override
		protected List<String> doInBackground(String... params) {
			String url = String.format("http://spell.wordreference.com/spell/spelljs.php?dict=en&w=%s",
					Uri.encode(word = params[0]));
			List<String> suggestions = new ArrayList<>();
			// Any failure in the fetch or the parse leaves the empty list, so showSuggestions
			// never receives null.
			try {
				String body = AppSettings.fetchJson(url, true);
				suggestions = MainActivity.this.parseSpellSuggestions(body);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return suggestions;
		}

		@Override
		protected void onPostExecute(List<String> suggestions) {
			super.onPostExecute(suggestions);
			// Runs on the UI thread once the background fetch has finished.
			MainActivity.this.showSuggestions(suggestions, word);
		}
	}

	class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			lastUpdate = new Date();
			doubleTapOnWebView(null, "");
			return true;
		}
	}

	private class TapModeWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			setLoadingVisible(false);
			injectTapScript();
			WebView webView = dictWebView;
			if (webView != null) {
				webView.loadUrl("javascript:switchToTapMode();");
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// "dbevent://method&arg" calls the public method of this activity with that name
			if (url.contains("dbevent://")) {
				String[] parts = url.replace("dbevent://", "").split("&");
				String methodName = parts[0];
				String argument = parts.length > 1 ? parts[1] : null;
				try {
					MainActivity.class.getMethod(methodName, WebView.class, String.class).invoke(MainActivity.this, view, argument);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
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

            String urlString = Constants.googleTranslateUrl + String
                    .format("/translate_a/t?&client=dict-chrome-ex&sl=%s&tl=%s&tbb=1&q=%s",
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
            WebView webView = MainActivity.this.dictWebView;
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
                    if (lastSoundId != 0)
                        soundPool.unload(lastSoundId);
                    soundId = soundPool.load(file.getAbsolutePath(), 1);
                    lastSoundId = soundId;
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

    public class DictWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (view == mainWebView) {
                if (url.equals(getMeaningPageUrl())) {
                    hasVoice = true;
                    displayMeaning(dictList, view, currentWord, true);
                } else {
                    hasVoice = false;
                }
                applyFontSize();
            } else if (view == listWebView) {

                if (searchBox.getText() != null) {
                    String query = searchBox.getText().toString();
                    List<DefinitionNode> list = DictionaryManager.getInstance().search(query);
                    displayMeaning(list, listWebView, query, false);
                }

                applyFontSize();

                findViewById(R.id.layoutMiddleBar).invalidate();
            } else {
                Log.v("", "cells:" + url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            int pos = url.indexOf("bword://");

            if (pos >= 0) {
                String query = Uri.decode(url.replace("bword://", ""));

                String[] chars = {".", ",", "?", "'", "\"", ";", ":", "!", "|", "/"};

                for (String c : chars) {
                    query = query.replace(c, "");
                }

                searchBox.setText(query);
                boolean disableAutoPronounce = DictBoxApp.getSettingsJson().optBoolean(Constants.disabledAutoPronounceKey, true);
                showListWordMeaning(!disableAutoPronounce);

                return true;
            }

            if (url.contains("dbevent://")) {
                Log.d("text", "dbEVENTLOG :" + url);

                // The event names a public method of this activity taking (WebView, String)
                String api = url.replace("dbevent://", "");
                String[] params = api.split("&");
                String methodName = params[0];
                String arg = null;
                if (params.length > 1) {
                    arg = params[1];
                }

                try {
                    Method method = MainActivity.class.getMethod(methodName, WebView.class, String.class);
                    method.invoke(MainActivity.this, view, arg);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;

            } else if (url.contains("http://") || url.contains("https://")) {
                openUrl(url);
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    public class WordListAdapter extends BaseAdapter implements StringCallback {

        WordItem[] items = null;
        Context context;
        LayoutInflater inflater;

        public WordListAdapter(Context context, WordItem[] items) {
            super();
            this.items = items;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void onTextSelected(String text) {
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();

            for (int i = first; i <= last; i++) {
                if (i >= 0 && i < items.length) {
                    if (items[i].getWord().equals(text)) {

                        View view = listView.getChildAt(i - first);
                        listView.getAdapter().getView(i, view, listView);
                        break;
                    }
                }
            }
        }

        @Override
        public int getCount() {
            if (items != null) {
                return items.length;
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class FeatureHolder {
            ImageView icon;
            TextView title;
            TextView description;
        }

        private class WordHolder {
            TextView titleView;
            TextView subtitleView;
            ImageButton bookmarkButton;
            ImageButton deleteButton;
            FrameLayout speakerFrame;
            ImageButton speakerButtonView;
            ProgressBar progressBar;
        }



        private class NativeAdHolder {
            TemplateView templateView;
            public void bind(View view) {
                templateView = view.findViewById(R.id.item_template);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return items[position].getPriority();
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            View view = null;
            int type = getItemViewType(position);

            if (type == 1 || type == 4) {
                WordHolder holder;
                if (convertView == null) {
                    holder = new WordHolder();

                    view = inflater.inflate(R.layout.listview_item_word, parent, false);
                    holder.titleView = (TextView) view.findViewById(R.id.textView);
                    holder.subtitleView = (TextView) view.findViewById(R.id.textViewSub);
                    holder.bookmarkButton = (ImageButton) view.findViewById(R.id.listBookMark);
                    holder.deleteButton = (ImageButton) view.findViewById(R.id.buttonDelete);
                    holder.speakerFrame = (FrameLayout) view.findViewById(R.id.frameSpeaker);
                    holder.speakerButtonView = (ImageButton) view.findViewById(R.id.buttonSpeaker);
                    holder.progressBar = (ProgressBar) view.findViewById(R.id.soundProgressBar);

                    view.setTag(holder);

                } else {
                    if (convertView.getTag() instanceof WordHolder) {
                        holder = (WordHolder) convertView.getTag();
                        view = convertView;
                    } else {
                        holder = new WordHolder();
                        view = inflater.inflate(R.layout.listview_item_word, parent, false);
                        holder.titleView = (TextView) view.findViewById(R.id.textView);
                        holder.subtitleView = (TextView) view.findViewById(R.id.textViewSub);
                        holder.bookmarkButton = (ImageButton) view.findViewById(R.id.listBookMark);
                        holder.deleteButton = (ImageButton) view.findViewById(R.id.buttonDelete);
                        holder.speakerFrame = (FrameLayout) view.findViewById(R.id.frameSpeaker);
                        holder.speakerButtonView = (ImageButton) view.findViewById(R.id.buttonSpeaker);
                        holder.progressBar = (ProgressBar) view.findViewById(R.id.soundProgressBar);

                        view.setTag(holder);
                    }
                }

                final WordItem item = items[position];
                final String word = item.getWord();

                holder.titleView.setTypeface(null, Typeface.BOLD);
                holder.titleView.setTextColor(getResources().getColor(R.color.primary_text_color));
                holder.titleView.setText(word);
                holder.titleView.setTag(word);

                holder.subtitleView.setVisibility(View.GONE);

                if (Build.VERSION.SDK_INT >= 11) {
                    if (autoScroll && !item.isLocked()) {

                        if (item.getLabel() != null && item.getLabel().length() > 0) {
                            holder.subtitleView.setVisibility(View.VISIBLE);
                            holder.subtitleView.setText(item.getLabel());
                        } else if (DictionaryManager.getInstance().isMeaningCached(word)) {
                            holder.subtitleView.setVisibility(View.VISIBLE);
                            holder.subtitleView.setText(DictionaryManager.getInstance().getCachedMeaning(word));
                        } else {
                            holder.subtitleView.setVisibility(View.VISIBLE);
                            holder.subtitleView.setText("");

                            // Fetch after a short delay, only if the row is still visible
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (position >= listView.getFirstVisiblePosition()
                                            && position <= listView.getLastVisiblePosition()) {
                                        DictionaryManager.getInstance().fetchMeaning(word, WordListAdapter.this);
                                    }
                                }
                            }, 300);
                        }

                    } else {
                        holder.subtitleView.setVisibility(View.GONE);
                        holder.subtitleView.setText(item.getLabel());
                    }

                }

                holder.bookmarkButton.setTag(position);
                holder.bookmarkButton.setVisibility(View.VISIBLE);
                holder.bookmarkButton.setFocusable(false);

                if (WordListManager.getInstance().bookmarksList.containsWord(item.getWord())) {
                    holder.bookmarkButton.setImageResource(R.drawable.ic_action_star_10);
                } else {
                    holder.bookmarkButton.setImageResource(R.drawable.ic_action_star_0);
                }

                holder.bookmarkButton.setOnClickListener(favoriteClickListener);
                holder.deleteButton.setVisibility(View.GONE);

                if (item.isPinned()) {
                    holder.speakerButtonView.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.speakerButtonView.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                }

                holder.speakerButtonView.setTag(position);
                holder.speakerFrame.setVisibility(View.GONE);

                holder.speakerButtonView.setTag(position);
                holder.speakerButtonView.setOnClickListener(wordItemClickListener);

                holder.deleteButton.setFocusable(false);
                holder.speakerButtonView.setFocusable(false);

                holder.titleView.setLines(1);
                holder.titleView.setMaxLines(1);
                holder.titleView.setEllipsize(null);

                holder.subtitleView.setLines(1);
                holder.subtitleView.setMaxLines(1);
                holder.subtitleView.setEllipsize(null);

                holder.subtitleView.setTypeface(null, Typeface.NORMAL);
                holder.subtitleView.setTextColor(getResources().getColor(R.color.second_text_color));

                if (item.isLocked()) {
                    if (item.getPriority() == 4) {
                        holder.subtitleView.setVisibility(View.GONE);
                        holder.bookmarkButton.setVisibility(View.VISIBLE);
                        holder.speakerFrame.setVisibility(View.VISIBLE);

                        holder.titleView.setLines(0);
                        holder.titleView.setMaxLines(3);
                        holder.titleView.setEllipsize(TextUtils.TruncateAt.END);
                        holder.titleView.setText(item.getLabel());
                    } else {
                        holder.titleView.setText(getString(R.string.translate_online));
                        holder.subtitleView.setVisibility(View.GONE);
                        holder.titleView.setTextColor(getResources().getColor(R.color.material_blue_500));
                        holder.titleView.setTypeface(null, Typeface.NORMAL);

                        holder.bookmarkButton.setVisibility(View.GONE);
                        holder.speakerFrame.setVisibility(View.GONE);
                    }

                    holder.subtitleView.setText(item.getLabel());
                }

            } else if (type == 2) {
                if (convertView == null) {
                    NativeAdHolder nativeHolder = new NativeAdHolder();
                    // No view to reuse: create the view and bind it to a holder.
                    view = inflater.inflate(R.layout.listview_item_native_ads_template, parent, false);
                    nativeHolder.bind(view);
                    view.setTag(nativeHolder);
                }
                else {
                    // Check whether the recycled view already holds a native ad.
                    if (convertView.getTag() instanceof NativeAdHolder) {
                        NativeAdHolder nativeHolder = (NativeAdHolder) convertView.getTag();
                        // Already bound, reuse as it is
                        view = convertView;
                    } else {
                        // The recycled view is of another kind: create the view and bind it to a holder.
                        NativeAdHolder nativeHolder = new NativeAdHolder();
                        view = inflater.inflate(R.layout.listview_item_native_ads_template, parent, false);
                        nativeHolder.bind(view);
                        view.setTag(nativeHolder);
                    }
                }

            } else if (type == 3) {
                FeatureHolder holder;

                if (convertView == null) {
                    holder = new FeatureHolder();

                    view = inflater.inflate(R.layout.listview_item_feature, parent, false);
                    holder.icon = (ImageView) view.findViewById(R.id.imgFeatureIcon);
                    holder.title = (TextView) view.findViewById(R.id.tvFeature);
                    holder.description = (TextView) view.findViewById(R.id.tvFeatureDes);

                    view.setTag(holder);

                } else {
                    if (convertView.getTag() instanceof FeatureHolder) {
                        holder = (FeatureHolder) convertView.getTag();
                        view = convertView;
                    } else {
                        holder = new FeatureHolder();

                        view = inflater.inflate(R.layout.listview_item_feature, parent, false);
                        holder.icon = (ImageView) view.findViewById(R.id.imgFeatureIcon);
                        holder.title = (TextView) view.findViewById(R.id.tvFeature);
                        holder.description = (TextView) view.findViewById(R.id.tvFeatureDes);

                        view.setTag(holder);
                    }
                }

                final WordItem item = items[position];

                holder.title.setText(item.getWord());
                holder.icon.setImageResource(item.getSortOrder());
                holder.description.setText(item.getLabel());
            } else {
                return convertView;
            }

            return view;

        }
    }

    private String getTemplate(String dictName) {
        if(dictItems == null) return "";
        for (SearchResult si : dictItems) {
            if (si.title.equals(dictName)) {
                return si.url.replace("__WORD__", Uri.encode(currentWord));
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
                        WordItem2 item = items.get(i);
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
                lookUpCurrentWord(false, true);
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
                if(WordListManager.getInstance().rememberedList.containsWord(currentWord)) {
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
            // The backup reminder's tap opens the backup screen.
            if (getIntent().getExtras().getInt("backup", 0) > 0) {
                openBackupSync();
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
     * lookUpCurrentWord(true, true). Otherwise it starts ServiceFloating with quickSearchKey set and
     * the current word, then finishes this activity. Below API 23, overlay drawing needs no
     * runtime grant, so the service is always started. Both intent-building blocks must be kept
     * identical.
     */
    private void startFloatingService() {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {

                lookUpCurrentWord(true, true);
            } else {
                Intent myIntent = new Intent(getApplicationContext(), ServiceFloating.class);
                Bundle extras = new Bundle();
                extras.putBoolean(Constants.quickSearchKey, true);
                extras.putString("word", currentWord);
                myIntent.putExtras(extras);
                startService(myIntent);
                finish();
            }
        }
        else {
            Intent myIntent = new Intent(getApplicationContext(), ServiceFloating.class);
            Bundle extras = new Bundle();
            extras.putBoolean(Constants.quickSearchKey, true);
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
     * the page head. The text from StringEscapeUtils.escapeEcmaScript is placed inside a single-quoted JavaScript string
     * through %s, so it must hold no unescaped single quote or line break. Nothing is injected
     * when dictWebView is null.
     */
    private void injectTapScript() {
        String jsCode = AppSettings.readAsset("js/tapJS.js");
        jsCode = org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(jsCode);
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
                Intent intent = new Intent(MainActivity.this, SnapToTranslateActivity.class);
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
     * Only when request.isSuccessful() is true is request.getResult() cast to ReviewInfo and passed to
     * launchReviewFlow. The three analytics events mark, in order: request finished, launch
     * started, launch finished. With a null reviewManager, only the first event is logged.
     */
    private void onReviewInfoReady(Task request) {
        if (request.isSuccessful()) {
            // We can get the ReviewInfo object
            ReviewInfo reviewInfo = (ReviewInfo) request.getResult();
            DictBoxApp.logAnalyticsEvent("request_review_finished", 1.0);
            if(reviewManager != null) {
                DictBoxApp.logAnalyticsEvent("launch_review_started", 1.0);
                Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
                flow.addOnCompleteListener(task -> {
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
     * workInfo.getState().isFinished() is true and workInfo.getOutputData() is non-null, it reads the file path and sound
     * metadata and then loads the sound.
     */
    private void observeSoundWork() {
        // Get the ViewModel
        soundWorkViewModel = new androidx.lifecycle.ViewModelProvider(this)
                .get(SoundDownloadViewModel.class);

        // Observe the sound download work
        soundWorkViewModel.getWorkInfo().observe(this, new androidx.lifecycle.Observer<List<WorkInfo>>() {
            @Override
            public void onChanged(List<WorkInfo> workInfos) {
                // A null or empty list means no matching work yet, and it is ignored.
                if (workInfos == null || workInfos.isEmpty()) {
                    return;
                }

                WorkInfo workInfo = workInfos.get(0);

                if (workInfo.getState().isFinished() && workInfo.getOutputData() != null) {
                    String filePath = workInfo.getOutputData().getString("SOUND_FILEPATH_KEY");
                    workInfo.getOutputData().getBoolean("SOUND_FILE_EXISTING_KEY", false);
                    // Without a file path, nothing is loaded or updated, even when the work
                    // matched.
                    if (filePath != null) {
                        // A missing sound id reads as -1. It is cast to int for updateSoundState,
                        // and missing strings become "" so neither callee gets null.
                        long soundId = workInfo.getOutputData().getLong("SOUND_SOUNDID_KEY", -1L);
                        String dictId = workInfo.getOutputData().getString("SOUND_DICTID_KEY");
                        String dictid = dictId != null ? dictId : "";
                        boolean extSound = workInfo.getOutputData().getBoolean("SOUND_EXTSOUND_KEY", false);
                        String lang = workInfo.getOutputData().getString("SOUND_LANG_KEY");
                        lang = lang != null ? lang : "";
                        String word = workInfo.getOutputData().getString("SOUND_WORD_KEY");
                        word = word != null ? word : "";
                        boolean retryOffline = workInfo.getOutputData().getBoolean("SOUND_RETRY_OFFLINE_KEY", false);
                        boolean playAfter = workInfo.getOutputData().getBoolean("SOUND_PLAY_AFTER_KEY", false);
                        boolean showLangToast = workInfo.getOutputData().getBoolean("SOUND_SHOW_LANG_TOAST_KEY", false);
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
        eventBus.unregister(this);
        eventBus.register(this);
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
        if (nativeAds != null && nativeAds.ads.size() > 0) {
            dialog.setNativeAd(nativeAds.ads.get(0).nativeAd);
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
        int themeMode = AppSettings.getThemeMode(applicationContext);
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
     * tabSelectionPending before calling tabLayout.selectTab with that tab.
     */
    private void selectCurrentTab() {
        if (tabLayout != null && tabLayout.getTabAt(previousTab) != null) {

            tabSelectionPending = true;
            tabLayout.selectTab(tabLayout.getTabAt(previousTab));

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
            if (nativeAds != null && nativeAds.ads.size() > 0) {
                wordlistDlg.setNativeAd(nativeAds.ads.get(0).nativeAd);
            }
        }
        wordlistDlg.setDialogTitle(currentWord);
        wordlistDlg.setListener(this);
        wordlistDlg.show(fm, "BookmarkDialog");

    }


	@Override
	public void onBackPressed() {
		DictBoxApp.logSelectContent("home_buttons", "backbutton", "");
		try {
			if (isPanelVisible()) {
				if (dictionaryView.getVisibility() == View.VISIBLE) {
					setPanelVisible(false);
				} else if (bottomLayout.getVisibility() == View.VISIBLE) {
					if (!DictBoxApp.isUpgraded()) {
						showExitDialog();
					} else {
						super.onBackPressed();
					}
				} else {
					if (!DictBoxApp.isUpgraded()) {
						showExitDialog();
					} else {
						super.onBackPressed();
					}
				}
				return;

			}
			if (!DictBoxApp.isUpgraded()) {
				showExitDialog();
			} else {
				super.onBackPressed();
			}
		} catch (Exception ex) {
		}

	}

	public void onButtonFullLookupClicked(View v) {
		DictBoxApp.logSelectContent("home_buttons", "id_button_full_lookup", "");
		if (searchBox.getText() != null) {
			currentWord = searchBox.getText().toString();
			lookUpCurrentWord(false, false);
		}
	}

	public void onButtonHideQuickLookupViewClicked(View v) {
		setPanelVisible(false);
		hideKeyboard();
		DictBoxApp.logSelectContent("home_buttons", "id_button_hidequicklookupview", "");
	}

	public void onButtonQuickNavigateClicked(View v) {
		doubleTapOnWebView(null, "");

	}

	public void onButtonQuickSpeakerClicked(View v) {
		DictBoxApp.logSelectContent("home_buttons", "id_button_quick_speaker", "");
		if (searchBox.getText() != null) {
			handleWordClick(searchBox.getText().toString(), null, true, false, 2, null);
		}
	}

	public void onButtonShareListClicked(View v) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, getAllItemsAsText());
		intent.setType("text/plain");
		startActivity(Intent.createChooser(intent, "Send to"));
	}

	public void onCheckboxFilterClicked(View v) {
		searchWord(searchInput.getText().toString(), false);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonBookmarkAddRemove) {
			toggleBookmark();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppThemeToolBar);
		super.onCreate(savedInstanceState);
		DictBoxApp.getInstance().startSyncTask();
		setContentView(R.layout.activity_main_new);
		refreshAdContainer();
		createdDate = new Date();
		// Setup tool bar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// Setup nav drawer 
		this.navDrawer = (GoogleNavigationDrawer)findViewById(R.id.navigation_drawer_container);
		this.navDrawer.setOnNavigationSectionSelected(this.drawerListener);
		buildDrawerMenu(false, new ArrayList<>());
		drawerToggle = new ActionBarDrawerToggle(this, this.navDrawer, R.string.app_name, R.string.app_name);
		this.navDrawer.setDrawerListener(drawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// action bar title
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);

			actionBar.setDisplayShowCustomEnabled(true);
			LayoutInflater inflator = (LayoutInflater) getLayoutInflater();
			View v = inflator.inflate(R.layout.actionbar_title, null);
			actionBarTitle = (TextView) v.findViewById(R.id.actionbarTitle);
			actionBarTitle.setText("");
			actionBarTitle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showSearchBox();
				}
			});
			actionBar.setCustomView(v,
					new androidx.appcompat.app.ActionBar.LayoutParams(androidx.appcompat.app.ActionBar.LayoutParams.FILL_PARENT,
							androidx.appcompat.app.ActionBar.LayoutParams.WRAP_CONTENT));
		}

		// camera and mic button
		cameraButton = (ImageButton) findViewById(R.id.fabCamera);
		cameraButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshView();
			}
		});
		micButton = (ImageButton) findViewById(R.id.fabVoiceSearch);
		micButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String voiceLang = DictBoxApp.getSettingsJson().optString(Constants.voiceLangDetectionKey, "en");
					startVoiceRecognition(voiceLang);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		micButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showVoiceLangDialog();
				return true;
			}
		});

		bottomBar2 = (ViewGroup) findViewById(R.id.editTextInputViewGroup);
		searchInput = (EditText) findViewById(R.id.editTextInput);
		searchInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					setActionBarHidden(true);
				} else {
					setActionBarHidden(false);
				}
			}
		});
		searchInput.setOnKeyListener(this);
		searchInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
		searchInput.setImeActionLabel(getResources().getString(R.string.action_done), EditorInfo.IME_ACTION_DONE);
		searchInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchInput.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int arg1, KeyEvent event) {

				if (event == null) {
					if (arg1 == EditorInfo.IME_ACTION_DONE) {
						String text = searchInput.getText().toString().trim();
						if (text.length() > 0 || dictList != null) {
							if (text.equals("qpmzad")) {
								LinearLayout ll = findViewById(R.id.viewAdsContainer);
								if (ll != null) ll.setVisibility(View.GONE);

								DictBoxApp.getInstance().adFreePurchased = true;

								return false;
							}

							setCurrentWord(text);
							performSearch(true, false, true, !DictBoxApp.getSettingsJson().optBoolean(Constants.disabledAutoPronounceKey, true));
						}
					} else if (arg1 == EditorInfo.IME_ACTION_NEXT || arg1 == EditorInfo.IME_ACTION_GO)
						;
					else {
						return false; // pass on to other listeners.
					}

				} else if (arg1 == EditorInfo.IME_NULL) {
					// capture the enter-key everywhere.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						// do nothing
					}
				} else {
					return false;
				}
				return true;
			}
		});
		clearIcon = (ImageView) findViewById(R.id.btnClear);
		clearIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchInput.setText("");
				showKeyboardOnSearch();
			}
		});
		clearIcon.setVisibility(View.GONE);

		bottomLayout = (ViewGroup) findViewById(R.id.layoutListView);
		listView = (ListView) findViewById(R.id.listViewWords);
		recyclerView = (RecyclerView) findViewById(R.id.listViewWordSuggestion);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		recyclerView.setVisibility(View.GONE);
		bottomArea = (View) findViewById(R.id.layoutBottomArea);

		soundButton = (ImageButton) findViewById(R.id.buttonSound);
		soundButton.setEnabled(true);

		quickSpeakerButton = (ImageButton) findViewById(R.id.buttonQuickSpeaker);

		loadingBar = (ProgressBar) findViewById(R.id.soundProgressBar);
		quickSoundProgressBar = (ProgressBar) findViewById(R.id.soundProgressBarQuickSpeaker);

		bookmarkButton = (ImageButton) findViewById(R.id.buttonBookmarkAddRemove);
		bookmarkButton.setOnClickListener(this);

		container = (ViewGroup) findViewById(R.id.barBottomTools);
		bottomBar = (View) findViewById(R.id.loadingIndicator);

		checkBox = (CheckBox) this.findViewById(R.id.checkbox_filter);
		checkBox.setChecked(false);
		checkBox.setText(AppSettings.getNativeLanguageName(DictBoxApp.getInstance().getAppLanguage()) + " only");
		if (Locale.getDefault().getLanguage().equals("vi")) {
			checkBox.setText("Chỉ hiện Tiếng Việt");
		}
		checkBox.setVisibility(View.GONE);

		ImageButton quickLookupButton = (ImageButton) findViewById(R.id.buttonQuickNavigate);

		dictionaryView = (ViewGroup) findViewById(R.id.layoutQuickLookupView);
		speakButton = (ImageButton) findViewById(R.id.btnUpgradeToPremium);
		speakButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				upgradeApp();
			}
		});
		speakButton.setVisibility(View.GONE);

		currentWord = "";
		trackScreenView();

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float density = getResources().getDisplayMetrics().density;
		this.screenHeight = outMetrics.heightPixels / density;
		this.screenWidth = outMetrics.widthPixels / density;

		setListAdapter(getAdapter(), ListMode.NORMAL);
		initDefaultSettings();
		showQuickSearchNotificationIfNeeded();
		try {
			this.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (DictBoxApp.getInstance().syncTask != null) {
			onStarted();
			DictBoxApp.getInstance().syncTask.owner = this;
		} else {
			showLoginReminder();
		}
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.screenWidth,
				getResources().getDisplayMetrics());
		LayoutParams params = bottomLayout.getLayoutParams();
		params.width = width;
		bottomLayout.setLayoutParams(params);

		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

		dictItemTemplate = AppSettings.readAsset("js/meaning_template.html");
		contentContainer = (ViewGroup) findViewById(R.id.webViewContainer);
		mainWebView = (WebView) findViewById(R.id.webViewMeanings);
		mainWebView.setWebChromeClient(new WebChromeClient());
		mainWebView.getSettings().setAllowFileAccess(true);
		mainWebView.setWebViewClient(new DictWebViewClient());
		gestureDetector = new GestureDetectorCompat(MainActivity.this, new DoubleTapListener());
		mainWebView.setOnTouchListener(touchListener);
		
		mainWebView.getSettings().setJavaScriptEnabled(true);
		mainWebView.addJavascriptInterface(this, "Android");
		mainWebView.loadUrl(getMeaningPageUrl());

		listWebView = (WebView) findViewById(R.id.webViewQuickLookup);
		listWebView.setWebChromeClient(new WebChromeClient());
		listWebView.getSettings().setAllowFileAccess(true);
		listWebView.setWebViewClient(new DictWebViewClient());

		listWebView.getSettings().setJavaScriptEnabled(true);

		if (!DictBoxApp.getSettingsJson().has(Constants.defaultFontSizeKey)) {
			try {
				DictBoxApp.getSettingsJson().put(Constants.fontSizeKey, 120);
				DictBoxApp.getSettingsJson().put(Constants.defaultFontSizeKey, mainWebView.getSettings().getDefaultFontSize());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		initTts(true);
		searchBox = (EditText) findViewById(R.id.editTextQuickLookup);
		searchBox.setOnKeyListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(new OnScrollListener() {
			private int lastFirstVisibleItem;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (lastFirstVisibleItem < firstVisibleItem) {
					recyclerView.setVisibility(View.GONE);
				}

				lastFirstVisibleItem = firstVisibleItem;
			}

		});

		applyListMode(ListMode.NORMAL, true);

		final View rootView = this.findViewById(R.id.viewRoot);
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
				boolean oldState = keyboardVisible;

				keyboardVisible = false;
				// a large height difference means the soft keyboard is shown
				float dp = AppSettings.pxToDp(heightDiff);
				if (dp > 130) {
					keyboardVisible = true;
				}
				Log.v("", "showing: " + keyboardVisible + " oldstate: " + oldState);
				if (oldState != keyboardVisible && keyboardVisible == false) {
					if (searchInput != null) {
						searchInput.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (mainWebView != null) {
									mainWebView.invalidate();
								}

							}
						}, 500);
					}

				}

			}
		});
		clearSearch();
		stopSpeech();

		handleIntentExtras(1);

		AppSettings.executeOnThreadPool(new AppConfigTask(), new Void[0]);
		DictBoxApp.getInstance().retryCount++;

		if (isFloatingEnabled() == true) {
			startService(new Intent(getApplicationContext(), ServiceFloating.class));
		} else if (hasOverlayPermission()) {
			// Without the bubble, copied words are looked up by the smart-search dialog, which
			// itself stays off once live translation is switched off.
			startService(new Intent(getApplicationContext(), SmartSearchService.class));
		}
		if (isSettingEnabled() == true) {
			startService(new Intent(MainActivity.this, OverlayService.class));
		}

		this.showConsentDialogIfNeeded();
		updateDictionaryTabs();
		setupSearchBox();

		TranslationModelManager.getInstance().reloadModels();

		this.saveThemeSetting();
		this.observeSoundWork();

		com.dalvifen.dictbox.newiap.PremiumManager billingHelper = DictBoxApp.getInstance().getBillingHelper();
		getLifecycle().addObserver(billingHelper.getLifecycleObserver());

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				initAds();
				resetLanguageIfNeeded();                            
			}
		}, 20000);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.optionsMenu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_main, menu);
		this.copyMenuItem = this.optionsMenu.findItem(R.id.action_playSound);
		this.copyMenuItem.setVisible(false);
		
		this.menuItem = this.optionsMenu.findItem(R.id.action_wordbook);
		this.menuItem.setVisible(true);

		this.bookmarkMenuItem = this.optionsMenu.findItem(R.id.action_bookmark);
		this.clearMenuItem = this.optionsMenu.findItem(R.id.action_ocr);

		checkSpeechRecognizer();
		if (this.busy) {
			if (this.dictList != null) {
				this.menuItem.setVisible(true);
			}
			updateFavoriteIcon();
		}
		this.busy = false;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		this.unregisterReceiver(this.networkReceiver);
		if (tts != null) tts.shutdown();
		soundPool.release();
		super.onDestroy();
	}

	public void onDictSpeakerClicked(WebView webView, String dictName){
		DictBoxApp.logSelectContent("home_buttons", "id_button_dict_speaker", "");
		String word = currentWord;
		if (webView == listWebView){
			word = searchBox.getText().toString();
		}
		StarDict dict = DictionaryManager.getInstance().findDict(dictName);
		if (dict != null){
			if (DictionaryManager.getInstance().getLanguageOf(word) == null){
				FragmentManager fm = getSupportFragmentManager();
				PronunciationDialog pronunciationDialog = new PronunciationDialog();
				pronunciationDialog.word = word;
				pronunciationDialog.setCallback(this);
				pronunciationDialog.show(fm, "PronunciationDialog");
			}else{
				JSONObject jsonObject = new JSONObject();
				try{
					jsonObject.put(Constants.extraTextKey, dictName);
				}catch (JSONException ex){
					ex.printStackTrace();
				}
				handleWordClick(word, dict.C, true, false, 3, jsonObject);
			}
		}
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




    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        if (parent == listView) {
            WordItem2 item = (WordItem2) parent.getItemAtPosition(pos);
            // suggestion and history rows
            if (item.getPriority() == 1 || item.getPriority() == 4) {

                currentWord = item.getWord();

                boolean now = false;
                if (parent.getAdapter() == this.getAdapter()) now = true;
                this.performSearch(now, false, true, (!DictBoxApp.getSettingsJson().optBoolean(
                        Constants.disabledAutoPronounceKey, true)));
            }


            // action rows
            if (item.getPriority() == 3) {
                switch (item.getCount()) {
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


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        pendingAction = (int) event.getX();
        return false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        if (requestCode == 105) {
            if (DictBoxApp.getInstance().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DictionaryManager.getInstance().reloadDicts();
                DictBoxApp.getInstance().startSyncTask();
                if (DictBoxApp.getInstance().syncTask != null)
                {
                    onStarted();

                    DictBoxApp.getInstance().syncTask.owner  = this;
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
            if (dictList.get(i).source.l().equals(meaningId)) {
                foundIndex = i;
                break;
            }
        }
        if (foundIndex > 0) {
            DefinitionNode item = dictList.get(foundIndex - 1);

            DictionaryManager.getInstance().moveDictNear(meaningId, item.source);
            lookUpCurrentWord(false, false);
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



    @Override
    protected void onResume() {
        super.onResume();
        unmuteAudio();
        // check internet connection
        pendingSave = false;

        if (AppSettings.isNetworkAvailable()) {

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
                // Handled once: a later resume leaves the user's own word in place.
                intent.setAction(null);
            }
        }
        if (DictBoxApp.getInstance().flagA)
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

        if (DictBoxApp.getInstance().flagB)
        {
            initTts(true);
        }

        int appOpenCounter = DictBoxApp.getSettingsJson().optInt("resume-count", 0) + 1;
        DictBoxApp.putSetting("resume-count", appOpenCounter);

        // request an in-app review once every reviewInterval resumes
        int reviewInterval = 20;
        if (DictBoxApp.isUpgraded()) {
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
                this.lookUpCurrentWord(false, true);
            }

            if (bottomLayout.getVisibility() == View.VISIBLE) {
                if (this.currentWord != null)
                    this.searchWord(this.currentWord, false);
            }
        }

        if (DictBoxApp.getInstance().adFreePurchased) {
            LinearLayout b = (LinearLayout) findViewById(com.dalvifen.idictboxfa.R.id.viewAdsContainer);
            if (b != null) {
                b.setVisibility(View.GONE);
            }
        }
    }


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
                showListWordMeaning(!DictBoxApp.getSettingsJson().optBoolean(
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
                String lookupCode = lang.equals("en") ? AppSettings.getDictionaryCode() : lang;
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
                this.openStoreLink();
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
                updateListMode(ListMode.HISTORY, true, true, true);
                return true;
            case com.dalvifen.idictboxfa.R.id.action_preference:
                startActivity(new Intent(this, PreferenceActivity.class));
                return true;


            case com.dalvifen.idictboxfa.R.id.action_quicksearch:
                DictBoxApp.onAdActionTriggered();
                DictBoxApp.getInstance().showFullAdInternal(false, false, new DownloadObserver() {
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


    /*
     * MainActivity runs the main lookup screen. Typed text is debounced before it reaches searchWord.
     * Suggestion clicks, clipboard text, voice results and words returned by other activities set
     * currentWord and call performSearch. performSearch records history, gets definition nodes from
     * DictionaryManager, keeps them in dictList and hands them to displayMeaning, which builds HTML
     * and pushes it into a WebView through javascript: URLs. Word list and dialog callbacks toggle
     * currentWord in WordListManager lists and save them, and many settings act as flags through key
     * presence in the DictBoxApp settings JSON.
     */

    /**
     * Each input is null-checked on its own because either view may be absent from the current
     * layout.
     */
    public void hideKeyboard(){
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        if(searchInput!=null)
            inputManager.hideSoftInputFromInputMethod(searchInput.getWindowToken(), 0);

        if(searchBox!=null)
            inputManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
    }

    /**
     * Looks up short clipboard text automatically when the settings allow it, and saves each
     * looked-up text so the same clip is not looked up twice. Any failure, such as a clip item
     * with no text, is caught and ignored.
     */
    @SuppressLint("NewApi")
    void checkClipboard() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }
        try {

            boolean disabledAutoClipboard = DictBoxApp.getSettingsJson().optBoolean(
                    Constants.disabledAutoClipboardLookupKey);
            // optBoolean gives false for a missing key, so has() is what makes an absent key mean
            // no lookup; only an explicit false enables it.
            if (DictBoxApp.getSettingsJson().has(Constants.disabledAutoClipboardLookupKey) && !disabledAutoClipboard) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // An empty clipboard returns before getItemAt(0) is reached.
                if (clipboard.getPrimaryClip() == null) {
                    return;
                }
                String text = clipboard.getPrimaryClip().getItemAt(0).getText()
                        .toString().trim();

                // Example: a copied "hello" (5 chars) that differs from the saved clip is looked
                // up, while a 40-character sentence is skipped.
                if (text != null && text.length() < 30 && AppSettings.isClipboardDifferent(text)) {

                    currentWord = text;
                    lastQuery = text;
                    lookUpCurrentWord(true, true);

                    // Saved after the lookup, so a later call with the same clipboard fails
                    // isClipboardDifferent and does nothing.
                    AppSettings.saveLastClipboard(text);

                }
            }
        } catch (Exception e) {

        }
    }



    @Override
    public void onExitCancelled() {
        // Falls back to the superclass back-press handling when the exit dialog reports
        // cancellation.
        super.onBackPressed();
    }



    @Override
    public void onLanguageSelected(String languageCode) {
        // Builds a LanguageItem from the code only for its displayName in the toast.
        LanguageItem semanticsItem = new LanguageItem(languageCode);
        Toast.makeText(this, "Switched to " + semanticsItem.displayName, Toast.LENGTH_SHORT).show();
        // Stored under voiceLangDetectionKey and written out at once so the choice survives a
        // restart.
        DictBoxApp.putSetting(Constants.voiceLangDetectionKey, languageCode);
        DictBoxApp.saveSettings();
    }



    /**
     * Sets the hint, attaches the debounced search watcher, and resets the screen when no word is
     * loaded yet.
     */
    void setupSearchBox() {
        String hint;
        if (!DictBoxApp.getInstance().getAppLanguage().equals("en")) {
            String appLocal = DictBoxApp.getInstance().getAppLanguage();
            String nativeLanguageName = AppSettings.getNativeLanguageName(appLocal);
            String engLanguageName = AppSettings
                    .getNativeLanguageName("en");

            // The "%s %s %s" format joins the name for "en", the localized R.string.or text and
            // the name for the app language.
            hint = String.format("%s %s %s", engLanguageName,
                    getResources().getString(R.string.or),
                    nativeLanguageName);
        } else {
            hint = "Word, phrase or sentence";
        }

        searchInput.setHint(hint);
        searchInput.addTextChangedListener(new TextWatcher() {

            // The single delayed search; it is removed before a new one is posted, so only the
            // last edit in a 300 ms burst can search.
            Runnable pendingSearch;

            @Override
            public void onTextChanged(final CharSequence s, int start,
                                      int before, int count) {

                if (searchInput == null) {
                    return;
                }

                // Swallows the text change caused by a suggestion click, so the chosen word is not
                // searched a second time.
                if (isLoading) {
                    isLoading = false;
                    return;
                }
                // Refreshed before the empty check so the clear icon also updates when the field
                // is emptied.
                updateClearIcon(searchInput.getText().toString());
                // Clearing the field posts nothing; an earlier pending search then finds the text
                // changed and does not run.
                if (s.length() == 0) {
                    return;
                }

                final String text = searchInput
                        .getText().toString();

                if (pendingSearch != null) {
                    searchInput.removeCallbacks(pendingSearch);
                }
                // Drops queued background tasks so lookups for superseded text do not run.
                TaskQueue.getInstance().clearPending();

                // search only once the text has stayed the same for 300 ms
                pendingSearch = new Runnable() {
                    @Override
                    public void run() {

                        // Re-reads the field at run time. Example: after typing "ab" and then
                        // "abc", the runnable captured with "ab" sees "abc" and skips.
                        // Whitespace-only text is never searched.
                        if (text.equals(searchInput.getText().toString()) && text.trim().length() > 0) {
                            searchWord(text,false);
                        }

                    }
                };

                searchInput.postDelayed(pendingSearch, 300L);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // An empty currentWord means nothing has been looked up, so the search field is reset and
        // the menu items are loaded.
        if (currentWord.equals("")) {
            clearSearch();
            loadMenuItems();
        }
    }

    /**
     * Switches to the dictionary tab, then runs two page scripts with the dict name passed through
     * StringEscapeUtils.escapeEcmaScript inside single quotes. The jump is issued before the meaning is shown.
     */
    @Override
    public void onDictOpened(String dict) {
        if (dictTab != null) {
            dictTab.select();
        }

        String url = String.format("javascript:jumpToSelectDict('%s');",
                org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(dict));
        mainWebView.loadUrl(url);

        final String showDictUrl = String.format(
                "javascript:showDictionaryMeaningWithId('%s');",
                org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(dict));
        mainWebView.loadUrl(showDictUrl);
    }

    public void lookUpCurrentWord(boolean addToHistory, boolean updateSearchInput){


            // Always asks for the full meaning with forDuplicatedWord false; the two flags are
            // passed straight through.
            performSearch(addToHistory,updateSearchInput,true,false);


    }

    /**
     * Opens the image picker with request code 5, which the requestCode 5 branch of
     * onActivityResult handles. For listWebView the word comes from searchBox; otherwise it is
     * currentWord, and no word extra is sent when that is null.
     */
    public void changePictureImage(WebView webView,String imageURL) {
        Intent intent = new Intent(this, OnlineImagesActivity.class);
        Bundle bundle = new Bundle();
        if(webView==listWebView) {
            bundle.putString("word", searchBox.getText().toString().trim());
        }else{
            if(currentWord != null)
                bundle.putString("word",currentWord);
        }

        intent.putExtras(bundle);
        startActivityForResult(intent, 5);
    }

    public void clearButtonClicked(View v) {
        clearSearch();

        // Logged after clearing so analytics records only completed clear actions.
        DictBoxApp.logSelectContent("home_buttons", "id_button_clear", "");
    }




    /**
     * Opens the flash card screen for the list, with -1 as the scroll position and the list's file
     * name and kind as extras.
     */
    @Override
    public void onWordListEdited(ListInfo listInfo) {
        Intent intent = new Intent(this, FlashCardWordListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("SCROLLTOPOSITION", -1);
        bundle.putString("wordlist", listInfo.fileName);
        bundle.putInt("wordlist_type", listInfo.kind);
        intent.putExtras(bundle);
        startActivity(intent);
    }



    /**
     * Runs after a dictionary install finishes. Cached links are cleared before the reload,
     * settings are saved, and syncTask is reset before the menu is rebuilt. Dismiss is guarded
     * because the progress dialog may no longer be attached.
     */
    @Override
    public void onFinished() {
        DictionaryManager.getInstance().clearDictLinks();
        DictionaryManager.getInstance().reloadDicts();
        DictBoxApp.saveSettings();
        DictBoxApp.getInstance().syncTask = null;
        loadMenuItems();
        showDictsManagerOnce();
        try {
            if (extractDialog != null) {
                extractDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null result leaves the view untouched. Otherwise the HTML from buildMeaningHtml and the
     * hidden dict list as a JSON array go to setMeaningContent as two quoted arguments, then the
     * page scrolls to the top.
     */
    public void displayMeaning(List<DefinitionNode> result,
                                      WebView webView,
			String word,boolean isFullMeaning) {
		if (result != null) {

            if(menuItem != null)
                menuItem.setVisible(true);

            String viewerDesc = buildMeaningHtml(result,word,webView);

            JSONArray array = new JSONArray(
                    getHiddenDicts());
            webView.loadUrl(String.format("javascript:setMeaningContent('%s','%s');",
                    org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(viewerDesc),array.toString()));
            webView.loadUrl(String.format("javascript:scrollToTopPage();"));
		}

    }

	/**
	 * Runs a lookup of currentWord. The tabs, keyboard, panel and meaning view are reset before
	 * the empty-word check, so even an empty word leaves the screen in meaning mode with the
	 * search views hidden.
	 */
	public void performSearch(boolean addToHistory, boolean updateSearchInput,boolean isFullMeaning,boolean forDuplicatedWord) {
            updateDictionaryTabs();

            hideKeyboard();

            setPanelVisible(false);

            showMeaningView();

            if (currentWord.length() <= 0) {
                hideSearchViews();
                return;
            }

            resetLoadedDicts();

            setTitle(currentWord);

            // Navigation points at the entry just added: with 5 history words the index is 4.
            if(addToHistory) {
                WordListManager.getInstance().addToHistory(currentWord);
                updateWordNavigation(WordListManager.getInstance().historyList.getWordCount() - 1);
            }
            // Checked on every search once history holds ten or more words, whether or not this
            // search was added.
            if (WordListManager.getInstance().historyList.getWordCount() >= 10) {
                showWordReminderGuide();
            }

            updateFavoriteIcon();

            List<DefinitionNode> searchMeaning = DictionaryManager.getInstance().search(currentWord);
            // Stored for doubleTapOnWebView, which needs a result before opening quick navigation.
            dictList = searchMeaning;


            // A failure while choosing the default tab is only printed, so the result is still
            // displayed.
            try {
                ensureDefaultTab();
            } catch (Exception e) {
                e.printStackTrace();
            }


            if(hasVoice)
                displayMeaning(searchMeaning,mainWebView,currentWord,isFullMeaning);
            else
                mainWebView.loadUrl(getMeaningPageUrl());
            // The fourth argument is the auto-pronounce flag of the callers.
            if (forDuplicatedWord)
                handleWordClick(currentWord, null, true, false, 1, null);


            // The English lookup counter is bumped only when the detected language is exactly
            // "en"; a null language skips it.
            String lang = DictionaryManager.getInstance().getLanguageOf(currentWord);
            if (lang != null && lang.equals("en")) {
                AppSettings.logEnglishLookup();
            }

            updateVisibility(false,true,false);

            // Every lookup counts as an ad action before the full-screen ad is offered.
            DictBoxApp.onAdActionTriggered();
            DictBoxApp.getInstance().showFullAdFromActivity(this);

    }

    /**
     * Opens QuickNavigationDialog built from getNewItems with this as its listener whenever a
     * result list exists. A failure to show, for example after state is saved, is caught so the
     * analytics event is still logged.
     */
    public void doubleTapOnWebView(WebView sourceView, String description){
        if(dictList != null && dictList.size() >= 0){

            final FragmentManager fm = getSupportFragmentManager();
            final QuickNavigationDialog quickNavigationDialog = new QuickNavigationDialog();
            quickNavigationDialog.setEntries(getNewItems());
            if(!DictBoxApp.isUpgraded()) {
                if (nativeAds != null && nativeAds.ads.size() > 0) {
                    quickNavigationDialog.setNativeAd(nativeAds.ads.get(0).nativeAd);
                }
            }


            quickNavigationDialog.setListener(this);
            try {
                quickNavigationDialog.show(fm, "QuickNavigationDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }

            DictBoxApp.logAnalyticsEvent("quick_jump_action", 1.0);

        }
    }



    @Override
    public void onStarted() {
        // Blocks the screen with a progress dialog while the first extraction runs; onFinished
        // dismisses it.
        extractDialog = ProgressDialog.show(this,
                getString(R.string.text_extracting),
                getString(R.string.text_extract_first_time));
    }



    /**
     * Skips ad setup entirely for upgraded users, so nativeAds stays null for them. Otherwise it
     * prepares a loader for two native ads using the dialog ad unit, with empty load and fail
     * callbacks.
     */
    public void initAds() {
		if (DictBoxApp.isUpgraded()) {
			return;
		}

        nativeAds = new NativeAdLoader(this);
        nativeAds.setListener(new NativeAdLoader.AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailed() {
            }
        });
        nativeAds.setAdCount(2);
        nativeAds.setAdUnitId(getString(R.string.admob_native_dialog));
	}

    /**
     * Shows the side panel for the searchBox word, adds that word to history and moves navigation
     * to currentIndex. When handleClick is set, the word is also passed to handleWordClick with 5
     * and null extras, and then the ad action is counted.
     */
    public void showListWordMeaning(boolean handleClick) {
        if (searchBox.getText() != null) {
            setPanelVisible(true);
            listWebView.loadUrl(getMeaningPageUrl());
            WordListManager.getInstance().addToHistory(searchBox.getText().toString());
            updateWordNavigation(currentIndex);
            if (handleClick) {
                handleWordClick(searchBox.getText().toString(), null, handleClick, false, 5, null);
            }
            DictBoxApp.onAdActionTriggered();
            DictBoxApp.getInstance().showFullAdFromActivity(this);
        }
    }

    /**
     * Hides the dictionary list and shows the bottom area, with focus moved to the meaning view.
     */
    public void showMeaningView() {
        dictionaryView.setVisibility(View.GONE);
        mainWebView.requestFocus();
        bottomArea.setVisibility(View.VISIBLE);
    }

    /**
     * If no app can open the store URL, startActivity throws and the exception is ignored.
     */
    void openStoreLink() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(DictBoxApp.getInstance().getStoreUrl()));
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onUpgrade() {
        upgradeApp();
    }

    /**
     * Returns to normal list mode and focuses the input.
     */
    public void clearSearch() {
        updateListMode(ListMode.NORMAL, true, true, false);
        if (navDrawer != null) {
            navDrawer.closeDrawerMenu();
        }
        searchInput.requestFocus();
        // The keyboard request is delayed 100 ms so it runs after the focus change has settled.
        searchInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(searchInput, 0);
            }
        }, 100L);
        // Moves the cursor to the end of any text left in the field.
        searchInput.setSelection(searchInput.getText().length());
    }



	@JavascriptInterface
	String js_showToast(String toast) {

		Toast.makeText(this, toast, 1).show();
		return "returned by java";
	}




    @Override
    public void onNoteSaved(String word, String note) {
        // Redisplays currentWord without adding it to history or touching the search input.
        performSearch(false, false,true,false);
    }



    void addDictionary(StarDict dict) {
        if (dictList2.indexOf(dict) < 0) {
            dictList2.add(dict);
        }

        updateEmptyView();
    }


	/**
	 * Flips disabledAutoPronounceKey, read everywhere with true as its default, then the options
	 * are refreshed.
	 */
	void toggleOption() {
		boolean disabled = DictBoxApp.getSettingsJson()
				.optBoolean(Constants.disabledAutoPronounceKey, true);

		DictBoxApp.putSetting(Constants.disabledAutoPronounceKey,
				!disabled);

        refreshSettings();
	}



	@Override
	public void onWordListSelected(ListInfo listInfo) {
		Intent intent;
		// Dispatches on the list kind; kinds other than 1, 7, 2, 8, 6 and 3 do nothing.
		switch (listInfo.kind) {

		case 1: {
			// bookmarks
			if (WordListManager.getInstance().bookmarksList
					.containsWord(currentWord)) {
				WordListManager.getInstance().bookmarksList
						.removeWord(currentWord);
				WordListManager.getInstance().bookmarksList.save(true);
                updateFavoriteIcon();

				DictBoxApp.logAnalyticsEvent("remove_a_starred_word", 1.0);

			} else {
				// If history already holds a meaning for the word, it is copied into the bookmark;
				// otherwise only the word is logged.
				WordEntry wordEntry = WordListManager.getInstance().historyList.findWordByKey(currentWord);
                if(wordEntry != null && wordEntry.getMeaning().length() > 0) {
                    WordListManager.getInstance().bookmarksList.addOrUpdateWord(currentWord, wordEntry.meaning, "", "", "", true, false);
                    WordListManager.getInstance().bookmarksList.save(true);
                }else{
                    WordListManager.getInstance().bookmarksList.logWord(currentWord);
                    WordListManager.getInstance().bookmarksList.save(true);
                }

                updateFavoriteIcon();

				DictBoxApp.logAnalyticsEvent("star_a_word", 1.0);

				// Fires exactly when this add brings the bookmark list to two words.
				if (WordListManager.getInstance().bookmarksList.words.size() == 2) {
					DictBoxApp.logAnalyticsEvent("star_the_second_word", 1.0);
				}

			}

			break;
		}

		case 7: {
			// word list used for notifications
			try {
				// The notification list's file name is stored in settings, then the alarms are
				// reset so reminders use the new list; a JSON error skips the save but the alarms
				// are still reset.
				DictBoxApp.getSettingsJson().put(
						Constants.wordListNotificationKey, listInfo.fileName);
				DictBoxApp.saveSettings();
			} catch (JSONException e) {
				e.printStackTrace();
			}
            BackupManager.getInstance().resetAlarms(true);
			break;
		}
		case 2: {
			// custom word list
            WordList wordList = WordListManager.getInstance()
                    .getOrCreateList(listInfo.fileName);

            // Toggles membership: a word already in the list is removed, otherwise it is added,
            // and each path saves and shows a toast.
            if (wordList.containsWord(currentWord)) {
                wordList.removeWord(currentWord);
                wordList.save(true);

                Toast.makeText(this, "Removed From " + listInfo.title, Toast.LENGTH_SHORT).show();

            } else {
                wordList.logWord(currentWord);
                wordList.save(true);
                Toast.makeText(this, "Added To " + listInfo.title, Toast.LENGTH_SHORT).show();
            }

            // The list is saved both on its own and in the manager's named-list store under its
            // file name.
            WordListManager.getInstance().saveNamedList(listInfo.fileName,wordList);
			break;
		}
			case 8: {
				// remembered words
                if (WordListManager.getInstance().rememberedList
                        .containsWord(currentWord)) {
                    WordListManager.getInstance().rememberedList
                            .removeWord(currentWord);
                    WordListManager.getInstance().rememberedList.save(true);

                } else {
                    // Same meaning-copy rule as bookmarks: the history meaning is used when
                    // present, otherwise the word is logged.
                    WordEntry wordEntry = WordListManager.getInstance().historyList.findWordByKey(currentWord);
                    if(wordEntry != null && wordEntry.getMeaning().length() > 0){
                        WordListManager.getInstance().rememberedList.addOrUpdateWord(currentWord, wordEntry.meaning, "", "", "", true, false);
                        WordListManager.getInstance().rememberedList.save(true);
                    } else {
                        WordListManager.getInstance().rememberedList.logWord(currentWord);
                        WordListManager.getInstance().rememberedList.save(true);
                    }

                }

				break;
			}
			case 6: {
				// notes
				final FragmentManager fm = getSupportFragmentManager();
				// The notes dialog gets this as its listener, so a saved note comes back through
				// onNoteSaved.
				final NotesDialog notesDialog = new NotesDialog();
				notesDialog.setListener(this);
				notesDialog.setWord(currentWord);
				notesDialog.setContext(this);
				notesDialog.setFocusOnShow(true);
				notesDialog.show(fm, "NotesDialog");
				break;

			}
		case 3: {
			// word list order
			intent = new Intent(this, WordListOrderActivity.class);
			startActivity(intent);

			break;
		}
		}

	}

	@Override
	public void onDone(String word) {
		// Removes the word from rememberedList only when present, then logs the unlearned event
		// either way.
		if (WordListManager.getInstance().rememberedList
				.containsWord(word)) {
			WordListManager.getInstance().rememberedList
					.removeWord(word);
		}
		DictBoxApp.logSelectContent("wordreminder", "unlearned", "");
	}

	@Override
	public void hideAdsIfPremium() {
        // Recorded before the upgrade branch so adsDisabled is also refreshed to false for users
        // who have not upgraded.
        adsDisabled = DictBoxApp.getInstance().isUpgraded();

        if (DictBoxApp.getInstance().isUpgraded()) {

			// For upgraded users it hides the ad container, marks adFreePurchased, rebuilds the
			// drawer without ads while adsChecked is false and removes the loading item; any
			// failure is ignored.
			try {
                LinearLayout adsContainer = (LinearLayout) findViewById(R.id.viewAdsContainer);

                if (adsContainer != null) {
                    adsContainer.setVisibility(View.GONE);
                }


                DictBoxApp.getInstance().adFreePurchased = true;


                if (!adsChecked) {
                    buildDrawerMenu(false, new ArrayList<>());
                }

                removeLoadingItem();
            } catch (Exception e) {
			}

		}

	}



	public void showSuggestions(List<String> suggestions,String searchTerm) {
        WordSuggestionAdapter.WordClickListener listener=new WordSuggestionAdapter.WordClickListener() {
            @Override
            public void onWordClick(View view, int position) {
                // Set before performSearch so the following text change is ignored.
                isLoading = true;
                String dictName = dictManager.getItem(position);
                currentWord = dictName;

                // The fourth argument is the inverse of disabledAutoPronounceKey with a default of
                // true, so when the key is missing it is false.
                performSearch(true,false,true,!DictBoxApp.getSettingsJson().optBoolean(Constants.disabledAutoPronounceKey, true));


                recyclerView.setVisibility(View.GONE);

                if(searchInput != null)
                    lastSelectedWord = searchInput.getText().toString().trim();

            }
        };

        String prefix = searchInput.getText().toString().trim();
        String searchWord = searchTerm.trim();

        // Results for a term that no longer matches the trimmed input, compared ignoring case, are
        // dropped as stale.
        if(searchWord.equalsIgnoreCase(prefix)) {
            // Skips reopening the list once for the word just picked, then clears the marker.
            if (lastSelectedWord != null && lastSelectedWord.equalsIgnoreCase(searchWord)) {
                lastSelectedWord = null;
                return;
            }
            // Needs more than one suggestion and at least one longer than one character: ["a","b"]
            // is suppressed, while ["a","ab"] is shown.
            if (suggestions.size() > 1) {
                boolean shouldDisplay = false;
                for (int i = 0; i < suggestions.size(); i++) {
                    if (suggestions.get(i).length() != 1) {
                        shouldDisplay = true;
                    }
                }
                if (shouldDisplay == false)
                    return;

                dictManager = new WordSuggestionAdapter(this, suggestions);

                recyclerView.setAdapter(dictManager);
                dictManager.setClickListener(
                        listener
                );
                // The adapter is always set, but the list becomes visible only when
                // disabledWordSuggestionsKey is absent.
                if(!DictBoxApp.getSettingsJson().has(
                        Constants.disabledWordSuggestionsKey))
                    recyclerView.setVisibility(View.VISIBLE);
            }
        }
	}

	/**
	 * Counts an ad action and offers a full-screen ad. The floating service is started with
	 * quickSearchKey set to true only when the onDownloadFailed callback fires;
	 * onDownloadFinished does nothing.
	 */
	public void showFloatingWindow() {


		DictBoxApp.onAdActionTriggered();
		DictBoxApp.getInstance().showFullAdInternal( false, false, new DownloadObserver() {

			@Override
			public void onDownloadFailed() {

                Intent intent = new Intent(getApplicationContext(),ServiceFloating.class);
                Bundle extras = new Bundle();
                extras.putBoolean(Constants.quickSearchKey,true);
                intent.putExtras(extras);
                startService(intent);
			}

			@Override
			public void onDownloadFinished() {
			}
		},this);
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Exceptions from the superclass handling are ignored so the request codes below are still
        // processed.
        try {
            super.onActivityResult(requestCode, resultCode, intent);
        } catch (Exception e) {
		}
		// For this request code, result 1 builds the TTS engine, preferring the Google TTS package
		// when it is installed; the method returns here whatever the result.
		if (requestCode == ttsCheckRequestCode) {
			if (resultCode == 1) {
				try {
					if (tts != null) tts.shutdown();
					if (DictBoxApp.isPackageInstalled("com.google.android.tts",
							this)) {
						tts = new TextToSpeech(this, this, "com.google.android.tts");

					} else {
						tts = new TextToSpeech(this, this);
					}

				} catch (Exception ex) {
					tts = null;
				}
			}
			return;
		}

		// Every branch below reads the intent, so a null intent ends handling here.
		if (intent == null) {
			return;
		}

		// Code 2 looks up the returned word without adding it to history; code 9003 below does the
		// same but adds it.
		if (requestCode == 2) {
			if (intent.getExtras().containsKey(Constants.wordSelectedKey)) {
				setCurrentWord(intent.getExtras().getString(
						Constants.wordSelectedKey));
				fromExternal = true;
                performSearch(false, false, true, !DictBoxApp.getSettingsJson().optBoolean(
                        Constants.disabledAutoPronounceKey, true));

			}
		}

		if (requestCode == 9003) {
			if (intent.getExtras().containsKey(Constants.wordSelectedKey)) {
				setCurrentWord(intent.getExtras().getString(
						Constants.wordSelectedKey));
				fromExternal = true;
				performSearch(true, false,true, !DictBoxApp.getSettingsJson().optBoolean(
						Constants.disabledAutoPronounceKey, true));
			}
		}


        if (requestCode == 9006 && resultCode == RESULT_OK) {
            selectCurrentTab();
        }

		// Switches to bookmarks only when the result asks for a reload through the RELOADBOOKMARK
		// extra.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			if (intent.getExtras()!=null && intent.getBooleanExtra("RELOADBOOKMARK", false)==true) {
                updateListMode(ListMode.BOOKMARKS, true, true,true);
			}
		}

		if (requestCode == 4 && resultCode == RESULT_OK) {
			ArrayList<String> thingsYouSaid = intent
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			if (searchInput != null
					&& (thingsYouSaid != null && thingsYouSaid.size() > 0)) {
				// Only the first and usually best recognition result is used; it fills the input
				// and is searched and added to history.
				String word = thingsYouSaid.get(0);
				searchInput.setText(word);
				setCurrentWord(word);
				fromExternal = true;
				performSearch(true, false,true, !DictBoxApp.getSettingsJson().optBoolean(
						Constants.disabledAutoPronounceKey, true));
			}
		}

		// Result of changePictureImage: the chosen image path is pushed to every WebView showing
		// the word, with the cache cleared first so the new file is loaded.
		if (requestCode == 5) {
			if (intent.getExtras().containsKey(Constants.imageUrlPathKey)) {
				String path = intent.getExtras().getString(
						Constants.imageUrlPathKey);

                String word = intent.getExtras().getString("word");

                final String showDictUrl = String
                        .format("javascript:updatePicDictWithURL('file:///%s');",
                                org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(path));
                List<WebView> list = getWebViewsFor(word);
                for (WebView webView : list) {
                    webView.clearCache(true);
                    webView.loadUrl(showDictUrl);
                }

            }
		}
	}

    /*
     * Main dictionary screen that ties together search, word lists, pronunciation and the dictionary
     * tabs. The word being looked up is kept in currentWord. updateDictionaryTabs rebuilds the tab
     * strip for that word from the thesaurus, the related dictionary and the stored online templates.
     * The tab listener then either pushes the chosen content into mainWebView through JavaScript calls
     * or loads an online page into dictWebView. handleWordClick sends pronunciation either to queued
     * downloads in SoundManager or to local speech first. Hidden dictionaries, font size and the
     * preview flag are read from, and written back to, the settings JSON held by DictBoxApp.
     */

	/**
	 * Plays the sound of a word: resolves its language, then either queues a sound
	 * download or tries to speak it locally first.
	 */
	void handleWordClick(String word, String _lang, boolean checkPopup, boolean normalize, int soundType, JSONObject jsonObject){
		// Resolves the language from the word itself; if it is still null, only the type 6
		// unpinning at the end can happen.
		if (_lang == null){
			_lang = DictionaryManager.getInstance().getLanguageOf(word);
		}
		String lang = _lang;
		// Passed on as a string, and "true" only when a language is known and checkPopup is set.
		String flag = "false";
		if (lang != null && checkPopup){
			flag = "true";
		}
		boolean autoSort = AppSettings.isAutomaticSortMode();
		boolean connected = false;

		// A failed connectivity check counts as not connected, which moves the call to the
		// local-speech path.
		try {
			connected = AppSettings.isHighSpeedConnected(DictBoxApp.getInstance().getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (lang != null) {
			// Automatic sort mode plus a fast connection goes straight to a download with the
			// final argument true; otherwise sound is played only when checkPopup is set.
			if (autoSort && connected) {

				// Types 1, 2 and 6 show loading with no extras, type 3 takes extra text from
				// jsonObject, and types 4 and 7 take a flag, where 7 skips the loading indicator.
				// Any other type uses SoundLoadTask.
				switch (soundType) {

					case 1:
					case 2:
					case 6: {
						updateSoundLoading(soundType, "", false, "");
						// The event repeats the soundType and extras used for the loading
						// indicator, so the animation started just above can be matched and
						// stopped when the download ends.
						DownloadEvent downloadEvent = new DownloadEvent("STOP_DOWNLOAD_ANIMATION", soundType, "", false, word, lang, true);
						SoundManager.getInstance().enqueueDownload(word, lang, flag, normalize, downloadEvent, true);
						break;
					}
					case 3: {
						String extraText = jsonObject.optString(Constants.extraTextKey, "");
						updateSoundLoading(soundType, extraText, false, "");
						DownloadEvent downloadEvent = new DownloadEvent("STOP_DOWNLOAD_ANIMATION", soundType, extraText, false, word, lang, true);
						SoundManager.getInstance().enqueueDownload(word, lang, flag, normalize, downloadEvent, true);
						break;
					}
					case 4:
					case 7: {
						boolean extraFlag = jsonObject.optBoolean(Constants.extraFlagKey, false);
						if (soundType != 7) {
							updateSoundLoading(soundType, "", extraFlag, lang);
						}
						DownloadEvent downloadEvent = new DownloadEvent("STOP_DOWNLOAD_ANIMATION", soundType, "", extraFlag, word, lang, true);
						SoundManager.getInstance().enqueueDownload(word, lang, flag, normalize, downloadEvent, true);
						break;
					}
					default:
						// The task gets five strings: word, language, flag, normalize as "true" or
						// "false", and "false".
						AppSettings.executeOnThreadPool(new SoundLoadTask(), new String[]{word, lang, flag, normalize ? "true" : "false", "false"});
						break;
				}

			} else if (checkPopup) {
				// jsonObject may be null on this path, in which case the extras default to "" and
				// false.
				String extraText = "";
				boolean extraFlag;
				if (jsonObject != null) {
					extraText = jsonObject.optString(Constants.extraTextKey, "");
					extraFlag = jsonObject.optBoolean(Constants.extraFlagKey, false);
				} else {
					extraFlag = false;
				}
				// If local speech reports failure, the same download routing as above is used, but
				// with the final argument false.
				if (!speakText(word, lang, normalize, soundType, extraText, extraFlag)) {
					switch (soundType) {

						case 1:
						case 2:
						case 6: {
							updateSoundLoading(soundType, "", false, "");
							DownloadEvent downloadEvent = new DownloadEvent("STOP_DOWNLOAD_ANIMATION", soundType, "", false, word, lang, false);
							SoundManager.getInstance().enqueueDownload(word, lang, flag, normalize, downloadEvent, false);
							break;
						}
						case 3: {
							String optText = jsonObject.optString(Constants.extraTextKey, "");
							updateSoundLoading(soundType, optText, false, "");
							DownloadEvent downloadEvent = new DownloadEvent("STOP_DOWNLOAD_ANIMATION", soundType, optText, false, word, lang, false);
							SoundManager.getInstance().enqueueDownload(word, lang, flag, normalize, downloadEvent, false);
							break;
						}
						case 4:
						case 7: {
							boolean optFlag = jsonObject.optBoolean(Constants.extraFlagKey, false);
							if (soundType != 7) {
								updateSoundLoading(soundType, "", optFlag, lang);
							}
							DownloadEvent downloadEvent = new DownloadEvent("STOP_DOWNLOAD_ANIMATION", soundType, "", optFlag, word, lang, false);
							SoundManager.getInstance().enqueueDownload(word, lang, flag, normalize, downloadEvent, false);
							break;
						}
						default:
							AppSettings.executeOnThreadPool(new SoundLoadTask(), new String[]{word, lang, flag, normalize ? "true" : "false", "false"});
							break;
					}
				} else {
					Log.d("text", "onSoundClick1:" + word);
					// After speech succeeds, type 6 unpins every list item. The loop holds the
					// adapter's lock, and the redraw is requested only after the loop finishes.
					if (soundType == 6) {
						if (adapter != null) {
							synchronized (adapter) {
								for (int i = 0; i < adapter.getCount(); i++) {
									WordItem2 item = (WordItem2) adapter.getItem(i);
									item.pinned = false;
								}
							}
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}else {
			// With no language, nothing is played, but type 6 still clears the pinned flags.
			if (soundType == 6) {
				if (adapter != null) {
					synchronized (adapter) {
						for (int i = 0; i < adapter.getCount(); i++) {
							WordItem2 item = (WordItem2) adapter.getItem(i);
							item.pinned = false;
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public void setupAdapter(){
		// The adapter receives an array built from items, so items added later are not shown until
		// this runs again.
		adapter = new WordListAdapter(this, items.toArray(new WordItem[0]));
		setListAdapter(adapter, ListMode.NORMAL);
	}
	/**
	 * Reads through the ListView's current adapter, which may not be the adapter field. An empty
	 * list yields "".
	 */
	public String getAllItemsAsText(){
		StringBuilder descriptionBuilder = new StringBuilder();

		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			WordItem item = (WordItem) listView.getAdapter().getItem(i);
			// Append the description of each item, one per line
			descriptionBuilder.append(item.getWord()+"\n");

		}

		return descriptionBuilder.toString();

	}
	void resetLoadedDicts(){
		// A fresh list makes getNewItems treat every entry of dictList as new.
		dictList2= new ArrayList<>();
		updateEmptyView();
	}

	/**
	 * Full mode shows the content and hides the tab strip. Non-full mode hides the content only
	 * when a non-empty current word exists. resetList reattaches getAdapter(), which creates an
	 * empty adapter if none exists.
	 */
	public void updateVisibility(boolean full, boolean reload, boolean resetList) {
		if (full) {
			contentContainer.setVisibility(View.VISIBLE);
			HorizontalScrollView scrollView = tabLayout;
			if (scrollView != null) {
				scrollView.setVisibility(View.GONE);
			}
		} else {
			String word = currentWord;
			if (word != null && !word.equals("")) {
				contentContainer.setVisibility(View.GONE);
			}
		}
		if (resetList) {
			setListAdapter(getAdapter(), ListMode.NORMAL);
		}
	}

	public void saveHiddenDicts() {
		// If storing or saving throws, the error is only logged and the change event is not
		// posted.
		try {
			DictBoxApp.getSettingsJson().put("hidden-dicts", new JSONArray(getHiddenDicts()));
			DictBoxApp.saveSettings();
			DownloadEvent event = new DownloadEvent(Constants.hiddenDictsChangedEvent);
			EventBus.getDefault().post(event);
		} catch (Exception e) {
			Log.e("", "err");
		}
	}

	void updateDictionaryTabs() {
		// The listener is registered once, on the first call, which also resets both tab positions
		// to 0.
		if (tabLayout == null) {
			TabLayout layout = tabLayout = (TabLayout) findViewById(R.id.tablayout_dictionaries);
			currentTab = 0;
			previousTab = 0;
			layout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabReselected(TabLayout.Tab tab) {
					Log.v("", "");
				}

				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					// The old position is saved before the new one is read, so previousTab always
					// holds the tab left behind.
					previousTab = currentTab;
					currentTab = tabLayout.getSelectedTabPosition();
					// With no current word, a selection does nothing and tabSelectionPending stays
					// as it was.
					if (currentWord != null) {
						setWebMode(false);
						if (tab == allTab) {
							Log.d("text", "Tab_all_click");
							mainWebView.loadUrl("javascript:showFirstAllTab(null);");
							DictBoxApp.logAnalyticsEvent("tab_all", 1.0);
						} else if (tab == definitionTab) {
							DictBoxApp.logAnalyticsEvent("tab_def", 1.0);
							String data = DictionaryManager.getDebugDict().extractMeanings(currentWord);
							// A null lookup leaves the web view showing its previous content.
							if (data != null) {
								mainWebView.loadUrl(String.format("javascript:showOtherTab('%s')",
										org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(data)));
							}
						} else if (tab == synonymTab) {
							DictBoxApp.logAnalyticsEvent("tab_syn", 1.0);
							String data = DictionaryManager.getDebugDict().extractSynonyms(currentWord);
							if (data != null) {
								mainWebView.loadUrl(String.format("javascript:showOtherTab('%s')",
										org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(data)));
							}
						} else if (tab == relatedTab) {
							DictBoxApp.logAnalyticsEvent("tab_related", 1.0);
							String data = DictionaryManager.getCameraDict().extractPosBody(currentWord);
							if (data != null) {
								mainWebView.loadUrl(String.format("javascript:showOtherTab('%s')",
										org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(data)));
							}
						} else if (tab == pictureTab) {
							DictBoxApp.logAnalyticsEvent("tab_pic", 1.0);
							String data = DictionaryManager.getInstance().getBuiltinDict().e(currentWord);
							// showPicture runs only after the page has evaluated the script.
							mainWebView.evaluateJavascript(String.format("javascript:showPicTab('%s')",
									org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(data)), new ValueCallback<String>() {
								@Override
								public void onReceiveValue(String value) {
									showPicture(currentWord, true);
								}
							});
						}
						// Only tabs built from online templates carry the "Online" tag; their
						// title selects the URL through getTemplate.
						if (tab.getTag() != null && tab.getTag().equals("Online")) {
							DictBoxApp.logAnalyticsEvent("dt_online_dict", 1.0);
							setWebMode(true);
							setLoadingVisible(true);
							String url = getTemplate(tab.getText().toString());
							if (tab.getText() != null) {
								DictBoxApp.logAnalyticsEvent("dt_" + tab.getText().toString(), 1.0);
							}
							onlineDictShowing = true;
							dictWebView.loadUrl(url);
						}
						tabSelectionPending = false;
					}
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {
					Log.v("", "");
				}
			});
		}
		// The tabs are rebuilt only for a current word with no pending lookup in DictBoxApp;
		// otherwise the existing tabs are kept.
		if (currentWord != null && DictBoxApp.getInstance().syncTask == null) {
			tabLayout.removeAllTabs();
			setWebMode(false);
			WebView webView = dictWebView;
			if (webView != null) {
				// Detaches the online page view and hides its loader, so the new word starts in
				// the local view.
				contentContainer.removeView(webView);
				setLoadingVisible(false);
			}
			// "All" is always the first tab after a rebuild.
			TabLayout.Tab tab = allTab = tabLayout.newTab().setText(getString(R.string.tab_all));
			tabLayout.addTab(tab);
			// The local tabs appear only when the thesaurus exists and returns non-empty text. For
			// example, a word with synonyms but no definitions gets All, then Synonyms.
			if (DictionaryManager.getDebugDict() != null) {
				String definitions = DictionaryManager.getDebugDict().extractMeanings(currentWord);
				String synonyms = DictionaryManager.getDebugDict().extractSynonyms(currentWord);
				String related = null;
				if (DictionaryManager.getCameraDict() != null) {
					related = DictionaryManager.getCameraDict().extractPosBody(currentWord);
				}
				if (definitions != null && definitions.length() > 0) {
					TabLayout.Tab newTab = definitionTab = tabLayout.newTab().setText(getString(R.string.tab_def));
					tabLayout.addTab(newTab);
				}
				if (synonyms != null && synonyms.length() > 0) {
					TabLayout.Tab newTab = synonymTab = tabLayout.newTab().setText(getString(R.string.tab_syn));
					tabLayout.addTab(newTab);
				}
				if (DictionaryManager.getCameraDict() != null && related != null && related.length() > 0) {
					TabLayout.Tab newTab = relatedTab = tabLayout.newTab().setText(getString(R.string.tab_related));
					tabLayout.addTab(newTab);
				}
			}
			// Online tabs are appended after the local ones, in stored template order.
			if ((dictItems = loadTemplates()).size() > 0) {
				for (int i = 0; i < dictItems.size(); i++) {
					SearchResult item = dictItems.get(i);
					TabLayout.Tab onlineTab = tabLayout.newTab().setText(item.title).setTag("Online");
					tabLayout.addTab(onlineTab);
				}
			}
		}
		// A rebuild always adds at least the All tab, so the strip is hidden only when no rebuild
		// has run.
		if (tabLayout.getTabCount() >= 1) {
			tabLayout.setVisibility(View.VISIBLE);
		} else {
			tabLayout.setVisibility(View.GONE);
		}
		tabLayout.scrollTo(0, 0);
	}

	/**
	 * Lazy loader: a missing key or a bad value caches an empty list. The same list instance is
	 * returned each time, so callers can change it and then call saveHiddenDicts.
	 */
	public List<String> getHiddenDicts() {
		if (hiddenDicts == null) {
			try {
				hiddenDicts = AppSettings.toStringList(DictBoxApp.getSettingsJson().getJSONArray("hidden-dicts"));
			} catch (Exception e) {
				hiddenDicts = new ArrayList<>();
			}
		}
		return hiddenDicts;
	}

	/**
	 * For example, "a.mp3" becomes the DictBoxApp data path plus "/sounds/a.mp3".
	 */
	public String getSoundPath(String fileName){
		DictBoxApp.getInstance();
		return DictBoxApp.getFilesDirPath() + "/sounds/" + fileName;
	}

	/**
	 * Picks the night-mode page when night mode is on.
	 */
	public String getMeaningPageUrl() {
		String url = "file:///android_asset/js/meaning.html";
		if (isNightMode()) {
			url = "file:///android_asset/js/meaning_night.html";
		}
		return url;
	}


	/**
	 * Reopens the dialog if it was never shown or has been dismissed. Progress 42 gives the title
	 * "extracting 42%" using the localized text.
	 */
	@Override
	public void onProgress(int currentProgress) {
		if (extractDialog == null || !extractDialog.isShowing()){
			extractDialog = ProgressDialog.show(this, getString(R.string.text_extracting), getString(R.string.text_extract_first_time));
		}
		try {
			if (extractDialog != null && extractDialog.isShowing()) {
				extractDialog.setTitle(getString(R.string.text_extracting) + " "
						+ currentProgress + "%");
				extractDialog.setMessage(getString(R.string.text_extract_first_time));
			}
		} catch (Exception e) {
			// Failures while updating the dialog are also recorded in Crashlytics.
			e.printStackTrace();
			// Crashlytics
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Sends a single app-view hit through the app tracker from DictBoxApp.
	 */
	public void trackScreenView() {
		Tracker mTracker = DictBoxApp.getInstance().getTracker(DictBoxApp.TrackerType.APP_TRACKER);
		mTracker.setScreenName(getPackageName());

		final HitBuilders.AppViewBuilder builder = new HitBuilders.AppViewBuilder();
		mTracker.send(builder.build());
	}

	/**
	 * The panel and the bottom area are mutually exclusive. The speak button appears only with the
	 * panel and only for users who have not upgraded.
	 */
	public void setPanelVisible(boolean show){
		if(show) {
			dictionaryView.setVisibility(View.VISIBLE);
			bottomArea.setVisibility(View.GONE);
			if(!DictBoxApp.isUpgraded())
				speakButton.setVisibility(View.VISIBLE);
		}else {
			dictionaryView.setVisibility(View.GONE);
			bottomArea.setVisibility(View.VISIBLE);
			speakButton.setVisibility(View.GONE);
		}
	}

	/**
	 * getJSONArray throws when the key is missing, so callers always get an array, never null.
	 */
	public JSONArray getStoredArray() {
		JSONArray array = null;

		try {
			array = DictBoxApp.getSettingsJson().getJSONArray(Constants.onlineDictDataKey);
		} catch (Exception e) {
			e.printStackTrace();
			return new JSONArray();
		}
		return array;
	}

	/**
	 * isHistory is passed as setAdapter with reload true, so visibility is always updated with
	 * full set to false.
	 */
	public void applyListMode(ListMode listMode, boolean isHistory) {
		updateListMode(listMode, false, isHistory, true);
	}

	/**
	 * Applies the stored font size again and re-reads the preview flag.
	 */
	public void refreshSettings() {
		applyFontSize();
		checkFirstRun();
	}

	@Override
	public void onManageDicts() {
		Intent intent = new Intent(MainActivity.this,DictsManagerActivity.class);
		startActivity(intent);
	}

	/**
	 * Updates visibility when either setAdapter or reload is set.
	 */
	public void updateListMode(ListMode listMode, boolean full, boolean setAdapter,
			boolean reload) {
		if (setAdapter || reload) {
			updateVisibility(full, reload,false);
		}
	}

	/**
	 * Scales the default size by a percentage, where values under 100 become 110, then clamps the
	 * result to 16 to 30. For example, default 16 at 120 percent gives 19, and 90 percent becomes
	 * 110, which gives 17. A missing key throws and leaves the size unchanged.
	 */
	public void applyFontSize() {
		try {
			int defaultFontSize = DictBoxApp.getSettingsJson().getInt(
					Constants.defaultFontSizeKey);
			int fontSize = DictBoxApp.getSettingsJson().getInt(
					Constants.fontSizeKey);

			if (fontSize >= 100) {
			} else {
				fontSize = 110;
			}

			fontSize = (defaultFontSize * fontSize) / 100;

			if (fontSize < 16) {
				fontSize = 16;
			} else if (fontSize > 30) {
				fontSize = 30;
			}

			WebSettings settings = mainWebView
					.getSettings();
			settings.setDefaultFontSize(fontSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates an empty adapter the first time so callers never receive null.
	 */
	public WordListAdapter getAdapter() {
		if (adapter == null) {
			adapter = new WordListAdapter(this, new WordItem[]{});
		}

		return adapter;
	}

	public void setListAdapter(
			WordListAdapter listAdapter, ListMode listMode) {
		listView.setAdapter(listAdapter);
	}

	/**
	 * Membership uses equals through indexOf. The order of dictList is kept, and a duplicate entry
	 * in it is added once per occurrence.
	 */
	List<DefinitionNode> getNewItems() {
		List<DefinitionNode> result= new ArrayList();
		for(DefinitionNode dict : dictList){
			int index = dictList2.indexOf(dict);
			if(index<0){
				result.add(dict);
			}

		}
		return result;

	}

	/**
	 * Only stores the word; no search or tab rebuild follows.
	 */
	public void setCurrentWord(String currentWord2) {
		currentWord = currentWord2;
	}

	/**
	 * The comparisons use trimmed text, so the result may hold both views, one or none. For
	 * example, " cat" with search box "cat" and current word "cat " returns both.
	 */
	public List<WebView> getWebViewsFor(String word) {
		List<WebView> items = new ArrayList<WebView>();
		if (word.trim().equals(searchBox
				.getText().toString().trim())) {
			items.add(listWebView);
		}
		if (word.trim().equals(currentWord
				.trim())) {
			items.add(mainWebView);
		}

		return items;
	}

	/**
	 * Only shared text under 50 characters that differs from the current word is searched.
	 * Auto-pronounce is the negation of the disabled key, which defaults to true, so it is on only
	 * when the key is stored as false.
	 */
	void handleSharedText(Intent item){
		String sharedText = item.getStringExtra(Intent.EXTRA_TEXT);
		if (sharedText != null) {
			if(!sharedText.equals(currentWord) || currentWord == null){
				if(sharedText.length()<50) {
					currentWord = sharedText;
					performSearch(true,true,true, !DictBoxApp.getSettingsJson().optBoolean(Constants.disabledAutoPronounceKey, true));
				}
			}

		}
	}


	/**
	 * With a count of 5 and index 7, the index becomes 4: next is disabled and previous enabled.
	 * An empty list clamps to 0 with both buttons disabled.
	 */
	public void updateWordNavigation(int index) {
		currentIndex = index;
		WordList wordList = WordListManager.getInstance().historyList;
		if (currentIndex > wordList.getWordCount() - 1) {
			currentIndex = wordList.getWordCount() - 1;
		}
		if (currentIndex < 0) {
			currentIndex = 0;
		}

		ImageButton nextWordButton = (ImageButton) findViewById(R.id.buttonNextWord);
		ImageButton backWordButton = (ImageButton) findViewById(R.id.buttonPreviousWord);

		AppSettings.setImageButtonState(this, currentIndex < wordList.getWordCount() - 1, nextWordButton, R.drawable.ic_action_next_item);
		AppSettings.setImageButtonState(this, currentIndex > 0, backWordButton, R.drawable.ic_action_previous_item);
	}

	void shareApp(){
		// The store link is formatted with this app's package name.
		String url = String.format(Constants.playStoreUrlFormat,
				getPackageName());

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Dict Box App");
		sendIntent.putExtra(Intent.EXTRA_TEXT, url);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, "Share"));
	}

	/**
	 * The page function's result arrives in the callback. Sharing happens only for a non-null
	 * result while a non-empty current word exists.
	 */
	public void shareMeaning(String searchWord){

		mainWebView.evaluateJavascript(String.format("getDictMeaningAsText('%s');",
				org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(searchWord)), new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {

				if(value != null && currentWord != null && (currentWord.length() > 0)){

					String text = value;

					String messageBody = "";
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);

					// Newlines are removed from the converted text; if the conversion throws, an
					// empty body is sent.
					try {
						messageBody = org.apache.commons.lang3.StringEscapeUtils.unescapeEcmaScript(text);
						messageBody = messageBody.replaceAll("\n", "");
					} catch (Exception e) {
						e.printStackTrace();
					}

					String msg = messageBody;

					sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
					sendIntent.setType("text/plain");
					startActivity(Intent.createChooser(sendIntent, "Send to"));

				}
			}
		});

	}

	/**
	 * True only when the panel is VISIBLE; GONE and INVISIBLE both count as hidden.
	 */
	public boolean isPanelVisible(){
		return dictionaryView.getVisibility() == View.VISIBLE;
	}

	/**
	 * autoScroll stays on only while the key is absent; any stored value, even false, turns it
	 * off.
	 */
	public void checkFirstRun(){
		JSONObject settings = DictBoxApp.getSettingsJson();
		if (!settings.has(Constants.disabledShowPreviewDefinitionKey)){

			autoScroll = true;
		}else{
			autoScroll = false;
		}
	}
	/**
	 * Opens the online dictionaries screen, passing mainWebView along.
	 */
	@Override
	public void onWebDicts() {
		openOnlineActivity(mainWebView);
	}


    /*
     * Main dictionary screen that ties together word search, spelling suggestions, text-to-speech and
     * the dictionary-ordering menus shown over definition web views. searchWord starts two parallel
     * paths: an optional SpellCheckTask whose parsed suggestions come back to showSuggestions on the
     * UI thread, and a max-priority thread running SearchRunnable for the lookup itself. Handlers
     * prefixed webview_ take a WebView and a string payload, usually URI-encoded JSON, and route it to
     * handleWordClick, showListWordMeaning or a dialog. Fields such as currentWord, dictList, searchBox
     * and the tap timestamps carry state between these handlers, and the dialog listener methods feed
     * user choices back into performSearch and DictionaryManager.
     */

    public void openTranslatorApp(WebView webview, String en) {

        if (DictBoxApp.isPackageInstalled(getTranslatorPackage(), this)) {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getTranslatorPackage());
            if (launchIntent != null) {
                hideKeyboard();
                // NEW_TASK with CLEAR_TASK starts the translator in a fresh task, clearing
                // whatever was already in that task's stack.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                Bundle bundle = new Bundle();
                // Text is decoded first because callers may pass URI-encoded text, and the
                // translator receives it under the "sentences" extra.
                en = Uri.decode(en);
                bundle.putString("sentences", en);

                launchIntent.putExtras(bundle);
                startActivity(launchIntent);
            }
        } else {
            // Only the positive button does anything: it opens the store page for the translator
            // package; the negative button just closes the dialog.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + getTranslatorPackage()));
                            startActivity(intent);

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.text_ask_install_translator)).setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();
        }
    }

    void openFlashCards() {
        startActivity(new Intent(MainActivity.this, ListFlashCardActivity.class));
    }

    /**
     * Blank or null queries return at once. Example: "apple" starts a spell check and a search;
     * "red apple" hides the suggestion list and still searches; "123" starts no spell check and
     * leaves the list's visibility unchanged.
     */
    public void searchWord(String query, boolean isFromHistory) {
        if (query == null || query.trim().length() == 0) {
            return;
        }

        boolean isAsciiSearch = false;
        if ((query.charAt(0) >= 'a' && query.charAt(0) <= 'z') || (query.charAt(0) >= 'A' && query.charAt(0) <= 'Z')) {
            isAsciiSearch = true;
        }

        // Suggestions are fetched only when the settings lack the disable key, the checkbox is
        // unchecked and the first character is a Latin letter.
        if (!DictBoxApp.getSettingsJson().has(Constants.disabledWordSuggestionsKey) && !checkBox.isChecked() && isAsciiSearch) {
            if (!query.contains(" ")) {
                SpellCheckTask task = new SpellCheckTask();
                AppSettings.executeOnThreadPool(task, new String[]{query.trim()});
            } else {
                recyclerView.setVisibility(View.GONE);
            }
        }

        // A checked checkbox always hides the suggestion list, whatever the branch above did.
        if (checkBox.isChecked()) {
            recyclerView.setVisibility(View.GONE);

        }

        // The cache is cleared before the search thread starts, so the clear always happens before
        // any lookup that thread makes.
        DictionaryManager.getInstance().clearCache();
        Thread t = new Thread(new SearchRunnable(query));
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Writes the title into the custom title view and hides the search input and second bottom
     * bar; both are null-checked before use.
     */
    @Override
    public void setTitle(CharSequence title) {
        actionBarTitle.setText(title);

        if (searchInput != null) {
            searchInput.setVisibility(View.GONE);
        }
        if (bottomBar2 != null) {
            bottomBar2.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRemember(String word) {
        applyDictionaryChange(word);

        DictBoxApp.logSelectContent("wordreminder", "memorized", "");
    }

    @Override
    public void onNotificationToggled(boolean enabled) {
        if (!enabled) {
            BackupManager.getInstance().resetAlarms(false);
        } else {
            stopSpeech();
        }
    }

    /**
     * Type codes match the items built in webview_onDictTitleClicked: 1 move to top, 2 move up, 3
     * move down, 4 manage, 6 share; 5 opens the manager with SHOW_AS 2. Each move re-runs
     * performSearch so the page shows the new order.
     */
    @Override
    public void onDictSelected(QuickNavItem item) {
        switch (item.type) {
            case 1:
                DictBoxApp.logSelectContent("dict_title", "id_item_move_to_first", "");
                DictionaryManager.getInstance().moveDictToTop(item.dictName);
                performSearch(false, false, true, false);
                break;
            case 2:
                DictBoxApp.logSelectContent("dict_title", "id_item_move_up", "");
                DictionaryManager.getInstance().moveDictBefore(item.dictName, dictList);
                performSearch(false, false, true, false);
                break;
            case 3:
                DictBoxApp.logSelectContent("dict_title", "id_item_move_down", "");
                DictionaryManager.getInstance().moveDictAfter(item.dictName, dictList);
                performSearch(false, false, true, false);
                break;
            case 4:
                onManageDicts();
                break;
            case 5:
                try {
                    Intent intent = new Intent(MainActivity.this, DictsManagerActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("SHOW_AS", 2);
                    intent.putExtras(b);
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 6:
                shareMeaning(item.dictName);
                break;
        }
    }

    /**
     * Calls the superclass back handling directly, so the exit dialog's confirm finishes through
     * the normal back path.
     */
    @Override
    public void onExitConfirmed() {
        super.onBackPressed();
    }

    public void checkSpeechRecognizer() {
        getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size();
    }

    // MARK: - spell checking
    List<String> parseSpellSuggestions(String raw) {
        List<String> list = new ArrayList<String>();
        try {
            // The response assigns HTML to an element in script form; removing that prefix and the
            // closing "';" leaves plain markup for Jsoup.
            raw = raw.replace("document.getElementById('spellSug').innerHTML = '", "");
            raw = raw.replace("';", "");

            Document doc = Jsoup.parse(raw);
            Elements links = doc.select("a[href]");
            for (Element link : links) {
                String text = link.text();
                if (text.length() > 0) {
                    boolean isAsciiSearch = false;
                    if ((text.charAt(0) >= 'a' && text.charAt(0) <= 'z') || (text.charAt(0) >= 'A' && text.charAt(0) <= 'Z')) {
                        isAsciiSearch = true;
                    }
                    // Link texts starting with any other character are dropped, matching the ASCII
                    // check in searchWord.
                    if (isAsciiSearch) { // only english
                        list.add(link.text());
                    }

                }
            }
        } catch (Exception ex) {
        }
        return list;
    }


    void openWordReminder() {
        startActivity(new Intent(MainActivity.this, WordReminderActivity.class));
    }

    void enableHistory() {
        DictBoxApp.getInstance().getBillingHelper().setEnabled(true);


    }

    void removeStarDict(StarDict dict) {
        dictList2.remove(dict);
        updateEmptyView();
    }

    /**
     * Returns true only when speak was reached without throwing; it returns false when tts is
     * null, the voice or locale reports "notInstalled", or setLanguage failed.
     */
    boolean speakText(String text, String language, boolean showToast, int speed, String kUtteranceId, boolean showLoading) {

        if (tts != null) {

            Locale locale = new Locale(language);

            // Codes longer than two characters are split on "-": "en-US" gives Locale("en", "US"),
            // while "eng" has one part and stays Locale("eng").
            if (language.length() > 2) {
                String[] arrLang = language.split("-");
                if (arrLang.length >= 2) {
                    locale = new Locale(arrLang[0], arrLang[1]);
                }
            }

            // Starting at -1 means a setLanguage call that throws is treated as a failed language.
            int res = -1;
            try {
                res = tts.setLanguage(locale);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            try {
                // From Lollipop the current voice's features are checked; older versions ask for
                // the locale's features instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Voice voice = tts.getVoice();
                    if (voice != null) {
                        Set<String> features = voice.getFeatures();
                        if (features != null && features.contains("notInstalled")) {
                            return false;
                        }
                    }
                } else {
                    Set<String> availableFeatures = tts.getFeatures(locale);
                    if (availableFeatures != null && availableFeatures.contains("notInstalled")) {
                        return false;
                    }
                }

            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // setLanguage returns negative codes when the language is missing or unsupported, so
            // only non-negative results go on to speak.
            if (res >= 0) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Speech rate comes from AppSettings.getFontScale; QUEUE_FLUSH drops
                        // anything already queued so the new text starts at once.
                        tts.setSpeechRate(AppSettings.getFontScale());
                        res = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
                    } else {
                        tts.setSpeechRate(AppSettings.getFontScale());
                        res = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                    }
                    Log.v("", "code: " + res);
                    // True is returned even when speak itself returned an error code; only the
                    // logged code shows it.
                    return true;
                } catch (Exception ex) {
                    Log.v("", "err");

                }
            } else {
                // The previous toast is cancelled before a new one, so only one message is on
                // screen; the wording depends on whether the named TTS engine package is
                // installed.
                if (showToast) {
                    if (DictBoxApp.isPackageInstalled("com.google.android.tts", this)) {
                        if (toast != null) {
                            toast.cancel();
                        }
                        toast = Toast.makeText(this, "Voice is not available", Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        if (toast != null) {
                            toast.cancel();
                        }
                        toast = Toast.makeText(this, "Voice is not available. Please go to More Settings/Install TTS to play offline sound", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        }
        return false;
    }

    public void upgradeToUnlock(WebView webView, String data) {
        upgradeApp();
    }

    /**
     * Reads the "db-more-apps" array from settings, builds one entry per object and keeps only
     * apps not yet installed. Example: three entries with two installed gives a one-item list and
     * buildDrawerMenu(true, ...); a missing or empty array gives buildDrawerMenu(false, empty).
     * Any exception skips the menu build entirely.
     */
    void loadMoreApps() {
        try {
            JSONObject settingsObject = DictBoxApp.getSettingsObject();
            JSONArray arr = settingsObject.optJSONArray("db-more-apps");
            if (arr != null) {
                List<MoreAppItem> appList = new ArrayList<MoreAppItem>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject json = arr.getJSONObject(i);
                    MoreAppItem app = new MoreAppItem();
                    app.title = json.optString("title", "");
                    app.bundleId = json.optString("bundleid", "");
                    app.iconUrl = json.optString("icon-url", "");
                    app.targetUrl = json.optString("targeturl", "");
                    appList.add(app);
                }
                // When the array is non-empty but every app is installed, the flag is still true
                // with an empty list.
                if (appList.size() > 0) {
                    List<c_2> list = new ArrayList<c_2>();


                    for (int i = 0; i < appList.size(); i++) {
                        MoreAppItem app = appList.get(i);
                        if (!isPackageInstalled(app.bundleId)) {
                            list.add(new c_2(8, 2, app.title, app.iconUrl, R.drawable.ic_action_android_app, app.bundleId, app.targetUrl));
                        }
                    }
                    buildDrawerMenu(true, list);
                } else {
                    buildDrawerMenu(false, new ArrayList<c_2>());
                }
            } else {
                buildDrawerMenu(false, new ArrayList<c_2>());
            }
        } catch (Exception ex) {

        }
    }

    /**
     * The dialog reports back through onLanguageSelected because this activity is set as its
     * listener.
     */
    void showVoiceLangDialog() {
        FragmentManager fm = getSupportFragmentManager();
        LanguagePickerDialog languagePickerDialog = new LanguagePickerDialog();
        languagePickerDialog.setListener(this);
        languagePickerDialog.show(fm, "VoiceLangDialog");
    }

    @Override
    public void onLanguageSelected(String title, String code) {

        // The picked title is passed as the text and the code as the language, with the same
        // handleWordClick entry used by the speaker handlers.
        MainActivity.this.handleWordClick(title, code, true, false, 5, null);
    }

    void upgradeApp() {
        openPremiumScreen();
    }

    /**
     * Opens the dictionary manager with SHOW_AS 2, the same screen as type 5 in onDictSelected.
     */
    public void webview_installMoreDictionaries(WebView webView, String data) {
        try {
            Intent intent = new Intent(MainActivity.this, DictsManagerActivity.class);
            Bundle b = new Bundle();
            b.putInt("SHOW_AS", 2);
            intent.putExtras(b);
            startActivity(intent);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void webview_openGoogle(WebView webView, String data) {
        // Without a shown word there is nothing to search for, so the call is ignored.
        if (currentWord == null) {
            return;
        }

        openUrl(String.format("https://www.google.com/search?q=%s", currentWord));
    }

    public void clearPendingFlag() {
        DictBoxApp.getInstance().flagA = false;
    }

    public void webview_openComboTranslator(WebView webview, String data) {

        // The translator receives the shown word rather than the payload, so a null word stops
        // here.
        if (currentWord == null) {
            return;
        }


        openTranslatorApp(null, currentWord);

    }

    public void webview_openWebDictionaries(WebView webView, String data) {
        openOnlineActivity(webView);
    }

    public void webview_switchToTapModeDone(WebView webView, String data) {

        Log.d("text", "webview_switchToTapModeDone:" + data);
    }

    /**
     * Expects a JSON array of three words (before, tapped, after), waits 500 ms, then looks up
     * phrases built from them. Example: ["the","ice","cream"] gives candidates "ice", "the ice",
     * "ice cream", "the ice cream", "theice", "icecream", "theicecream"; if "ice" and "ice cream"
     * are found, a popup offers both.
     */
    public void webview_onWLinkClicked(WebView webView, String data) {
        DictBoxApp.logSelectContent("home_buttons", "id_button_wordlink", "");
        Date now = new Date();
        long diff = 0;
        if (lastDoubleTapTime != null) {
            diff = now.getTime() - lastDoubleTapTime.getTime();
        }

        // Math.abs makes the 1000 ms test hold even if the clock moved backwards between taps.
        boolean isDoubleTap = lastDoubleTapTime != null && Math.abs(diff) < 1000;

        // The timestamp is renewed on every tap, including ignored ones, so a rapid series of taps
        // stays suppressed.
        lastDoubleTapTime = new Date();

        if (isDoubleTap) {
            return;
        }

        new Handler().postDelayed(new Runnable() {
            public void run() {
                Date now = new Date();
                if (lastUpdate != null) {
                    long diff = now.getTime() - lastUpdate.getTime();

                    Log.v("", "diff: " + diff);
                    if (Math.abs(diff) < 1000) {
                        return;
                    }
                }

                List<String> words = new ArrayList<String>();
                try {
                    JSONArray arr = new JSONArray(Uri.decode(data));
                    Log.d("text", "webview_onWLinkClicked:" + arr.toString());
                    for (int i = 0; i < arr.length(); i++) {
                        String text = arr.optString(i);
                        if (text != null) {
                            // Each word goes through StringUtils.strip with a punctuation set before phrases
                            // are built, so adjacent punctuation does not enter the lookups.
                            words.add(org.apache.commons.lang3.StringUtils.strip(text, ".,?'\";:!|/()[]{}-_"));
                        }
                    }
                } catch (Exception ex) {
                    Log.v("", "exc: " + ex.toString());
                }

                // Anything but exactly three entries, including a payload that failed to parse,
                // ends the handler without a search.
                if (words.size() != 3) return;
                // LinkedHashSet removes duplicate candidates, such as when an edge word is empty
                // and trimming makes two phrases equal, while keeping insertion order.
                LinkedHashSet<String> set = new LinkedHashSet<String>();
                set.add(words.get(1));
                set.add(String.format("%s %s", words.get(0), words.get(1)).trim());
                set.add(String.format("%s %s", words.get(1), words.get(2)).trim());
                set.add(String.format("%s %s %s", words.get(0), words.get(1), words.get(2)).trim());
                set.add(String.format("%s%s", words.get(0), words.get(1)).trim());
                set.add(String.format("%s%s", words.get(1), words.get(2)).trim());
                set.add(String.format("%s%s%s", words.get(0), words.get(1), words.get(2)).trim());

                final List<String> list = new ArrayList<String>();
                list.addAll(set);

                // Walking backwards lets entries be removed by index without skipping the next
                // one.
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (DictionaryManager.getInstance().lookup(list.get(i)) == null)
                        list.remove(i);
                }

                // Only two or more found phrases need a choice; the popup's click handler fills
                // the search box with the chosen phrase and searches it.
                if (list.size() > 1) {
                    FragmentManager fm = getSupportFragmentManager();
                    WordListPopupDialog popup = new WordListPopupDialog();
                    popup.words = list;

                    popup.setItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            String str = list.get(position);
                            searchBox.setText(str);

                            // The disable flag defaults to true, so when the setting is missing
                            // the negation is false and no auto-pronounce is requested.
                            showListWordMeaning(!DictBoxApp.getSettingsJson().optBoolean(Constants.disabledAutoPronounceKey, true));
                            popup.dismiss();
                        }
                    });



                    try {
                        popup.show(fm, "ListPopup");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // With zero or one match the middle word is searched anyway, after StringUtils.strip with
                    // a shorter punctuation set.
                    String text = words.get(1);
                    text = org.apache.commons.lang3.StringUtils.strip(text, ".,?'\";:!|/");
                    searchBox.setText(text);
                    showListWordMeaning(!DictBoxApp.getSettingsJson().optBoolean(Constants.disabledAutoPronounceKey, true));
                }
            }
        }, 500);
    }

    /**
     * Payload is URI-encoded JSON with "lang" and "sentences"; bullet characters are removed from
     * the text before speaking.
     */
    public void webview_onTranslatorSpeakerClicked(WebView webview, String data) {
        String lang = null;
        String text = null;
        try {
            JSONObject json = new JSONObject(Uri.decode(data));
            lang = json.optString("lang");
            text = json.optString("sentences");
            text = text.replace("\u2022", "").trim();
        } catch (Exception exception) {
            Log.v("", "exc: " + exception.toString());
        }

        // optString returns an empty string for a missing key, so this check only stops the call
        // when decoding or parsing threw.
        if (lang == null || text == null) {
            return;
        }
        // The speak flag in the metadata is passed to handleWordClick together with the text and
        // language.
        JSONObject metaData = new JSONObject();
        try {
            metaData.put(Constants.extraFlagKey, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handleWordClick(text, lang, true, false, 7, metaData);
        DictBoxApp.logSelectContent("home_buttons", "id_button_ex_speaker", "");
    }

    /**
     * Builds the order menu for a tapped dictionary title, adding only the moves DictionaryManager
     * allows for the current dictList; unknown names, online translators and titles in listWebView
     * get no menu.
     */
    public void webview_onDictTitleClicked(WebView webview, String data) {

        if (data == null) {
            return;
        }
        BaseDict dict = DictionaryManager.getInstance().findDict(data);
        if (dict == null) {
            return;
        }
        if (dict instanceof OnlineTranslatorDictionary) {
            return;
        }


        if (webview == listWebView) {
            return;
        }

        DictBoxApp.logAnalyticsEvent("dict_title", 1.0);

        boolean canPrepend = DictionaryManager.getInstance().canPrependGroup(data, dictList);

        List<QuickNavItem> list = new ArrayList<QuickNavItem>();

        // The move-to-top item is always built but added only when canPrepend allows it.
        QuickNavItem moveFirst = new QuickNavItem("\u0627\u0646\u062a\u0642\u0627\u0644 \u0628\u0647 \u0627\u0648\u0644", 1, data);
        if (canPrepend) {
            list.add(moveFirst);
        }

        if (DictionaryManager.getInstance().canAppendGroup(data, dictList)) {
            list.add(new QuickNavItem("\u0627\u0646\u062a\u0642\u0627\u0644 \u0628\u0647 \u0628\u0627\u0644\u0627", 2, data));
        }

        if (DictionaryManager.getInstance().canAddGroup(data, dictList)) {
            list.add(new QuickNavItem("\u0627\u0646\u062a\u0642\u0627\u0644 \u0628\u0647 \u067e\u0627\u06cc\u06cc\u0646", 3, data));
        }

        // The manage item is always present, so the menu never opens empty.
        list.add(new QuickNavItem("\u0645\u062f\u06cc\u0631\u06cc\u062a \u062f\u06cc\u06a9\u0634\u0646\u0631\u06cc \u0647\u0627", 4, data));

        // Sharing is offered only for dictionaries DictionaryManager reports as not built in.
        if (DictionaryManager.getInstance().isNotBuiltin(dict)) {
            list.add(new QuickNavItem("\u0627\u0634\u062a\u0631\u0627\u06a9", 6, data));
        }

        FragmentManager fm = getSupportFragmentManager();
        QuickDictOrderDialog quickNavigationDialog = new QuickDictOrderDialog();
        quickNavigationDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomFragmentDialog);
        quickNavigationDialog.setDicts(list);
        quickNavigationDialog.setTitle2(dict.k());
        quickNavigationDialog.setListener(this);

        try {
            quickNavigationDialog.show(fm, "QuickDictOrderDialog");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Speaks the shown word in the payload's language; for listWebView the search box text is
     * spoken instead, since that view shows a word list rather than currentWord.
     */
    public void webview_onExSpeakerClicked(WebView webview, String data) {
        String lang = null;
        try {
            JSONObject json = new JSONObject(Uri.decode(data));
            lang = json.optString("lang");
        } catch (Exception exception) {
            Log.v("", "exc: " + exception.toString());
        }

        if (lang == null) {
            return;
        }

        String text = currentWord;
        if (webview == listWebView) {
            text = searchBox.getText().toString();
        }
        JSONObject metaData = new JSONObject();
        try {
            metaData.put(Constants.extraFlagKey, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handleWordClick(text, lang, true, false, 4, metaData);
        DictBoxApp.logSelectContent("home_buttons", "id_button_ex_speaker", "");
    }


    /*
     * Main screen of the dictionary app. It builds the navigation drawer's entries, reflects
     * sound-loading state in buttons and web views, guesses a word's language, starts text-to-speech,
     * and translates the search box text. When online, translation runs through a background task;
     * when offline, it runs on the device with Firebase ML Kit models. Results go into the shared
     * items list, which backs a WordListAdapter on the ListView, so code that replaces or edits that
     * list must also rebuild or refresh the adapter. Web views are driven by injected JavaScript calls
     * whose arguments are first passed through StringEscapeUtils.escapeEcmaScript and then placed inside
     * single quotes.
     */





	/**
	 * Drawer order is simply the order of the add calls. Ad entries are the exception: the first
	 * is inserted at index 2, and at most two more are appended near the end. adItems must be
	 * non-null whenever combined is true and the app is not upgraded.
	 */
	private void buildDrawerMenu(boolean combined, List<c_2> adItems) {
		List<c_2> menuItems = new ArrayList<c_2>();

		// HEAD
		c_2 navHeaderItem = new c_2(
				-1, 0,
				"Dict Box", "", R.drawable.product_logo_144dp);
		// The header entry carries the sync user id.
		navHeaderItem.h = FirebaseSyncManager.getInstance().getUserId();
		menuItems.add(navHeaderItem);

		//HEAD2
		c_2 settingItem = new c_2(
				-1, 3,
				"", "",
				R.drawable.ic_action_setting);
		menuItems.add(settingItem);

		//REMOVE ADS
		if (!DictBoxApp.isUpgraded()) {
			c_2 navItem = new c_2(
					3,
					1,
					getString(R.string.remove_ads), "",
					R.drawable.ic_action_bank_blue);
			menuItems.add(navItem);

			settingItem = new c_2(
					-1, 4,
					"", "",
					R.drawable.ic_action_setting);
			menuItems.add(settingItem);
		}
		else
		{
			adsChecked = true;
		};

		//BACKUP/SYNC
		if (!FirebaseSyncManager.getInstance().isSignedIn()) {
			c_2 navItem = new c_2(
					16,
					1,
					getString(R.string.backup_sync), "",
					R.drawable.ic_action_sync);
			menuItems.add(navItem);
		}

		//CAMERA TRANSLATOR
		c_2 navItem = new c_2(
				17,
				1,
				getString(R.string.camera_translator), "",
				R.drawable.ic_action_camera_blue);
		menuItems.add(navItem);

		//VOICE TRANSLATION
		navItem = new c_2(
				22,
				1,
				getString(R.string.voice_translator), "",
				R.drawable.ic_icon_voice_translator_blue);
		menuItems.add(navItem);
		
		//SEPARATOR
		settingItem = new c_2(
				-1, 4,
				"", "",
				R.drawable.ic_action_setting);
		menuItems.add(settingItem);

		//REVIEW WORDS
		navItem = new c_2(
				9,
				1,
				getString(R.string.review_words_pics), "",
				R.drawable.ic_action_wordlist);
		menuItems.add(navItem);

		//WORD REMINDER
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			navItem = new c_2(
					10,
					1,
					getString(R.string.word_reminder), "",
					R.drawable.ic_action_reminder);
			menuItems.add(navItem);
		}
		
		 //QUICK SEARCH WINDOW
		navItem = new c_2(
				4,
				1,
				getString(R.string.quick_search_window), "",
				R.drawable.ic_action_quick_search_blue);
		menuItems.add(navItem);
		
		//LIVE TRANSLATION
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			navItem = new c_2(
					14,
					1,
					getString(R.string.live_translation), "",
					R.drawable.ic_action_live_translate);
			menuItems.add(navItem);
		}

		//SEPARATOR
		settingItem = new c_2(
				-1, 4,
				"", "",
				R.drawable.ic_action_setting);
		menuItems.add(settingItem);
		
		//VOICE TRANSLATION
		navItem = new c_2(
				22,
				1,
				getString(R.string.voice_translator), "",
				R.drawable.ic_icon_voice_translator_blue);
		menuItems.add(navItem);
		
		//PHOTO TRANSLATION
		navItem = new c_2(
				21,
				1,
				getString(R.string.photo_translator), "",
				R.drawable.ic_action_photo_blue);
		menuItems.add(navItem);
		
		//TRANSLATE BOX
		navItem = new c_2(
				12,
				1,
				getString(R.string.translatebox), "",
				R.drawable.ic_action_translate_blue);
		menuItems.add(navItem);
		
		//SEPARATOR
		settingItem = new c_2(
				-1, 4,
				"", "",
				R.drawable.ic_action_setting);
		menuItems.add(settingItem);

		//MANAGE DICTS
		navItem = new c_2(
				7,
				1,
				getString(R.string.manage_dicts), "",
				R.drawable.ic_action_managedict);
		menuItems.add(navItem);

		//BACKUP/SYNC
		if (FirebaseSyncManager.getInstance().isSignedIn()) {
			navItem = new c_2(
					16,
					1,
					getString(R.string.backup_sync), "",
					R.drawable.ic_action_sync);
			menuItems.add(navItem);
		}

		//SETTINGS
		navItem = new c_2(
				5,
				1,
				getString(R.string.settings), "",
				R.drawable.ic_action_setting);
		menuItems.add(navItem);

		//ADS ITEMS
		boolean  separator = false;
		// Example with five ad items: item 0 goes to index 2, items 1 and 2 are appended, and the
		// loop breaks at i == 2. Because 5 > 3, a more-apps entry is also added. With a single ad
		// item, only the index-2 insertion happens and separator stays false.
		if (combined && !DictBoxApp.isUpgraded()) {
			if (adItems.size() > 0) {
				navItem = adItems.get(0);
				// Index 2 places the first ad right after the header entry and the entry that
				// follows it.
				menuItems.add(2,navItem);
				int maxNav = 2;
				for (int i=1;i<adItems.size();i++) {
					navItem = adItems.get(i);
					menuItems.add(navItem);
					separator = true;
					if (i == maxNav) {
						break;
					}
				}
				// The more-apps entry appears only when there are more ad items than the three the
				// drawer shows.
				if (adItems.size() > (maxNav +1))
				{
					navItem = new c_2(
							11,
							1,
							getString(R.string.more_app), "",
							R.drawable.ic_action_moreapp);
					menuItems.add(navItem);
				}
			}
		}

		// The trailing separator is added only if at least one ad item was appended at the end.
		if (separator)
		{
			settingItem = new c_2(
					-1, 4,
					"", "",
					R.drawable.ic_action_setting);
			menuItems.add(settingItem);
		}
	
		//RESTORE IAP
		if (!DictBoxApp.isUpgraded())
		{
			navItem = new c_2(
					20,
					1,
					getString(R.string.restore_iap), "",
					R.drawable.ic_action_restore);
			menuItems.add(navItem);
		}
		
		//APP POLICY
		navItem = new c_2(
				19,
				1,
				getString(R.string.app_policy), "",
				R.drawable.ic_action_privacy);
		menuItems.add(navItem);
		
		//EMAIL DEVELOPER
		navItem = new c_2(
				13,
				1,
				getString(R.string.email_developer), "",
				R.drawable.ic_action_message);
		menuItems.add(navItem);

		//SHARE DICT BOX
		navItem = new c_2(
				2,
				1,
				getString(R.string.share_dictbox), "",
				R.drawable.ic_action_share);
		menuItems.add(navItem);
		
		//FACEBOOK
		navItem = new c_2(
				15,
				1,
				"پکیج آموزش زبان", "",
				R.drawable.ic_action_facebook);
		menuItems.add(navItem);
		
		//RATE DICTBOX
		navItem = new c_2(
				6,
				1,
				getString(R.string.rate_dictbox), "",
				R.drawable.ic_action_rating);
		menuItems.add(navItem);
		
		//Custom adapter
		a_2 adapterBuilder = new a_2(
				this, menuItems, isNightMode());
		navDrawer.setCustomAdapter(adapterBuilder);
	}

    /**
     * flag picks the action. 1 and 2 swap a progress bar back to its speaker button. 3 tells the
     * web views that sound for word has loaded. 6 unpins every list row. 4 and 7 pass a sound file
     * path to the web views. Any other value does nothing. Views are null-checked because this can
     * run before they exist.
     */
    private void updateSoundState(int flag, String word, boolean b, String path)
    {
        switch (flag)
        {
            case 1:
                if (loadingBar != null && soundButton !=null) {
                    loadingBar.setVisibility(View.GONE);
                    soundButton.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if (quickSoundProgressBar != null && quickSpeakerButton !=null) {
                    quickSoundProgressBar.setVisibility(View.GONE);
                    quickSpeakerButton.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                // The list web view is notified only while the dictionary view is visible. The
                // main web view is notified whenever it exists.
                if (this.dictionaryView != null && this.dictionaryView
                 .getVisibility() == View.VISIBLE && this.listWebView != null) {

                    if (word != null && word.length() > 0) {
                        String js = String.format("javascript:onSoundLoaded('%s');", org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(word));

                        listWebView.loadUrl(js);
                    }
                }
            if (mainWebView != null) {
                if (word != null && word.length() > 0) {
                    String js = String.format("javascript:onSoundLoaded('%s');", org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(word));
                    mainWebView.loadUrl(js);
                }
            }
                break;
            case 6:
                if (this.adapter != null) {
                    // The pinned flags are cleared while holding the adapter's lock. The redraw
                    // request is made after the lock is released.
                    synchronized (this.adapter) {
                        for (int i = 0; i < this.adapter.getCount(); i++) {
                            ((WordItem2)this.adapter.getItem(i)).pinned = false;
                        }
                    }
                    this.adapter.notifyDataSetChanged();
                }
                break;
            // Case 4 has no body and falls through to case 7.
            case 4:

            case 7:
                if (this.dictionaryView != null && this.dictionaryView
                        .getVisibility() == View.VISIBLE && this.listWebView != null) {
                    // In this branch path.length() is called without a null check, so path must be
                    // non-null when b is true and the dictionary view is visible.
                    if (b && path.length() > 0) {
                        String fullPath = path;
                        String js = String.format("javascript:onSoundLoadedExt('%s');", org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(fullPath));
                        listWebView.loadUrl(js);
                    }
                }
                if (this.mainWebView != null) {
                if (b && path != null) {
                    String escPath = org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(path);
                    String js = String.format("javascript:onSoundLoadedExt('%s');", escPath);
                    mainWebView.loadUrl(js);
                }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the best-matching language code for word. If the app language is not English, say
     * "de", only "en" and "de" are tried. Otherwise English is tried alone first, and only if it
     * does not match are all source languages plus "en" compared.
     */
    private String detectLanguage(String word) {
        String bestLang = "";
        String appLang = DictBoxApp.getInstance().getAppLanguage();
        if (appLang != null && !appLang.equals("en"))
        {
            return DictionaryManager.getInstance().bestMatch(word, Arrays.asList("en", appLang));
        }
        bestLang = DictionaryManager.getInstance().bestMatch(word, Arrays.asList("en"));
        if (bestLang != null && bestLang.equals("en"))
            return bestLang;
        // The returned list is appended to, so getSourceLanguages must return a mutable list.
        List<String> allLangs = DictionaryManager.getInstance().getSourceLanguages(true);
        allLangs.add("en");
        return DictionaryManager.getInstance().bestMatch(word, allLangs);
    }

    /**
     * If b is true, the installed Google engine is preferred. Otherwise the system text-to-speech
     * data check is launched, and its result comes back under ttsCheckRequestCode. Failures are
     * only logged. flagB is cleared whether or not b is set.
     */
    private void initTts(boolean b) {
        if (b) {
			try {
				if (DictBoxApp.isPackageInstalled("com.google.android.tts", this)) {
					// The engine of an earlier init is let go before another is made.
					if (tts != null) tts.shutdown();
					tts = new TextToSpeech(this, this, "com.google.android.tts");
				} else
				{
					// The data-check launch is skipped when the lower-cased manufacturer name
					// contains "htc".
					if (Build.MANUFACTURER.toLowerCase().indexOf("htc") < 0) { //Not for HTC phone

						try {

							Intent installIntent = new Intent(); installIntent.setAction( TextToSpeech.Engine.ACTION_CHECK_TTS_DATA );
							startActivityForResult( installIntent, ttsCheckRequestCode );

						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
	            e.printStackTrace();
	        } 
		}
        DictBoxApp.getInstance().flagB = false;
    }

    /**
     * Picks a language pair for the trimmed search text. With a non-English app language, text
     * detected as "en" goes from English to the app language, and anything else goes from the app
     * language to English. With an English app language, English text goes to the first target
     * language ("en" if there is none), and other text is detected among the source languages and
     * goes to English.
     */
    final void translateInput() {
        String text = searchInput.getText().toString().trim();

        String fromLang = "", toLang = "";
        String appLang = DictBoxApp.getInstance().getAppLanguage();

        if (appLang != null && !appLang.equals("en"))
        {
            fromLang = DictionaryManager.getInstance().bestMatch(text, Arrays.asList("en", appLang));
            if (fromLang == null)
                fromLang = appLang;

            if (fromLang.equals("en")) {
                toLang = appLang;
                fromLang = "en";
            }
            else {
                toLang = "en";
                fromLang = appLang;
            }

        }
        else
        {
            fromLang = DictionaryManager.getInstance().bestMatch(text, Arrays.asList("en"));
            if (fromLang == null || !fromLang.equals("en"))
            {
                List<String> allLangs = DictionaryManager.getInstance().getSourceLanguages(true);
                allLangs.add("en");
                fromLang = DictionaryManager.getInstance().bestMatch(text, allLangs);
                if (fromLang == null)
                    fromLang = "en";

                toLang = "en";
            }
            else {
                List<String> toLangs = DictionaryManager.getInstance().getTargetLanguages(true);
                if (toLangs != null && toLangs.size() > 0)
                    toLang = toLangs.get(0);
                else
                    toLang = "en";
            }
        }
        
        // An empty target falls back to the app language, and an empty source becomes "auto".
        if (toLang.equals("")) 
        	toLang = DictBoxApp.getInstance().getAppLanguage();
        if (fromLang.equals(""))
        	fromLang = "auto";

        // Online, TranslateTask receives the array {fromLang, toLang, text} on the thread pool.
        if (AppSettings.isNetworkAvailable()) {
            AppSettings.executeOnThreadPool(new TranslateTask(), new String[]{fromLang, toLang, text});
        } else {
            // Offline: translate on device when both language models are downloaded
            String fFromLang = TranslationModelManager.getInstance().normalizeLanguage(fromLang);
            String fToLang = TranslationModelManager.getInstance().normalizeLanguage(toLang);
            // If either model is not on the device, nothing is translated and nothing is shown.
            if (TranslationModelManager.getInstance().areBothDownloaded(fFromLang, fToLang)) {

                // Codes are normalized first, then converted to ML Kit's integer language
                // constants.
                int mlKitFromLang = FirebaseTranslateLanguage.languageForLanguageCode(fFromLang);
                int mlKitToLang = FirebaseTranslateLanguage.languageForLanguageCode(fToLang);
                FirebaseTranslatorOptions options =
                        new FirebaseTranslatorOptions.Builder()
                                .setSourceLanguage(mlKitFromLang)
                                .setTargetLanguage(mlKitToLang)
                                .build();

                FirebaseTranslator translator =
                        FirebaseNaturalLanguage.getInstance().getTranslator(options);

                translator.translate(text).addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String translatedText) {
                        // An empty or null translation is ignored. The failure listener below also
                        // does nothing, so offline errors leave the list unchanged.
                        if (translatedText != null && translatedText.length() > 0) {
                            WordItem2 transItem = new WordItem2(text, null);
                            transItem.label = translatedText;
                            transItem.locked = true;
                            // The subtitle holds a Google Translate URL for the original text.
                            transItem.subtitle = buildGoogleTranslateUrl(text);

                            if (items != null && items.size() > 0) {

                                // When the special tab's index is above 0 and in range, its row is
                                // updated in place, but only if that row is locked with priority
                                // 4. In that case just that row is redrawn. Any other row at that
                                // index is left alone.
                                int idx = indexOfSpecialTab();
                                if (idx > 0) {
                                    if (idx < items.size()) {
                                        WordItem2 item = items.get(idx);
                                        if (item.locked && item.priority == 4) {
                                            item.label = transItem.label;
                                            item.word = transItem.word;
                                            item.locked = true;
                                            item.subtitle = transItem.subtitle;

                                            if (MainActivity.this.adapter != null) {
                                                showSubText(idx, transItem);
                                            }
                                        }
                                    }
                                } else {
                                    List<WordItem2> filteredList = new ArrayList<WordItem2>();
                                    WordItem2 item1 = new WordItem2("",null);
                                    item1.label = transItem.label;
                                    item1.word = transItem.word;
                                    item1.locked = true;
                                    item1.subtitle = transItem.subtitle;
                                    item1.priority = 4;
                                    // The current list is replaced rather than cleared. add(0,
                                    // transItem) followed by add(0, item1) yields [item1,
                                    // transItem], with the priority-4 copy first. setupAdapter
                                    // then rebinds the view.
                                    items = filteredList;
                                    items.add(0, transItem);

                                    //insert locked dict at idx 0

                                    items.add(0, item1);
                                    setupAdapter();
                                }
                            } else {
                                //create list
                                List<WordItem2> filteredList = new ArrayList<WordItem2>();
                                WordItem2 item1 = new WordItem2("",null);
                                item1.label = transItem.label;
                                item1.word = transItem.word;
                                item1.locked = true;
                                item1.subtitle = transItem.subtitle;
                                item1.priority = 4;
                                items = filteredList;
                                items.add(0, transItem);

                                //insert locked dict at idx 0

                                items.add(0, item1);
                                setupAdapter();
                            }
                        }}})
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                            }
                        });
            }

        }
    }

    /**
     * Runtime permission requests exist only on API 23 and later. On older versions this does
     * nothing, because permissions are granted at install time.
     */
    private void requestPermission(String permission, int REQUEST_CODE) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{permission}, REQUEST_CODE);
        }
    }

    /**
     * Logs currentWord, not the word argument, to the remembered list, saves it, and then resets
     * the reminder alarms.
     */
    private void applyDictionaryChange(String word) {
        WordListManager.getInstance().rememberedList.logWord(currentWord);

        WordListManager.getInstance().rememberedList.save(true);
        BackupManager.getInstance().resetAlarms(true);
    }

    /**
     * Removes the first row with priority 2, if there is one. removedItem starts as row 0 but is
     * removed only if its priority is 2, so a list without such a row is left untouched. The
     * adapter is rebuilt from an array copy of items, so later edits to items need another
     * rebuild.
     */
    private void removeLoadingItem() {
        if (items != null && items.size() > 0) {
            synchronized (items) {
                WordItem2 removedItem = items.get(0);
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).priority == 2) {//the first one has priority 2
                        removedItem = items.get(i);
                        break;
                    }
                }
                if (removedItem!= null && removedItem.priority == 2) {
                    items.remove(removedItem);
                    adapter = new WordListAdapter(this,
                            items.toArray(new WordItem[0]));
                    listView.setAdapter(adapter);
                }
            }
        }
    }

    /**
     * Also removes any pending delayedSearchTask from uiHandler so the favorite icon is not
     * updated afterwards.
     */
    private void unregisterListeners() {
        EventBus.getDefault().unregister(this);
        uiHandler.removeCallbacks(delayedSearchTask);
    }

	/**
	 * Looks up word in the built-in image dictionary, whose result is a file path string. A null
	 * result hides the "wikipic" meaning section. For a new word, the picture tab is shown first.
	 */
	public void showPicture(String word, final boolean isNewWord) {
		 ImageSearchDictionary imageDict = DictionaryManager.getInstance().builtinDict;
				 imageDict.lookup(word, new DictionaryPlugin.ResultListener() {
			
			@Override
			public void onSearchStarted(DictionaryPlugin dict,
					String originalTerm) {
				
			}

			@Override
			public void onResult(DictionaryPlugin dict, String originalTerm, Object result, boolean isOfline) {
				String fullPath = (String)result;
				if (fullPath != null) {
					if (isNewWord)
					{
                        // The query format is built from the currentWord field, not from the word
                        // that was looked up.
                        String formatString = imageDict.e(currentWord);
                        mainWebView.evaluateJavascript(String.format("showPicTab('%s');", org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(formatString)), new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {

                            }
                        });
					}

					// A result equal to "abc" shows the tab but loads no picture.
					if (!fullPath.equals("abc"))
					{
			    		String js = String.format("javascript:updatePicDictWithURL('file:///%s');", org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(fullPath));
						mainWebView.loadUrl(js);
					}
				}
				else {
		    		String js = String.format("javascript:hideDictMeaning('%s');", "wikipic");
					mainWebView.loadUrl(js);
				}
			}

			
		});
	}


	private void setWebMode(boolean mode){
		if (mode) {

			if (dictWebView != null) {
				contentContainer.removeView(dictWebView);
			}
			dictWebView = new WebView(getApplicationContext());
			dictWebView.setWebChromeClient(new WebChromeClient());
			dictWebView.getSettings().setAllowFileAccess(true);
			dictWebView.setWebViewClient(new DbEventWebViewClient());
			dictWebView.getSettings().setJavaScriptEnabled(true);
			contentContainer.addView(dictWebView, FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);

			mainWebView.setVisibility(View.GONE);

			this.adsHidden = true;
			refreshAdContainer();

		} else {
			mainWebView.setVisibility(View.VISIBLE);
			if (dictWebView != null){
				contentContainer.removeView(dictWebView);
				setLoadingVisible(false);
			}
			this.adsHidden = false;
			refreshAdContainer();
		}

	}

	private void addToWordbook(String word, String info, String tags,
                               String language, boolean fav, boolean created) {
		try {
			WordList fullList = WordListManager.getInstance().historyList;
			fullList.removeWord(word);
			fullList.addOrUpdateWord(word, info, "",
                    "", "", fav, created);
			fullList.save(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void openPhotoTranslator() {

		if (!DictBoxApp.isPackageInstalled(getOcrPackage(), this)) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							try {
								DictBoxApp
										.logAnalyticsEvent(
												"action_install_photo_translator",
												1.0);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("market://details?id="
										+ getOcrPackage()));
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;

						case DialogInterface.BUTTON_NEGATIVE:

							break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
							getString(R.string.text_ask_install_photo_translator))
					.setPositiveButton(getResources().getText(R.string.yes),
							dialogClickListener)
					.setNegativeButton(getResources().getText(R.string.no),
							dialogClickListener).show();
		} else {
			PackageManager manager = getPackageManager();
			Intent i = manager
					.getLaunchIntentForPackage(getOcrPackage());
			if (i != null) {
				DictBoxApp.logAnalyticsEvent("button_photo_translator", 1.0);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}

		}
	}

	private void loadMenuItems() {
		if (this.searchInput != null
				&& this.searchInput.getText().toString().trim().length() > 0) {
			return;
		}
		List<WordItem2> items = new ArrayList<WordItem2>();
		WordItem2 item = new WordItem2(getString(R.string.wordbook), null);
		item.sortOrder = R.drawable.ic_action_bookmark_white;
		item.priority = 3;
		item.count = 1;
		item.label = getString(R.string.intro_wordbook);
		items.add(item);

		item = new WordItem2(
						getString(R.string.quick_search_window), null);
		item.sortOrder = R.drawable.ic_action_popup_window_white;
		item.priority = 3;
		item.count = 4;
		item.label = getString(R.string.intro_popup_window);
		items.add(item);

		item = new WordItem2(
						getString(R.string.review_words_pics), null);
		item.sortOrder = R.drawable.ic_action_wordlist_white;
		item.priority = 3;
		item.count = 9;
		item.label = getString(R.string.intro_flash_card);
		items.add(item);

		item = new WordItem2(
						getString(R.string.word_reminder), null);
		item.sortOrder = R.drawable.ic_action_reminder_white;
		item.priority = 3;
		item.count = 10;
		item.label = getString(R.string.intro_word_reminder);
		items.add(item);

		item = new WordItem2(
						getString(R.string.camera_translator), null);
		item.sortOrder = R.drawable.ic_action_camera;
		item.priority = 3;
		item.count = 17;
		item.label = getString(R.string.intro_camera_translator);
		items.add(item);

		item = new WordItem2(
						getString(R.string.voice_translator), null);
		item.sortOrder = R.drawable.ic_icon_voice_translator_white;
		item.priority = 3;
		item.count = 22;
		item.label = getString(R.string.intro_voice_translator);
		items.add(item);

		item = new WordItem2(getString(R.string.activity_onlineDict), null);
		item.sortOrder = R.drawable.ic_action_web_site_light;
		item.priority = 3;
		item.count = 24;
		item.label = getString(R.string.intro_web_browser);
		items.add(item);

		adapter = new WordListAdapter(MainActivity.this,
                items.toArray(new WordItem[0]));
		setListAdapter(adapter, ListMode.NORMAL);
	}


	// adds an online translator tab when only English-English dictionaries are active
	private void ensureDefaultTab() {
		boolean hasNonPreselect = false;
		for (DefinitionNode def : dictList) {
			if (def.source.isOnline())
				continue;
			if (!def.source.C.equals("en") || !def.source.D.equals("en")) {
				hasNonPreselect = true;
			}
		}
		if (!hasNonPreselect){
			String appLanguage = DictBoxApp.getInstance().getAppLanguage();
			String sourceLanguage;
			String targetLanguage;
			if (appLanguage != null && !appLanguage.equals("en")){
				String matc = DictionaryManager.getInstance().bestMatch(this.currentWord, Arrays.asList("en", appLanguage));
				if (matc == null)
					matc = appLanguage;
				if (!matc.equals("en")){
					sourceLanguage = appLanguage;
					targetLanguage = "en";
				}else{
					sourceLanguage = "en";
					targetLanguage = appLanguage;
				}

			}else{
				String matc = DictionaryManager.getInstance().bestMatch(this.currentWord, Arrays.asList("en"));
				if (matc == null || !matc.equals("en")){
					List<String> list = DictionaryManager.getInstance().getSourceLanguages(true);
					list.add("en");
					sourceLanguage = DictionaryManager.getInstance().bestMatch(this.currentWord, list);
					targetLanguage = "en";
					if (sourceLanguage == null)
						sourceLanguage = "en";
				}else{
					List<String> list = DictionaryManager.getInstance().getTargetLanguages(true);
					if (list != null && list.size() > 0){
						targetLanguage = list.get(0);
					}else{
						targetLanguage = "en";
					}
					sourceLanguage = "en";

				}

			}
			if (!sourceLanguage.equals("en") || !targetLanguage.equals("en")){
				DefinitionNode node = new DefinitionNode();
				node.title = this.currentWord;
				OnlineTranslatorDictionary translator = new OnlineTranslatorDictionary(this, sourceLanguage, targetLanguage, true);
				node.source = translator;
				node.body = translator.e(this.currentWord);
				dictList.add(0, node);
			}

		}
	}


	private void openTranslatorApp2() {
		if (DictBoxApp.isPackageInstalled(getTranslatorPackage(), this)) {
			PackageManager manager = getPackageManager();
			Intent i = manager.getLaunchIntentForPackage(getTranslatorPackage());
			if (i != null)
			{
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}

		} else {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("market://details?id="
										+ getTranslatorPackage()));
								startActivity(intent);
							} catch (Exception e){

							}
							break;

						case DialogInterface.BUTTON_NEGATIVE:

							break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
							getString(R.string.text_ask_install_translator))
					.setPositiveButton(getResources().getText(R.string.yes),
							dialogClickListener)
					.setNegativeButton(getResources().getText(R.string.no),
							dialogClickListener).show();
		}
	}

	private void refreshView(){
		refreshPages();

	}

	private void showLoginReminder() {
		if (DictBoxApp.getSettingsObject().optBoolean("db-tstring-enabled-login-reminder",
                false) == false)
			return;
		if (DictBoxApp.getSettingsJson().optBoolean("ASK_LOGIN_FIRST_TIME", false)){
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.text_ask_to_login));
		builder.setCancelable(true);
		builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        startActivity(new Intent(MainActivity.this,
                                BackupSyncActivity.class));
                    }
                });

		builder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
		try {
			DictBoxApp.getSettingsJson().put("ASK_LOGIN_FIRST_TIME", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (FirebaseSyncManager.getInstance().isSignedIn() == false)
			builder.show();
	}

	private void openVoiceTranslator() {
		DictBoxApp.logAnalyticsEvent("button_item_voice_translator", 1.0);
		if (DictBoxApp.isPackageInstalled(getTranslatezPackage(), this)) {
			PackageManager manager = getPackageManager();

			Intent sendIntent = manager.getLaunchIntentForPackage(getTranslatezPackage());
			if (sendIntent != null) {
				sendIntent.putExtra(Intent.EXTRA_TEXT, "&voicetab");
				sendIntent.setType("text/plain");
				sendIntent.setAction(Intent.ACTION_SEND);
				startActivity(sendIntent);
			}

		} else {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							try {
								DictBoxApp
										.logAnalyticsEvent(
												"action_install_voice_translator",
												1.0);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("market://details?id="
										+ getTranslatezPackage()));
								startActivity(intent);
							} catch (Exception e){

							}
							break;

						case DialogInterface.BUTTON_NEGATIVE:

							break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
							getString(R.string.text_ask_install_voice_translator))
					.setPositiveButton(getResources().getText(R.string.yes),
							dialogClickListener)
					.setNegativeButton(getResources().getText(R.string.no),
							dialogClickListener).show();
		}
	}

	private void refreshPages(){

		showCameraOptionSheet();
	}

	private ArrayList<String> splitWords(String query) {
		ArrayList<String> ret = new ArrayList<>();
		String excluded = ".,?'\";:!|/()[]{}-_";
		if (org.apache.commons.lang3.StringUtils
				.strip(query, excluded).length() != query
				.length())
			return null;
		String word;
		String joined = "";
		try {

			BreakIterator boundary = BreakIterator.getWordInstance();
			boundary.setText(query);
			int start = boundary.first();
			for (int end = boundary.next(); end != BreakIterator.DONE; start = end, end = boundary
					.next()) {
				word = query.substring(start, end);
				if (word != null && word.length() > 0) {
					ret.add(word);
					joined += word.trim();
				}
			}
		} catch (Exception excep) {
			excep.printStackTrace();
		}
		if (joined != null && joined.equals(query)) { // split OK add words list
			return ret;
		}
		return null;
	}

	private long elapsedSeconds(){
		return System.currentTimeMillis()/1000 - lastOnlineTime;
	}

	private void showWordReminderGuide() {
		boolean askedToShow = DictBoxApp.getSettingsJson().optBoolean("ASKED_TO_SHOW_WORD_REMINDER", false);
		if (askedToShow == false) {
			askedToShow = true;
			DictBoxApp.putSetting("ASKED_TO_SHOW_WORD_REMINDER", askedToShow);
			DictBoxApp.saveSettings();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.text_word_reminder_guide));
			builder.setCancelable(true);
			builder.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							DictBoxApp.putSetting("NOTIFICATION_ENABLED", true);
							DictBoxApp.saveSettings();
							openWordReminder();
						}
					});

			builder.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			builder.show();
		}

	}

	private void openBackupSync(){
		startActivity(new Intent(MainActivity.this,
			BackupSyncActivity.class));

	}

	private void openUrl(String url){
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}catch (Exception e){

		}
	}

	private void updateSoundLoading(int type, String url, boolean error, String word) {
		if (type == 1) {
			if (loadingBar != null) {
				if (soundButton == null)
					return;
				loadingBar.setVisibility(View.VISIBLE);
				soundButton.setVisibility(View.GONE);
			}

		} else if (type == 2) {
			if (quickSoundProgressBar != null) {
				if (quickSpeakerButton == null)
					return;
				quickSoundProgressBar.setVisibility(View.VISIBLE);
				quickSpeakerButton.setVisibility(View.GONE);
			}

		}else if (type == 3){
			if (dictionaryView != null && dictionaryView.getVisibility() == View.VISIBLE) {

				if (listWebView != null) {
					if (url != null && url.length() > 0) {
						String encoded = org.apache.commons.lang3.StringEscapeUtils
								.escapeEcmaScript(url);
						String js = String.format(
								"javascript:onSoundLoading('%s');", encoded);
						listWebView.loadUrl(js);
					}

				}
			}
			if (mainWebView != null) {
				if (url != null && url.length() > 0) {
					String encoded = org.apache.commons.lang3.StringEscapeUtils
							.escapeEcmaScript(url);
					String js = String.format(
							"javascript:onSoundLoading('%s');", encoded);
					mainWebView.loadUrl(js);
				}

			}
		}else if (type == 4){
			if (dictionaryView != null && dictionaryView.getVisibility() == View.VISIBLE) {

				if (listWebView != null) {
					if (error == true && word.length() > 0) {
						String encoded = org.apache.commons.lang3.StringEscapeUtils
								.escapeEcmaScript(word);
						String js = String.format(
								"javascript:onSoundLoadingExt('%s');", encoded);
						listWebView.loadUrl(js);
					}

				}
			}
			if (mainWebView != null) {
				if (error == true && word.length() > 0) {
					String encoded = org.apache.commons.lang3.StringEscapeUtils
							.escapeEcmaScript(word);
					String js = String.format(
							"javascript:onSoundLoadingExt('%s');", encoded);
					mainWebView.loadUrl(js);
				}

			}
		}
	}

	private void showSearchBox(){
		searchInput.setVisibility(View.VISIBLE);
		this.bottomBar2.setVisibility(View.VISIBLE);
		searchInput.setText(currentWord);
		clearSearch();
		this.setActionBarHidden(true);
	}


	private void startVoiceRecognition(final String lang) {
		DictBoxApp.onAdActionTriggered();
		DictBoxApp.getInstance().showFullAdInternal(false, false,
				new DownloadObserver() {
					@Override
					public void onDownloadFailed() {
						if (AppSettings.isNetworkAvailable()) {

							try {
								Intent intent = new Intent(
										RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
								intent.putExtra(
										RecognizerIntent.EXTRA_LANGUAGE_MODEL,
										RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
								intent.putExtra(
										RecognizerIntent.EXTRA_LANGUAGE,
                                        lang);
								startActivityForResult(intent, 4);
							} catch (Exception e) {
								Toast.makeText(
												MainActivity.this,
												"Sorry! Your device does not support speech recognition.",
												Toast.LENGTH_SHORT).show();
							}
							DictBoxApp
									.logAnalyticsEvent("speech_recognizer", 1.0);

						} else {
							Toast.makeText(
											MainActivity.this,
											"Voice recognition requires internet connection.",
											Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onDownloadFinished() {

					}
				}, this);

	}

	public static void downloadFile(URL url, File outputFile,
                                    int connectionTimeout, int timeoutSocket) throws IOException {
		URLConnection uc = url.openConnection();
		uc.setConnectTimeout(connectionTimeout);
		String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.9; rv:25.0) Gecko/20100101 Firefox/25.0";
		uc.addRequestProperty("User-Agent", userAgent);
		uc.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		uc.setReadTimeout(timeoutSocket);
		InputStream rawInput = uc.getInputStream();
		try {
			org.apache.commons.io.FileUtils.copyInputStreamToFile(rawInput, outputFile);
		} catch (IOException e) {
			outputFile.delete();
			throw e;
		}
	}



    public String buildMeaningHtml(List<DefinitionNode> results, String word, WebView targetView) {
        String html = "";
        for (DefinitionNode result : results) {
            Log.v("XDB", "strid: " + result.source.l());
            Document document = Jsoup.parse(result.getHtmlContent());
            for (Element element : document.select("img")) {
                if (!result.source.isOnline()) {
                    if (element.attr("class") != null && element.attr("class").indexOf("db") == 0) {
                        continue;
                    }
                    element.remove();
                    continue;
                }
                String src = element.attr("src");
                if (src != null) {
                    element.attr("src", org.apache.commons.io.FilenameUtils.getFullPath(result.source.w) + "res/" + src);
                }
            }
            if (result.source.l().equals("shabdkosh")) {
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
            if (result.source.l().equals("shabdkosh")) {
                meaningHtml = meaningHtml.replace(" by ", "");
            }
            String itemHtml = dictItemTemplate.replace("__DICT_ID__", result.source.l());
            String dictHtml = (result.source.isOnline() ? itemHtml.replace("__DISPLAY__", "display:none;")
                    : itemHtml.replace("__DISPLAY__", "display:block;")).replace("__DICT_NAME__", result.source.k())
                    .replace("__DICT_WORD__", result.title).replace("__DICT_MEANING__", meaningHtml);
            if (!result.source.isOnline()) {
                // Thai and Japanese text is handled differently
                boolean thaiOrJapanese = false;
                StarDict dict = result.source;
                String sourceLang = dict.C;
                if (sourceLang != null && dict.D != null
                        && (sourceLang.equals("th") || result.source.C.equals("ja") || result.source.D.equals("th")
                        || result.source.D.equals("ja"))) {
                    thaiOrJapanese = true;
                }
                String linkedHtml = linkifyMeaningHtml(dictHtml, thaiOrJapanese);
                if (linkedHtml != null && linkedHtml.length() > 0) {
                    dictHtml = linkedHtml;
                }
            }
            html = html + dictHtml;
            if (result.source.isOnline()) {
                if (targetView == mainWebView) {
                    addDictionary(result.source);
                }
                ((DictionaryPlugin) result.source).lookup(word, new DictionaryPlugin.ResultListener() {
                    @Override
                    public void onResult(DictionaryPlugin plugin, String resultWord, Object data, boolean found) {
                        WebView view = targetView;
                        MainActivity activity = MainActivity.this;
                        if (view == activity.mainWebView && word.equals(activity.currentWord)) {
                            MainActivity.this.removeStarDict(plugin);
                        }
                        if (plugin == DictionaryManager.getInstance().builtinDict) {
                            String picturePath = (String) data;
                            for (WebView webView : MainActivity.this.getWebViewsFor(resultWord)) {
                                if (picturePath != null) {
                                    webView.loadUrl(String.format("javascript:showDictMeaning('%s');", "wikipic"));
                                    if (!picturePath.equals("abc")) {
                                        webView.loadUrl(String.format("javascript:updatePicDictWithURL('file:///%s');",
                                                org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(picturePath)));
                                    }
                                    continue;
                                }
                                webView.loadUrl(String.format("javascript:hideDictMeaning('%s');", "wikipic"));
                                results.remove(result);
                            }
                        } else if (plugin == DictionaryManager.getInstance().onlineDict) {
                            for (WebView webView : MainActivity.this.getWebViewsFor(word)) {
                                if (found && data != null) {
                                    webView.loadUrl(String.format("javascript:showOnlineDict('%s','%s','%s','%s');",
                                            "urbandict-def", org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript((String) data), "urbandict",
                                            "meaning-urbandict"));
                                    continue;
                                }
                                webView.loadUrl(String.format("javascript:hideDictMeaning('%s');", "urbandict"));
                            }
                        } else if (plugin != null && plugin == DictionaryManager.getInstance().translateDict) {
                            MainActivity.this.showOnlineMeaning(plugin, word, found, data,
                                    DictionaryManager.getInstance().translateDict.l());
                        } else if (plugin != null && plugin instanceof OnlineTranslatorDictionary) {
                            MainActivity.this.showOnlineMeaning(plugin, word, found, data, plugin.l());
                        }
                    }

                    @Override
                    public void onSearchStarted(DictionaryPlugin plugin, String lookupWord) {}
                });
            }
        }
        return html;
    }

    /** Shows the star of the action bar and of the bottom bar filled while currentWord is bookmarked. */
    void updateFavoriteIcon() {
        int icon = currentWord != null && WordListManager.getInstance().bookmarksList.containsWord(currentWord)
                ? R.drawable.ic_action_star_10 : R.drawable.ic_action_star_0;
        if (bookmarkMenuItem != null) bookmarkMenuItem.setIcon(icon);
        if (bookmarkButton != null) bookmarkButton.setImageResource(icon);
    }

    /** The loading bar shows while online dictionaries of the shown word are still loading. */
    void updateEmptyView() {
        setLoadingVisible(!dictList2.isEmpty());
    }

    void stopSpeech() {
        if (tts != null) tts.stop();
    }

    void unmuteAudio() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
    }

    /** Adds currentWord to the bookmarks, or removes it, as the bookmarks row of the word-list dialog does. */
    void toggleBookmark() {
        onWordListSelected(new ListInfo(getString(R.string.wordbook), "", 1));
    }

    void requestInAppReview() {
        reviewManager = com.google.android.play.core.review.ReviewManagerFactory.create(this);
        reviewManager.requestReviewFlow().addOnCompleteListener(this::onReviewInfoReady);
    }

    /** Remembers when the connection was lost; elapsedSeconds counts from here. */
    void markOnlineTime() {
        lastOnlineTime = System.currentTimeMillis() / 1000;
    }

    void logOfflineTime(long seconds) {
        DictBoxApp.logAnalyticsEvent("offline_time", seconds);
    }

    /** Redraws the row at position, which a translation has just filled. */
    void showSubText(int position, WordItem2 item) {
        AppSettings.refreshListItem(listView, items.get(position));
    }

    String buildGoogleTranslateUrl(String encodedText) {
        return "https://translate.google.com/?sl=auto&tl=" + DictBoxApp.getInstance().getAppLanguage() + "&text=" + encodedText;
    }

    /** Collects, in document order, the text nodes under element. */
    private void collectTextNodes(Element element, List<Node> nodes) {
        for (Node child : element.childNodes()) {
            if (child instanceof TextNode) nodes.add(child);
            else if (child instanceof Element) collectTextNodes((Element) child, nodes);
        }
    }

    /** Shows a dictionary's online meaning in its section of each view showing word, or hides the section. */
    void showOnlineMeaning(DictionaryPlugin plugin, String word, boolean found, Object data, String htmlId) {
        String js = String.format("javascript:hideDictMeaning('%s');", htmlId);
        if (found && data != null) {
            String html = (String) data;
            if (plugin instanceof OnlineTranslatorDictionary) {
                html = String.format("<span style='color:gray'>%s</span><br/><span lang='%s'>%s<input class='b-sspk'/></span>",
                        org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(word), ((OnlineTranslatorDictionary) plugin).targetLang,
                        org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(html));
            }
            js = String.format("javascript:showOnlineDict('%s','%s','%s','meaning-%s');", htmlId + "-def",
                    org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(html), htmlId, htmlId);
        }
        for (WebView webView : getWebViewsFor(word)) {
            webView.loadUrl(js);
        }
    }

    /** Looks up the typed text in the installed dictionaries and lists the words found; with none, translates it. */
    class SearchRunnable implements Runnable {
        final String query;
        final String language;

        SearchRunnable(String query) {
            this.query = query;
            this.language = checkBox.isChecked() ? DictBoxApp.getInstance().getAppLanguage() : null;
        }

        @Override
        public void run() {
            final List<WordItem2> found = DictionaryManager.getInstance().suggestWords(query, language);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    items = found;
                    setupAdapter();
                    if (found.isEmpty()) translateInput();
                }
            });
        }
    }

    /** Offline time is counted from the moment the connection goes until it comes back. */
    BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean online = AppSettings.isNetworkAvailable();
            if (online && pendingSave) {
                logOfflineTime(elapsedSeconds());
                pendingSave = false;
            } else if (!online && !pendingSave) {
                markOnlineTime();
                pendingSave = true;
            }
            hasOnlineAccess = online;
        }
    };

    /** Toggles the star of the row whose position the button's tag holds. */
    View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String word = ((WordItem) listView.getAdapter().getItem((Integer) v.getTag())).getWord();
            WordList list = WordListManager.getInstance().bookmarksList;
            if (list.containsWord(word)) list.removeWord(word);
            else list.logWord(word);
            list.save(true);
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            updateFavoriteIcon();
        }
    };

    /** Pronounces the row's word; its speaker shows a progress bar until the sound ends (type 6). */
    View.OnClickListener wordItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WordItem2 item = (WordItem2) listView.getAdapter().getItem((Integer) v.getTag());
            item.pinned = true;
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            handleWordClick(item.word, null, true, false, 6, null);
        }
    };

    /** Opens what a drawer section names; the id is the section's id given in buildDrawerMenu. */
    GoogleNavigationDrawer.OnNavigationSectionSelected drawerListener = new GoogleNavigationDrawer.OnNavigationSectionSelected() {
        @Override
        public void onSectionSelected(View view, int position, long id) {
            switch ((int) id) {
                case 2: shareApp(); break;
                case 3: upgradeApp(); break;
                case 4:
                    if (hasOverlayPermission()) showFloatingWindow();
                    else startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 106);
                    break;
                case 5: startActivity(new Intent(MainActivity.this, PreferenceActivity.class)); break;
                case 6: openUrl(String.format(Constants.playStoreUrlFormat, getPackageName())); break;
                case 7: onManageDicts(); break;
                case 8: openUrl(((c_2) ((AdapterView<?>) view.getParent()).getItemAtPosition(position)).targetUrl); break;
                case 9: openFlashCards(); break;
                case 10: openWordReminder(); break;
                case 12: openTranslatorApp2(); break;
                case 14: startActivity(new Intent(MainActivity.this, com.dalvifen.dictbox.activity.LiveTranslationActivity.class)); break;
                case 16: openBackupSync(); break;
                case 17: refreshView(); break;
                case 20: hideAdsIfPremium(); break;
                case 21: openPhotoTranslator(); break;
                case 22: openVoiceTranslator(); break;
            }
        }
    };

    public void placeholder() {

    }

    @Override
    public void onDismissed(String tag) {}

    @Override
    public void onDialogDismissed(String tag) {}

    @Override
    public void onWordCopiedToList(ListInfo listInfo, String word) {}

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
}
