/*
 * Turns the companion ads and cards of a campaign's response ad into HtmlCreative objects appended
 * to the campaign's creative list. addMediaCards builds image or HTML creatives from companion
 * ads, and addEndCards builds creatives from cards with a URL, assigning placement 1 to a
 * "startCard" and 2 to an "endCard". Each creative gets a tracker map keyed by VideoEvent labels,
 * with click, view and close trackers merged in. Since addEndCards drops an end card when
 * getCreativeByType(2) already finds a creative, the order in which the two are called decides
 * which creative is kept. Card custom data may turn a creative into a calendar event by attaching
 * a ClientInfo that CalendarHelper later reads.
 */
package app.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.vast.TrackingUrl;
import app.vast.VastParser2.Card;
import app.vast.VastParser2.CompanionAd;
import app.log.FileLogger;
import app.ad.VideoEvent;
import b.a.e.m.ClientInfo;
import ad.campaign.model.AdCampaign;
import ad.campaign.model.AdCreative;
import ad.campaign.model.HtmlCreative;
import ad.campaign.model.NativeCampaign;

public class CardFactory {

    /**
     * Each companion ad with a static or HTML resource becomes one creative with placement 2; a
     * companion with neither resource is skipped without a creative.
     */
    public static void addMediaCards(NativeCampaign nativeCampaign) {
        // Sorting uses CompanionAd's own ordering, so creatives are appended in that order rather
        // than in response order.
        if (nativeCampaign.getResponseAd().companionAds.size() > 0) {
            Collections.sort(nativeCampaign.getResponseAd().companionAds);
        }
        HtmlCreative inAppMedia;
        for (CompanionAd companionAd : nativeCampaign.getResponseAd().companionAds) {
            // A static resource takes precedence: when both resources are present only the image
            // creative is built.
            if (ValidationUtils.isNonEmpty(companionAd.getStaticResource())) {
                // Static resources whose creative type contains "swf" are skipped entirely, so no
                // creative is added for them.
                if (ValidationUtils.isNonEmpty(companionAd.getCreativeType())
                        && companionAd.getCreativeType().contains("swf")) {
                    continue;
                }
                inAppMedia = new HtmlCreative();
                inAppMedia.setMediaType("image");
                inAppMedia.setContentUrl(companionAd.getStaticResource().trim());
                inAppMedia.setPlacement(2);
                inAppMedia.setMediaUrl(companionAd.getClickThroughUrl());
                // The companion's own tracker map is used, and its click trackings replace any
                // entry already stored under the end-card click label.
                Map<String, List<TrackingUrl>> trackers = companionAd.getTrackers();
                trackers.put(VideoEvent.VIDEO_EVENT_END_CARD_CLICK.getLabel(),
                        companionAd.getClickTrackings());
                // Close-linear trackers from the response ad are copied in only when the key
                // exists and its list is non-empty, so an empty list never replaces an entry the
                // companion already holds.
                if (nativeCampaign.getResponseAd().trackers != null
                        && nativeCampaign
                        .getResponseAd()
                        .trackers
                        .containsKey(
                                VideoEvent.VIDEO_EVENT_CLOSE_LINEAR
                                        .getLabel())) {
                    List<TrackingUrl> closeTrackers = nativeCampaign.getResponseAd()
                            .trackers
                            .get(VideoEvent.VIDEO_EVENT_CLOSE_LINEAR
                                    .getLabel());
                    if (closeTrackers != null && !closeTrackers.isEmpty()) {
                        trackers.put(
                                VideoEvent.VIDEO_EVENT_CLOSE_LINEAR.getLabel(),
                                closeTrackers);
                    }
                }
                inAppMedia.setTrackingEvents(trackers);
                nativeCampaign.getCreatives().add(inAppMedia);
            } else if (ValidationUtils.isNonEmpty(companionAd.getHtmlResource())) {
                inAppMedia = new HtmlCreative();
                inAppMedia.setMediaType("html");
                // A trimmed HTML resource that is a valid URL is loaded as content; anything else
                // is treated as inline markup and stored untrimmed as the source.
                if (ValidationUtils.isValidUrl(companionAd.getHtmlResource().trim())) {
                    inAppMedia.setContentUrl(companionAd.getHtmlResource().trim());
                } else {
                    inAppMedia.setSourceUrl(companionAd.getHtmlResource());
                }
                inAppMedia.setPlacement(2);
                inAppMedia.setMediaUrl(companionAd.getClickThroughUrl());
                Map<String, List<TrackingUrl>> trackers = companionAd.getTrackers();
                trackers.put(VideoEvent.VIDEO_EVENT_END_CARD_CLICK.getLabel(),
                        companionAd.getClickTrackings());
                if (nativeCampaign.getResponseAd().trackers != null
                        && nativeCampaign
                        .getResponseAd()
                        .trackers
                        .containsKey(
                                VideoEvent.VIDEO_EVENT_CLOSE_LINEAR
                                        .getLabel())) {
                    List<TrackingUrl> closeTrackers = nativeCampaign.getResponseAd()
                            .trackers
                            .get(VideoEvent.VIDEO_EVENT_CLOSE_LINEAR
                                    .getLabel());
                    if (closeTrackers != null && !closeTrackers.isEmpty()) {
                        trackers.put(
                                VideoEvent.VIDEO_EVENT_CLOSE_LINEAR.getLabel(),
                                closeTrackers);
                    }
                }
                inAppMedia.setTrackingEvents(trackers);
                nativeCampaign.getCreatives().add(inAppMedia);
            }
        }
    }

