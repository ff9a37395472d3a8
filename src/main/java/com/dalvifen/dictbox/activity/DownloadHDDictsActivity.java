/*
 * Fetches the HD dictionary packages for one language as JSON on a background task and shows them
 * in a list with one download button per row. Each entry becomes a Suggestion: the title goes in
 * source, the download URL in text, and the dictionary ids in alternatives. onCreate reads the
 * language from the intent extras and starts the load; once the list is shown, the activity
 * registers with the app singleton as a download listener and unregisters in onDestroy. Download
 * callbacks refresh either the matching row or the whole list. Each button's label comes from the
 * app's download record for that URL, or from whether any of the package's dictionaries is already
 * loaded.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.DictDownload;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.Suggestion;
import com.dalvifen.idictboxfa.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadHDDictsActivity extends BaseAdActivity implements DictDownload.DictDownloadListener {

    ListView listView;
    /**
     * Used as-is when the intent extras carry no "HDLANG" value.
     */
    String language="en";
    DictListAdapter adapter;
    /**
     * Array currently shown by the adapter; it stays null until the first successful load reaches
     * showDictList.
     */
    Suggestion[] dictPackages;
    /**
     * Mirrors the flag passed to the most recent onDownloadFinished call.
     */
    boolean downloadInProgress;

    /**
     * A new task is created on every call because an AsyncTask instance can run only once; the
     * error dialog's "Try Again" button comes back here.
     */
    private void loadDictList() {
        LoadDictListTask task = new LoadDictListTask();
        AppSettings.executeOnThreadPool(task,
                language);
    }
    /**
     * Reports "success", "fail" (empty or null response) or null (any exception) to onPostExecute,
     * and leaves the parsed array in packages.
     */
    private class LoadDictListTask extends AsyncTask<String, Void, String> {

        /**
         * Written in doInBackground and read in onPostExecute, which runs on the UI thread after
         * the background work completes.
         */
        Suggestion[] packages;
        ProgressDialog progressDialog;
        String language;

        @Override
        protected void onPreExecute() {
            // Cancelling only closes the dialog; the task keeps running and still delivers its
            // result.
            progressDialog = ProgressDialog.show(DownloadHDDictsActivity.this, "Loading...", "Please wait...");
            progressDialog.setCancelable(true);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            language = params[0];
            // For example, language "fa" gives
            // "/dictboxapp/offline_dicts.json?&lang=fa&hdonly=true", which buildUrl turns into the
            // full request URL.
            String apiUrl = String.format("/dictboxapp/offline_dicts.json?&lang=%s&hdonly=true", language);
            String url = AppSettings.buildUrl(apiUrl);
            try {
                String s = AppSettings.fetchText(url);
                Log.d("text","get Package :"+s);
                // A JSON parse error or a missing "title" or "download-url" key throws, so the
                // task returns null rather than a partial array.
                if (s != null && !s.equals("")) {
                    JSONArray jsonArray = new JSONArray(s);
                    packages = new Suggestion[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Suggestion p = new Suggestion();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        p.source = jsonObject.getString("title");
                        p.text = jsonObject.getString("download-url");
                        // Starts as an empty list so that getView's installed check can loop
                        // safely over entries that have no "dict-ids".
                        p.alternatives = new ArrayList<String>();
                        if (jsonObject.has("dict-ids")) {
                            p.alternatives = AppSettings.toStringList(jsonObject.getJSONArray("dict-ids"));
                        }
                        packages[i] = p;
                    }
                    return "success";
                }else{
                    return "fail";
                }
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String status) {
            // The dialog is not touched once the activity is destroyed, because its window no
            // longer exists.
            if (!DownloadHDDictsActivity.this.isDestroyed())
                progressDialog.dismiss();
            if (status!=null && status.equals("success") && !DownloadHDDictsActivity.this.isFinishing()){
                showDictList(packages,true);
            }else {
                // Both "fail" and null lead to the same retry dialog, which is skipped while the
                // activity is finishing.
                if (!DownloadHDDictsActivity.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DownloadHDDictsActivity.this);
                    builder.setTitle("Error");
                    builder.setMessage("Can't connect to server. It requires internet connection to download dictionaries.");
                    builder.setCancelable(true);
                    builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadDictList();
                        }
                    });
                    // This overrides the earlier setCancelable(true), so Back cannot close the
                    // dialog and "Try Again" is the only way out.
                    builder.setCancelable(false);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    /**
     * Matches the download to a package by URL and redraws only the first matching row.
     */
    @Override
    public void onDownloadStateChanged(final DictDownload di, final int rowx) {
        for (Suggestion p : dictPackages) {
            if (p.text.equals(di.url)) {
                AppSettings.refreshListItem(listView, p);
                break;
            }
        }
    }

    /**
     * Redraws the whole list so that every button re-derives its label, for example switching from
     * the installing label to installed.
     */
    @Override
    public void onDownloadFinished(final DictDownload di, boolean downloadInProgress) {
        this.downloadInProgress = downloadInProgress;
        adapter.notifyDataSetChanged();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.fragment_dicts_of_lang);
        listView = (ListView)this.findViewById(R.id.listViewDicts);
        downloadInProgress = false;
        // When there are no extras, getExtras returns null, and the resulting exception is
        // swallowed so language keeps its default.
        try {
            Bundle b = this.getIntent().getExtras();
            this.language = b.getString("HDLANG", this.language);
        }catch(Exception e)
        {
        }
        loadDictList();
    }

    @Override
    protected void onDestroy() {
        DictBoxApp.getInstance().removeDownloadListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home){
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The listener is registered only here, after dictPackages and adapter exist, so download
     * callbacks never arrive before the list they update.
     */
    public void showDictList(Suggestion[] packages,boolean view) {
        dictPackages = packages;
        adapter = new DictListAdapter(this,
                R.layout.listview_item_dict_download,
                packages);
        listView.setAdapter(adapter);
        DictBoxApp.getInstance().addDownloadListener(this);
    }

    /**
     * The download is keyed by the package URL, the same key getView uses with findDownloadByUrl.
     */
    public void downloadDict(Suggestion di) {
        DictBoxApp.getInstance().addDownload(di.text, true);
    }
    /**
     * Builds each row from the shared Suggestion array plus the app's live download and installed
     * state.
     */
    public class DictListAdapter extends ArrayAdapter<Suggestion> {

        Suggestion[] packages = null;
        int layoutId;
        protected LayoutInflater inflater;
        Context context;

        public DictListAdapter(Context context, int layoutResourceId,
                               Suggestion[] packages) {
            super(context, layoutResourceId, packages);
            this.packages = packages;
            this.layoutId = layoutResourceId;
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                // Inflates a new row only when there is no recycled view to reuse.
                view = inflater.inflate(layoutId, parent, false);
            } else {
                view = convertView;
            }
            Suggestion p = packages[position];

            TextView textView = (TextView) view.findViewById(R.id.textView);
            String s = p.source;
            textView.setText(s);
            textView.setTag(p);


            DictDownload download = DictBoxApp.getInstance().findDownloadByUrl(p.text);
            Button btn = (Button)view.findViewById(R.id.buttonDownload);
            // The label and enabled state are reset on every call, because a recycled view still
            // holds the previous row's state.
            btn.setText(getString(R.string.text_download));
            btn.setEnabled(true);
            if (download == null) {
                // check if has been installed
                for(String ext : p.alternatives) {
                    if (DictionaryManager.getInstance().isLoaded(ext)) {
                        // have been installed
                        btn.setText(getString(R.string.text_instaled));
                        btn.setEnabled(true);
                        break;
                    }

                }

            } else {
                // A fraction below 1 means the download is still running and shows progress;
                // otherwise it shows the installing label.
                if (download.fraction < 1) {
                    btn.setText(download.progress + "%");
                } else {
                    btn.setText(getString(R.string.text_installing));
                }
                btn.setEnabled(false);
            }
            // The position is stored as the tag so that the click handler can look up the package
            // from the button itself.
            btn.setTag(position);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Button button = (Button)v;
                    // On an installed row, the first tap only relabels the button; the next tap no
                    // longer matches the installed text and starts a download.
                    if (button.getText().equals(getString(R.string.text_instaled))){
                        button.setText(getString(R.string.text_redownload));
                        return;
                    }
                    // The button is disabled at once so that a second tap cannot queue the same
                    // URL before the app's download record appears.
                    v.setEnabled(false);
                    int position = (int) v.getTag();
                    Suggestion p = packages[position];
                    Log.v("","di: "+p.text);
                    downloadDict(p);
                    button.setText(getString(R.string.text_starting));
                }
            });
            return view;
        }
    }
}
