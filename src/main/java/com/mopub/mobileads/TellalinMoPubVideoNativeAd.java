package com.mopub.mobileads;

import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;

import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.MediaLayout;
import com.mopub.nativeads.VideoNativeAd;
import com.tellalin.sdk.pokktnativead.TellalinNativeAd;

import java.util.Hashtable;

/**
 * Bridges a TellalinNativeAd into a MoPub VideoNativeAd. It mounts the ad's media view into the host
 * RelativeLayout, and that mount counts as the impression.
 */
@Keep
public class TellalinMoPubVideoNativeAd extends VideoNativeAd implements BaseNativeAd.NativeEventListener {
    public TellalinNativeAd tellalinNativeAd;
    public RelativeLayout parent;

    /**
     * Shared by every instance and keyed by screenId. Any instance's destroy() empties the whole
     * map, including entries put there by other ads.
     */
    public static final Hashtable<String, TellalinMoPubVideoNativeAd> adMap = new Hashtable<>();

    public TellalinMoPubVideoNativeAd() {
        Log.d("TellalinMoPubWrapperNative", "create ad");
    }

    @Override
    public void clear(View view) {
        super.clear(view);
        Log.d("TellalinMoPubWrapperNative", "clear");
        // The first MediaLayout child gets emptied and the container itself stays. Only when there
        // is no MediaLayout is the whole RelativeLayout cleared.
        if (view instanceof RelativeLayout) {
            for (int i = 0; i < ((RelativeLayout) view).getChildCount(); i++) {
                if (((RelativeLayout) view).getChildAt(i) instanceof MediaLayout) {
                    (((MediaLayout) ((RelativeLayout) view).getChildAt(i))).removeAllViews();
                    return;
                }
            }
            ((RelativeLayout) view).removeAllViews();
        } else {
            Log.e("TellalinMoPubWrapperNative", "Could not find parent container");
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        Log.d("TellalinMoPubWrapperNative", "destroy");
        if (tellalinNativeAd != null) tellalinNativeAd.destroy();
        if (parent != null) parent.removeAllViews();
        tellalinNativeAd = null;
        // Clears entries for every screen, not just this ad's.
        adMap.clear();
    }

    public void onAdClicked() {
        Log.d("TellalinMoPubWrapperNative", "handleClick");
    }

    public void onAdImpressed() {
        Log.d("TellalinMoPubWrapperNative", "onAdImpressed");
        notifyAdImpressed();
    }

    public void onError(Exception e) {
        Log.e("TellalinMoPubWrapperNative", "error", e);
    }

    public void onStateChanged(boolean playWhenReady, int playbackState) {
        Log.e("TellalinMoPubWrapperNative", "onStateChanged playWhenReady " + playWhenReady + " playbackState " + playbackState);
    }

    /**
     * Empties any MediaLayout child before adding the media view, so a recycled row never holds
     * two views. An invalidated ad, or one with no TellalinNativeAd, leaves the container empty
     * instead.
     */
    @Override
    public void prepare(View view) {
        super.prepare(view);
        Log.d("TellalinMoPubWrapperNative", "prepare");
        if (view instanceof RelativeLayout) {
            for (int i = 0; i < ((RelativeLayout) view).getChildCount(); i++) {
                if (((RelativeLayout) view).getChildAt(i) instanceof MediaLayout) {
                    (((MediaLayout) ((RelativeLayout) view).getChildAt(i))).removeAllViews();
                    // The whole container is wiped here, not just the MediaLayout, so the recycled
                    // row shows no old content.
                    if (isInvalidated() || tellalinNativeAd == null) {
                        ((RelativeLayout) view).removeAllViews();
                    } else {
                        (((MediaLayout) ((RelativeLayout) view).getChildAt(i))).addView(tellalinNativeAd.getMediaView(view.getContext()));
                        parent = (((RelativeLayout) view));
                        setMap();
                    }
                    return;
                }
            }
            // Reached only when no child is a MediaLayout, so the media view goes straight into
            // the container.
            if (!isInvalidated() && tellalinNativeAd != null) {
                ((RelativeLayout) view).addView(tellalinNativeAd.getMediaView(view.getContext()));
                setMap();
                parent = (((RelativeLayout) view));
            }
        } else {
            Log.e("TellalinMoPubWrapperNative", "Could not find parent container");
        }
    }

    @Override
    public void render(MediaLayout mediaLayout) {
        super.render(mediaLayout);
        Log.d("TellalinMoPubWrapperNative", "render");
    }

    /**
     * Registers this object as its own event listener, so MoPub's click and impression events come
     * back here.
     */
    public void setTellalinNativeAd(TellalinNativeAd tellalinNativeAd) {
        this.tellalinNativeAd = tellalinNativeAd;
        this.setNativeEventListener(this);
    }

    /**
     * Requires tellalinNativeAd and its AdConfig to be non-null. A later ad with the same screenId
     * replaces the earlier one. Every mount fires onAdImpressed(), so preparing the same view
     * again reports again.
     */
    private void setMap() {
        adMap.put(tellalinNativeAd.getAdConfig().screenId, this);
        onAdImpressed();
    }
}
