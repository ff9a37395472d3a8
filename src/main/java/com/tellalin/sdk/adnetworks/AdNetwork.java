package com.tellalin.sdk.adnetworks;

import android.content.Context;

import ad.campaign.model.AdCampaign;
import app.banner.BannerUnit;
import app.devicemonitor.ErrorCallback;
import app.model.AdRecord;
import app.network.task.ResultCallback2;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;

/**
 * One mediated ad network: the in-house network, or a class named by the server's "className".
 */
public interface AdNetwork {
    void initNetwork(Context context, AdRecord networkInfo);

    boolean isTellalinNetwork();

    boolean isInitialised();

    boolean supportsAdConfig(AdConfig config);

    boolean isAdCached(AdConfig config);

    boolean verifyCampaignForAdConfig(AdConfig config, boolean checkFile);

    /**
     * Reports the load time in seconds (0 when nothing had to be downloaded) or an error message.
     */
    void cacheAd(AdConfig config, ResultCallback2<Double, String> callback);

    void loadBannerAd(AdConfig config, BannerUnit bannerUnit, ResultCallback2<AdCampaign, String> callback);

    void showAdInContainer(AdConfig config, ResultCallback2<AdCampaign, String> callback);

    void showAd(AdConfig config, ErrorCallback<String> errorCallback);

    void adClosed(AdConfig config);

    void destroyBannerAd(AdConfig config);

    void notifyCachingTimeout(AdConfig config);

    double getAdVC(AdConfig config);

    AdRecord getAdNetworkInfo();

    void onBackPressed();

    void notifyDataConsentChanged(TellalinAds.ConsentInfo consentInfo);
}
