/* Stand-in for MoPub (the served SDK loads and reports custom events only through its own ad server, which cannot be had): called members only. */
package com.mopub.nativeads;

import android.content.Context;

import java.util.Map;

/**
 * A native-ad adapter that MoPub loads by class name and asks for one ad with the server extras.
 */
public abstract class CustomEventNative {
    public interface CustomEventNativeListener {
        void onNativeAdLoaded(BaseNativeAd nativeAd);

        void onNativeAdFailed(NativeErrorCode errorCode);
    }

    public abstract void loadNativeAd(Context context, CustomEventNativeListener listener, Map<String, Object> localExtras, Map<String, String> serverExtras);

    public void onInvalidate() {
    }
}
