/*
 * Connects an ad card to an MRAID layout holder. It fetches or receives the ad's HTML and passes
 * it to the holder for display. It also forwards the layout's callbacks to an AdViewCallback
 * listener. startAd registers a connectivity broadcast receiver, onHideRequested then starts
 * accelerometer and location updates, and unregisterSensors stops all three. The viewController
 * field also marks whether the ad is still live: onDetach sets it to null, and several callbacks
 * check it before they touch the layout. setListener must be called before any path that calls the
 * listener without a null check, such as startAd with no holder.
 */
package app.ad.card;

import android.content.Context;
import android.content.IntentFilter;
import android.location.Location;
import android.view.View;

import com.tellalin.sdk.userinterface.view.layout.TellalinMRAIDViewLayout;

import app.devicemonitor.NetworkReceiver;
import app.devicemonitor.SensorHelper;
import app.ad.view.MraidLayoutHolder;
import app.api.AdViewCallback;
import app.api.MraidListener;
import app.ads.moat.MoatTrackerManager;
import app.log.FileLogger;
import app.network.task.GetHtmlTask;
import app.util.DeviceInfo;

public class MraidController implements MraidListener {

  /**
   * Set to null by onDetach once a listener exists, so later null checks treat the ad as detached.
   */
  public MraidLayoutHolder viewController;
  public Context context;
  public AdViewCallback listener;

  /**
   * Created with the controller, so the isActive checks in the callbacks below always have a
   * helper to ask.
   */
  public SensorHelper sensorHelper = new SensorHelper();
  public NetworkReceiver networkReceiver;

  public AbstractAdCard ad;
  /**
   * Values 2 and 3 turn on extra steps: 2 stops web ad tracking on detach or feedback, and 2 or 3
   * sets the info button visibility on hide-requested.
   */
  public int adType;

  public MraidController(Context context, boolean isFullScreen, int adType) {
    this.context = context;
    this.adType = adType;
    this.viewController = new MraidLayoutHolder(context, isFullScreen, adType);
  }

  public MraidController(Context context, boolean isFullScreen, boolean isInterstitial, String adUnitUid, int adType) {
    this.context = context;
    this.adType = adType;
    this.viewController = new MraidLayoutHolder(context, isFullScreen, isInterstitial, adUnitUid, adType);
  }

  /**
   * Static accessor for the listener, used by the anonymous fetch callback, which reads the field
   * at call time.
   */
  public static AdViewCallback getListener(MraidController controller) {
    return controller.listener;
  }

  /**
   * Fetches asynchronously. On failure it only logs and calls onUnmute when a listener is set. On
   * success it passes the HTML, CTA label and card straight to startAd.
   */
  public void fetchAd(String url, final String ctaLabel, final AbstractAdCard abstractAdCard) {
    new GetHtmlTask(context.getApplicationContext(), url,
      new GetHtmlTask.HtmlCallback() {
        @Override
        public void onFailure(String errorMessage) {
          FileLogger.logInfo(errorMessage);
          if (getListener(MraidController.this) != null) {
            getListener(MraidController.this).onUnmute();
          }
        }

        @Override
        public void onSuccess(String html) {
          startAd(html, ctaLabel, abstractAdCard);
        }
      }).executeAsync();
  }

  public void startAd(String html, String ctaLabel, AbstractAdCard abstractAdCard) {
    if (viewController != null) {
      ad = abstractAdCard;
      viewController.loadAd(ctaLabel, html, this, abstractAdCard);
      // The receiver is created after loadAd and bound to this controller; unregisterSensors later
      // unregisters it and clears the field.
      networkReceiver = new NetworkReceiver(this);

      try {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        // If registration throws, the error is only logged and networkReceiver stays set, so the
        // later unregister call must also tolerate failure.
        context.registerReceiver(networkReceiver, filter);
      } catch (Throwable throwable) {
        FileLogger.logError("Local Broadcast not available");
      }
    } else {
      // With no holder nothing is shown: everything is torn down and the listener gets onUnmute.
      // Here the listener must already be set.
      unregisterSensors();
      listener.onUnmute();
    }
  }

