/* Stand-in for MoPub (the served SDK loads and reports custom events only through its own ad server, which cannot be had): called members only. */
package com.mopub.mobileads;

import android.app.Activity;

import com.mopub.common.LifecycleListener;

import java.util.Map;

/**
 * A rewarded-video adapter that MoPub loads by class name: it initialises its network with the
 * server extras, loads, and shows; it reports back through MoPubRewardedVideoManager.
 */
public abstract class CustomEventRewardedVideo {
    public abstract boolean checkAndInitializeSdk(Activity launcherActivity, Map<String, Object> localExtras, Map<String, String> serverExtras) throws Exception;

    public abstract void loadWithSdkInitialized(Activity launcherActivity, Map<String, Object> localExtras, Map<String, String> serverExtras) throws Exception;

    public abstract String getAdNetworkId();

    public abstract void onInvalidate();

    public abstract LifecycleListener getLifecycleListener();

    public abstract boolean hasVideoAvailable();

    public abstract void showVideo();
}
