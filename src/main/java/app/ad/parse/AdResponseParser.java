/*
 * Turns ad server responses into campaign objects for the rest of the SDK, in two formats. VAST
 * text goes through parseVast and createAd, which wrap a parsed VastParser2 in a native or video
 * campaign. JSON goes through parseCampaign, which fills a DisplayCampaign field by field with
 * help from parseCard, parseTrackers and parseExtraActions. parseAdMarkup unwraps a JSON envelope,
 * checks its ad format against the AdConfig and returns the inner markup. Failures surface as
 * SdkException carrying an ErrorCode string or a server message, and configs that are not full
 * screen reject campaigns that hasRestrictedFeatures flags.
 */
package app.ad.parse;

import android.content.Context;

import app.exception.SdkException;

import app.AdSdk;
import app.ads.moat.MoatAdParams;
import app.ads.moat.MoatDataParser;
import app.log.FileLogger;
import b.a.e.m.AdResponse;
import b.a.e.m.AppPreferences;
import b.a.e.m.ClientInfo;
import ad.campaign.model.AdCampaign;
import ad.campaign.model.AdCreative;
import ad.campaign.model.CampaignFactory;
import ad.campaign.model.DisplayCampaign;
import ad.campaign.model.MediaCreative;
import ad.campaign.model.NativeCampaign;
import ad.campaign.model.VideoCampaign;
import ads.omid.OmidVerification;
import app.model.AdRecord;
import app.ads.session.SessionManager;
import app.ad.ErrorCode;
import app.ad.VideoEvent;
import app.util.CommonUtils;
import app.util.CardFactory;
import app.util.IconHelper;
import app.util.TimeUtils;
import app.util.ValidationUtils;
import app.vast.TrackingUrl;
import app.vast.VastParser;
import app.vast.VastParser2;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers; the shared state it touches is AdSdk.expiredOfferIds, AppPreferences
 * and the AdConfig passed in, which parseAdMarkup rewrites.
 */
public final class AdResponseParser {

    /**
     * Parses the text with a fresh VastParser, records any expired offer ids it reports, then
     * hands campaign construction to createAd. A nonzero parser error code aborts with
     * ERROR_NO_CAMPAIGN plus that code, before any offer ids are recorded.
     */
    public static AdCampaign parseVast(String input, Context context, AdRecord adRecord, AdConfig config) throws Exception {

        VastParser2 vastParser = new VastParser();
        vastParser.parse(input, context);

        if (vastParser.getErrorCode() != 0) {
            throw new SdkException(ErrorCode.ERROR_NO_CAMPAIGN.toString() + " Vast Error " + vastParser.getErrorCode());
        }

        try {
            String expiredOfferIds = vastParser.invalidCachedOfferIds;
            if (ValidationUtils.isNonEmpty(expiredOfferIds)) {
                // The list is split on commas and blank items are skipped through isNonEmpty, so
                // "a,,b" adds "a" and "b". Any failure here is only logged, so a malformed id list
                // never stops the ad from being built.
                String[] items = expiredOfferIds.split("\\,");
                for (String item : items) {
                    if (ValidationUtils.isNonEmpty(item)) {
                        AdSdk.expiredOfferIds.add(item);
                    }
                }
            }
        } catch (Exception throwable) {
            FileLogger.logErrorThrowable("Could not handle expired offers", throwable);
        }


        return createAd(vastParser, context, config);
    }

