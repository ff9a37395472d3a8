/*
 * Wraps the Moat SDK so the app can track web and video ads whether or not that library is
 * present. The constructor checks by reflection that the SDK classes load and, if the campaign has
 * a click URL (used as the partner id), starts MoatAnalytics and creates a factory, setting
 * enabled. Tracking work happens only while enabled: web ads go through createWebAdTracker then
 * start and stop on a shared field, banners use trackers handed back to the caller, and video runs
 * onAdPrepared, startVideoTracking, dispatchEvent2 and setPlayerVolume, then stopVideoTracking,
 * gated by isVideoTracking. Calls into the SDK sit in catch-all blocks that log any Throwable.
 */
package app.ads.moat;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import ad.campaign.model.AdCampaign;
import app.AdSdk;
import app.log.FileLogger;
import app.util.CommonUtils;

import com.moat.analytics.mobile.pokk.MoatAdEvent;
import com.moat.analytics.mobile.pokk.MoatAdEventType;
import com.moat.analytics.mobile.pokk.MoatAnalytics;
import com.moat.analytics.mobile.pokk.MoatFactory;
import com.moat.analytics.mobile.pokk.MoatOptions;
import com.moat.analytics.mobile.pokk.ReactiveVideoTracker;
import com.moat.analytics.mobile.pokk.ReactiveVideoTrackerPlugin;
import com.moat.analytics.mobile.pokk.TrackerListener;
import com.moat.analytics.mobile.pokk.VideoTrackerListener;
import com.moat.analytics.mobile.pokk.WebAdTracker;
import com.tellalin.sdk.TellalinAdActivity;

public class MoatTracker {


    /**
     * Assigned only on the successful path of initMoat, so each use sits behind the enabled check.
     */
    public MoatFactory factory;
    /**
     * enabled turns true right after the factory is created; isVideoTracking holds what
     * trackVideoAd returned and gates event dispatch, volume and stop.
     */
    public boolean enabled = false, isVideoTracking;
    /**
     * Built by onAdPrepared and reused by every later video call until the next onAdPrepared
     * replaces it.
     */
    public ReactiveVideoTracker videoTracker;
    /**
     * Used only by the non-banner web methods; banner trackers live with their callers.
     */
    public com.moat.analytics.mobile.pokk.WebAdTracker webAdTracker;

    /**
     * Loading each SDK class by name lets the app run without the Moat library; Throwable is
     * caught so that linkage errors, not only ClassNotFoundException, also count as the SDK being
     * absent.
     */
    public final boolean isSdkAvailable() {
        try {
            Class.forName("com.moat.analytics.mobile.pokk.MoatFactory");
            Class.forName("com.moat.analytics.mobile.pokk.ReactiveVideoTracker");
            Class.forName("com.moat.analytics.mobile.pokk.WebAdTracker");
            Class.forName("com.moat.analytics.mobile.pokk.ReactiveVideoTrackerPlugin");
            Class.forName("com.moat.analytics.mobile.pokk.MoatAnalytics");
            Class.forName("com.moat.analytics.mobile.pokk.MoatOptions");
            Class.forName("com.moat.analytics.mobile.pokk.MoatAdEvent");
            Class.forName("com.moat.analytics.mobile.pokk.MoatAdEventType");
            return true;
        } catch (Throwable e) {
            FileLogger.logError("MOAT SDK Not Available !");
        }
        return false;
    }

    public MoatTracker(AdCampaign campaign) {
        initMoat(campaign);
    }

    /**
     * The click URL is required as the partner id. If the application is not set, the SDK is not
     * started, yet the factory is still created and enabled is set. Any Throwable leaves enabled
     * false, which lets MoatTrackerManager.initTracker build a fresh tracker for the next
     * campaign.
     */
    public final void initMoat(AdCampaign campaign) {
        if(campaign == null) return;
        try{
            if (isSdkAvailable() && CommonUtils.isValidString(campaign.getClickUrl())) {
                FileLogger.logInfo("Moat Initializing with partner Id " + campaign.getClickUrl());

                MoatOptions options = new MoatOptions();
                // SDK logging follows the app's own file logger setting.
                options.loggingEnabled = FileLogger.isEnabled();
                if (AdSdk.getInstance().getApplication() != null) {
                    MoatAnalytics.getInstance().start(options, AdSdk.getInstance().getApplication());
                } else {
                   FileLogger.logError("Could not start MOAT as activity not set");
                }
                factory = MoatFactory.create();
                enabled = true;
            }
        } catch (Throwable e) {
            FileLogger.logErrorThrowable("Moat Tracker Init Failed", e);
        }
    }