  @Override
  public void onDetach(TellalinMRAIDViewLayout layout) {
    FileLogger.logDebug("mraidViewClose");

    unregisterSensors();

    if (viewController != null && listener != null) {
      this.viewController = null;
      listener.onUnmute();

    }

    // Tracking is stopped only for adType 2, and only when there is a layout to detach.
    if (adType == 2 && layout != null) {
      MoatTrackerManager.getInstance().getTracker().stopWebAdTracking();
    }

    if (layout != null) {
      // The web view is released first, and then the info panel is dismissed.
      layout.releaseWebView(layout.webView);
      layout.infoOverlay.dismissPanel();
    }
  }

  /**
   * Closes the layout only if one already exists, so it never creates one just to close it.
   */
  public void pause() {
    if (viewController != null && viewController.getExistingLayout() != null) {
      viewController.getExistingLayout().close();
    }
  }

  public View getView() {
    // Creates the layout on first use. It needs a live holder, so it must be called before
    // onDetach clears viewController.
    return viewController.getOrCreateLayout();
  }

  public void setOrientation(int orientation) {
    viewController.setLayoutBackground(orientation);
  }

  public void setListener(AdViewCallback adViewCallback) {
    this.listener = adViewCallback;
  }

  /**
   * Reads viewController without a null check on the accelerometer path, so it expects a live
   * holder. Location is pushed at once from the last known fix when one exists, and further fixes
   * arrive through onLocationChanged.
   */
  public final void registerSensors() {
    if (sensorHelper.isAccelerometerAvailable(context.getApplicationContext())) {
      sensorHelper.start(context.getApplicationContext(), this);
      viewController.setScaleFactor(sensorHelper.orientation[0]);
    }

    if (DeviceInfo.canUseLocation(context.getApplicationContext())) {
      DeviceInfo.startLocation(context.getApplicationContext(), this);
      final Location location = DeviceInfo.getLastKnownLocation(context.getApplicationContext());
      if (location != null && viewController != null) {
        viewController.setLocation(location);
      }

    }
  }

  /**
   * The three steps run independently. The finally block clears networkReceiver, so repeat calls
   * skip the unregister.
   */
  public void unregisterSensors() {
    if (sensorHelper.isActive()) {
      sensorHelper.stop();
    }

    // Location updates are stopped only when location use is permitted and location is enabled.
    if (DeviceInfo.canUseLocation(context.getApplicationContext()) && DeviceInfo.isLocationEnabled()) {
      DeviceInfo.stopLocationIfUnavailable(context.getApplicationContext());
    }

    try {
      if (networkReceiver != null) {
        context.unregisterReceiver(networkReceiver);
      }
    } catch (Throwable throwable) {
      FileLogger.logError("Local Broadcast not available");
    } finally {
      networkReceiver = null;
    }
  }

  @Override
  public void onLayoutReady(TellalinMRAIDViewLayout layout) {
    // Sends a ready layout through the same teardown as onDetach.
    onDetach(layout);
  }

  @Override
  public void onShowRequested(TellalinMRAIDViewLayout layout) {
    FileLogger.logDebug("mraidInterstitialShow");

    if (listener != null) {
      // The show request reaches the listener as onPause; onCloseRequested routes here too.
      listener.onPause();
    }
  }

  @Override
  public void onHideRequested(final TellalinMRAIDViewLayout layout) {
    FileLogger.logDebug("mraidInterstitialLoaded");

    // Uses the existing layout without a null check, so this must not arrive after onDetach has
    // cleared the holder.
    viewController.getExistingLayout().onContentLoaded();

    if (listener != null) {
      listener.onResume();
    }

    // Example: adType 2 with an ad whose shouldShowFeedback is true enables the info button and
    // makes it VISIBLE; a null ad gives GONE.
    if (adType == 3 || adType == 2) {
      final boolean isFeedbackShown = ad != null && ad.shouldShowFeedback();
      if (isFeedbackShown) {
        layout.enableInfoButton();
      }
      final int visibility = isFeedbackShown? View.VISIBLE : View.GONE;
      onPlayVideo("tellalin_tag_trigger_info_button", visibility);
    }
    // Sensors start only after the content has been marked loaded and the listener resumed.
    registerSensors();
  }

  @Override
  public void onPlayVideo(String elementId, int visibility) {
    // Finds the element in the info overlay by its tag string and sets its visibility.
    viewController.getExistingLayout().infoOverlay.setElementVisibility(elementId, visibility);
  }

