/* Stand-in for the IAB Open Measurement SDK (relocated as com.iab.omid.library.pokkt), which no registry serves: the members OmidManager calls. */
package com.iab.omid.library.pokkt.adsession.video;

import com.iab.omid.library.pokkt.adsession.AdSession;

/**
 * Keeps the last event the player reported.
 */
public final class VideoEvents {
    public final AdSession session;
    public String lastEvent = "";

    private VideoEvents(AdSession session) {
        this.session = session;
    }

    public static VideoEvents createVideoEvents(AdSession session) {
        return new VideoEvents(session);
    }

    public void loaded(VastProperties properties) { lastEvent = "loaded"; }
    /**
     * Duration and volume are ignored here, whereas the real SDK rejects a non-positive duration
     * or a volume outside 0 to 1.
     */
    public void start(float duration, float volume) { lastEvent = "start"; }
    public void firstQuartile() { lastEvent = "firstQuartile"; }
    public void midpoint() { lastEvent = "midpoint"; }
    public void thirdQuartile() { lastEvent = "thirdQuartile"; }
    public void complete() { lastEvent = "complete"; }
    public void pause() { lastEvent = "pause"; }
    public void resume() { lastEvent = "resume"; }
    public void skipped() { lastEvent = "skipped"; }
    public void bufferStart() { lastEvent = "bufferStart"; }
    public void bufferFinish() { lastEvent = "bufferFinish"; }
    public void volumeChange(float volume) { lastEvent = "volumeChange"; }
    public void adUserInteraction(InteractionType type) { lastEvent = "adUserInteraction"; }
    public void playerStateChange(PlayerState state) { lastEvent = "playerStateChange"; }
}
