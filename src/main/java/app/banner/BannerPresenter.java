/*
 * Shows one banner campaign in a container as an MRAID layout and turns the layout's callbacks
 * into BannerListener calls. attachTo builds the layout and adds it to the container, and the
 * layout then reports back through MraidListener methods. The mapping goes by callback, not by
 * name: onHideRequested reports loaded, onExpandRequested reports a load failure, onCloseRequested
 * reports expanded (1), onResizeRequested reports resized (2), onDetach reports closed (0) and
 * onLayoutReady reports unloaded. Most other card lifecycle methods are left empty.
 */
package app.banner;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import ad.campaign.model.AdCampaign;

import app.ad.card.AbstractAdCard;
import app.ad.card.VideoAdProvider;
import app.api.MraidListener;
import app.AdSdk;
import app.log.FileLogger;
import app.model.AdRecord;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.userinterface.view.layout.TellalinMRAIDViewLayout;

import ads.omid.OmidManager;

public class BannerPresenter extends AbstractAdCard implements MraidListener {
    /**
     * Set through setListener; each callback that notifies checks it for null first.
     */
    public BannerListener listener;
    /**
     * Null until attachTo, and set back to null after a feedback click-through in onEventTrack.
     */
    public TellalinMRAIDViewLayout layout;

    public BannerPresenter(Context context, AdCampaign camp, AdRecord rec, AdConfig viewConfig) {
        super(context, camp, rec, viewConfig);
    }

    @Override
    public void show() {

    }

    @Override
    public void onPause2() {
        FileLogger.logDebug("Banner paused");
    }

    @Override
    public void onResume2() {
        FileLogger.logDebug("Banner Resumed");
    }

    @Override
    public void onDismissed() {

    }

    @Override
    public void onTimerTick(long time) {

    }

    @Override
    public void onTimerFinished() {

    }


    @Override
    public View createView() {
        return null;
    }

    @Override
    public void onReady() {

    }

    @Override
    public void onLayoutReady(TellalinMRAIDViewLayout layout) {
        // In BannerUnit an unloaded banner triggers refreshBanners at once.
        if (listener != null) {
            listener.onBannerUnloaded();
        }
    }

    @Override
    public void onVolumeChanged(float percent) {

    }

    @Override
    public void onViewClicked(View drawView) {
        // Dispatch goes by the view's String tag; tags other than these two do nothing.
        switch ((String) drawView.getTag()) {
            case "tellalin_tag_mraid_web_view":
                // A tap on the web view counts as an ad click with this card's config and network
                // info.
                AdSdk.getInstance().getTracker().notifyAdClicked(getAdConfig(), getNetworkInfo());
                break;
            case "tellalin_tag_trigger_info_button":
                if (layout != null) {
                    layout.infoOverlay.onInfoButtonClick(drawView);
                }
                break;

        }
    }


    @Override
    public void onEventTrack(String type, String event, String redirectUrl) {
        try {
            // When submitFeedback reports a click-through, the layout is torn down, emptied and
            // dropped, so the next attachTo starts fresh. Any throwable is only logged.
            boolean performClicked = layout.infoOverlay.infoPanel.submitFeedback(context, type, event, redirectUrl, this.campaign, "0");
            if (performClicked && layout != null) {
                layout.g();
                layout.removeAllViews();
                layout.l();
                this.layout = null;
            }
        } catch (Throwable e) {
            FileLogger.logThrowable(e);
        }
    }


    @Override
    public boolean onResizeRequested(TellalinMRAIDViewLayout tellalinMRAIDViewLayout, int x, int y, int w, int h) {
        if (listener != null) {
            // Always accepts the resize, returning true after reporting state 2.
            this.listener.onBannerResized(2);
        }
        return true;
    }

    @Override
    public void onExpandRequested(TellalinMRAIDViewLayout tellalinMRAIDViewLayout, String s) {
        // The message the layout passes becomes the failure text handed to the listener.
        FileLogger.logInfo("banner load failed and error message is: " +s);
        if (listener != null) {
            this.listener.onBannerLoadFailed(s);
        }
    }

    @Override
    public void onSetDimensions(String id, float width, float height, float densityScale) {

    }

    @Override
    public void onAlphaChanged(float i) {

    }

    @Override
    public void onStoreEvent(String event, String label) {

    }

    @Override
    public void onNotify(String text, String extraArgs) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onOpenUrl(String uri, String jsCallBackGuid) {

    }

    /**
     * Ends the OMID session through the shared manager; BannerUnit calls this when it replaces or
     * cleans up this presenter.
     */
    public void releaseResources() {
        OmidManager.getInstance().destroySession();
    }

    @Override
    public void onCloseRequested(TellalinMRAIDViewLayout tellalinMRAIDViewLayout) {
        FileLogger.logInfo("banner expanded!");
        if (listener != null) {
            this.listener.onBannerResized(1);
        }
    }

    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    @Override
    public VideoAdProvider.AdCardBridge getVideoAdView() {
        return null;
    }

    /**
     * Replaces any layout left over from an earlier attach, so a container holds at most one
     * layout from this presenter. The new layout reuses the container's own LayoutParams.
     */
    public void attachTo(ViewGroup viewGroup) {
        // A previous layout may still be attached; destroy it before creating a new one.
        if (layout != null) {
            FileLogger.logError("[TellalinBannerPresenter] Destroying again which suppose to be done earlier");
            layout.removeAllViews();
            layout.webView.destroy();
            layout = null;
        }
        layout = new TellalinMRAIDViewLayout(context, true);
        layout.a(campaign.getCtaText(), campaign.getHtmlTemplate(context), this, 5, this);
        layout.setLayoutParams(viewGroup.getLayoutParams());
        viewGroup.addView(layout);
    }

    @Override
    public void onHideRequested(TellalinMRAIDViewLayout tellalinMRAIDViewLayout) {
        FileLogger.logInfo("banner loaded!");
        // 8 and 0 are View.GONE and View.VISIBLE; the info button is shown only when
        // shouldShowFeedback allows it.
        int showFeedback = 8;
        if (shouldShowFeedback()) {
            layout.enableInfoButton();
            showFeedback = 0;
        }
        onPlayVideo("tellalin_tag_trigger_info_button", showFeedback);

        // A campaign with companion ads gets a native OMID session, otherwise a web-view session;
        // both need layout to be attached.
        if (campaign.getCompanionAds() != null && campaign.getCompanionAds().size() > 0) {
            OmidManager.getInstance().registerNativeSession(layout.webView, campaign.getCompanionAds(), layout.getSubViews());
        } else {
            OmidManager.getInstance().registerWebViewSession(layout.webView, layout.getSubViews());
        }
        if (listener != null) {
            this.listener.onBannerLoaded();
        }

    }

    @Override
    public void onShowRequested(TellalinMRAIDViewLayout tellalinMRAIDViewLayout) {

    }

    @Override
    public void onPlayVideo(String guid, int hideWebView) {
        // Sets the visibility of the overlay element with the given tag, so layout must be
        // non-null.
        layout.infoOverlay.setElementVisibility(guid, hideWebView);
    }

    /**
     * Reported as closed (0), which resets the unit's resize count.
     */
    @Override
    public void onDetach(TellalinMRAIDViewLayout tellalinMRAIDViewLayout) {
        FileLogger.logInfo("banner closed!");
        if (listener != null) {
            this.listener.onBannerResized(0);
        }
    }
}
