/*
 * Wraps a TellalinNativeAd as a MoPub BaseNativeAd and places its media view into the rendered
 * layout. The object registers itself for its own native events, and those handlers only log.
 * clear and destroy both release the wrapped ad and set the field to null, so after either one
 * prepare cannot obtain a media view.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;

import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.MediaLayout;
import com.tellalin.sdk.pokktnativead.TellalinNativeAd;

/**
 * Extended BaseNativeAd
 */
@Keep
public class TellalinMoPubNativeAd extends BaseNativeAd implements BaseNativeAd.NativeEventListener {

    public TellalinNativeAd tellalinNativeAd;
    /**
     * Context passed to getMediaView when the media view is built in prepare.
     */
    public final Context context;

    /**
     * Stores the Tellalin ad and context, and listens to its own native events.
     */
    public TellalinMoPubNativeAd(Context context, TellalinNativeAd tellalinNativeAd) {
        this.tellalinNativeAd = tellalinNativeAd;
        this.context = context;
        setNativeEventListener(this);
    }

    @Override
    public void clear(View view) {
        // Does the same as destroy; the view argument is not used.
        Log.d("TellalinMoPubWrapperNative", "clear");
        if (tellalinNativeAd != null) {
            tellalinNativeAd.destroy();
            tellalinNativeAd = null;
        }
    }

    @Override
    public void destroy() {
        Log.d("TellalinMoPubWrapperNative", "destroy");
        if (tellalinNativeAd != null) {
            tellalinNativeAd.destroy();
            tellalinNativeAd = null;
        }
    }

    @Override
    public void onAdClicked() {
        Log.d("TellalinMoPubWrapperNative", "handleClick");
    }

    @Override
    public void onAdImpressed() {
        Log.d("TellalinMoPubWrapperNative", "onAdImpressed");
    }


    /**
     * Looks among the direct children of a RelativeLayout for the first MediaLayout, empties it
     * and adds the media view there. For any other kind of view it only logs.
     */
    public void prepare(View view) {
        if (view instanceof RelativeLayout) {
            RelativeLayout mainLayout = (RelativeLayout) view;
            for (int i = 0; i < mainLayout.getChildCount(); i++) {
                View item = mainLayout.getChildAt(i);
                if (item instanceof MediaLayout) {
                    MediaLayout tellalinLayout = (MediaLayout) item;
                    tellalinLayout.removeAllViews();
                    // Fails if the ad was already cleared or destroyed, since tellalinNativeAd is
                    // then null.
                    tellalinLayout.addView(tellalinNativeAd.getMediaView(context));
                    return;
                }
            }
            // With no MediaLayout child found, the media view is added straight to the
            // RelativeLayout.
            mainLayout.addView(tellalinNativeAd.getMediaView(context));

        } else {
            Log.e("TellalinMoPubVideoNativeAd", "Could not find parent container");
        }

    }


}