  @Override
  public boolean onResizeRequested(TellalinMRAIDViewLayout layout, int width, int height, int offsetX, int offsetY) {
    // Accepts every resize, whatever the size or offset.
    return true;
  }

  @Override
  public void onStoreEvent(String url, String actionName) {
    try {
      // The value is passed to the helper only while sensors run; any Exception is logged and
      // swallowed.
      if (sensorHelper.isActive()) {
        sensorHelper.setRotationInterval(url);
      }
    } catch (Exception e) {
      FileLogger.logErrorThrowable("setHeadingProperties Failed", e);
    }
  }

  @Override
  public void onEventTrack(String actionName, String extras, String url) {
    try {
      // Only a true result from submitFeedback closes the ad: tracking stops for adType 2 and the
      // layout is detached. Any Throwable is logged.
      if (viewController.getExistingLayout().infoOverlay.infoPanel.submitFeedback(context, actionName, extras, url, ad.getCampaign(), "0")) {
        if (adType == 2 && viewController.getExistingLayout() != null) {
          MoatTrackerManager.getInstance().getTracker().stopWebAdTracking();
        }
        onDetach(viewController.getExistingLayout());
      }
    } catch (Throwable throwable) {
      FileLogger.logThrowable(throwable);
    }
  }

  @Override
  public void onSetDimensions(String url, float coordinateScale, float rotationScale, float zoomScale) {
    // Values are applied only while the holder is alive and the sensor helper is active.
    if (viewController != null && sensorHelper.isActive()) {
      FileLogger.logDebug("tilt detected x: " + coordinateScale + " y: " + rotationScale + "z: " + zoomScale);
      viewController.setAccelerometerData(coordinateScale, rotationScale, zoomScale);
    }
  }

  @Override
  public void onExpandRequested(TellalinMRAIDViewLayout layout, String extras) {

  }

  @Override
  public void onCloseRequested(TellalinMRAIDViewLayout layout) {
    onShowRequested(layout);
  }

  @Override
  public void onNotify(String key, String value) {
    try {
      if (sensorHelper.isActive()) {
        sensorHelper.setDirectionInterval(key);
      }
    } catch (Exception e) {
      FileLogger.logErrorThrowable("setTiltProperties Failed", e);
    }
  }

  @Override
  public void onOpenUrl(String url, String actionName) {
    try {
      if (sensorHelper.isActive()) {
        sensorHelper.setThresholdAndInterval(actionName, url);
      }
    } catch (Exception e) {
      FileLogger.logErrorThrowable("setShakeProperties Failed", e);
    }
  }

  @Override
  public void onVolumeChanged(float volumeScale) {
    if (viewController != null && sensorHelper.isActive()) {
      FileLogger.logDebug("shake detected" + volumeScale);
      // While sensors are active, this callback destroys the layout.
      viewController.destroyLayout();
    }
  }

  @Override
  public void onAlphaChanged(float alphaScale) {
    // Requires a magnetometer in addition to an active helper.
    if (viewController != null && sensorHelper.isMagnetometerAvailable(context.getApplicationContext())
        && sensorHelper.isActive()) {
      viewController.setScaleFactor(alphaScale);
    }
  }

  @Override
  public void onViewClicked(final View view) {
    // The view's tag must be a String; a null tag makes the string switch throw
    // NullPointerException.
    final String viewType = (String) view.getTag();
    switch (viewType) {
      case "tellalin_tag_trigger_info_button":
        viewController.getExistingLayout().infoOverlay.onInfoButtonClick(view);
        break;

      case "tellalin_tag_mraid_web_view":
        // A click on the web view reaches the listener as onMute.
        if (listener != null) {
          listener.onMute();
        }

        break;

      default:
        break;

    }
  }

  @Override
  public void onReady() {
    if (viewController != null) {
      // Pushes the current connection type to a live holder.
      final String connectionType = DeviceInfo.getConnectionType(context.getApplicationContext());
      viewController.setNetwork(connectionType);
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    // Fixes are ignored after detach, when null, or when location is disabled.
    if (viewController != null && location != null && DeviceInfo.isLocationEnabled()) {
      viewController.setLocation(location);
    }
  }
}
