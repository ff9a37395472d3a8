/*
 * Declares the serializable base type for an ad campaign: shared mutable fields such as ids,
 * tracking URLs, mute and click flags and companion verifications, plus abstract accessors that
 * each concrete campaign answers from its own storage. CampaignFactory builds a concrete subclass
 * from a type code or a parsed response. Callers then read creatives, URLs, flags and timing
 * through these accessors without knowing the subclass. Only the session name, the clickable flag
 * and the MRAID version are implemented here. Subclasses back the other accessors either with
 * their own fields or with a parsed data object.
 */
package ad.campaign.model;

import android.content.Context;

import app.ads.moat.MoatAdParams;
import app.vast.TrackingUrl;
import ads.omid.OmidVerification;
import b.a.e.m.AdResponse;
import b.a.e.m.Place;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AdCampaign implements Serializable {

    /**
     * Part of the serialized form; changing it makes previously serialized campaigns fail to
     * deserialize with InvalidClassException.
     */
    public static final long serialVersionUID = 1l;

    /**
     * How an ad may be replayed: not at all, by replaying the video, or by showing the end card.
     */
    public enum ReplayMode {
        REPLAY_MODE_NONE, REPLAY_MODE_VIDEO, REPLAY_MODE_END_CARD
    }

    public int retryCount = 0;
    public boolean loaded = false;
    public String adUnitId = "";
    public String bidToken = "";
    public String clickUrl = "";
    public String impressionUrl = "";
    public String trackingUrl = "";
    public String sessionId = "";
    public boolean muted;
    public boolean clickable;
    public boolean showCloseButton = true;
    /**
     * Starts as an empty list rather than null; DisplayCampaign returns and replaces this list,
     * while the other subclasses read verifications from their parsed data instead.
     */
    public List<OmidVerification> companions = new ArrayList<OmidVerification>();
    public int adDuration;
    public int priorityLevel;
    public String sessionName = "";

    /**
     * Looks up a creative by placement code, and subclasses behave differently on a miss.
     * DisplayCampaign returns a new empty MediaCreative, NativeCampaign returns null, and
     * VideoCampaign returns null for every code.
     */
    public abstract AdCreative getCreativeByType(int placement);

    public abstract long getCacheTtl();

    public abstract float getStarRating();

    public abstract List<AdResponse> getAssets();

    public abstract List<Place> getExtensions();

    public abstract String getAdvertiserName();

    public abstract String getAppName();

    public abstract String getCampaignName();

    public abstract String getCreativeId();

    public abstract double getBidFloor();

    public abstract double getMaxBid();

    public abstract double getPrice();

    public abstract Map<String, List<TrackingUrl>> getTrackingMap();

    public abstract Map<String, String> getExtraParams();

    public abstract MoatAdParams getMetrics();

    public abstract String getPriority();

    public abstract String getBannerUrl();

    public abstract String getIconUrl();

    public abstract String getVideoUrl();

    public abstract String getLandingUrl();

    public abstract String getDescription();

    public abstract String getHtmlTemplate(Context ctx);

    public abstract String getFormattedTemplate(Context ctx, String depkey);

    public abstract int getSkipDelay();

    public abstract void setSkipDelay(int skipDelayInSec);

    public abstract int getRewardAmount();

    public abstract String getCtaText();

    public abstract List<OmidVerification> getCompanionAds();

    public abstract ReplayMode getReplayMode();

    public abstract float getAspectRatio();

    public abstract boolean isClosable();

    public abstract boolean isRewarded();

    public abstract boolean isExpandable();

    public abstract boolean isFullscreen();

    public abstract boolean isLooping();

    public abstract boolean isMutedByDefault();

    public abstract boolean isEnabled();

    /**
     * Default constant; DisplayCampaign overrides it to return its own settable field.
     */
    public String getMraidVersion() {
        return "MRAID";
    }

    public abstract boolean isShowCloseButton();

    public abstract boolean isSkippable();

    public abstract void setSkippable(boolean skippable);

    public abstract int getTimeout();

    public abstract String getClickUrl();

    public abstract String getPackageName();

    public abstract String getStoreUrl(Context ctx);

    public abstract boolean isPreloaded();

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public abstract void setTrackingId(String trackingId);


    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isClickable() {
        return clickable;
    }
}
