/*
 * Main screen of the dictionary app. It builds the navigation drawer's entries, reflects
 * sound-loading state in buttons and web views, guesses a word's language, starts text-to-speech,
 * and translates the search box text. When online, translation runs through a background task;
 * when offline, it runs on the device with Firebase ML Kit models. Results go into the shared
 * items list, which backs a WordListAdapter on the ListView, so code that replaces or edits that
 * list must also rebuild or refresh the adapter. Web views are driven by injected JavaScript calls
 * whose arguments are first passed through org.apache.commons.lang3.c_2.a and then placed inside
 * single quotes.
 */
package com.dalvifen.dictbox;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslator;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslatorOptions;
import com.dalvifen.dictbox.reminder.BackupManager;
import com.dalvifen.dictbox.ui.ActionDialog.Callback;
import com.dalvifen.dictbox.ui.LanguageSelectionDialog.LanguageSelectionListener;
import com.dalvifen.dictbox.dialog.NativeAdsExitDialog.NativeAdsExitListener;
import com.dalvifen.dictbox.ui.NavDialog.NavListener;
import com.dalvifen.dictbox.dialog.NotesDialog.NotesDialogListener;
import com.dalvifen.dictbox.ui.OrderDialog.OrderListener;
import com.dalvifen.dictbox.dialog.ReminderDialog.ReminderDialogListener;
import com.dalvifen.dictbox.ui.ReminderSettingsDialog.ReminderListener;
import com.dalvifen.dictbox.dialog.WordListDialog.WordListDialogListener;
import com.dalvifen.idictboxfa.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.arasthel.googlenavdrawermenu.a.a_2;
import org.arasthel.googlenavdrawermenu.a.c_2;
import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;
import org.greenrobot.eventbus.EventBus;

/**
 * Implements many listener interfaces so that views, dialogs, the download machinery and the
 * text-to-speech engine all call back into this single instance.
 */
public class MainActivity extends BaseAdActivity implements Runnable, OnClickListener,
		DictDownloadListener, OnFocusChangeListener, OnKeyListener,
		OnItemClickListener, OnInitListener, OnTouchListener,
		RadioGroup.OnCheckedChangeListener, NavListener, WordListDialogListener, NotesDialogListener, ReminderDialogListener, Callback, ReminderListener, LanguageSelectionListener, OrderListener, NativeAdsExitListener {
    /**
     * Rows shown in the list. translateInput can swap in a new list object, and removeLoadingItem
     * synchronizes on whatever object the field holds at that moment.
     */
    public List<WordItem2> items;
    EditText searchInput;
    WebView mainWebView, listWebView;
    WebView dictWebView;
    TextToSpeech tts;
    ListView listView;
    ImageButton soundButton;
    ImageButton speakButton;
    ImageButton quickSpeakerButton;
    MenuItem menuItem;
    ProgressBar loadingBar;
    ProgressBar quickSoundProgressBar;
    /**
     * Built with the no-argument constructor during field initialization, so it posts to the
     * looper of the thread that creates the activity.
     */
    Handler uiHandler = new Handler();

    TabLayout.h_2 dictTab;
    TabLayout.h_2 centerTab;
    ViewGroup dictionaryView;
    ViewGroup contentContainer;
    ViewGroup container;
	boolean hasVoice;
    String currentWord;
    WordListAdapter adapter;
    private GoogleNavigationDrawer navDrawer;
    /**
     * Request code used when launching the text-to-speech data check in initTts.
     */
    private int ttsCheckRequestCode = 0;
    /**
     * Set to true by buildDrawerMenu when the app is upgraded.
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
                        String js = String.format("javascript:onSoundLoaded('%s');", org.apache.commons.lang3.c_2.a(word));

                        listWebView.loadUrl(js);
                    }
                }
            if (mainWebView != null) {
                if (word != null && word.length() > 0) {
                    String js = String.format("javascript:onSoundLoaded('%s');", org.apache.commons.lang3.c_2.a(word));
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
                        String js = String.format("javascript:onSoundLoadedExt('%s');", org.apache.commons.lang3.c_2.a(fullPath));
                        listWebView.loadUrl(js);
                    }
                }
                if (this.mainWebView != null) {
                if (b && path != null) {
                    String escPath = org.apache.commons.lang3.c_2.a(path);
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
				if (DictBoxApp.isPackageInstalled("com.google.android.tts", this))
					tts = new TextToSpeech(this, this, "com.google.android.tts");
				else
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
        if (DictBoxUtils.isNetworkAvailable()) {
            DictBoxUtils.executeOnThreadPool(new TranslateTask(), new String[]{fromLang, toLang, text});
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
        EventBus.getDefault().o(this);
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
                        String formatString = imageDict.getQueryFormat(currentWord);
                        mainWebView.evaluateJavascript(String.format("showPicTab('%s');", org.apache.commons.lang3.c_2.a(formatString)), new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {

                            }
                        });
					}

					// A result equal to "abc" shows the tab but loads no picture.
					if (!fullPath.equals("abc"))
					{
			    		String js = String.format("javascript:updatePicDictWithURL('file:///%s');", org.apache.commons.lang3.c_2.a(fullPath));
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

}
