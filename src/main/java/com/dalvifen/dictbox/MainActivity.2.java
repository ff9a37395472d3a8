package com.dalvifen.dictbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.dalvifen.dictbox.activity.BackupSyncActivity;
import com.dalvifen.idictboxfa.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONException;

public class MainActivity extends BaseAdActivity
		implements Runnable, View.OnClickListener, DictDownloadListener, View.OnFocusChangeListener, View.OnKeyListener,
		AdapterView.OnItemClickListener, TextToSpeech.OnInitListener, View.OnTouchListener,
		RadioGroup.OnCheckedChangeListener,
		com.dalvifen.dictbox.dialog.QuickNavigationDialog.Navigation,
		com.dalvifen.dictbox.dialog.WordListDialog.WordListDialogListener,
		com.dalvifen.dictbox.dialog.NotesDialog.NotesDialogListener,
		com.dalvifen.dictbox.dialog.ReminderDialog.ReminderDialogListener,
		com.dalvifen.dictbox.dialog.PronunciationDialog.Callback, com.dalvifen.dictbox.dialog.WordReminderDialog.WordReminderDialogListener,
		com.dalvifen.dictbox.dialog.LanguagePickerDialog.LanguageSelectionListener,
		com.dalvifen.dictbox.dialog.QuickDictOrderDialog.DictOrderListener,
		com.dalvifen.dictbox.dialog.NativeAdsExitDialog.NativeExitListener {

	List<DefinitionNode> dictList;
	ViewGroup dictionaryView;
	WebView mainWebView;
	WebView dictWebView;
	WebView detailWebView;
	boolean isLoading;
	TextToSpeech tts;
	List<String> suggestions;
	String currentWord;
	int currentIndex;
	private Long lastOnlineTime = null;
	ViewGroup bottomBar2;
	EditText searchInput;
	ImageButton soundButton;
	ImageButton quickSpeakerButton;
	ImageButton bookmarkButton;
	ProgressBar loadingBar;
	ProgressBar quickSoundProgressBar;
	ViewGroup mainLayout;
	CheckBox checkBox;
	MenuItem menuItem;
	ViewGroup contentContainer;
	TabLayout.h_2 firstTab;
	TabLayout.h_2 secondTab;
	TabLayout.h_2 thirdTab;

	public enum ListMode {
		NORMAL,
		HISTORY,
		BOOKMARKS
	}
	RecyclerView recyclerView;
	WordListAdapter adapter;
	boolean busy = false;
	public List<RowItem> items;
	public boolean autoScroll = true;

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

		if (!DictBoxApp.isPackageInstalled(getOcrAppPackage(), this)) {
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
										+ getOcrAppPackage()));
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
					.getLaunchIntentForPackage(getOcrAppPackage());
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
		List<RowItem> items = new ArrayList<RowItem>();
		RowItem item = new RowItem(getString(R.string.wordbook), null);
		item.icon = R.drawable.ic_action_bookmark_white;
		item.action = 3;
		item.actionId = 1;
		item.description = getString(R.string.intro_wordbook);
		items.add(item);

		item = new RowItem(
						getString(R.string.quick_search_window), null);
		item.icon = R.drawable.ic_action_popup_window_white;
		item.action = 3;
		item.actionId = 4;
		item.description = getString(R.string.intro_popup_window);
		items.add(item);

		item = new RowItem(
						getString(R.string.review_words_pics), null);
		item.icon = R.drawable.ic_action_wordlist_white;
		item.action = 3;
		item.actionId = 9;
		item.description = getString(R.string.intro_flash_card);
		items.add(item);

		item = new RowItem(
						getString(R.string.word_reminder), null);
		item.icon = R.drawable.ic_action_reminder_white;
		item.action = 3;
		item.actionId = 10;
		item.description = getString(R.string.intro_word_reminder);
		items.add(item);

		item = new RowItem(
						getString(R.string.camera_translator), null);
		item.icon = R.drawable.ic_action_camera;
		item.action = 3;
		item.actionId = 17;
		item.description = getString(R.string.intro_camera_translator);
		items.add(item);

		item = new RowItem(
						getString(R.string.voice_translator), null);
		item.icon = R.drawable.ic_icon_voice_translator_white;
		item.action = 3;
		item.actionId = 22;
		item.description = getString(R.string.intro_voice_translator);
		items.add(item);

		adapter = new WordListAdapter(MainActivity.this,
                items.toArray(new ListItem[0]));
		setListAdapter(adapter, ListMode.NORMAL);
	}

	com.dalvifen.dictbox.adapter.WordSuggestionAdapter dictManager;

	// adds an online translator tab when only English-English dictionaries are active
	private void ensureDefaultTab() {
		boolean hasNonPreselect = false;
		for (DefinitionNode def : dictList) {
			if (def.source.isSkipped())
				continue;
			if (!def.source.sourceLang.equals("en") || !def.source.targetLang.equals("en")) {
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
				node.body = translator.formatQuery(this.currentWord);
				dictList.add(0, node);
			}

		}
	}

	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			gestureDetector.a(event);
			return false;

		}


	};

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
		if (org.apache.commons.lang3.d_2
				.k(query, excluded).length() != query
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

				if (detailWebView != null) {
					if (url != null && url.length() > 0) {
						String encoded = org.apache.commons.lang3.c_2
								.a(url);
						String js = String.format(
								"javascript:onSoundLoading('%s');", encoded);
						detailWebView.loadUrl(js);
					}

				}
			}
			if (mainWebView != null) {
				if (url != null && url.length() > 0) {
					String encoded = org.apache.commons.lang3.c_2
							.a(url);
					String js = String.format(
							"javascript:onSoundLoading('%s');", encoded);
					mainWebView.loadUrl(js);
				}

			}
		}else if (type == 4){
			if (dictionaryView != null && dictionaryView.getVisibility() == View.VISIBLE) {

				if (detailWebView != null) {
					if (error == true && word.length() > 0) {
						String encoded = org.apache.commons.lang3.c_2
								.a(word);
						String js = String.format(
								"javascript:onSoundLoadingExt('%s');", encoded);
						detailWebView.loadUrl(js);
					}

				}
			}
			if (mainWebView != null) {
				if (error == true && word.length() > 0) {
					String encoded = org.apache.commons.lang3.c_2
							.a(word);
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
						if (DictBoxUtils.isNetworkAvailable()) {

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
		org.apache.commons.io.b_2.f(rawInput, outputFile);
	}


}
