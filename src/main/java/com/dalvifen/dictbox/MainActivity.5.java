/*
 * MainActivity runs the main lookup screen. Typed text is debounced before it reaches searchWord.
 * Suggestion clicks, clipboard text, voice results and words returned by other activities set
 * currentWord and call performSearch. performSearch records history, gets definition nodes from
 * DictionaryManager, keeps them in dictList and hands them to displayMeaning, which builds HTML
 * and pushes it into a WebView through javascript: URLs. Word list and dialog callbacks toggle
 * currentWord in WordListManager lists and save them, and many settings act as flags through key
 * presence in the DictBoxApp settings JSON.
 */
package com.dalvifen.dictbox;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dictbox.admobnativeadsadvancelib.NativeAdLoader;
import com.google.android.material.tabs.TabLayout;
import com.googlecode.bribenor.stardict.StarDict;
import com.dalvifen.dictbox.activity.FlashCardWordListActivity;
import com.dalvifen.dictbox.activity.OnlineImagesActivity;
import com.dalvifen.dictbox.activity.WordListOrderActivity;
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
import com.dalvifen.dictbox.model.LanguageItem;
import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.dictbox.reminder.BackupManager;
import com.dalvifen.dictbox.service.ServiceFloating;
import com.dalvifen.idictboxfa.R;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements every dialog and view listener itself, so each dialog is wired by passing this and
 * all callbacks share the same fields, chiefly currentWord.
 */
