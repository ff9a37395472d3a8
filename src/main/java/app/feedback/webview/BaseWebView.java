/*
 * Sets up a WebView for campaign pages and tears it down again. configure first applies debug and
 * campaign-based settings, then a fixed set of JavaScript, storage, file-access, cache,
 * geolocation and cookie-sync settings. clearAndDestroy is the matching teardown. Neither method
 * runs on its own, so a caller invokes configure after construction and clearAndDestroy when the
 * view is done.
 */
package app.feedback.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ad.campaign.model.AdCampaign;
import app.log.FileLogger;

import java.io.Serializable;

public class BaseWebView extends WebView implements Serializable {
	public static final long serialVersionUID = 14L;

	public BaseWebView(Context context) {
		super(context);
	}

	/**
	 * Any exception while applying the debug and campaign-based settings is logged and swallowed,
	 * so the common settings below still get applied. With a null offer those campaign settings
	 * keep their WebView defaults.
	 */
	public void configure(final Context context, final AdCampaign offer) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// Remote debugging of web contents is switched on only for debuggable builds on
				// KitKat or later, and it then applies to every WebView in the process.
				if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						WebView.setWebContentsDebuggingEnabled(true);
					}
				}
			}

			if (offer != null) {
				// Scrolling and scrollbars follow isClosable, zoom follows isRewarded, automatic
				// window opening follows isPreloaded, and the media gesture rule follows
				// isFullscreen.
				setScrollContainer(offer.isClosable());
				setVerticalScrollBarEnabled(offer.isClosable());
				setHorizontalScrollBarEnabled(offer.isClosable());
				getSettings().setBuiltInZoomControls(offer.isRewarded());
				getSettings().setSupportZoom(offer.isRewarded());
				getSettings().setJavaScriptCanOpenWindowsAutomatically(offer.isPreloaded());

				if (Build.VERSION.SDK_INT >= 17) {
					getSettings().setMediaPlaybackRequiresUserGesture(offer.isFullscreen());
				}
			}

			getSettings().setDisplayZoomControls(false);
		} catch (Throwable t) {
			FileLogger.logThrowable(t);
		}

		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		setFocusableInTouchMode(true);
		// The view requests focus on each press and release. Returning false lets WebView still
		// process the touch itself.
		setOnTouchListener(new OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(final View v, final MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}

						break;
				}

				return false;
			}
		});
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		getSettings().setSaveFormData(true);

		if (Build.VERSION.SDK_INT >= 11) {
			getSettings().setAllowContentAccess(true);
		}

		// Pages loaded from file URLs may not read other file URLs or other origins.
		if (Build.VERSION.SDK_INT >= 16) {
			getSettings().setAllowUniversalAccessFromFileURLs(false);
		}

		if (Build.VERSION.SDK_INT >= 16) {
			getSettings().setAllowFileAccessFromFileURLs(false);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		// Alpha is zero, so whatever sits behind the view shows through.
		setBackgroundColor(0x00000000);

		getSettings().setAppCacheEnabled(true);
		getSettings().setDatabaseEnabled(true);
		// Web databases, the application cache and geolocation permissions all live in the app's
		// cache directory.
		getSettings().setDatabasePath(context.getCacheDir().getAbsolutePath());
		getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		getSettings().setAppCachePath(context.getCacheDir().getAbsolutePath());
		getSettings().setGeolocationEnabled(true);
		getSettings().setGeolocationDatabasePath(context.getCacheDir().getAbsolutePath());

		// CookieSyncManager is used only below API 27, and clearAndDestroy stops sync under the
		// same check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
			CookieSyncManager.createInstance(context);
			CookieSyncManager.getInstance().startSync();
		}
	}

	/**
	 * Both clients are detached first, so no callbacks reach them while the page is blanked,
	 * paused and stripped of child views. destroy() runs only above API 19, and after it the view
	 * must not be used again.
	 */
	public void clearAndDestroy() {
		clearHistory();
		setWebChromeClient(null);
		setWebViewClient(null);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
			CookieSyncManager.getInstance().stopSync();
		}

		loadUrl("about:blank");
		onPause();
		removeAllViews();
		destroyDrawingCache();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
			CookieSyncManager.getInstance().stopSync();
		}

		if (Build.VERSION.SDK_INT > 19) {
			destroy();
		}
	}
}
