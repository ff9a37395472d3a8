/*
 * Adapts the Google Mobile Ads SDK to the AdNetwork contract by passing each request to one of
 * three adapters: rewarded video for VIDEO configs, interstitial for other full-screen configs,
 * and banner for banner loads. initNetwork must succeed first. It stores the Activity context, the
 * network record and the reward amount, and it builds the adapters; until then those fields are
 * null or zero. Cache, banner-load and show requests are posted to that Activity's UI thread, and
 * results come back through the caller's callbacks rather than return values.
 */
package com.tellalin.AdMob;

import app.devicemonitor.ErrorCallback;
import app.network.task.ResultCallback2;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Keep;

import ads.admob.adapter.BannerAdapter;
import ads.admob.adapter.InterstitialAdapter;
import ads.admob.adapter.RewardedVideoAdapter;
import app.banner.BannerUnit;
import app.log.FileLogger;
import app.model.AdRecord;
import app.util.ValidationUtils;
import ad.campaign.model.AdCampaign;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;

@Keep
public class TellalinIntAdMobNetwork implements AdNetwork {


    /**
     * All three adapters are built together in initNetwork and stay null until it succeeds.
     */
    public BannerAdapter adMobBannerManager;
    public RewardedVideoAdapter adMobVideoAdManager;
    public InterstitialAdapter adMobInterstitialManager;


    public static final String TAG = TellalinIntAdMobNetwork.class.getName();
    /**
     * Key read from the network record's extras; its value goes to each adapter as the test device
     * id, or null when absent.
     */
    public static final String TEST_DEVICE_ID = "TestDeviceId";

    public Context context = null;
    /**
     * Reward value parsed from the "amount" extra; it stays 0 when that extra is missing, empty or
     * unparsable.
     */
    public double amount = 0;


    public boolean isInitialized = false;
    public AdRecord adNetworkInfo;

    private boolean extrasAreValid(AdRecord adNetworkInfo) {

        return adNetworkInfo != null && adNetworkInfo.getExtras() != null;

    }


    /**
     * Probes for three Google Mobile Ads classes by name. Any Throwable, such as
     * ClassNotFoundException when the library is not bundled, makes this false.
     */
    private boolean sdkEnabled() {
        try {
            Class.forName("com.google.android.gms.ads.AdRequest");
            Class.forName("com.google.android.gms.ads.AdListener");
            Class.forName("com.google.android.gms.ads.InterstitialAd");
            return true;
        } catch (Throwable t) {
            FileLogger.logError(TAG + " SDK not found");
        }
        return false;
    }


    @Override
    public void initNetwork(Context context, AdRecord adNetworkInfo) {
        String testDeviceId = null;
        FileLogger.logDebug(TAG + " Init network called !");

        // The lock is the class object, so initNetwork calls on any instance run one at a time;
        // the flag check then returns early on repeat calls for this instance.
        synchronized (TellalinIntAdMobNetwork.class) {
            if (isInitialized) {
                FileLogger.logDebug(TAG + " Network already initialized !");
                return;
            }


            // A non-Activity context leaves the flag false, so a later call with an Activity can
            // still initialize; later casts to Activity rely on this check.
            if (!(context instanceof Activity)) {
                FileLogger.logDebug(TAG + " Activity context needed !");
                return;
            }


            if (!sdkEnabled()) {
                FileLogger.logDebug(TAG + " Init Configurations Error !");
                return;
            }

            this.context = context;


            // Missing extras also leave isInitialized false, so the adapters stay null.
            if (extrasAreValid(adNetworkInfo)) {
                this.adNetworkInfo = adNetworkInfo;
                testDeviceId = (String) adNetworkInfo.getExtras().get(TEST_DEVICE_ID);
                FileLogger.logDebug(TAG + " init network initialized !");

                if (adNetworkInfo.getExtras().containsKey("amount")) {
                    try {
                        // A non-String value fails the cast and is logged like a parse error.
                        // Example: " 2.5 " is trimmed and parsed to 2.5.
                        String strAmount = (String) adNetworkInfo.getExtras().get("amount");
                        if (ValidationUtils.isNonEmpty(strAmount)) {
                            amount = Double.parseDouble(strAmount.trim());
                        }
                    } catch (Throwable t) {
                        FileLogger.logErrorThrowable(TAG + " Could not parse amount", t);
                    }
                }

                adMobVideoAdManager = new RewardedVideoAdapter(adNetworkInfo, testDeviceId);
                adMobInterstitialManager = new InterstitialAdapter(adNetworkInfo, testDeviceId);
                adMobBannerManager = new BannerAdapter(adNetworkInfo, testDeviceId);

                isInitialized = true;
            } else {
                FileLogger.logDebug(TAG + " Init Configurations Error or SDK Error !");

            }
        }
    }

