/*
 * Downloads the list of dictionary packs for the app language from a server and shows each pack
 * with a download button. Downloads are started through the application object. loadPacks runs
 * PackFetchTask on a thread pool, and its onPostExecute either passes the parsed Suggestion array
 * to showPacks or shows a retry dialog. showPacks installs the adapter and registers this activity
 * as a download listener, which onDestroy removes. Progress events refresh the matching row, and a
 * successful finish reloads the extra dictionary directory and closes the screen.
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
import android.widget.Toast;

import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.DictDownload;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.Suggestion;
import com.dalvifen.idictboxfa.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadDictsPackActivity extends BaseAdActivity implements DictDownload.DictDownloadListener {

    ListView listView;

    PackAdapter packAdapter;
    /**
     * Each Suggestion uses source as the row title and text as the download URL. The array stays
     * null until a fetch succeeds.
     */
    Suggestion[] packs;

    /**
     * Starts false and is then set to the outcome of the last finished download. It gates the back
     * key and the installed label.
     */
    boolean hasDictionaries;

    public class PackAdapter extends ArrayAdapter<Suggestion>
    {
        protected LayoutInflater inflater;
        int layoutResId;
        Context context;
        Suggestion[] packs = null;

        public PackAdapter(Context context2, int layoutResourceId, Suggestion[] data) {
            super(context2, layoutResourceId, data);
            this.packs = data;
            layoutResId = layoutResourceId;
            context = context2;
            inflater = LayoutInflater.from(context2);
        }

        /**
         * Button state is worked out anew on each call, so recycled rows show correct values. If a
         * download exists for the pack URL, the button shows the progress percentage while
         * fraction is below 1, for example "40%", and shows installing once fraction reaches 1;
         * either way it is disabled. Otherwise, hasDictionaries shows installed, and the default
         * is an enabled download label.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(layoutResId, parent, false);
            }

            Suggestion di = packs[position];
            String title = di.source;
            TextView textView = (TextView) convertView.findViewById(R.id.textView);
            textView.setText(title);
            textView.setTag(di);
            DictDownload dictDownload = DictBoxApp.getInstance().findDownloadByUrl(di.text);
            Button button = (Button) convertView.findViewById(R.id.buttonDownload);
            button.setText(getString(R.string.text_download));
            button.setEnabled(true);

            if (dictDownload != null) {
                if (dictDownload.fraction < 1)
                    button.setText(dictDownload.progress + "%");
                else {
                    button.setText(getString(R.string.text_installing));
                }
                button.setEnabled(false);
            }
            else if (hasDictionaries)
            {
                button.setText(getString(R.string.text_instaled));
                button.setEnabled(true);
            }

            // The position tag lets the click handler find its pack in the array even after the
            // row view has been recycled.
            button.setTag(position);
            // When the button shows installed, the first tap only relabels it to redownload. The
            // next tap takes the else branch, which disables the button, starts the download and
            // shows starting.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Button b = (Button) view;
                    if (b.getText().equals(getString(R.string.text_instaled)))
                    {
                        b.setText(getString(R.string.text_redownload));
                    }
                    else {
                        view.setEnabled(false);

                        int tag = (Integer) view.getTag();
                        Suggestion di = packs[tag];
                        Log.v("", "di: " + di.text);

                        startDownload(di);
                        b.setText(getString(R.string.text_starting));
                    }
                }
            });


            return convertView;
        }

    }

    /**
     * Registers a download for the pack URL with the application, which then reports progress to
     * registered listeners.
     */
    public void startDownload(Suggestion di) {
        DictBoxApp.getInstance().addDownload(di.text, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.fragment_dicts_of_lang);

        listView = (ListView) this.findViewById(R.id.listViewDicts);
        hasDictionaries = false;

        loadPacks();

    }

    /**
     * Passes the app language as the task's only parameter.
     */
    private void loadPacks()
    {
        String lang = DictBoxApp.getInstance().getAppLanguage();
        AppSettings.executeOnThreadPool(new PackFetchTask(), new String[]{lang});
    }

    @Override
    protected void onDestroy() {
        DictBoxApp.getInstance().removeDownloadListener(this);
        super.onDestroy();
    }

    /**
     * Does nothing once the activity is destroyed, because the fetch can finish after the screen
     * has closed.
     */
    public void showPacks(Suggestion[] suggestions, boolean firstRun) {
        if (isDestroyed())
            return;
        packs = suggestions;
        packAdapter = new PackAdapter(this, R.layout.listview_item_dict_download, packs);
        listView.setAdapter(packAdapter);
        DictBoxApp.getInstance().addDownloadListener(this);

    }

    /**
     * Refreshes only the first row whose pack URL equals the download's URL, not the whole list.
     */
    @Override
    public void onDownloadStateChanged(DictDownload dict, int progress) {
        for (Suggestion pack :packs)
        {
            if (pack.text.equals(dict.url))
            {
                AppSettings.refreshListItem(listView, pack);
                break;
            }
        }
    }

    /**
     * Notifies the adapter so every row recomputes its button. On success, existing dictionary
     * links are cleared before the extra directory is loaded again, and then the screen closes.
     */
    @Override
    public void onDownloadFinished(DictDownload dict, boolean success) {

        hasDictionaries = success;
        packAdapter.notifyDataSetChanged();
        if (success) {
            DictionaryManager.getInstance().clearDictLinks();
            String extraDir = DictionaryManager.extraDictDir();
            DictionaryManager.getInstance().loadDir(extraDir, true);
            finish();


        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Error");
            alertDialogBuilder.setMessage("Downloading failed. Check your internet connection.");
            alertDialogBuilder.setCancelable(true).setPositiveButton("OK",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Until a download has succeeded, the back key is consumed and a toast is shown instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ke) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (!hasDictionaries)
            {
                Toast.makeText(this, "No dictionaries available. Download the package first.", Toast.LENGTH_LONG).show();
                return true;
            }
        }
        return super.onKeyDown(keyCode, ke);
    }
    /**
     * Returns "success" after parsing, "fail" when the response has no packs, or null if any
     * exception occurs, such as a pack missing its title or url.
     */
    private class PackFetchTask extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;
        String language;
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(DownloadDictsPackActivity.this, "Loading...", "Please wait...");
            progressDialog.setCancelable(true);

            super.onPreExecute();
        }

        Suggestion[] suggestions;
        @Override
        protected String doInBackground(String... params) {
            language = params[0];

            // Builds the server address from the pack list path, with the language as the lang
            // query value.
            String address = AppSettings.buildUrl(String.format("/dictboxapp/dict_packs.json?&lang=%s", language));
            try {

                String response =AppSettings.fetchText(address);
                JSONObject json = new JSONObject(response);

                String packFields = json.optString("packs");
                Log.d("text","get Package :"+response);
                // optString gives an empty string when "packs" is absent, so a response without
                // packs ends as "fail". The value is then parsed again as a JSON array.
                if (packFields != null &&(!packFields.equals(""))) {
                    JSONArray packs = new JSONArray(packFields);
                    suggestions = new Suggestion[packs.length()];
                    for (int i = 0; i < packs.length(); ++i) {
                        Suggestion s = new Suggestion();
                        JSONObject jsonObject = packs.getJSONObject(i);
                        s.source = jsonObject.getString("title");
                        s.text = jsonObject.getString("url");
                        suggestions[i] = s;
                    }

                    return "success";
                }
                return "fail";

            } catch (Exception e) {
            }
            return null;
        }

        /**
         * Any result other than "success" opens an error dialog whose Try Again button runs
         * loadPacks again. The later setCancelable(false) overrides the earlier true, so the
         * dialog cannot be dismissed without that button.
         */
        @Override
        protected void onPostExecute(String result) {
            if (!isDestroyed())
                progressDialog.dismiss();
            if (result!=null && result.equals("success")) {
                showPacks(suggestions, true);
            } else {
                if (!isFinishing()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DownloadDictsPackActivity.this);
                    alertDialogBuilder.setTitle("Error");
                    alertDialogBuilder.setMessage("Can't connect to server. It requires internet connection to download dictionaries.");
                    alertDialogBuilder.setCancelable(true).setPositiveButton("Try Again",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            loadPacks();
                        }
                    });
                    alertDialogBuilder.setCancelable(false);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * The up arrow goes through onBackPressed, just like the system back action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
