/*
 * Holds the SDK's process-wide state in one lazily created instance and routes the publisher's
 * calls through it. init stores the ids and context, checks configuration and permissions, starts
 * sessions and tracking, and after the advertising id lookup asks for the network list;
 * requestNetworks keeps the first list that arrives and runs the follow-up setup only then.
 * cacheAd, requestNativeAd, showAd and fetchAssets register a delegate under an AdConfig and wait
 * on that list before handing work to the cache, banner or in-game managers. Tracker turns the
 * results into delegate calls posted to the main thread.
 */
package app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.adcache.AdCacheManager;
import app.ads.moat.MoatTrackerManager;
import app.ads.session.SessionManager;
import app.api.AdAssetDownloader;
import app.banner.BannerManager;
import app.iga2.IgaManager;
import app.log.FileLogger;
import app.model.AdRecord;
import app.network.task.GetAdNetworksTask;
import app.util.CommonUtils;
import app.util.ExpiredOfferTask;
import app.util.ValidationUtils;

import com.tellalin.TellalinAds;
import com.tellalin.igaservice.IGAServiceProvider;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.models.TellalinAdViewConfig;
import com.tellalin.sdk.pokktnativead.TellalinNativeAd;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's state behind TellalinAds: the publisher's ids, the mediated networks from the server,
 * the cache and banner managers, and the delegates that hear about each screen's ads.
 */
public class AdSdk {

    /**
     * Completion signal for the advertising id lookup started in init.
     */
    public interface Callback {
        void onComplete();
    }

    /**
     * Offer ids the server declared invalid; HouseAdNetwork deletes them after each ad fetch.
     */
    public static final List<String> expiredOfferIds = new CopyOnWriteArrayList<>();

    /**
     * Created by getInstance on first use.
     */
    public static AdSdk instance;

    /**
     * The Activity given to init, held as a plain Context; getApplication depends on it being an
     * Activity.
     */
    public Context context;
    /**
     * The string fields start empty rather than null.
     */
    public String appId = "";
    public String apiKey = "";
    public String thirdPartyUserId = "";
    public String encodedPubParams = "";
    /**
     * Null until the first successful network fetch; requestNetworks sets it then and never
     * replaces it.
     */
    public List<AdNetwork> adNetworks;
    public TellalinAdViewConfig viewConfig = new TellalinAdViewConfig();
    public TellalinAds.ConsentInfo consentInfo = new TellalinAds.ConsentInfo();
    public final UserDetails userDetails = new UserDetails();
    public final Tracker tracker = new Tracker();
    public final AdCacheManager cacheManager = new AdCacheManager();
    public final BannerManager bannerManager = new BannerManager();
    public final IgaManager igaManager = new IgaManager();
    /**
     * The game's listener for in-game ad assets, handed in by the game.
     */
    public IGAServiceProvider.AssetListener igaListener;

    /**
     * Synchronized so two threads calling first at the same time still end up with a single
     * instance.
     */
    public static synchronized AdSdk getInstance() {
        if (instance == null) {
            instance = new AdSdk();
        }
        return instance;
    }

    /**
     * Checks the ids and permissions, starts the session and looks up the advertising id, then
     * fetches the network list and the settings that come with it.
     */
    public void init(String appId, String apiKey, Activity activity) {
        // Stored before the checks, so the getters return these values even when init stops early.
        this.appId = appId;
        this.apiKey = apiKey;
        this.context = activity;
        // If either check fails, nothing further starts and adNetworks stays null, so each later
        // request starts a fetch of its own.
        if (!ValidationUtils.checkConfig() || !ValidationUtils.checkPermissions(activity)) {
            return;
        }
        SessionManager.startSessionManager(activity);
        MoatTrackerManager.getInstance().initOmid(activity);
        new ExpiredOfferTask(activity).executeAsync();
        // The network request waits until the advertising id lookup reports completion.
        CommonUtils.fetchAdvertisingId(activity, new Callback() {
            @Override
            public void onComplete() {
                // A null action always leads to a fetch, because the early return in
                // requestNetworks needs a non-null action.
                requestNetworks(null);
            }
        });
    }

