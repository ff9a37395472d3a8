/* Stand-in for MoPub (the served SDK loads and reports custom events only through its own ad server, which cannot be had): called members only. */
package com.mopub.nativeads;

import android.view.View;

/**
 * A native ad from an adapter; MoPub sets itself as its event listener and lays it out in a view.
 */
public abstract class BaseNativeAd {
    public interface NativeEventListener {
        void onAdImpressed();

        void onAdClicked();
    }

    private NativeEventListener nativeEventListener;

    public void setNativeEventListener(NativeEventListener nativeEventListener) {
        this.nativeEventListener = nativeEventListener;
    }

    protected void notifyAdImpressed() {
        if (nativeEventListener != null) nativeEventListener.onAdImpressed();
    }

    public abstract void prepare(View view);

    public abstract void clear(View view);

    public abstract void destroy();
}
