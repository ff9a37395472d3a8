/* Stand-in for MoPub (the served SDK loads and reports custom events only through its own ad server, which cannot be had): called members only. */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL, ADAPTER_CONFIGURATION_ERROR, VIDEO_PLAYBACK_ERROR, UNSPECIFIED
}