    /**
     * campaign must be non-null because its click URL is read outside the try. Each call
     * overwrites webAdTracker, so startWebAdTracking and stopWebAdTracking act on the most recent
     * tracker; the listener only logs lifecycle callbacks.
     */
    public void createWebAdTracker(WebView view, AdCampaign campaign) {
        if (enabled && CommonUtils.isValidString(campaign.getClickUrl())) {
            try {
                FileLogger.logInfo( "Moat WebViewAd Event");
                webAdTracker = factory.createWebAdTracker(view);
                webAdTracker.setListener(new TrackerListener() {
                    @Override
                    public void onTrackingStarted(final String trackerName) {
                        FileLogger.logInfo( "Moat WebViewAd onTrackingStarted: " + trackerName);
                    }

                    @Override
                    public void onTrackingFailedToStart(final String trackerName) {
                        FileLogger.logInfo( "Moat WebViewAd onTrackingFailedToStart: " + trackerName);
                    }

                    @Override
                    public void onTrackingStopped(final String trackerName) {
                        FileLogger.logInfo( "Moat WebViewAd onTrackingStopped: " + trackerName);
                    }
                });
            } catch (Throwable e) {
                FileLogger.logErrorThrowable( "Moat WebViewAd Tracker Failed", e);
            }
        }
    }

    /**
     * Same setup as createWebAdTracker, but the tracker is returned instead of stored, so several
     * banners can be tracked at once. Null means disabled, no click URL, or a failed creation;
     * pass the result to startBannerWebAdTracking and stopBannerWebAdTracking.
     */
    public WebAdTracker createBannerWebAdTracker(WebView view, AdCampaign campaign) {
        if (enabled && CommonUtils.isValidString(campaign.getClickUrl())) {
            try {
                FileLogger.logInfo( "Moat Banner WebViewAd Event");
                // This local shadows the field, leaving the shared web tracker untouched.
                WebAdTracker webAdTracker = factory.createWebAdTracker(view);
                webAdTracker.setListener(new TrackerListener() {
                    @Override
                    public void onTrackingStarted(final String trackerName) {
                        FileLogger.logInfo( "Moat Banner WebViewAd onTrackingStarted: " + trackerName);
                    }

                    @Override
                    public void onTrackingFailedToStart(final String trackerName) {
                        FileLogger.logInfo( "Moat Banner WebViewAd onTrackingFailedToStart: " + trackerName);
                    }

                    @Override
                    public void onTrackingStopped(final String trackerName) {
                        FileLogger.logInfo( "Moat Banner WebViewAd onTrackingStopped: " + trackerName);
                    }
                });
                return webAdTracker;
            } catch (Throwable e) {
                FileLogger.logErrorThrowable( "Moat WebViewAd Tracker Failed", e);
            }
        }
        return null;
    }

    /**
     * Does nothing until createWebAdTracker has stored a tracker.
     */
    public void startWebAdTracking() {
        if (enabled && webAdTracker != null) {
            FileLogger.logInfo("Moat WebViewAd Start tracking");
            try {
                webAdTracker.startTracking();
                FileLogger.logDebug("Moat WebViewAd Tracking : Started");
            } catch (Throwable e) {
                FileLogger.logErrorThrowable("Moat WebViewAd Tracker Failed", e);
            }
        }
    }

    public void stopWebAdTracking() {
        if (enabled && webAdTracker != null) {
            FileLogger.logInfo( "Moat WebViewAd stop tracking");
            try {

                // The field keeps its value after stopping, so a later startWebAdTracking reuses
                // this same tracker unless createWebAdTracker replaces it.
                webAdTracker.removeListener();
                webAdTracker.stopTracking();

            } catch (Throwable e) {
                FileLogger.logErrorThrowable( "Moat stopWebViewAdTracking Failed", e);

            }
        }
    }

