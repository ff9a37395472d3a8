/*
 * Displays an HTML campaign through a MraidController of adType 2 and acts as that controller's
 * listener. createView builds the controller and layout, so it must run before show and onResume.
 * The controller's onResume call reports the load, starts the skip countdown for rewarded configs,
 * registers a measurement session and fires the creative-view event. When the timer finishes, or
 * the JavaScript gratify call runs for a rewarded config, rewardGranted is set; closeCard turns
 * that flag into a gratification event. Every close path ends in closeAd.
 */
package app.ad.card;

import android.content.Context;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.userinterface.view.layout.TellalinMRAIDViewLayout;

import ads.omid.OmidManager;
import app.ad.VideoEvent;
import ad.campaign.model.AdCampaign;
import app.log.FileLogger;
import app.model.AdRecord;
import app.util.ValidationUtils;
import app.AdSdk;
import b.a.e.m.AppPreferences;

public class MraidInterstitial extends HtmlCardView {

  /**
   * Set by onTimerFinished or by the JavaScript gratify call on rewarded configs; only closeCard
   * reads it.
   */
  public boolean rewardGranted = false;
  public TellalinMRAIDViewLayout layout;

  public MraidInterstitial(Context context, VideoAdListener listener, AdCampaign campaign,
                           AdRecord networkInfo, AdConfig adConfig) {
    super(context, listener, campaign, networkInfo, adConfig);
    this.trackingEvents = campaign.getTrackingMap();
  }

  @Override
  public VideoAdProvider.AdCardBridge getVideoAdView() {
    return new MraidJsBridge(context);
  }


  @Override
  public View createView() {
    // A secondary ad gets a full-screen interstitial controller whose unit id is the app name plus
    // "_1"; for example, "Game" becomes "Game_1".
    if (context instanceof TellalinAdActivity && ((TellalinAdActivity) context).isSecondaryAd) {
      String adUnitUid = campaign.getAppName() + "_1";
      mraidController = new MraidController(context, true, true, adUnitUid, 2);
    } else {
      mraidController = new MraidController(context, adConfig.isFullScreen, 2);
    }

    mraidController.setListener(this);
    // Kept so that the skip text, close button and web view can be reached later.
    layout = (TellalinMRAIDViewLayout) mraidController.getView();
    return layout;
  }

  @Override
  public void onDismissed() {
    // A dismissal closes with forced set to true and never reports a reward.
    closeAd(true);
  }

  @Override
  public void closeCard() {
    // The reward is reported only when the flag is set and the campaign has trackers for the
    // gratification event.
    if (rewardGranted) {
      VideoEvent muteEvent = VideoEvent.VIDEO_EVENT_GRATIFICATION;
      if (ValidationUtils.hasOffers(muteEvent, campaign)) {
        FileLogger.logInfo("finally, Interstitial vc is " + campaign.getStarRating() + "! notify user...");
        fireEvent(muteEvent);
        AdSdk.getInstance().getTracker().notifyAdGratified(adConfig, networkInfo, campaign.getStarRating());
      } else {
        FileLogger.logInfo("Not gratifying to user as there is no tracker. vc is " + campaign.getStarRating());
      }
    }

    closeAd(false);
  }

  @Override
  public void onPause() {

  }