    /**
     * Runs the action once the network list is there, fetching it first when needed; a failed
     * fetch hands its message to onFailure.
     */
    public void requestNetworks(final GetAdNetworksTask.AdNetworksListener action) {
        // Both conditions are needed: a stored list with a caller answers at once without a
        // request, while a null action goes on to fetch even when a list is stored.
        if (adNetworks != null && action != null) {
            action.onSuccess(adNetworks);
            return;
        }
        GetAdNetworksTask.requestAdNetworks(context, appId, apiKey, new GetAdNetworksTask.AdNetworksListener() {
            @Override
            public void onSuccess(List<AdNetwork> networks) {
                // Only the first successful reply is kept and only it triggers onNetworksReady;
                // requests that are already running when it arrives still complete, but their
                // lists are dropped.
                if (adNetworks == null) {
                    adNetworks = networks;
                    onNetworksReady();
                }
                // The caller gets the stored list, which can come from an earlier reply than
                // networks.
                if (action != null) action.onSuccess(adNetworks);
            }

            @Override
            public void onFailure(String error) {
                FileLogger.logError(error);
                // Without a caller the failure only reaches the log.
                if (action != null) action.onFailure(error);
            }
        });
    }

    /**
     * The trackers and settings of the reply are registered by now: past sessions, the install
     * tracker, categories and the shared ad assets go out.
     */
    public void onNetworksReady() {
        SessionManager.sendAllSessions(context);
        SessionManager.requestPrivacyConsent(context);
        SessionManager.fetchCategories(context);
        AdAssetDownloader.fetchGestures(context);
        AdAssetDownloader.downloadInterstitialFrames(context);
    }

    public void cacheAd(String screenId, TellalinAds.TellalinAdDelegate delegate) {
        // The delegate is stored under this config, so later events find it only when their config
        // matches this key under AdConfig's equals and hashCode.
        final AdConfig config = new AdConfig(screenId);
        // ConcurrentHashMap rejects null values, so a missing delegate is left out of the map.
        if (delegate != null) tracker.delegates.put(config, delegate);
        requestNetworks(new GetAdNetworksTask.AdNetworksListener() {
            @Override
            public void onSuccess(List<AdNetwork> networks) {
                cacheManager.cacheAd(config, networks);
            }

            @Override
            public void onFailure(String error) {
                // Reported as a caching result with value 0 and md5 "0"; with a non-empty error
                // the delegate hears that caching failed.
                tracker.onCachingResult(config, 0, "0", null, error);
            }
        });
    }

    /**
     * Native ads are cached like the others, for a view inside the publisher's layout; the
     * delegate gets the ad once caching succeeds.
     */
    public void requestNativeAd(String screenId, TellalinAds.NativeAdsDelegate delegate) {
        final AdConfig config = new AdConfig(screenId);
        // Marks the config as an ad shown inside the publisher's own layout rather than full
        // screen.
        config.isFullScreen = false;
        // There is no null check here: a null delegate makes ConcurrentHashMap.put throw
        // NullPointerException.
        tracker.nativeDelegates.put(config, delegate);
        requestNetworks(new GetAdNetworksTask.AdNetworksListener() {
            @Override
            public void onSuccess(List<AdNetwork> networks) {
                cacheManager.cacheAd(config, networks);
            }

            @Override
            public void onFailure(String error) {
                tracker.onCachingResult(config, 0, "0", null, error);
            }
        });
    }

    public void showAd(final String screenId, final TellalinAds.TellalinAdDelegate delegate, final TellalinBannerView container) {
        final AdConfig config = new AdConfig(screenId);
        if (delegate != null) tracker.delegates.put(config, delegate);
        requestNetworks(new GetAdNetworksTask.AdNetworksListener() {
            @Override
            public void onSuccess(List<AdNetwork> networks) {
                // A container means a banner; otherwise the full-screen show uses the config that
                // caching filled in, not the new one made above.
                if (container != null) {
                    bannerManager.loadBanner(screenId, container, networks, delegate);
                } else {
                    cacheManager.showAd(cachedConfig(screenId), networks);
                }
            }

            @Override
            public void onFailure(String error) {
                // The three-argument reportError, which reaches the screen's delegate through
                // notifyAdFailed.
                reportError(config, error, null);
            }
        });
    }

    /**
     * The config that caching filled in for the screen (format, reward) while its ad waits to be
     * shown; a new one otherwise.
     */
    public AdConfig cachedConfig(String screenId) {
        // Linear scan that returns the first active slot with this screen id; when several match,
        // the order of keySet decides. screenId must not be null, since equals is called on it.
        for (AdConfig config : cacheManager.activeSlots.keySet()) {
            if (screenId.equals(config.screenId)) return config;
        }
        return new AdConfig(screenId);
    }

    /**
     * A show that failed: the delegate hears adDisplayedResult(false).
     */
    public void reportError(AdConfig config, String message, AdRecord networkInfo) {
        FileLogger.logError(message);
        tracker.notifyAdFailed(config, message, networkInfo);
    }

