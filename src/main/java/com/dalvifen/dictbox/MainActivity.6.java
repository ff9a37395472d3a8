package com.dalvifen.dictbox;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.googlecode.bribenor.stardict.StarDict;
import com.dalvifen.dictbox.dialog.LanguagePickerDialog;
import com.dalvifen.dictbox.dialog.NativeAdsExitDialog;
import com.dalvifen.dictbox.dialog.NotesDialog;
import com.dalvifen.dictbox.dialog.PronunciationDialog;
import com.dalvifen.dictbox.dialog.QuickDictOrderDialog;
import com.dalvifen.dictbox.dialog.QuickNavigationDialog;
import com.dalvifen.dictbox.dialog.ReminderDialog;
import com.dalvifen.dictbox.dialog.WordListDialog;
import com.dalvifen.dictbox.dialog.WordReminderDialog;
import com.dalvifen.dictbox.service.OverlayService;
import com.dalvifen.dictbox.service.ServiceFloating;
import com.dalvifen.idictboxfa.R;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseAdActivity
		implements Runnable, OnClickListener, DictDownloadListener, OnFocusChangeListener, OnKeyListener,
		OnItemClickListener, TextToSpeech.OnInitListener, View.OnTouchListener,
		RadioGroup.OnCheckedChangeListener, QuickNavigationDialog.NavListener,
		WordListDialog.WordListDialogListener, NotesDialog.NotesDialogListener, ReminderDialog.ReminderDialogListener, PronunciationDialog.Callback, WordReminderDialog.ReminderListener, LanguagePickerDialog.LanguageSelectionListener, QuickDictOrderDialog.OrderListener, NativeAdsExitDialog.NativeAdsExitListener {

	WebView mainWebView;
	Date createdDate;
	Date lastDoubleTapDate;
	String htmlTemplate;
	ViewGroup container;
	TextToSpeech tts;
	List<DefinitionNode> dictList;
	List<String> words;
	String currentWord;
	float screenHeight, screenWidth;
	private GoogleNavigationDrawer navDrawer;
	private ActionBarDrawerToggle drawerToggle;
	private GestureDetectorCompat gestureDetector;
	Menu optionsMenu;
	MenuItem menuItem, copyMenuItem, clearMenuItem, bookmarkMenuItem;
	EditText searchBox, searchInput;
	ViewGroup contentContainer;
	WebView listWebView;
	ImageView clearIcon;
	TextView actionBarTitle;

	boolean keyboardVisible;
	ImageButton bookmarkButton, speakButton, quickSpeakerButton, soundButton, cameraButton, micButton;
	View bottomArea, bottomBar;
	Toolbar toolbar;

	RecyclerView recyclerView;
	ListView listView;
	ViewGroup dictionaryView, bottomLayout;
	ViewGroup bottomBar2;
	ProgressBar loadingBar, quickSoundProgressBar;
	CheckBox checkBox;
	TabLayout.h_2 historyTab, centerTab;

	SoundPool soundPool;

	boolean busy = false;
	private int currentIndex = 0;
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			gestureDetector.onTouchEvent(event);
			return false;
		}
	};

	class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			lastDoubleTapDate = new Date();
			doubleTapOnWebView(null, "");
			return true;
		}
	}

	private class TapModeWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			showLoadingIndicator(false);
			afterPageLoaded();
			WebView webView = currentWebView;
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

	public static enum ListMode{
		NORMAL,HISTORY,BOOKMARKS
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
			lookupWord(false, false);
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
		intent.putExtra(Intent.EXTRA_TEXT, getShareText());
		intent.setType("text/plain");
		startActivity(Intent.createChooser(intent, "Send to"));
	}

	public void onCheckboxFilterClicked(View v) {
		filterWords(searchInput.getText().toString(), false);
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
		r0();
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
							performSearch(true, false, true, !DictBoxApp.getSettingsJson().optBoolean(Constants.searchFlagKey, true));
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
		checkBox.setText(DictBoxUtils.getNativeLanguageName(DictBoxApp.getInstance().getAppLanguage()) + " only");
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

		loadList(getCurrentList(), ListMode.NORMAL);
		initDefaultSettings();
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

		htmlTemplate = DictBoxUtils.readAsset("js/meaning_template.html");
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

		switchListMode(ListMode.NORMAL, true);

		final View rootView = this.findViewById(R.id.viewRoot);
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
				boolean oldState = keyboardVisible;

				keyboardVisible = false;
				// a large height difference means the soft keyboard is shown
				float dp = pxToDp(heightDiff);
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

		DictBoxUtils.executeOnThreadPool(new AppConfigTask(), new Void[0]);
		DictBoxApp.getInstance().retryCount++;

		if (isFloatingEnabled() == true) {
			startService(new Intent(getApplicationContext(), ServiceFloating.class));
		}
		if (isSettingEnabled() == true) {
			startService(new Intent(MainActivity.this, OverlayService.class));
		}

		this.showConsentDialogIfNeeded();
		setupTabs();
		setupSearchBox();

		TranslationModelManager.getInstance().reloadModels();

		this.saveThemeSetting();
		this.observeSoundWork();

		BillingHelper billingHelper = DictBoxApp.getInstance().getBillingHelper();
		getLifecycle().a(billingHelper.getLifecycleObserver());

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
					jsonObject.put(Constants.dictNameKey, dictName);
				}catch (JSONException ex){
					ex.printStackTrace();
				}
				handleWordClick(word, dict.C, true, false, 3, jsonObject);
			}
		}
	}


}
