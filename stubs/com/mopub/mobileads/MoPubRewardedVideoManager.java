/* Stand-in for MoPub (the served SDK loads and reports custom events only through its own ad server, which cannot be had): called members only. */
package com.mopub.mobileads;

import com.mopub.common.MoPubReward;

/**
 * Hands what a rewarded-video adapter reports to the host app's listener, by the adapter's network
 * id.
 */
public class MoPubRewardedVideoManager {
    public interface RewardedVideoListener {
        void onRewardedVideoLoadSuccess(String adNetworkId);

        void onRewardedVideoLoadFailure(String adNetworkId, MoPubErrorCode errorCode);

        void onRewardedVideoStarted(String adNetworkId);

        void onRewardedVideoPlaybackError(String adNetworkId, MoPubErrorCode errorCode);

        void onRewardedVideoClicked(String adNetworkId);

        void onRewardedVideoClosed(String adNetworkId);

        void onRewardedVideoCompleted(String adNetworkId, MoPubReward reward);
    }

    /**
     * This listener gets the network id itself, whereas the real manager maps it to the ad unit
     * ids it was loaded for and reports those.
     */
    public static RewardedVideoListener listener;

    /**
     * The customEventClass argument is ignored here, whereas the real manager uses it with the
     * network id to find those ad units.
     */
    public static void onRewardedVideoLoadSuccess(Class<? extends CustomEventRewardedVideo> customEventClass, String adNetworkId) {
        if (listener != null) listener.onRewardedVideoLoadSuccess(adNetworkId);
    }

    public static void onRewardedVideoLoadFailure(Class<? extends CustomEventRewardedVideo> customEventClass, String adNetworkId, MoPubErrorCode errorCode) {
        if (listener != null) listener.onRewardedVideoLoadFailure(adNetworkId, errorCode);
    }

    public static void onRewardedVideoStarted(Class<? extends CustomEventRewardedVideo> customEventClass, String adNetworkId) {
        if (listener != null) listener.onRewardedVideoStarted(adNetworkId);
    }

    public static void onRewardedVideoPlaybackError(Class<? extends CustomEventRewardedVideo> customEventClass, String adNetworkId, MoPubErrorCode errorCode) {
        if (listener != null) listener.onRewardedVideoPlaybackError(adNetworkId, errorCode);
    }

    public static void onRewardedVideoClicked(Class<? extends CustomEventRewardedVideo> customEventClass, String adNetworkId) {
        if (listener != null) listener.onRewardedVideoClicked(adNetworkId);
    }

    public static void onRewardedVideoClosed(Class<? extends CustomEventRewardedVideo> customEventClass, String adNetworkId) {
        if (listener != null) listener.onRewardedVideoClosed(adNetworkId);
    }

    public static void onRewardedVideoCompleted(Class<? extends CustomEventRewardedVideo> customEventClass, String adNetworkId, MoPubReward reward) {
        if (listener != null) listener.onRewardedVideoCompleted(adNetworkId, reward);
    }
}
