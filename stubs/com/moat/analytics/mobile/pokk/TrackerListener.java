/* Stand-in for the Moat analytics SDK (relocated as com.moat.analytics.mobile.pokk), which no registry serves: the members MoatTracker calls. */
package com.moat.analytics.mobile.pokk;

public interface TrackerListener {
    void onTrackingStarted(String trackerName);

    void onTrackingFailedToStart(String trackerName);

    void onTrackingStopped(String trackerName);
}
