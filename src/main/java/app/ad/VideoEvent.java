/*
 * Enumerates ad and video playback events, each carrying a numeric code and a label string that
 * callers read through getCode and getLabel. Neither codes nor labels pick out one constant, so
 * mapping a code or a label back to an event is not one-to-one.
 */
package app.ad;

/**
 * Video Event
 * Various events related to the ad
 */
public enum VideoEvent {

    /**
     * This is one of twelve constants with an empty label, for which getLabel returns "" instead
     * of an event name.
     */
    VIDEO_EVENT_REQUEST_SUCCESS(0, ""),
    VIDEO_EVENT_FIRSTQUARTILE(1, "firstQuartile"),
    VIDEO_EVENT_MIDPOINT(2, "midpoint"),
    VIDEO_EVENT_THIRDQUARTILE(3, "thirdQuartile"),
    VIDEO_EVENT_COMPLETE(4, "complete"),
    VIDEO_EVENT_CLOSE(5, "close"),
    VIDEO_EVENT_IMPRESSION(6, "Impression"),
    VIDEO_EVENT_START(7, "start"),
    VIDEO_EVENT_END_CARD_CLICK(8, "clickTracking"),
    /**
     * Differs from the label of VIDEO_EVENT_END_CARD_CLICK only in its capital C, so a
     * case-insensitive comparison would treat the two as equal.
     */
    VIDEO_EVENT_VIEW_CLICK(9, "ClickTracking"),
    VIDEO_EVENT_REQUEST_FAILURE(10, ""),
    VIDEO_EVENT_PLAY_BUTTON_CLICK(11, "playButtonClick"),
    VIDEO_EVENT_PLAY_ERROR(12, "playError"),
    VIDEO_EVENT_FILE_ERROR(13, "fileError"),
    VIDEO_EVENT_SKIP(14, "skip"),
    APP_INSTALLED_SUCCESS(15, ""),
    VIDEO_EVENT_DSP_REQUESTED(16, ""),
    VIDEO_EVENT_DSP_INVALID_RESPONSE(17, ""),
    VIDEO_EVENT_OPENRTB_DSP_REQUESTED(18, ""),
    VIDEO_EVENT_OPENRTB_DSP_DEFAULTED(19, ""),
    OFFER_WALL_VISIT(20, ""),
    VIDEO_EVENT_END_CARD_CALENDAR_ADDED(21, "calenderAdded"),
    /**
     * "creativeView" is shared by four constants and "close" by three, so the label alone cannot
     * tell which card or creative raised an event.
     */
    VIDEO_EVENT_END_CARD_VIEW(22, "creativeView"),
    SERVER_GRATIFICATION_CALLED(23, ""),
    IN_APP_PURCHASE(24, ""),
    VIDEO_EVENT_END_CARD_FETCH(25, "preFetch"),
    VIDEO_EVENT_MUTE(26, "mute"),
    VIDEO_EVENT_UNMUTE(27, "unmute"),
    VIDEO_EVENT_COMPANION_CREATIVE_VIEW(28, "creativeView"),
    VIDEO_EVENT_AD_AVAILABLE(29, ""),
    VIDEO_EVENT_GRATIFICATION(30, "adGratify"),
    VIDEO_EVENT_CREATIVE_VIEW(31, "creativeView"),
    VIDEO_EVENT_SUCCESS(32, ""),
    VIDEO_EVENT_START_CARD_VIEW(33, "creativeView"),
    VIDEO_EVENT_START_CARD_CLICK(34, "clickTracking"),
    VIDEO_EVENT_START_CARD_CALENDAR_ADDED(35, "calenderAdded"),
    VIDEO_EVENT_START_CARD_FETCH(36, "preFetch"),
    VIDEO_EVENT_START_CARD_CLOSE(37, "close"),
    VIDEO_EVENT_END_CARD_CLOSE(38, "close"),
    VIDEO_EVENT_PUBLISHER_VIEWABLE_IMPRESSION(40, "Viewable"),

    /**
     * Five constants share code -1, and the codes are not contiguous: 38 is followed by 40, then
     * values such as 95, 103 and 4006.
     */
    VIDEO_EVENT_VENDOR_VIEWABLE_IMPRESSION(-1, "ViewableImpression"),
    VIDEO_EVENT_CUSTOM_CLICK(-1, "CustomClick"),
    VIDEO_EVENT_PAUSE(-1, "pause"),
    VIDEO_EVENT_PROGRESS(-1, "progress"),
    VIDEO_EVENT_REPLAY(4006, "canReplay"),

    CPI_FILTER(103, "CpiFilterTracker"),
    VIDEO_EVENT_CLOSE_LINEAR(-1, "closeLinear"),
    VIDEO_EVENT_LOADED(95, "loaded");

    /**
     * Unlike code, label is not final, so an assignment anywhere changes it for every use of that
     * constant; the constructor always overwrites the empty default.
     */
    public String label = "";
    public final int code;

    VideoEvent(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public int getCode() {
        return code;
    }
}
