/*
 * Plays an IMA video ad inside a WebView and turns events from the page into ad activity callbacks
 * and tracker hits. The view is built in onCreateView, and onViewCreated loads the downloaded HTML
 * wrapper. A handshake follows. When the page finishes loading, prepareIMA runs. The page answers
 * with a wrapperPrepared bridge URL, which starts initIMAWithTag with the campaign session name. A
 * later loaded event triggers playAd. Page-to-native messages arrive as bridge-scheme URLs caught
 * in shouldOverrideUrlLoading, and native-to-page calls go through runJavascript. The skipped
 * flag, set by a skip event, decides whether completion counts as gratified.
 */
package app.ad.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.api.AdAssetDownloader;
import app.ad.intent.AdIntentHandler;
import app.AdSdk;
import ad.campaign.model.AdCampaign;
import app.log.FileLogger;
import app.model.AdRecord;
import app.network.task.FailedTrackerTask;
import app.ad.AdType;
import app.ad.VideoEvent;
import app.ui.assets.ImageAssets;
import app.feedback.webview.BaseWebView;
import app.feedback.webview.FeedbackChromeClient;
import app.util.ValidationUtils;
import app.vast.TrackingUrl;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

/**
 * The type Ima web fragment.
 */ // Displays the IMA video ad and handles ima related web events like end, start etc.
public class ImaWebFragment extends Fragment {

    public boolean showCloseButton = true;
    /**
     * Stays false unless a skip event arrives while attached to the ad activity; allAdsCompleted
     * reads it to choose the gratified result and whether to reward.
     */
    public boolean skipped = false;

    public AdCampaign campaign;
    public AdConfig adConfig;
    public AdRecord networkInfo;
    public Activity activity;
    public BaseWebView webView;

    public ImaWebFragment() {
    }

    public final void loadArguments() {
        // A failed cast is only logged, which leaves the affected fields null for the later steps.
        try {
            campaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");
            adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
            networkInfo = (AdRecord) getArguments().getSerializable("AD_NETWORK_INFO");
        } catch (Throwable t) {
            FileLogger.logThrowable(t);
        }
    }

