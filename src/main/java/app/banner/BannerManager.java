/*
 * Keeps one BannerUnit per screen id and drives banner loading through a sorted list of ad
 * networks. loadBanner builds an AdConfig and rejects a container that overlaps any registered
 * container or is not fully visible. Otherwise it adds the container to the screen's unit and
 * calls loadNextNetwork, which walks the network iterator: it skips networks that cannot serve and
 * moves on to the next one when a network's callback fails. Both success and running out of
 * networks end in the unit's scheduleRefresh. destroyBanner and dispatchPermissionResult act on
 * the first unit that holds a given container, and destroyBanner drops a unit once it has no
 * containers left.
 */
package app.banner;

import app.network.task.ResultCallback2;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import ad.campaign.model.AdCampaign;

import app.ads.session.MediationNetworkEvent;
import app.ads.session.SessionManager;
import app.AdSdk;
import app.log.FileLogger;
import app.util.CommonUtils;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.banners.TellalinBannerView;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class BannerManager {

    /**
     * Keyed by screen id; loadBanner adds entries and destroyBanner removes a unit once its last
     * container is gone.
     */
    public HashMap<String, BannerUnit> units = new HashMap<>();

    /**
     * Only the first unit that holds the container gets the result; the break stops the search
     * there.
     */
    public void dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults, TellalinBannerView container) {
        for (Map.Entry<String, BannerUnit> entry : units.entrySet()) {
            BannerUnit unit = units.get(entry.getKey());
            if (unit != null && unit.hasContainer(container)) {
                unit.forwardPermissionResult(requestCode, permissions, grantResults, container);
                break;
            }
        }
    }

    /**
     * Recursive walk over the iterator. prevNetwork and prevFailureData carry the last attempt, so
     * the final failure report names it. Example: with networks [A, B], A is not initialised and B
     * fails with "no fill". A is skipped and passes on "", B's callback passes "no fill", the
     * iterator is then empty, and the report reads "Banner Load Failed ! no fill" with B's info.
     */
    public void loadNextNetwork(final AdConfig config, final ListIterator<AdNetwork> networkIterator, final BannerUnit bannerUnit, final AdNetwork prevNetwork, final String prevFailureData) {
        // An exhausted or null iterator still schedules a refresh, so the unit retries later
        // instead of staying empty.
        if (networkIterator == null || !networkIterator.hasNext()) {
            FileLogger.logError("banner net-itr is null!");
            AdSdk.getInstance().getTracker().notifyAdFailed(config, "Banner Load Failed ! " + prevFailureData, prevNetwork != null ? prevNetwork.getAdNetworkInfo() : null);
            bannerUnit.scheduleRefresh();
            return;
        }
        final AdNetwork network = networkIterator.next();
        // Null, uninitialised or unsupporting networks are skipped without any callback or tracker
        // event.
        boolean canServe = network != null && network.isInitialised() && network.supportsAdConfig(config);

        if (!canServe) {
            // The skipped network becomes prevNetwork, but the earlier failure text is kept.
            loadNextNetwork(config, networkIterator, bannerUnit, network, prevFailureData);
        } else {
            network.loadBannerAd(config, bannerUnit, new ResultCallback2<AdCampaign, String>() {
                @Override
                public void onSuccess(AdCampaign campaign) {
                    // For the Tellalin network, success is only reported later through
                    // onBannerLoaded; a false result from setAdCampaign (resized state or no HTML)
                    // is reported as a failure here.
                    if (campaign != null && network.isTellalinNetwork()) {
                        boolean isScheduled = bannerUnit.setAdCampaign(campaign, network);
                        if (!isScheduled) {
                            AdSdk.getInstance().getTracker().notifyAdFailed(config, "Banner Load scheduled", network.getAdNetworkInfo());
                        }
                    } else {
                        // For other networks the return value is ignored, and loaded is reported
                        // at once, even for a null campaign.
                        bannerUnit.setAdCampaign(campaign, network);
                        AdSdk.getInstance().getTracker().notifyAdLoaded(config, network.getAdNetworkInfo());
                    }
                    // Runs for every success result, including one reported as failed;
                    // scheduleRefresh does nothing while a refresh is already pending.
                    bannerUnit.scheduleRefresh();
                }

                @Override
                public void onFailure(String data) {

                    // The defaulted event needs a context; the fall-through to the next network
                    // happens either way.
                    if (AdSdk.getInstance().getContext() != null) {
                        SessionManager.recordEvent(AdSdk.getInstance().getContext(),
                                network.getAdNetworkInfo().getName(),
                                MediationNetworkEvent.MEDIATION_NETWORK_DEFAULTED);
                    }
                    loadNextNetwork(config, networkIterator, bannerUnit, network, data);

                }
            });
        }

    }


    /**
     * Two phases: clean up the container inside its unit, then drop the unit if that left it
     * empty.
     */
    public void destroyBanner(TellalinBannerView tellalinBannerView) {
        Map.Entry<String, BannerUnit> entry = null;
        for (Map.Entry<String, BannerUnit> entry1 : units.entrySet()) {
            BannerUnit unit = units.get(entry1.getKey());
            if (unit != null && unit.hasContainer(tellalinBannerView)) {
                entry = entry1;
                unit.destroyContainer(tellalinBannerView);
                break;
            }
        }
        // entry stays null when no unit owns the view, and only the log line runs.
        if (entry != null) {
            // Stopping the timer before removal keeps a posted refresh from running on a unit no
            // longer in the map; a later loadBanner for this screen builds a new unit.
            if (entry.getValue().getContainers().isEmpty()) {
                entry.getValue().stopRefresh();
                units.remove(entry.getKey());
            }
        }
        FileLogger.logDebug("Destroyed Banner bannerUnitMap size :" + units.size());
    }

    /**
     * The delegate is registered before the checks, so the overlap and visibility failures below
     * reach it.
     */
    public void loadBanner(final String screenId, final TellalinBannerView container, final List<AdNetwork> sortedNetworks, TellalinAds.TellalinAdDelegate delegate) {
        AdConfig config = new AdConfig(screenId);
        config.adFormat = AdFormat.BANNER;
        config.isRewarded = false;
        if (delegate != null) {
            AdSdk.getInstance().getTracker().delegates.put(config, delegate);
        }

        // Runs before addContainer. A container already registered in any unit counts as
        // overlapping, so a second loadBanner for the same view fails here.
        if (isOverlapping(container)) {
            FileLogger.logError("banner overlapping!");
            AdSdk.getInstance().getTracker().notifyAdFailed(config, "banner container overlapping with one of existing banners.", null);
            return;
        }
        // Passes when the view is VISIBLE and its local visible rect reaches its full size.
        if (!(container.getVisibility() == View.VISIBLE && isFullyVisible(container))) {
            AdSdk.getInstance().getTracker().notifyAdFailed(config, "container is not visible on screen for " + screenId, null);
            return;
        }
        // Sizes are stored in dp when a context exists, otherwise as raw pixels.
        if (AdSdk.getInstance().getContext() != null) {
            config.sWidth = CommonUtils.pxToDp(AdSdk.getInstance().getContext(), container.getWidth());
            config.sHeight = CommonUtils.pxToDp(AdSdk.getInstance().getContext(), container.getHeight());

        } else {
            config.sWidth = container.getWidth();
            config.sHeight = container.getHeight();
        }
        // An existing unit keeps the AdConfig it was built with; this call's config is used only
        // for the first load below, while later refreshes use the unit's stored config.
        BannerUnit unit = units.get(screenId);
        if (unit == null) {
            unit = new BannerUnit(config, this);
            units.put(screenId, unit);
        }
        unit.addContainer(container);
        ListIterator<AdNetwork> networkIterator = sortedNetworks.listIterator();
        // Starts from the first network with no previous network and empty failure text.
        loadNextNetwork(config, networkIterator, unit, null, "");
    }

    public final boolean isOverlapping(ViewGroup poktViewLayout) {
        for (Map.Entry<String, BannerUnit> entry : units.entrySet()) {
            BannerUnit unit = units.get(entry.getKey());
            if (unit != null && unit.overlapsContainer(poktViewLayout)) {
                return true;
            }
        }
        return false;
    }

    /**
     * getLocalVisibleRect gives the unclipped part in the view's own coordinates, and only the
     * right and bottom edges are compared. Example: a 320x50 view half scrolled off the bottom
     * yields bottom 25, and 25 != 50 returns false.
     */
    public final boolean isFullyVisible(ViewGroup container) {
        Rect containerRect = new Rect();
        container.getLocalVisibleRect(containerRect);
        return containerRect.right == container.getWidth() && containerRect.bottom == container.getHeight();
    }
}
