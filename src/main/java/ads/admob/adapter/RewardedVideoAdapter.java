/*
 * Loads and shows Google Mobile Ads rewarded videos, keeping one loaded ad per resolved ad unit in
 * rewardedAds. As with interstitials, currentConfig ties the adapter to one AdConfig from the
 * first cacheAd or showAd until the video closes, a load fails or times out, a show finds nothing,
 * or a thrown error ends cacheAd; calls with other configs are refused meanwhile. cacheAd gets the
 * SDK's rewarded video instance, starts the request on the calling thread and attaches a
 * RewardedVideoAdListener2. The listener stores the loaded ad, reports once through callback, and
 * passes rewards and the close to the SDK's tracker.
 */
package ads.admob.adapter;

import app.devicemonitor.ErrorCallback;
import app.network.task.ResultCallback2;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.tellalin.sdk.AdConfig;

import app.AdSdk;
import app.log.FileLogger;
import app.model.AdRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * Rewarded Video Ad Adapter
 */
public class RewardedVideoAdapter extends BaseAdapter2 {
    /**
     * Set by each cacheAd that starts a load. Every listener reports through this field, so the
     * latest caller receives the result.
     */
    public ResultCallback2<Double, String> callback;

    public static final String TAG4 = "a.a.a.d";

    /**
     * Loaded ads keyed by resolved unit id. An entry is added on load and removed on close, on a
     * failed show or on an error.
     */
    public Map<String, RewardedVideoAd> rewardedAds = new HashMap<String, RewardedVideoAd>();

    /**
     * The config that holds the adapter, compared with equals. Null means any config may claim it.
     */
    public AdConfig currentConfig = null;

    /**
     * False only while a started load still owes its result; it is set on the first report, on a
     * timeout or on a thrown error.
     */
    public boolean loadFailed;

    public RewardedVideoAdapter(AdRecord settings, String testDeviceIds) {
        this.settings = settings;
        this.testDeviceIds = testDeviceIds;
    }

    /**
     * Releases the config and silences later reports. A late load is still stored, because
     * onRewardedVideoAdLoaded stores before checking the flag.
     */
    public void onFetchTimeout() {
        loadFailed = true;
        currentConfig = null;
        FileLogger.logError(TAG4 + " Time Out In Fetching Ad");
    }

