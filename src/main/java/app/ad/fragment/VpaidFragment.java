/*
 * Plays a VPAID ad inside the WebView of an AdContainerView. onCreateView turns on hardware
 * acceleration and fullscreen for the window, builds a VpaidInterstitial presenter from the
 * arguments and creates a web ad tracker on that WebView. onViewCreated installs a WebViewClient
 * that treats bridge-scheme URLs as player events and hands every other URL to presenter.playAd,
 * then starts tracking and shows the ad. Player events drive a measurement handshake: when the
 * player is ready, a JavaScript measurement session may start with a config built from the
 * campaign's verification entries, and a wrapper-ready or wrapper-failed event leads to playAd().
 * The notified flag allows the close report at most once and skips the dismissal in onDestroy once
 * a close has been reported.
 */
package app.ad.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.ad.AdType;
import app.ad.card.VideoAdListener;
import app.ad.card.VpaidInterstitial;
import app.feedback.webview.FeedbackChromeClient;
import app.ads.moat.MoatTrackerManager;
import app.log.FileLogger;
import app.util.CommonUtils;
import app.util.ValidationUtils;
import ads.omid.OmidManager;
import ads.omid.OmidVerification;
import ads.player.layout.AdContainerView;
import ad.campaign.model.AdCampaign;
import app.model.AdRecord;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen fragment that hosts a VPAID player page in a WebView and relays page events to the
 * presenter and the hosting TellalinAdActivity.
 */
public class VpaidFragment extends Fragment implements VideoAdListener {