    /**
     * Chooses the campaign type from the parser's flags. imaTracking responses become a bare
     * NativeCampaign and vpaid responses a VideoCampaign. Everything else becomes a NativeCampaign
     * enriched with measurement data, assets and cards. The first two branches return before the
     * media file check, so they need no playable media file.
     */
    public static AdCampaign createAd(VastParser2 vastParser, Context context, AdConfig config) throws Exception {

        // An invalid ad id rejects the response before any tracker logging or campaign creation.
        if (!CommonUtils.isValidString(vastParser.adId)) {
            FileLogger.logError("Invalid offer id !");
            throw new SdkException(ErrorCode.ERROR_INVALID_OFFER.toString());
        }

        FileLogger.logInfo("Current offer id: " + vastParser.adId);

        // Tracker logging has its own catch of Throwable, so an entry that fails here, such as one
        // whose URL is null, is only logged and never blocks the ad.
        try {
            if (vastParser.trackers != null && vastParser.trackers.size() > 0) {
                FileLogger.logTracker("Trackers:Begin");
                for (String key : vastParser.trackers.keySet()) {
                    for (int i = 0; i < vastParser.trackers.get(key).size(); i++) {
                        FileLogger.logTracker("Trackers:" + key + ":" + vastParser.trackers.get(key).get(i).getUrl().trim());
                    }
                }
                FileLogger.logTracker("Trackers:End");
            }
        } catch (Throwable throwable) {
            FileLogger.logThrowable(throwable);
        }

        NativeCampaign ad;

        // Both the imaTracking and vpaid branches work only full screen; with config.isFullScreen
        // false they throw ERROR_INVALID_CAMPAIGN_NATIVE.
        if (vastParser.imaTracking) {

            //IMA
            if (!config.isFullScreen) {
                FileLogger.logError("IMA Not supported for native ads");
                throw new SdkException(ErrorCode.ERROR_INVALID_CAMPAIGN_NATIVE.toString());
            }
            // The CampaignFactory type number decides the class: type 0 is cast to NativeCampaign
            // here and below, type 1 to VideoCampaign, and type 2 to DisplayCampaign in
            // parseCampaign.
            ad = (NativeCampaign) CampaignFactory.createByType(0);
            ad.setResponseAd(vastParser);
            return ad;

        } else if (vastParser.vpaid) {

            //VPAID
            if (!config.isFullScreen) {
                FileLogger.logError("VPAID Not supported for Native ads");
                throw new SdkException(ErrorCode.ERROR_INVALID_CAMPAIGN_NATIVE.toString());
            }
            // The VideoCampaign wraps the parser as it is and is marked completed and
            // auto-closing, without any of the asset or card processing of the default branch.
            VideoCampaign videoCampaign = (VideoCampaign) CampaignFactory.createByType(1);
            videoCampaign.setWrappedAd(vastParser);
            videoCampaign.setCompleted(true);
            videoCampaign.setAutoClose(true);
            // The session id is taken from analyticsKey only when analyticsUrl equals the fixed
            // marker compared here; otherwise it stays unset.
            if ("MOATANALYTICS".equals(vastParser.analyticsUrl)) {
                videoCampaign.setSessionId(vastParser.analyticsKey);
            }
            return videoCampaign;
        }

        // The default branch needs a first media file with a valid URL. A null or empty list, a
        // null first entry or a blank URL all end as ERROR_NO_CAMPAIGN. Only index 0 is checked.
        if (vastParser.getMediaFiles() == null || vastParser.getMediaFiles().size() == 0 ||
                vastParser.getMediaFiles().get(0) == null || !CommonUtils.isValidString(vastParser.getMediaFiles().get(0).getUrl())) {
            FileLogger.logError("No Campaign Available !");
            throw new SdkException(ErrorCode.ERROR_NO_CAMPAIGN.toString());
        }

        try {

            // setResponseAd must run first, because the helpers that follow read the parser back
            // from the campaign, applyNielsenData through getResponseAd.
            ad = (NativeCampaign) CampaignFactory.createByType(0);
            ad.setResponseAd(vastParser);
            MoatDataParser.applyMoatVastData(ad);

            applyNielsenData(ad);

            ad.setAssets(vastParser.iconResources);

            // When the VAST carried no icon resources, IconHelper.parseActions gets a chance to
            // fill the assets from the campaign instead.
            if (ad.getAssets().size() == 0) {
                IconHelper.parseActions(ad);
            }

            if (vastParser.cards.size() > 0) {
                CardFactory.addMediaCards(ad);
            }

            // End cards are added to every campaign on this path, while media cards are added only
            // when the parser found cards.
            CardFactory.addEndCards(ad);

            // Restricted features are checked only after assets and cards are in place, since
            // hasRestrictedFeatures inspects the assets list.
            if (!config.isFullScreen) {
                if (hasRestrictedFeatures(ad)) {
                    throw new SdkException(ErrorCode.ERROR_INVALID_CAMPAIGN_NATIVE.toString());
                }
            }

            // 360 ads need the optional 360 extension on the classpath
            if (!ad.isMutedByDefault() || is360Available()) {
                // A campaign flagged isMutedByDefault is returned only when is360Available finds
                // the extension class; otherwise it fails with ERROR_INVALID_CAMPAIGN_360.
                // Unflagged campaigns skip the class lookup through short-circuit evaluation.
                return ad;
            } else {
                throw new SdkException(ErrorCode.ERROR_INVALID_CAMPAIGN_360.toString());
            }

        } catch (Exception exception) {

            // SdkExceptions thrown inside the try, including the native and 360 rejections above,
            // pass through unchanged. Anything else is logged and replaced by ERROR_CREATE_VAST,
            // so callers see only SdkException.
            if (exception instanceof SdkException) {
                throw exception;
            }

            FileLogger.logErrorThrowable("Vast Ad Creation failed", exception);
            throw new SdkException(ErrorCode.ERROR_CREATE_VAST.toString());
        }

    }