    @Override
    public boolean isTellalinNetwork() {
        return false;
    }


    /**
     * Every format other than VIDEO, banners included, is answered by the interstitial adapter. If
     * the adapters were never built, the exception is caught and false is returned.
     */
    @Override
    public boolean isAdCached(AdConfig adConfig) {

        try {
            boolean isAdAvailable = false;
            if (AdFormat.VIDEO == adConfig.adFormat) {
                isAdAvailable = adMobVideoAdManager.isAdAvailable(adConfig);
            } else {
                isAdAvailable = adMobInterstitialManager.isAdAvailable(adConfig);
            }
            return isAdAvailable;


        } catch (Throwable throwable) {
            FileLogger.logErrorThrowable(TAG + " Failed to find availability", throwable);
        }

        return false;

    }

    @Override
    public boolean isInitialised() {
        return isInitialized;
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isDemoAd) {
        return true;
    }


    @Override
    public void notifyDataConsentChanged(TellalinAds.ConsentInfo consent) {

    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {

        // Example: a BRANDING config or a rewarded INTERSTITIAL gets false; a rewarded VIDEO or a
        // plain interstitial gets true.
        if (AdFormat.BRANDING == adConfig.adFormat || (AdFormat.INTERSTITIAL == adConfig.adFormat && adConfig.isRewarded)) {
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        return;
    }

    /**
     * The try covers only the cast and the posting of the Runnable. The adapter call runs later on
     * the UI thread, so its exceptions reach neither this catch nor the failure callback.
     */
    @Override
    public void cacheAd(final AdConfig adConfig, final ResultCallback2<Double, String> msgCallback) {

        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AdFormat.VIDEO == adConfig.adFormat)
                        adMobVideoAdManager.cacheAd(adConfig, msgCallback, context);
                    else
                        adMobInterstitialManager.cacheAd(adConfig, msgCallback, context);
                }
            });


        } catch (Throwable throwable) {
            // Reached when context is null or not an Activity, for example when initNetwork never
            // stored one.
            msgCallback.onFailure("Failed to cache ad");
        }


    }

    @Override
    public void loadBannerAd(final AdConfig adConfig, final BannerUnit bannerUnit, final ResultCallback2<AdCampaign, String> msgCallback) {
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adMobBannerManager.cacheAd(adConfig, bannerUnit, msgCallback, context);
                }
            });


        } catch (Throwable throwable) {
            msgCallback.onFailure(" load banner Failed");
        }
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, ResultCallback2<AdCampaign, String> msgCallback) {

    }


    @Override
    public void showAd(final AdConfig adConfig, final ErrorCallback<String> errorCallback) {

        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AdFormat.VIDEO == adConfig.adFormat)
                        adMobVideoAdManager.showAd(adConfig, errorCallback);
                    else
                        adMobInterstitialManager.showAd(adConfig, errorCallback);


                }
            });


        } catch (Throwable throwable) {
            errorCallback.onError("Failed to show ad");
        }

    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }


    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        adMobBannerManager.destroyBanner(adConfig);
    }

    @Override
    public AdRecord getAdNetworkInfo() {
        return adNetworkInfo;
    }

    /**
     * Forwards the timeout only for VIDEO, INTERSTITIAL and BANNER; any other format is ignored.
     */
    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {

        if (AdFormat.VIDEO == adConfig.adFormat) {
            adMobVideoAdManager.onFetchTimeout();
        } else if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            adMobInterstitialManager.onFetchTimeout();
        } else if (AdFormat.BANNER == adConfig.adFormat) {
            adMobBannerManager.onFetchTimeout();
        }

    }

    /**
     * Example: with amount 2.5, a rewarded config yields 2.5 and a non-rewarded one yields 0,
     * whatever the format.
     */
    @Override
    public double getAdVC(AdConfig adConfig) {
        if (adConfig.isRewarded)
            return amount;
        return 0;
    }
}
