/*
 * Wraps a parsed VastParser2 ad, set through setWrappedAd, as a campaign. Flags, names,
 * description, cache lifetime, store URL, tracking map and verifications are read from that
 * object. Most pricing, URL and layout accessors return fixed zero, empty or null values. The
 * class keeps only its own skippable and completed flags plus the inherited session id.
 * setWrappedAd must run before any accessor that reads campaignData.
 */
package ad.campaign.model;

import android.content.Context;

import app.ads.moat.MoatAdParams;
import app.util.ValidationUtils;
import app.vast.TrackingUrl;
import app.vast.VastParser2;
import ads.omid.OmidVerification;
import b.a.e.m.AdResponse;
import b.a.e.m.Place;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class VideoCampaign extends AdCampaign implements Serializable {

	public static final long serialVersionUID = 11l;

	/**
	 * Null until setWrappedAd; the getters that read it do not check for null.
	 */
	public VastParser2 campaignData = null;

	public boolean skippable = false;
	/**
	 * Set by setCompleted and reported by isExpandable.
	 */
	public boolean completed = false;

	/**
	 * The type code is ignored, and the fields keep their defaults.
	 */
	public VideoCampaign(int type) {

	}


	public String getCampaignName() {
		return campaignData.bundleName;
	}

	public String getAdvertiserName() {
		return campaignData.cpiRules;
	}

	public double getPrice() {
		return 0;
	}

	public double getBidFloor() {
		return 0;
	}

	public double getMaxBid() {
		return 0;
	}


	public String getIconUrl() {
		return "";
	}

	public String getVideoUrl() {
		return "";
	}

	public String getCtaText() {
		return "";
	}

	public long getCacheTtl() {
		// startTime multiplied by 1000 in long arithmetic, so 30 gives 30000.
		return campaignData.startTime * 1000L;
	}

	public String getLandingUrl() {
		String mediaUrl = "";
		return mediaUrl;
	}

	public String getDescription() {
		return campaignData.clickThroughUrl;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public String getHtmlTemplate(Context ctx) {
		return "";
	}

	public String getFormattedTemplate(Context ctx, String depkey) {
		return "";
	}

	/**
	 * Returns the VPAID tag URL of the wrapped ad.
	 */
	public String getStoreUrl(Context ctx) {
		String result = "";
		result = campaignData.getVpaidTagUrl();
		return result;
	}

	/**
	 * Returns null for every placement, since video campaigns hold no creatives, so callers must
	 * check for null.
	 */
	public AdCreative getCreativeByType(int placement) {
		return null;
	}

	/**
	 * Keeps the previous session id when ValidationUtils.isNonEmpty rejects the input; getClickUrl
	 * returns this value.
	 */
	public void setSessionId(String sessionId) {
		if (ValidationUtils.isNonEmpty(sessionId)) {
			this.sessionId = sessionId;
		}
	}

	public void setWrappedAd(VastParser2 wrappedAd) {
		this.campaignData = wrappedAd;
	}

	public boolean isSkippable() {

		return skippable;
	}

	public void setSkippable(boolean skip) {
		skippable = skip;
	}

	/**
	 * The flag is accepted and ignored.
	 */
	public void setAutoClose(boolean autoclose) {
	}

	public boolean isEnabled() {
		return false;
	}

	public float getAspectRatio() {
		return 0;
	}

	public List<OmidVerification> getCompanionAds() {
		return campaignData.adVerifications;
	}


	public ReplayMode getReplayMode() {
		return ReplayMode.REPLAY_MODE_NONE;
	}

	/**
	 * Returns null rather than an empty list; getExtraParams, getExtensions and getMetrics also
	 * return null.
	 */
	public List<AdResponse> getAssets() {
		return null;
	}

	public Map<String, String> getExtraParams() {
		return null;
	}

	public float getStarRating() {
		return (float) campaignData.virtualCurrency;
	}

	public List<Place> getExtensions() {
		return null;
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
		// Reports the completed flag, so it turns true only after setCompleted(true).
		return completed;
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
		return false;
	}

	@Override
	public boolean isMutedByDefault() {
		return campaignData.is360Video;
	}

	@Override
	public String getPriority() {
		return "";
	}

	@Override
	public int getSkipDelay() {
		return 0;
	}

	/**
	 * No-op, so getSkipDelay keeps returning 0.
	 */
	@Override
	public void setSkipDelay(int skipDelayInSec) {

	}

	@Override
	public int getTimeout() {
		return 0;
	}

	@Override
	public String getPackageName() {
		return "";
	}

	@Override
	public MoatAdParams getMetrics() {
		return null;
	}

	@Override
	public String getClickUrl() {
		// Returns the session id, which stays "" until setSessionId accepts a value.
		return sessionId;
	}

	@Override
	public String getAppName() {
		return campaignData.adId;
	}

	@Override
	public int getRewardAmount() {
		return 0;
	}

	@Override
	public String getCreativeId() {
		// Returns null, unlike NativeCampaign, which returns "" when no id is present.
		return null;
	}

	@Override
	public void setTrackingId(String trackingId) {

	}

	@Override
	public Map<String, List<TrackingUrl>> getTrackingMap() {
		// The tracking map comes from the wrapped ad, so it is shared with that object rather than
		// copied here.
		return this.campaignData.trackers;
	}

	@Override
	public String getBannerUrl() {
		return "";
	}


}
