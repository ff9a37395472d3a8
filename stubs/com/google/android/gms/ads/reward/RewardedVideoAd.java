/* Stand-in for Google Mobile Ads (no served version has both the API the app calls and the older one the ad SDK's AdMob adapters call): a plain ad that shows a placeholder. */
package com.google.android.gms.ads.reward;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * The older rewarded video: loads at once, then shows a dialog that says "Ad"; closing it counts as
 * watching the video to its end, which earns one reward.
 */
public class RewardedVideoAd {
    private final Context context;
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public RewardedVideoAd(Context context) {
        this.context = context;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            if (listener != null) listener.onRewardedVideoAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        new AlertDialog.Builder(context).setMessage("Ad").setPositiveButton("Close", null)
                .setOnDismissListener(d -> {
                    if (listener == null) return;
                    listener.onRewardedVideoCompleted();
                    listener.onRewarded(new RewardItem() {
                        public String getType() {
                            return "reward";
                        }

                        public int getAmount() {
                            return 1;
                        }
                    });
                    listener.onRewardedVideoAdClosed();
                }).show();
        if (listener != null) {
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoStarted();
        }
    }
}
