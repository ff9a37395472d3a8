/*
 * Main dictionary screen that ties together word search, spelling suggestions, text-to-speech and
 * the dictionary-ordering menus shown over definition web views. searchWord starts two parallel
 * paths: an optional SpellCheckTask whose parsed suggestions come back to showSuggestions on the
 * UI thread, and a max-priority thread running SearchRunnable for the lookup itself. Handlers
 * prefixed webview_ take a WebView and a string payload, usually URI-encoded JSON, and route it to
 * handleWordClick, searchTypedWord or a dialog. Fields such as currentWord, dictList, searchBox
 * and the tap timestamps carry state between these handlers, and the dialog listener methods feed
 * user choices back into performSearch and DictionaryManager.
 */
package com.dalvifen.dictbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.googlecode.bribenor.stardict.StarDict;
import com.dalvifen.dictbox.activity.ListFlashCardActivity;
import com.dalvifen.dictbox.activity.WordReminderActivity;
import com.dalvifen.dictbox.reminder.BackupManager;
import com.dalvifen.dictbox.dialog.LanguagePickerDialog;
import com.dalvifen.dictbox.dialog.NativeAdsExitDialog;
import com.dalvifen.dictbox.dialog.NotesDialog;
import com.dalvifen.dictbox.dialog.PronunciationDialog;
import com.dalvifen.dictbox.dialog.QuickDictOrderDialog;
import com.dalvifen.dictbox.dialog.QuickNavigationDialog;
import com.dalvifen.dictbox.dialog.ReminderDialog;
import com.dalvifen.dictbox.dialog.WordListDialog;
import com.dalvifen.dictbox.dialog.WordListPopupDialog;
import com.dalvifen.dictbox.dialog.WordReminderDialog;
import com.dalvifen.dictbox.model.MoreAppItem;
import com.dalvifen.dictbox.model.QuickNavItem;
import com.dalvifen.idictboxfa.R;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.arasthel.googlenavdrawermenu.a.c_2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The activity implements every dialog and view listener itself, so each dialog is handed "this"
 * and its callbacks land in the methods of this class.
 */
public class MainActivity extends BaseAdActivity
        implements Runnable, View.OnClickListener, DictDownloadListener, View.OnFocusChangeListener, View.OnKeyListener, AdapterView.OnItemClickListener, TextToSpeech.OnInitListener, View.OnTouchListener, RadioGroup.OnCheckedChangeListener, QuickNavigationDialog.NavListener, WordListDialog.WordListDialogListener, NotesDialog.NotesDialogListener, ReminderDialog.ReminderDialogListener, PronunciationDialog.Callback, WordReminderDialog.ReminderListener, LanguagePickerDialog.LanguageSelectionListener, QuickDictOrderDialog.OrderListener, NativeAdsExitDialog.NativeAdsExitListener {
    boolean busy = false;
    EditText searchInput;
    ViewGroup contentContainer;
    WebView mainWebView;
    WebView listWebView;
    WebView dictWebView;
    boolean hasVoice;
    TextView actionBarTitle;
    ViewGroup bottomBar2;
    EditText searchBox;
    /**
     * StarDict instances shown by the screen; removeStarDict drops one and refreshes the empty
     * view so the two stay in step.
     */
    List<StarDict> dictList2 = new ArrayList<StarDict>();
    TextToSpeech tts;
    ImageButton speakButton;
    CheckBox checkBox;
    MenuItem menuItem;
    RecyclerView recyclerView;

    /**
     * Word whose definitions are on screen; the Google, translator and example-speaker handlers
     * read it and do nothing or speak it as-is.
     */
    String currentWord;
    Toast toast;

    List<SearchResult> dictItems;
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
    String htmlTemplate;

    // dict order
    List<DefinitionNode> dictList;
    List<String> suggestions;
    int currentIndex;

    TabLayout.h_2 centerTab;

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
                String raw = DictBoxUtils.fetchJson(url, true);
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
                DictBoxUtils.executeOnThreadPool(task, new String[]{query.trim()});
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
    public void onExitApp() {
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
                        // Speech rate comes from DictBoxUtils.getFontScale; QUEUE_FLUSH drops
                        // anything already queued so the new text starts at once.
                        tts.setSpeechRate(DictBoxUtils.getFontScale());
                        res = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
                    } else {
                        tts.setSpeechRate(DictBoxUtils.getFontScale());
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
        startUpgrade();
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
        DictBoxApp.getInstance().pendingFlag = false;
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
                            // Each word goes through d_2.k with a punctuation set before phrases
                            // are built, so adjacent punctuation does not enter the lookups.
                            words.add(org.apache.commons.lang3.d_2.k(text, ".,?'\";:!|/()[]{}-_"));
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
                            searchTypedWord(!DictBoxApp.getSettingsJson().optBoolean(Constants.disabledAutoPronounceKey, true));
                            popup.dismiss();
                        }
                    });



                    try {
                        popup.show(fm, "ListPopup");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // With zero or one match the middle word is searched anyway, after d_2.k with
                    // a shorter punctuation set.
                    String text = words.get(1);
                    text = org.apache.commons.lang3.d_2.k(text, ".,?'\";:!|/");
                    searchBox.setText(text);
                    searchTypedWord(!DictBoxApp.getSettingsJson().optBoolean(Constants.disabledAutoPronounceKey, true));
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
            metaData.put(Constants.speakFlagKey, true);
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
        quickNavigationDialog.setTitle2(dict.getTitle());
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
            metaData.put(Constants.speakFlagKey, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handleWordClick(text, lang, true, false, 4, metaData);
        DictBoxApp.logSelectContent("home_buttons", "id_button_ex_speaker", "");
    }

}
