package com.tellalin;

import android.app.Activity;
import android.content.Context;

import app.AdSdk;
import app.log.FileLogger;

import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.models.TellalinAdViewConfig;
import com.tellalin.sdk.pokktnativead.TellalinNativeAd;

/**
 * The publisher's entry to the ad SDK: initialise once with the app id and security key, then
 * cache and show ads by screen id. Results come back on the main thread to the delegate.
 */
public class TellalinAds {

    public interface TellalinAdDelegate {
        void adCachingResult(String screenId, boolean isSuccess, double reward, String errorMessage);

        void adDisplayedResult(String screenId, boolean isSuccess, String errorMessage);

        void adClosed(String screenId, boolean isSuccess);

        void adClicked(String screenId);

        void adGratified(String screenId, double reward);
    }

    /**
     * Hears about native ads: adReady hands over an ad to lay out with its getMediaView.
     */
    public interface NativeAdsDelegate {
        void adReady(String screenId, TellalinNativeAd nativeAd);

        void adFailed(String screenId, String errorMessage);

        void adClosed(String screenId, boolean isSuccess);
    }

    /**
     * The user's data-access consent under GDPR; personal data is withheld while it is restricted.
     */
    public static class ConsentInfo {
        public boolean isGDPRApplicable;
        public boolean isGDPRConsentAvailable;

        public boolean isGDPRApplicable() {
            return isGDPRApplicable;
        }

        public boolean isGDPRConsentAvailable() {
            return isGDPRConsentAvailable;
        }

        public boolean isGDPRRestricted() {
            return isGDPRApplicable && !isGDPRConsentAvailable;
        }
    }

    public static class Debugging {
        public static void shouldDebug(Context context, boolean debug) {
            FileLogger.init(context, debug);
        }

        /**
         * Copies the SDK's log into a folder the user picks.
         */
        public static void exportLog(Activity activity) {
            FileLogger.exportLog(activity);
        }
    }

    /**
     * Starts the SDK: the network list and the server's settings are fetched, and sessions start.
     */
    public static void setTellalinConfig(String appId, String securityKey, Activity activity) {
        AdSdk.getInstance().init(appId, securityKey, activity);
    }

    public static void setThirdPartyUserId(String userId) {
        AdSdk.getInstance().thirdPartyUserId = userId;
    }

    public static void setAdPlayerViewConfig(TellalinAdViewConfig config) {
        AdSdk.getInstance().viewConfig = config;
    }

    public static ConsentInfo getDataAccessConsent() {
        return AdSdk.getInstance().getConsentConfig();
    }

    public static void cacheAd(String screenId, TellalinAdDelegate delegate) {
        AdSdk.getInstance().cacheAd(screenId, delegate);
    }

    /**
     * Caches an ad for the screen to show inline, and hands it to the delegate once cached.
     */
    public static void requestNativeAd(String screenId, NativeAdsDelegate delegate) {
        AdSdk.getInstance().requestNativeAd(screenId, delegate);
    }

    /**
     * Removes the banner from the container and stops its refresh.
     */
    public static void destroyBanner(TellalinBannerView container) {
        AdSdk.getInstance().bannerManager.destroyBanner(container);
    }

    /**
     * Shows the cached full-screen ad for the screen, or a banner inside the container when one is
     * given.
     */
    public static void showAd(String screenId, TellalinAdDelegate delegate, TellalinBannerView container) {
        AdSdk.getInstance().showAd(screenId, delegate, container);
    }
}
