/*
 * Drives ad-network custom event classes by reflection and acts as every listener they report to.
 * A native ad is registered with this object, then prepared inside a new RelativeLayout row
 * holding a MediaLayout. A rewarded video is shown at once from its load callback if it says one
 * is available. Each callback appends a short text to events, so the list records the order of
 * callbacks.
 */
package com.tellalin.example;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.CustomEventRewardedVideo;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.CustomEventNative;
import com.mopub.nativeads.MediaLayout;
import com.mopub.nativeads.NativeErrorCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What MoPub does with the SDK's custom events: it loads the class its ad server names with that
 * server's extras, then lays out the native ad it gets in an ad row, or shows the rewarded video
 * once it has loaded. Each report is kept in events.
 */
public class MoPubExample implements CustomEventNative.CustomEventNativeListener, BaseNativeAd.NativeEventListener,
        MoPubRewardedVideoManager.RewardedVideoListener {
    public final Activity activity;
    /**
     * CopyOnWriteArrayList lets callbacks on other threads append while a reader iterates the
     * list.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public BaseNativeAd nativeAd;
    public MediaLayout mediaLayout;
    public CustomEventRewardedVideo rewardedVideo;

    public MoPubExample(Activity activity) {
        this.activity = activity;
    }

    public void loadNative(String className, Map<String, String> serverExtras) throws Exception {
        // newInstance needs a public no-argument constructor; a class that is not a
        // CustomEventNative fails at the cast and the exception propagates.
        CustomEventNative customEvent = (CustomEventNative) Class.forName(className).newInstance();
        customEvent.loadNativeAd(activity, this, new HashMap<>(), serverExtras);
    }

    @Override
    public void onNativeAdLoaded(BaseNativeAd ad) {
        events.add("native loaded");
        nativeAd = ad;
        // Registering before prepare means any report prepare triggers already reaches this
        // object.
        ad.setNativeEventListener(this);
        RelativeLayout adRow = new RelativeLayout(activity);
        mediaLayout = new MediaLayout(activity);
        adRow.addView(mediaLayout);
        // The whole row is handed over, while the MediaLayout inside it stays reachable through
        // mediaLayout.
        ad.prepare(adRow);
    }

    @Override
    public void onNativeAdFailed(NativeErrorCode errorCode) {
        events.add("native failed " + errorCode);
    }

    @Override
    public void onAdImpressed() {
        events.add("impressed");
    }

    @Override
    public void onAdClicked() {
        events.add("clicked");
    }

    public void loadRewarded(String className, Map<String, String> serverExtras) throws Exception {
        // The manager's listener is static, so it is set before loading, and the most recent
        // loadRewarded decides which object hears every rewarded report.
        MoPubRewardedVideoManager.listener = this;
        rewardedVideo = (CustomEventRewardedVideo) Class.forName(className).newInstance();
        // Loading starts only when checkAndInitializeSdk returns true; otherwise nothing is
        // recorded.
        if (rewardedVideo.checkAndInitializeSdk(activity, new HashMap<>(), serverExtras)) {
            rewardedVideo.loadWithSdkInitialized(activity, new HashMap<>(), serverExtras);
        }
    }

    @Override
    public void onRewardedVideoLoadSuccess(String adNetworkId) {
        events.add("loaded");
        if (rewardedVideo.hasVideoAvailable()) {
            rewardedVideo.showVideo();
        }
    }

    @Override
    public void onRewardedVideoLoadFailure(String adNetworkId, MoPubErrorCode errorCode) {
        events.add("load failed " + errorCode);
    }

    @Override
    public void onRewardedVideoStarted(String adNetworkId) {
        events.add("started");
    }

    @Override
    public void onRewardedVideoPlaybackError(String adNetworkId, MoPubErrorCode errorCode) {
        events.add("playback failed " + errorCode);
    }

    @Override
    public void onRewardedVideoClicked(String adNetworkId) {
        // Uses the same text as native clicks, so events cannot tell the two apart.
        events.add("clicked");
    }

    @Override
    public void onRewardedVideoClosed(String adNetworkId) {
        events.add("closed");
    }

    @Override
    public void onRewardedVideoCompleted(String adNetworkId, MoPubReward reward) {
        events.add("rewarded " + reward.getLabel() + " " + reward.getAmount());
    }
}