    /**
     * Listener bound to one config and ad unit: a finished load is stored in rewardedAds and reported
     * once, like the interstitial's; a reward is handed on as it comes and the close reports
     * whether one came.
     */
    public class RewardedVideoAdListener2 implements
            RewardedVideoAdListener {
        public final AdConfig adConfig;

        public RewardedVideoAd rewardedAd = null;

        public String adUnitId = "";

        /**
         * Starts false for each listener and is never cleared. The close therefore reports true
         * once any reward arrived during this load's playback.
         */
        public boolean rewardPending = false;

        public RewardedVideoAdListener2(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        public void setRewardedAd(RewardedVideoAd rewardedAd) {
            this.rewardedAd = rewardedAd;
        }

        public void setAdUnitId(String adUnit) {
            adUnitId = adUnit;
        }

        @Override
        public void onRewardedVideoAdClosed() {
            FileLogger.logDebug(TAG4 + " onRewardedVideoAdClosed !");
            // The entry and config are cleared before notifyAdClosed runs, so code reached from
            // that call finds the adapter free.
            rewardedAds.remove(adUnitId);
            currentConfig = null;
            AdSdk.getInstance().notifyAdClosed(adConfig, settings, rewardPending);
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            rewardPending = true;
            // The reward amount reaches the tracker as soon as it is granted, before the close.
            AdSdk.getInstance().getTracker().notifyAdGratified(adConfig, settings, rewardItem.getAmount());
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            FileLogger.logError(TAG4 + " onRewardedVideoAdFailedToLoad " + errorCode);
            // Only the first result of a pending load is reported; the error code is added to the
            // message.
            if (!loadFailed) {
                loadFailed = true;
                currentConfig = null;
                callback.onFailure("Ad Caching Failed " + errorCode);
            }
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
        }

        @Override
        public void onRewardedVideoAdLoaded() {
            FileLogger.logDebug(TAG4 + " onRewardedVideoAdLoaded !");
            // Stored even after a timeout, before the flag check.
            rewardedAds.put(adUnitId, rewardedAd);
            if (!loadFailed) {
                loadFailed = true;
                callback.onSuccess(0.0);
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {
            // Opening the video is what reaches the tracker as notifyAdLoaded.
            AdSdk.getInstance().getTracker().notifyAdLoaded(adConfig, settings);
        }

        @Override
        public void onRewardedVideoCompleted() {
        }

        @Override
        public void onRewardedVideoStarted() {
        }
    }

    /**
     * Releases the config before reporting, so the caller can try again.
     */
    public final void notifyUnavailable(ErrorCallback<String> errorCallback) {
        currentConfig = null;
        errorCallback.onError("Ad Not Available !");
    }

    public void showAd(final AdConfig config, final ErrorCallback<String> errorCallback) {
        FileLogger.logDebug(TAG4 + " show Video ad called !");
        String adUnit = "";
        try {
            adUnit = resolveAdUnitId(config);
            if (TextUtils.isEmpty(adUnit)) {
                rewardedAds.remove(adUnit);
                notifyUnavailable(errorCallback);
                return;
            }
            // A different config's ad is in progress, so nothing is shown and the held config
            // stays.
            if (currentConfig != null && !config.equals(currentConfig)) {
                errorCallback.onError("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }
            if (currentConfig == null)
                currentConfig = config.clone();
            // Showing keeps the entry until the close callback removes it. A missing or unloaded
            // ad is dropped, and the config is released.
            RewardedVideoAd rewardedAd = rewardedAds.get(adUnit);
            if (rewardedAd != null && rewardedAd.isLoaded()) {
                rewardedAd.show();
            } else {
                FileLogger.logDebug(TAG4 + " No Ad is currently available !");
                rewardedAds.remove(adUnit);
                notifyUnavailable(errorCallback);
            }
        } catch (Throwable e) {
            rewardedAds.remove(adUnit);
            notifyUnavailable(errorCallback);
        }
    }

    public void cacheAd(AdConfig config,
                        ResultCallback2<Double, String> callback,
                        Context activity) {
        FileLogger.logDebug(TAG4 + " cache Ad called !");
        String adUnit = "";
        final RewardedVideoAdListener2 listener = new RewardedVideoAdListener2(
                config);
        try {
            adUnit = resolveAdUnitId(config);
            if (TextUtils.isEmpty(adUnit)) {
                callback.onFailure("Ad Caching Failed");
                return;
            }
            // A different config is refused while one is held. A matching or free adapter claims
            // it below.
            if (currentConfig != null && !config.equals(currentConfig)) {
                callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }
            if (currentConfig == null)
                currentConfig = config.clone();
            RewardedVideoAd rewardedAd = rewardedAds.get(resolveAdUnitId(config));
            // An already loaded ad reports success with 0.0, without a new request, and keeps the
            // config claimed.
            if (rewardedAd != null && rewardedAd.isLoaded()) {
                callback.onSuccess(0.0);
                return;
            } else {
                this.callback = callback;
                RewardedVideoAd adBuf = MobileAds.getRewardedVideoAdInstance(activity);
                listener.setAdUnitId(adUnit);
                listener.setRewardedAd(adBuf);

                AdRequest.Builder builder = new AdRequest.Builder();
                addTestDevices(builder);
                addGdprExtras(builder);
                // The unit id goes with the request itself, not onto the instance.
                adBuf.loadAd(adUnit, builder.build());
                // Cleared after the request starts, while the listener is attached only after it.
                // Reports are accepted only while this stays false.
                loadFailed = false;
                adBuf.setRewardedVideoAdListener(listener);
            }
        } catch (Throwable t) {
            // A thrown error, such as one from getting the instance or starting the request,
            // releases the config, marks the load done and reports failure.
            currentConfig = null;
            loadFailed = true;
            FileLogger.logErrorThrowable(TAG4 + " Cache Ad Failed", t);
            callback.onFailure("Ad Caching Failed");
        }
    }

    /**
     * The config check applies only when a unit id resolves. The answer otherwise depends only on
     * a stored, loaded ad, and errors count as not available.
     */
    public boolean isAdAvailable(final AdConfig config) {
        try {
            if (!TextUtils.isEmpty(resolveAdUnitId(config))) {
                if (currentConfig != null && !config.equals(currentConfig)) {
                    FileLogger.logDebug(TAG4
                            + " Fetch Ad Failed. Wrong AdConfig.");
                    return false;
                }
            }
            RewardedVideoAd rewardedAd = rewardedAds
                    .get(resolveAdUnitId(config));
            if (rewardedAd != null && rewardedAd.isLoaded()) {
                FileLogger.logDebug(TAG4 + " ad is available and ready !!");
                return true;
            }
        } catch (Throwable e) {
            FileLogger.logErrorThrowable(TAG4 + " Failed to find availability",
                    e);
        }
        return false;
    }

}