    /**
     * Builds a DisplayCampaign from the first entry of the JSON "others" array. Settings and
     * expired offer ids are processed before the status and entry checks, so they take effect even
     * when the response carries no ad or a failing status. Optional sections such as the nielsen_*
     * keys, banner refresh, extra actions, trackers and CPI data catch their own errors and only
     * log, while required fields throw SdkException.
     */
    public static DisplayCampaign parseCampaign(String input, Context context, AdRecord adRecord, AdConfig config) throws Exception {

        try {

            JSONObject mainObject = new JSONObject(input);
            String status = mainObject.optString("status");
            String message = mainObject.optString("message");

            // getJSONArray throws a JSONException when "others" is missing or is not an array, and
            // the outer catch turns that into ERROR_INVALID_DATA.
            JSONArray responseArray = mainObject.getJSONArray("others");

            // shouldRefresh is true here, so an empty interstitial_frame leaves the stored border
            // image untouched; see applySettings.
            applySettings(context, mainObject, true);
            String invalidOfferids = mainObject.optString("invalid_cached_offerids", "").trim();
            try {
                if (ValidationUtils.isNonEmpty(invalidOfferids)) {
                    String[] ofArray = invalidOfferids.split("\\,");
                    for (String of : ofArray) {
                        if (ValidationUtils.isNonEmpty(of)) {
                            AdSdk.expiredOfferIds.add(of);
                        }
                    }
                }
            } catch (Exception throwable) {
                FileLogger.logErrorThrowable("Could not handle expired offers", throwable);
            }


            // With no ad entries, the server's message becomes the exception text, and that
            // message may be empty.
            if (responseArray == null || responseArray.length() <= 0) {
                FileLogger.logInfo(message);
                throw new SdkException(message);
            }

            if (responseArray.length() <= 0) {
                return null;
            }

            // Only the first entry is used and any further entries are ignored; the cast expects
            // it to be a JSON object.
            JSONObject ad = (JSONObject) responseArray.get(0);
            DisplayCampaign adCampaign = (DisplayCampaign) CampaignFactory.createByType(2);

            // The status must be the string "1", with case ignored. Any other value, including a
            // missing one, throws with the server message, even though the ad array was not empty.
            if (!"1".equalsIgnoreCase(status)) {
                FileLogger.logInfo(message);
                throw new SdkException(message);
            }

            String formFactorType = ad.optString("campaign_form_type").trim();
            String formUrl = ad.optString("campaign_form_url", "").trim();
            // A ready record needs a campaign_form_url only for the "video" form type, while a
            // record that is not ready needs one for every form type. Either way a missing URL
            // means ERROR_NO_CAMPAIGN. Example: with form type "interstitial" and no URL, a ready
            // record passes and a record that is not ready fails.
            if (adRecord.isReady()) {
                if ("video".equalsIgnoreCase(formFactorType)) {
                    if (CommonUtils.isValidString(formUrl)) {
                        adCampaign.setLandingUrl(formUrl);
                    } else {
                        throw new SdkException(ErrorCode.ERROR_NO_CAMPAIGN.toString());
                    }
                }
            } else {
                if (CommonUtils.isValidString(formUrl)) {
                    adCampaign.setLandingUrl(formUrl);
                } else {
                    throw new SdkException(ErrorCode.ERROR_NO_CAMPAIGN.toString());
                }
            }

            // Offer id, title and video_time are read only for ready records. For other records
            // the app name stays unset, and parseExtraActions later receives whatever getAppName
            // returns.
            if (adRecord.isReady()) {

                String offerId = ad.optString("offer_id").trim();
                FileLogger.logInfo("Current offer id: " + offerId);

                if (!CommonUtils.isValidString(offerId)) {
                    throw new SdkException(ErrorCode.ERROR_INVALID_OFFER.toString());
                }

                adCampaign.setAppName(offerId);
                String description = ad.optString("offer_title", "").trim();
                adCampaign.checkNotEmpty(description);

                String timerTime = ad.optString("video_time", "").trim();
                // video_time goes through VastParser2.parseDuration, and only its whole seconds
                // are stored via setPrice.
                adCampaign.setPrice(VastParser2.parseDuration(timerTime).getSeconds());
            }

            adCampaign.setBannerUrl(ad.optString("overlay_url", ""));
            adCampaign.setAspectRatio((float) ad.optDouble("overlay_dimension_ratio", 0));
            adCampaign.mutedByDefault = ad.optBoolean("Is360Video", false);
            adCampaign.setCreativeId(ad.optString("VideoPlacementType", ""));

            // "cards" may be an inline array or a JSON array written as a string, since optString
            // yields the text of either. Text that does not parse throws a JSONException and fails
            // the whole parse.
            String creatives = ad.optString("cards", "").trim();
            if (CommonUtils.isValidString(creatives)) {
                JSONArray cardArray = new JSONArray(creatives);
                for (int i = 0; i < cardArray.length(); i++) {
                    AdCreative card = parseCard(cardArray.optJSONObject(i));
                    // Cards whose content URL came out invalid are dropped; parseCard returns an
                    // empty card rather than null for such entries.
                    if (CommonUtils.isValidString(card.getContentUrl())) {
                        adCampaign.getCreatives().add(card);
                    }
                }
            }

            adCampaign.setMraidVersion(ad.optString("creative_format", "MRAID").trim());
            adCampaign.setVideoUrl(ad.optString("gratification_info", "").trim());
            adCampaign.setRewardAmount(ad.optInt("gratification_time"));

            // Interstitials use the interstitial_creative HTML. The session placeholder token is
            // replaced by the active session UUID, or removed when no session is active. Without
            // HTML, an "ar" type with a form URL uses that URL and sets the MRAID version to "ar";
            // anything else throws "Invalid Interstitial !". In both accepted cases a non-rewarded
            // config gets a star rating of 0.0.
            if ("interstitial".equalsIgnoreCase(formFactorType)) {
                String interstitialCreative = ad.optString("interstitial_creative").trim();
                if (CommonUtils.isValidString(interstitialCreative)) {
                    if (interstitialCreative.contains("[TELLALIN_SESSION_ID]")) {
                        UUID uuid = SessionManager.getActiveSessionId();
                        interstitialCreative = interstitialCreative.replaceAll("\\[TELLALIN_SESSION_ID\\]", uuid != null ? uuid.toString() : "");
                    }
                    adCampaign.setHtmlTemplate(interstitialCreative);
                    if (!config.isRewarded) {
                        adCampaign.setStarRating(0.0f);
                    }
                } else {
                    if ("ar".equals(ad.optString("type")) && CommonUtils.isValidString(formUrl)) {
                        adCampaign.setLandingUrl(formUrl);
                        adCampaign.setMraidVersion("ar");
                        if (!config.isRewarded) {
                            adCampaign.setStarRating(0.0f);
                        }
                    } else {
                        FileLogger.logDebug("Invalid interstitial : " + interstitialCreative);
                        throw new SdkException("Invalid Interstitial !");
                    }
                }
            }

            String webViewBaseUrl = ad.optString("webview_base_url").trim();
            if (CommonUtils.isValidString(webViewBaseUrl)) {
                adCampaign.setCtaText(webViewBaseUrl);
            }

            String viewabilityAction = ad.optString("viewability_action").trim();
            if (CommonUtils.isValidString(viewabilityAction)) {
                adCampaign.setPriority(viewabilityAction);
            }

            MoatDataParser.applyMoatData(adCampaign, ad);

            // The nielsen_* values are attached only when key, url, ci and ca are all valid;
            // creative and placement ids are copied even when empty. Errors in this block are only
            // logged.
            try {

                String moatKey = ad.optString("nielsen_key").trim();
                String moatUrl = ad.optString("nielsen_url").trim();
                String moatCI = ad.optString("nielsen_ci").trim();
                String moatCA = ad.optString("nielsen_ca").trim();
                String nielsen_creative_id = ad.optString("nielsen_creative_id").trim();
                String nielsen_placement_id = ad.optString("nielsen_placement_id").trim();

                if (CommonUtils.isValidString(moatKey) &&
                        CommonUtils.isValidString(moatUrl) &&
                        CommonUtils.isValidString(moatCI) &&
                        CommonUtils.isValidString(moatCA)) {

                    MoatAdParams moatAdParams = new MoatAdParams();
                    moatAdParams.setLevel4(moatCA);
                    moatAdParams.setLevel3(moatCI);
                    moatAdParams.setLevel1(moatKey);
                    moatAdParams.setLevel2(moatUrl);
                    moatAdParams.setSlicer2(nielsen_creative_id);
                    moatAdParams.setSlicer1(nielsen_placement_id);

                    adCampaign.setExtraSettings(moatAdParams);
                }

            } catch (Exception e) {
                FileLogger.logErrorThrowable("Could not parse Nielsen data", e);
            }


            // isOMIDEnabled must render as the string "1": the number 1 passes because optString
            // turns it into "1", but the boolean true does not.
            adCampaign.setEnabled(ad.optString("isOMIDEnabled").equals("1"));
            JSONArray omid_vendors = ad.optJSONArray("omid_vendors");
            if (omid_vendors != null) {
                ArrayList<OmidVerification> omidVerificationList = new ArrayList<>();
                // Each omid_vendors entry is cast to JSONObject, so an entry that is not an object
                // throws and, through the outer catch, fails the parse with ERROR_UNKNOWN.
                for (int i = 0; i < omid_vendors.length(); i++) {
                    omidVerificationList.add(new OmidVerification((JSONObject) omid_vendors.get(i)));
                }
                adCampaign.setCompanionAds(omidVerificationList);
            }

            // For in_game_branding, values are stored in campaign fields named differently from
            // the JSON keys, for example width into retryCount and height into priorityLevel. Only
            // the first URL of each click array is kept, and missing numbers default to 0.
            if ("in_game_branding".equalsIgnoreCase(formFactorType)) {
                String imageUrl = ad.optString("image_url").trim();
                adCampaign.adUnitId = imageUrl;

                String iconUrl = ad.optString("icon_url").trim();
                adCampaign.bidToken = iconUrl;

                int oneMinuteImpressions = ad.optInt("width", 0);
                adCampaign.retryCount = oneMinuteImpressions;

                int totalImpressions = ad.optInt("height", 0);
                adCampaign.priorityLevel = totalImpressions;

                int iga_type = ad.optInt("iga_type", 0);
                adCampaign.adDuration = iga_type;

                String clickUrl = ad.optString("click_thru_url").trim();
                adCampaign.clickUrl = clickUrl;

                JSONArray impressionUrlArray = ad.optJSONArray("iga_fu_click1_urls");
                if (impressionUrlArray != null && impressionUrlArray.length() > 0) {
                    adCampaign.impressionUrl = impressionUrlArray.optString(0);
                }

                JSONArray trackingUrlArray = ad.optJSONArray("iga_fu_click2_urls");
                if (trackingUrlArray != null && trackingUrlArray.length() > 0) {
                    adCampaign.trackingUrl = trackingUrlArray.optString(0);
                }
            }

            // banner refresh rate
            if (config.adFormat == AdFormat.BANNER) {
                try {
                    String timeout = ad.optString("banner_refresh_rate").trim();
                    if (CommonUtils.isValidString(timeout)) {
                        // The refresh rate arrives in seconds and is stored in milliseconds, so
                        // "30" becomes 30000. A value that is not an integer, such as "30.5",
                        // throws NumberFormatException, which is only logged and leaves the
                        // timeout unset.
                        long to = Integer.parseInt(timeout);
                        to = to * 1000;
                        adCampaign.setTimeout((int) to);
                    }
                } catch (Exception e) {
                    FileLogger.logThrowable(e);
                }
            }

            // A parse failure is logged and skips setAssets, so the campaign keeps whatever assets
            // it had. An absent key gives an empty list rather than null, which
            // hasRestrictedFeatures treats as having no extra actions.
            try {
                String actions = ad.optString("extra_actions").trim();
                List<AdResponse> assets;
                if (CommonUtils.isValidString(actions)) {
                    assets = parseExtraActions(adCampaign.getAppName(), actions);
                } else {
                    assets = new ArrayList<AdResponse>();
                }

                adCampaign.setAssets(assets);
            } catch (Exception maybe) {
                FileLogger.logErrorThrowable("Failed To Parse Actions !", maybe);
            }

            String skipTimer = ad.optString("skip", "").trim();
            adCampaign.setSkipDelayText(skipTimer);

            // The vc value is read only for rewarded configs and defaults to "0".
            if (config.isRewarded) {
                String starRating = ad.optString("vc", "0").trim();
                adCampaign.setStarRatingText(starRating);
            }

            String clickThru = ad.optString("video_click_thru", "").trim();
            adCampaign.setDescription(clickThru);


            try {
                // Trackers must be set before the CPI block below, because that block adds its
                // list into this same map.
                adCampaign.setTrackingMap(parseTrackers(ad));
            } catch (Exception e) {
                FileLogger.logErrorThrowable("Failed To Parse Trackers !", e);
            }

            adCampaign.setPackageName(ad.optString("HapticFeedback", "").trim());
            adCampaign.setIconUrl(ad.optString("GestureInfo", "").trim());

            try {
                String cpiFilterUrls = ad.optString("cpiFilter_urls", "");
                if (CommonUtils.isValidString(cpiFilterUrls)) {
                    JSONArray cpiFilterUrlsArray = new JSONArray(cpiFilterUrls);
                    List<TrackingUrl> urls = new ArrayList<>();
                    for (int i = 0; i < cpiFilterUrlsArray.length(); i++) {
                        urls.add(new TrackingUrl(cpiFilterUrlsArray.optString(i).trim()));
                    }
                    // cpiFilter_urls becomes a list under the CPI_FILTER label, replacing any list
                    // parseTrackers stored under that label. Any failure in this block is caught
                    // as Throwable and only logged.
                    adCampaign.getTrackingMap().put(VideoEvent.CPI_FILTER.getLabel(), urls);
                }

                String cpiRules = ad.optString("cpi_rules", "");
                if (CommonUtils.isValidString(cpiRules)) {
                    adCampaign.setAdvertiserName(cpiRules.trim());
                }

                String bundleName = ad.optString("bundle_name", "");
                if (CommonUtils.isValidString(bundleName)) {
                    adCampaign.setCampaignName(bundleName.trim());
                }


            } catch (Throwable e) {
                FileLogger.logThrowable(e);
            }

            // This check runs after the banner URL, assets, 360 flag and GestureInfo icon URL are
            // set, because hasRestrictedFeatures inspects all of them. Moving it earlier would let
            // restricted ads through for configs that are not full screen.
            if (!config.isFullScreen) {
                if (hasRestrictedFeatures(adCampaign)) {
                    throw new SdkException(ErrorCode.ERROR_INVALID_CAMPAIGN_NATIVE.toString());
                }
            }

            // COPPA flag
            adCampaign.setClickable(ad.optBoolean("coppa_enabled", false));

            // Defaults apply key by key: can_autoPlay and should_ask_permission default to true
            // and the rest to false. When the object is absent, these fields are left untouched.
            JSONObject webSettings = ad.optJSONObject("additional_web_settings");
            if (webSettings != null) {
                adCampaign.rewarded = webSettings.optBoolean("can_zoom", false);
                adCampaign.preloaded = webSettings.optBoolean("can_open_external", false);
                adCampaign.fullscreen = webSettings.optBoolean("can_autoPlay", true);
                adCampaign.closable = webSettings.optBoolean("can_scroll", false);
                adCampaign.showCloseButton = webSettings.optBoolean("should_ask_permission", true);
            }


            return adCampaign;

        } catch (JSONException ex) {
            // Only JSON errors that escape the nested catches land here.
            FileLogger.logErrorThrowable("JSON Error", ex);
            throw new SdkException(ErrorCode.ERROR_INVALID_DATA.toString());
        } catch (Throwable exception) {
            FileLogger.logThrowable(exception);
            // Every throwable is logged first. SdkExceptions then keep their message, and anything
            // else becomes ERROR_UNKNOWN.
            if (exception instanceof SdkException) {
                throw exception;
            }
            throw new SdkException(ErrorCode.ERROR_UNKNOWN.toString());
        }
    }

