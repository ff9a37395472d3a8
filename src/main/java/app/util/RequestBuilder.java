/*
 * Turns request URL templates into finished query strings by swapping bracketed placeholders for
 * URL-encoded device, user, session and consent values. Each fill method replaces its own
 * placeholders and then passes the string to fillCommonParams. That method fills the shared
 * placeholders, blanks personal fields and erases listed query values when the SDK consent config
 * reports a GDPR restriction, and finally runs replaceMacros for ad-tracking macros. Because
 * String.replace consumes a placeholder, whichever method fills it first wins, so caller-specific
 * values override the common ones. buildRequestQuery instead assembles a complete parameter list
 * from scratch, and the GDPR flag is re-read from the SDK singleton on every call.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.security.NetworkSecurityPolicy;

import com.tellalin.sdk.AdConfig;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

import app.AdSdk;
import app.log.FileLogger;
import b.a.e.m.AppPreferences;
import b.a.e.m.MetricValue;
import b.a.e.m.TextCreative;
import app.ad.parse.AdResponseParser;
import app.ads.session.SessionManager;
import app.vast.VastParser2;

/**
 * Builds request query with the appropriate request parameters
 */

public class RequestBuilder {

    /**
     * Picks a placement code from the ad config and the declared orientation of the SDK's ad
     * activity: 4 for non-full-screen ads, 0 for landscape cases, 6 otherwise. Example: a
     * full-screen ad whose activity declares an unspecified orientation returns 6 even if the
     * device is held in landscape, since only user, nosensor and locked orientations consult the
     * live configuration.
     */
    public static int getVideoPlacementType(Context context, AdConfig adConfig) {
        if (!adConfig.isFullScreen) {
            return 4;
        }
        try {
            // Any other context type, such as a service context, skips the activity lookup and
            // falls back to 0.
            if (!(context instanceof Activity) && !(context instanceof Application)) {
                return 0;
            }
            PackageManager packageManager = context.getPackageManager();
            // Reads the orientation declared in the manifest for this component; if the activity
            // is not declared, getActivityInfo throws NameNotFoundException and the catch below
            // yields 0.
            ActivityInfo activityInfo = packageManager.getActivityInfo(new ComponentName(context, "com.tellalin.sdk.TellalinAdActivity"), 0);
            int screenOrientation = activityInfo.screenOrientation;
            if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) {
                return 0;
            }
            // These orientations do not fix landscape or portrait in the manifest, so the current
            // resource configuration decides; portrait or undefined falls through to 6.
            if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_USER
                    || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
                    || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                int orientation = context.getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    return 0;
                }
            }
            return 6;
        } catch (Throwable t) {
            // Any failure, including a missing activity declaration, is logged and treated like
            // landscape.
            FileLogger.logThrowable(t);
            return 0;
        }
    }

    /**
     * Returns the current local time as an ISO 8601-style string, trying two patterns in turn, or
     * an empty string if both throw.
     */
    public static String formatTimestamp() {
        try {
            // Building a new formatter on each call avoids sharing SimpleDateFormat, which is not
            // thread-safe; the XXX pattern writes the offset with a colon, such as +05:30.
            @SuppressLint("SimpleDateFormat")
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH);
            df.setTimeZone(TimeZone.getDefault());
            return df.format(new Date());
        } catch (Throwable t) {
            FileLogger.logError("Could not replace time in proper format");
        }

        // Fallback used only when the first pattern throws: Z writes the offset without a colon,
        // such as +0530, with the rest of the layout unchanged.
        try {
            @SuppressLint("SimpleDateFormat")
            DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
            df1.setTimeZone(TimeZone.getDefault());
            return df1.format(new Date());
        } catch (Throwable e) {
            FileLogger.logError("Could not replace time in proper format");
        }

        return "";
    }

    /**
     * Formats a millisecond count as HH:MM:SS.mmm; zero or negative input returns an empty string.
     * Each field is the total in that unit minus what the larger unit already took, so 3723004 ms
     * gives 01:02:03.004. Hours are not wrapped at 24 and widen past two digits from 100 hours.
     */
    public static String formatDuration(long time) {
        String durationStr = "";
        if (time > 0) {
            try {
                durationStr = String.format(Locale.ENGLISH, "%02d:%02d:%02d.%03d", TimeUnit.MILLISECONDS.toHours(time),
                        TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time)),
                        TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)),
                        TimeUnit.MILLISECONDS.toMillis(time) - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(time)));
            } catch (Throwable e) {
                FileLogger.logThrowable(e);
            }
        }
        return durationStr;
    }

    /**
     * Fills common request parameters
     */
    public static String fillCommonParams(Context context, String request) {
        // Reads the GDPR restriction once so every placeholder below uses the same decision; when
        // restricted, personal and device fields become empty strings rather than staying as
        // placeholders.
        boolean isGdprRestricted = false;
        if (AdSdk.getInstance().getConsentConfig().isGDPRRestricted()) {
            isGdprRestricted = true;
        }

        // The same timestamp string is used for [SDK_TIMESTAMP] and inside the hashed token, so
        // the two always match.
        String timeStamp = Long.toString(DeviceInfo.getCurrentTime());
        String udid = DeviceInfo.getUdid(context);

        // If hashing throws, the token stays empty and the request is still built. The hash input
        // is udid, timestamp and API key concatenated: udid u1, timestamp 1000 and key k give
        // u11000k.
        String md5_token = "";
        try {
            String hashKey = udid + timeStamp + AdSdk.getInstance().getApiKey();
            md5_token = HashUtils.md5(hashKey);
            FileLogger.logDebug("md5_token id " + md5_token);
        } catch (Exception e) {
            FileLogger.logThrowable(e);
        }
        String appId = AdSdk.getInstance().getAppId();
        request = request.replace("[SDK_TIMESTAMP]", urlEncode(timeStamp));
        request = request.replace("[SDK_APP_ID]", urlEncode(appId));
        request = request.replace("[SDK_UD_ID]", urlEncode(udid));
        request = request.replace("[SDK_TOKEN]", urlEncode(md5_token));
        int extractedSDKResolution;
        // A connection type equal to Wifi in any letter case gives 1, anything else 0, and this
        // number fills [SDK_RESOLUTION].
        extractedSDKResolution = DeviceInfo.getConnectionType(context).equalsIgnoreCase("Wifi") ? 1 : 0;

        request = request.replace("[SDK_RESOLUTION]", isGdprRestricted ? "" : urlEncode(Integer.toString(extractedSDKResolution)));
        request = request.replace("[SDK_CACHED_OFFER_IDS]", urlEncode(OfferRepository.getOfferIds(context)));
        // Android id, MAC address, asset value, pub meta and source placeholders are always
        // blanked, whatever the consent state.
        request = request.replace("[SDK_ANDROID_ID]", "");
        request = request.replace("[SDK_CONNECTION_TYPE]", isGdprRestricted ? "" : urlEncode(DeviceInfo.getConnectionType(context)));
        request = request.replace("[SDK_OPT_USER_ID]", isGdprRestricted ? "" : urlEncode(AppPreferences.getInstance(context).getThirdPartyUserId()));
        request = request.replace("[SDK_PAGE]", "1");
        request = request.replace("[SDK_MAC_ADDRESS]", "");
        request = request.replace("[SDK_MOBILE_NO]", isGdprRestricted ? "" : urlEncode(AdSdk.getInstance().getUserDetails().getMobileNumber()));
        request = request.replace("[SDK_EMAIL_ADDRESS]", isGdprRestricted ? "" : urlEncode(AdSdk.getInstance().getUserDetails().getEmailAddress()));
        request = request.replace("[SDK_SCREEN_DENSITY_X]", isGdprRestricted ? "" : urlEncode(DeviceInfo.getScreenDensityX(context)));
        request = request.replace("[SDK_SCREEN_DENSITY_Y]", isGdprRestricted ? "" : urlEncode(DeviceInfo.getScreenDensityY(context)));
        request = request.replace("[SDK_SCREEN_DENSITY_CATEGORY]", isGdprRestricted ? "" : urlEncode(DeviceInfo.getScreenDensityCategory(context)));
        request = request.replace("[SDK_MATURITY_RATING]", isGdprRestricted ? "" : urlEncode(AdSdk.getInstance().getUserDetails().getMaturityRating()));
        request = request.replace("[SDK_ASSET_VALUE]", "");
        request = request.replace("[SDK_PUB_META]", "");
        request = request.replace("[SDK_SOURCE]", "");
        //PROFILE DATA
        request = request.replace("[SDK_NAME]", isGdprRestricted ? "" : urlEncode(AdSdk.getInstance().getUserDetails().getName()));
        request = request.replace("[SDK_AGE]", isGdprRestricted ? "" : urlEncode(AdSdk.getInstance().getUserDetails().getAge()));
        request = request.replace("[SDK_SEX]", isGdprRestricted ? "" : urlEncode(AdSdk.getInstance().getUserDetails().getSex()));
        request = request.replace("[SDK_LOCATION]", isGdprRestricted ? "" : urlEncode(AdSdk.getInstance().getUserDetails().getLocation()));
        request = request.replace("[SDK_MARITAL_STATUS]", isGdprRestricted ? "" : urlEncode(AdSdk.getInstance().getUserDetails().getMaritalStatus()));
        request = request.replace("[SDK_BIRTHDAY]", isGdprRestricted ? "" : urlEncode(AdSdk.getInstance().getUserDetails().getBirthday()));
        request = request.replace("[SDK_FACEBOOK_ID]", isGdprRestricted ? "" : urlEncode(AdSdk.getInstance().getUserDetails().getFacebookId()));
        request = request.replace("[SDK_TWITTER_HANDLE]", isGdprRestricted ? "" : urlEncode(AdSdk.getInstance().getUserDetails().getTwitterHandle()));
        request = request.replace("[SDK_EDUCATION]", isGdprRestricted ? "" : urlEncode(AdSdk.getInstance().getUserDetails().getEducationInformation()));
        request = request.replace("[SDK_NATIONALITY]", isGdprRestricted ? "" : urlEncode(AdSdk.getInstance().getUserDetails().getNationality()));

        // With no active session the placeholder becomes empty rather than the text null.
        UUID uuid = SessionManager.getActiveSessionId();
        request = request.replace("[SDK_SESSION_ID]", uuid != null ? urlEncode(uuid.toString()) : "");
        request = request.replace("[SDK_ENCODED_PUB_PARAMS]", urlEncode(AdSdk.getInstance().getEncodedPubParams()));

        // GDPR applicability and consent flags are sent as true or false even under restriction,
        // unlike the personal fields above.
        request = request.replace("[SDK_GDPR_APPLICABLE]", urlEncode(Boolean.toString(AdSdk.getInstance().getConsentConfig().isGDPRApplicable())));
        request = request.replace("[SDK_GDPR_CONSENT]", urlEncode(Boolean.toString(AdSdk.getInstance().getConsentConfig().isGDPRConsentAvailable())));

        // A restricted request may already carry real values in plain query parameters, such as
        // those produced by buildRequestQuery, so each named parameter's value is erased with a
        // regex; only its first occurrence is changed.
        if (isGdprRestricted) {
            // The word boundary stops a longer name from matching, and the lazy .*? stops at the
            // first & or end of string: a=1&os_version=12&b=2 becomes a=1&os_version=&b=2. The
            // replacement always ends with &, so a parameter at the very end leaves a trailing &.
            request = request.replaceFirst("\\bos_version=.*?(&|$)", "os_version=&");
            request = request.replaceFirst("\\bapp_version=.*?(&|$)", "app_version=&");
            request = request.replaceFirst("\\bapp_bundle_name=.*?(&|$)", "app_bundle_name=&");
            request = request.replaceFirst("\\badvertisingID=.*?(&|$)", "advertisingID=&");
            request = request.replaceFirst("\\blimitedTracking=.*?(&|$)", "limitedTracking=&");
            request = request.replaceFirst("\\bdevice_type=.*?(&|$)", "device_type=&");
            request = request.replaceFirst("\\bcarrier_name=.*?(&|$)", "carrier_name=&");
            request = request.replaceFirst("\\bdevice_model=.*?(&|$)", "device_model=&");
            request = request.replaceFirst("\\blanguage=.*?(&|$)", "language=&");
            request = request.replaceFirst("\\bip=.*?(&|$)", "ip=&");
            request = request.replaceFirst("\\bappName=.*?(&|$)", "appName=&");
            request = request.replaceFirst("\\bua=.*?(&|$)", "ua=&");
            request = request.replaceFirst("\\bapp_storeurl=.*?(&|$)", "app_storeurl=&");
        }

        // Macros are resolved last with no VAST parser, so only parser-independent macros are
        // filled and [CLIENTUA] gets the fixed SDK player string.
        request = RequestBuilder.replaceMacros(request, context, null);

        return request;
    }

    /**
     * Fills common request parameters with ad network id
     */
    public static String fillNetworkParams(Context context, String request, MetricValue metric) {
        // The metric value is written with Double.toString, so 2 becomes 2.0, and the label
        // becomes the network id; the common fill does not touch either placeholder.
        request = request.replace("[SDK_VC]", urlEncode(Double.toString(metric.getValue())));
        request = request.replace("[SDK_NETWORK_ID]", urlEncode(metric.getLabel()));
        return fillCommonParams(context, request);
    }

    /**
     * Fills common request parameters with event parameters
     */
    public static String fillEventParams(Context context, String request, TextCreative text) {
        String gender = "";
        String age = "";
        String offerId = "";
        String reason = "";
        String watchTime = "";
        // Maps creative fields onto placeholders by position: id to [SDK_SEX], title to [SDK_AGE],
        // text to [SDK_OFFER_ID], image URL to [SDK_REASON] and link URL to [SDK_WATCH_TIME]; a
        // field that fails the non-empty check leaves its placeholder empty.
        if (ValidationUtils.isNonEmpty(text.getId())) {
            gender = urlEncode(text.getId());
        }
        if (ValidationUtils.isNonEmpty(text.getTitle())) {
            age = urlEncode(text.getTitle());
        }
        if (ValidationUtils.isNonEmpty(text.getText())) {
            offerId = urlEncode(text.getText());
        }
        if (ValidationUtils.isNonEmpty(text.getImageUrl())) {
            reason = urlEncode(text.getImageUrl());
        }
        if (ValidationUtils.isNonEmpty(text.getLinkUrl())) {
            watchTime = urlEncode(text.getLinkUrl());
        }

        // Filling [SDK_SEX] and [SDK_AGE] here, before fillCommonParams, means the creative values
        // win over the user profile values the common fill would insert, and they are written even
        // under GDPR restriction.
        request = request.replace("[SDK_SEX]", gender);
        request = request.replace("[SDK_AGE]", age);
        request = request.replace("[SDK_OFFER_ID]", offerId);
        request = request.replace("[SDK_REASON]", reason);
        request = request.replace("[SDK_WATCH_TIME]", watchTime);

        return fillCommonParams(context, request);
    }

    /**
     * Fills common request parameters with screen id, width, height and location
     */
    public static String fillScreenParams(Context context, String request, AdConfig adConfig) {
        String arsEnabled;
        String screenIdEncoded;
        String screenWidthEncoded;
        String screenHeightEncoded;
        String incent;
        String lat = "";
        String lon = "";
        String address = "";

        boolean isGdprRestricted = false;
        if (AdSdk.getInstance().getConsentConfig().isGDPRRestricted()) {
            isGdprRestricted = true;
        }

        screenIdEncoded = urlEncode(adConfig.screenId);
        // Width and height are empty under GDPR restriction; otherwise a configured 0 means use
        // the device screen size, and any other value is sent as the plain number, e.g. sWidth 320
        // gives 320.
        if (isGdprRestricted) {
            screenWidthEncoded = "";
        } else if (adConfig.sWidth == 0) {
            screenWidthEncoded = urlEncode(DeviceInfo.getScreenWidth(context));
        } else {
            screenWidthEncoded = adConfig.sWidth + "";
        }

        if (isGdprRestricted) {
            screenHeightEncoded = "";
        } else if (adConfig.sHeight == 0) {
            screenHeightEncoded = urlEncode(DeviceInfo.getScreenHeight(context));
        } else {
            screenHeightEncoded = adConfig.sHeight + "";
        }

        // On this path incent is always sent empty and preroll always 1.
        incent = "";
        String preroll = urlEncode("1");

        request = request.replace("[SDK_SCREEN_ID]", screenIdEncoded);
        request = request.replace("[SDK_SCREEN_WIDTH]", screenWidthEncoded);
        request = request.replace("[SDK_SCREEN_HEIGHT]", screenHeightEncoded);
        request = request.replace("[SDK_INCENT]", incent);
        request = request.replace("[SDK_PRE_ROLL]", preroll);
        request = request.replace("[SDK_IGA_TYPE]", urlEncode(adConfig.igaType + ""));

        // Location is read only when not restricted; with no last known location, latitude,
        // longitude and address stay empty but their placeholders are still replaced.
        if (!isGdprRestricted) {
            Location location = DeviceInfo.getLastKnownLocation(context);
            if (location != null) {
                lat = String.valueOf(location.getLatitude());
                lon = String.valueOf(location.getLongitude());
                address = DeviceInfo.getAddress(context, location);
            }
        }
        if (DeviceInfo.isArsEnabled(context)) {
            arsEnabled = "1";
        } else {
            arsEnabled = "0";
        }

        request = request.replace("[SDK_LAT]", urlEncode(lat));
        request = request.replace("[SDK_LON]", urlEncode(lon));
        request = request.replace("[SDK_ADDRESS]", urlEncode(address));
        request = request.replace("[SDK_ARS]", urlEncode(arsEnabled));

        request = request.replace("[SDK_BATTERY_LEVEL]", urlEncode(DeviceInfo.getBatteryLevel(context)));

        // Placement type is computed from the same config, so a non-full-screen ad sends 4 and
        // also gets the ecs flag appended below.
        request = request.replace("[SDK_VIDEO_PLACEMENT_TYPE]", urlEncode(Integer.toString(RequestBuilder.getVideoPlacementType(context, adConfig))));
        request = request.replace("[SDK_360_SUPPORTED]", urlEncode(Boolean.toString(AdResponseParser.is360Available())));
        // Parameters appended here come after the template text, and the GDPR regexes in
        // fillCommonParams do not list them, so they are kept under restriction.
        if (!adConfig.isFullScreen) {
            request = request + "&ecs=1";
        }

        // On API 23 and later, server_https carries whether cleartext traffic is permitted for the
        // app, as true or false; older versions omit the parameter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkSecurityPolicy networkSecurityPolicy = NetworkSecurityPolicy.getInstance();
            request = request + "&server_https=" + networkSecurityPolicy.isCleartextTrafficPermitted();
        }


        return RequestBuilder.fillCommonParams(context, request);

    }

    /**
     * Builds request query with the passed request parameters
     */
    public static String buildRequestQuery(Context context, String appId, String apiKey) {
        // Builds a whole query without placeholders, and hashes the passed app key rather than the
        // SDK's stored one into the token.
        boolean isGdprRestricted = false;
        if (AdSdk.getInstance().getConsentConfig().isGDPRRestricted()) {
            isGdprRestricted = true;
        }

        // An invalid configuration yields an empty string, not null, so callers have to check for
        // emptiness.
        if (!ValidationUtils.checkConfig()) {
            FileLogger.logInfo("failed to prepare request string, invalid tellalin-config!");
            return "";
        }

        String timeStamp = Long.toString(DeviceInfo.getCurrentTime());
        String udid = DeviceInfo.getUdid(context);

        String md5_token = "";
        // The token is the MD5 of udid, timestamp and apiKey concatenated; if hashing throws it is
        // sent empty.
        String hashKey = udid + timeStamp + apiKey;
        try {
            md5_token = HashUtils.md5(hashKey);
            FileLogger.logDebug("md5_token id " + md5_token);
        } catch (Exception e) {
            FileLogger.logThrowable(e);
        }

        StringBuilder requestSbr = new StringBuilder();
        // Only this first parameter lacks a leading &, so the call order fixes the start of the
        // query; putting a parameter before it would need the separators moved.
        HttpUtils.appendParam(requestSbr, "token=", md5_token);
        HttpUtils.appendParam(requestSbr, "&timestamp=", timeStamp);
        HttpUtils.appendParam(requestSbr, "&udid=", udid);
        HttpUtils.appendParam(requestSbr, "&appId=", appId);

        // Under restriction each device and profile value is sent empty so the key stays present;
        // device_id, androidID and mac_address are always empty.
        HttpUtils.appendParam(requestSbr, "&os_version=", isGdprRestricted ? "" : DeviceInfo.getOsVersion());
        HttpUtils.appendParam(requestSbr, "&app_version=", isGdprRestricted ? "" : DeviceInfo.getAppVersion(context));
        HttpUtils.appendParam(requestSbr, "&device_id=", "");
        HttpUtils.appendParam(requestSbr, "&app_bundle_name=", isGdprRestricted ? "" : DeviceInfo.getAppBundleName(context));
        HttpUtils.appendParam(requestSbr, "&sdk_version=", "8.0.0");
        HttpUtils.appendParam(requestSbr, "&advertisingID=", isGdprRestricted ? "" : AppPreferences.getInstance(context).getGdprConsent());
        HttpUtils.appendParam(requestSbr, "&limitedTracking=", isGdprRestricted ? "" : Boolean.toString(AppPreferences.getInstance(context).isLimitedTracking()));
        HttpUtils.appendParam(requestSbr, "&androidID=", "");
        HttpUtils.appendParam(requestSbr, "&mac_address=", "");
        HttpUtils.appendParam(requestSbr, "&device_type=", isGdprRestricted ? "" : DeviceInfo.getDeviceType(context));
        HttpUtils.appendParam(requestSbr, "&mobile_no=", isGdprRestricted ? "" : AdSdk.getInstance().getUserDetails().getMobileNumber());
        HttpUtils.appendParam(requestSbr, "&email_address=", isGdprRestricted ? "" : AdSdk.getInstance().getUserDetails().getEmailAddress());
        HttpUtils.appendParam(requestSbr, "&connection_type=", isGdprRestricted ? "" : DeviceInfo.getConnectionType(context));
        HttpUtils.appendParam(requestSbr, "&screen_density_x=", isGdprRestricted ? "" : DeviceInfo.getScreenDensityX(context));
        HttpUtils.appendParam(requestSbr, "&screen_density_y=", isGdprRestricted ? "" : DeviceInfo.getScreenDensityY(context));
        HttpUtils.appendParam(requestSbr, "&sheight=", isGdprRestricted ? "" : DeviceInfo.getScreenHeight(context));
        HttpUtils.appendParam(requestSbr, "&swidth=", isGdprRestricted ? "" : DeviceInfo.getScreenWidth(context));
        HttpUtils.appendParam(requestSbr, "&carrier_name=", isGdprRestricted ? "" : DeviceInfo.getCarrierName(context));
        HttpUtils.appendParam(requestSbr, "&screen_density_category=", isGdprRestricted ? "" : DeviceInfo.getScreenDensityCategory(context));
        HttpUtils.appendParam(requestSbr, "&device_model=", isGdprRestricted ? "" : DeviceInfo.getDeviceModel());
        HttpUtils.appendParam(requestSbr, "&language=", isGdprRestricted ? "" : DeviceInfo.getLanguage());
        HttpUtils.appendParam(requestSbr, "&maturity_rating=", isGdprRestricted ? "" : AdSdk.getInstance().getUserDetails().getMaturityRating());
        HttpUtils.appendParam(requestSbr, "&opt_userid=", isGdprRestricted ? "" : AppPreferences.getInstance(context).getThirdPartyUserId());
        //PROFILE DATA
        HttpUtils.appendParam(requestSbr, "&name=", isGdprRestricted ? "" : AdSdk.getInstance().getUserDetails().getName());
        HttpUtils.appendParam(requestSbr, "&age=", isGdprRestricted ? "" : AdSdk.getInstance().getUserDetails().getAge());
        HttpUtils.appendParam(requestSbr, "&sex=", isGdprRestricted ? "" : AdSdk.getInstance().getUserDetails().getSex());
        HttpUtils.appendParam(requestSbr, "&location=", isGdprRestricted ? "" : AdSdk.getInstance().getUserDetails().getLocation());
        HttpUtils.appendParam(requestSbr, "&marital_status=", isGdprRestricted ? "" : AdSdk.getInstance().getUserDetails().getMaritalStatus());
        HttpUtils.appendParam(requestSbr, "&birthday=", isGdprRestricted ? "" : AdSdk.getInstance().getUserDetails().getBirthday());
        HttpUtils.appendParam(requestSbr, "&facebook_id=", isGdprRestricted ? "" : AdSdk.getInstance().getUserDetails().getFacebookId());
        HttpUtils.appendParam(requestSbr, "&twitter_handle=", isGdprRestricted ? "" : AdSdk.getInstance().getUserDetails().getTwitterHandle());
        HttpUtils.appendParam(requestSbr, "&education=", isGdprRestricted ? "" : AdSdk.getInstance().getUserDetails().getEducationInformation());
        HttpUtils.appendParam(requestSbr, "&nationality=", isGdprRestricted ? "" : AdSdk.getInstance().getUserDetails().getNationality());
        // Latitude and longitude are String.valueOf doubles from the last known location, e.g.
        // 12.5 and 77.25; with no location or under restriction all three stay empty.
        String lat = "";
        String lon = "";
        String address = "";
        if (!isGdprRestricted) {
            Location location = DeviceInfo.getLastKnownLocation(context);
            if (location != null) {
                lat = String.valueOf(location.getLatitude());
                lon = String.valueOf(location.getLongitude());
                address = DeviceInfo.getAddress(context, location);
            }
        }
        HttpUtils.appendParam(requestSbr, "&lat=", lat);
        HttpUtils.appendParam(requestSbr, "&long=", lon);
        HttpUtils.appendParam(requestSbr, "&address=", address);

        // The sessionId key is omitted entirely without an active session, whereas
        // fillCommonParams blanks its placeholder.
        UUID uuid = SessionManager.getActiveSessionId();
        if (uuid != null) {
            HttpUtils.appendParam(requestSbr, "&sessionId=", uuid.toString());
        }

        // Consent flags are appended as true or false regardless of restriction.
        HttpUtils.appendParam(requestSbr, "&gdpr_applicable=", AdSdk.getInstance().getConsentConfig().isGDPRApplicable() + "");
        HttpUtils.appendParam(requestSbr, "&gdpr_consent=", AdSdk.getInstance().getConsentConfig().isGDPRConsentAvailable() + "");

        return requestSbr.toString();
    }

    /**
     * Fills common request parameters with session id and session time
     */
    public static String fillSessionParams(Context context, String request, String sessionId, float startTime) {
        String sessionIdEncoded = "";
        String startTimeStr = "";

        // Session id is encoded only when non-empty; start time is always sent in float string
        // form, so 0 gives 0.0 and 12.5f gives 12.5.
        if (ValidationUtils.isNonEmpty(sessionId)) {
            sessionIdEncoded = urlEncode(sessionId);
        }
        startTimeStr = urlEncode(startTime + "");

        request = request.replace("[SDK_STAT]", sessionIdEncoded);
        request = request.replace("[SDK_SESSION_TIME]", startTimeStr);

        return RequestBuilder.fillCommonParams(context, request);
    }

    /**
     * Fills common request parameters with offer url and offer id
     */
    public static String fillOfferParams(Context context, String request, String url, String offerId) {
        String offerIdEncoded = "";
        String urlEncoded = "";

        // An empty or missing URL or offer id leaves its placeholder blank rather than unreplaced.
        if (ValidationUtils.isNonEmpty(url)) {
            urlEncoded = urlEncode(url);
        }
        if (ValidationUtils.isNonEmpty(offerId)) {
            offerIdEncoded = urlEncode(offerId);
        }

        request = request.replace("[SDK_URL]", urlEncoded);
        request = request.replace("[SDK_OFFER_ID]", offerIdEncoded);

        return RequestBuilder.fillCommonParams(context, request);
    }

    /**
     * Fills common request parameters with the ad network event counts
     */
    public static String fillNetworkEventParams(Context context, String request, JSONArray networkArray) {
        // The array is inserted as raw JSON text without URL encoding; the encoded form is
        // computed only for the debug log line.
        request = request.replace("[SDK_NETWORK_EVENT_COUNT]", networkArray.toString());
        FileLogger.logDebug("Checking array data " + networkArray.toString() + " after encoding " + urlEncode(networkArray.toString()));
        return RequestBuilder.fillCommonParams(context, request);
    }

    /**
     * Encodes the passed string
     */
    public static String urlEncode(String str) {
        // Trims, then form-encodes in UTF-8, so " a b " becomes a+b. A null input makes trim
        // throw, which is caught and logged, so null yields an empty string.
        String encoded = "";
        try {
            encoded = URLEncoder.encode(str.trim(), "UTF-8");
        } catch (Exception e) {
            FileLogger.logErrorThrowable("Could not add  to request with value ", e);
        }
        return encoded;
    }

    /**
     * Conducts macro replacement for passed string
     */
    public static String replaceMacros(String str, Context context, VastParser2 vastParser) {
        // Only [LATLONG] and [LIMITADTRACKING] consult this flag; every other macro is filled
        // regardless of restriction.
        boolean isGdprRestricted = false;
        if (AdSdk.getInstance().getConsentConfig().isGDPRRestricted()) {
            isGdprRestricted = true;
        }

        // Each macro is resolved only when present, so absent macros trigger no preference, device
        // or location lookups.
        if (str.contains("[BLOCKEDADCATEGORIES]")) {
            String blockCatString = AppPreferences.getInstance(context).getBlockedCategories();
            blockCatString = HttpUtils.urlEncode(blockCatString);
            str = str.replace("[BLOCKEDADCATEGORIES]", blockCatString);
        }

        // Transaction id needs the parser; without one the macro stays in the string.
        if (vastParser != null && str.contains("[TRANSACTIONID]")) {
            String transactionId = HttpUtils.urlEncode(vastParser.trackId);
            str = str.replace("[TRANSACTIONID]", transactionId);
        }

        if (str.contains("[TIMESTAMP]")) {
            String timestamp = RequestBuilder.formatTimestamp();
            timestamp = HttpUtils.urlEncode(timestamp);
            str = str.replace("[TIMESTAMP]", timestamp);
        }

        if (str.contains("[PLAYERSIZE]")) {
            String playerSize = DeviceInfo.getScreenWidth(context) + "," + DeviceInfo.getScreenHeight(context);
            playerSize = HttpUtils.urlEncode(playerSize);
            str = str.replace("[PLAYERSIZE]", playerSize);
        }

        if (str.contains("[CACHEBUSTING]")) {
            long min = 0;
            long max = 99999999;
            // Math.random() is below 1, so the cache buster ranges from 0 to 99999998; a draw of
            // 0.5 gives 49999999.
            long x = (long) (Math.random() * (max - min)) + min;
            String cacheBuster = Long.toString(x);
            str = str.replace("[CACHEBUSTING]", cacheBuster);
        }

        if (str.contains("[ADTYPE]")) {
            str = str.replace("[ADTYPE]", "Video");
        }

        // The value comes from the stored GDPR consent preference and is inserted without URL
        // encoding.
        if (str.contains("[IFA]")) {
            String advertisingID = AppPreferences.getInstance(context).getGdprConsent();
            str = str.replace("[IFA]", advertisingID);
        }

        if (str.contains("[IFATYPE]")) {
            str = str.replace("[IFATYPE]", "aaid");
        }

        // Without a parser, [CLIENTUA] gets the fixed SDK player string here; with a parser it is
        // left for the parser's own client UA further down.
        if (vastParser == null && str.contains("[CLIENTUA]")) {
            String clientua = "TellalinAndroidPlayer/8.0.0 TellalinVastPlugin/8.0.0";
            str = str.replace("[CLIENTUA]", HttpUtils.urlEncode(clientua));
        }

        if (str.contains("[SERVERSIDE]")) {
            str = str.replace("[SERVERSIDE]", "0");
        }

        // The device user agent is read from the http.agent system property.
        if (str.contains("[DEVICEUA]")) {
            String browserUA = System.getProperty("http.agent");
            str = str.replace("[DEVICEUA]", HttpUtils.urlEncode(browserUA));
        }

        // The macros in this block are filled from fields of the parsed VAST response and stay
        // untouched when no parser is given.
        if (vastParser != null) {
            if (str.contains("[UNIVERSALADID]")) {
                String universalAdId = vastParser.platform + " " + vastParser.platformVersion;
                str = str.replace("[UNIVERSALADID]", HttpUtils.urlEncode(universalAdId));
            }

            if (str.contains("[SERVERUA]")) {
                String serverUA = vastParser.serverUa;
                str = str.replace("[SERVERUA]", HttpUtils.urlEncode(serverUA));
            }

            if (str.contains("[DEVICEIP]")) {
                String deviceIP = vastParser.deviceIp;
                str = str.replace("[DEVICEIP]", HttpUtils.urlEncode(deviceIP));
            }

            if (str.contains("[ADSERVINGID]")) {
                String adservingId = vastParser.trackId;
                str = str.replace("[ADSERVINGID]", HttpUtils.urlEncode(adservingId));
            }

            if (str.contains("[OMIDPARTNER]")) {
                String omidPartner = vastParser.omidPartner;
                str = str.replace("[OMIDPARTNER]", HttpUtils.urlEncode(omidPartner));
            }

            if (str.contains("[PLAYERCAPABILITIES]")) {
                String playerCapabilities = vastParser.playerCapability;
                str = str.replace("[PLAYERCAPABILITIES]", HttpUtils.urlEncode(playerCapabilities));
            }

            if (str.contains("[INVENTORYSTATE]")) {
                String inventoryState = vastParser.inventoryState;
                str = str.replace("[INVENTORYSTATE]", HttpUtils.urlEncode(inventoryState));
            }

            if (str.contains("[GDPRCONSENT]")) {
                String gdprConsent = vastParser.gdprConsent;
                str = str.replace("[GDPRCONSENT]", HttpUtils.urlEncode(gdprConsent));
            }

            if (str.contains("[VASTVERSIONS]")) {
                String vastVersions = vastParser.vastVersions;
                str = str.replace("[VASTVERSIONS]", HttpUtils.urlEncode(vastVersions));
            }

            if (str.contains("[APIFRAMEWORKS]")) {
                String apiframeworks = vastParser.apiFrameworks;
                str = str.replace("[APIFRAMEWORKS]", HttpUtils.urlEncode(apiframeworks));
            }

            if (str.contains("[VERIFICATIONVENDORS]")) {
                String verification_vendors = vastParser.verificationVendors;
                str = str.replace("[VERIFICATIONVENDORS]", HttpUtils.urlEncode(verification_vendors));
            }

            if (str.contains("[CLIENTUA]")) {
                String client_ua = vastParser.clientUa;
                str = str.replace("[CLIENTUA]", HttpUtils.urlEncode(client_ua));
            }

            if (str.contains("[EXTENSIONS]")) {
                String client_ua = vastParser.supportedExtension;
                str = str.replace("[EXTENSIONS]", HttpUtils.urlEncode(client_ua));
            }

            if (str.contains("[MEDIAMIME]")) {
                String media_mime = vastParser.mimeType;
                str = str.replace("[MEDIAMIME]", HttpUtils.urlEncode(media_mime));
            }

            if (str.contains("[CLICKTYPE]")) {
                String click_type = vastParser.clickType;
                str = str.replace("[CLICKTYPE]", HttpUtils.urlEncode(click_type));
            }

            // COPPA is listed when the parser reports it, then GDPR when the consent config says
            // GDPR applies, joined by a comma: both give COPPA,GDPR before encoding, neither gives
            // an empty value.
            StringBuilder regs = new StringBuilder();
            if (vastParser.coppaEnabled) {
                regs.append("COPPA");
            }
            if (str.contains("[REGULATIONS]")) {
                if (AdSdk.getInstance().getConsentConfig().isGDPRApplicable()) {
                    if (regs.length() > 0) {
                        regs.append(",");
                    }
                    regs.append("GDPR");
                }
                str = str.replace("[REGULATIONS]", HttpUtils.urlEncode(regs.toString()));
            }
        }

        // Under GDPR restriction this block is skipped, so [LATLONG] stays in the string as the
        // literal macro.
        if (str.contains("[LATLONG]") && !isGdprRestricted) {
            String lat = "";
            String lon = "";
            Location location = DeviceInfo.getLastKnownLocation(context);
            if (location != null) {
                lat = String.valueOf(location.getLatitude());
                lon = String.valueOf(location.getLongitude());
            }
            StringBuilder latLong = new StringBuilder();

            latLong.append(lat);
            // The comma is added only when latitude is non-empty, so a missing location yields an
            // empty value rather than a lone comma; 12.5 and 77.25 give 12.5,77.25.
            if (latLong.length() > 0) {
                latLong.append(",");
            }
            latLong.append(lon);

            str = str.replace("[LATLONG]", HttpUtils.urlEncode(latLong.toString()));
        }

        if (str.contains("[APPBUNDLE]")) {
            String appbundle = DeviceInfo.getAppBundleName(context);
            str = str.replace("[APPBUNDLE]", HttpUtils.urlEncode(appbundle));
        }

        // Becomes true or false, or an empty string under restriction, and is not URL-encoded.
        if (str.contains("[LIMITADTRACKING]")) {
            String limitedTracking = "";
            if (!isGdprRestricted) {
                limitedTracking = Boolean.toString(AppPreferences.getInstance(context).isLimitedTracking());
            }
            str = str.replace("[LIMITADTRACKING]", limitedTracking);
        }

        return str;
    }

    /**
     * Always blanks [SDK_OS_ID] before the common fill, so no OS id is sent on this path.
     */
    public static String fillOsId(Context context, String request) {
        request = request.replace("[SDK_OS_ID]", "");
        return RequestBuilder.fillCommonParams(context, request);
    }

    /**
     * The category string is encoded as a whole, so separators inside it such as commas are
     * encoded too; an empty value leaves the placeholder blank.
     */
    public static String fillCategoryParams(Context context, String request, String categories) {
        String categoriesEncoded = "";

        if (ValidationUtils.isNonEmpty(categories)) {
            categoriesEncoded = urlEncode(categories);
        }

        request = request.replace("[SDK_CATEGORIES]", categoriesEncoded);

        return RequestBuilder.fillCommonParams(context, request);
    }

    /**
     * Fills common request parameters with campaign id
     */
    public static String fillStatParams(Context context, String request, String campaignId) {
        // The campaign id goes into [SDK_STAT], the same placeholder fillSessionParams uses for
        // the session id; a missing id leaves it blank.
        String campaignIdEncoded = "";

        if (ValidationUtils.isNonEmpty(campaignId)) {
            campaignIdEncoded = urlEncode(campaignId);
        }

        request = request.replace("[SDK_STAT]", campaignIdEncoded);

        return RequestBuilder.fillCommonParams(context, request);
    }
}
