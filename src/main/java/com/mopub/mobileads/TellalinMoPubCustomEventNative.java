/*
 * Adapts MoPub native ad requests to TellalinAds. loadNativeAd reads the app id, key, user id,
 * debug flag and a comma-separated SCREEN list from serverExtras, configures TellalinAds, and
 * requests a native ad for the first screen with this object as delegate. adFailed moves on to the
 * next screen until the list runs out. adReady wraps the delivered ad in a
 * TellalinMoPubVideoNativeAd and hands it to the stored listener. The static
 * TellalinMoPubVideoNativeAd.adMap is shared by all instances: while it holds entries, new
 * requests and deliveries are refused, and onInvalidate, adClosed and destroyAd destroy its
 * entries and empty it.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.mopub.nativeads.CustomEventNative;
import com.mopub.nativeads.NativeErrorCode;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.pokktnativead.TellalinNativeAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * MoPub Native Video Ad Implementation
 */

@Keep
public class TellalinMoPubCustomEventNative extends CustomEventNative implements TellalinAds.NativeAdsDelegate {
    public static final String TAG = "TellalinMoPubWrapperNative";
    /**
     * Set only after every check in loadNativeAd passes, just before the request. adReady and
     * adFailed call it, so they rely on a load having reached that point.
     */
    public CustomEventNativeListener customEventNativeListener = null;
    /**
     * Screens parsed from SCREEN and tried in order. Arrays.asList makes this a fixed-size list.
     */
    public List<String> screenNames = new ArrayList<>();
    /**
     * Comes from TELLALIN_DEBUG; a missing or empty value counts as true.
     */
    public boolean isDebug = true;
    /**
     * Set by onInvalidate and never reset in this class. Once it is true, adReady delivers nothing
     * more from this instance.
     */
    public boolean isInvalidated = false;
    /**
     * Index into screenNames of the screen being requested. Reset to 0 on each load and advanced
     * by adFailed.
     */
    public int count = 0;

