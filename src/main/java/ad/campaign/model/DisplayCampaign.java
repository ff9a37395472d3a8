/*
 * Holds a display campaign whose values live directly in fields and are filled one by one through
 * setters, not read from a parsed data object. Creatives are kept in a list and chosen by
 * placement code, with an empty MediaCreative returned on a miss so callers always get an object.
 * Text setters convert server strings: skip delay accepts plain seconds or an H:M:S form, and star
 * rating is parsed as a float. Parse failures in these setters are logged rather than thrown. The
 * MRAID version also decides which cache directory getFormattedTemplate builds its path in.
 */
package ad.campaign.model;

import android.content.Context;

import app.ads.moat.MoatAdParams;
import app.log.FileLogger;
import app.util.CacheUtils;
import app.util.CommonUtils;
import app.util.ValidationUtils;
import app.vast.TrackingUrl;
import ads.omid.OmidVerification;
import b.a.e.m.AdResponse;
import b.a.e.m.Place;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DisplayCampaign extends AdCampaign implements Serializable {

    /**
     * Part of the serialized form; changing it breaks deserialization of stored instances.
     */
    public static final long serialVersionUID = 4l;

    public boolean preloaded = false;
    /**
     * Final, so the list object is never replaced; creatives are added through the reference
     * getCreatives returns, and getCreativeByType scans them in insertion order.
     */
    public final List<AdCreative> creatives = new ArrayList<AdCreative>();
    public String appName = "";
    public String landingUrl = "";
    public String campaignName = "";
    public String advertiserName = "";
    public String packageName = "";
    public String creativeId;
    public double price = 0.0d;
    public String iconUrl = "";
    public String videoUrl = "";
    /**
     * Kept as text, with "0" as the default getPriority returns before setPriority is called.
     */
    public String priority = "0";
    public int skipDelay = 0;
    /**
     * Default of 60000 that getTimeout returns until setTimeout changes it.
     */
    public int timeout = 60000;
    public String description = "";
    public float starRating = 0;
    public boolean skippable = false;
    public float aspectRatio;
    public String bannerUrl;
    /**
     * Backing field for getClickUrl, separate from the inherited clickUrl field, which this class
     * does not read. It stays "" until setClickUrl receives an accepted value.
     */
    public String clickUrl2 = "";

    public Map<String, String> extraParams = new HashMap<String, String>();
    public String htmlTemplate = "";
    public MoatAdParams metrics = new MoatAdParams();
    /**
     * Shadows the base class constant. The value "ar" makes getFormattedTemplate use the archive
     * cache directory.
     */
    public String mraidVersion = "MRAID";
    public Map<String, List<TrackingUrl>> trackingMap = new HashMap<String, List<TrackingUrl>>();
    public int rewardAmount = 0;
    public String ctaText = "";
    public boolean mutedByDefault = true;
    public boolean rewarded = false;
    public boolean fullscreen = false;
    /**
     * False until setEnabled is called.
     */
    public boolean enabled;
    public boolean closable = false;
    public List<AdResponse> assets = new ArrayList<AdResponse>();

    /**
     * The type code from CampaignFactory is accepted but not kept; every field keeps its declared
     * default.
     */
    public DisplayCampaign(int type) {

    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * No-op, because a display campaign keeps no tracking id.
     */
    public void setTrackingId(String trackingId) {

    }


    @Override
    public boolean isPreloaded() {
        return preloaded;
    }

    @Override
    public String getCreativeId() {
        return creativeId;
    }

    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    @Override
    public ReplayMode getReplayMode() {
        return ReplayMode.REPLAY_MODE_NONE;
    }

    public float getStarRating() {
        return starRating;
    }

    public void setStarRating(float starRating) {
        this.starRating = starRating;
    }

    @Override
    public List<AdResponse> getAssets() {
        return assets;
    }

    /**
     * Returns null rather than an empty list, so callers must check before iterating.
     */
    @Override
    public List<Place> getExtensions() {
        return null;
    }

    public void setAssets(List<AdResponse> assets) {
        this.assets = assets;
    }

    public String getAdvertiserName() {
        return advertiserName;
    }

    public void setAdvertiserName(String advertiserName) {
        this.advertiserName = advertiserName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public void setCampaignName(String campaignName) {
        this.campaignName = campaignName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getCtaText() {
        return ctaText;
    }

    public void setCtaText(String ctaText) {
        this.ctaText = ctaText;
    }

    /**
     * Fixed 0 for the campaign; each creative reports its own lifetime through
     * AdCreative.getCacheTtl.
     */
    public long getCacheTtl() {
        return 0L;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public void setLandingUrl(String landingUrl) {
        this.landingUrl = landingUrl;
    }

    public String getMraidVersion() {
        return mraidVersion;
    }

    public void setMraidVersion(String mraidVersion) {
        this.mraidVersion = mraidVersion;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getSkipDelay() {
        return skipDelay;
    }

    public void setSkipDelay(int skipDelay) {
        this.skipDelay = skipDelay;
    }

    /**
     * Null input leaves skipDelay unchanged, and text that CommonUtils.isValidString rejects sets
     * it to 0. Text containing a colon goes through parseSkipTime; otherwise it is parsed as whole
     * seconds. For example, "5" gives 5 and "00:00:07" gives 7. A parse exception is logged and
     * skipDelay keeps its previous value, because the assignment comes after parsing.
     */
    public void setSkipDelayText(String skipDelayText) {
        try {
            if (skipDelayText != null) {
                if (!CommonUtils.isValidString(skipDelayText)) {
                    this.skipDelay = 0;
                } else {
                    int timeInSecs = 0;
                    if (skipDelayText.contains(":")) {
                        timeInSecs = parseSkipTime(skipDelayText);
                    } else {
                        timeInSecs = Integer.parseInt(skipDelayText);
                    }
                    this.skipDelay = timeInSecs;
                }

            }
        } catch (Exception e) {
            FileLogger.logThrowable(e);
        }
    }

    public int getRewardAmount() {
        return this.rewardAmount;
    }

    public void setRewardAmount(int rewardAmount) {
        this.rewardAmount = rewardAmount;
    }

    /**
     * Null leaves the rating unchanged, and "4.5" gives 4.5f. Unparsable text is logged, and the
     * previous rating is kept.
     */
    public void setStarRatingText(String starRating) {
        try {
            if (starRating != null) {
                this.starRating = Float.parseFloat(starRating);
            }
        } catch (Exception e) {
            FileLogger.logThrowable(e);
        }
    }

    public boolean isClosable() {
        return closable;
    }

    public boolean isRewarded() {
        return rewarded;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public boolean isLooping() {
        return false;
    }

    public boolean isMutedByDefault() {
        return mutedByDefault;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public boolean isShowCloseButton() {
        return showCloseButton;
    }

    public void setShowCloseButton(boolean showCloseButton) {
        this.showCloseButton = showCloseButton;
    }

    public boolean isExpandable() {
        return false;
    }

    public double getPrice() {
        return this.price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Fixed 0; no bid values are stored for display campaigns, and getMaxBid likewise returns 0.
     */
    public double getBidFloor() {
        return 0;
    }

    public double getMaxBid() {
        return 0;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String url) {
        this.bannerUrl = url;
    }

    /**
     * Handles only the three-part H:M:S form, trimming each part and parsing it as an int. The
     * seconds part is returned only when hours and minutes are both 0. For example, "00:00:15"
     * gives 15, while "00:01:15" logs a debug message and gives 0. Strings with two or four parts
     * also give 0. A non-numeric part throws NumberFormatException to the caller, which
     * setSkipDelayText catches and logs.
     */
    public final int parseSkipTime(String skipTimeString) {
        int skipDelayInSecs = 0;
        skipTimeString = skipTimeString.trim();
        String[] platformBases = skipTimeString.split(":");
        if (platformBases.length == 3) {
            int hours = Integer.parseInt(platformBases[0].trim());
            int minutes = Integer.parseInt(platformBases[1].trim());
            int secs = Integer.parseInt(platformBases[2].trim());
            if (hours == 0 && minutes == 0) {
                skipDelayInSecs = secs;
            } else {
                FileLogger.logDebug("Skip time is coming in minutes and hours .. fix it .. "
                        + skipTimeString);
            }
        }
        return skipDelayInSecs;
    }

    public String getClickUrl() {
        return clickUrl2;
    }

    /**
     * Input that ValidationUtils.isNonEmpty rejects is ignored, so an earlier URL is not
     * overwritten by a blank one.
     */
    public void setClickUrl(String clickUrl) {
        if (ValidationUtils.isNonEmpty(clickUrl)) {
            this.clickUrl2 = clickUrl;
        }
    }

    public List<AdCreative> getCreatives() {
        return creatives;
    }

    /**
     * Returns the first creative whose placement equals the code. With no match it returns a fresh
     * MediaCreative with default fields (placement 0, empty URLs) that is not added to the list.
     */
    public AdCreative getCreativeByType(int placement) {
        AdCreative result = null;
        for (AdCreative creative : creatives) {
            if (creative.getPlacement() == placement) {
                result = creative;
                break;
            }
        }
        if (result == null) {
            result = new MediaCreative();
        }
        return result;
    }

    public String getHtmlTemplate(Context context) {
        return htmlTemplate;
    }

    public void setHtmlTemplate(String htmlTemplate) {
        this.htmlTemplate = htmlTemplate;
    }

    /**
     * Uses the pv cache directory unless mraidVersion is exactly "ar", in which case it uses the
     * archive directory. The path is then built from the landing URL and adPath; the context is
     * passed through to CacheUtils.
     */
    public String getFormattedTemplate(Context context, String adPath) {
        String cacheDir = CacheUtils.getPvDirName();
        if ("ar".equals(this.mraidVersion)) {
            cacheDir = CacheUtils.getArchiveDirName();
        }
        return CacheUtils.buildCachePath(context, this.landingUrl, adPath, cacheDir);
    }

    /**
     * Display campaigns carry no store URL, so the result is always "".
     */
    public String getStoreUrl(Context ctx) {
        String result = "";
        return result;
    }

    public void checkNotEmpty(String data) {
        CommonUtils.isValidString(data);
    }

    public MoatAdParams getMetrics() {
        return metrics;
    }

    /**
     * Sets the object that getMetrics returns.
     */
    public void setExtraSettings(MoatAdParams metrics) {
        this.metrics = metrics;
    }

    public Map<String, String> getExtraParams() {
        return this.extraParams;
    }

    public void setExtraParams(Map<String, String> extraParams) {
        this.extraParams = extraParams;
    }

    public Map<String, List<TrackingUrl>> getTrackingMap() {
        return this.trackingMap;
    }

    public void setTrackingMap(Map<String, List<TrackingUrl>> trackingMap) {
        this.trackingMap = trackingMap;
    }

    /**
     * Returns the inherited companions list itself, so changes to it affect the campaign.
     */
    public List<OmidVerification> getCompanionAds() {
        return companions;
    }

    public void setCompanionAds(List<OmidVerification> companions) {
        this.companions = companions;
    }
}
