/*
 * Holds one screen's banner state: its containers, the current campaign and network, one presenter
 * per container, and a refresh timer on the main looper. BannerManager hands in campaigns through
 * setAdCampaign, which tears down old MRAID layouts in every container and attaches a new
 * presenter to each. Those presenters report back through the BannerListener methods.
 * scheduleRefresh posts refreshTask after the campaign timeout. When allowed, the task clears the
 * containers and asks the manager to load again, which ends in another scheduleRefresh.
 * resizeCount and refreshScheduled are shared between the timer and the callbacks.
 */
package app.banner;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import ad.campaign.model.AdCampaign;

import app.ads.moat.MoatTrackerManager;
import app.AdSdk;
import app.log.FileLogger;
import app.util.CommonUtils;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.userinterface.view.layout.TellalinMRAIDViewLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class BannerUnit implements BannerListener {

    public final AdConfig adConfig;
    public final BannerManager manager;
    /**
     * Kept in insertion order without duplicates, because addContainer checks contains first.
     */
    public final ArrayList<TellalinBannerView> containers = new ArrayList<>();

    /**
     * Checks run in order: a resized or expanded banner reschedules, no containers stops the
     * timer, and any container not shown reschedules. Only when all pass does it clean every
     * container and restart the networks from the first.
     */
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            FileLogger.logInfo("refreshing available banners...");
            if (resizeCount > 0) {
                FileLogger.logInfo("a banner is resized or expanded, aborting refresh!");
                // The flag must be cleared first, because scheduleRefresh does nothing while it is
                // set.
                refreshScheduled = false;
                scheduleRefresh();
                return;
            }
            if (getContainers().size() == 0) {
                FileLogger.logInfo("no container found, aborting refresh!");
                stopRefresh();
                return;
            }
            // One hidden container is enough to skip the refresh for all of them.
            for (TellalinBannerView container : getContainers()) {
                if (!container.isShown()) {
                    FileLogger.logInfo("banner is in background, aborting refresh!");
                    refreshScheduled = false;
                    break;
                }
            }
            // When run from a handler post the flag is still true from scheduleRefresh. Through
            // refreshBanners it is already false, so that path reschedules here instead of
            // loading.
            if (!refreshScheduled) {
                scheduleRefresh();
                return;
            }
            List<AdNetwork> networks = AdSdk.getInstance().getAdNetworks();
            // Uses the SDK's current network list, not the sorted list given to loadBanner, and
            // passes the current network as prevNetwork.
            if (networks != null && resizeCount <= 0) {
                ListIterator<AdNetwork> networkIterator = networks.listIterator();
                for (TellalinBannerView viewGroup : getContainers()) {
                    cleanupContainer(viewGroup);
                }
                manager.loadNextNetwork(adConfig, networkIterator, BannerUnit.this, network, "");

            }
            // Cleared after the load starts, so the next scheduleRefresh can post again.
            refreshScheduled = false;
        }
    };
    /**
     * Posts run on the main thread; refreshBanners runs the task on the caller's thread instead.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public AdCampaign campaign;
    /**
     * Set by setAdCampaign before the HTML check, so even a rejected campaign changes which
     * network later tracker calls name.
     */
    public AdNetwork network = null;
    public BannerPresenter presenter;
    /**
     * Incremented for each expand or resize and reset to zero on close; a value above zero blocks
     * both refresh and new campaigns.
     */
    public int resizeCount = 0;
    /**
     * True while a refreshTask post is pending; it makes scheduleRefresh a no-op.
     */
    public boolean refreshScheduled = false;
    /**
     * One presenter per container; a presenter is released when replaced or when its container is
     * cleaned up.
     */
    public HashMap<TellalinBannerView, BannerPresenter> presenters = new HashMap<>();

    public BannerUnit(AdConfig viewConfig, BannerManager manager) {
        this.adConfig = viewConfig;
        this.manager = manager;
    }

    @Override
    public void onBannerLoaded() {
        FileLogger.logDebug("Banner Loaded for screen : " + adConfig.screenId);
        // Relies on network having been set by setAdCampaign before the presenter reports loaded.
        AdSdk.getInstance().getTracker().notifyAdLoaded(adConfig, network.getAdNetworkInfo());
    }

    @Override
    public void onBannerUnloaded() {
        FileLogger.logDebug("Banner UnLoaded for screen : " + adConfig.screenId);
        // Unloading restarts the refresh timer through refreshBanners.
        refreshBanners();
    }


    public void forwardPermissionResult(int requestCode, String[] permissions, int[] grantResults, TellalinBannerView container) {
        BannerPresenter presenter = presenters.get(container);
        // Forwards only when that container's presenter has an image request.
        if (presenter != null && presenter.getImageRequest() != null) {
            presenter.getImageRequest().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void addContainer(final TellalinBannerView container) {
        if (!containers.contains(container)) {
            containers.add(container);
        }
    }

    /**
     * Returns true only when the campaign was attached to every container. It returns false when
     * resized, when the campaign or its HTML template is null or blank, or when anything throws.
     * Example: with resizeCount 1 it returns false without touching network or campaign.
     */
    public boolean setAdCampaign(AdCampaign campaign, AdNetwork network) {

        try {

            if (resizeCount > 0) {
                FileLogger.logInfo("ignoring setting ad-campaign, banner is in resized state!");
                return false;
            }

            this.network = network;

            if (campaign == null || !CommonUtils.isValidString(campaign.getHtmlTemplate(null))) {
                return false;
            }

            this.campaign = campaign;
            int screenAttachedCounts;
            TellalinBannerView container;
            // First pass: tears down every existing MRAID layout in every container before any new
            // presenter is attached.
            for (screenAttachedCounts = 0; screenAttachedCounts < containers.size(); screenAttachedCounts++) {
                container = containers.get(screenAttachedCounts);
                int childCount = container.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    final View innerView = container.getChildAt(i);
                    if (innerView instanceof TellalinMRAIDViewLayout) {
                        TellalinMRAIDViewLayout prev = (TellalinMRAIDViewLayout) container.getChildAt(i);

                        if (prev != null) {
                            prev.g();
                            prev.removeAllViews();
                            prev.l();
                            container.removeView(prev);

                        } else {
                            FileLogger.logError("TellalinMRAIDViewLayout Null");
                        }
                    }
                }
            }
            // The Moat tracker is started once per campaign, and only if there is at least one
            // container.
            if (containers.size() > 0) {
                MoatTrackerManager.getInstance().initTracker(campaign);
            }

            for (screenAttachedCounts = 0; screenAttachedCounts < containers.size(); screenAttachedCounts++) {

                container = containers.get(screenAttachedCounts);
                TellalinBannerView finalContainer = container;
                // The field keeps only the last presenter; each container's presenter is kept in the
                // map, and cleanupContainer releases it.
                presenter = new BannerPresenter(container.getContext(), campaign, network.getAdNetworkInfo(), adConfig);
                presenter.setListener(BannerUnit.this);
                presenter.attachTo(finalContainer);
                // The presenter it replaces for this container has its OMID session released.
                BannerPresenter previous = presenters.put(container, presenter);
                if (previous != null) {
                    previous.releaseResources();
                }
            }
            return true;

        } catch (Throwable e) {
            FileLogger.logErrorThrowable("[BannerUnit][setAdCampaignForBanner]", e);
        }
        return false;
    }

    /**
     * True if the view is already registered, or if its on-screen rect intersects that of any
     * registered container that is shown. Hidden containers are compared only by identity.
     * Rect.intersects needs real overlap: candidate bottom 50 and container top 50 only touch and
     * give false, while top 40 gives true.
     */
    public boolean overlapsContainer(ViewGroup container) {
        for (int i = 0; i < containers.size(); i++) {
            final ViewGroup c = containers.get(i);
            if (container.equals(c)) {
                return true;
            }
            if (c.isShown()) {
                Rect rect = new Rect();
                container.getGlobalVisibleRect(rect);
                Rect rect2 = new Rect();
                c.getGlobalVisibleRect(rect2);
                if (Rect.intersects(rect, rect2)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onBannerResized(int state) {
        FileLogger.logDebug("Banner Expanded or resized for screen : " + state);
        // Expanded (1) and resized (2) both increment the count and closed (0) resets it to zero.
        if (state > 0) {
            this.resizeCount += 1;
        } else {
            this.resizeCount = 0;
        }

        // resizeCount is updated even when no tracker call can be made because adConfig or network
        // is null.
        if (adConfig != null && network != null) {
            if (state == 1) {
                AdSdk.getInstance().getTracker().notifyBannerExpanded(adConfig, network.getAdNetworkInfo());
            } else if (state == 2) {
                AdSdk.getInstance().getTracker().notifyBannerResized(adConfig, network.getAdNetworkInfo());
            } else if (state == 0) {
                AdSdk.getInstance().getTracker().notifyBannerClosed(adConfig, network.getAdNetworkInfo());
            }
        }
    }

    @Override
    public void onBannerLoadFailed(String errorMessage) {
        FileLogger.logDebug("Banner Load Failed for screen : " + adConfig.screenId);

        // Reports the failure once, whatever the containers hold.
        AdSdk.getInstance().getTracker().notifyAdFailed(adConfig, errorMessage, network != null ? network.getAdNetworkInfo() : null);
    }


    /**
     * Releases the container's presenter, tears down its MRAID layouts, and asks the network to
     * destroy its banner ad for every other child, then empties the container. The container stays
     * in the list; destroyContainer also removes it.
     */
    public final void cleanupContainer(TellalinBannerView container) {

        FileLogger.logInfo("Banner container cleanup");
        if (container == null) {
            return;
        }

        BannerPresenter containerPresenter = presenters.remove(container);
        if (containerPresenter != null) {
            containerPresenter.releaseResources();
        }

        int childCount = container.getChildCount();

        for (int i = 0; i < childCount; i++) {

            final View innerView = container.getChildAt(i);
            if (innerView instanceof TellalinMRAIDViewLayout) {
                final TellalinMRAIDViewLayout prev = (TellalinMRAIDViewLayout) container.getChildAt(i);
                if (prev != null) {
                    prev.g();
                    prev.removeAllViews();
                    prev.l();
                }
            } else if (network != null) {
                // Called once per non-MRAID child, so several such children mean several destroy
                // calls.
                network.destroyBannerAd(adConfig);
            }
        }
        container.removeAllViews();
    }

    public List<TellalinBannerView> getContainers() {
        return containers;
    }

    public boolean hasContainer(TellalinBannerView container) {
        return containers.contains(container);
    }

    /**
     * Cancels any pending post, then runs the task at once with the flag false. By the trace at
     * the flag check, this path only reschedules or stops and never loads, so its effect is a
     * fresh timer.
     */
    public final void refreshBanners() {
        if (refreshScheduled) {
            stopRefresh();
        }
        refreshTask.run();
    }

    public void destroyContainer(TellalinBannerView container) {
        FileLogger.logInfo("Banner container destroy");
        // Cleanup runs before removal because it needs the presenter map entry and the views.
        cleanupContainer(container);
        containers.remove(container);
    }


    public void stopRefresh() {
        handler.removeCallbacks(refreshTask);
        refreshScheduled = false;
    }

    /**
     * The default timeout is 60 000 ms; a campaign supplies its own timeout in ms, as postDelayed
     * takes. A timeout of -1000 stops refreshing. Example: a campaign timeout of 30000 posts the
     * task 30 s later, and only one post is pending at a time.
     */
    public void scheduleRefresh() {
        if (!refreshScheduled) {
            long timeout = 60 * 1000;
            if (campaign != null) {
                timeout = campaign.getTimeout();
            }
            if (timeout == -1000) {
                stopRefresh();
            } else {
                handler.postDelayed(refreshTask, timeout);
                refreshScheduled = true;
            }
        }
    }

}
