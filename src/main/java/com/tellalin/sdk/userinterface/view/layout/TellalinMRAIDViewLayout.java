package com.tellalin.sdk.userinterface.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ads.player.layout.InfoOverlayView;
import app.ad.card.AbstractAdCard;
import app.ad.intent.AdIntentHandler;
import app.api.AdAssetDownloader;
import app.api.MraidListener;
import app.feedback.webview.BaseWebView;
import app.ui.assets.ImageAssets;
import app.util.ValidationUtils;

import java.util.ArrayList;

/**
 * Hosts an HTML (MRAID) creative in a web view, with its close button, skip countdown, replay
 * button (n) and feedback overlay. The listener's callbacks carry the meanings its implementers
 * give them: onHideRequested when the creative has loaded, onExpandRequested when it failed,
 * onDetach when it closed, onCloseRequested when it expanded, onLayoutReady when it unloaded,
 * onViewClicked(webView) on a click.
 */
public class TellalinMRAIDViewLayout extends RelativeLayout {
    /**
     * Chooses the background in the constructor: black when full screen, transparent otherwise.
     */
    public final boolean isFullscreen;
    /**
     * Holds every view added through add, but not the web view, which goes in with a plain
     * addView; the info overlay and getSubViews share this one list.
     */
    public final ArrayList<View> subViews = new ArrayList<>();
    public BaseWebView webView;
    public final InfoOverlayView infoOverlay;
    public final ImageView closeButton;
    public final TextView skipTextView;
    public final ImageView n;
    public MraidListener listener;
    public int adType;
    /**
     * A scale of 1 means 100 percent; a(double) turns the scale into the web view's initial-scale
     * percentage.
     */
    public double scale = 1;
    /**
     * Replaced with a new three-element array on each update, so an array read earlier keeps its
     * old values.
     */
    public double[] acceleration = new double[3];
    public Location location;
    public String network = "";
    public int viewable;

