/*
 * Lists translation languages whose offline models can be downloaded or removed, one row per
 * language with a status button and an action icon. On view creation, LoadLanguagesTask builds the
 * language list off the main thread behind a progress dialog, then setLanguages installs a
 * LanguageAdapter. Each row reads its state from TranslationModelManager whenever it is drawn. The
 * fragment listens to that manager between onStart and onStop, so model changes redraw the list.
 * Downloads go through the manager, while removal deletes the model through FirebaseModelManager
 * and then updates the manager.
 */
package com.dalvifen.dictbox.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.common.modeldownload.FirebaseModelManager;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateRemoteModel;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.TranslationModelManager;
import com.dalvifen.idictboxfa.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class OfflineDictsFragment extends Fragment implements TranslationModelManager.ModelListener {
    ListView dictList;
    ProgressDialog loadingDialog;
    LoadLanguagesTask loadTask;
    LanguageAdapter adapter;
    LanguageItem[] languages;

  /**
   * Shows a non-cancelable progress dialog while the downloaded model is deleted. Only on success
   * is the manager told and the list redrawn; on failure the dialog just closes and the row stays
   * installed.
   */
  final void removeLanguageModel(final int modelId) {

      ProgressDialog modal = ProgressDialog.show(getActivity(),
              getString(R.string.text_deleting),
              getString(R.string.text_please_wait));

      modal.setCancelable(false);

        FirebaseTranslateRemoteModel options = new FirebaseTranslateRemoteModel.Builder(modelId).build();
        FirebaseModelManager.getInstance().deleteDownloadedModel(options).addOnSuccessListener(
                new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        TranslationModelManager.getInstance().deleteModel(modelId);
                        adapter.notifyDataSetChanged();
                        modal.dismiss();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                        modal.dismiss();
                    }
                });

    }

    /**
     * Rows take all their state from TranslationModelManager at draw time. The one exception is
     * the temporary uninstall prompt, which exists only in the button text until the next redraw.
     */
    public class LanguageAdapter extends ArrayAdapter<LanguageItem> {

        LanguageItem[] languages = null;
        int layoutRes = -1;
        Context context;

        public LanguageAdapter(@NonNull Context context,
                               int resource ,LanguageItem[] languages)
        {
            super(context, resource,languages);
            this.languages = languages;
            this.layoutRes = resource;
            this.context = context;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = convertView;


            // Inflation casts the context to Activity, so the adapter must be built with an
            // Activity context.
            if(view == null) {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                view  = inflater.inflate(layoutRes , parent,false);
            }
            final LanguageItem item = languages[position];

            String title = item.displayName;

            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setText(title);
            textView.setTag(item);

            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.circle_view);
            final ImageView edImage = (ImageView) view.findViewById(R.id.imgDownload);
            final Button button = (Button) view.findViewById(R.id.buttonDownload);
            // Every widget is reset to the download state first, because recycled rows keep the
            // previous row's text, icon and enabled flags.
            button.setText(getString(R.string.text_download));
            edImage.setImageResource(R.drawable.ic_action_download_dict);
            progressBar.setVisibility(ProgressBar.GONE);

            button.setEnabled(true);
            edImage.setEnabled(true);

            // A model being downloaded disables both controls, and a downloaded one shows the
            // installed label and icon. Anything else keeps the download state.
            if(TranslationModelManager.getInstance().isDownloading(item.modelId))
            {
                button.setText(getString(R.string.text_installing));
                progressBar.setVisibility(ProgressBar.VISIBLE);
                edImage.setImageResource(R.drawable.ic_action_download_stop);
                button.setEnabled(false);
                edImage.setEnabled(false);

            }
            else if(TranslationModelManager.getInstance().isDownloaded(item.modelId))
            {
                button.setText(getString(R.string.text_instaled));
                edImage.setImageResource(R.drawable.ic_action_download_done);
            }

            // The position tags let the click handler find the row's item in languages.
            button.setTag(position);

            edImage.setTag(position);

            // Works as a small state machine driven by the button text. From installed, the first
            // tap switches to the uninstall prompt with a trash icon, and a second tap asks for
            // confirmation; any other text starts a download. The comparisons use the same string
            // resources set in getView, so those labels must stay distinct.
            edImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView imageView = (ImageView) v;

                    if(button.getText().equals(getString(R.string.text_instaled)))
                    {
                        button.setText(getString(R.string.text_uninstall));
                        imageView.setImageResource(R.drawable.ic_action_trash);
                        return;
                    }
                    else if(button.getText().equals(getString(R.string.text_uninstall)))
                    {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes starts removal. No restores the installed label and redraws
                                // the list, which also restores the icon through getView.
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:

                                        //Yes button clicked
                                        removeLanguageModel(item.modelId);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        button.setText(getString(R.string.text_instaled));
                                        adapter.notifyDataSetChanged();
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(OfflineDictsFragment.this.getActivity());
                        builder.setMessage("Are you sure to uninstall '" + item.displayName +"'?").setPositiveButton(getString(R.string.yes), dialogClickListener)
                                .setNegativeButton(getString(R.string.no), dialogClickListener).setCancelable(false).show();

                        return;
                    }

                    // Downloads need a network; without one, a toast is shown and the row is left
                    // untouched.
                    if(!AppSettings.isNetworkAvailable())
                    {
                        Toast.makeText(OfflineDictsFragment.this.getActivity(),"Download data requires an internet connection",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The icon is disabled at once to block a second tap before the manager
                    // reports the download as running. The next redraw re-enables it unless the
                    // download is in progress.
                    v.setEnabled(false);

                    Integer tagvalue = (int) v.getTag();

                    LanguageItem selectedItem = languages[tagvalue];

                    // Starting download process
                    startDownload(selectedItem);

                    button.setText(getString(R.string.text_starting));
                    imageView.setImageResource(R.drawable.ic_action_download_stop);
                    progressBar.setVisibility(ProgressBar.VISIBLE);

                }
            });

            return view;
        }
    }

    /**
     * Returns without change when getActivity() yields null, because the adapter needs it as its context;
     * otherwise it replaces the languages and the adapter.
     */
    public void setLanguages(LanguageItem[] languages, boolean cancelAsTask)
    {
        if(getActivity() == null) return;

        this.languages = languages;
        adapter
                = new LanguageAdapter(getActivity(), R.layout.listview_item_dict_offline_download, languages);

        dictList.setAdapter(adapter);

    }

    /**
     * Only asks the manager to download; row updates arrive later through onModelsChanged and
     * getView.
     */
    public void startDownload(LanguageItem item) {

        TranslationModelManager.getInstance().downloadModel(item.modelId);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_dicts_of_lang, container, false);

        dictList = (ListView) view.findViewById(R.id.listViewDicts);

        // Each view creation starts a new load task, and onDestroy cancels the latest one.
        loadTask = new LoadLanguagesTask();
        loadTask.execute();

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
    }

    /**
     * Cancels a pending load and closes its progress dialog so neither outlives the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(loadTask!= null)
            loadTask.cancel(true);
        if(loadingDialog!=null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    /**
     * Listens only while started, so onModelsChanged redraws only then. Changes made while the
     * fragment is stopped are picked up by getView on the next draw.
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

    @Override
    public void onModelDownloaded(int modelCode) {
    }

    /**
     * Redraws all rows so each one re-reads its state from the manager.
     */
    @Override
    public void onModelsChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onModelDownloadFailed(int modelCode) {

    }

    /**
     * One row: a language code, a display name from AppSettings.getNativeLanguageName, and the
     * model id passed to the manager.
     */
    class LanguageItem {
        public String languageCode;
        public String displayName;
        public Integer modelId;

        public LanguageItem(String languageCode, String displayName, Integer modelId) {
            this.languageCode = languageCode;
            this.displayName = displayName;
            this.modelId = modelId;
        }
    }

    /**
     * Runs onPreExecute (progress dialog), then doInBackground (fills languageItems), then
     * onPostExecute (closes the dialog and hands over an array). languageItems is only complete
     * once onPostExecute runs.
     */
    public class LoadLanguagesTask extends AsyncTask<String, Void, String> {

        List<LanguageItem> languageItems;
        @Override
        protected String doInBackground(String... strings) {
            languageItems = new ArrayList<LanguageItem>();
            // An English app, or an app language the manager maps to -1, lists every language the
            // translation library knows. Any other app language gets only English and its own
            // language; for example, an app language mapped to model id 30 yields two rows,
            // English and that language.
            boolean isEnglishApp = DictBoxApp.getInstance().getAppLanguage().equals("en");
            int modelId = TranslationModelManager.getInstance().languageCodeOf(DictBoxApp.getInstance().getAppLanguage());

            if(isEnglishApp || modelId == -1) {
                Set<Integer> languageIds = FirebaseTranslateLanguage.getAllLanguages();

                for(Integer val: languageIds) {

                    String code = FirebaseTranslateLanguage.languageCodeForLanguage(val);
                    String name = AppSettings.getNativeLanguageName(code);

                    LanguageItem item = new LanguageItem(code, name, val);
                    languageItems.add(item);
                }
            }
            else
            {
                // 11 is the translation model id for English
                String code = FirebaseTranslateLanguage.languageCodeForLanguage(11);
                String name = AppSettings.getNativeLanguageName(code);

                LanguageItem item = new LanguageItem(code, name, 11);
                languageItems.add(item);

                code = DictBoxApp.getInstance().getAppLanguage();
                name = AppSettings.getNativeLanguageName(code);

                item = new LanguageItem(code, name, modelId);
                languageItems.add(item);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            loadingDialog.dismiss();

            // Copies the list into an array because LanguageAdapter takes its items in array form.
            LanguageItem[] languageItemsAsArray = new LanguageItem[languageItems.size()];
            for (int i = 0;i <languageItems.size();++i) {
                languageItemsAsArray[i] = languageItems.get(i);
            }
            OfflineDictsFragment.this.setLanguages(languageItemsAsArray, true);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is cancelable, but cancelling only hides it; the task keeps running and
            // still installs the list.
            loadingDialog = ProgressDialog.show(OfflineDictsFragment.this.getActivity(), getString(R.string.text_loading),
                    getString(R.string.text_please_wait));
            loadingDialog.setCancelable(true);
            super.onPreExecute();
        }
    }


}
