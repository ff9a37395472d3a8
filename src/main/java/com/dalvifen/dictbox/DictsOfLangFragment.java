/*
 * Lists the dictionaries that can be downloaded for one language, whose code comes from the
 * hosting DictsManagerActivity. When that code is empty, onCreateView hands off to the empty
 * listener or leaves the screen. Otherwise it starts LoadDictsTask, which fetches a JSON list from
 * the URL built by DictBoxApp, turns it into Suggestion items and passes them to showDicts to bind
 * a DictAdapter. Rows are then redrawn as downloads progress, through DictBoxApp's listener
 * callbacks and EventBus DownloadEvent messages. EventBus registration spans onStart to onDetach,
 * and the download listener is added in showDicts and removed in onDestroy.
 */
package com.dalvifen.dictbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dalvifen.dictbox.model.DownloadEvent;
import com.dalvifen.idictboxfa.R;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import rjsv.circularview.CircleView;

public class DictsOfLangFragment extends Fragment implements DictDownload.DictDownloadListener {

    /**
     * Language code used for the window title and the list URL; empty means there is nothing to
     * show, and it is kept across recreation under the key "mLangCode".
     */
    String mLangCode = "";
    /**
     * Passed with the language code to DictBoxApp.getOfflineDictsUrl and saved under "hdonly".
     */
    boolean hdOnly;
    ListView listView;
    /**
     * Items currently bound to the adapter; each item's text holds its download URL, which
     * download callbacks match against.
     */
    Suggestion[] dicts;
    DictAdapter adapter;
    ProgressDialog progressDialog;

    LoadDictsTask loadTask;
    /**
     * Makes the empty listener fire at most once per fragment instance; a later empty pass pops
     * the back stack or finishes the activity instead.
     */
    boolean emptyHandled = false;

    public OnEmptyListener emptyListener;

    /**
     * Builds a Locale from the language code and uses its English display name as the activity
     * title, for example "fr" gives "French". The default locale is swapped only for the lookup
     * and then put back; any exception, such as a missing activity, leaves the title unchanged.
     */
    private void applyLocaleTitle() {
        try {
            Locale currentLocale = Locale.getDefault();
            Locale.setDefault(new Locale(mLangCode));
            String langTitle = Locale.getDefault().getDisplayName(Locale.US);
            getActivity().setTitle(langTitle);
            Locale.setDefault(currentLocale);
        } catch (Exception e) {
        }
    }

    /**
     * Matches the download to a row by URL, since Suggestion.text holds the item's download-url,
     * and refreshes only that row; the progress value is only logged.
     */
    @Override
    public void onDownloadStateChanged(DictDownload download, int progress) {
        Log.v("", "url: " + download.url);
        Log.v("", "progress: " + progress);
        for (Suggestion di : dicts) {
            if (di.text.equals(download.url)) {
                AppSettings.refreshListItem(this.listView, di);
                break;
            }
        }
    }

    /**
     * Redraws the whole list so the finished row shows its new installed or download state.
     */
    @Override
    public void onDownloadFinished(DictDownload download, boolean running) {
        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing once the activity is gone or finishing, or before the list has loaded and an
     * adapter exists.
     */
    public void startDownload(Suggestion di) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (adapter == null) return;
        // Logs the first dictionary id, or "unknown" when the item has none.
        String id = di.alternatives.size() > 0 ? di.alternatives.get(0) : "unknown";
        DictBoxApp.logSelectContent("downloaddict", id, "");
        queueInstall(di);
        DictBoxApp.getInstance().sessionCount++;
        // Redraws the rows so the queued item picks up its download state from DictBoxApp.
        adapter.notifyDataSetChanged();
        DictBoxApp.logAnalyticsEvent("download_dict", 1.0);
    }

    /**
     * Builds a new adapter on each call, so the list shows exactly the given array; an empty array
     * gives an empty list.
     */
    public void showDicts(Suggestion[] dicts, boolean showHeader) {
        if (getActivity() == null) return;
        this.dicts = dicts;
        adapter = new DictAdapter(getActivity(), R.layout.listview_item_dict_download, dicts);
        listView.setAdapter(adapter);
        DictBoxApp.getInstance().addDownloadListener(this);
    }

