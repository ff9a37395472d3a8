/*
 * Main dictionary screen that ties together search, word lists, pronunciation and the dictionary
 * tabs. The word being looked up is kept in currentWord. updateDictionaryTabs rebuilds the tab
 * strip for that word from the thesaurus, the related dictionary and the stored online templates.
 * The tab listener then either pushes the chosen content into mainWebView through JavaScript calls
 * or loads an online page into dictWebView. handleWordClick sends pronunciation either to queued
 * downloads in SoundManager or to local speech first. Hidden dictionaries, font size and the
 * preview flag are read from, and written back to, the settings JSON held by DictBoxApp.
 */
package com.dalvifen.dictbox;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.googlecode.bribenor.stardict.StarDict;
import com.dalvifen.dictbox.dialog.LanguagePickerDialog;
import com.dalvifen.dictbox.dialog.NativeAdsExitDialog;
import com.dalvifen.dictbox.dialogs.NavigationDialog;
import com.dalvifen.dictbox.dialog.NotesDialog;
import com.dalvifen.dictbox.dialog.PronunciationDialog;
import com.dalvifen.dictbox.dialog.QuickDictOrderDialog;
import com.dalvifen.dictbox.dialog.ReminderDialog;
import com.dalvifen.dictbox.dialog.WordListDialog;
import com.dalvifen.dictbox.dialog.WordReminderDialog;
import com.dalvifen.dictbox.model.DownloadEvent;
import com.dalvifen.idictboxfa.R;
import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseAdActivity implements Runnable, View.OnClickListener,
		DictDownloadListener, View.OnFocusChangeListener, View.OnKeyListener,
		AdapterView.OnItemClickListener, TextToSpeech.OnInitListener, View.OnTouchListener,
		RadioGroup.OnCheckedChangeListener, NavigationDialog.NavListener, WordListDialog.WordListDialogListener,
		NotesDialog.NotesDialogListener,
		ReminderDialog.ReminderDialogListener,
		PronunciationDialog.Callback,
		WordReminderDialog.ReminderListener,
		LanguagePickerDialog.LanguageSelectionListener,
		QuickDictOrderDialog.OrderListener,
		NativeAdsExitDialog.NativeAdsExitListener{
	/**
	 * Source list for setupAdapter, which copies it into an array when it builds the adapter.
	 */
	public List<WordItem2> items;
	boolean hasVoice;
	String currentWord;
	List<DefinitionNode> dictList;
	View bottomArea;
	ViewGroup container;
	/**
	 * Cache filled lazily by getHiddenDicts; saveHiddenDicts writes it back to settings.
	 */
	List<String> hiddenDicts;
	ImageButton bookmarkButton;
	/**
	 * Position in the history list, clamped by updateWordNavigation to the range 0 to count minus
	 * one.
	 */
	int currentIndex;
	/**
	 * Created on the first progress callback and reused while it is still showing.
	 */
	ProgressDialog extractDialog;
	TabLayout tabLayout;
	/**
	 * The tab fields below are compared by identity in the tab listener and are replaced on every
	 * rebuild in updateDictionaryTabs.
	 */
	TabLayout.Tab allTab;
	/**
	 * Online dictionary templates from loadTemplates; there is one tab per entry, tagged "Online".
	 */
	List<SearchResult> dictItems;
	TabLayout.Tab definitionTab;
	TabLayout.Tab synonymTab;
	TabLayout.Tab pictureTab;
	TabLayout.Tab relatedTab;
	ViewGroup contentContainer;
	ViewGroup dictionaryView;
	EditText searchBox;
	WordListAdapter adapter;
	ImageButton speakButton;
	TextToSpeech tts;
	CheckBox checkBox;
	WebView mainWebView;
	WebView listWebView;
	WebView dictWebView;
	ViewGroup webViewContainer;
	MenuItem menuItem;
	ListView listView;
	RecyclerView recyclerView;
	MenuItem clearMenuItem;
	public boolean autoScroll = true;
	boolean busy = false;
	/**
	 * Dictionaries already loaded; getNewItems returns the entries of dictList that are not in
	 * here.
	 */
	List<StarDict> dictList2 = new ArrayList<>();
	int currentTab = 0;
	int previousTab = 0;
	/**
	 * Cleared only after a selection is handled while a current word exists.
	 */
	boolean tabSelectionPending = false;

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
				String body = DictBoxUtils.fetchUrl(url, true);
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

	/**
	 * Passed through applyListMode, updateListMode and setListAdapter to say which list the screen
	 * shows.
	 */
	public enum ListMode {
		NORMAL,
		HISTORY,
		BOOKMARKS
	}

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
		boolean autoSort = DictBoxUtils.isAutomaticSortMode();
		boolean connected = false;

		// A failed connectivity check counts as not connected, which moves the call to the
		// local-speech path.
		try {
			connected = DictBoxUtils.isHighSpeedConnected(DictBoxApp.getInstance().getApplicationContext());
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
						DictBoxUtils.executeTask(new SoundLoadTask(), new String[]{word, lang, flag, normalize ? "true" : "false", "false"});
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
							DictBoxUtils.executeTask(new SoundLoadTask(), new String[]{word, lang, flag, normalize ? "true" : "false", "false"});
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
			descriptionBuilder.append(item.getDescription()+"\n");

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
							DictBoxApp.logEvent("tab_all", 1.0);
						} else if (tab == definitionTab) {
							DictBoxApp.logEvent("tab_def", 1.0);
							String data = DictionaryManager.getThesaurus().lookup(currentWord);
							// A null lookup leaves the web view showing its previous content.
							if (data != null) {
								mainWebView.loadUrl(String.format("javascript:showOtherTab('%s')",
										org.apache.commons.lang3.c_2.a(data)));
							}
						} else if (tab == synonymTab) {
							DictBoxApp.logEvent("tab_syn", 1.0);
							String data = DictionaryManager.getThesaurus().lookupSynonyms(currentWord);
							if (data != null) {
								mainWebView.loadUrl(String.format("javascript:showOtherTab('%s')",
										org.apache.commons.lang3.c_2.a(data)));
							}
						} else if (tab == relatedTab) {
							DictBoxApp.logEvent("tab_related", 1.0);
							String data = DictionaryManager.getRelatedDict().lookup(currentWord);
							if (data != null) {
								mainWebView.loadUrl(String.format("javascript:showOtherTab('%s')",
										org.apache.commons.lang3.c_2.a(data)));
							}
						} else if (tab == pictureTab) {
							DictBoxApp.logEvent("tab_pic", 1.0);
							String data = DictionaryManager.getInstance().getPictureProvider().getPictures(currentWord);
							// showPicture runs only after the page has evaluated the script.
							mainWebView.evaluateJavascript(String.format("javascript:showPicTab('%s')",
									org.apache.commons.lang3.c_2.a(data)), new ValueCallback<String>() {
								@Override
								public void onReceiveValue(String value) {
									showPicture(currentWord, true);
								}
							});
						}
						// Only tabs built from online templates carry the "Online" tag; their
						// title selects the URL through getTemplate.
						if (tab.getTag() != null && tab.getTag().equals("Online")) {
							DictBoxApp.logEvent("dt_online_dict", 1.0);
							setWebMode(true);
							setLoadingVisible(true);
							String url = getTemplate(tab.getText().toString());
							if (tab.getText() != null) {
								DictBoxApp.logEvent("dt_" + tab.getText().toString(), 1.0);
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
		if (currentWord != null && DictBoxApp.getInstance().pendingLookup == null) {
			tabLayout.removeAllTabs();
			setWebMode(false);
			WebView webView = dictWebView;
			if (webView != null) {
				// Detaches the online page view and hides its loader, so the new word starts in
				// the local view.
				webViewContainer.removeView(webView);
				setLoadingVisible(false);
			}
			// "All" is always the first tab after a rebuild.
			TabLayout.Tab tab = allTab = tabLayout.newTab().setText(getString(R.string.tab_all));
			tabLayout.addTab(tab);
			// The local tabs appear only when the thesaurus exists and returns non-empty text. For
			// example, a word with synonyms but no definitions gets All, then Synonyms.
			if (DictionaryManager.getThesaurus() != null) {
				String definitions = DictionaryManager.getThesaurus().lookup(currentWord);
				String synonyms = DictionaryManager.getThesaurus().lookupSynonyms(currentWord);
				String related = null;
				if (DictionaryManager.getRelatedDict() != null) {
					related = DictionaryManager.getRelatedDict().lookup(currentWord);
				}
				if (definitions != null && definitions.length() > 0) {
					TabLayout.Tab newTab = definitionTab = tabLayout.newTab().setText(getString(R.string.tab_def));
					tabLayout.addTab(newTab);
				}
				if (synonyms != null && synonyms.length() > 0) {
					TabLayout.Tab newTab = synonymTab = tabLayout.newTab().setText(getString(R.string.tab_syn));
					tabLayout.addTab(newTab);
				}
				if (DictionaryManager.getRelatedDict() != null && related != null && related.length() > 0) {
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
				hiddenDicts = DictBoxUtils.jsonArrayToList(DictBoxApp.getSettingsJson().getJSONArray("hidden-dicts"));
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
		return DictBoxApp.getDataPath() + "/sounds/" + fileName;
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
		mTracker.h0(getPackageName());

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

		DictBoxUtils.setImageButtonState(this, currentIndex < wordList.getWordCount() - 1, nextWordButton, R.drawable.ic_action_next_item);
		DictBoxUtils.setImageButtonState(this, currentIndex > 0, backWordButton, R.drawable.ic_action_previous_item);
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
				org.apache.commons.lang3.c_2.a(searchWord)), new ValueCallback<String>() {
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
						messageBody = org.apache.commons.lang3.c_2.b(text);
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

}
