/* Stand-in for the Moat analytics SDK (relocated as com.moat.analytics.mobile.pokk), which no registry serves: the members MoatTracker calls. */
package com.moat.analytics.mobile.pokk;

public enum MoatAdEventType {
    AD_EVT_START, AD_EVT_FIRST_QUARTILE, AD_EVT_MID_POINT, AD_EVT_THIRD_QUARTILE, AD_EVT_COMPLETE,
    AD_EVT_PAUSED, AD_EVT_PLAYING, AD_EVT_SKIPPED, AD_EVT_STOPPED
}