    /**
     * Queues the item's download URL with DictBoxApp; rows later find it again through
     * findDownloadByUrl.
     */
    public void queueInstall(Suggestion di) {
        DictBoxApp.getInstance().addDownload(di.text, true);
    }
    public void setEmptyListener(OnEmptyListener listener) {
        this.emptyListener = listener;
    }

    /**
     * Restores the values written by onSaveInstanceState when the fragment is recreated.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v("", "DictsOfLangs" + mLangCode);
        if (savedInstanceState != null) {
            mLangCode = savedInstanceState.getString("mLangCode");
            hdOnly = savedInstanceState.getBoolean("hdonly");
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        DictBoxApp.logAnalyticsEvent("dicts_of_lang_fragment_create", 1.0);
        // The cast requires the host to be a DictsManagerActivity; it also switches that
        // activity's options menu to this screen's menu.
        DictsManagerActivity activity = (DictsManagerActivity) getActivity();
        activity.menuResId = R.menu.dicts_of_lang_menu;
        activity.supportInvalidateOptionsMenu();
        // A null code is treated as empty so the checks below can compare strings.
        mLangCode = activity.getLangCode();
        if (mLangCode == null) {
            mLangCode = "";
        }
        applyLocaleTitle();
        View view = inflater.inflate(R.layout.fragment_dicts_of_lang, container, false);
        listView = (ListView) view.findViewById(R.id.listViewDicts);
        // With no language there is nothing to load. The empty listener is told once; otherwise
        // the fragment backs out, popping the back stack, or finishing the activity when nothing
        // is stacked.
        if (mLangCode.equals("")) {
            if (emptyListener != null && !emptyHandled) {
                emptyListener.onEmpty();
                emptyHandled = true;
            } else {
                FragmentManager fragmentManager = this.getFragmentManager();
                int numBackStackEntries = fragmentManager.getBackStackEntryCount();
                if (numBackStackEntries > 0) {
                    fragmentManager.popBackStack();
                } else {
                    activity.finish();
                }
            }
        } else {
            // The load runs off the main thread, and its result reaches showDicts in
            // onPostExecute.
            loadTask = new LoadDictsTask();
            loadTask.execute(mLangCode);
        }
        return view;
    }

    /**
     * Stops download callbacks, cancels a load still in flight and closes its progress dialog if
     * it is still showing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DictBoxApp.getInstance().removeDownloadListener(this);
        Log.d("text", "fragment destroy");
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread; only DOWNLOAD_DICT events that carry a suggestion start a
     * download.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadEvent event) {
        if (event.action.equals("DOWNLOAD_DICT")) {
            if (event.suggestion != null) {
                startDownload(event.suggestion);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("mLangCode", mLangCode);
        outState.putBoolean("hdonly", hdOnly);
        Log.v("", "onSaveInstanceState" + mLangCode);
    }

    /**
     * Unregistering first keeps a single registration when onStart runs again, since EventBus
     * rejects registering the same subscriber twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Fetches and parses the dictionary list for one language code; onPreExecute shows a
     * cancelable progress dialog, and onPostExecute dismisses it before parsing.
     */
    public class LoadDictsTask extends AsyncTask<String, Void, String> {