    /**
     * Tellalin Ad has loaded.
     *
     * @param slotId Ad availability corresponding to slotId.
     */
    @Override
    public void adReady(String slotId, TellalinNativeAd tellalinNativeAd) {
        try {
            Log.d(TAG, "ad loaded check show " + TellalinMoPubVideoNativeAd.adMap.size());
            // Delivers only when adMap is empty and this instance is not invalidated. Otherwise
            // the ready ad is not passed on and the listener is not called.
            if (TellalinMoPubVideoNativeAd.adMap.size() == 0 && !isInvalidated) {
                Log.d(TAG, "ad loaded");
                TellalinMoPubVideoNativeAd tellalinMoPubVideoNativeAd = new TellalinMoPubVideoNativeAd();
                tellalinMoPubVideoNativeAd.setTellalinNativeAd(tellalinNativeAd);
                customEventNativeListener.onNativeAdLoaded(tellalinMoPubVideoNativeAd);
            }
        } catch (Throwable e) {
            // Any throwable from wrapping or delivering the ad is reported as EMPTY_AD_RESPONSE.
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.EMPTY_AD_RESPONSE);
        }
    }

    @Override
    public void loadNativeAd(@NonNull Context context, @NonNull CustomEventNativeListener customEventNativeListener, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) {
        Log.d(TAG, "loadNativeAd");

        try {
            if (MoPubWrapper.isTellalinSDKAvailable()) {
                // A version mismatch is only logged; loading carries on.
                if (!MoPubWrapper.isTellalinSDKVersionCompatible()) {
                    Log.e(TAG, "Tellalin MoPub Adapter version mismatch. Adapter may not work properly.");
                }

                // An Activity is required because setTellalinConfig below takes the context cast
                // to Activity.
                if (!(context instanceof Activity)) {
                    Log.e(TAG, " Invalid Activity context, Abort request");
                    customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
                    return;
                }

                // Both stay "" when extrasAreValid rejects the extras, so the emptiness check
                // below then fails the request.
                String appID = "", securityID = "";
                if (MoPubWrapper.extrasAreValid(serverExtras)) {
                    appID = serverExtras.get("TELLALIN_APP_ID");
                    securityID = serverExtras.get("TELLALIN_SEC_KEY");
                }

                if (TextUtils.isEmpty(appID) || TextUtils.isEmpty(securityID)) {
                    Log.e(TAG, " Invalid Tellalin app details. Abort request");
                    customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
                    return;
                } else {
                    appID = appID.trim();
                    securityID = securityID.trim();
                }

                String thirdPartyUserid = "";
                if (serverExtras.containsKey("TELLALIN_THIRD_PARTY_USERID")) {
                    thirdPartyUserid = serverExtras.get("TELLALIN_THIRD_PARTY_USERID");
                }

                // A missing or empty user id falls back to "12345". Trimming happens afterwards,
                // so " 42 " becomes "42".
                if (TextUtils.isEmpty(thirdPartyUserid)) {
                    thirdPartyUserid = "12345";
                }
                thirdPartyUserid = thirdPartyUserid.trim();

                String debug = "";
                if (serverExtras.containsKey("TELLALIN_DEBUG")) {
                    debug = serverExtras.get("TELLALIN_DEBUG");
                }

                if (TextUtils.isEmpty(debug)) {
                    debug = "true";
                }
                // Only "true", in any case and with surrounding spaces, enables debugging: "TRUE "
                // gives true, while "yes" gives false.
                isDebug = debug.trim().equalsIgnoreCase("true");

                if (serverExtras.containsKey("SCREEN")) {
                    String screen = serverExtras.get("SCREEN");
                    if (!TextUtils.isEmpty(screen)) {
                        // "home,level" gives ["home","level"]. Spaces are not trimmed, so "home,
                        // level" keeps " level". A value of only commas, such as ",", splits to an
                        // empty list.
                        screenNames = Arrays.asList(screen.split(","));
                    }
                }

                // The list is empty when SCREEN splits to nothing. If SCREEN is absent or empty,
                // the list left by an earlier load on this instance is kept.
                if (screenNames.isEmpty()) {
                    Log.e(TAG, " Invalid Tellalin app details.invalid Screen");
                    customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
                    return;
                }

                if (isDebug)
                    Log.i(TAG, "loadNativeAd ");

                this.customEventNativeListener = customEventNativeListener;

                // Each load starts again from the first screen.
                count = 0;
                TellalinAds.setTellalinConfig(appID, securityID, (Activity) context);
                TellalinAds.setThirdPartyUserId(thirdPartyUserid);
                TellalinAds.Debugging.shouldDebug(context, isDebug);
                // GDPR settings are taken from serverExtras and applied before the request is
                // made.
                MoPubWrapper.initGDPR(serverExtras);
                MoPubWrapper.setGDPR();
                // Only one tracked ad at a time. While adMap has entries, the load fails with
                // NETWORK_INVALID_STATE and no request is made.
                if(TellalinMoPubVideoNativeAd.adMap.size()>0)
                {
                    if (isDebug)
                        Log.i(TAG, "ad already showing ");
                    customEventNativeListener.onNativeAdFailed(NativeErrorCode.NETWORK_INVALID_STATE);
                }
                else
                {
                    TellalinAds.requestNativeAd(screenNames.get(count), this);
                }

            } else {
                customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
            }
        } catch (Throwable e) {
            // Any throwable, including one from the TellalinAds calls, is reported as a
            // configuration error.
            Log.e(TAG, "Failed to load Ad", e);
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
        }

    }

    @Override
    public void onInvalidate() {
        super.onInvalidate();
        // Flagged first so that later adReady calls deliver nothing. Because adMap is static, the
        // cleanup below also destroys ads loaded through other instances.
        isInvalidated = true;
        Log.d(TAG, "destroy " + TellalinMoPubVideoNativeAd.adMap.size());
        if (TellalinMoPubVideoNativeAd.adMap.size() > 0) {
            for (TellalinMoPubVideoNativeAd item :  TellalinMoPubVideoNativeAd.adMap.values()) {
                if(item!=null)
                {
                    item.destroy();
                }
            }
            TellalinMoPubVideoNativeAd.adMap.clear();
        }
    }

    @Override
    public void adFailed(String slotId, String message) {
        Log.d(TAG, message);
        // Tries the next screen. With ["a","b"] and count 0, the first failure requests "b" and
        // sets count to 1. On the second failure, count+1 is 2, which is not below 2, so
        // EMPTY_AD_RESPONSE is reported.
        if(count+1 < screenNames.size())
        {
            count++;
            TellalinAds.requestNativeAd(screenNames.get(count),this);
        }
        else
        {
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.EMPTY_AD_RESPONSE);
        }
    }

    @Override
    public void adClosed(String slotId, boolean isGratified) {
        Log.d(TAG, "ad closed " + TellalinMoPubVideoNativeAd.adMap.size());
        if (TellalinMoPubVideoNativeAd.adMap.size() > 0) {
            // The entry for slotId is fetched before the whole map is cleared. Only that entry is
            // destroyed; any other entries are removed without destroy.
            TellalinMoPubVideoNativeAd stub = TellalinMoPubVideoNativeAd.adMap.get(slotId);
            TellalinMoPubVideoNativeAd.adMap.clear();
            if(stub!=null)
            {
                stub.destroy();
            }
        }
    }

    /**
     * Static version of the cleanup in onInvalidate, callable without an instance. It leaves every
     * isInvalidated flag unchanged.
     */
    public static void destroyAd() {
        Log.d(TAG, "destroy force" + TellalinMoPubVideoNativeAd.adMap.size());
        if (TellalinMoPubVideoNativeAd.adMap.size() > 0) {
            for (TellalinMoPubVideoNativeAd item :  TellalinMoPubVideoNativeAd.adMap.values()) {
                if(item!=null)
                {
                    item.destroy();
                }
            }
            TellalinMoPubVideoNativeAd.adMap.clear();
        }
    }
}
