/*
 * Holds the campaign, config and network record for one native ad and turns them into an on-screen
 * player. Campaigns with a valid HTML template get an InteractiveAdFragment, and all others get a
 * VideoAdFragment; each fragment receives the three objects in a Bundle. getMediaView builds a new
 * deferred-start layout on every call. setMediaView fills a layout the caller supplies and reuses
 * the fragment stored here. The campaign must be set before either method runs.
 */
package com.tellalin.sdk.pokktnativead;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Keep;

import ad.campaign.model.AdCampaign;
import app.ads.moat.MoatTrackerManager;
import app.ads.render.InteractiveAdFragment;
import app.ads.render.VideoAdFragment;
import app.model.AdRecord;
import app.util.CommonUtils;

import com.tellalin.sdk.AdConfig;

import java.io.Serializable;

@Keep
public class TellalinNativeAd implements Serializable {

    public static final long serialVersionUID = 15L;

    public AdCampaign adCampaign = null;
    public AdConfig adConfig = null;
    public AdRecord adNetworkInfo = null;
    public TellalinNativeAdLayout adLayout;

    public InteractiveAdFragment ad;
    public VideoAdFragment videoPlayer;

    /**
     * Acts on the layout from the latest getMediaView or setMediaView call; any Throwable,
     * including one from a null layout, is swallowed.
     */
    public void destroy() {
        try {
            adLayout.destroyPlayer();
        } catch (Throwable t) {

        }
    }

    /**
     * Returns false once the stored fragment reports it was already reported or handled. Otherwise
     * it returns true, even when adLayout is null and nothing is built. Passing false to setPlayer
     * makes the layout show the fragment at once.
     */
    public boolean setMediaView(final TellalinNativeAdLayout adLayout, Context context) {
        this.adLayout = adLayout;
        MoatTrackerManager.getInstance().initTracker(adCampaign);


        if (CommonUtils.isValidString(adCampaign.getHtmlTemplate(context))) {

            if (ad != null && ad.reported) return false;
            if (adLayout == null) return true;

            final Bundle b = new Bundle();
            b.putSerializable("AD_CAMPAIGN", adCampaign);
            b.putSerializable("AD_CONFIG", adConfig);
            b.putSerializable("AD_NETWORK_INFO", adNetworkInfo);

            if (ad == null)
                ad = new InteractiveAdFragment();

            ad.setArguments(b);
            // A layout with no id (-1) gets 1016, because the fragment is added into the container
            // by that id.
            if (adLayout.getId() == -1) adLayout.setId(1016);
            adLayout.setPlayer(ad, false);
            return true;
        }

        if (videoPlayer != null && videoPlayer.handled) return false;
        if (adLayout == null) return true;

        final Bundle b = new Bundle();
        b.putSerializable("AD_CAMPAIGN", adCampaign);
        b.putSerializable("AD_CONFIG", adConfig);
        b.putSerializable("AD_NETWORK_INFO", adNetworkInfo);

        if (videoPlayer == null)
            videoPlayer = new VideoAdFragment();
        if (adLayout.getId() == -1) adLayout.setId(1016);
        adLayout.setPlayer(videoPlayer, false);

        videoPlayer.setArguments(b);
        return true;
    }

    /**
     * Each call makes a fresh fragment and layout and replaces adLayout. setPlayer gets true, so
     * the fragment is added only once the layout is attached to a window.
     */
    public View getMediaView(final Context context) {

        MoatTrackerManager.getInstance().initTracker(adCampaign);

        if (CommonUtils.isValidString(adCampaign.getHtmlTemplate(context))) {
            final InteractiveAdFragment ad = new InteractiveAdFragment();

            final Bundle b = new Bundle();
            b.putSerializable("AD_CAMPAIGN", adCampaign);
            b.putSerializable("AD_CONFIG", adConfig);
            b.putSerializable("AD_NETWORK_INFO", adNetworkInfo);

            ad.setArguments(b);
            adLayout = new TellalinNativeAdLayout(context);
            adLayout.setId(1016);
            adLayout.setPlayer(ad, true);
            return adLayout;
        }

        final Bundle b = new Bundle();
        b.putSerializable("AD_CAMPAIGN", adCampaign);
        b.putSerializable("AD_CONFIG", adConfig);
        b.putSerializable("AD_NETWORK_INFO", adNetworkInfo);

        final VideoAdFragment videoPlayer = new VideoAdFragment();
        videoPlayer.setArguments(b);

        adLayout = new TellalinNativeAdLayout(context);
        adLayout.setId(1016);
        adLayout.setPlayer(videoPlayer, true);
        return adLayout;

    }

    public AdCampaign getAdCampaign() {
        return adCampaign;
    }

    public void setAdCampaign(final AdCampaign adCampaign) {
        this.adCampaign = adCampaign;
    }


    public AdConfig getAdConfig() {
        return adConfig;
    }

    public void setAdConfig(final AdConfig adConfig) {
        this.adConfig = adConfig;
    }

    public AdRecord getAdNetworkInfo() {
        return adNetworkInfo;
    }

    public void setAdNetworkInfo(final AdRecord adNetworkInfo) {
        this.adNetworkInfo = adNetworkInfo;
    }
}
