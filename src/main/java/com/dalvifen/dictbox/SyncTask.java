package com.dalvifen.dictbox;

import android.os.AsyncTask;

/**
 * First-run setup of the free app: installs the dictionaries bundled in the assets, then reloads
 * the dictionaries. DictBoxApp hears its start and end, and the owner (the main screen) also the
 * progress.
 */
public class SyncTask extends AsyncTask<String, Integer, Boolean> {
    private final boolean copyToDir;
    public DictDownloadListener owner;

    public SyncTask(boolean copyToDir) {
        this.copyToDir = copyToDir;
    }

    @Override
    protected void onPreExecute() {
        DictBoxApp.getInstance().onSyncStarted();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        DictionaryManager.installDictsFromAssets(DictBoxApp.getInstance(), new ScoreListener() {
            @Override
            public void onScore(String result, double coeff) {
                publishProgress((int) coeff);
            }
        }, copyToDir);
        DictBoxApp.putSetting(Constants.finishedInstallDictsFromAssetsKey, true);
        DictBoxApp.saveSettings();
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (owner != null) {
            owner.onProgress(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        DictionaryManager.getInstance().reloadDicts();
        DictBoxApp.getInstance().onSyncCompleted();
        if (owner != null) {
            owner.onFinished();
        }
    }
}
