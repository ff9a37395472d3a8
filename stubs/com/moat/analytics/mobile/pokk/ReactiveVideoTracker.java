/* Stand-in for the Moat analytics SDK (relocated as com.moat.analytics.mobile.pokk), which no registry serves: the members MoatTracker calls. */
package com.moat.analytics.mobile.pokk;

import android.view.View;

import java.util.Map;

public class ReactiveVideoTracker extends WebAdTracker {
    public VideoTrackerListener videoListener;
    public Double volume = MoatAdEvent.VOLUME_UNMUTED;

    public ReactiveVideoTracker() {
        super(null);
    }

    public boolean trackVideoAd(Map<String, String> adIds, Integer duration, View view) {
        startTracking();
        return view != null;
    }

    public void setVideoListener(VideoTrackerListener listener) {
        videoListener = listener;
    }

    public void removeVideoListener() {
        videoListener = null;
    }

    public void dispatchEvent(MoatAdEvent event) {
        if (videoListener != null) videoListener.onVideoEventReported(event.eventType);
    }

    public void setPlayerVolume(Double volume) {
        this.volume = volume;
    }
}