    /**
     * A null from createBannerWebAdTracker is simply ignored here and in the stop method.
     */
    public void startBannerWebAdTracking(WebAdTracker webAdTracker) {
        if (enabled  && webAdTracker != null) {
            FileLogger.logInfo("Moat Banner WebViewAd start tracking");
            try {
                webAdTracker.startTracking();
                FileLogger.logDebug("Moat Banner WebViewAd Tracking : Started");
            } catch (Throwable e) {
                FileLogger.logErrorThrowable("Moat Banner WebViewAd Tracker Failed", e);
            }
        }
    }

    public void stopBannerWebAdTracking(WebAdTracker webAdTracker) {
        if (enabled && webAdTracker != null) {
            FileLogger.logInfo( "Moat Banner WebViewAd Stop Tracking");
            try {

                webAdTracker.removeListener();
                webAdTracker.stopTracking();

            } catch (Throwable e) {
                FileLogger.logErrorThrowable( "Moat Banner stopWebViewAdTracking Failed", e);

            }
        }
    }

    /**
     * Muted campaigns get no video tracker. A tracker is built from the click URL only while
     * isVideoTracking is false, so a running session keeps its tracker; otherwise each call
     * creates a fresh one.
     */
    public void onAdPrepared(AdCampaign campaign) {
        if(campaign == null) return;
        if(campaign.muted) {
            return;
        }
        if (enabled && CommonUtils.isValidString(campaign.getClickUrl()) && !isVideoTracking) {
            try {
                FileLogger.logInfo( "Moat Ad Prepared Event");
                videoTracker = factory.createCustomTracker(new ReactiveVideoTrackerPlugin(campaign.getClickUrl()));
            } catch (Throwable e) {
                FileLogger.logErrorThrowable( "Moat Ad Tracker Failed", e);
            }
        }
    }

    /**
     * Must follow onAdPrepared, because with no videoTracker nothing happens. A muted campaign
     * clears isVideoTracking even when a session was running, which turns dispatch, volume and
     * stop calls into no-ops.
     */
    public void startVideoTracking(final Context context, View view, AdCampaign campaign, int tag) {
        if(campaign == null) return;
        if(campaign.muted) {
            isVideoTracking = false;
            return;
        }
        if (enabled && CommonUtils.isValidString(campaign.getClickUrl()) && !isVideoTracking) {
            if (videoTracker != null) {
                try {

                    videoTracker.setListener(new TrackerListener() {
                        @Override
                        public void onTrackingStarted(final String trackerName) {
                            FileLogger.logInfo( "Moat Ad onTrackingStarted: " + trackerName);
                        }

                        @Override
                        public void onTrackingFailedToStart(final String trackerName) {
                            FileLogger.logInfo( "Moat Ad onTrackingFailedToStart: " + trackerName);
                        }

                        @Override
                        public void onTrackingStopped(final String trackerName) {
                            FileLogger.logInfo( "Moat Ad onTrackingStopped: " + trackerName);
                        }
                    });
                    // isVideoTracking takes the SDK's answer, so a refused start leaves later
                    // event, volume and stop calls inert; the campaign's extra params, such as
                    // those MoatDataParser builds, are passed with tag and view.
                    isVideoTracking = videoTracker.trackVideoAd(campaign.getExtraParams(), tag, view);

                    videoTracker.setVideoListener(new VideoTrackerListener() {
                        @Override
                        public void onVideoEventReported(MoatAdEventType eventType) {
                            if (eventType != null) {
                                FileLogger.logInfo( "Moat Ad onVideoEventReported: " + eventType.toString());
                            }
                        }
                    });

                    FileLogger.logDebug("Moat Ad Tracking : " + isVideoTracking);
                } catch (Throwable e) {
                    FileLogger.logErrorThrowable( "Moat Ad Tracker Failed", e);
                }
            }
        }
    }

