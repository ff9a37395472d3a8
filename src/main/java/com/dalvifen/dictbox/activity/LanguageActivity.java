/*
 * Lets the user choose the source or target translation language, and shows download controls for
 * each language's translation model. onCreate reads the intent extras, the saved language pair and
 * the two recent-language lists from DictBoxApp's settings JSON, fills in defaults, and then binds
 * a LanguageAdapter for the current direction. Tapping a row moves that code into the recent list
 * for the direction, rebuilds the rows, saves the pair, and then either shows the Done button or
 * closes at once. The adapter's download button drives TranslationModelManager and the Firebase
 * model manager, and the activity listens for model changes only between onStart and onStop.
 */
package com.dalvifen.dictbox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.common.modeldownload.FirebaseModelManager;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateRemoteModel;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.TranslationModelManager;
import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.model.LanguageItem;
import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.idictboxfa.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class LanguageActivity extends BaseAdActivity implements AdapterView.OnItemClickListener, TranslationModelManager.ModelListener {

    ListView listView;
    /**
     * The "auto" entry appears only in source mode when the screen was opened from the translate
     * box (see buildLanguageItems). Each code also names its flag asset, and onCreate checks the
     * device locale against this list to choose the default target.
     */
    private static String[] languageCodes = {"auto", "af", "ar", "az", "be", "bg", "bn", "bs", "ca", "ceb", "cs", "cy", "da", "de",
            "el", "en", "eo", "es", "et", "eu", "fa", "fi", "fr", "ga", "gl", "gu", "ha", "hi", "hmn", "hr", "ht", "hu",
            "hy", "id", "ig", "is", "it", "iw", "ja", "jw", "ka", "kk", "km", "kn", "ko", "ku", "la", "lo", "lt", "lv",
            "mg", "mi", "mk", "ml", "mn", "mr", "ms", "mt", "my", "ne", "nl", "no", "ny", "pa", "pl", "pt", "ps", "ro",
            "ru", "si", "sk", "sl", "so", "sq", "sr", "st", "su", "sv", "sw", "ta", "te", "tg", "th", "tl", "tr", "uk",
            "ur", "uz", "vi", "yi", "yo", "zh_CN", "zh_TW", "zu"};
    Button doneButton;
    RadioButton sourceRadio, targetRadio;
    /**
     * True while the list edits the source language. When the screen is opened from the translate
     * box, onCreate forces it to the translate_box_app_translate_from extra.
     */
    boolean sourceMode = true;
    /**
     * Loaded from the GTSource and GTTarget settings. An empty string means unset and is replaced
     * with a default in onCreate.
     */
    String sourceLang = "", targetLang = "";
    /**
     * Most recent entries come first. After any addRecent call the list holds at most four
     * entries, and it is saved under lang-source-recent or lang-target-recent.
     */
    List<String> recentSourceLangs;
    List<String> recentTargetLangs;
    LanguageAdapter adapter;
    /**
     * itemSelected decides whether leaving the screen reports RESULT_OK. fromTranslateBox locks
     * the direction and hides the source/target switch.
     */
    boolean itemSelected, fromTranslateBox = false, translateFromFlag = true;

    /**
     * Moves the code to the front without duplicating it, trims to four entries and saves.
     * Example: [es,en,fr,vi] plus "de" gives [de,es,en,fr,vi], and the last entry is dropped to
     * give [de,es,en,fr]. Adding "fr" instead removes it first and gives [fr,es,en,vi] with no
     * trim.
     */
    private void addRecentTarget(String code) {
        if (recentTargetLangs.contains(code)) {
            recentTargetLangs.remove(code);
        }
        recentTargetLangs.add(0, code);
        if (recentTargetLangs.size() > 4) {
            recentTargetLangs.remove(recentTargetLangs.size() - 1);
        }
        saveRecentTarget();

    }
    /**
     * A new adapter is needed on a direction switch because LanguageAdapter fixes which recent
     * list it shows when it is constructed.
     */
    private void refreshAdapter() {
        if (sourceMode) {
            adapter = new LanguageAdapter(true);
            listView.setAdapter(adapter);
        } else {
            adapter = new LanguageAdapter(false);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Keeps the input order and only filters out "auto" unless this is source mode opened from the
     * translate box. Callers sort the result when they need it sorted.
     */
    private List<LanguageItem> buildLanguageItems(List<String> list) {
        List<LanguageItem> items = new ArrayList<>();
        for (int i = 0; i < (int) list.size(); i++) {
            if (list.get(i).equals("auto")) {
                if (fromTranslateBox == true && sourceMode == true) {
                    items.add(new LanguageItem(list.get(i)));
                }
            } else {
                items.add(new LanguageItem(list.get(i)));
            }

        }
        return items;
    }

    /**
     * Returns the shared static array itself, so any change a caller makes affects every list
     * built afterwards.
     */
    public static String[] getLanguageCodes() {
        return languageCodes;
    }

    /**
     * Rebuilds the current adapter's rows from the recent lists as they are now, so a newly added
     * recent code appears, and then tells the ListView to redraw.
     */
    private void refreshList() {
        if (sourceMode) {
            adapter.reloadItems();
            adapter.notifyDataSetChanged();
        } else {
            adapter.reloadItems();
            adapter.notifyDataSetChanged();
        }
    }

    private void showDoneButton() {
        doneButton.setVisibility(View.VISIBLE);
    }

    /**
     * Same move-to-front, de-duplicate and trim-to-four rule as addRecentTarget, applied to the
     * source list and its settings key.
     */
    private void addRecentSource(String code) {
        if (recentSourceLangs.contains(code)) {
            recentSourceLangs.remove(code);
        }
        recentSourceLangs.add(0, code);
        if (recentSourceLangs.size() > 4) {
            recentSourceLangs.remove(recentSourceLangs.size() - 1);
        }
        saveRecentSource();

    }

    /**
     * The change_languages flag tells the launching screen that the saved pair may have changed.
     * The slide-down transition matches the normal back path.
     */
    public void finishWithResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("change_languages", true);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_down);

    }

    /**
     * Returns null when the asset cannot be opened or read. getView uses that null to hide the
     * flag image instead of failing.
     */
    public Bitmap loadFlagBitmap(String flagFile) {
        Bitmap bitmap = null;
        AssetManager am = getApplicationContext().getAssets();
        try {
            InputStream open = am.open(flagFile);
            bitmap = BitmapFactory.decodeStream(open);
            open.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Falls back to an empty array when the key is absent or the settings cannot be read, and
     * loadRecentLanguages then seeds its defaults.
     */
    public JSONArray getRecentSourceArray() {
        JSONArray res = new JSONArray();
        try {
            res = DictBoxApp.getSettingsJson().getJSONArray("lang-source-recent");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public JSONArray getRecentTargetArray() {
        JSONArray res = new JSONArray();
        try {
            res = DictBoxApp.getSettingsJson().getJSONArray("lang-target-recent");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * The null check covers calls made before loadRecentLanguages has created the list.
     */
    boolean isRecentSource(String code) {
        boolean rc;
        if (recentSourceLangs != null) {
            rc = recentSourceLangs.contains(code);
        } else {
            rc = false;
        }
        return rc;
    }

    boolean isRecentTarget(String code) {
        boolean rc;
        if (recentTargetLangs != null) {
            rc = recentTargetLangs.contains(code);
        } else {
            rc = false;
        }
        return rc;
    }

    /**
     * Recreates both lists from the settings each time it runs. A direction with no stored entries
     * gets four fixed default codes, so the recent section is never empty on first use.
     */
    public void loadRecentLanguages() {
        //source
        recentSourceLangs = new ArrayList<String>();
        JSONArray srcArr = getRecentSourceArray();
        for (int i = 0; i < srcArr.length(); i++) {
            String lang = srcArr.optString(i);
            recentSourceLangs.add(lang);
        }

        if (recentSourceLangs.size() == 0) {
            recentSourceLangs.add("en");
            recentSourceLangs.add("es");
            recentSourceLangs.add("fr");
            recentSourceLangs.add("vi");
        }

        //target
        recentTargetLangs = new ArrayList<String>();
        JSONArray tgtArr = getRecentTargetArray();
        for (int i = 0; i < tgtArr.length(); i++) {
            String lang = tgtArr.optString(i);
            recentTargetLangs.add(lang);
        }

        if (recentTargetLangs.size() == 0) {
            recentTargetLangs.add("es");
            recentTargetLangs.add("en");
            recentTargetLangs.add("fr");
            recentTargetLangs.add("vi");
        }

    }

    /**
     * Writes the whole list as a new array that replaces the stored one, and then persists the
     * settings. Failures are only logged, so the in-memory list can differ from the stored one.
     */
    public void saveRecentSource() {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < recentSourceLangs.size(); i++) {
            arr.put(recentSourceLangs.get(i));
        }
        try {
            DictBoxApp.getSettingsJson().put("lang-source-recent", arr);
            DictBoxApp.saveSettings();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both codes are written every time, so changing one side also persists the current value of
     * the other.
     */
    void saveLanguagePair(String sourceLang, String targetLang) {
        try {

            DictBoxApp.getSettingsJson().put("GTSource", sourceLang);
            DictBoxApp.getSettingsJson().put("GTTarget", targetLang);
            DictBoxApp.getInstance();
            DictBoxApp.saveSettings();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void saveRecentTarget() {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < recentTargetLangs.size(); i++) {
            arr.put(recentTargetLangs.get(i));
        }
        try {
            DictBoxApp.getSettingsJson().put("lang-target-recent", arr);
            DictBoxApp.saveSettings();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {

        // Only a completed pick returns the change_languages result. Otherwise the screen finishes
        // without setting a result, which leaves the default RESULT_CANCELED.
        if (itemSelected) {
            finishWithResult();
        } else {
            finish();
            overridePendingTransition(R.anim.stay, R.anim.slide_down);
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras must be read first because they decide action bar visibility, the title and
        // the initial direction below.
        if (getIntent() != null && getIntent().getExtras() != null) {
            fromTranslateBox = getIntent().getExtras().getBoolean("translate_box_app", false);
            translateFromFlag = getIntent().getExtras().getBoolean("translate_box_app_translate_from", true);
        }

        // The action bar stays only for the translate box launch, and only that launch gets a
        // From/To title.
        if (!fromTranslateBox)
            getSupportActionBar().hide();

        if (fromTranslateBox) {
            if (translateFromFlag)
                setTitle("Translate From");
            else
                setTitle("Translate To");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_language);
        itemSelected = false;
        listView = (ListView) findViewById(R.id.listLanguage);
        ImageView btnClose = (ImageView) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The close button finishes without a result and without the slide-down
                // transition, even if a language was already picked.
                finish();
            }
        });
        doneButton = (Button) findViewById(R.id.btnDone);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done is shown only after a pick, so itemSelected is already true and back
                // returns the result.
                onBackPressed();
            }

        });
        doneButton.setVisibility(View.GONE);

        sourceRadio = (RadioButton) findViewById(R.id.radioSource);
        targetRadio = (RadioButton) findViewById(R.id.radioTarget);

        if (fromTranslateBox) {
            sourceMode = translateFromFlag;
        }
        if (sourceMode)
            sourceRadio.setChecked(true);
        else
            targetRadio.setChecked(true);
        sourceRadio.setOnClickListener(radioClickListener);
        targetRadio.setOnClickListener(radioClickListener);

        // Any failure while reading the settings leaves both codes empty, so the defaults below
        // apply.
        try {
            sourceLang = DictBoxApp.getSettingsJson().optString("GTSource");
            targetLang = DictBoxApp.getSettingsJson().optString("GTTarget");
        } catch (Exception e) {
            e.printStackTrace();
            sourceLang = "";
            targetLang = "";
        }

        if (sourceLang.equals("")) {
            sourceLang = "en";
        }
        // The target defaults to the device language when it is in languageCodes and is not
        // English, and otherwise to "es". Example: a "de" locale gives "de", an "en" locale gives
        // "es", and "zh" gives "es" because only zh_CN and zh_TW are listed.
        if (targetLang.equals("")) {
            String language = Locale.getDefault().getLanguage();
            if (language.equals("en") || !Arrays.asList(languageCodes).contains(language)) {
                targetLang = "es";
            } else {
                targetLang = language;
            }
        }
        // The recent lists must be loaded before addRecent runs so the current pair lands at their
        // front, and before the adapter is built because its constructor reads them.
        loadRecentLanguages();
        addRecentSource(sourceLang);
        addRecentTarget(targetLang);

        if (sourceMode) {
            adapter = new LanguageAdapter(true);

            listView.setAdapter(adapter);
        } else {
            adapter = new LanguageAdapter(false);

            listView.setAdapter(adapter);
        }
        listView.setOnItemClickListener(this);

        // With the direction fixed by the extras, the switch between source and target is hidden.
        if (fromTranslateBox)
            ((ViewGroup) findViewById(R.id.segmentedGroup)).setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Position 0 is always the first header, so it is skipped. The second header is caught by
        // its "view_header" code.
        if (sourceMode) {
            if (pos > 0) {
                String item = (String) adapter.getItem(pos);
                if (item.equals("view_header")) {
                    return;
                }

                itemSelected = true;
                // A code that is already recent keeps its place, and only a new code is pushed to
                // the front.
                if (!isRecentSource(item)) {
                    addRecentSource(item);
                }
                refreshList();
                sourceLang = item;
                saveLanguagePair(sourceLang, targetLang);
                // From the translate box a single tap completes the choice, because itemSelected
                // is already set and back returns the result.
                if (!fromTranslateBox)
                    showDoneButton();
                else
                    onBackPressed();
            }
        } else {
            // Same flow as the source branch, but it updates the target list and targetLang.
            if (pos > 0) {
                String item = (String) adapter.getItem(pos);
                if (item.equals("view_header")) {
                    return;
                }

                itemSelected = true;
                if (!isRecentTarget(item)) {
                    addRecentTarget(item);
                }
                refreshList();
                targetLang = item;
                saveLanguagePair(sourceLang, targetLang);
                if (!fromTranslateBox)
                    showDoneButton();
                else
                    onBackPressed();

            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow takes the same path as back, so a pick still returns its
            // result.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Switching direction rebuilds the adapter so the recent section and the selection tick follow
     * the new mode. The adapter is rebuilt even when the clicked button was not checked, and
     * sourceMode then stays as it was.
     */
    View.OnClickListener radioClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean checked = ((RadioButton) v).isChecked();

            // Check which radio button was clicked
            switch (v.getId()) {
                case R.id.radioSource:
                    if (checked) {
                        sourceMode = true;
                    }
                    refreshAdapter();
                    break;
                case R.id.radioTarget:
                    if (checked) {
                        sourceMode = false;
                    }

                    refreshAdapter();
                    break;

            }
        }
    };

    /**
     * Row layout: index 0 is a header, then the recent codes, a second header, then all codes
     * sorted by LanguageItem's own ordering. Example: with four target recents, the headers sit at
     * 0 and 5 and the full list starts at 6 without "auto".
     */
    private class LanguageAdapter extends BaseAdapter {

        private List<LanguageItem> items = new ArrayList<LanguageItem>();
        LayoutInflater inflater;
        /**
         * Picks which recent list fills the rows. The selection tick in getView follows the
         * activity's sourceMode instead.
         */
        boolean fromSource;


        /**
         * Caches a language row's child views in the row's tag so they are found only once per
         * inflated view.
         */
        class LanguageHolder {
            TextView nameView;
            ImageView selectionView;
            ImageView flagView;
            ProgressBar progressView;
            ImageView downloadView;
        }

        /**
         * Header rows use their own holder type so getView can tell a recycled header apart from a
         * language row.
         */
        class HeaderHolder {
            TextView titleView;
        }

        /**
         * Builds the rows the same way reloadItems does, and uses the application context for
         * inflating.
         */
        public LanguageAdapter(boolean fromSource) {
            this.fromSource = fromSource;
            items.add(new LanguageItem("view_header", "زبان های اخیر"));

            if (fromSource) {
                items.addAll(buildLanguageItems(recentSourceLangs));
            } else {
                items.addAll(buildLanguageItems(recentTargetLangs));
            }

            items.add(new LanguageItem("view_header", "تمام زبان ها"));
            List<LanguageItem> srcLangs = buildLanguageItems(Arrays.asList(languageCodes));
            Collections.sort(srcLangs);
            items.addAll(srcLangs);

            inflater = LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());
        }

        /**
         * Takes the manager's numeric language code from languageCodeOf, not a row position. A
         * progress dialog that cannot be cancelled blocks input until Firebase reports back. Both
         * outcomes redraw, so getView recomputes the row's button from the manager's state, and a
         * successful delete also updates the manager's records.
         */
        private void uninstallLanguage(final int languageIndex) {
            final ProgressDialog progress = ProgressDialog.show(LanguageActivity.this, getString(R.string.text_deleting), getString(R.string.text_please_wait));
            progress.setCancelable(false);
            FirebaseTranslateRemoteModel options =
                    new FirebaseTranslateRemoteModel.Builder(languageIndex)
                            .build();

            FirebaseModelManager.getInstance().deleteDownloadedModel(options)
                    .addOnSuccessListener(
                            new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    TranslationModelManager.getInstance().deleteModel(languageIndex);
                                    adapter.notifyDataSetChanged();
                                    progress.dismiss();
                                }
                            })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            progress.dismiss();
                            adapter.notifyDataSetChanged();
                            Toast.makeText(LanguageActivity.this, "Could not delete the language data", Toast.LENGTH_SHORT).show();
                        }
                    });
        }

        /**
         * Any out-of-range position gives an empty label instead of throwing.
         */
        private String getItemLabel(int position) {
            String rc;
            if (position >= 0 && position < items.size()) {
                rc = items.get(position).displayName;
            } else {
                rc = "";
            }
            return rc;
        }

        /**
         * Decides whether the row gets download controls. It is true only for an in-range row
         * whose code the manager reports as supported.
         */
        private boolean isDownloadable(int position) {
            return (position >= 0 && position < items.size()) && isInstalled(items.get(position).code);
        }

        /**
         * The result is simply the manager's isSupported answer for the code.
         */
        public boolean isInstalled(String code) {

            final TranslationModelManager translationModelManager = TranslationModelManager.getInstance();

            boolean rc;
            if (translationModelManager.isSupported(code)) {
                rc = true;
            } else {
                rc = false;
            }
            return rc;
        }

        /**
         * Clears the rows first so repeated calls do not duplicate them, then rebuilds them from
         * the recent list as it is now.
         */
        public void reloadItems() {
            items.clear();
            items.add(new LanguageItem("view_header", "زبان های اخیر"));

            if (fromSource) {
                items.addAll(buildLanguageItems(recentSourceLangs));
            } else {
                items.addAll(buildLanguageItems(recentTargetLangs));
            }

            items.add(new LanguageItem("view_header", "تمام زبان ها"));
            List<LanguageItem> srcLangs = buildLanguageItems(Arrays.asList(languageCodes));
            Collections.sort(srcLangs);
            items.addAll(srcLangs);
        }

        /**
         * Only starts the download. Progress shows up when getView next runs and reads the
         * manager's isDownloading and isDownloaded state.
         */
        public void startDownload(final int languageIndex) {
            TranslationModelManager.getInstance().downloadModel(languageIndex);
        }

        @Override
        public int getCount() {

            return items.size();
        }

        /**
         * Returns the code string rather than the LanguageItem, and onItemClick relies on that
         * when it casts to String and compares with "view_header".
         */
        @Override
        public Object getItem(int position) {

            return items.get(position).code;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        /**
         * A recycled view may come from either row type, so its tag is checked before reuse, and a
         * view of the wrong type is replaced by a fresh inflate.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View v = null;

            if (items.get(position).code.equals("view_header")) {
                HeaderHolder holder;

                if (convertView == null) {
                    v = inflater.inflate(R.layout.listview_item_header, parent, false);
                    holder = new HeaderHolder();
                    holder.titleView = (TextView) v.findViewById(R.id.tvTitle);
                    v.setTag(holder);
                } else {
                    if (convertView.getTag() instanceof HeaderHolder) {
                        //Perform Casting only if necessary i.e. Recycling
                        holder = (HeaderHolder) convertView.getTag();
                        v = convertView;
                    } else {
                        //NOT Recycling and need to Extract Views
                        //Inflate and find Views like Normally.
                        v = inflater.inflate(R.layout.listview_item_header, parent, false);
                        holder = new HeaderHolder();
                        holder.titleView = (TextView) v.findViewById(R.id.tvTitle);
                        v.setTag(holder);
                    }
                }
                holder.titleView.setText(getItemLabel(position));

            } else {
                LanguageHolder holder;

                if (convertView == null) {
                    v = inflater.inflate(R.layout.listview_item_language, parent, false);
                    holder = new LanguageHolder();
                    holder.nameView = (TextView) v.findViewById(R.id.txtLangName);
                    holder.selectionView = (ImageView) v.findViewById(R.id.imgSelection);
                    holder.flagView = (ImageView) v.findViewById(R.id.imgFlag);
                    holder.progressView = (ProgressBar) v.findViewById(R.id.circle_view);
                    holder.downloadView = (ImageView) v.findViewById(R.id.imgDownload);
                    v.setTag(holder);
                } else {
                    if (convertView.getTag() instanceof LanguageHolder) {
                        //Perform Casting only if necessary i.e. Recycling
                        holder = (LanguageHolder) convertView.getTag();
                        v = convertView;
                    } else {
                        //NOT Recycling and need to Extract Views
                        //Inflate and find Views like Normally.
                        v = inflater.inflate(R.layout.listview_item_language, parent, false);
                        holder = new LanguageHolder();
                        holder.nameView = (TextView) v.findViewById(R.id.txtLangName);
                        holder.selectionView = (ImageView) v.findViewById(R.id.imgSelection);
                        holder.flagView = (ImageView) v.findViewById(R.id.imgFlag);
                        holder.progressView = (ProgressBar) v.findViewById(R.id.circle_view);
                        holder.downloadView = (ImageView) v.findViewById(R.id.imgDownload);
                        v.setTag(holder);
                    }
                }

                // The tick is hidden first because a recycled row may still show it from an
                // earlier binding.
                holder.selectionView.setVisibility(View.GONE);
                if (sourceMode) {
                    if (items.get(position).code.equals(sourceLang))
                        holder.selectionView.setVisibility(View.VISIBLE);
                } else {
                    if (items.get(position).code.equals(targetLang))
                        holder.selectionView.setVisibility(View.VISIBLE);
                }


                holder.nameView.setText(getItemLabel(position));
                //set flags
                String flagId = "flag_" + items.get(position).code + ".png";
                Bitmap bm = loadFlagBitmap("flags_big/" + flagId);
                if (bm != null) {
                    holder.flagView.setImageBitmap(bm);
                    holder.flagView.setVisibility(View.VISIBLE);
                } else {
                    holder.flagView.setVisibility(View.GONE);
                }
                // The status string stored on the item decides what the next tap does, and it is
                // recomputed on every bind. It starts as download, becomes installing if a
                // download is running (checked first), or installed if the model is present.
                if (isDownloadable(position)) {
                    items.get(position).status = getString(R.string.text_download);
                    holder.downloadView.setVisibility(View.VISIBLE);
                    holder.downloadView.setImageResource(R.drawable.ic_action_download_dict);
                    holder.progressView.setVisibility(View.GONE);
                    holder.downloadView.setEnabled(true);

                    //check current status.
                    int tag = TranslationModelManager.getInstance().languageCodeOf(items.get(position).code);
                    if (TranslationModelManager.getInstance().isDownloading(tag)) {
                        items.get(position).status = getString(R.string.text_installing);
                        holder.progressView.setVisibility(View.VISIBLE);
                        holder.downloadView.setImageResource(R.drawable.ic_action_download_stop);
                        holder.downloadView.setEnabled(false);
                    } else if (TranslationModelManager.getInstance().isDownloaded(tag)) {
                        items.get(position).status = getString(R.string.text_instaled);
                        holder.downloadView.setImageResource(R.drawable.ic_action_download_done);
                    }
                    // The position is stored on the button so the click handler finds its row. The
                    // bounds check below covers the rows shrinking before the click.
                    holder.downloadView.setTag(position);
                    final LanguageHolder finalHolder = holder;
                    holder.downloadView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            final ImageView button = (ImageView) v;
                            final int tag = (Integer) button.getTag();

                            if (tag >= items.size()) return;
                            final LanguageItem item = items.get(tag);
                            // Uninstalling takes two taps: on an installed row the first tap only
                            // arms the trash icon, and a tap in that armed state asks for
                            // confirmation. A tap in any other state starts a download.
                            if (item.status.equals(getString(R.string.text_instaled))) {
                                item.status = getString(R.string.text_uninstall);
                                button.setImageResource(R.drawable.ic_action_trash);
                            } else if (item.status.equals(getString(R.string.text_uninstall))) {

                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {


                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Yes passes the manager's code to uninstallLanguage. No
                                        // returns the row to the installed state and redraws it.
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                //Yes button clicked
                                                int langCode = TranslationModelManager.getInstance().languageCodeOf(items.get(tag).code);
                                                uninstallLanguage(langCode);
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                //No button clicked
                                                item.status = getString(R.string.text_instaled);
                                                adapter.notifyDataSetChanged();
                                                break;
                                        }
                                    }
                                };

                                AlertDialog.Builder builder = new AlertDialog.Builder(LanguageActivity.this);
                                builder.setMessage("Are you sure to uninstall '" + item.displayName + "'?")
                                        .setPositiveButton(getString(R.string.yes), dialogClickListener)
                                        .setNegativeButton(getString(R.string.no), dialogClickListener)
                                        .setCancelable(false)
                                        .show();
                            } else {
                                //start download
                                if (!AppSettings.isNetworkAvailable()) {
                                    Toast.makeText(LanguageActivity.this, "Download data requires an internet connection", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // The button is disabled and the spinner shown at once. The next
                                // bind replaces both with the manager's actual download state.
                                button.setEnabled(false);
                                int langCode = TranslationModelManager.getInstance().languageCodeOf(items.get(tag).code);
                                startDownload(langCode);
                                item.status = getString(R.string.text_starting);
                                button.setImageResource(R.drawable.ic_action_download_stop);
                                finalHolder.progressView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else {
                    holder.downloadView.setVisibility(View.GONE);
                    holder.progressView.setVisibility(View.GONE);
                }
            }
            return v;
        }


    }


    /**
     * The listener is registered here and removed in onStop, so model events redraw the list only
     * while the screen is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        TranslationModelManager.getInstance().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        TranslationModelManager.getInstance().removeListener(this);
    }

    /**
     * Redraws every visible row so getView reads the current download state again. The null check
     * covers an event arriving before an adapter exists.
     */
    @Override
    public void onModelsChanged() {
        // update UI state.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Per-model results are ignored here, and rows refresh only through onModelsChanged.
     */
    @Override
    public void onModelDownloaded(int langCode) {
    }

    @Override
    public void onModelDownloadFailed(int langCode) {
    }

}
