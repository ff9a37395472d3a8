/* Stand-in for the Moat analytics SDK (relocated as com.moat.analytics.mobile.pokk), which no registry serves: the members MoatTracker calls. */
package com.moat.analytics.mobile.pokk;

public class MoatAdEvent {
    public static final Double VOLUME_MUTED = 0.0;
    public static final Double VOLUME_UNMUTED = 1.0;
    public final MoatAdEventType eventType;
    public final Integer adPlayhead;

    public MoatAdEvent(MoatAdEventType eventType, Integer adPlayhead) {
        this.eventType = eventType;
        this.adPlayhead = adPlayhead;
    }
}
