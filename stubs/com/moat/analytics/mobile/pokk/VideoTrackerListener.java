/* Stand-in for the Moat analytics SDK (relocated as com.moat.analytics.mobile.pokk), which no registry serves: the members MoatTracker calls. */
package com.moat.analytics.mobile.pokk;

public interface VideoTrackerListener {
    void onVideoEventReported(MoatAdEventType eventType);
}
