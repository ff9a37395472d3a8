package com.dalvifen.dictbox;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.material.tabs.TabLayout;
import com.dalvifen.dictbox.dialog.LanguagePickerDialog;
import com.dalvifen.dictbox.dialog.NativeAdsExitDialog;
import com.dalvifen.dictbox.dialog.NotesDialog;
import com.dalvifen.dictbox.dialog.PronunciationDialog;
import com.dalvifen.dictbox.dialog.QuickDictOrderDialog;
import com.dalvifen.dictbox.dialog.QuickNavigationDialog;
import com.dalvifen.dictbox.dialog.ReminderDialog;
import com.dalvifen.dictbox.dialog.WordListDialog;
import com.dalvifen.dictbox.dialog.WordReminderDialog;
import com.dalvifen.idictboxfa.R;
import java.lang.reflect.Method;
import java.util.List;

public class MainActivity extends BaseAdActivity implements Runnable, View.OnClickListener, DictDownloadListener, View.OnFocusChangeListener, View.OnKeyListener, AdapterView.OnItemClickListener, TextToSpeech.OnInitListener, View.OnTouchListener, RadioGroup.OnCheckedChangeListener, QuickNavigationDialog.NavListener, WordListDialog.WordListDialogListener, NotesDialog.NotesDialogListener, ReminderDialog.ReminderDialogListener, PronunciationDialog.Callback, WordReminderDialog.ReminderListener, LanguagePickerDialog.LanguageSelectionListener, QuickDictOrderDialog.OrderListener, NativeAdsExitDialog.NativeAdsExitListener {

    boolean hasVoice;
    String currentWord;
    List<DefinitionNode> dictList;
    List<String> stringList;
    int currentIndex;
    TabLayout.h_2 firstTab;
    TabLayout.h_2 secondTab;
    EditText searchBox;
    ImageButton actionButton;
    Toast toast;
    CheckBox checkBox;
    WebView mainWebView;
    WebView listWebView;
    ViewGroup containerView;
    MenuItem menuItem;
    ListView listView;
    public boolean autoScroll = true;
    boolean stateFlag = false;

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
                searchTypedWord(!disableAutoPronounce);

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

    public enum ListMode {
        NORMAL, HISTORY, BOOKMARKS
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
                    if (items[i].getDescription().equals(text)) {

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
            return items[position].getCount();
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
                final String word = item.getDescription();

                holder.titleView.setTypeface(null, Typeface.BOLD);
                holder.titleView.setTextColor(getResources().getColor(R.color.primary_text_color));
                holder.titleView.setText(word);
                holder.titleView.setTag(word);

                holder.subtitleView.setVisibility(View.GONE);

                if (Build.VERSION.SDK_INT >= 11) {
                    if (autoScroll && !item.isEnabled()) {

                        if (item.getTitle() != null && item.getTitle().length() > 0) {
                            holder.subtitleView.setVisibility(View.VISIBLE);
                            holder.subtitleView.setText(item.getTitle());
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
                        holder.subtitleView.setText(item.getLanguage());
                    }

                }

                holder.bookmarkButton.setTag(position);
                holder.bookmarkButton.setVisibility(View.VISIBLE);
                holder.bookmarkButton.setFocusable(false);

                if (WordListManager.getInstance().bookmarksList.containsWord(item.getDescription())) {
                    holder.bookmarkButton.setImageResource(R.drawable.ic_action_star_10);
                } else {
                    holder.bookmarkButton.setImageResource(R.drawable.ic_action_star_0);
                }

                holder.bookmarkButton.setOnClickListener(favoriteClickListener);
                holder.deleteButton.setVisibility(View.GONE);

                if (item.isBundled()) {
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

                if (item.isEnabled()) {
                    if (item.getCount() == 4) {
                        holder.subtitleView.setVisibility(View.GONE);
                        holder.bookmarkButton.setVisibility(View.VISIBLE);
                        holder.speakerFrame.setVisibility(View.VISIBLE);

                        holder.titleView.setLines(0);
                        holder.titleView.setMaxLines(3);
                        holder.titleView.setEllipsize(TextUtils.TruncateAt.END);
                        holder.titleView.setText(item.getLanguage());
                    } else {
                        holder.titleView.setText(getString(R.string.translate_online));
                        holder.subtitleView.setVisibility(View.GONE);
                        holder.titleView.setTextColor(getResources().getColor(R.color.material_blue_500));
                        holder.titleView.setTypeface(null, Typeface.NORMAL);

                        holder.bookmarkButton.setVisibility(View.GONE);
                        holder.speakerFrame.setVisibility(View.GONE);
                    }

                    holder.subtitleView.setText(item.getLanguage());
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

                holder.title.setText(item.getDescription());
                holder.icon.setImageResource(item.getOrder());
                holder.description.setText(item.getLanguage());
            } else {
                return convertView;
            }

            return view;

        }
    }

}
