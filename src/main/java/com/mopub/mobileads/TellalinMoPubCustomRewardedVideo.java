/*
 * Bridges the MoPub rewarded video flow to TellalinAds. checkAndInitializeSdk reads credentials,
 * user id, debug flag, reward name and skip time from serverExtras, configures TellalinAds and
 * creates the TellalinAdListener. loadWithSdkInitialized then caches an ad for the SCREEN name,
 * and showVideo shows that screen's ad with the same listener. The inner listener turns
 * TellalinAds callbacks into MoPubRewardedVideoManager events and keeps isVideoAvailable, the
 * value hasVideoAvailable returns. Every event and getAdNetworkId use thirdPartyUserid, which this
 * class never changes.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.models.TellalinAdViewConfig;

import java.util.Map;

/**
 * MoPub Rewarded Video Ad Implementation
 */
@Keep
public class TellalinMoPubCustomRewardedVideo extends CustomEventRewardedVideo implements com.mopub.common.LifecycleListener {
    public static final String TAG = "TellalinMoPubWrapperVideo";
    /**
     * Screen used by both cacheAd and showAd. Set in loadWithSdkInitialized, with "Default" when
     * the value is empty.
     */
    public String screenName = "Default";
    /**
     * Never reassigned here. It is the id passed to every MoPubRewardedVideoManager call and
     * returned by getAdNetworkId.
     */
    public String thirdPartyUserid = "12345";
    /**
     * Name from TELLALIN_REWARD_NAME, trimmed when non-empty. adGratified uses it as the reward
     * currency.
     */
    public String rewardCurrency = "";
    /**
     * Created in checkAndInitializeSdk; cacheAd and showAd both receive it.
     */
    public TellalinAdListener tellalinListener;
    public boolean isDebug = true;
    /**
     * Becomes true only on a successful caching result. A failed cache, a failed display, a close
     * or a gratification each set it back to false.
     */
    public boolean isVideoAvailable;
    /**
     * Passed to TellalinAdViewConfig as the default skip time. An unparsable TELLALIN_SKIP_TIME
     * leaves the earlier value, which starts at 10.
     */
    public int skipTime = 10;


