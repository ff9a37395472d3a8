/*
 * Runs per-AdConfig cache and show requests through a priority-ordered list of ad networks,
 * falling through to the next network on each failure or timeout. A request first takes a lock
 * from the static slotLocks map. It then either reuses the network already held in activeSlots or
 * walks the list through tryNextNetwork and attemptNetwork, whose error callback closes the slot
 * and recurses to the next network. The lock is released on caching success or when the list runs
 * out, and the outcome goes to the SDK's cache listener or to reportError. While currentSlot is
 * set, as during a show, every new request is refused.
 */
package app.adcache;

import app.devicemonitor.ErrorCallback;
import app.network.task.ResultCallback2;

import app.AdSdk;
import app.ad.VideoEvent;
import app.ads.session.EventCounter;
import app.ads.session.MediationNetworkEvent;
import app.ads.session.SessionManager;
import ad.campaign.model.AdCampaign;
import app.log.FileLogger;
import app.model.AdRecord;
import app.model.HouseAdNetwork;
import app.network.task.SendNetworkTrackerTask;
import app.util.CommonUtils;
import app.util.ToastUtils;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.pokktnativead.TellalinNativeAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdCacheManager {

    /**
     * Selects where the outcome goes: FetchAndCache reports to the cache listener, while
     * FetchAndShow shows the ad and reports failures through reportError.
     */
    public enum FetchMode {
        FetchAndCache,
        FetchAndShow
    }

    /**
     * Being static, these locks are shared by all manager instances. Entries are created on first
     * use and are never removed, only reset to false. Keys match by AdConfig's equals and
     * hashCode.
     */
    public static ConcurrentMap<AdConfig, AtomicBoolean> slotLocks = new ConcurrentHashMap<AdConfig, AtomicBoolean>();

    /**
     * Holds, per config, the slot of the network being tried or holding a cached ad. An entry is
     * added before each network attempt and removed by closeSlot.
     */
    public Map<AdConfig, CacheSlot> activeSlots = new ConcurrentHashMap<AdConfig, AdCacheManager.CacheSlot>();
    /**
     * Set while a slot is being shown; a non-null value makes canStartFetch refuse every request.
     * It is volatile so that writes from callbacks, including the timeout timer's thread, are seen
     * by later requests.
     */
    public volatile CacheSlot currentSlot = null;
    public boolean adAvailableTracked = false;


    /**
     * Builds a readable key, e.g. "home_true_1" for screen "home", rewarded, format 1. Here it
     * only appears in log and error text; the maps key on the AdConfig itself.
     */
    public static String slotKey(final AdConfig adConfig) {
        return adConfig.screenId + "_" + adConfig.isRewarded + "_" + adConfig.adFormat;
    }

    /**
     * A request that cannot take the lock returns silently with no listener call. With no slot,
     * the lock stays held while networks are tried, and the success callback or onFetchFailed
     * releases it. With an existing slot, the held network is re-verified and the lock is released
     * before the listener hears the result.
     */
    public void cacheAd(AdConfig adConfig, List<AdNetwork> adNetworks) {
        FileLogger.logInfo("cacheAd requested for: " + adConfig.toStringForLog() + "!");

        if (!canStartFetch(adConfig)) {
            FileLogger.logInfo(adConfig.toStringForLog() + " failed to acquire lock, this failure will not be delegated.!");
            return;
        }
        FileLogger.logInfo("lock acquired " + adConfig.toStringForLog() + "!");

        if (!activeSlots.containsKey(adConfig) || activeSlots.get(adConfig) == null) {
            if (!activeSlots.containsKey(adConfig))
                FileLogger.logError("activeAdSlots does not contain mentioned adConfig");
            if (activeSlots.get(adConfig) == null)
                FileLogger.logError("activeAdSlots contains null value for mentioned adConfig");

            tryNextNetwork(adConfig, adNetworks.listIterator(), FetchMode.FetchAndCache, "");
        } else {
            FileLogger.logInfo(adConfig.toStringForLog() + " is already available, verifying further...");

            final AdNetwork network = activeSlots.get(adConfig).network;
            if (network != null && network.verifyCampaignForAdConfig(adConfig, true)) {
                FileLogger.logInfo(adConfig.toStringForLog() + " available and healthy!");

                // Only rewarded configs report a virtual-currency value; all others report 0.
                final double vc = adConfig.isRewarded ? network.getAdVC(adConfig) : 0d;
                final String md5 = "0";
                releaseLock(adConfig);
                AdSdk.getInstance().getCacheListener().onCachingResult(adConfig, vc, md5, network.getAdNetworkInfo(), "");
            } else {
                FileLogger.logInfo(adConfig.toStringForLog() + " is not valid!");
                // An unhealthy slot is closed so the next cacheAd call starts a fresh walk of the
                // network list.
                closeSlot(adConfig);
                releaseLock(adConfig);
                AdSdk.getInstance().getCacheListener().onCachingResult(adConfig, 0.0, "0", (network != null) ? network.getAdNetworkInfo() : null, "invalid slot key!");
            }
        }
    }

    /**
     * Shows through the network already held in the config's slot when one exists; otherwise it
     * fetches and shows through the network list. On the existing-slot path, this code releases
     * the lock only on failure.
     */
    public void showAd(final AdConfig adConfig, List<AdNetwork> adNetworks) {
        FileLogger.logInfo("showAd requested for: " + adConfig.toStringForLog() + "!");

        if (!canStartFetch(adConfig)) {
            FileLogger.logInfo(adConfig.toStringForLog() + " failed to acquire lock, this failure will not be delegated.!");
            return;
        }
        FileLogger.logInfo("lock acquired " + adConfig.toStringForLog() + "!");

        if (activeSlots.containsKey(adConfig)) {
            FileLogger.logInfo(adConfig.toStringForLog() + " is already available, continue with show...");

            final AdNetwork network = activeSlots.get(adConfig).network;
            if (network != null && network.verifyCampaignForAdConfig(adConfig, false)) {
                // Show errors close the slot and release the lock before reporting, so a later
                // request can retry.
                network.showAd(adConfig, new ErrorCallback<String>() {
                    @Override
                    public void onError(String message) {
                        FileLogger.logInfo("failed to show the ad : " + message);
                        closeSlot(adConfig);
                        releaseLock(adConfig);
                        AdSdk.getInstance().reportError(adConfig, message, network.getAdNetworkInfo());
                    }
                });
            } else {
                closeSlot(adConfig);
                releaseLock(adConfig);
                AdSdk.getInstance().reportError(adConfig, "invalid slot key!", (network != null) ? network.getAdNetworkInfo() : null);
            }
        } else {
            tryNextNetwork(adConfig, adNetworks.listIterator(), FetchMode.FetchAndShow, "");
        }
    }

    /**
     * Recurses past null, uninitialised or non-supporting networks; the first usable one gets a
     * new slot and is attempted. When the iterator is exhausted, any slot still registered
     * supplies the network info for the failure report, along with the last error passed down.
     */
    public final void tryNextNetwork(AdConfig adConfig, ListIterator<AdNetwork> netItr, FetchMode mode, String error) {
        if (netItr == null) {
            FileLogger.logError("net-itr is null!");
            onFetchFailed(adConfig, mode, null, "no ad network found!");
            return;
        }

        if (!netItr.hasNext()) {
            AdNetwork lastvalidnetwork = null;
            if (activeSlots != null && activeSlots.containsKey(adConfig) && activeSlots.get(adConfig) != null) {
                FileLogger.logError("Reporting caching failure  for last valid network");
                lastvalidnetwork = activeSlots.get(adConfig).network;
            }
            onFetchFailed(adConfig, mode, lastvalidnetwork, error);
            return;
        }

        final AdNetwork network = netItr.next();
        if (network == null || !network.isInitialised() || !network.supportsAdConfig(adConfig)) {
            tryNextNetwork(adConfig, netItr, mode, error);
            return;
        }

        // The slot must exist before attemptNetwork, which reads it for currentSlot and for the
        // cache timeout.
        activeSlots.put(adConfig, new CacheSlot(network));

        attemptNetwork(adConfig, mode, network, netItr);
    }

    /**
     * Clears the slot and the lock before notifying, so the listener can at once issue a new
     * request for the same config.
     */
    public void onFetchFailed(AdConfig adConfig, FetchMode mode, AdNetwork network, String error) {
        closeSlot(adConfig);
        releaseLock(adConfig);

        switch (mode) {
            case FetchAndShow: {
                currentSlot = null;

                AdSdk.getInstance().reportError(adConfig, "no " + slotKey(adConfig) + " found, show failed ! " + error, (network != null) ? network.getAdNetworkInfo() : null);
                break;
            }
            case FetchAndCache: {
                AdSdk.getInstance().getCacheListener().onCachingResult(adConfig, 0.0, "0", (network != null) ? network.getAdNetworkInfo() : null, "no " + slotKey(adConfig) + " found, caching failed ! " + error);
                break;
            }
        }

    }

    /**
     * The shared callback logs the error, shows a debug toast and records a defaulted event. It
     * then closes this network's slot and continues with the same iterator, so failures walk the
     * list in order.
     */
    public final void attemptNetwork(final AdConfig adConfig, final FetchMode mode, final AdNetwork network, final ListIterator<AdNetwork> netItr) {
        final ErrorCallback<String> callback = new ErrorCallback<String>() {
            @Override
            public void onError(final String error) {
                AdRecord record = network.getAdNetworkInfo();

                FileLogger.logInfo("error with ad-network: " + record.getId() + ", error: " + error);

                if (AdSdk.getInstance().getContext() != null) {
                    ToastUtils.showDebugToast(AdSdk.getInstance().getContext(), "" + error + " " + record.getId());
                    SessionManager.recordEvent(AdSdk.getInstance().getContext(), record.getName(), MediationNetworkEvent.MEDIATION_NETWORK_DEFAULTED);
                }
                closeSlot(adConfig);
                tryNextNetwork(adConfig, netItr, mode, error);
            }
        };

        switch (mode) {
            case FetchAndShow:
                // Marking the slot as displayed before showing makes canStartFetch reject other
                // requests for the whole show.
                currentSlot = activeSlots.get(adConfig);
                network.showAd(adConfig, callback);
                break;

            case FetchAndCache:
                // The timeout is armed before the request, so a network that never calls back
                // still falls through to the next network when the timer fires.
                startCacheTimeout(activeSlots.get(adConfig), adConfig, callback);

                network.cacheAd(adConfig, new ResultCallback2<Double, String>() {
                    @Override
                    public void onSuccess(final Double result) {
                        // Success ends the fetch. The lock is released, and the slot with its
                        // network stays in activeSlots for later cacheAd, showAd and
                        // dismissActiveAds calls.
                        releaseLock(adConfig);

                        CacheSlot slot = activeSlots.get(adConfig);
                        if (slot != null) {
                            slot.cancelTimer();
                        }

                        final double vc = network.getAdVC(adConfig);
                        // The result is passed on as text, e.g. 1.5 becomes "1.5".
                        final String md5 = result.toString();

                        AdSdk.getInstance().getCacheListener().onCachingResult(adConfig, vc, md5, network.getAdNetworkInfo(), "");
                    }

                    @Override
                    public void onFailure(String error) {
                        CacheSlot slot = activeSlots.get(adConfig);
                        if (slot != null) {
                            // The timer is cancelled before the fallthrough so the timeout task
                            // does not also run the error callback for this network.
                            slot.cancelTimer();
                        }

                        callback.onError(error);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Schedules a one-shot task that tells the network its caching timed out and then runs the
     * error callback, which moves on to the next network. The delay in milliseconds comes from the
     * record through CommonUtils.getCacheDuration. The Timer runs as a daemon, and the callback
     * runs on its thread.
     */
    public final void startCacheTimeout(final CacheSlot slot, final AdConfig adConfig, final ErrorCallback<String> callback) {
        final TimerTask networkDefaultTask = new TimerTask() {
            @Override
            public void run() {
                slot.network.notifyCachingTimeout(adConfig);
                if (slot.network.getAdNetworkInfo() != null) {
                    callback.onError("caching timed out on " + slot.network.getAdNetworkInfo().getId());
                } else {
                    callback.onError("caching timed out ");
                }
            }
        };

        long cacheDuration = CommonUtils.getCacheDuration(slot.network.getAdNetworkInfo());
        slot.cacheTimer = new Timer(true);
        slot.cacheTimer.schedule(networkDefaultTask, cacheDuration);
    }

    // sends Available Event on the cached campaign
    public final void sendAdAvailableTracker(AdNetwork net) {

        // Sends at most one available event until isAdCached resets the flag. The network name is
        // parsed as an integer id; a non-numeric name throws, is logged, and leaves the flag false
        // so a later call tries again.
        if (!adAvailableTracked && AdSdk.getInstance().getContext() != null && net != null) {
            try {
                EventCounter counter = new EventCounter(Integer.parseInt(net.getAdNetworkInfo().getName()),
                        VideoEvent.VIDEO_EVENT_AD_AVAILABLE.getCode(), 1);
                List<EventCounter> counterList = new ArrayList<EventCounter>();
                counterList.add(counter);
                FileLogger.logDebug("Send ad available tracker");
                SendNetworkTrackerTask availableTask = new SendNetworkTrackerTask(AdSdk.getInstance().getContext(), counterList, null);
                availableTask.executeAsync();
                adAvailableTracked = true;
            } catch (Exception e) {
                FileLogger.logErrorThrowable("Could not send ad available tracker", e);
            }
        }
    }

    /**
     * Admits a request only when nothing is being displayed and the config's lock can be taken.
     * The isLocked test only gives a clearer log message; acquireLock's compare-and-set is what
     * lets only one caller win.
     */
    public boolean canStartFetch(AdConfig adConfig) {
        if (currentSlot != null) {
            FileLogger.logInfo(adConfig.toStringForLog() + " already being displayed!");
            return false;
        }

        if (isLocked(adConfig)) {
            FileLogger.logInfo(adConfig.toStringForLog() + " is busy!");
            return false;
        }

        if (!acquireLock(adConfig)) {
            FileLogger.logInfo(adConfig.toStringForLog() + " failed to lock!");
            return false;
        }

        return true;
    }

    /**
     * Returns a native ad built from the first campaign cached by a usable house network, in list
     * order; other networks are not asked.
     */
    public TellalinNativeAd getNativeAd(AdConfig adConfig, List<AdNetwork> adNetworks) {
        FileLogger.logInfo("getTellalinNativeAd requested for: " + adConfig.toStringForLog() + "!");

        if (adNetworks == null) {
            FileLogger.logInfo("CacheAd API still not called !");
            return null;
        }

        AdCampaign adCampaign = null;
        for (final AdNetwork network : adNetworks) {
            if (network != null && network.isInitialised() && network.supportsAdConfig(adConfig)) {
                if (network.isTellalinNetwork()) {
                    adCampaign = ((HouseAdNetwork) network).getCachedAd(adConfig);
                    if (adCampaign != null) {
                        TellalinNativeAd nativeAd = new TellalinNativeAd();
                        nativeAd.setAdCampaign(adCampaign);
                        nativeAd.setAdConfig(adConfig);
                        nativeAd.setAdNetworkInfo(network.getAdNetworkInfo());
                        return nativeAd;
                    }
                }
            }
        }
        // With no native ad found and no fetch running, the slot and lock are cleared so the
        // config can be fetched again.
        if (!isLocked(adConfig)) {
            closeSlot(adConfig);
            releaseLock(adConfig);
        }
        return null;
    }

    /**
     * Checks usable networks in list order and stops at the first with an ad cached. The tracked
     * flag is reset first so each call can send one available event.
     */
    public boolean isAdCached(AdConfig adConfig, List<AdNetwork> adNetworks) {
        FileLogger.logInfo("isAdCached requested for: " + adConfig.toStringForLog() + "!");

        if (adNetworks == null) {
            FileLogger.logInfo("CacheAd API still not called !");
            return false;
        }
        adAvailableTracked = false;
        for (final AdNetwork network : adNetworks) {
            if (network == null || !network.isInitialised() || !network.supportsAdConfig(adConfig))
                continue;

            if (network.isAdCached(adConfig)) {
                sendAdAvailableTracker(network);
                return true;
            }

            // Each supporting network that has nothing cached clears the slot and lock, unless a
            // fetch is running, before the next is checked.
            if (!isLocked(adConfig)) {
                closeSlot(adConfig);
                releaseLock(adConfig);
            }
        }

        return false;
    }

    /**
     * Forwards a back press to the network of every slot. Iterating a ConcurrentHashMap key set
     * tolerates slots being removed during the loop.
     */
    public void dismissActiveAds() {
        Set<AdConfig> adConfigSet = activeSlots.keySet();
        Iterator<AdConfig> iterator = adConfigSet.iterator();
        AdConfig config;
        CacheSlot slot;
        while (iterator.hasNext()) {
            config = iterator.next();
            slot = activeSlots.get(config);
            if (slot != null && slot.network != null) {
                slot.network.onBackPressed();
            }
        }
    }

    public void closeSlot(AdConfig adConfig) {
        // Closing a slot ends the current display state only when it is the displayed slot.
        if (currentSlot != null && currentSlot == activeSlots.get(adConfig)) {
            currentSlot = null;
        }

        // Cancels the slot's timeout before telling the network the ad closed, then drops the
        // slot. A config without a slot is left unchanged.
        if (activeSlots.containsKey(adConfig)) {
            CacheSlot slot = activeSlots.get(adConfig);
            if (slot != null) {
                slot.cancelTimer();
                slot.network.adClosed(adConfig);
            }

            activeSlots.remove(adConfig);
        }
    }

    /**
     * A config that was never locked has no entry and counts as unlocked.
     */
    public final boolean isLocked(final AdConfig adConfig) {
        AtomicBoolean locker = slotLocks.get(adConfig);
        return locker != null && locker.get();
    }

    public final boolean acquireLock(final AdConfig adConfig) {
        FileLogger.logInfo("acquiring lock");

        if (adConfig != null) {
            FileLogger.logInfo("acquiring lock on: " + slotKey(adConfig));

            // putIfAbsent keeps a single AtomicBoolean per config even when two threads both see
            // no entry; compareAndSet then lets only one caller move it from false to true.
            if (slotLocks.get(adConfig) == null)
                slotLocks.putIfAbsent(adConfig, new AtomicBoolean(false));

            return slotLocks.get(adConfig).compareAndSet(false, true);
        } else {
            FileLogger.logInfo("failed to acquire lock, ad-config is null!");
            return false;
        }
    }

    public void releaseLock(final AdConfig adConfig) {
        FileLogger.logInfo("release lock");

        if (adConfig != null) {
            FileLogger.logInfo("release lock on: " + slotKey(adConfig));

            // Releasing an unlocked or never-locked config does nothing, and the entry stays for
            // reuse.
            if (slotLocks.get(adConfig) != null)
                slotLocks.get(adConfig).compareAndSet(true, false);
        } else {
            FileLogger.logInfo("failed to release lock, ad-config is null!");
        }
    }

    /**
     * Pairs the network attempted for a config with the timer that guards its caching timeout.
     */
    public class CacheSlot {
        public AdNetwork network;
        public Timer cacheTimer;
        public final Object timerLock = new Object();

        public CacheSlot(final AdNetwork network) {
            this.network = network;
        }

        /**
         * Repeated calls from success, failure and closeSlot are harmless, because the timer is
         * set to null once cancelled. purge drops the cancelled task from the timer's queue, and
         * timerLock serialises cancels that run at the same time.
         */
        public void cancelTimer() {
            try {
                synchronized (timerLock) {
                    if (cacheTimer != null) {
                        cacheTimer.cancel();
                        cacheTimer.purge();
                        FileLogger.logInfo("caching timeout timer cancelled!");
                    }
                    cacheTimer = null;
                }
            } catch (Throwable th) {
                FileLogger.logThrowable(th);
            }
        }
    }
}