    /**
     * Returns true when the campaign uses any feature that configs that are not full screen
     * reject: overlay banner, extra actions, the 360 flag, the expandable flag or gesture info.
     * The checks form an else-if chain, so only the first match in that order is logged, while the
     * result is the same.
     */
    public static boolean hasRestrictedFeatures(AdCampaign adCampaign) {
        String filtered = null;
        if (ValidationUtils.isNonEmpty(adCampaign.getBannerUrl())) {
            filtered = "Ad Filter : Has overlay";
        } else if (adCampaign.getAssets() != null && adCampaign.getAssets().size() > 0) {
            filtered = "Ad Filter : Has extra action";
        } else if (adCampaign.isMutedByDefault()) {
            filtered = "Ad Filter : Has 360";
        } else if (adCampaign.isExpandable()) {
            filtered = "Ad Filter : Has vpaid";
        } else if (ValidationUtils.isNonEmpty(adCampaign.getIconUrl())) {
            filtered = "Ad Filter : Has gesture info";
        }
        if (null != filtered) {
            FileLogger.logInfo(filtered);
            return true;
        }
        return false;
    }

    /**
     * Probes for the 360 extension with Class.forName, and catching Throwable covers both a
     * missing class and linkage errors. The result is not cached, so each call repeats the lookup,
     * and each negative result logs an error.
     */
    public static boolean is360Available() {
        try {
            Class.forName("com.tellalin.sdk360ext.md360director.vrlib.MDVRLibrary");
            return true;
        } catch (Throwable e) {
            FileLogger.logError(" 360 ACME SDK not found");
            return false;
        }
    }

