/*
 * Callback pair for a download ending in success or failure.
 */
package com.dalvifen.dictbox;

public interface DownloadObserver {
    void onDownloadFinished();

    void onDownloadFailed();
}