        /**
         * Returns the fetched text, or null when the fetch throws.
         */
        @Override
        protected String doInBackground(String... params) {
            String dictsUrl = DictBoxApp.getOfflineDictsUrl(params[0], hdOnly);
            Log.d("text", "offline dicts: " + dictsUrl);
            try {
                return AppSettings.fetchText(dictsUrl);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String text) {
            super.onPostExecute(text);
            // Parse errors, including null text from a failed fetch, fall to the catch, which
            // shows an empty list and a connection-failure message.
            progressDialog.dismiss();

            try {
                JSONArray langsArr = new JSONArray(text);
                // Each element must have "id", "title" and "download-url"; a missing key throws
                // and drops the whole list. For example {"id":"a","title":"A","download-url":"u"}
                // becomes an item with source "A", text "u" and alternatives ["a"].
                Suggestion[] dicts = new Suggestion[langsArr.length()];
                for (int i = 0; i < langsArr.length(); i++) {
                    Suggestion di = new Suggestion();
                    JSONObject item = langsArr.getJSONObject(i);
                    di.alternatives = new ArrayList<String>();
                    di.alternatives.add(item.getString("id"));
                    di.source = item.getString("title");
                    di.text = item.getString("download-url");
                    // When present, "dict-ids" replaces the alternatives outright, so "id" counts
                    // only if it is also listed there.
                    if (item.has("dict-ids")) {
                        di.alternatives = AppSettings.toStringList(item.getJSONArray("dict-ids"));
                    }
                    dicts[i] = di;
                }
                showDicts(dicts, true);
            } catch (Exception e) {
                e.printStackTrace();
                showDicts(new Suggestion[]{}, false);
                // The message needs a live activity, because the fragment may have been detached
                // while the load ran.
                if (getActivity() != null) {
                    AppSettings.showMessageDialog(getActivity(), null, getString(R.string.msg_connect_fail));
                }
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.text_loading),
                    getString(R.string.text_please_wait));
            progressDialog.setCancelable(true);
            super.onPreExecute();
        }
    }

    /**
     * Builds one row per dictionary, showing its title and its state: downloadable, installed,
     * downloading with a percentage, or installing.
     */
    public class DictAdapter extends ArrayAdapter<Suggestion> {
        // lets the separate click listeners reach the owning fragment
        final DictsOfLangFragment fragment = DictsOfLangFragment.this;
        int layoutResourceId;
        Context context;
        Suggestion dicts[] = null;

        public DictAdapter(Context context, int layoutResourceId, Suggestion[] data) {
            super(context, layoutResourceId, data);
            this.dicts = data;
            this.layoutResourceId = layoutResourceId;
            this.context = context;
        }

        /**
         * Every widget is first reset to the downloadable state because rows are recycled, so
         * nothing from a previously bound item carries over.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
            }
            Suggestion item = dicts[position];
            String source = item.source;
            TextView titleTextView = (TextView) row.findViewById(R.id.textView);
            titleTextView.setText(source);
            titleTextView.setTag(item);
            DictDownload download = DictBoxApp.getInstance().findDownloadByUrl(item.text);
            CircleView circleView = (CircleView) row.findViewById(R.id.circle_view);
            ImageView imageView = (ImageView) row.findViewById(R.id.imgDownload);
            Button button = (Button) row.findViewById(R.id.buttonDownload);
            button.setText(getString(R.string.text_download));
            imageView.setImageResource(R.drawable.ic_action_download_dict);
            circleView.setProgressValue(0);
            circleView.setVisibility(View.GONE);
            button.setEnabled(true);
            imageView.setEnabled(true);
            // With no active download, the item counts as installed if any of its ids is loaded in
            // DictionaryManager.
            if (download == null) {
                //check if installed
                for (String dicId : item.alternatives) {
                    if (DictionaryManager.getInstance().isLoaded(dicId)) {
                        button.setText(getString(R.string.text_instaled));
                        imageView.setImageResource(R.drawable.ic_action_download_done);
                        break;
                    }
                }
            } else {
                // A fraction below 1 means bytes are still arriving; from 1 on, the download is
                // shown as installing at 100.
                if (download.fraction < 1) {
                    button.setText(download.progress + "%");
                    circleView.setProgressValue(download.progress);
                    circleView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.ic_action_download_stop);
                } else { //installing
                    button.setText(getString(R.string.text_installing));
                    circleView.setProgressValue(100);
                    circleView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.ic_action_download_stop);
                }
                // Both controls stay disabled while a download for this URL exists.
                button.setEnabled(false);
                imageView.setEnabled(false);
            }
            // Listeners read the item back through the position tag, and each bind creates new
            // listener objects so they hold this row's current views.
            button.setTag(position);
            button.setOnClickListener(new InstallClickListener(this, button, imageView, item));
            imageView.setTag(position);
            imageView.setOnClickListener(new ProgressClickListener(this, button, item, circleView));

            return row;
        }
    }

    /**
     * Called when the fragment is created without a language code.
     */
    public interface OnEmptyListener {
        void onEmpty();
    }
}
