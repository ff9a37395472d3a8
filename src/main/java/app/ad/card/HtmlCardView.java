/*
 * Shows a start or end HTML card through an MraidController and acts as that controller's callback
 * listener. createView must run before show, since show, showCard and closeCard all use the
 * controller. show starts from HTML already stored on the creative, or fetches it from the content
 * URL. The controller's onResume callback runs showCard, which starts a TTL countdown, fires the
 * view event and pauses the host. Expiry, dismissal, the onUnmute callback and the page's
 * closeVideoActivity bridge all end in closeCard, which fires close tracking and reports the close
 * to the host.
 */
package app.ad.card;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.JavascriptInterface;

import app.ad.VideoEvent;
import app.api.AdViewCallback;
import app.log.FileLogger;
import app.model.AdRecord;
import app.util.DeviceInfo;
import app.util.ValidationUtils;

import ad.campaign.model.AdCampaign;
import ad.campaign.model.AdCreative;

import app.AdSdk;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.userinterface.view.layout.TellalinMRAIDViewLayout;

public class HtmlCardView extends AbstractAdCard implements AdViewCallback {
    /**
     * Placement given by the first constructor; the second constructor leaves it at its default.
     */
    private int cardIndex = 0;
    protected VideoAdListener host;
    private TellalinMRAIDViewLayout mraidLayout;
    protected MraidController mraidController;
    private AdCreative card;

    /**
     * Loads the creative of the given type at once, so its tracking events are ready before show.
     */
    public HtmlCardView(Context context, int placement, VideoAdListener host, AdCampaign campaign,
                        AdRecord networkInfo, AdConfig adConfig) {
        super(context, campaign, networkInfo, adConfig);
        this.host = host;
        cardIndex = placement;
        loadCard();
    }

    /**
     * Defers loading; show later loads the creative with cardIndex left at 0.
     */
    public HtmlCardView(Context context, VideoAdListener host, AdCampaign campaign,
                        AdRecord networkInfo, AdConfig adConfig) {
        super(context, campaign, networkInfo, adConfig);
        this.host = host;
    }

    @Override
    public void onTimerTick(long millisUntilFinished) {
    }

    @Override
    public View createView() {

        // A secondary ad gets a creative id of app name, underscore and placement, for example
        // name_2 for placement 2.
        if (context instanceof TellalinAdActivity && ((TellalinAdActivity) context).isSecondaryAd) {
            String creativeId = campaign.getAppName() + "_" + cardIndex;
            mraidController = new MraidController(context, true, true, creativeId, 1);
        } else mraidController = new MraidController(context, true, 1);
        mraidController.setListener(this);
        mraidLayout = (TellalinMRAIDViewLayout) mraidController.getView();
        return mraidLayout;
    }

    @Override
    public void onTimerFinished() {
        closeCard();
    }

    @Override
    public void onDismissed() {
        closeCard();
    }

    @Override
    public void onPause2() {
        // Stops only a countdown that has ticked at least once; remainingMillis keeps its
        // position.
        if (timerRunning) {
            stopTimer();
        }
    }

    @Override
    public void onResume2() {
        // Restarts from the last tick value; the earlier stopTimer cleared the timer, so
        // startTimer can create a new one.
        if (timerRunning) {
            startTimer(remainingMillis, 1);
        }
    }

