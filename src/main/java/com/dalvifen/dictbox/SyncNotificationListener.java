package com.dalvifen.dictbox;

/** Told when the first-run sync (installing the bundled dictionaries) starts and ends. */
public interface SyncNotificationListener {
    void onSyncStarted();

    void onSyncCompleted();
}