    public final void addCloseButton(View v) {
        // When disabled, no button is added at all, so the ad can only end through page events.
        if (!showCloseButton)
            return;
        ImageButton b = new ImageButton(activity);
        b.setId(1011);
        // A colour of 0 is fully transparent in ARGB, so only the close bitmap is drawn.
        b.setBackgroundColor(0);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAd(false);
            }
        });
        b.setImageBitmap(ImageAssets.getCloseButtonBitmap());
        b.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ((ViewGroup) v).addView(b);
    }

    public final void handleBridgeMessage(String event, String params) {
        if ("adEvent".equalsIgnoreCase(event)) {
            // raise the ad event
            handleVideoEvent(params);
        } else if ("wrapperPrepared".equalsIgnoreCase(event)) {
            // request the ad to play via ima
            try {
                String sessionName = campaign.getSessionName();
                // Newlines are stripped because a line break inside a single-quoted JavaScript
                // string literal is a syntax error and the call would never run.
                String jsQuery = "initIMAWithTag('" + sessionName.replaceAll("\n", "") + "', false)";
                runJavascript(jsQuery);
            } catch (Exception e) {
                FileLogger.logThrowable(e);
                // If the session name cannot be read or the script cannot be sent, the ad is
                // closed as not gratified rather than left waiting on a page that will not play.
                finishAd(false);
            }
        }
    }

    /**
     * Safely destroys the ad's activity
     *
     * @param isGratified whether the user is gratified
     */
    public final void finishAd(boolean isGratified) {
        // Nothing happens, including the close tracker, unless the fragment is attached to a
        // TellalinAdActivity.
        if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
            // The close tracker fires before the activity is told, so it is sent even if the
            // activity finishes at once.
            fireTrackers(VideoEvent.VIDEO_EVENT_CLOSE.getLabel());
            ((TellalinAdActivity) getActivity()).onAdClosed(AdType.AD_TYPE_TELLALIN, false, isGratified);
        }
    }

    /**
     * Handles the link through the javascript bridge
     *
     * @param url - a javascript bridge url
     * @return - `true` if the link is a bridge url
     * `false` otherwise
     */
    public final boolean handleBridgeUrl(String url) {
        boolean handled = false;
        // Only URLs with the bridge scheme are treated as messages; anything else returns false
        // and is opened externally by the caller.
        if (ValidationUtils.isNonEmpty(url) && url.startsWith("pokktbridge://")) {
            handled = true;
            // The bridge scheme prefix, including its ://, is 14 characters long, so this keeps
            // only the event and its query.
            String cleanUrl = url.substring(14);
            // For example, the prefix followed by adEvent?params=start splits into the event
            // adEvent and the raw value start. With no ?params= part there is one element, and
            // params becomes null.
            String[] bridgeData = cleanUrl.split("\\?params=");
            String event = bridgeData[0];
            try {
                // URL decoding turns %xx escapes and + back into characters, so params reaches
                // handleBridgeMessage as plain text.
                String params = bridgeData.length > 1 ? URLDecoder.decode(bridgeData[1], "UTF-8") : null;
                // handle the javascript event
                handleBridgeMessage(event, params);
            } catch (Throwable e) {
                // A decoding or handler failure is only logged; the URL still counts as handled,
                // so the WebView does not navigate to it.
                FileLogger.logThrowable(e);
            }
        }
        return handled;
    }

    public final void setupWebView() {
        // configure callback clients
        FeedbackChromeClient chromeClient = new FeedbackChromeClient(activity, campaign, null);
        webView.setWebChromeClient(chromeClient);
        // check if javascript bridge protocol can override url loading
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                //setup logging
                boolean logEnabled = FileLogger.isEnabled();
                // Each finished page load starts the handshake by calling prepareIMA with the
                // current logging setting, for example prepareIMA(true);.
                ImaWebFragment.this.runJavascript("prepareIMA(" + logEnabled + ");");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                FileLogger.logError("webView error: " + error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = handleBridgeUrl(url);
                if (!handled) { // could not be handled by javascript, pass on to native
                    FileLogger.logInfo("opening link externally: " + url);
                    AdIntentHandler intentHandler = new AdIntentHandler(activity);
                    intentHandler.openBrowser(url);
                }
                // Returning true in every case stops the WebView from loading any link itself;
                // links are either bridge messages or sent to an external browser.
                return true;
            }
        });
    }

    public final void runJavascript(final String script) {
        ValidationUtils.runOnActivity(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript exists from KitKat on; older versions fall back to loading a
                // javascript: URL, which runs the script with no result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                        }
                    });
                } else {
                    webView.loadUrl("javascript:" + script);
                }
            }
        }, activity);
    }

    // getting ima events back from javascript
    public final void handleVideoEvent(String event) {
        FileLogger.logInfo("handling video ad event: " + event);
        // A null event would fail in this string switch; the only caller passes the decoded
        // params, which are null when a bridge URL has no params part.
        switch (event) {
            case "click": {
                break;
            }
            case "complete": { // video playback completed
                break;
            }
            case "skip": {
                // The flag is set even when detached, so a later completion still sees the skip.
                skipped = true;
                if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
                    fireTrackers(VideoEvent.VIDEO_EVENT_SKIP.getLabel());
                } else {
                    return;
                }
                break;
            }
            case "allAdsCompleted": {
                // all videos in the playlist completed
                if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
                    // finishAd runs before the gratification trackers, so the activity learns of
                    // the close first.
                    finishAd(!skipped); // not skipped then gratified
                    // Rewards are given only when the ad was not skipped and the config is
                    // rewarded; for example, a skip followed by allAdsCompleted closes the ad with
                    // isGratified false and fires no gratification trackers.
                    if (!skipped && adConfig.isRewarded) { // fire gratification event
                        fireTrackers(VideoEvent.VIDEO_EVENT_GRATIFICATION.getLabel());
                        // broadcast for gratification as well
                        AdSdk.getInstance().getTracker().notifyAdGratified(adConfig, networkInfo, campaign.getStarRating());
                    }
                } else {
                    return;
                }
                break;
            }
            case "start": { // video playback start
                // notify the activity
                if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
                    ((TellalinAdActivity) getActivity()).onAdShown(AdType.AD_TYPE_TELLALIN);
                } else {
                    return;
                }
                break;
            }
            case "loaded": { // when the ima wrapper is loaded
                // ask the web-view to trigger video playback
                runJavascript("playAd();");
                break;
            }
            case "adError": {
                if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
                    ((TellalinAdActivity) getActivity()).b(AdType.AD_TYPE_TELLALIN);
                    // The activity is notified of the error first, then the ad is closed as not
                    // gratified.
                    finishAd(false);
                } else {
                    return;
                }
                break;
            }
            case "pause": {
                break;
            }
            case "resume": {
                break;
            }
            case "firstquartile": {
                break;
            }
            case "midpoint": {
                break;
            }
            case "thirdquartile": {
                break;
            }
            // Unknown events are only logged, so new page events do nothing until a case is added
            // here.
            default:
            FileLogger.logDebug("unhandled event triggered: " + event);
        }
    }

    // fire event based trackers
    public final void fireTrackers(String event) {
        Map<String, List<TrackingUrl>> trackersMap = campaign.getTrackingMap();
        // Finding no map or no entry for the event is an expected case and is only logged.
        boolean hasNoTrackers = (trackersMap == null) || (!trackersMap.containsKey(event));
        if (hasNoTrackers) {
            FileLogger.logInfo("no trackers found for " + event);
            return;
        }
        List<TrackingUrl> trackUrls = trackersMap.get(event);
        if (trackUrls != null && !trackUrls.isEmpty()) {
            for (TrackingUrl trackUrl : trackUrls) {
                // Null entries and blank URLs are skipped, so one bad entry does not stop the
                // others from firing.
                if (trackUrl != null && ValidationUtils.isNonEmpty(trackUrl.getUrl())) {
                    String url = trackUrl.getUrl().trim();
                    // Each URL gets its own asynchronous task, using the application context so
                    // the request does not depend on this activity.
                    new FailedTrackerTask(activity.getApplicationContext(), url, campaign.getAppName()).executeAsync();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cached here because later callbacks, the close button and the trackers use this field
        // instead of calling getActivity again.
        activity = getActivity();
        loadArguments();
        // enable hardware acceleration
        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // hide the status bar for this activity
        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // setup the webview views
        webView = new BaseWebView(activity);
        webView.configure(activity, campaign);
        RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webParams);
        // Black shows behind the page until the video draws.
        webView.setBackgroundColor(Color.BLACK);
        return webView;
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.clearAndDestroy();
        }
        // Cleared after destroying so the dead web view is no longer held by the fragment.
        webView = null;
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // configure webview
        setupWebView();
        // open the ad in the webView
        if (ValidationUtils.isNonEmpty(AdAssetDownloader.htmlWrapperData)) {
            // Loads the wrapper HTML that AdAssetDownloader holds, using the campaign's CTA text
            // as the base URL.
            webView.loadDataWithBaseURL(
                    campaign.getCtaText(),
                    AdAssetDownloader.htmlWrapperData,
                    "text/html", "UTF-8", null);
        } else {
            FileLogger.logDebug("IMA_HTML_SOURCE not found");
            // Without the wrapper there is nothing to play, so the ad is closed right away as not
            // gratified.
            finishAd(false);
        }
        // The close button is added after the load starts, on top of the web view, and it is still
        // added when finishAd was just called.
        addCloseButton(view);
        // Fired on every view creation, even when the wrapper was missing.
        fireTrackers(VideoEvent.VIDEO_EVENT_PLAY_BUTTON_CLICK.getLabel());
    }
}
