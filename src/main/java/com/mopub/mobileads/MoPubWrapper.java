package com.mopub.mobileads;

import android.text.TextUtils;
import android.util.Log;

import com.tellalin.TellalinAds;

import java.util.Map;

import app.AdSdk;

/**
 * Shared checks of the MoPub adapters: whether the Tellalin SDK is there in the version they were
 * built for, whether MoPub's server extras name the app, and the user's GDPR consent that the
 * extras carry.
 */
public class MoPubWrapper {
    public static final String TAG = "TellalinMoPubWrapper";

    /**
     * Consent read from the last server extras, or null when they carried none.
     */
    public static TellalinAds.ConsentInfo consentInfo;

    public static boolean isTellalinSDKAvailable() {
        try {
            Class.forName("com.tellalin.TellalinAds");
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "Tellalin SDK not found");
        }
        return false;
    }

    /**
     * The adapters need the native-ad and player-config API of the SDK they were built with.
     */
    public static boolean isTellalinSDKVersionCompatible() {
        try {
            Class.forName("com.tellalin.TellalinAds$NativeAdsDelegate");
            Class.forName("com.tellalin.sdk.models.TellalinAdViewConfig");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean extrasAreValid(Map<String, String> serverExtras) {
        return serverExtras != null && !TextUtils.isEmpty(serverExtras.get("TELLALIN_APP_ID"))
                && !TextUtils.isEmpty(serverExtras.get("TELLALIN_SEC_KEY"));
    }

    /**
     * Reads "TELLALIN_GDPR_APPLICABLE" and "TELLALIN_GDPR_CONSENT" ("true" or "false"); extras
     * without them leave the SDK's consent as it is.
     */
    public static void initGDPR(Map<String, String> serverExtras) {
        if (serverExtras == null || !serverExtras.containsKey("TELLALIN_GDPR_APPLICABLE")) {
            consentInfo = null;
            return;
        }
        consentInfo = new TellalinAds.ConsentInfo();
        consentInfo.isGDPRApplicable = Boolean.parseBoolean(String.valueOf(serverExtras.get("TELLALIN_GDPR_APPLICABLE")).trim());
        consentInfo.isGDPRConsentAvailable = Boolean.parseBoolean(String.valueOf(serverExtras.get("TELLALIN_GDPR_CONSENT")).trim());
    }

    public static void setGDPR() {
        if (consentInfo != null) {
            AdSdk.getInstance().consentInfo = consentInfo;
        }
    }
}
