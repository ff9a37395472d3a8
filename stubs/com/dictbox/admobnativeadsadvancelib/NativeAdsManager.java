/* Stand-in for the native-ads helper library: holds the native ads that were loaded (none here). */
package com.dictbox.admobnativeadsadvancelib;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;
import java.util.List;

public class NativeAdsManager {
    public List<AdHolder> adHolders = new ArrayList<AdHolder>();

    public static class AdHolder {
        public NativeAd nativeAd;
    }
}
