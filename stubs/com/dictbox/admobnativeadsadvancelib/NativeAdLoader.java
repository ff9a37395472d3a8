/*
 * Stand-in for the native-ads helper library's loader. As the Google Mobile Ads stand-in does for
 * banners, it "loads" placeholder native ads: once the ad unit is set, the asked number of ads is
 * ready on the main thread and the listener hears of it.
 */
package com.dictbox.admobnativeadsadvancelib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;
import java.util.List;

public class NativeAdLoader {
    public interface AdListener {
        void onAdLoaded();

        void onAdFailed();
    }

    /** The loaded ads. */
    public List<NativeAdsManager.AdHolder> ads = new ArrayList<NativeAdsManager.AdHolder>();
    private AdListener listener;
    private int adCount = 1;

    public NativeAdLoader(Context context) {
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void setAdCount(int count) {
        adCount = count;
    }

    /** Setting the ad unit starts the load. */
    public void setAdUnitId(String adUnitId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (int i = ads.size(); i < adCount; i++) {
                NativeAdsManager.AdHolder holder = new NativeAdsManager.AdHolder();
                holder.nativeAd = new NativeAd() {
                };
                ads.add(holder);
            }
            if (listener != null) {
                listener.onAdLoaded();
            }
        });
    }
}
