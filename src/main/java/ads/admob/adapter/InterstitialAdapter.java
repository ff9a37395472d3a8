/*
 * Loads and shows Google Mobile Ads interstitials, keeping one loaded ad per resolved ad unit in
 * interstitialAds. currentConfig ties the adapter to the AdConfig of the first cacheAd or showAd.
 * That tie lasts until the ad closes, a load fails or times out, a show finds nothing, or a thrown
 * error ends cacheAd; meanwhile, calls with a different config are refused. cacheAd posts the
 * request to the UI thread. The listener stores the loaded ad and reports once through callback,
 * with loadFailed serving as a done flag. showAd shows a stored, loaded ad.
 */
package ads.admob.adapter;

import app.devicemonitor.ErrorCallback;
import app.network.task.ResultCallback2;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.tellalin.sdk.AdConfig;

import app.AdSdk;
import app.log.FileLogger;
import app.model.AdRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * Interstitial Adapter
 */
public class InterstitialAdapter extends BaseAdapter2 {
    /**
     * The callback from the most recent cacheAd that started a load. Listeners read this field, so
     * a newer load replaces where an older listener reports.
     */
    public ResultCallback2<Double, String> callback;

    public Map<String, InterstitialAd> interstitialAds = new HashMap<String, InterstitialAd>();

    public static final String TAG3 = "a.a.a.b";

    /**
     * Compared with equals, not identity.
     */
    public AdConfig currentConfig = null;

    /**
     * False only while a load started by cacheAd still owes its result. It is set on success,
     * failure, timeout or a thrown error, so only one report is made.
     */
    public boolean loadFailed;

    public InterstitialAdapter(AdRecord settings, String testDeviceIds) {
        this.settings = settings;
        this.testDeviceIds = testDeviceIds;
    }

    /**
     * Releases the config and silences later reports. A late load still gets stored in
     * interstitialAds, because onAdLoaded stores before checking this flag.
     */
    public void onFetchTimeout() {
        loadFailed = true;
        currentConfig = null;
        FileLogger.logError(TAG3 + " Time Out In Fetching Ad");
    }

