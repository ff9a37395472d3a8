package com.tellalin.sdk.adnetworks;

/**
 * The ad format, with the number the ad server uses for it in "ad_format".
 */
public enum AdFormat {
    VIDEO(0),
    BANNER(1),
    INTERSTITIAL(3),
    BRANDING(4),
    NONE(-1);

    public final int value;

    AdFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
