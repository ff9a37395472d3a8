/* Stand-in for the native-ads helper library's loader: no ad service here, so it loads no ad. */
package com.dictbox.admobnativeadsadvancelib;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class NativeAdLoader {
    public interface AdListener {
        void onAdLoaded();

        void onAdFailed();
    }

    /** The loaded ads (none here). */
    public List<NativeAdsManager.AdHolder> ads = new ArrayList<NativeAdsManager.AdHolder>();

    public NativeAdLoader(Context context) {
    }

    public void setListener(AdListener listener) {
    }

    public void setAdCount(int count) {
    }

    public void setAdUnitId(String adUnitId) {
    }
}
