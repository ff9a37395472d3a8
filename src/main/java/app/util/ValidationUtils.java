/*
 * Gathers checks the SDK runs before doing work: required configuration, network access, manifest
 * permissions and URL shape. It also has a helper that posts work to an activity's UI thread. Each
 * check returns false at the first failed condition and logs the reason, and checkInternet also
 * shows a toast.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.util.Patterns;
import android.webkit.URLUtil;

import ad.campaign.model.AdCampaign;
import app.AdSdk;
import app.ad.VideoEvent;
import b.a.e.m.AppPreferences;
import app.log.FileLogger;
import app.vast.TrackingUrl;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationUtils {

    /**
     * With a null activity, the runnable is dropped and only a log line is written.
     */
    public static void runOnActivity(Runnable runnable, Activity activity){
        if(activity != null){
            activity.runOnUiThread(runnable);
        }else {
            FileLogger.logInfo("activity not found!");
        }
    }
	
	/**
	 * Requires a non-empty app id, then a non-empty API key. When both pass, a valid third-party
	 * user id is copied into AppPreferences if a context is set; that step never changes the true
	 * result.
	 */
	public static boolean checkConfig() {
        if (!isNonEmpty(AdSdk.getInstance().getAppId())) {
            FileLogger.logInfo("Provide a valid Application Id!");
            return false;
        } else if (!isNonEmpty(AdSdk.getInstance().getApiKey())) {
            FileLogger.logInfo("Provide a valid Security Key!");
            return false;
        } else if (CommonUtils.isValidString(AdSdk.getInstance().getThirdPartyUserId()) && AdSdk.getInstance().getContext() != null) {
            AppPreferences.getSharedInstance(AdSdk.getInstance().getContext()).setThirdPartyUserId(AdSdk.getInstance().getThirdPartyUserId());
        }
        return true;
    }
	
	/**
	 * True when the campaign's tracking map holds a non-empty URL list under the event's label; a
	 * missing key counts as none.
	 */
	public static boolean hasOffers(VideoEvent event, AdCampaign adCampaign){
        List<TrackingUrl> list =  adCampaign.getTrackingMap().get(event.getLabel());
        return !(list == null || list.isEmpty());
    }
	
	public static boolean checkInternet(Context context) {
        if(!DeviceInfo.isNetworkConnected(context)){
            String toast = "Problem connecting to the internet. Please Check your Internet connection.";
            ToastUtils.showToast(context, toast);
            FileLogger.logInfo("no internet connection: " + toast);
            return false;
        }
        return true;
    }

    /**
     * Rejects null, the empty string, and the text "null" in any case, even with surrounding
     * spaces. A blank string such as "  " still passes.
     */
    public static boolean isNonEmpty(String s) {
        return !(s == null || s.isEmpty() || "null".equalsIgnoreCase(s.trim()));
    }

    public static boolean checkPermissions(Context context) {
        FileLogger.logDebug("checking permissions...");
        final String permissionInternet = "android.permission.INTERNET";

        // INTERNET is checked before ACCESS_NETWORK_STATE, and the first missing one ends the
        // check.
        if (!CommonUtils.checkPermission(context, permissionInternet, true)) {
            FileLogger.logError("missing permission: " + permissionInternet);
            return false;
        }

        final String permissionNetworkState = "android.permission.ACCESS_NETWORK_STATE";
        if (!CommonUtils.checkPermission(context, permissionNetworkState, true)) {
            FileLogger.logError("missing permission: " + permissionNetworkState);
            return false;
        }

        return true;
    }
	
	public static boolean isValidUrl(final String url) {
        // Both tests must pass: URLUtil.isValidUrl first, then the whole lowercased string must
        // match Patterns.WEB_URL, since matches() requires a full match.
        if (URLUtil.isValidUrl(url)) {
            Pattern p = Patterns.WEB_URL;
            Matcher m = p.matcher(url.toLowerCase());
            return m.matches();
        } else {
            return false;
        }
    }
}
