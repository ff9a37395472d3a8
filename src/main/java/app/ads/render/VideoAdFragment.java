/*
 * Shows a video ad inline inside a host that supplies the TellalinNativeAdLayout and scroll hooks
 * through AdHost. When the view is created, the fragment fills the host layout with the ad and
 * registers scrolling. It starts playback only if most of the player is on screen, and otherwise
 * marks the host as paused by scroll. playVideo and pauseVideo set the play button state and drive
 * the presenter. Closing hides the controls, reports to AdSdk and may destroy the player, and
 * destruction always asks the host layout to destroy it.
 */
package app.ads.render;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import app.AdSdk;
import ad.campaign.model.AdCampaign;
import app.log.FileLogger;

import com.tellalin.sdk.pokktnativead.TellalinNativeAdLayout;

public class VideoAdFragment extends app.ad.fragment.VideoAdFragment {

    /**
     * Must be set through setHost before onViewCreated, because the lifecycle methods call it
     * without a null check.
     */
    public AdHost host;
    /**
     * Chooses between the first start of the video view and a presenter resume after a pause.
     */
    public boolean playbackStarted = false;
    /**
     * Set only when onAdClosed gets adFinished true, and then passed to notifyAdClosed on this and
     * later closes.
     */
    public boolean userClosed;
    /**
     * Makes the teardown branch in onAdClosed run at most once.
     */
    public boolean handled;

    public void setHost(AdHost host) {
        this.host = host;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public AdCampaign getCampaign() {
        return campaign;
    }

    /**
     * Counts the player as visible only when part of it is on screen and the visible rectangle
     * covers at least two thirds of its width and height. For example, a 600 px tall layout with
     * 300 px showing gives a ratio of 2.0, which is above 1.5, so it counts as hidden. With 450 px
     * showing the ratio is about 1.33, so it counts as visible.
     */
    public boolean isPlayerVisible() {
        Rect rect = new Rect();
        boolean visible = host.getPlayerLayout() != null && host.getPlayerLayout().getGlobalVisibleRect(rect);
        if (visible) {
            float widthRatio = host.getPlayerLayout().getWidth() / (float) rect.width();
            float heightRatio = host.getPlayerLayout().getHeight() / (float) rect.height();
            if (heightRatio > 1.5 || widthRatio > 1.5) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public void pauseVideo() {
        // Does nothing while the play button state is 3. When it acts, it sets state 2 before
        // pausing the presenter.
        if (host.getPlayerLayout() != null && presenter != null && 3 != presenter.adLayout.getScreenLayout().getOSPlayButton().getState()) {
            presenter.adLayout.getScreenLayout().getOSPlayButton().setState(2);
            presenter.pausePlayback();
        }
    }

    public void playVideo() {
        if (host.getPlayerLayout() != null && presenter != null && 3 != presenter.adLayout.getScreenLayout().getOSPlayButton().getState()) {
            presenter.adLayout.getScreenLayout().getOSPlayButton().setState(1);
            // The first call starts the video view directly, and later calls resume through the
            // presenter.
            if (playbackStarted)
                presenter.resumeVideo();
            else {
                playbackStarted = true;
                presenter.adLayout.getTellalinVideoView().start();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Makes the ad layout fill and centre inside the host's player layout.
        presenter.adLayout.setLayoutParams(layoutParams);
        host.setScrollListener();
        // Plays at once only if this is the first start and the size test passes. Otherwise,
        // unless the play button is already in state 2, the host is told that playback is paused
        // because of scrolling.
        if (isPlayerVisible() && !playbackStarted) {
            playbackStarted = true;
            presenter.adLayout.getTellalinVideoView().start();
        } else if (host.getPlayerLayout() != null && presenter != null && 2 != presenter.adLayout.getScreenLayout().getOSPlayButton().getState()) {
            host.setPausedDueToScroll(true);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FileLogger.logDebug("Destroy");

        // The presenter or its layout may be missing here, so hiding is skipped in that case.
        if (presenter != null && presenter.adLayout != null) {
            presenter.removeFeedbackViews();
            presenter.adLayout.setVisibility(View.GONE);
        }

        // Runs on every destroy that has a host layout, whatever onAdClosed did before.
        if (host.getPlayerLayout() != null) {
            host.getPlayerLayout().destroyPlayer();
        }
    }

    @Override
    public void onAdShown() {
        presenter.refreshViews();
        AdSdk.getInstance().getTracker().notifyAdFailed(config, "Failed to play ad", networkInfo);
        host.getPlayerLayout().destroyPlayer();
    }

    @Override
    public void onAdPaused() {
        presenter.setPlayImage(1);
    }

    @Override
    public void onAdClosed(boolean showTellalinAdView, boolean adFinished) {
        // A finished ad records userClosed, hides the clickthrough, branding, progress, mute,
        // duration and info views, and refreshes before the shared close steps.
        if (adFinished) {
            userClosed = adFinished;
            presenter.setPlayImage(3);
            presenter.setViewVisibility("tellalin_tag_clickthrough_button", View.GONE);
            presenter.setViewVisibility("tellalin_tag_branding_button", View.GONE);
            presenter.setViewVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
            presenter.setViewVisibility("tellalin_tag_video_progress_bar", View.GONE);
            presenter.setViewVisibility("tellalin_tag_mute_button", View.GONE);
            presenter.setViewVisibility("tellalin_tag_tv_total_duration", View.GONE);
            presenter.setViewVisibility("tellalin_tag_info_pop_up", View.GONE);
            presenter.setViewVisibility("tellalin_tag_trigger_info_button", View.GONE);
            presenter.refreshViews();
        }

        FileLogger.logDebug("########## CAMPAIGN LIFE CYCLE FINISHED ##########");
        // These steps run on every close: pause, show play image 3 and refresh.
        presenter.pausePlayback();
        presenter.setPlayImage(3);
        presenter.refreshViews();
        // The close is reported only when a config exists, and it carries userClosed rather than
        // this call's adFinished.
        if (config != null) {
            AdSdk.getInstance().notifyAdClosed(config, networkInfo, userClosed);
        }
        // Teardown is tried at most once, and skipped when the Tellalin view is still shown or the ad
        // finished.
        if (!handled) {
            handled = true;
            if (showTellalinAdView || adFinished) return;
            host.getPlayerLayout().destroyPlayer();
        }
    }

    /**
     * The embedding code implements this. getPlayerLayout may return null, which isPlayerVisible,
     * pauseVideo, playVideo and onDestroy check for.
     */
    public interface AdHost {
        void setScrollListener();

        TellalinNativeAdLayout getPlayerLayout();

        void setPausedDueToScroll(boolean pausedDueToScroll);
    }
}