    /**
     * In-game ads: the assets of the placement are requested from the first network that takes
     * them, downloaded, and handed to the game's listener.
     */
    public void fetchAssets(final String placementId) {
        requestNetworks(new GetAdNetworksTask.AdNetworksListener() {
            @Override
            public void onSuccess(List<AdNetwork> networks) {
                igaManager.start(context, networks, placementId);
            }

            @Override
            public void onFailure(String error) {
                // The two-argument overload, so the failure goes to the game's asset listener and
                // not to a screen delegate.
                reportError(new AdConfig(placementId), error);
            }
        });
    }

    /**
     * A click on the full-unit asset: its first or second click tracker goes out. The URL the game
     * opened is only logged.
     */
    public void trackFUClick(int index, String trackerUrl) {
        FileLogger.logInfo("IGA full-unit click " + index + ": " + trackerUrl);
        // Hands the index and the kind "FU" to igaManager.preloadAsset; the tracker URL itself
        // only reaches the log here.
        igaManager.preloadAsset(context, index, "FU");
    }

    public void sendAssets(final AdConfig config, final String assets) {
        FileLogger.logInfo("IGA assets for " + config.screenId + ": " + assets);
        // Read once into a local, so the null check and the posted call use the same listener even
        // if igaListener changes in between; with no listener the assets are only logged.
        final IGAServiceProvider.AssetListener listener = igaListener;
        if (listener == null) return;
        // Posted to the main looper, so the game hears about assets on the main thread whatever
        // thread called this.
        tracker.handler.post(() -> listener.onAssetsReady(config.screenId, assets));
    }

    /**
     * In-game assets that could not be had: the game's listener hears why.
     */
    public void reportError(final AdConfig config, final String message) {
        FileLogger.logError(message);
        final IGAServiceProvider.AssetListener listener = igaListener;
        if (listener == null) return;
        tracker.handler.post(() -> listener.onAssetsFailed(config.screenId, message));
    }

    /**
     * The ad left the screen: its slot is freed for the next request.
     */
    public void notifyAdClosed(AdConfig config, AdRecord networkInfo, boolean isSuccess) {
        // The slot is closed and its lock released before the close event is posted, so a request
        // made from adClosed finds the slot free.
        cacheManager.closeSlot(config);
        cacheManager.releaseLock(config);
        tracker.notifyAdClosed(config, isSuccess);
    }

    public Context getContext() {
        return context;
    }

    public Application getApplication() {
        // Null whenever the context is not an Activity, which includes the time before init.
        return context instanceof Activity ? ((Activity) context).getApplication() : null;
    }

    public List<AdNetwork> getAdNetworks() {
        return adNetworks;
    }

    public TellalinAdViewConfig getViewConfig() {
        return viewConfig;
    }