  @Override
  public void onResume() {
    AdSdk.getInstance().getTracker().notifyAdLoaded(getAdConfig(), networkInfo);

    if (adConfig.isRewarded) {
      // Example: a skip delay of 5 hides the close button, shows "You can skip ad in 5 seconds"
      // with the default message, and starts a 5000 ms timer.
      if (campaign.getSkipDelay() > 0) {
        layout.closeButton.setVisibility(View.GONE);
        String skipMsgTemplate = getSkipMessage();
        if (skipMsgTemplate.contains("##")) {
          String skipMessage = skipMsgTemplate.replace("##", Long.toString(campaign.getSkipDelay()));
          layout.skipTextView.setText(skipMessage);
        } else {
          layout.skipTextView.setText(skipMsgTemplate);
        }
        layout.skipTextView.setVisibility(View.VISIBLE);
        startTimer(getCampaign().getSkipDelay() * 1000, 2);
      }
    }

    // A campaign with companion ads gets a native session; otherwise a web view session is used.
    if( campaign.getCompanionAds() != null && campaign.getCompanionAds().size() > 0 ){
      OmidManager.getInstance().registerNativeSession(layout.webView, campaign.getCompanionAds(), layout.getSubViews());
    } else {
      OmidManager.getInstance().registerWebViewSession(layout.webView, layout.getSubViews());
    }
    fireEvent(VideoEvent.VIDEO_EVENT_CREATIVE_VIEW);
  }

  public String getSkipMessage() {
    String savedSkipMsg = AppPreferences.getSharedInstance(context.getApplicationContext()).getSkipConfirmTimerMessage();
    // An empty or missing stored message falls back to the default, which holds the "##"
    // placeholder.
    if (!ValidationUtils.isNonEmpty(savedSkipMsg)) {
      return "You can skip ad in ## seconds";
    }

    return savedSkipMsg;
  }

  @Override
  public void onMute() {
    fireEvent(VideoEvent.VIDEO_EVENT_VIEW_CLICK);
    AdSdk.getInstance().getTracker().notifyAdClicked(getAdConfig(), networkInfo);
  }

  @Override
  public void onTimerTick(long millis) {

    String skipMsgTemplate = getSkipMessage();
    String skipMessage = skipMsgTemplate;
    if (skipMsgTemplate.contains("##")) {
      // Integer division truncates: 3400 ms shows 3.
      skipMessage = skipMsgTemplate.replace("##", Long.toString(millis / 1000));
    }

    layout.skipTextView.setText(skipMessage);
    layout.skipTextView.setVisibility(View.VISIBLE);
  }

  @Override
  public void onTimerFinished() {
    rewardGranted = true;
    layout.skipTextView.setVisibility(View.GONE);
    // In this class, only the end of the countdown shows the close button again.
    layout.closeButton.setVisibility(View.VISIBLE);
  }

  @Override
  public void show() {
    String html = campaign.getHtmlTemplate(context);
    String ctaLabel = campaign.getCtaText();

    // Uses the controller built by createView, so that must have run first.
    mraidController.startAd(html, ctaLabel, this);
  }

  public void closeAd(boolean forced) {

    // The measurement session is destroyed before anything else, and again before any UI work is
    // posted.
    OmidManager.getInstance().destroySession();


    if (adConfig.isFullScreen) {
      ((TellalinAdActivity)context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          fireEvent(VideoEvent.VIDEO_EVENT_CLOSE);
          host.onAdClosed(forced, true);
          mraidController.pause();
        }
      });
    } else {
      fireEvent(VideoEvent.VIDEO_EVENT_CLOSE);
      host.onAdClosed(forced, true);
      mraidController.pause();
    }

    mraidController.unregisterSensors();

  }

  /**
   * Exposed to the page's JavaScript; the constructor ignores its context argument.
   */
  public class MraidJsBridge implements VideoAdProvider.AdCardBridge{
    public MraidJsBridge(Context context){

    }

    @JavascriptInterface
    public void closeInterstitial() {
      FileLogger.logInfo(" TellalinInterstitialActivity Closed");
      mraidController.pause();
    }

    @JavascriptInterface
    public void gratifyInterstitial(){
      FileLogger.logInfo(" TellalinInterstitialActivity gratify");
      if (getAdConfig().isRewarded) {
        FileLogger.logInfo("Interstitial is incentivised!");
        rewardGranted = true;
      } else {
        FileLogger.logInfo("Interstitial is not incentivised!");
      }
      mraidController.pause();
    }
  }

}