    public TellalinMRAIDViewLayout(Context context, boolean isFullscreen) {
        super(context);
        this.isFullscreen = isFullscreen;
        setBackgroundColor(isFullscreen ? Color.BLACK : Color.TRANSPARENT);
        // The web view is added first; RelativeLayout draws its children in the order they were
        // added, so the buttons added afterwards sit on top of the page.
        webView = new BaseWebView(context);
        webView.configure(context, null);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setTag("tellalin_tag_mraid_web_view");
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        closeButton = new ImageView(context);
        closeButton.setImageBitmap(ImageAssets.getCloseIcon());
        closeButton.setTag("tellalin_tag_img_btn_close");
        // Starts hidden; a(...) shows it for ad types 1 and 2.
        closeButton.setVisibility(GONE);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener stays null until a(...) runs, so this check keeps an early tap from
                // throwing.
                if (listener != null) listener.onDetach(TellalinMRAIDViewLayout.this);
            }
        });
        // The size is 96 by 96 pixels, in the top right corner; the skip text below uses the same
        // corner rules, so the two overlap and only their visibility separates them.
        add(closeButton, 96, 96, ALIGN_PARENT_TOP, ALIGN_PARENT_RIGHT);
        skipTextView = new TextView(context);
        skipTextView.setTextColor(Color.WHITE);
        skipTextView.setVisibility(GONE);
        add(skipTextView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, ALIGN_PARENT_TOP, ALIGN_PARENT_RIGHT);
        n = new ImageView(context);
        n.setImageBitmap(ImageAssets.getReplayIcon());
        n.setTag("tellalin_tag_replay_image_view");
        n.setVisibility(GONE);
        // A 120 by 120 pixel image, centred, and hidden here.
        add(n, 120, 120, CENTER_IN_PARENT);
        // By this point subViews holds closeButton, skipTextView and n.
        infoOverlay = new InfoOverlayView(context, subViews);
        infoOverlay.addInfoButton(this, context, 3);
    }

    /**
     * Applies each rule with addRule and no anchor view, then records the view in subViews so the
     * overlay sees it.
     */
    public final void add(View view, int width, int height, int... rules) {
        LayoutParams params = new LayoutParams(width, height);
        for (int rule : rules) params.addRule(rule);
        addView(view, params);
        subViews.add(view);
    }

    /**
     * Loads the creative, with the MRAID script the server named in front of it. Cards (type 1)
     * and interstitials (type 2) get a close button; the card's script bridge is named Android.
     */
    public void a(String ctaLabel, String html, final MraidListener listener, int adType, final AbstractAdCard card) {
        // The WebViewClient below uses the listener parameter, while handleUrl uses this field;
        // the listener must not be null, because onPageFinished and onReceivedError call it
        // without a check.
        this.listener = listener;
        this.adType = adType;
        // For example, adType 1 or 2 shows the close button, and adType 0 or 3 hides it.
        closeButton.setVisibility(adType == 1 || adType == 2 ? VISIBLE : GONE);
        if (card != null && card.getVideoAdView() != null) {
            // Gives the page's JavaScript access to the card's video view as window.Android, but
            // only when both the card and its view exist.
            webView.addJavascriptInterface(card.getVideoAdView(), "Android");
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                handleUrl(url, card);
                // Returning true stops the web view from navigating on its own, so every link is
                // left to handleUrl.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                listener.onHideRequested(TellalinMRAIDViewLayout.this);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                listener.onExpandRequested(TellalinMRAIDViewLayout.this, description);
            }
        });
        // Puts the string in imaHtmlPath, unchanged, in front of the creative, or nothing when
        // that string is empty.
        String script = ValidationUtils.isNonEmpty(AdAssetDownloader.imaHtmlPath) ? AdAssetDownloader.imaHtmlPath : "";
        // A null base URL with text/html in UTF-8; the page's load result comes back through
        // onPageFinished or onReceivedError above.
        webView.loadDataWithBaseURL(null, script + html, "text/html", "UTF-8", null);
    }

    /**
     * The MRAID script sends its calls as mraid://command?params; any other link the creative
     * follows is a click, reported to the listener and opened by the card.
     */
    public void handleUrl(String url, AbstractAdCard card) {
        Uri uri = Uri.parse(url);
        if (!"mraid".equals(uri.getScheme())) {
            listener.onViewClicked(webView);
            if (card != null) card.handleClickUrl(url);
            return;
        }
        // A new intent handler is built for every mraid call, including the ones that never use
        // it.
        AdIntentHandler intentHandler = new AdIntentHandler(getContext());
        // String.valueOf turns a missing host, as in an opaque URI, into "null", which falls to
        // the default case; a switch on a null string would throw instead.
        switch (String.valueOf(uri.getHost())) {
            case "open":
                // Runs again on the decoded url parameter; an ordinary web address there ends up
                // as a click.
                handleUrl(uri.getQueryParameter("url"), card);
                break;
            case "close":
                listener.onDetach(this);
                break;
            case "unload":
                listener.onLayoutReady(this);
                break;
            case "expand":
                listener.onCloseRequested(this);
                break;
            case "resize":
                listener.onResizeRequested(this, number(uri, "width"), number(uri, "height"), number(uri, "offsetX"), number(uri, "offsetY"));
                break;
            case "createCalendarEvent":
                intentHandler.addCalendarEvent(uri.getQueryParameter("event"));
                break;
            case "playVideo":
                intentHandler.openVideo(uri.getQueryParameter("url"));
                break;
            case "storePicture":
                intentHandler.saveImageAsync(uri.getQueryParameter("url"));
                break;
            default:
                // Commands not listed above are ignored without any report.
                break;
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for a null value as well as for bad text, so a
     * missing parameter and "abc" both give 0, while "-5" gives -5.
     */
    public static int number(Uri uri, String name) {
        try {
            return Integer.parseInt(uri.getQueryParameter(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public ArrayList<View> getSubViews() {
        return subViews;
    }

    /**
     * A tap on the info button goes to the listener, which opens the feedback panel; a sent form
     * is handed on as an event to track.
     */
    public void enableInfoButton() {
        // Replaces any click handler the info button had and passes the tapped button, not the web
        // view, to onViewClicked; the listener is not null-checked here, so call this after
        // a(...).
        infoOverlay.infoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onViewClicked(v);
            }
        });
        infoOverlay.playbackView = new InfoOverlayView.FeedbackListener() {
            @Override
            public void onClose() {
                // Hides only the pop-up tagged tellalin_tag_info_pop_up; the overlay's other views
                // stay as they are.
                infoOverlay.setElementVisibility("tellalin_tag_info_pop_up", GONE);
            }

            @Override
            public void onSubmit(String selectedChip, String selectedProduct, String userInput) {
                listener.onEventTrack(selectedChip, selectedProduct, userInput);
            }

            // Changes in the overlay's visibility are ignored.
            @Override
            public void onVisibilityChanged(boolean isVisible) {
            }
        };
    }

    public void a(double scale) {
        this.scale = scale;
        // Truncates the percentage to an int: for example, 1.5 becomes 150 and 0.333 becomes 33.
        webView.setInitialScale((int) (scale * 100));
    }

    public void a(double x, double y, double z) {
        acceleration = new double[]{x, y, z};
    }

    public void setCurrentLocation(Location location) {
        this.location = location;
    }

    public void setCurrentNetwork(String network) {
        this.network = network;
    }

    public void setViewable(int viewable) {
        this.viewable = viewable;
    }

    /**
     * Pauses the creative while its host is paused; onContentLoaded resumes it.
     */
    public void close() {
        // Only pauses the page; the web view keeps its content, so onContentLoaded can resume it.
        webView.onPause();
    }

    public void onContentLoaded() {
        webView.onResume();
    }

    /**
     * Stops the creative; l() then releases its web view.
     */
    public void g() {
        // Stops any load that is in progress before pausing, so nothing finishes loading
        // afterwards.
        webView.stopLoading();
        webView.onPause();
    }

    public void l() {
        // Destroys a BaseWebView before removing it; any other WebView is only removed.
        releaseWebView(webView);
    }

    public void o() {
        // Stops the page before it is destroyed, then tells the listener; the null check covers a
        // call to o() made before a(...).
        g();
        l();
        if (listener != null) listener.onDetach(this);
    }

    public void releaseWebView(WebView view) {
        // clearAndDestroy runs only for a BaseWebView; removeView runs in every case.
        if (view instanceof BaseWebView) ((BaseWebView) view).clearAndDestroy();
        removeView(view);
    }
}
