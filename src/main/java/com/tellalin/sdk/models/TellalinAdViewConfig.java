/*
 * Holds the publisher's settings for the ad player as public fields with defaults, read back
 * through getters; only the skip time has a setter, so the other settings are changed by assigning
 * their fields directly.
 */
package com.tellalin.sdk.models;

/**
 * How the publisher wants the ad player to behave; an empty text makes the player use the server's
 * text or its built-in one.
 */
public class TellalinAdViewConfig {
    /**
     * Zero by default; the setter stores any value as given, with no range check.
     */
    public int defaultSkipTime = 0;
    /**
     * All five switches default to true, so a config left untouched allows mute, skip, skip
     * confirmation, feedback and sound.
     */
    public boolean shouldAllowMute = true;
    public boolean shouldAllowSkip = true;
    public boolean shouldSkipConfirm = true;
    public boolean shouldCollectFeedback = true;
    public boolean audioEnabled = true;
    /**
     * The five texts start as empty strings rather than null, so a reader can test them with
     * isEmpty without first checking for null.
     */
    public String skipConfirmMessage = "";
    public String skipConfirmYesLabel = "";
    public String skipConfirmNoLabel = "";
    public String skipTimerMessage = "";
    public String incentiveMessage = "";

    public int getDefaultSkipTime() {
        return defaultSkipTime;
    }

    public void setDefaultSkipTime(int defaultSkipTime) {
        this.defaultSkipTime = defaultSkipTime;
    }

    public boolean getShouldAllowMute() {
        return shouldAllowMute;
    }

    public boolean getShouldAllowSkip() {
        return shouldAllowSkip;
    }

    public boolean getShouldSkipConfirm() {
        return shouldSkipConfirm;
    }

    public boolean getShouldCollectFeedback() {
        return shouldCollectFeedback;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public String getSkipConfirmMessage() {
        return skipConfirmMessage;
    }

    public String getSkipConfirmYesLabel() {
        return skipConfirmYesLabel;
    }

    public String getSkipConfirmNoLabel() {
        return skipConfirmNoLabel;
    }

    public String getSkipTimerMessage() {
        return skipTimerMessage;
    }

    public String getIncentiveMessage() {
        return incentiveMessage;
    }
}
