package com.dalvifen.dictbox;

/**
 * Hears the first-run install of the bundled dictionaries (SyncTask): its start, its progress in
 * percent and its end.
 */
public interface DictDownloadListener {
    void onStarted();

    void onProgress(int progress);

    void onFinished();
}
