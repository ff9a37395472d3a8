package com.dalvifen.dictbox;

import android.os.AsyncTask;

/**
 * First-run setup of the free app: installs the dictionaries bundled in the assets, then reloads
 * the dictionaries. DictBoxApp hears its start and end.
 */
public class SyncTask extends AsyncTask<String, Void, Boolean> {
    private final boolean copyToDir;

    public SyncTask(boolean copyToDir) {
        this.copyToDir = copyToDir;
    }

    @Override
    protected void onPreExecute() {
        DictBoxApp.getInstance().onSyncStarted();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        DictionaryManager.installDictsFromAssets(DictBoxApp.getInstance(), null, copyToDir);
        DictBoxApp.putSetting(Constants.finishedInstallDictsFromAssetsKey, true);
        DictBoxApp.saveSettings();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        DictionaryManager.getInstance().reloadDicts();
        DictBoxApp.getInstance().onSyncCompleted();
    }
}