    public String getAppId() {
        return appId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getThirdPartyUserId() {
        return thirdPartyUserId;
    }

    public String getEncodedPubParams() {
        return encodedPubParams;
    }

    public TellalinAds.ConsentInfo getConsentConfig() {
        return consentInfo;
    }

    public UserDetails getUserDetails() {
        return userDetails;
    }

    public Tracker getTracker() {
        return tracker;
    }

    /**
     * Returns the same Tracker as getTracker.
     */
    public Tracker getCacheListener() {
        return tracker;
    }

    /**
     * Profile data the request macros may carry; empty unless filled in.
     */
    public static class UserDetails {
        /**
         * Every field starts as an empty string, so the getters return "" rather than null until
         * something fills them in.
         */
        public String mobileNumber = "", emailAddress = "", maturityRating = "", name = "", age = "", sex = "",
                location = "", maritalStatus = "", birthday = "", facebookId = "", twitterHandle = "",
                educationInformation = "", nationality = "";

        public String getMobileNumber() { return mobileNumber; }
        public String getEmailAddress() { return emailAddress; }
        public String getMaturityRating() { return maturityRating; }
        public String getName() { return name; }
        public String getAge() { return age; }
        public String getSex() { return sex; }
        public String getLocation() { return location; }
        public String getMaritalStatus() { return maritalStatus; }
        public String getBirthday() { return birthday; }
        public String getFacebookId() { return facebookId; }
        public String getTwitterHandle() { return twitterHandle; }
        public String getEducationInformation() { return educationInformation; }
        public String getNationality() { return nationality; }
    }

    /**
     * Hands ad events to the delegate registered for the screen, on the main thread; a screen
     * requested as a native ad reports to its native delegate.
     */
    public static class Tracker {
        /**
         * Keyed by the AdConfig the request was made with; a screen may have an entry here, in
         * nativeDelegates, or in both.
         */
        public final Map<AdConfig, TellalinAds.TellalinAdDelegate> delegates = new ConcurrentHashMap<>();
        public final Map<AdConfig, TellalinAds.NativeAdsDelegate> nativeDelegates = new ConcurrentHashMap<>();
        /**
         * Bound to the main looper: every delegate call below runs on the main thread whatever
         * thread reported the event.
         */
        public final Handler handler = new Handler(Looper.getMainLooper());

        public void onCachingResult(final AdConfig config, final double vc, String md5, AdRecord networkInfo, final String error) {
            // A native delegate takes precedence, so a config with one never reaches a regular
            // delegate here.
            final TellalinAds.NativeAdsDelegate nativeDelegate = nativeDelegates.get(config);
            if (nativeDelegate != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The ad is looked up on the main thread, and only when there is no error;
                        // e.g. error "timeout" gives adFailed with "timeout", while no error but
                        // no cached ad gives "no native ad for" plus the screen id.
                        TellalinNativeAd nativeAd = ValidationUtils.isNonEmpty(error) ? null
                                : getInstance().cacheManager.getNativeAd(config, getInstance().getAdNetworks());
                        if (nativeAd != null) {
                            nativeDelegate.adReady(config.screenId, nativeAd);
                        } else {
                            nativeDelegate.adFailed(config.screenId, ValidationUtils.isNonEmpty(error) ? error : "no native ad for " + config.screenId);
                        }
                    }
                });
                return;
            }
            final TellalinAds.TellalinAdDelegate delegate = delegates.get(config);
            if (delegate == null) return;
            // Success means an empty error; vc is handed through unchanged.
            handler.post(() -> delegate.adCachingResult(config.screenId, !ValidationUtils.isNonEmpty(error), vc, error));
        }

        public void notifyAdLoaded(final AdConfig config, AdRecord networkInfo) {
            final TellalinAds.TellalinAdDelegate delegate = delegates.get(config);
            if (delegate == null) return;
            // A successful display always carries an empty message.
            handler.post(() -> delegate.adDisplayedResult(config.screenId, true, ""));
        }

        public void notifyAdFailed(final AdConfig config, final String message, AdRecord networkInfo) {
            // Same precedence as in onCachingResult: native delegate first, then the regular one.
            final TellalinAds.NativeAdsDelegate nativeDelegate = nativeDelegates.get(config);
            if (nativeDelegate != null) {
                handler.post(() -> nativeDelegate.adFailed(config.screenId, message));
                return;
            }
            final TellalinAds.TellalinAdDelegate delegate = delegates.get(config);
            if (delegate == null) return;
            handler.post(() -> delegate.adDisplayedResult(config.screenId, false, message));
        }

        public void notifyAdClicked(final AdConfig config, AdRecord networkInfo) {
            final TellalinAds.TellalinAdDelegate delegate = delegates.get(config);
            if (delegate == null) return;
            handler.post(() -> delegate.adClicked(config.screenId));
        }

        public void notifyAdGratified(final AdConfig config, AdRecord networkInfo, final double reward) {
            final TellalinAds.TellalinAdDelegate delegate = delegates.get(config);
            if (delegate == null) return;
            handler.post(() -> delegate.adGratified(config.screenId, reward));
        }

        public void notifyAdClosed(final AdConfig config, final boolean isSuccess) {
            final TellalinAds.NativeAdsDelegate nativeDelegate = nativeDelegates.get(config);
            if (nativeDelegate != null) {
                handler.post(() -> nativeDelegate.adClosed(config.screenId, isSuccess));
                return;
            }
            final TellalinAds.TellalinAdDelegate delegate = delegates.get(config);
            if (delegate == null) return;
            handler.post(() -> delegate.adClosed(config.screenId, isSuccess));
        }

        /**
         * Expansion and resizing are only logged, and no delegate hears about them.
         */
        public void notifyBannerExpanded(AdConfig config, AdRecord networkInfo) {
            FileLogger.logInfo("banner expanded: " + config.toStringForLog());
        }

        public void notifyBannerResized(AdConfig config, AdRecord networkInfo) {
            FileLogger.logInfo("banner resized: " + config.toStringForLog());
        }

        public void notifyBannerClosed(AdConfig config, AdRecord networkInfo) {
            // A banner's close reaches the delegate as adClosed with false.
            notifyAdClosed(config, false);
        }
    }
}
