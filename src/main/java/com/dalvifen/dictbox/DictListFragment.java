/*
 * Fragment that downloads the list of languages with offline dictionaries and shows it, then
 * reports the chosen language code to its host activity. onCreateView registers the activity as
 * listener, swaps in an empty menu and starts LoadDictsTask only once per fragment instance. The
 * task shows a progress dialog, fetches the list on a background thread, turns each JSON object
 * into a WordEntry2 row and hands the array to setDictionaries. A tap calls the listener with the
 * row's headword and pops this fragment off the back stack. onDestroy cancels the task and closes
 * the dialog.
 */
package com.dalvifen.dictbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dalvifen.idictboxfa.R;
import com.dalvifen.dictbox.adapter.RowArrayAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class DictListFragment extends Fragment {

    /**
     * Does nothing when the fragment is detached. listView must already exist, which holds because
     * onCreateView sets it before the task starts.
     */
    public void setDictionaries(WordEntry2[] items) {
        if(getActivity()!=null){
            adapter = new RowArrayAdapter(getActivity(), R.layout.listview_item_simplerow, items);
            this.listView.setAdapter(adapter);
        }
    }

    private ListView listView;
    /**
     * Kept across view recreation, so returning to this fragment reuses the loaded rows.
     */
    private RowArrayAdapter adapter;
    private OnDictSelectedListener listener;

    public void setOnDictSelectedListener(OnDictSelectedListener listener) {
        this.listener = listener;
    }

    public DictListFragment() {
        // Required empty public constructor
    }



    public interface OnDictSelectedListener {
        void onDictSelected(String langCode);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host must implement OnDictSelectedListener and be a DictsManagerActivity, or these
        // casts throw ClassCastException.
        getActivity().setTitle(getString(R.string.activity_dict_langs));
        Activity activity = getActivity();
        setOnDictSelectedListener((OnDictSelectedListener) activity);

        View view = inflater.inflate(R.layout.fragment_dicts, container, false);
        listView = (ListView)view.findViewById(R.id.listViewDicts);

        DictsManagerActivity dictsManagerActivity = (DictsManagerActivity)getActivity();
        dictsManagerActivity.menuResId = R.menu.empty_menu;
        dictsManagerActivity.supportInvalidateOptionsMenu();
        // The task is started only for a new fragment instance. A recreated view just gets the
        // existing adapter, so the list is not fetched again.
        if(loadTask==null){
            loadTask = new LoadDictsTask();
            loadTask.execute();
        } else if(adapter!=null){
            listView.setAdapter(adapter);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // The headword holds the "id" field from the JSON, which is the code passed to the
                // listener.
                final WordEntry2 itm = (WordEntry2) parent.getItemAtPosition(position);
                Log.v("","itm: " + itm.headword);
                if( listener!=null ) {
                    listener.onDictSelected(itm.headword);
                    // The fragment is popped only after a listener has received the choice.
                    getFragmentManager().popBackStack();
                }
            }

        });
        return view;
    }
    LoadDictsTask loadTask;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the background fetch, and a cancelled AsyncTask skips
        // onPostExecute, so no UI work runs on a destroyed fragment.
        if(loadTask!=null){
            loadTask.cancel(true);
        }

        // Dismissed here so the dialog does not outlive its window.
        if(progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.dismiss();

        }
    }

    ProgressDialog progressDialog;
    /**
     * Loads the language list once: onPreExecute shows the dialog, doInBackground fetches the
     * text, and onPostExecute parses it and fills the list.
     */
    public class LoadDictsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String urlString = DictBoxApp.getLangsWithOfflineDictsUrl();
            try{
                return AppSettings.fetchText(urlString);
            }catch(Exception e){
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Dismissed first, so parse errors cannot leave the dialog showing.
            progressDialog.dismiss();
            JSONArray json = null;
            try {
                json = new JSONArray(s);
                // Each element must be an object with "id", "english-name" and "native-name"; a
                // missing field throws and fails the whole list.
                WordEntry2[] items = new WordEntry2[ json.length() ];
                for(int i=0; i < json.length(); i++)
                {
                    JSONObject jsonObject = (JSONObject)json.get(i);
                    WordEntry2  word = new WordEntry2();
                    word.headword = jsonObject.getString("id");
                    word.definition = jsonObject.getString("english-name");
                    word.phonetic = jsonObject.getString("native-name");
                    items[i] = word;
                }
                setDictionaries(items);

            } catch (Exception e) {
                e.printStackTrace();
                // A null response or bad JSON ends here: the list is cleared and a connection
                // failure message is shown.
                setDictionaries(new WordEntry2[0]);
                AppSettings.showMessageDialog(getActivity(),
                        null, getString(R.string.msg_connect_fail));
            }


        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.text_loading) ,getString(R.string.text_please_wait));
            // The user can dismiss the dialog; the task keeps running.
            progressDialog.setCancelable(true);
            super.onPreExecute();
        }
    }
}
