/*
 * Callback contract for an MRAID ad view: it reports state changes such as readiness, volume,
 * alpha and location, user actions such as clicks and URL opens, tracking, store and notify
 * events, video playback, and requests to resize, expand, show, hide, close or detach the layout.
 */
package app.api;

import android.location.Location;
import android.view.View;

import com.tellalin.sdk.userinterface.view.layout.TellalinMRAIDViewLayout;

/**
 * MRAID listener
 */

public interface MraidListener {

    void onReady();

    void onVolumeChanged(float v);

    void onViewClicked(View view);

    void onEventTrack(String event, String mraidAction, String param);

    void onOpenUrl(String view, String urlToOpen);

    /**
     * The only callback that returns a value: the boolean lets the implementer accept or refuse
     * the requested position and size.
     */
    boolean onResizeRequested(TellalinMRAIDViewLayout view, int x, int y, int width, int height);

    void onExpandRequested(TellalinMRAIDViewLayout view, String urlToExpand);

    void onShowRequested(TellalinMRAIDViewLayout view);

    void onHideRequested(TellalinMRAIDViewLayout view);

    void onCloseRequested(TellalinMRAIDViewLayout view);

    void onLayoutReady(TellalinMRAIDViewLayout view);

    void onSetDimensions(String view, float width, float height, float pixelRatio);

    void onAlphaChanged(float alpha);

    void onPlayVideo(String videoUrl, int closeButtonFlag);

    void onDetach(TellalinMRAIDViewLayout view);

    void onLocationChanged(Location location);

    void onStoreEvent(String tid, String url);

    void onNotify(String message, String data);
}
