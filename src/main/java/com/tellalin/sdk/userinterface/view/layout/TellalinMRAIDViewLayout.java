package com.tellalin.sdk.userinterface.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ads.player.layout.InfoOverlayView;
import app.ad.card.AbstractAdCard;
import app.api.AdAssetDownloader;
import app.api.MraidListener;
import app.feedback.webview.BaseWebView;
import app.ui.assets.ImageAssets;
import app.util.ValidationUtils;

import java.util.ArrayList;

/**
 * Hosts an HTML (MRAID) creative in a web view, with its close button, skip countdown, replay
 * button (n) and feedback overlay. The listener's callbacks carry the meanings its implementers
 * give them: onHideRequested when the creative has loaded, onExpandRequested when it failed.
 */
public class TellalinMRAIDViewLayout extends RelativeLayout {
    public final boolean isFullscreen;
    public final ArrayList<View> subViews = new ArrayList<>();
    public BaseWebView webView;
    public final InfoOverlayView infoOverlay;
    public final ImageView closeButton;
    public final TextView skipTextView;
    public final ImageView n;
    public MraidListener listener;
    public int adType;
    public double scale = 1;
    public double[] acceleration = new double[3];
    public Location location;
    public String network = "";
    public int viewable;

    public TellalinMRAIDViewLayout(Context context, boolean isFullscreen) {
        super(context);
        this.isFullscreen = isFullscreen;
        setBackgroundColor(isFullscreen ? Color.BLACK : Color.TRANSPARENT);
        webView = new BaseWebView(context);
        webView.configure(context, null);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setTag("tellalin_tag_mraid_web_view");
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        closeButton = new ImageView(context);
        closeButton.setImageBitmap(ImageAssets.getCloseIcon());
        closeButton.setTag("tellalin_tag_img_btn_close");
        closeButton.setVisibility(GONE);
        add(closeButton, 96, 96, ALIGN_PARENT_TOP, ALIGN_PARENT_RIGHT);
        skipTextView = new TextView(context);
        skipTextView.setTextColor(Color.WHITE);
        skipTextView.setVisibility(GONE);
        add(skipTextView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, ALIGN_PARENT_TOP, ALIGN_PARENT_RIGHT);
        n = new ImageView(context);
        n.setImageBitmap(ImageAssets.getReplayIcon());
        n.setTag("tellalin_tag_replay_image_view");
        n.setVisibility(GONE);
        add(n, 120, 120, CENTER_IN_PARENT);
        infoOverlay = new InfoOverlayView(context, subViews);
    }

    public final void add(View view, int width, int height, int... rules) {
        LayoutParams params = new LayoutParams(width, height);
        for (int rule : rules) params.addRule(rule);
        addView(view, params);
        subViews.add(view);
    }

    /**
     * Loads the creative, with the MRAID script the server named in front of it.
     */
    public void a(String ctaLabel, String html, final MraidListener listener, int adType, AbstractAdCard card) {
        this.listener = listener;
        this.adType = adType;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                listener.onHideRequested(TellalinMRAIDViewLayout.this);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                listener.onExpandRequested(TellalinMRAIDViewLayout.this, description);
            }
        });
        String script = ValidationUtils.isNonEmpty(AdAssetDownloader.imaHtmlPath) ? AdAssetDownloader.imaHtmlPath : "";
        webView.loadDataWithBaseURL(null, script + html, "text/html", "UTF-8", null);
    }

    public ArrayList<View> getSubViews() {
        return subViews;
    }

    public void enableInfoButton() {
        if (infoOverlay.infoButton == null) {
            infoOverlay.addInfoButton(this, getContext(), adType);
        }
    }

    public void a(double scale) {
        this.scale = scale;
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
        webView.onPause();
    }

    public void onContentLoaded() {
        webView.onResume();
    }

    /**
     * Stops the creative; l() then releases its web view.
     */
    public void g() {
        webView.stopLoading();
        webView.onPause();
    }

    public void l() {
        releaseWebView(webView);
    }

    public void o() {
        g();
        l();
        if (listener != null) listener.onDetach(this);
    }

    public void releaseWebView(WebView view) {
        if (view instanceof BaseWebView) ((BaseWebView) view).clearAndDestroy();
        removeView(view);
    }
}