    /**
     * Each element of the JSON array becomes one AdResponse. The action goes into the mediation
     * id, the icon into the request id, each click_tracker URL is appended to getAds, and appName
     * becomes the ad unit id. A malformed array, or an entry that is not an object (for which
     * optJSONObject returns null), throws to the caller, which in parseCampaign only logs.
     */
    public static List<AdResponse> parseExtraActions(String appName, String input) throws Exception {

        List<AdResponse> assets = new ArrayList<>();

        JSONArray array = new JSONArray(input);

        FileLogger.logTracker("Extra Trackers:Begin");

        for (int i = 0; i < array.length(); i++) {
            JSONObject actionObject = array.optJSONObject(i);

            AdResponse asset = new AdResponse();
            asset.setMediationId(actionObject.optString("action"));
            asset.setRequestId(actionObject.optString("icon"));

            String clickTrackers = actionObject.optString("click_tracker");
            if (CommonUtils.isValidString(clickTrackers)) {
                JSONArray trackerArray = new JSONArray(clickTrackers);
                for (int j = 0; j < trackerArray.length(); j++) {
                    asset.getAds().add(new TrackingUrl(trackerArray.optString(j)));
                    FileLogger.logTracker("Extra Trackers::" + trackerArray.optString(j).trim());

                }
            }
            asset.setAdUnitId(appName);
            assets.add(asset);
        }

        FileLogger.logTracker("Extra Trackers:End");

        return assets;
    }

