/* Stand-in for Firebase Crashlytics (its client needs a Firebase project): exceptions are written to the log. */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    public static FirebaseCrashlytics getInstance() {
        return new FirebaseCrashlytics();
    }

    public void recordException(Throwable throwable) {
        Log.e("crashlytics", "recorded", throwable);
    }
}
