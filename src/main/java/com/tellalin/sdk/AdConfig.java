package com.tellalin.sdk;

import com.tellalin.sdk.adnetworks.AdFormat;

import java.io.Serializable;

/**
 * One ad request for a screen. Equality and hash use only the screen id, because the format
 * fields are filled in from the server's reply after the config is already used as a key.
 */
public class AdConfig implements Serializable, Cloneable {
    public static final long serialVersionUID = 1L;

    public String screenId;
    public AdFormat adFormat = AdFormat.NONE;
    public boolean isRewarded;
    public boolean isFullScreen = true;
    /**
     * 0 for VAST, 1 for the JSON campaign format, -1 while unknown.
     */
    public int responseFormat = -1;
    public int sWidth;
    public int sHeight;
    public String igaType = "";

    public AdConfig(String screenId) {
        this.screenId = screenId;
    }

    public String toStringForLog() {
        return "screen: " + screenId + ", format: " + adFormat + ", rewarded: " + isRewarded;
    }

    @Override
    public AdConfig clone() {
        try {
            return (AdConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AdConfig && String.valueOf(screenId).equals(String.valueOf(((AdConfig) other).screenId));
    }

    @Override
    public int hashCode() {
        return String.valueOf(screenId).hashCode();
    }
}
