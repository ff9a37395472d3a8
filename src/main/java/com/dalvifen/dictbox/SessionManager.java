package com.dalvifen.dictbox;

import android.content.Context;

/**
 * Times the app's process session; stop() logs its length.
 */
public class SessionManager {
    private final long startTime = System.currentTimeMillis();

    public SessionManager(Context context) {
    }

    public void stop() {
        DictBoxApp.logAnalyticsEvent("session_seconds", (System.currentTimeMillis() - startTime) / 1000.0);
    }
}