    /**
     * <p>
     * 1. Set third party user id
     * 2. Check Tellalin SDK and AppId also retrieve other variables.
     * 3.Initialize Tellalin SDK .
     */
    @Override
    public boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        // Locked on the class so concurrent initializations do not interleave their calls to the
        // shared TellalinAds settings.
        synchronized (TellalinMoPubCustomRewardedVideo.class) {
            try {
                if (!MoPubWrapper.isTellalinSDKAvailable()) {
                    // Failures are reported under thirdPartyUserid, which keeps its default
                    // "12345"; the user id parsed below goes only to TellalinAds.
                    MoPubRewardedVideoManager.onRewardedVideoLoadFailure(TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                    return false;
                }

                // A version mismatch is only logged; initialization carries on.
                if (!MoPubWrapper.isTellalinSDKVersionCompatible()) {
                    Log.e(TAG, "Tellalin MoPub Adapter version mismatch. Adapter may not work properly.");
                }

                String appID = "";
                String appSignature = "";

                // Both stay "" when the extras are rejected, so the check below fails the
                // initialization.
                if (MoPubWrapper.extrasAreValid(serverExtras)) {
                    appID = serverExtras.get("TELLALIN_APP_ID");
                    appSignature = serverExtras.get("TELLALIN_SEC_KEY");
                }

                if (TextUtils.isEmpty(appID) || TextUtils.isEmpty(appSignature)) {
                    Log.e(TAG, " Invalid Tellalin app details. Abort request");
                    MoPubRewardedVideoManager.onRewardedVideoLoadFailure(TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                    return false;
                }

                appID = appID.trim();
                appSignature = appSignature.trim();

                String userId = "";

                if (serverExtras.containsKey("TELLALIN_THIRD_PARTY_USERID")) {
                    userId = serverExtras.get("TELLALIN_THIRD_PARTY_USERID");
                }

                // Same fallback as the native adapter: an empty id becomes "12345", and the result
                // is trimmed.
                if (TextUtils.isEmpty(userId)) {
                    userId = "12345";
                }

                userId = userId.trim();

                String debug = "";

                if (serverExtras.containsKey("TELLALIN_DEBUG")) {
                    debug = serverExtras.get("TELLALIN_DEBUG");
                }

                if (TextUtils.isEmpty(debug)) {
                    debug = "true";
                }
                // Only "true", ignoring case and spaces, keeps debug logging on; "false" or "0"
                // turns it off.
                isDebug = debug.trim().equalsIgnoreCase("true");

                // If the key is absent, rewardCurrency keeps "" or a value from an earlier
                // initialization.
                if (serverExtras.containsKey("TELLALIN_REWARD_NAME")) {
                    rewardCurrency = serverExtras.get("TELLALIN_REWARD_NAME");
                }

                if (!TextUtils.isEmpty(rewardCurrency)) {
                    rewardCurrency = rewardCurrency.trim();
                }

                if (isDebug)
                    Log.i(TAG, "checkAndInitializeSdk ");

                String skip = "";

                if (serverExtras.containsKey("TELLALIN_SKIP_TIME")) {
                    skip = serverExtras.get("TELLALIN_SKIP_TIME");
                }

                // "15" parses to 15. "abc" reaches the catch below, which logs it and keeps the
                // previous skipTime, so a bad value does not abort initialization.
                if (TextUtils.isEmpty(skip)) {
                    skip = "10";
                }
                skip = skip.trim();

                try {
                    skipTime = Integer.parseInt(skip);
                } catch (Throwable t) {
                    Log.e(TAG, " invalid skip time " + skip);
                }

                // Credentials are set before the user id, debug flag and ad player view config are
                // applied.
                TellalinAds.setTellalinConfig(appID, appSignature, launcherActivity);
                TellalinAds.setThirdPartyUserId(userId);
                TellalinAds.Debugging.shouldDebug(launcherActivity, isDebug);
                TellalinAdViewConfig tellalinAdViewConfig = new TellalinAdViewConfig();
                tellalinAdViewConfig.setDefaultSkipTime(skipTime);
                TellalinAds.setAdPlayerViewConfig(tellalinAdViewConfig);


                // A fresh listener on each initialization replaces the earlier one; later caches
                // and shows use the new one.
                tellalinListener = new TellalinAdListener();

                // GDPR data is only read here; setGDPR applies it before each cache and each show.
                MoPubWrapper.initGDPR(serverExtras);
                return true;

            } catch (Throwable e) {
                // Reports ADAPTER_CONFIGURATION_ERROR, then falls through to return false.
                Log.e(TAG, "Failed to load ad", e);
                MoPubRewardedVideoManager.onRewardedVideoLoadFailure(TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
            return false;
        }
    }

    @NonNull
    @Override
    public String getAdNetworkId() {
        if (isDebug)
            Log.d(TAG, "get AdNetwork Id");
        return thirdPartyUserid;
    }

    @Override
    public void onInvalidate() {
        // Only logs; the listener, screen and availability flag stay as they are.
        if (isDebug)
            Log.d(TAG, "Rewarded video destroyed");
    }

    /**
     * Returning this registers the empty lifecycle handlers below with MoPub, so activity events
     * cause no action.
     */
    @Override
    public LifecycleListener getLifecycleListener() {
        return this;
    }

    /**
     * Checks if a video has been loaded.
     *
     * @return true if a video has been loaded, false otherwise.
     */
    @Override
    public boolean hasVideoAvailable() {
        if (isDebug)
            Log.i(TAG, "Checking video availability ");
        // Check availability of the Ad.
        return isVideoAvailable;
    }


    /**
     * Non-static inner class, so every callback reads and updates the outer instance's isDebug,
     * isVideoAvailable, thirdPartyUserid and rewardCurrency.
     */
    public class TellalinAdListener implements TellalinAds.TellalinAdDelegate {
        @Override
        public void adCachingResult(String screenName, boolean isSuccess, double v, String s) {
            // The message s is only logged on failure; the double argument is not used.
            if (isDebug) {
                Log.i(TAG, isSuccess ? "Ad caching completed" : "Ad caching failed " + s);
            }

            // Success reports a load success; failure reports NO_FILL.
            if (isSuccess) {
                isVideoAvailable = true;
                MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid);
            } else {
                isVideoAvailable = false;
                MoPubRewardedVideoManager.onRewardedVideoLoadFailure(TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid, MoPubErrorCode.NO_FILL);
            }


        }

        @Override
        public void adClosed(String screenName, boolean isSuccess) {

            if (isDebug) {
                Log.i(TAG, isSuccess ? "Ad completed" : "Ad skipped");
                Log.i(TAG, "Ad closed");
            }
            // Availability is cleared on every close, whether the ad completed or was skipped.
            // isSuccess only changes the log text.
            isVideoAvailable = false;
            MoPubRewardedVideoManager.onRewardedVideoClosed(TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid);

        }

        @Override
        public void adClicked(String screenName) {
            if (isDebug) {
                Log.i(TAG, "Ad clicked");
            }
            MoPubRewardedVideoManager.onRewardedVideoClicked(TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid);
        }

        @Override
        public void adDisplayedResult(String screenName, boolean isSuccess, String s) {
            if (isDebug) {
                Log.i(TAG, isSuccess ? "Ad displayed" : "Ad failed to show " + s);
            }
            // A failed display clears availability and reports VIDEO_PLAYBACK_ERROR. A successful
            // one reports that the video started.
            if (isSuccess) {
                MoPubRewardedVideoManager.onRewardedVideoStarted(TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid);
            } else {
                isVideoAvailable = false;
                MoPubRewardedVideoManager.onRewardedVideoPlaybackError(TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid, MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
            }
        }

        @Override
        public void adGratified(String screenName, double rewardValue) {
            if (isDebug) {
                Log.i(TAG, "Ad gratified");
            }

            isVideoAvailable = false;
            // A reward is reported only for a positive value, and the int cast truncates it: 2.9
            // becomes 2. A zero or negative value sends no completion event.
            if (rewardValue > 0) {
                MoPubReward mopubReward = MoPubReward.success(rewardCurrency, (int) rewardValue);
                MoPubRewardedVideoManager.onRewardedVideoCompleted(TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid, mopubReward);
            }
        }
    }

    @Override
    public void showVideo() {
        try {
            if (isDebug)
                Log.i(TAG, "showVideo");

            // GDPR settings are applied again before each show.
            MoPubWrapper.setGDPR();
            TellalinAds.showAd(screenName, tellalinListener, null);
        } catch (Throwable e) {
            Log.e(TAG, "Failed to load Ad", e);
            // A show failure is reported as a playback error with UNSPECIFIED.
            MoPubRewardedVideoManager.onRewardedVideoPlaybackError(TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid, MoPubErrorCode.UNSPECIFIED);
        }
    }

    @Override
    public void loadWithSdkInitialized(@NonNull Activity launcherActivity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        try {
            if (isDebug)
                Log.i(TAG, "loadWithSdkInitialized ");

            // If SCREEN is absent, the screen from an earlier load is kept.
            if (serverExtras.containsKey("SCREEN")) {
                screenName = serverExtras.get("SCREEN");
            }

            // An empty or null SCREEN value falls back to "Default".
            if (TextUtils.isEmpty(screenName)) {
                screenName = "Default";
            }

            MoPubWrapper.setGDPR();
            // Needs tellalinListener from checkAndInitializeSdk; without it, caching runs with a null
            // delegate.
            TellalinAds.cacheAd(screenName, tellalinListener);

        } catch (Throwable e) {
            Log.e(TAG, "Failed to load Ad", e);
            // Any throwable while caching is reported as a load failure with UNSPECIFIED.
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid, MoPubErrorCode.UNSPECIFIED);
        }
    }

    @Override
    public void onCreate(@NonNull Activity activity) {

    }

    @Override
    public void onStart(@NonNull Activity activity) {

    }

    @Override
    public void onResume(@NonNull Activity activity) {

    }

    @Override
    public void onPause(@NonNull Activity activity) {

    }

    @Override
    public void onStop(@NonNull Activity activity) {

    }

    @Override
    public void onRestart(@NonNull Activity activity) {

    }

    @Override
    public void onDestroy(@NonNull Activity activity) {

    }

    @Override
    public void onBackPressed(@NonNull Activity activity) {

    }


}