public class MainActivity extends BaseAdActivity implements Runnable, View.OnClickListener, DictDownloadListener, View.OnFocusChangeListener, View.OnKeyListener,
        AdapterView.OnItemClickListener, TextToSpeech.OnInitListener, View.OnTouchListener,
        RadioGroup.OnCheckedChangeListener, QuickNavigationDialog.NavListener, WordListDialog.WordListDialogListener, NotesDialog.NotesDialogListener,
        ReminderDialog.ReminderDialogListener, PronunciationDialog.Callback, WordReminderDialog.ReminderListener, LanguagePickerDialog.LanguageSelectionListener, QuickDictOrderDialog.OrderListener,
        NativeAdsExitDialog.NativeAdsExitListener {
    /**
     * Modes passed to switchListMode: clearSearch uses NORMAL and a bookmark reload result uses
     * BOOKMARKS.
     */
    public enum ListMode {
        NORMAL, HISTORY, BOOKMARKS
    }
    /**
     * Kept free of repeats by addDictionary, which adds an entry only when indexOf finds no equal
     * one.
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
    // request code of the TTS data check
    private int lastScrollPosition = 0;
    /**
     * Shown by onStarted and dismissed by onFinished.
     */
    ProgressDialog extractDialog;

    CheckBox checkBox;

    ImageButton speakButton;

    ViewGroup container;
    ViewGroup bottomLayout;
    /**
     * One-shot flag: a suggestion click sets it so the next onTextChanged returns early and resets
     * it instead of starting a search.
     */
    boolean isLoading;
    List<String> suggestionList;
    /**
     * The word performSearch looks up; it must be non-null because setupSearchBox and
     * performSearch call methods on it directly.
     */
    String currentWord;
    String lastQuery = "";
    /**
     * Set to true whenever a word arrives from another activity or from voice input.
     */
    boolean fromExternal = false;
    /**
     * Search text captured when a suggestion was clicked; showSuggestions uses it once to avoid
     * reopening the list for that same term, then clears it.
     */
    String lastSelectedWord;
    ViewGroup contentContainer;
    NativeAdLoader nativeAds;

    TabLayout tabLayout;
    TabLayout.Tab centerTab, dictTab, historyTab, picTab;
    ViewGroup dictionaryView;
    WebView listWebView,mainWebView;
    View bottomArea;
    View headerView;
    ImageButton soundButton;
    EditText searchInput;
    /**
     * Suggestion adapter, replaced each time a list is shown; the click listener reads the chosen
     * word from whichever adapter is current.
     */
    WordSuggestionAdapter dictManager;
    EditText searchBox;
    RecyclerView recyclerView;

    private GoogleNavigationDrawer navDrawer;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * buildDrawerMenu in hideAdsIfPremium runs only while this is false.
     */
    boolean adsChecked = false;
    /**
     * Result of the last performSearch; doubleTapOnWebView needs it non-null before opening quick
     * navigation.
     */
    List<DefinitionNode> dictList;
    boolean busy = false;
    int currentIndex;
    int pendingAction;
    Date lastUpdate;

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
                if (text != null && text.length() < 30 && DictBoxUtils.isClipboardDifferent(text)) {

                    currentWord = text;
                    lastQuery = text;
                    lookUpCurrentWord(true, true);

                    // Saved after the lookup, so a later call with the same clipboard fails
                    // isClipboardDifferent and does nothing.
                    DictBoxUtils.saveLastClipboard(text);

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
            String nativeLanguageName = DictBoxUtils.getNativeLanguageName(appLocal);
            String engLanguageName = DictBoxUtils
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
     * c_2.a inside single quotes. The jump is issued before the meaning is shown.
     */
    @Override
    public void onDictOpened(String dict) {
        if (dictTab != null) {
            dictTab.select();
        }

        String url = String.format("javascript:jumpToSelectDict('%s');",
                org.apache.commons.lang3.c_2.a(dict));
        mainWebView.loadUrl(url);

        final String showDictUrl = String.format(
                "javascript:showDictionaryMeaningWithId('%s');",
                org.apache.commons.lang3.c_2.a(dict));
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
     * A null result leaves the view untouched. Otherwise the HTML from buildMeaningsHtml and the
     * hidden dict list as a JSON array go to setMeaningContent as two quoted arguments, then the
     * page scrolls to the top.
     */
    public void displayMeaning(List<DefinitionNode> result,
                                      WebView webView,
			String word,boolean isFullMeaning) {
		if (result != null) {

            if(menuItem != null)
                menuItem.setVisible(true);

            String viewerDesc = buildMeaningsHtml(result,word,webView);

            JSONArray array = new JSONArray(
                    getHiddenDicts());
            webView.loadUrl(String.format("javascript:setMeaningContent('%s','%s');",
                    org.apache.commons.lang3.c_2.a(viewerDesc),array.toString()));
            webView.loadUrl(String.format("javascript:scrollToTopPage();"));
		}

    }

	/**
	 * Runs a lookup of currentWord. The tabs, keyboard, panel and meaning view are reset before
	 * the empty-word check, so even an empty word leaves the screen in meaning mode with the
	 * search views hidden.
	 */
	public void performSearch(boolean addToHistory, boolean updateSearchInput,boolean isFullMeaning,boolean forDuplicatedWord) {
            setupTabs();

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


            // The English lookup counter is bumped only when the detected language is exactly
            // "en"; a null language skips it.
            String lang = DictionaryManager.getInstance().getLanguageOf(currentWord);
            if (lang != null && lang.equals("en")) {
                DictBoxUtils.logEnglishLookup();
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
                if (nativeAds != null) {
                    nativeAds.ads.size();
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
    public void onUpgradeSelected() {
        upgradeApp();
    }

    /**
     * Returns to normal list mode and focuses the input.
     */
    public void clearSearch() {
        switchListMode(ListMode.NORMAL, true, true, false);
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
	 * Presence of disabledAutoPronounceKey is the flag: the value written is null when the key is
	 * present and "" when it is absent, then the options are refreshed.
	 */
	void toggleOption() {
		boolean disabled = DictBoxApp.getSettingsJson()
				.has(Constants.disabledAutoPronounceKey);

		DictBoxApp.putSetting(Constants.disabledAutoPronounceKey,
				disabled ? null : "");

        refreshOptions();
	}



	@Override
	public void onWordListSelected(ListInfo listInfo) {
		Intent intent;
		// Dispatches on the list kind; kinds other than 1, 7, 2, 8, 6 and 3 do nothing.
		switch (listInfo.kind) {

		case 1: {
			// bookmarks
			if (WordListManager.getInstance().bookmarkList
					.containsWord(currentWord)) {
				WordListManager.getInstance().bookmarkList
						.removeWord(currentWord);
				WordListManager.getInstance().bookmarkList.save(true);
                updateFavoriteIcon();

				DictBoxApp.logAnalyticsEvent("remove_a_starred_word", 1.0);

			} else {
				// If history already holds a meaning for the word, it is copied into the bookmark;
				// otherwise only the word is logged.
				WordEntry wordEntry = WordListManager.getInstance().historyList.findWordByKey(currentWord);
                if(wordEntry != null && wordEntry.getMeaning().length() > 0) {
                    WordListManager.getInstance().bookmarkList.addOrUpdateWord(currentWord, wordEntry.meaning, "", "", "", true, false);
                    WordListManager.getInstance().bookmarkList.save(true);
                }else{
                    WordListManager.getInstance().bookmarkList.logWord(currentWord);
                    WordListManager.getInstance().bookmarkList.save(true);
                }

                updateFavoriteIcon();

				DictBoxApp.logAnalyticsEvent("star_a_word", 1.0);

				// Fires exactly when this add brings the bookmark list to two words.
				if (WordListManager.getInstance().bookmarkList.words.size() == 2) {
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
	 * startFloatingKey set to true only when the onDownloadFailed callback fires;
	 * onDownloadFinished does nothing.
	 */
	public void showFloatingWindow() {


		DictBoxApp.onAdActionTriggered();
		DictBoxApp.getInstance().showFullAdInternal( false, false, new DownloadObserver() {

			@Override
			public void onDownloadFailed() {

                Intent intent = new Intent(getApplicationContext(),ServiceFloating.class);
                Bundle extras = new Bundle();
                extras.putBoolean(Constants.startFloatingKey,true);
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
		if (requestCode == lastScrollPosition) {
			if (resultCode == 1) {
				try {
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
                switchListMode(ListMode.BOOKMARKS, true, true,true);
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
                                org.apache.commons.lang3.c_2.a(path));
                List<WebView> list = getWebViewsFor(word);
                for (WebView webView : list) {
                    webView.clearCache(true);
                    webView.loadUrl(showDictUrl);
                }

            }
		}
	}
}