    /**
     * The event is built on the calling thread but dispatched on the UI thread via the activity. A
     * null context drops the event silently, and a context that is not a TellalinAdActivity fails the
     * cast, which is logged.
     */
    public void dispatchEvent2(final Context context, AdEventType type, int adDuration) {
        // Events are dropped unless startVideoTracking succeeded.
        if (enabled && isVideoTracking) {
            MoatAdEvent ev = null;

            // type must be non-null: switching on a null enum throws NullPointerException outside
            // any catch.
            switch (type) {
                case AD_EVT_FIRST_QUARTILE:
                    ev = new MoatAdEvent(MoatAdEventType.AD_EVT_FIRST_QUARTILE, adDuration);
                    break;
                case AD_EVT_MID_POINT:
                    ev = new MoatAdEvent(MoatAdEventType.AD_EVT_MID_POINT, adDuration);
                    break;
                case AD_EVT_THIRD_QUARTILE:
                    ev = new MoatAdEvent(MoatAdEventType.AD_EVT_THIRD_QUARTILE, adDuration);
                    break;
                case AD_EVT_COMPLETE:
                    // Only for completion, -1 becomes Integer.MIN_VALUE before reaching the SDK;
                    // dispatchEvent2(ctx, AD_EVT_COMPLETE, -1) sends MIN_VALUE, while 15000 passes
                    // through unchanged, as adDuration does for every other type.
                    ev = new MoatAdEvent(MoatAdEventType.AD_EVT_COMPLETE, adDuration == -1 ? Integer.MIN_VALUE :adDuration);
                    break;
                case AD_EVT_PAUSED:
                    ev = new MoatAdEvent(MoatAdEventType.AD_EVT_PAUSED, adDuration);
                    break;
                case AD_EVT_PLAYING:
                    ev = new MoatAdEvent(MoatAdEventType.AD_EVT_PLAYING, adDuration);
                    break;

                case AD_EVT_START:
                    ev = new MoatAdEvent(MoatAdEventType.AD_EVT_START, adDuration);
                    break;
                case AD_EVT_STOPPED:
                    ev = new MoatAdEvent(MoatAdEventType.AD_EVT_STOPPED, adDuration);
                    break;
                case AD_EVT_SKIPPED:
                    ev = new MoatAdEvent(MoatAdEventType.AD_EVT_SKIPPED, adDuration);
                    break;
            }
            // VOLUME_CHANGE and the fullscreen types have no case, leave ev null and are skipped;
            // volume is reported separately through setPlayerVolume.
            if (ev != null) {
                FileLogger.logInfo("Moat Ad dispatchEvent " + type);
                if (context != null) {
                    try {
                        // ev is reassigned in the switch and so not effectively final; this copy
                        // lets the anonymous Runnable capture it.
                        final MoatAdEvent queuedEvent = ev;
                        ((TellalinAdActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // videoTracker is read when the Runnable runs, so it is
                                    // whatever tracker the field holds at that moment.
                                    videoTracker.dispatchEvent(queuedEvent);
                                } catch (Throwable e) {
                                    FileLogger.logErrorThrowable( "Moat dispatchEvent Failed", e);
                                }
                            }
                        });
                    } catch (Throwable e) {
                        FileLogger.logErrorThrowable( "Moat dispatchEvent Failed", e);
                    }
                }
            }
        }
    }

    /**
     * Maps the flag to the SDK's muted or unmuted volume constant, sent only during an active
     * video session.
     */
    public void setPlayerVolume(boolean isMuted) {
        if(enabled && isVideoTracking) {
            double muted  = isMuted ? MoatAdEvent.VOLUME_MUTED : MoatAdEvent.VOLUME_UNMUTED;
            FileLogger.logInfo("Moat Ad setPlayerVolume");
            try {
                videoTracker.setPlayerVolume(muted);
            } catch (Throwable e) {
                FileLogger.logErrorThrowable("Moat setPlayerVolume Failed", e);
            }
        }
    }

    /**
     * Both listeners are removed before stopping. isVideoTracking is cleared only if all three
     * calls succeed; if one throws, the flag stays true and a later call tries again. videoTracker
     * stays set, so startVideoTracking without a new onAdPrepared would reuse the stopped tracker.
     */
    public void stopVideoTracking() {
        if(enabled && isVideoTracking) {
            FileLogger.logInfo("Moat Ad stopTracking");
            try {
                videoTracker.removeListener();
                videoTracker.removeVideoListener();
                videoTracker.stopTracking();
                isVideoTracking = false;
            } catch (Throwable e) {
                FileLogger.logErrorThrowable("Moat stopTracking Failed", e);
            }
        }

    }

}
