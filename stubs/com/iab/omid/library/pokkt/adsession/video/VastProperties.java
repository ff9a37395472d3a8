/* Stand-in for the IAB Open Measurement SDK (relocated as com.iab.omid.library.pokkt), which no registry serves: the members OmidManager calls. */
package com.iab.omid.library.pokkt.adsession.video;

public final class VastProperties {
    public final boolean skippable, autoPlay;
    public final float skipOffset;
    public final Position position;

    private VastProperties(boolean skippable, float skipOffset, boolean autoPlay, Position position) {
        this.skippable = skippable;
        this.skipOffset = skipOffset;
        this.autoPlay = autoPlay;
        this.position = position;
    }

    public static VastProperties createVastPropertiesForSkippableVideo(float skipOffset, boolean autoPlay, Position position) {
        return new VastProperties(true, skipOffset, autoPlay, position);
    }

    public static VastProperties createVastPropertiesForNonSkippableVideo(boolean autoPlay, Position position) {
        return new VastProperties(false, 0, autoPlay, position);
    }
}
