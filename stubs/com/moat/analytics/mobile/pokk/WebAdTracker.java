/* Stand-in for the Moat analytics SDK (relocated as com.moat.analytics.mobile.pokk), which no registry serves: the members MoatTracker calls. */
package com.moat.analytics.mobile.pokk;

import android.view.View;

public class WebAdTracker {
    public final View view;
    public TrackerListener listener;

    public WebAdTracker(View view) {
        this.view = view;
    }

    public void setListener(TrackerListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    public void startTracking() {
        if (listener != null) listener.onTrackingStarted(getClass().getSimpleName());
    }

    public void stopTracking() {
        if (listener != null) listener.onTrackingStopped(getClass().getSimpleName());
    }
}