    public void showAd(final AdConfig config, final ErrorCallback<String> errorCallback) {
        FileLogger.logDebug(TAG3 + " show Interstitial called !");
        String adUnit = "";
        try {
            adUnit = resolveAdUnitId(config);
            if (TextUtils.isEmpty(adUnit)) {
                interstitialAds.remove(adUnit);
                notifyUnavailable("Ad Not Available !", errorCallback);
                return;
            }
            // Another config's ad is in progress, so the adapter stays claimed and nothing is
            // shown.
            if (currentConfig != null && !config.equals(currentConfig)) {
                errorCallback.onError("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }
            // Claims the adapter for this config if it is free.
            if (currentConfig == null)
                currentConfig = config.clone();
            InterstitialAd interstitial = interstitialAds.get(adUnit);
            // Showing does not remove the entry; onAdClosed does. A missing or unloaded ad drops
            // the entry and releases the config.
            if (interstitial != null && interstitial.isLoaded()) {
                interstitial.show();
            } else {
                FileLogger.logDebug(TAG3 + " No Ad is currently available !");
                interstitialAds.remove(adUnit);
                notifyUnavailable("Ad Not Available !", errorCallback);
            }
        } catch (Throwable e) {
            interstitialAds.remove(adUnit);
            notifyUnavailable("Ad Not Available !", errorCallback);
        }
    }

    public void cacheAd(final AdConfig config,
                        ResultCallback2<Double, String> callback, final Context activity) {
        FileLogger.logDebug(TAG3 + " cache Ad called !");
        final InterstitialAdListener listener = new InterstitialAdListener(
                config);
        String adUnit = "";
        try {
            adUnit = resolveAdUnitId(config);
            if (TextUtils.isEmpty(adUnit)) {
                callback.onFailure("Ad Caching Failed");
                return;
            }
            // Same claim rule as showAd: a different config is refused while one is held.
            if (currentConfig != null && !config.equals(currentConfig)) {
                callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }
            if (currentConfig == null)
                currentConfig = config.clone();
            InterstitialAd interstitial = interstitialAds
                    .get(resolveAdUnitId(config));
            // An ad already loaded for this unit reports success with 0.0 and keeps the config
            // claimed, without a new request.
            if (interstitial != null && interstitial.isLoaded()) {
                callback.onSuccess(0.0);
                return;
            }
            this.callback = callback;
            final InterstitialAd interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId(adUnit);
            listener.setAdUnitId(adUnit);
            listener.setInterstitial(interstitialAd);
            ((Activity) activity).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AdRequest.Builder builder = new AdRequest.Builder();
                    addTestDevices(builder);
                    addGdprExtras(builder);
                    interstitialAd.loadAd(builder.build());
                    interstitialAd.setAdListener(listener);
                }
            });
            // Cleared after the request is posted. The listener reports only while this stays
            // false.
            loadFailed = false;
        } catch (Throwable e) {
            // A thrown error releases the config and marks the load done before reporting failure.
            currentConfig = null;
            loadFailed = true;
            FileLogger.logErrorThrowable(TAG3 + " Cache Ad failed", e);
            callback.onFailure("Ad Caching Failed");
        }
    }

    /**
     * Releases the config before reporting, so the caller can cache or show again.
     */
    public final void notifyUnavailable(String error, ErrorCallback<String> errorCallback) {
        currentConfig = null;
        errorCallback.onError(error);
    }

    /**
     * The config check applies only when a unit id resolves. With an empty id, the lookup falls
     * through to the entry stored under the empty key.
     */
    public boolean isAdAvailable(final AdConfig config) {
        try {
            if (!TextUtils.isEmpty(resolveAdUnitId(config))) {
                if (currentConfig != null && !config.equals(currentConfig)) {
                    FileLogger.logDebug(TAG3
                            + " Fetch Ad Failed. Wrong AdConfig.");
                    return false;
                }
            }
            InterstitialAd interstitial = interstitialAds
                    .get(resolveAdUnitId(config));
            if (interstitial != null && interstitial.isLoaded()) {
                FileLogger.logDebug(TAG3 + " ad is available and ready !");
                return true;
            }
        } catch (Throwable e) {
            FileLogger.logErrorThrowable(TAG3 + " Failed to find availability",
                    e);
        }
        return false;
    }

    /**
     * One per cacheAd load, holding that load's config, unit id and ad. It reports through the
     * adapter's shared callback and loadFailed.
     */
    public class InterstitialAdListener extends AdListener {
        public AdConfig adConfig;

        public String adUnitId = "";

        public InterstitialAd interstitial = null;

        public InterstitialAdListener(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        public void setInterstitial(InterstitialAd interstitial) {
            this.interstitial = interstitial;
        }

        public void setAdUnitId(String adUnit) {
            adUnitId = adUnit;
        }

        @Override
        public void onAdClosed() {
            FileLogger.logDebug(TAG3 + " onAdClosed !");
            // The shown ad is dropped, so the next show needs a new cacheAd. The close is reported
            // with true as its third argument, and then the config is released.
            interstitialAds.remove(adUnitId);
            AdSdk.getInstance()
                    .notifyAdClosed(adConfig, settings, true);
            currentConfig = null;
        }

        @Override
        public void onAdLoaded() {
            FileLogger.logDebug(TAG3 + " onAdLoadSucceeded !");
            // Stored before the check below, so a load after a timeout still becomes available to
            // showAd.
            interstitialAds.put(adUnitId, interstitial);
            if (!loadFailed) {
                // Marking the load done keeps a second callback from reporting again.
                loadFailed = true;
                callback.onSuccess(0.0);
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            FileLogger.logError(TAG3 + " onAdFailedToLoad ! " + loadAdError.getCode());
            if (!loadFailed) {
                loadFailed = true;
                currentConfig = null;
                callback.onFailure("Ad Caching Failed");
            }
        }

        @Override
        public void onAdOpened() {
            FileLogger.logDebug(TAG3 + " onAdOpened !");
            // Opening the ad is what reaches the tracker as notifyAdLoaded.
            AdSdk.getInstance().getTracker()
                    .notifyAdLoaded(adConfig, settings);
        }
    }

}