    public VpaidInterstitial presenter;
    public AdContainerView layout;
    /**
     * Set only after onAdClosed has reached the activity.
     */
    public boolean notified;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // Both window flags are set before the WebView-based layout is created.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final AdCampaign adCampaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");
        final AdConfig adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
        final AdRecord adRecord = (AdRecord) getArguments().getSerializable("AD_NETWORK_INFO");
        // The presenter gets this fragment as its listener, so its close and pause events come
        // back here.
        presenter = new VpaidInterstitial(
                activity,
                this,
                adCampaign,
                adRecord,
                adConfig);
        layout = (AdContainerView) presenter.createView();
        // The tracker is created on the layout's WebView before it is returned; tracking starts in
        // onViewCreated.
        MoatTrackerManager.getInstance().getTracker().createWebAdTracker(layout.getWebViewVPAID(), adCampaign);
        return layout;
    }

    @Override
    public void onDestroy() {
        presenter.startWebViewAd(layout.getWebViewVPAID());
        // Dismissal is skipped when the activity was already told the ad closed.
        if (!notified)
            presenter.onDismissed();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing calls the page's pauseAd(); onResume does not call anything back into the page.
        runJavascript("pauseAd()");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The clients are installed before presenter.show(), so page loads and bridge URLs after
        // showing go through them.
        configureWebView();
        MoatTrackerManager.getInstance().getTracker().startWebAdTracking();
        presenter.show();
        layout.getTellalinSkipButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileLogger.logDebug("vpaid skip requested!");
                presenter.onViewClicked(view);
            }
        });
    }

    public final void configureWebView() {
        layout.getWebViewVPAID().setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The progress bar is hidden after every finished page load, not only the first.
                presenter.hideProgressBar(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                FileLogger.logInfo("Handle VPAID click url" + url);

                // Returning false lets the WebView load an invalid or empty URL itself.
                if(!CommonUtils.isValidString(url)) return false;

                if (handleBridgeUrl(url, view)) {
                    return true;
                }

                // Any URL that is not a bridge event is passed to the presenter, and the WebView's
                // own load is cancelled.
                presenter.playAd(url);
                return true;
            }

        });
        layout.getWebViewVPAID().setWebChromeClient(new FeedbackChromeClient(getActivity(), presenter));
    }

    @Override
    public void onAdShown() {
    }

    @Override
    public void onAdPaused() {
        if (getActivity() == null)
            return;
        // The host activity is cast without a type check, so a host of another type throws here.
        final TellalinAdActivity adActivity = (TellalinAdActivity) getActivity();
        adActivity.onAdPaused(AdType.AD_TYPE_TELLALIN);
    }

    @Override
    public void onAdClosed(final boolean isDismissed, final boolean isFinished) {
        if (getActivity() == null)
            return;
        if (notified)
            return;
        final TellalinAdActivity adActivity = (TellalinAdActivity) getActivity();
        adActivity.onAdClosed(AdType.AD_TYPE_TELLALIN, isDismissed, isFinished);
        notified = true;
    }

    // Player page events arrive as pokktbridge://<event>?params=<url-encoded params>
    public final boolean handleBridgeUrl(final String url, final WebView webView) {
        // The prefix check is case-sensitive; anything else is left to the caller.
        if (!ValidationUtils.isNonEmpty(url) || !url.startsWith("pokktbridge://")) {
            return false;
        }
        final String bridgeUrlSchemePrefixLowerCase = "pokktbridge://";
        final String container = url.substring(bridgeUrlSchemePrefixLowerCase.length());
        // For the prefix followed by "vjsPlayerReady?params=a%20b", components becomes
        // ["vjsPlayerReady", "a%20b"] and params decodes to "a b"; with no "?params=", params
        // stays null.
        final String[] components = container.split("\\?params=");
        final String event = components[0];
        String params = null;
        try {

            if (components.length > 1) {
                params = URLDecoder.decode(components[1], "UTF-8");
            }
            // Decode or handler failures are logged, and the URL still counts as handled, so true
            // is returned.
            onBridgeEvent(event, params, webView);
        } catch (Throwable e) {
            FileLogger.logThrowable(e);
        }
        return true;
    }

    /**
     * Event names are compared ignoring case. With a non-null config, vjsPlayerReady registers a
     * session on the WebView and its sub-views and runs initOMIDSession(config) without playAd();
     * with a null config it falls through to playAd(). omWrapperReady starts the session and then
     * plays, omWrapperFailed only plays, and other events are ignored.
     */
    public final void onBridgeEvent(final String event, final String params, final WebView webView) {
        if ("vjsPlayerReady".equalsIgnoreCase(event)) {
            final JSONObject config = buildOmidConfig();
            if (config != null) {
                OmidManager.getInstance().registerJavaScriptSession(webView, layout.getSubViews());
                runJavascript("initOMIDSession(" + config.toString() + ")");
                return;
            }
        } else if ("omWrapperReady".equalsIgnoreCase(event)) {
            OmidManager.getInstance().startSession();
        } else if (!"omWrapperFailed".equalsIgnoreCase(event)) {
            return;
        }
        runJavascript("playAd()");
    }

    public final JSONObject buildOmidConfig() {
        AdCampaign campaign = presenter.getCampaign();

        // A null or empty verification list returns null, so playback then starts without a
        // measurement session.
        if (campaign.getCompanionAds() == null || campaign.getCompanionAds().size() < 1) {
            return null;
        }
        final JSONObject omidConfig = new JSONObject();
        try {
            // Fixed identification values come first, followed by the vendors array.
            omidConfig.put("omid_sdk_version", "1.2.17-iab1276");
            omidConfig.put("partner_name", "Exampleads");
            omidConfig.put("partner_version", "8.0.0");
            final JSONArray verificationVendors = new JSONArray();
            for (OmidVerification verification : campaign.getCompanionAds()) {
                if (verification != null) {
                    final JSONObject vendorDic = new JSONObject();
                    // Null entries and entries without a script URL are skipped, so vendors can
                    // end up empty; putOpt leaves out null values.
                    if (ValidationUtils.isNonEmpty(verification.getJavascriptResourceUrl())) {
                        vendorDic.putOpt("vendorKey", verification.getVendorKey());
                        vendorDic.putOpt("javascriptResourceUrl", verification.getJavascriptResourceUrl());
                        vendorDic.putOpt("verificationParameters", verification.getVerificationParameters());
                        verificationVendors.put(vendorDic);
                    }
                }
            }
            omidConfig.put("vendors", verificationVendors);
            return omidConfig;
        } catch (Throwable e) {
            FileLogger.logThrowable(e);
        }
        return null;
    }

    /**
     * The script runs through the activity via runOnActivity. On API 19 and up evaluateJavascript
     * is used and its result is ignored; older versions load a javascript: URL.
     */
    public final void runJavascript(final String script) {
        ValidationUtils.runOnActivity(new Runnable() {
            public void run() {
                if (Build.VERSION.SDK_INT >= 19) {
                    layout.getWebViewVPAID().evaluateJavascript(script, new ValueCallback<String>() {
                        public void onReceiveValue(final String s) {}
                    });
                } else {
                    layout.getWebViewVPAID().loadUrl("javascript:" + script);
                }
            }
        }, getActivity());
    }

    /**
     * Dismisses the presenter directly, without setting notified.
     */
    public void stopAd() {
        presenter.onDismissed();
    }
}