    /**
     * The replay button fires replay tracking and mutes the campaign so fireEvent stays silent in
     * the next run. It then relaunches TellalinAdActivity with the campaign, config and network
     * info; SINGLE_TOP with CLEAR_TOP reuses an instance already on the stack. Failures are
     * reported to the SDK and logged.
     */
    @Override
    public void onViewClicked(View view) {
        switch ((String) view.getTag()) {
            case "tellalin_tag_replay_image_view":
                try {

                    fireReplayEvents();

                    campaign.muted = true;
                    Intent intent = new Intent(context, TellalinAdActivity.class);
                    intent.putExtra("AD_CAMPAIGN", campaign);
                    intent.putExtra("AD_CONFIG", getAdConfig());
                    intent.putExtra("AD_NETWORK_INFO", networkInfo);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);

                } catch (Exception e) {
                    AdSdk.getInstance().reportError(getAdConfig(), "error showing ad: "
                            + getAdConfig().toStringForLog() + ", message: " + e.getMessage(), getNetworkInfo());
                    FileLogger.logThrowable(e);
                }
                break;
        }
    }

    /**
     * Placement 1 counts as a start card; any other placement counts as an end card.
     */
    private void fireClick() {
        VideoEvent event;
        if (1 == card.getPlacement()) {
            event = VideoEvent.VIDEO_EVENT_START_CARD_CLICK;
        } else {
            event = VideoEvent.VIDEO_EVENT_END_CARD_CLICK;
        }
        fireEvent(event);
    }

    private void showCard() {

        // cacheTtl is in seconds: 5 gives a 5000 ms countdown, and 0 or less leaves the card shown
        // with no timer.
        long TTL = card.getCacheTtl();
        if (TTL > 0) {
            remainingMillis = TTL * 1000;
            startTimer(remainingMillis, 1);
        }

        VideoEvent event;
        if (1 == card.getPlacement()) {
            event = VideoEvent.VIDEO_EVENT_START_CARD_VIEW;
        } else {
            event = VideoEvent.VIDEO_EVENT_END_CARD_VIEW;
            // Only an end card under end-card replay mode shows the layout's n view.
            if (campaign.getReplayMode() == AdCampaign.ReplayMode.REPLAY_MODE_END_CARD) {
                mraidLayout.n
                        .setVisibility(View.VISIBLE);
            }
        }

        fireEvent(event);

        // Tells the host the card is now on screen in place of playback.
        host.onAdPaused();
    }

    @Override
    public VideoAdProvider.AdCardBridge getVideoAdView() {
        return new CardBridge(context);
    }

    /**
     * An end card fires END_CARD_CLOSE and then CLOSE_LINEAR; a start card fires START_CARD_CLOSE
     * only. The host is told with the same arguments either way.
     */
    protected void closeCard() {
        stopTimer();

        VideoEvent event;
        // Falls back to the placement when card is still null, for example when show failed to find a creative.
        if (1 == (card != null ? card.getPlacement() : cardIndex)) {
            event = VideoEvent.VIDEO_EVENT_START_CARD_CLOSE;
        } else {
            fireEvent(VideoEvent.VIDEO_EVENT_END_CARD_CLOSE);
            event = VideoEvent.VIDEO_EVENT_CLOSE_LINEAR;
        }

        fireEvent(event);
        // The controller is paused and its sensors unregistered before the host is told, so the
        // page stops before the host acts on the close.
        mraidController.pause();
        mraidController.unregisterSensors();
        host.onAdClosed(false, true);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
        showCard();
    }

    /**
     * Callback from the controller registered in createView; this card treats it as a click and
     * fires the click event.
     */
    @Override
    public void onMute() {
        fireClick();
    }

    @Override
    public void onUnmute() {
        // This callback closes the card, firing close tracking.
        closeCard();
    }

    private void loadCard() {
        card = campaign.getCreativeByType(cardIndex);
        if (card != null) {
            trackingEvents = card.getTrackingEvents();
        }
    }

    @Override
    public void show() {
        if (card == null) {
            loadCard();
        }

        try {
            String source = card.getSourceUrl();

            // HTML prefetched by preFetchHtmlCard is already on the creative, so it is started
            // directly and the fetch event is fired.
            if (ValidationUtils.isNonEmpty(source)) {
                mraidController.startAd(source, campaign.getCtaText(), this);
                fireEvent(VideoEvent.VIDEO_EVENT_END_CARD_FETCH);
            } else {
                // Only a TellalinAdActivity context can carry the secondary flag.
                if (context instanceof TellalinAdActivity && ((TellalinAdActivity) context).isSecondaryAd) {
                    // A secondary ad with no network starts with empty HTML instead of trying to
                    // fetch.
                    if (!DeviceInfo.isNetworkConnected(context)) {
                        mraidController.startAd("", campaign.getCtaText(), this);
                        return;
                    }
                    mraidController.fetchAd(card.getContentUrl(), campaign.getCtaText(), this);
                } else {
                    mraidController.fetchAd(card.getContentUrl(), campaign.getCtaText(), this);
                }
            }
        } catch (Throwable e) {
            // A creative that is still null throws on the source lookup and lands here too.
            FileLogger.logErrorThrowable("Show HTML card failed", e);
            closeCard();
        }
    }

    /**
     * Returned by getVideoAdView; its annotated method can be called from page script to close the
     * card.
     */
    private class CardBridge implements VideoAdProvider.AdCardBridge {
        CardBridge(Context context) {
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void closeVideoActivity() {
            FileLogger.logInfo("ImageCardViewer Closed");
            closeCard();
        }
    }
}
