/*
 * Plays a campaign's HTML in the web view of an AdContainerView and exposes a JavaScript bridge
 * named "Android". show fires the play-button event and loads the HTML with the OM script
 * injected. It uses the CTA text as the base URL when that text is a valid URL. It then sets the
 * info button's visibility and calls the listener's onAdPaused. Closing goes through closeAd and
 * scheduleClose, which wait 1000 ms on the main looper and then dismiss the panel, stop tracking,
 * notify the listener, fire the close event and clear the web view. createView must run before
 * show, since every step uses vpaidView.
 */
package app.ad.card;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.tellalin.sdk.AdConfig;

import ads.omid.OmidManager;
import ads.player.layout.AdContainerView;
import ads.player.layout.InfoOverlayView;
import app.ad.VideoEvent;
import ad.campaign.model.AdCampaign;
import app.ads.moat.MoatTrackerManager;
import app.feedback.webview.BaseWebView;
import app.log.FileLogger;
import app.model.AdRecord;
import app.util.ValidationUtils;
import app.AdSdk;

public class VpaidInterstitial extends AbstractAdCard {

  public AdContainerView vpaidView;
  public VideoAdListener listener;
  /**
   * Set once the web view has been cleared, so later closes don't clear it again.
   */
  public boolean started;
  public Context context2;

  public VpaidInterstitial(Context context, VideoAdListener listener,
                           AdCampaign campaign, AdRecord networkInfo,
                           AdConfig adConfig) {
    super(context, campaign, networkInfo, adConfig);
    this.context2 = context;
    this.listener = listener;
    this.trackingEvents = campaign.getTrackingMap();
  }

  @Override
  public void onTimerTick(long millis) {

  }

  @Override
  public View createView() {
    vpaidView = new AdContainerView(context2, campaign);
    vpaidView.getWebViewVPAID().addJavascriptInterface(new VpaidJsBridge(context2), "Android");
    return vpaidView;
  }

  @Override
  public void onTimerFinished() {

  }

  @Override
  public VideoAdProvider.AdCardBridge getVideoAdView() {
    return null;
  }

  @Override
  public void onDismissed() {
    // A dismissal reaches the listener as onAdClosed(true, false).
    closeAd(true, false);
  }

  @Override
  public void onPause2() {

  }

  @Override
  public void onResume2() {

  }

  /**
   * Only the first call with a non-null view clears and destroys it.
   */
  public void startWebViewAd(BaseWebView webViewVPAID) {
    if (webViewVPAID != null && !started) {
      webViewVPAID.clearAndDestroy();
      started = true;
    }
  }

  @Override
  public void onViewClicked(View view) {
    String viewType = (String) view.getTag();
    switch (viewType) {
      // The skip button closes with both flags false.
      case "tellalin_tag_skip_button":
        closeAd(false, false);
       break;

      case "tellalin_tag_trigger_info_button":
        vpaidView.infoOverlay.onInfoButtonClick(view);
        break;

      default:
        break;

    }
  }

  /**
   * The first flag is passed on as the listener's success argument.
   */
  public final void closeAd(boolean rewardGranted, boolean forced) {

    OmidManager.getInstance().destroySession();

    scheduleClose(rewardGranted, forced);
  }

  public void startVpaid() {
    if (vpaidView.getWebViewVPAID() != null) {
      startWebViewAd(vpaidView.getWebViewVPAID());
    }
  }

  public void bindFeedbackListener() {
    // Captured so the anonymous listener can use the static accessors below.
    final VpaidInterstitial self = this;


    vpaidView.infoOverlay.setupFeedbackListener(new InfoOverlayView.FeedbackListener() {

      @Override
      public void onVisibilityChanged(boolean visible) {

      }

      @Override
      public void onClose() {
        // Closing the panel is handled as a click on the info button, so that button must carry
        // the info tag.
        onViewClicked(getVpaidView(self).infoOverlay.infoButton);
      }

      @Override
      public void onSubmit(String tellalinUserRating, String tellalinComment, String reactionTags) {
        try {
          // A successful submit closes with both flags false; any Throwable is only logged.
          boolean isSubmitted = getVpaidView(self).infoOverlay.infoPanel.submitFeedback(getContext(self), tellalinUserRating, tellalinComment, reactionTags, campaign, "0");
          if (isSubmitted) {
            closeAdWithFlags(self, false, false);
          }
        } catch ( Throwable throwable) {
        FileLogger.logThrowable(throwable);
        }
      }
    });
  }

