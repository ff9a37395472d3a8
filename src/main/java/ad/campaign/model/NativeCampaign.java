/*
 * Adapts a parsed VastParser2 result to the campaign interface. Most accessors read a field or
 * preferred-media-file value of the object set by setResponseAd. Creatives, assets, extra params,
 * metrics, the skip settings and the session id live in this object. Replay mode combines the
 * parsed replay flag with whether an end card creative is present. setResponseAd must run before
 * any accessor that reads campaignData.
 */
package ad.campaign.model;

import android.content.Context;

import app.ads.moat.MoatAdParams;
import app.util.CacheUtils;
import app.util.CardFactory;
import app.util.ValidationUtils;
import app.vast.TrackingUrl;
import app.vast.VastParser2;
import ads.omid.OmidVerification;
import b.a.e.m.AdResponse;
import b.a.e.m.Place;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NativeCampaign extends AdCampaign implements Serializable {

    public static final long serialVersionUID = 10l;

    public final List<AdCreative> creatives = new ArrayList<AdCreative>();
    /**
     * Null until setResponseAd; the getters that read it do not check for null.
     */
    public VastParser2 campaignData = null;
    public boolean skippable = false;
    /**
     * Null, not empty, until setExtraParams is called; getExtraParams returns it as is.
     */
    public Map<String, String> extraParams = null;
    public List<AdResponse> assets = new ArrayList<AdResponse>();
    /**
     * Null until setExtraSettings is called.
     */
    public MoatAdParams metrics = null;
    public int skipDelay = 0;

    public NativeCampaign(int type) {
        super();
    }

    public VastParser2 getResponseAd() {
        return this.campaignData;
    }

    public float getStarRating() {
        return (float) campaignData.virtualCurrency;
    }

    public List<AdCreative> getCreatives() {
        return creatives;
    }

    /**
     * Returns the first creative with a matching placement, or null; unlike DisplayCampaign, no
     * default creative is created.
     */
    public AdCreative getCreativeByType(int type) {
        for (AdCreative adCreative : creatives) {
            if (adCreative.getPlacement() == type) {
                return adCreative;
            }
        }
        return null;
    }

    public String getHtmlTemplate(Context ctx) {
        return "";
    }

    public long getCacheTtl() {
        // For example, a startTime of 30 gives 30000; the multiplication is done in long
        // arithmetic.
        return campaignData.startTime * 1000L; // ttl in millisecs
    }

    /**
     * Builds the cache path in the pv directory from the preferred media file's trimmed URL and
     * adPath.
     */
    public String getFormattedTemplate(Context ctx, String adPath) {
        String cacheDir = CacheUtils.getPvDirName();
        String res = CacheUtils.buildCachePath(ctx, this.campaignData.getPreferredMediaFile().getUrl().trim(), adPath, cacheDir);
        return res;
    }

    public String getStoreUrl(Context ctx) {
        String result = "";
        return result;
    }

    /**
     * Stores the parsed data and derives skipDelay from skipOffset using integer division by 1000.
     * For example, 5500 gives 5 and 999 gives 0, while 0 is kept as 0. A null skipOffset throws
     * NullPointerException.
     */
    public void setResponseAd(VastParser2 campaign) {
        this.campaignData = campaign;
        int skipOffset = campaignData.skipOffset.intValue();
        this.skipDelay = skipOffset;
        if (skipOffset != 0) {
            skipDelay = skipOffset / 1000;
        }
    }

    public String getCampaignName() {
        return campaignData.bundleName;
    }

    public String getAdvertiserName() {
        return campaignData.cpiRules;
    }

    public String getClickUrl() {
        return campaignData.analyticsKey;
    }

    public double getPrice() {
        return this.campaignData.getDurationSeconds();
    }

    public double getBidFloor() {
        // The preferred media file's width, converted to double.
        double bidFloor = Double.valueOf(this.campaignData.getPreferredMediaFile().getWidth());
        return bidFloor;
    }

    public double getMaxBid() {
        // The preferred media file's height, converted to double.
        double maxBid = Double.valueOf(this.campaignData.getPreferredMediaFile().getHeight());
        return maxBid;
    }

    public String getIconUrl() {
        return campaignData.gestureInfo;
    }

    public String getVideoUrl() {
        return campaignData.gratificationInfo;
    }

    public String getCtaText() {
        return campaignData.webViewBaseUrl;
    }

    /**
     * Starts at NONE and becomes VIDEO when the parsed data has a replay event. It then becomes
     * END_CARD if the card is present for this campaign. Without the replay event, an end card
     * alone still yields NONE.
     */
    public ReplayMode getReplayMode() {
        ReplayMode result = ReplayMode.REPLAY_MODE_NONE;
        if (this.campaignData.hasVideoEventReplay()) {
            result = ReplayMode.REPLAY_MODE_VIDEO;
            // placement 2 is the end card
            if (CardFactory.isCardPresent(this, 2)) {
                result = ReplayMode.REPLAY_MODE_END_CARD;
            }
        }
        return result;
    }

    public String getLandingUrl() {
        String result = this.campaignData.getPreferredMediaFile().getUrl().trim();
        return result;
    }

    public String getDescription() {
        return this.campaignData.clickThroughUrl;
    }

    public void setAssets(List<AdResponse> assets) {
        this.assets = assets;
    }

    public List<AdResponse> getAssets() {
        return this.assets;
    }

    public List<Place> getExtensions() {
        return this.campaignData.hotspots;
    }

    public List<OmidVerification> getCompanionAds() {
        return this.campaignData.adVerifications;
    }

    /**
     * Keeps the previous session id when ValidationUtils.isNonEmpty rejects the input.
     */
    public void setSessionId(String sessionId) {
        if (ValidationUtils.isNonEmpty(sessionId)) {
            this.sessionId = sessionId;
        }
    }

    public void setExtraSettings(MoatAdParams settings) {
        metrics = settings;
    }

    public MoatAdParams getMetrics() {
        return this.metrics;
    }

    public Map<String, String> getExtraParams() {
        return this.extraParams;
    }

    public void setExtraParams(Map<String, String> extraParams) {
        this.extraParams = extraParams;
    }

    /**
     * A null placementType gives "", so callers never receive null here.
     */
    public String getCreativeId() {
        String result = "";
        if (this.campaignData.placementType != null) {
            result = this.campaignData.placementType;
        }
        return result;
    }

    public float getAspectRatio() {
        return (float) this.campaignData.overlayRatio;
    }

    public String getBannerUrl() {
        String result = this.campaignData.overlayUrl;
        return result;
    }

    @Override
    public boolean isClosable() {
        return campaignData.canScroll;
    }

    @Override
    public boolean isRewarded() {
        return campaignData.canZoom;
    }

    @Override
    public boolean isShowCloseButton() {
        return campaignData.shouldAskPermission;
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    @Override
    public boolean isPreloaded() {
        return campaignData.canOpenExternal;
    }

    @Override
    public boolean isFullscreen() {
        return campaignData.canAutoPlay;
    }

    @Override
    public boolean isLooping() {
        return campaignData.imaTracking;
    }

    @Override
    public boolean isMutedByDefault() {
        return campaignData.is360Video;
    }

    @Override
    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    @Override
    public boolean isSkippable() {

        return this.skippable;
    }

    @Override
    public String getPriority() {
        // Trimmed before returning; a null viewabilityAction throws NullPointerException.
        return campaignData.viewabilityAction.trim();
    }

    @Override
    public int getSkipDelay() {
        return this.skipDelay;
    }

    @Override
    public void setSkipDelay(int skipDelayInSec) {
        this.skipDelay = skipDelayInSec;
    }

    @Override
    public int getTimeout() {
        // Fixed 0 for native campaigns.
        return 0;
    }

    @Override
    public String getPackageName() {
        return campaignData.hapticFeedback;
    }

    @Override
    public boolean isEnabled() {
        return campaignData.omidEnabled;
    }

    @Override
    public String getAppName() {
        return campaignData.adId;
    }

    @Override
    public int getRewardAmount() {
        // 0 when gratificationTime is empty; otherwise it is parsed as an int, so "10" gives 10.
        // Non-numeric text throws NumberFormatException to the caller.
        int rewardAmount = 0;
        if (ValidationUtils.isNonEmpty(campaignData.gratificationTime)) {
            rewardAmount = Integer.parseInt(campaignData.gratificationTime);
        }
        return rewardAmount;
    }

    @Override
    public void setTrackingId(String trackingId) {

    }

    @Override
    public Map<String, List<TrackingUrl>> getTrackingMap() {
        return this.campaignData.trackers;
    }

}
