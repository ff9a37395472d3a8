/*
 * Static helpers used across the SDK: dp, sp and pixel conversion, colour parsing, choosing a
 * cache duration, storing the advertising ID in preferences, firing trackers, and pruning cached
 * offers. Pruning runs as a chain: deleteExtraCachedCampaigns2 picks rows beyond the cache limit,
 * deleteVideoOffer2 keeps offers that a matching house network still reports, and
 * deleteOfferFromDb2 removes the row and its media files. Each database method opens its own
 * SdkDatabase and closes it, along with any cursor, in a finally block. State that lasts between
 * calls lives in AppPreferences and the AdSdk singleton, not in this class.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import app.log.FileLogger;
import app.model.AdRecord;
import app.model.HouseAdNetwork;
import app.network.task.FailedTrackerTask;
import app.vast.TrackingUrl;

import ad.campaign.model.AdCampaign;
import app.AdSdk;
import b.a.e.m.AdResponse;
import b.a.e.m.AppPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.tellalin.sdk.adnetworks.AdNetwork;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CommonUtils {

    public static int dpToPx(final Context context, int dp) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Returns -1 as a sentinel when the window service is unavailable, so callers must handle
        // a negative size.
        if (wm == null) return -1;

        final DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        return dpToPx(metrics, dp);
    }

    public static int dpToPx(final DisplayMetrics metrics, final int dp) {
        // Scales by the display density; for example, 10 dp at density 2.0 gives 20 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        // Clamps to at least one pixel, so 0 dp or a negative dp yields 1 rather than 0 or a
        // negative size.
        if (px < 1) px = 1;
        return (int) px;
    }

    public static int parseHexColor(final String colorCode) {
        // A null colorCode throws here. Only "#" characters are stripped, so surrounding
        // whitespace reaches Color.parseColor.
        final String code = colorCode.replace("#", "");
        String colorResult;
        // For eight characters, the last two are moved to the front; for example, "11223380"
        // becomes "#80112233". Any other length gets an "ff" prefix, so "336699" becomes
        // "#ff336699".
        if (isValidString(code) && code.length() == 8) {
            final String a = code.substring(0, 6);
            String r = code.substring(6);
            if (!isValidString(r)) r = "ff";
            colorResult = "#" + r + a;
        } else
            colorResult = "#ff" + code;
        return Color.parseColor(colorResult);
    }

    public static long getCacheDuration(AdRecord record){
        // A nonzero timestamp on the record is returned unchanged as the duration in milliseconds.
        long cacheDuration = record.getTimestamp();

        if (cacheDuration == 0){
            if (AdSdk.getInstance().getContext() != null){
                // When the record has no value, the network generation sets the duration: 300000
                // ms on 2G, 180000 ms on 3G, and 120000 ms otherwise.
                String networkGeneration = DeviceInfo.getNetworkGeneration(AdSdk.getInstance().getContext());
                if("2G".equalsIgnoreCase(networkGeneration))
                    return  5*60*1000;
                else if ("3G".equalsIgnoreCase(networkGeneration))
                    return  3*60*1000;
                else
                    // 4G and any other or unknown generation
                    return  2*60*1000;
            }
            // Reached only when the SDK has no context, so the network type cannot be read and the
            // 5-minute default applies.
            cacheDuration=  5*60*1000;
        }
        return cacheDuration;
    }

    public static AdvertisingIdClient.Info getAdvertisingIdInfo(final Context context) {
        return fetchAdvertisingInfo(context);
    }

    public static void fetchAdvertisingId(final Context context, final AdSdk.Callback callback) {
        // Runs off the calling thread, so the callback also fires on that background thread, not
        // the caller's.
        runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    FileLogger.logDebug("Inside run of Thread after gettng getAdvertisingIdThread 2 :: ");
                    AdvertisingIdClient.Info info = getAdvertisingIdInfo(context);
                    // A null info, meaning the lookup failed, leaves the stored preferences
                    // unchanged.
                    if (info != null)
                    {
                        FileLogger.logDebug("Inside run of Thread after getting adinfo");
                        if (info.isLimitAdTrackingEnabled()) {
                            // When limit-ad-tracking is on, an empty string is stored in place of
                            // the ID.
                            AppPreferences.getSharedInstance(context).setGdprConsent("");
                        } else {
                            AppPreferences.getSharedInstance(context).setGdprConsent(info.getId());
                        }
                        AppPreferences.getSharedInstance(context).setLimitedTracking(info.isLimitAdTrackingEnabled());
                    }
                }
                catch (Throwable throwable) {
                    FileLogger.logErrorThrowable("Failed to fetch GoogleAdSetting", throwable);
                }
                finally {
                    // The callback fires on success, on null info and on any throwable, so a
                    // waiting caller always resumes.
                    callback.onComplete();
                }
            }
        });
    }

    public static void sendExtraTrackers(Context context,AdResponse ad){
        if(ad.getAds().size()>0) {
            List<TrackingUrl> urls = ad.getAds();
            if (urls != null && !urls.isEmpty()) {
                for (TrackingUrl url : urls) {
                    // Entries that are blank or the literal "null" are skipped; the rest are fired
                    // with the application context so the task does not hold an Activity.
                    if (isValidString(url.getUrl()))
                        new FailedTrackerTask(context.getApplicationContext(), url.getUrl().trim(), ad.getAdUnitId()).executeAsync();
                }
            }
        }else{
            FileLogger.logInfo("Extra Tracker URL is not present for"+ad.getRequestId());
        }
    }

    public static void deleteExtraCachedCampaigns2(Context mContext,
                                                   AdCampaign currentCampaign,
                                                   AdRecord currentZone) {
        FileLogger.logInfo("deleteExtraCachedCampaigns if any");
        // The preference string is parsed before the try block, and a limit of zero or less
        // disables pruning.
        int videoCacheLimit = Integer.parseInt(AppPreferences.getSharedInstance(mContext).getMaxCachedVideos());
        SdkDatabase pd = new SdkDatabase(mContext);
        Cursor offerCursor = null;
        FileLogger.logInfo("videoCacheLimit: " + videoCacheLimit);
        if (videoCacheLimit > 0) {
            try {
                pd.open();
                offerCursor = pd.query("tbl_offer", 1, null, "use_date");
                if (offerCursor != null && offerCursor.getCount() >= videoCacheLimit) {
                    int cachedOfferCount = offerCursor.getCount();
                    FileLogger.logError("Cached offers count: " + cachedOfferCount);
                    offerCursor.moveToFirst();
                    // Deletes rows in cursor order until the count equals the limit. For example,
                    // with limit 3 and five rows where the first is the current campaign, that row
                    // is skipped and the next two are deleted (count 5 to 3).
                    while (cachedOfferCount > videoCacheLimit) {
                        String offerName = offerCursor.getString(offerCursor.getColumnIndex("offer_id"));
                        // offer_id is compared case-insensitively with the campaign's app name, so
                        // the offer now playing is never pruned.
                        if (currentCampaign != null && offerName.equalsIgnoreCase(currentCampaign.getAppName())) {
                            FileLogger.logError("Exceeding caching limit but not deleting current campaign. Moving to next");
                        } else {
                            FileLogger.logError("Deleting offer : " + offerName);
                            deleteVideoOffer2(mContext, currentCampaign, offerName, currentZone);
                            // The count drops whenever a deletion is attempted, whether or not
                            // deleteVideoOffer2 reports success.
                            cachedOfferCount--;
                        }
                        offerCursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                FileLogger.logErrorThrowable("Inside deleteExtraCachedCampaigns() :: ", e);
            } finally {
                if (offerCursor != null) offerCursor.close();
                pd.close();
            }
        }
    }

    /**
     * Each call creates a new single-thread executor that is shut down once the task is submitted,
     * so every task gets its own thread, which ends when the task finishes.
     */
    public static void runInBackground(Runnable runnable) {
        ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
        singleThreadExecutor.submit(runnable);
        singleThreadExecutor.shutdown();
    }

    /**
     * Only an HouseAdNetwork whose info equals the zone is checked. The first match decides the
     * result, and false means no match.
     */
    public static boolean isAdNetworkActive(AdCampaign currentCampaign, AdRecord zone) {
        if (AdSdk.getInstance().getAdNetworks() != null) {
            for (int i = 0; i < AdSdk.getInstance().getAdNetworks().size(); i++) {
                AdNetwork adNetwork = (AdNetwork) AdSdk.getInstance().getAdNetworks().get(i);
                if (adNetwork instanceof HouseAdNetwork && adNetwork.getAdNetworkInfo().equals(zone)) {
                    // currentCampaign must be non-null here; deleteVideoOffer2 only calls this
                    // method after checking that.
                    return ((HouseAdNetwork)adNetwork).hasDuplicateOffer(currentCampaign.getLandingUrl());
                }
            }
        }
        return false;
    }

    public static boolean deleteVideoOffer2(Context context,
                                           AdCampaign currentCampaign,
                                           String deleteOfferName,
                                           AdRecord currentZone) {
        try {
            // A blank or "null" name counts as nothing to delete and returns true.
            if (isValidString(deleteOfferName)) {
                boolean isAdNetworkActive = false;
                if (currentCampaign != null) {
                    isAdNetworkActive = isAdNetworkActive(currentCampaign, currentZone);
                }
                // If a matching house network reports the campaign's landing URL as a duplicate,
                // the offer is kept and false is returned.
                if (!isAdNetworkActive) {
                    // Both branches pass the campaign through unchanged, since it is null in the
                    // second branch anyway.
                    if (currentCampaign != null) return deleteOfferFromDb2(context, deleteOfferName, currentCampaign, currentZone);
                    return deleteOfferFromDb2(context, deleteOfferName, null, currentZone);
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            FileLogger.logErrorThrowable("Inside deleteVideoOffer() :: ", e);
        }
        return false;
    }

    public static boolean deleteOfferFromDb2(Context context,
                                                     String deleteOfferName,
                                                     AdCampaign currentCampaign,
                                                     AdRecord currentZone) {
        SdkDatabase executeQueries = new SdkDatabase(context);
        Cursor offerCursor = null;
        try {
            executeQueries.open();
            offerCursor = executeQueries.queryWithArgs("tbl_offer",
                    1, "offer_id=?",
                    new String[]{deleteOfferName}, null, null, null);

            // Only the first matching row is read for file paths, but the delete below removes
            // every row with this offer_id.
            if (offerCursor != null && offerCursor.getCount() > 0) {
                offerCursor.moveToFirst();
                String videoFileName = offerCursor.getString(offerCursor.getColumnIndex("video_file_name"));
                String imageFileName = offerCursor.getString(offerCursor.getColumnIndex("image_file_name"));

                // Failed file deletions are ignored; only the database result decides the return
                // value.
                if (isValidString(videoFileName)) {
                    File file = new File(videoFileName);
                    if (file.delete()) {
                        FileLogger.logDebug("Deleted file: " + videoFileName);
                    }
                }
                if (isValidString(imageFileName)) {
                    File file = new File(imageFileName);
                    if (file.delete()) {
                        FileLogger.logDebug("Deleted file: " + imageFileName);
                    }
                }
                boolean deleteStatus = executeQueries.delete("tbl_offer", "offer_id=?", new String[]{deleteOfferName});
                FileLogger.logDebug("Deleted offer with id:" + deleteOfferName + deleteStatus);
                return deleteStatus;
            } else {
                FileLogger.logDebug("No Offers To Delete !");
                // With no stored row, the campaign's formatted HTML template for this zone is
                // removed instead, when both campaign and zone are given.
                if (currentCampaign != null && currentZone != null) {
                    String mHtmlPath = currentCampaign.getFormattedTemplate(context, currentZone.getId());
                    if (ValidationUtils.isNonEmpty(mHtmlPath)) {
                        File file = new File(mHtmlPath);
                        if (file.delete()) {
                            FileLogger.logDebug("Deleted file: " + mHtmlPath);
                        }
                    }
                }
            }
        } catch (Exception e) {
            FileLogger.logErrorThrowable("Inside deleteOfferFromDb() :: ", e);
            // Any failure reports false; the finally block still closes the cursor and the
            // database.
            return false;
        } finally {
            if (offerCursor != null) offerCursor.close();
            executeQueries.close();
        }
        // A missing row counts as success, whether or not a template file was deleted.
        return true;
    }

    public static boolean checkPermission(Context context, String permission, boolean showToast) {
        if (!DeviceInfo.hasPermission(context, permission)) {
            FileLogger.logError("Undefined permission: " + permission + ", Please make sure you have added this permission in manifest");
            // The toast appears only for an Activity context with logging enabled; see
            // ToastUtils.showDebugToast.
            if (showToast) ToastUtils.showDebugToast(context, "Undefined permission: " + permission);
            return false;
        }
        return true;
    }

    public static int pxToDp(final Context context, int padding) {
        float density = context.getResources().getDisplayMetrics().density;
        // Truncates toward zero; for example, 45 px at density 2.0 gives 22 dp.
        return (int) (padding / density);
    }

    public static AdvertisingIdClient.Info fetchAdvertisingInfo(Context context) {
        AdvertisingIdClient.Info adInfo = null;
        try {
            // This Play services call blocks, so fetchAdvertisingId runs it through
            // runInBackground.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Throwable e) {
            // Every throwable is swallowed, so callers receive null rather than an exception.
            FileLogger.logThrowable(e);
        }
        FileLogger.logInfo("getAdvertisingIdThread() :: got Info " + adInfo);
        return adInfo;
    }

    public static boolean isValidString(String data){
        // Null, blank, and the word "null" in any case (after trimming) are all invalid; for
        // example, " NULL " gives false.
        return (data!=null &&
                !("".equalsIgnoreCase(data.trim())) &&
                !("null").equalsIgnoreCase(data.trim()));
    }

    public static int spToPx(Context context, int sp) {
        // SP units also follow the user's font-scale setting; the result is clamped to at least 1
        // px, like dpToPx.
        float sPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
        if (sPixels < 1) sPixels = 1;
        FileLogger.logDebug("spToPx  sp : "+sp+ " px : "+ sPixels);
        return (int) sPixels;
    }

}