  public void hideProgressBar(boolean isSecureHttp) {
    // Hides the progress bar, whatever the argument.
    vpaidView.getProgressBar().setVisibility(View.GONE);
  }

  public void loadHtmlWithBaseUrl(String baseUrl, String html) {
    try {
      // Loads with the given base URL and an empty history URL; failures are logged.
      vpaidView.getWebViewVPAID().loadDataWithBaseURL(baseUrl, html, "text/html",
          "UTF-8", "");
    } catch (Throwable throwable) {
      FileLogger.logThrowable(throwable);
    }
  }

  public void loadHtml(String html) {
    try {
      // Loads without a base URL.
      vpaidView.getWebViewVPAID().loadData(html, "text/html", "UTF-8");
    } catch (Throwable throwable) {
      FileLogger.logThrowable(throwable);
    }
  }

  public void playAd(String url) {
    // The click URL is handled before the click is reported.
    handleClickUrl(url);
    AdSdk.getInstance().getTracker().notifyAdClicked(getAdConfig(), networkInfo);
  }

  @Override
  public void show() {
    fireEvent(VideoEvent.VIDEO_EVENT_PLAY_BUTTON_CLICK);
    String html = OmidManager.getInstance().injectOmScript(campaign.getStoreUrl(context2));
    // Example: CTA text that is a valid URL becomes the base URL for relative resources in the
    // HTML.
    if (ValidationUtils.isValidUrl(campaign.getCtaText())) {
      loadHtmlWithBaseUrl(campaign.getCtaText(), html);
    } else {
      loadHtml(html);
    }

    if (shouldShowFeedback()) {
      bindFeedbackListener();
      // The feedback listener is bound only when the info button is shown.
      vpaidView.infoOverlay.setElementVisibility("tellalin_tag_trigger_info_button", View.VISIBLE);
    } else {
      vpaidView.infoOverlay.setElementVisibility("tellalin_tag_trigger_info_button", View.GONE);
    }
    listener.onAdPaused();
  }


  public final void scheduleClose(final boolean success, final boolean forced) {
    final VpaidInterstitial self = this;
    // All close work runs 1000 ms later on the main thread, so vpaidView and listener must still
    // be set by then.
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {

        getVpaidView(self).infoOverlay.dismissPanel();

        MoatTrackerManager.getInstance().getTracker().stopWebAdTracking();
        getListener(self).onAdClosed(success, forced);
        fireEvent(VideoEvent.VIDEO_EVENT_CLOSE);
        // Clears and destroys the web view once the listener has been told.
        startVpaid();
      }
    }, 1000);
  }

  public class VpaidJsBridge {

    public VpaidJsBridge(Context context) {

    }

    @JavascriptInterface
    public void closeInterstitial() {
      FileLogger.logInfo(" VPAIDActivity Closed");
      // A close from the page passes success false and forced true.
      closeAdWithFlags(VpaidInterstitial.this, false, true);
    }

    @JavascriptInterface
    public void gratifyInterstitial() {
      FileLogger.logInfo(" VPAIDActivity gratify");
      // The reward is reported only for rewarded configs whose campaign has gratification
      // trackers; this call does not close the ad.
      if (getAdConfig().isRewarded) {
        FileLogger.logInfo("Interstitial is incentivised!");
        VideoEvent muteEvent = VideoEvent.VIDEO_EVENT_GRATIFICATION;
        if (ValidationUtils.hasOffers(muteEvent, campaign)) {
          FileLogger.logInfo("finally, Interstitial vc is " + campaign.getStarRating() + "! notify user...");
          fireEvent(muteEvent);
          AdSdk.getInstance().getTracker().notifyAdGratified(adConfig, networkInfo, campaign.getStarRating());
        } else {
          FileLogger.logInfo("Not gratifying to user as there is no tracker. vc is " + campaign.getStarRating());
        }
      } else {
        FileLogger.logInfo("Interstitial is not incentivised!");
      }
    }
  }

  /**
   * Static helpers used by the anonymous and inner classes to reach this card's members.
   */
  public static void closeAdWithFlags(VpaidInterstitial self, boolean success, boolean forced) {
    self.closeAd(success, forced);
  }

  public static Context getContext(VpaidInterstitial self) {
    return self.context2;
  }

  public static AdContainerView getVpaidView(VpaidInterstitial vpaidInterstitial) {
    return vpaidInterstitial.vpaidView;
  }

  public static VideoAdListener getListener(VpaidInterstitial vpaidInterstitial) {
    return vpaidInterstitial.listener;
  }


}
