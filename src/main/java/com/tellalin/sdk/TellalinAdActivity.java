package com.tellalin.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import ad.campaign.model.AdCampaign;
import ad.campaign.model.NativeCampaign;
import app.ad.fragment.VideoAdFragment;
import app.AdSdk;
import app.ad.AdType;
import app.log.FileLogger;
import app.model.AdRecord;

/**
 * Shows a cached full-screen ad, started by HouseAdNetwork.displayOffer with the campaign, the
 * config and the network in its extras; the ad's views report to it when the ad shows, pauses and
 * closes.
 */
public class TellalinAdActivity extends Activity {
    public AdCampaign campaign;
    public AdConfig config;
    public AdRecord networkInfo;
    public boolean isSecondaryAd;
    public boolean e;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        campaign = (AdCampaign) getIntent().getSerializableExtra("AD_CAMPAIGN");
        config = (AdConfig) getIntent().getSerializableExtra("AD_CONFIG");
        networkInfo = (AdRecord) getIntent().getSerializableExtra("AD_NETWORK_INFO");
        if (campaign == null || config == null) {
            finish();
            return;
        }
        // A VAST video plays in VideoAdFragment.
        if (savedInstanceState == null && campaign instanceof NativeCampaign) {
            Fragment fragment = new VideoAdFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    public void onAdShown(AdType type) {
        if (type == AdType.AD_TYPE_TELLALIN) {
            AdSdk.getInstance().getTracker().notifyAdLoaded(config, networkInfo);
        }
    }

    public void onAdPaused(AdType type) {
        FileLogger.logInfo("ad paused: " + type);
    }

    /**
     * The ad failed while showing.
     */
    public void b(AdType type) {
        AdSdk.getInstance().reportError(config, "error showing ad: " + config.toStringForLog(), networkInfo);
    }

    /**
     * Closing the ad or its end card ends the show; closing a start card lets the ad go on.
     */
    public void onAdClosed(AdType type, boolean isSuccess, boolean isBackAction) {
        if (type == AdType.AD_TYPE_START_CARD) {
            return;
        }
        AdSdk.getInstance().notifyAdClosed(config, networkInfo, isSuccess);
        finish();
    }
}