    /**
     * Mirrors the JSON nielsen_* block of parseCampaign using the parser's fields: ca goes to
     * level 4, ci to level 3, key to level 1, url to level 2, the creative id to slicer 2 and the
     * placement id to slicer 1. It needs setResponseAd to have run, and it sets nothing unless
     * key, url, ca and ci are all valid.
     */
    public static void applyNielsenData(NativeCampaign ad) {
        VastParser2 parser2 = ad.getResponseAd();

        if (CommonUtils.isValidString(parser2.nielsenKey) &&
                CommonUtils.isValidString(parser2.nielsenUrl) &&
                CommonUtils.isValidString(parser2.nielsenCa) &&
                CommonUtils.isValidString(parser2.nielsenCi)) {

            MoatAdParams moatAdParams = new MoatAdParams();
            moatAdParams.setLevel4(parser2.nielsenCa);
            moatAdParams.setLevel3(parser2.nielsenCi);
            moatAdParams.setLevel1(parser2.nielsenKey);
            moatAdParams.setLevel2(parser2.nielsenUrl);
            moatAdParams.setSlicer2(parser2.nielsenCreativeId);
            moatAdParams.setSlicer1(parser2.nielsenPlacementId);

            ad.setExtraSettings(moatAdParams);
        }
    }

    /**
     * Turns one card object into a MediaCreative and never throws: any exception, including a null
     * cardObject, is logged and the card built so far is returned. A card without a valid url
     * comes back empty, and parseCampaign drops it. Because the content URL is set first, a card
     * that fails later still has it and is kept with its remaining fields unset.
     */
    public static AdCreative parseCard(JSONObject cardObject) {

        MediaCreative card = new MediaCreative();

        try {

            String placement = cardObject.optString("id", "").trim();
            String card_cacheTTL = cardObject.optString("duration", "");
            String contentUrl = cardObject.optString("url", "").trim();
            String mediaType = cardObject.optString("creativeType", "").trim();
            String cardType = cardObject.optString("type", "").trim();

            if (CommonUtils.isValidString(contentUrl)) {

                card.setContentUrl(contentUrl);
                card.setPlacement(placement);
                card.setMediaType(mediaType);
                // The duration is passed untrimmed to TimeUtils.parseDurationSeconds.
                card.setCacheTtl(TimeUtils.parseDurationSeconds(card_cacheTTL));

                // For media type 2, fallback_url is stored as the caption and prefetch_threshold
                // as the quality, which defaults to 100. The check reads getMediaType after
                // setMediaType has been given the string.
                if (CommonUtils.isValidString(mediaType) && 2 == card.getMediaType()) {
                    String fallbackUrl = cardObject.optString("fallback_url", "").trim();
                    card.setCaption(fallbackUrl);
                    card.setQuality(cardObject.optInt("prefetch_threshold", 100));
                }

                if (CommonUtils.isValidString(cardType)) {
                    // Only the "calendar" card type, with case ignored, carries extra data, copied
                    // into a ClientInfo with the JSON keys mapped to its setters as they stand.
                    if ("calendar".equalsIgnoreCase(cardType)) {
                        ClientInfo calendarEvent = new ClientInfo();
                        calendarEvent.setUserId(cardObject.optString("title", "").trim());
                        calendarEvent.setAppName(cardObject.optString("description", "").trim());
                        calendarEvent.setDeviceModel(cardObject.optString("frequency_count", "").trim());
                        calendarEvent.setAppVersion(cardObject.optString("frequency", "").trim());
                        calendarEvent.setOsVersion(cardObject.optString("start_time", "").trim());
                        calendarEvent.setLocale(cardObject.optString("end_time", "").trim());

                        card.setMediaFile(calendarEvent);
                    }
                }

                // The card's own tracking map is filled in place, so entries land directly on the
                // card.
                Map<String, List<TrackingUrl>> trackingEventMap = card.getTrackingEvents();

                // clicks is a JSON object: its clickThrough becomes the media URL and its
                // clickTracking array becomes the end-card click list.
                String clicks = cardObject.optString("clicks").trim();
                if (CommonUtils.isValidString(clicks)) {
                    JSONObject tempObject = new JSONObject(clicks);
                    card.setMediaUrl(tempObject.optString("clickThrough").trim());


                    String clickTrackingStr = tempObject.optString("clickTracking").trim();

                    if (CommonUtils.isValidString(clickTrackingStr)) {
                        JSONArray clickTrackingUrlsArray = new JSONArray(clickTrackingStr);
                        List<TrackingUrl> urls = new ArrayList<>();
                        for (int i = 0; i < clickTrackingUrlsArray.length(); i++) {
                            urls.add(new TrackingUrl(clickTrackingUrlsArray.optString(i)));
                        }
                        trackingEventMap.put(VideoEvent.VIDEO_EVENT_END_CARD_CLICK.getLabel(), urls);
                    }
                }

                // creativeView URLs become the end-card view list.
                String clickTrackingUrls = cardObject.optString("creativeView").trim();
                if (CommonUtils.isValidString(clickTrackingUrls)) {
                    JSONArray clickTrackingUrlsArray = new JSONArray(clickTrackingUrls);
                    List<TrackingUrl> urls = new ArrayList<>();
                    for (int i = 0; i < clickTrackingUrlsArray.length(); i++) {
                        urls.add(new TrackingUrl(clickTrackingUrlsArray.optString(i)));
                    }
                    trackingEventMap.put(VideoEvent.VIDEO_EVENT_END_CARD_VIEW.getLabel(), urls);
                }

                // trackingEvents are applied last, so a key equal to the end-card click or view
                // label replaces the list stored above. Keys whose value is not an array are
                // skipped.
                String trackingEvents = cardObject.optString("trackingEvents").trim();
                if (CommonUtils.isValidString(trackingEvents)) {
                    JSONObject tempObject = new JSONObject(trackingEvents);
                    Iterator iterator = tempObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next().toString();
                        JSONArray jsonArray = tempObject.optJSONArray(key);
                        if (null != jsonArray) {
                            List<TrackingUrl> trackingArray = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                trackingArray.add(new TrackingUrl(jsonArray.optString(i).trim()));
                            }
                            trackingEventMap.put(key, trackingArray);
                        }

                    }

                }

            }

        } catch (Exception ex) {
            FileLogger.logErrorThrowable("parsing card failed", ex);
        }
        return card;
    }

    /**
     * Reads "trackers" as a JSON object mapping event names to URL arrays and returns a new map of
     * trimmed TrackingUrl lists. A missing or blank value yields an empty map, values that are not
     * arrays are skipped, and malformed JSON throws to the caller.
     */
    public static Map<String, List<TrackingUrl>> parseTrackers(JSONObject ad) throws Exception {

        Map<String, List<TrackingUrl>> trackingMap = new HashMap<>();
        String trackerStr = ad.optString("trackers").trim();

        if (!CommonUtils.isValidString(trackerStr)) {
            return trackingMap;
        }

        JSONObject tempObject = new JSONObject(trackerStr);
        FileLogger.logTracker("Trackers:Begin");

        Iterator iterator = tempObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next().toString();
            JSONArray jsonArray = tempObject.optJSONArray(key);
            if (null != jsonArray) {

                List<TrackingUrl> trackingArray = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    trackingArray.add(new TrackingUrl(jsonArray.optString(i).trim()));
                    FileLogger.logTracker("Trackers:" + key + ":" + jsonArray.optString(i).trim());
                }
                trackingMap.put(key, trackingArray);
            }

        }

        FileLogger.logTracker("Trackers:End");
        return trackingMap;
    }

    /**
     * Unwraps a JSON envelope: status must be "1", "others" must parse as an object, and its
     * ad_format must agree with config. On success it rewrites config.adFormat,
     * config.responseFormat and config.isRewarded from the response and returns the "adm" markup,
     * or "" when that key is absent. A blank input skips everything and returns "" without
     * touching config.
     */
    public static String parseAdMarkup(String adResponse, AdConfig config) throws Exception {


        try {

            if (CommonUtils.isValidString(adResponse)) {
                JSONObject mainObject = new JSONObject(adResponse);
                String status = mainObject.optString("status");
                String message = mainObject.optString("message");

                String result = mainObject.optString("others");

                if (!"1".equalsIgnoreCase(status)) {
                    throw new SdkException(message);
                }

                JSONObject others = null;
                // others may be an inline object or JSON written as a string, since optString
                // renders either as text. If it fails to parse, the method throws
                // ERROR_INVALID_DATA with the server message appended.
                try {
                    others = new JSONObject(result);
                } catch (Exception ex) {
                    FileLogger.logErrorThrowable("Invalid Ad Response." + message + " details " + result, ex);
                    throw new SdkException(ErrorCode.ERROR_INVALID_DATA.toString() + message);
                }

                int adFormat = others.optInt("ad_format", -1);


                // A config with a fixed format accepts only the matching ad_format value, while a
                // config with NONE accepts any format except banner.
                if (config.adFormat != AdFormat.NONE && config.adFormat.getValue() != adFormat) {
                    throw new SdkException("Wrong ScreenId.");
                }

                if (config.adFormat == AdFormat.NONE && adFormat == AdFormat.BANNER.getValue()) {
                    throw new SdkException("Banner screenId called for full screen ad.");
                }

                // Values map as 0 to VIDEO, 1 to BANNER, 3 to INTERSTITIAL and 4 to BRANDING.
                // Anything else, including 2 or a missing key (-1), becomes NONE and is rejected
                // just below, after config has already been overwritten.
                if (adFormat == 0) {
                    config.adFormat = AdFormat.VIDEO;
                } else if (adFormat == 1) {
                    config.adFormat = AdFormat.BANNER;
                } else if (adFormat == 3) {
                    config.adFormat = AdFormat.INTERSTITIAL;
                } else if (adFormat == 4) {
                    config.adFormat = AdFormat.BRANDING;
                } else {
                    config.adFormat = AdFormat.NONE;
                }

                if (config.adFormat == AdFormat.NONE) {
                    throw new SdkException("Wrong AdFormat.");
                }

                // A missing response_format leaves -1 in config before the exception is thrown.
                config.responseFormat = others.optInt("response_format", -1);

                if (config.responseFormat == -1) {
                    throw new SdkException("Wrong ResponseFormat.");
                }

                // A missing incent key makes the config non-rewarded.
                config.isRewarded = others.optBoolean("incent", false);

                return others.optString("adm", "");
            }
        } catch (Throwable throwable) {
            // SdkExceptions from the checks above pass unchanged; any other failure is logged and
            // reported as ERROR_INVALID_DATA.
            if (throwable instanceof SdkException) {
                throw throwable;
            }
            FileLogger.logThrowable(throwable);
            throw new SdkException(ErrorCode.ERROR_INVALID_DATA.toString());
        }

        return "";

    }


    /**
     * Persists server-wide settings from the response into AppPreferences, one key at a time. Most
     * keys are written even when absent, so a missing string stores "" and a missing int stores 0
     * unless another default is given. http_requests_timeout, max_cached_videos and
     * feedback_html_path instead keep the old value when missing. shouldRefresh only decides
     * whether an empty interstitial_frame clears the stored border image.
     */
    public static void applySettings(Context context, JSONObject response, boolean shouldRefresh) {
        // Defaults for missing keys here and below: cache TTL 3, pause duration 120, viewability
        // text "Video Paused" and back-disable flag 0.
        int videoCacheTtl = response.optInt("video_cache_ttl", 3);
        AppPreferences.getSharedInstance(context).setVideoCacheTtl(videoCacheTtl);

        String maxCachedVideos = response.optString("max_cached_videos", "").trim();
        if (CommonUtils.isValidString(maxCachedVideos)) {
            AppPreferences.getSharedInstance(context).setMaxCachedVideos(maxCachedVideos);
        }

        String branding = response.optString("branding", "").trim();
        AppPreferences.getSharedInstance(context).setBranding(branding);

        int skipConfirmShowDialog = response.optInt("skip_confirm_show_dialog");
        AppPreferences.getSharedInstance(context).setSkipConfirmShowDialog(skipConfirmShowDialog);

        String skipConfirmMessage = response.optString("skip_confirm_message", "").trim();
        AppPreferences.getSharedInstance(context).setSkipConfirmMessage(skipConfirmMessage);

        String skipConfirmYesLabel = response.optString("skip_confirm_yes_label", "").trim();
        AppPreferences.getSharedInstance(context).setSkipConfirmYesLabel(skipConfirmYesLabel);

        String skipConfirmNoLabel = response.optString("skip_confirm_no_label", "").trim();
        AppPreferences.getSharedInstance(context).setSkipConfirmNoLabel(skipConfirmNoLabel);

        String skipConfirmTimerMessage = response.optString("skip_confirm_timer_message", "").trim();
        AppPreferences.getSharedInstance(context).setSkipConfirmTimerMessage(skipConfirmTimerMessage);

        String incentMessage = response.optString("incent_message", "").trim();
        AppPreferences.getSharedInstance(context).setIncentMessage(incentMessage);

        String learnmoreMessage = response.optString("learnmore_message", "").trim();
        AppPreferences.getSharedInstance(context).setLearnmoreMessage(learnmoreMessage);

        int showMute = response.optInt("show_mute");
        AppPreferences.getSharedInstance(context).setShowMute(showMute);

        String vpaidBackgroundImage = response.optString("vpaid_background_image", "").trim();
        AppPreferences.getSharedInstance(context).setVpaidBackgroundImage(vpaidBackgroundImage);

        boolean isTrackViewability = response.optBoolean("track_viewability", false);
        AppPreferences.getSharedInstance(context).setTrackViewability(isTrackViewability);

        int viewablityPauseDuration = response.optInt("viewablity_pause_duration", 120);
        AppPreferences.getSharedInstance(context).setViewablityPauseDuration(viewablityPauseDuration);

        String viewabilityText = response.optString("viewability_text", "Video Paused");
        AppPreferences.getSharedInstance(context).setViewabilityText(viewabilityText);

        int backDisableFlag = response.optInt("back_disable_flag", 0);
        AppPreferences.getSharedInstance(context).setBackDisableFlag(backDisableFlag);

        // Zero covers both a missing key and an explicit 0, and both keep the stored timeout.
        int httpTimeout = response.optInt("http_requests_timeout");
        if (httpTimeout != 0) {
            AppPreferences.getSharedInstance(context).setHttpTimeout(httpTimeout);
        }

        int collectFeedback = response.optInt("collect_feedback");
        AppPreferences.getSharedInstance(context).setCollectFeedback(collectFeedback);

        String html_wrapper_path = response.optString("html_wrapper_path", "").trim();
        AppPreferences.getSharedInstance(context).setHtmlWrapperPath(html_wrapper_path);

        String mraid_android_path = response.optString("mraid_android_path", "").trim();
        AppPreferences.getSharedInstance(context).setMraidAndroidPath(mraid_android_path);

        // Unlike most keys, feedback_html_path is written only when the key exists, so an absent
        // key keeps the old path while a present empty value clears it.
        if (response.has("feedback_html_path")) {
            String feedback_html_path = response.optString("feedback_html_path", "").trim();
            AppPreferences.getSharedInstance(context).setFeedbackHtmlPath(feedback_html_path);
        }

        String omJsServicePath = response.optString("om_js_service_path", "").trim();
        AppPreferences.getSharedInstance(context).setOmJsServicePath(omJsServicePath);

        String vpaid_html_wrapper_path = response.optString("vpaid_html_wrapper_path", "").trim();
        AppPreferences.getSharedInstance(context).setVpaidHtmlWrapperPath(vpaid_html_wrapper_path);

        int categoryFetchInterval = response.optInt("category_fetch_interval");
        AppPreferences.getSharedInstance(context).setCategoryFetchInterval(categoryFetchInterval);

        String gesture_data_zip_url = response.optString("gt_res_and");
        AppPreferences.getInstance(context).setGestureDataZipUrl(gesture_data_zip_url);

        int gesture_fetch_interval = response.optInt("gesture_fetch_interval");
        AppPreferences.getSharedInstance(context).setGestureFetchInterval(gesture_fetch_interval);

        String blockedCategory = response.optString("blocked_category").trim();
        AppPreferences.getSharedInstance(context).setBlockedCategory(blockedCategory);

        // A frame that parses stores its five values and returns early, so the border image is not
        // cleared. A frame that fails to parse is logged and falls through to the clearing step.
        String interstitialFrame = response.optString("interstitial_frame").trim();
        if (ValidationUtils.isNonEmpty(interstitialFrame)) {
            try {
                JSONObject interstitialFrameObject = new JSONObject(interstitialFrame);

                String border_image_url = interstitialFrameObject.optString("border_image_url");
                AppPreferences.getSharedInstance(context).setBorderImageUrl(border_image_url);

                String close_button_url = interstitialFrameObject.optString("close_button_url");
                AppPreferences.getSharedInstance(context).setCloseButtonUrl(close_button_url);

                String frame_9_slice_params = interstitialFrameObject.optString("frame_9_slice_params");
                AppPreferences.getSharedInstance(context).setFrame9SliceParams(frame_9_slice_params);

                String padding = interstitialFrameObject.optString("padding");
                AppPreferences.getSharedInstance(context).setPadding(padding);

                String background_color = interstitialFrameObject.optString("background_color");
                AppPreferences.getSharedInstance(context).setBackgroundColor(background_color);

                return;

            } catch (Exception e) {
                FileLogger.logErrorThrowable("Could not parse interstitial frame data ", e);
            }
        } else if (shouldRefresh) {
            // With no frame and shouldRefresh true, the stored frame values are kept; with
            // shouldRefresh false, only the border image is cleared below.
            return;
        }

        // No usable frame data: clear the stored border image
        AppPreferences.getSharedInstance(context).setBorderImageUrl("");
    }
}
