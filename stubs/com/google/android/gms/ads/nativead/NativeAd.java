/* Stand-in for Google Mobile Ads' native ad (play-services-ads), which no usable registry version serves. */
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
}