    /**
     * found the required card for ad
     *
     * @param nativeCampaign
     * @param cardType
     * @return true if found
     */
    public static boolean isCardPresent(AdCampaign nativeCampaign, int cardType) {
        // A null campaign, or a creative found with media type 0, both count as absent.
        if (nativeCampaign == null) return false;

        AdCreative creative = nativeCampaign.getCreativeByType(cardType);
        return creative != null && creative.getMediaType() != 0;
    }

    /**
     * Adds the campaign's start and end cards to its creatives.
     *
     * @param nativeCampaign
     */
    public static void addEndCards(NativeCampaign nativeCampaign) {
        // Cards without a valid URL are skipped, so every creative made here has a content URL.
        for (Card endCard : nativeCampaign.getResponseAd().cards) {
            if (CommonUtils.isValidString(endCard.getUrl())) {
                // The card's trackers are copied into a new map, so the click and view entries put
                // below change only the creative's map and not the card's.
                Map<String, List<TrackingUrl>> trackers = new HashMap<>(endCard.getTrackers());
                if (trackers.size() > 0) {
                    FileLogger.logTracker("Card Trackers:Begin");
                    for (String event : trackers.keySet()) {
                        List<TrackingUrl> trackerUrls = trackers.get(event);
                        for (int i = 0; i < trackerUrls.size(); i++) {
                            FileLogger.logTracker("Trackers:" + event + ":" + trackerUrls.get(i).getUrl().trim());
                        }
                    }
                    FileLogger.logTracker("Card Trackers:End");
                }

                // Non-empty click and view tracking lists override any entry already stored under
                // the end-card click or view label.
                if (endCard.getClickTrackings() != null && endCard.getClickTrackings().size() > 0) {
                    trackers.put(VideoEvent.VIDEO_EVENT_END_CARD_CLICK.getLabel(), endCard.getClickTrackings());
                }
                if (endCard.getViewTrackings() != null && endCard.getViewTrackings().size() > 0) {
                    trackers.put(VideoEvent.VIDEO_EVENT_END_CARD_VIEW.getLabel(), endCard.getViewTrackings());
                }

                final HtmlCreative inAppMedia = new HtmlCreative();
                final String endCardType = endCard.getId();
                // The card's duration, in whole seconds, becomes the creative's cache TTL.
                inAppMedia.setCacheTtl(endCard.getDuration().getSeconds());
                inAppMedia.setMediaUrl(endCard.getClickThroughUrl());
                if (CommonUtils.isValidString(endCard.getUrl())) {
                    inAppMedia.setContentUrl(endCard.getUrl());
                }

                // Matching is case-insensitive; a card ID that is neither "startCard" nor
                // "endCard" leaves the placement unset.
                if ("startCard".equalsIgnoreCase(endCardType)) {
                    inAppMedia.setPlacement(1);
                } else if ("endCard".equalsIgnoreCase(endCardType)) {
                    // An end card is dropped when the creative list is non-empty and
                    // getCreativeByType(2) already returns a creative, so it never adds a second
                    // creative to a list where one is found.
                    if (nativeCampaign.getCreatives() != null && nativeCampaign.getCreatives().size() > 0
                            && nativeCampaign.getCreativeByType(2) != null) {
                        continue;
                    }
                    inAppMedia.setPlacement(2);
                }

                String creativeType = endCard.getCreativeType();
                // The creative type string is passed to setMediaType, and the numeric value read
                // back from getMediaType then decides whether the prefetch fields apply.
                inAppMedia.setMediaType(creativeType);
                inAppMedia.setTrackingEvents(trackers);

                // A custom-data JSON error is only logged; the creative is still added with every
                // field set before the failure.
                try {
                    if (CommonUtils.isValidString(endCard.getCustomData())) {
                        JSONObject customDataJson = new JSONObject(endCard.getCustomData());
                        // fallback_url becomes the caption and prefetch_threshold the quality,
                        // defaulting to 100 when absent, only for a valid creative type whose
                        // media type resolves to 2.
                        if (CommonUtils.isValidString(creativeType) && 2 == inAppMedia.getMediaType()) {
                            inAppMedia.setCaption(customDataJson.optString("fallback_url", "").trim());
                            inAppMedia.setQuality(customDataJson.optInt("prefetch_threshold", 100));
                        }

                        String type = customDataJson.optString("type", "").trim();
                        // Calendar custom data is mapped onto ClientInfo fields that
                        // CalendarHelper reads back; missing keys become "", and
                        // {"type":"calendar","frequency":"DAILY","frequency_count":"3"} later
                        // yields the rule "FREQ=DAILY;COUNT=3".
                        if (CommonUtils.isValidString(type) && "calendar".equalsIgnoreCase(type)) {
                            final ClientInfo calendarInfo = new ClientInfo();
                            calendarInfo.setUserId(customDataJson.optString("title", "").trim());
                            calendarInfo.setAppName(customDataJson.optString("description", "").trim());
                            calendarInfo.setDeviceModel(customDataJson.optString("frequency_count", "").trim());
                            calendarInfo.setAppVersion(customDataJson.optString("frequency", "").trim());
                            calendarInfo.setOsVersion(customDataJson.optString("start_time", "").trim());
                            calendarInfo.setLocale(customDataJson.optString("end_time", "").trim());

                            inAppMedia.setMediaFile(calendarInfo);
                        }
                    }
                } catch (Exception e) {
                    FileLogger.logErrorThrowable("Could not process card custom data", e);
                }
                nativeCampaign.getCreatives().add(inAppMedia);
            }
        }
    }
}
