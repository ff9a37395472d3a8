/*
 * Stand-in for NativeAd of Google Mobile Ads (not served in a version with this API): the type
 * only, which the native ads TemplateView stand-in takes.
 */
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
}
