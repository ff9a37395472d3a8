/*
 * Holds process-wide state for the app: the settings JSON read from preferences.json, the
 * singleton instance, the dictionary manager and the list of running dictionary downloads. It also
 * runs the interstitial and banner ads. Interstitials are gated by upgrade status, a per-session
 * action count and a minimum interval, and a fresh ad is loaded after each one is dismissed.
 * Sessions are detected from the pause and resume times of the main activity. Download events from
 * each DictDownload are relayed to registered listeners. Most static helpers go through
 * getInstance(), so they work only after onCreate has assigned the instance.
 */
package com.dalvifen.dictbox;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.dictbox.admobnativeadsadvancelib.NativeAdsManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalvifen.dictbox.reminder.BackupManager;
import com.dalvifen.dictbox.newiap.PremiumManager;
import com.dalvifen.idictboxfa.R;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener of every DictDownload it starts, so it can relay their events
 * to its own listener list and drop finished downloads.
 */
public class DictBoxApp extends Application implements DictDownload.DictDownloadListener, SyncNotificationListener {


    /**
     * Session counter mirrored from the persisted APPOPENCOUNT setting; onNewSession sets it.
     */
    private int appOpenCount;
    public boolean adsEnabled = true;
    public boolean flagA = false;
    public boolean flagB = false;

    public int sessionCount = 0;
    PremiumManager billingHelper;


    /**
     * Keys the lazily built tracker cache; APP_TRACKER is created from a tracking id string, the
     * other types from the global_tracker XML resource.
     */
    public static enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }
    /**
     * Assigned in onCreate; until then getInstance() returns null, and static helpers such as
     * getSettingsJson or getFilesDirPath would throw NullPointerException.
     */
    static DictBoxApp instance;
    public Bitmap iconBitmap;
    /**
     * Filled on first request per type inside getTracker, under a lock on this object.
     */
    HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();
    /**
     * Once set, startSyncTask returns early; this class never clears it, so at most one task is
     * started from here per process.
     */
    public SyncTask syncTask;
    /** The deck the flashcard screens show. */
    public WordList flashcardList;
    /** Raised when word lists were imported or changed elsewhere. */
    public boolean wordListsChanged;
    /**
     * Set by checkProAppInstalled; any true value here makes isUpgraded true.
     */
    public boolean proAppInstalled;
    public boolean adFreePurchased;

    public int retryCount;
    /**
     * Set to true when the whole process goes to the background; the foreground handler leaves it
     * unchanged.
     */
    public boolean inBackground = false;

    /**
     * Toggled by the sync callbacks; while true, startUrlTask does nothing.
     */
    public boolean syncInProgress = false;

    /**
     * Created in onCreate, so adding or removing listeners before then fails; addDownloadListener
     * rejects duplicates.
     */
    private List<DictDownload.DictDownloadListener> downloadListeners;

    /**
     * Downloads still running: addDownload appends, onDownloadFinished removes.
     */
    private List<DictDownload> downloads;
    public static String getAppFilesPath() {
        return getFilesDirPath();
    }

    /**
     * For lang "fr" the relative path "/dictboxapp/online_dicts.json?&lang=fr" is handed to
     * AppSettings.buildUrl.
     */
    public static String getOnlineDictsUrl(String lang) {
        String urlFormat = "/dictboxapp/online_dicts.json?&lang=%s";
        return AppSettings.buildUrl(String.format(urlFormat, lang));
    }


    /**
     * Returns the nested config object stored under Constants.appConfigKey. A missing key, a
     * non-object value or absent settings prints the exception and yields a new empty object, so
     * callers never get null, but writes to that empty object are not kept in the settings.
     */
    public static JSONObject getSettingsObject() {
        JSONObject json = null;
        try {
            json = getSettingsJson().getJSONObject(Constants.appConfigKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (json == null) {
            json = new JSONObject();
        }
        return json;
    }

    /**
     * adHandle is passed as alwaysShow, so true skips the minimum-interval check; no observer is
     * attached.
     */
    public boolean showFullAd(boolean adHandle) {
        return showFullAdWithCallback(adHandle, null);
    }

    /**
     * hdOnly adds the hdonly=true query parameter; otherwise the URL matches the plain form.
     */
    public static String getOfflineDictsUrl(String lang, boolean hdOnly) {
        if (hdOnly) {
            return AppSettings.buildUrl(String.format("/dictboxapp/offline_dicts.json?&lang=%s&hdonly=true", lang));
        }
        else {
            return AppSettings.buildUrl(String.format("/dictboxapp/offline_dicts.json?&lang=%s", lang));
        }
    }

    public static String getLangsWithOfflineDictsUrl() {
        return AppSettings.buildUrl("/dictboxapp/langs_have_offline_dicts.json?");
    }

    /**
     * Whole settings tree; loaded once in onCreate, changed in memory by putSetting and written to
     * disk only by saveSettings.
     */
    JSONObject settingsJson;

    /**
     * Shared data folder on external storage plus a subfolder named after this package.
     */
    public static String getPackageDataDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dataFolderName + "/" + getInstance().getPackageName() ;
    }

    public static DictBoxApp getInstance() {
        return instance;
    }

    public static String getSharedDataDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dataFolderName ;
    }

    public static JSONObject getSettingsJson() {
        return getInstance().settingsJson;
    }

    public static String getFilesDirPath() {
        return getInstance().getFilesDir().getAbsolutePath();
    }

    public String getPreferencesPath() {
        return getFilesDir().getAbsolutePath() + "/preferences.json";
    }

    /**
     * Below API 23 the overlay permission is granted at install time, so the answer is always true
     * there.
     */
    public static boolean canDrawOverlays() {
        boolean ret = true;
        if (android.os.Build.VERSION.SDK_INT < 23) {
            ret = true;
        }else{
            ret = android.provider.Settings.canDrawOverlays(getInstance().getApplicationContext());
        }
        return ret;
    }
    /**
     * Each counted action bumps the counter; from the second action on, a non-forced reload runs,
     * which loads only when no interstitial is cached.
     */
    public static void onAdActionTriggered() {
        getInstance().setAdActionCount(getInstance().getAdActionCount() + 1);
        if (getInstance().getAdActionCount() >= 2) {
            getInstance().reloadFullAd(false);
        }

    }

    /**
     * Time of the last displayed interstitial; null until the first one is shown.
     */
    private Date lastFullAdTime;
    /**
     * Replaces the base context with one carrying the chosen night-mode configuration; any
     * exception falls back to the unchanged base. MultiDex.install comes after
     * super.attachBaseContext because it needs the attached context.
     */
    @Override
    protected void attachBaseContext(Context base) {
        Context context = null;
        try {
            context = applyLanguageConfig(base);
        } catch (Exception e) {

        }

        if (context != null) {
            super.attachBaseContext(context);
        } else {
            super.attachBaseContext(base);
        }
        androidx.multidex.MultiDex.install(this);

    }
    /**
     * With no interstitial shown yet, reports a time 24 hours ago (86400 * 1000 ms) so interval
     * checks against it pass.
     */
    public Date getLastFullAdTime() {
        if (lastFullAdTime == null) {
            return new Date(new Date().getTime() - 86400 * 1000);
        }
        return lastFullAdTime;
    }

    private Date lastSessionTime;
    private Date appStartTime;
    private Date lastMainActivityTime;
    private Date lastAdLoadTime;

    /**
     * Preferred context for loading interstitials; falls back to the application when null.
     */
    private MainActivity currentMainActivity;

        /**
         * Ignores every activity that is not a MainActivity.
         */
        public void onMainActivityCreated(Activity activity) {
            if (activity instanceof MainActivity) {
                currentMainActivity = (MainActivity)activity;
            }
        }

    /**
     * Clears the reference only for the same instance, so a late destroy of an old main activity
     * does not drop a newer one.
     */
    public void onMainActivityDestroyed(Activity activity) {
        if (activity == currentMainActivity) {
            currentMainActivity = null;
        }
    }


    /**
     * Upgraded users never load. A forced reload always calls loadFullAd(true), which discards any
     * cached ad; a non-forced one returns early while an ad is cached.
     */
    void reloadFullAd(boolean force) {
        if (isUpgraded()) {
            return;
        }
        if (force) {
            logAnalyticsEvent("reload_full_ad_force", 1.0);
        }
        else{
            logAnalyticsEvent("reload_full_ad_not_force", 1.0);
            if (admobInterstitial != null) {
                return;
            }
        }

        loadFullAd(force);
    }

    /**
     * The pause time is what onMainActivityResumed compares against to decide whether a new
     * session begins.
     */
    public void onMainActivityPaused(Activity activity) {
        if (activity instanceof MainActivity) {
            lastMainActivityTime = new Date();
        }
    }

    /**
     * Example: paused at 10:00, resumed at 10:03 means three minutes, under the 300000 ms limit,
     * so no new session. Resumed at 10:07 with the last session started before 10:02 starts a new
     * one. Math.abs keeps a clock moved backwards from counting as a long gap.
     */
    public void onMainActivityResumed(Activity activity) {
        if (activity instanceof MainActivity) {
            boolean shouldCountAsSession = false;
            if (lastMainActivityTime != null) {
                if (Math.abs(new Date().getTime() - lastMainActivityTime.getTime()) < 5 * 60 * 1000) {
                    shouldCountAsSession = true;
                }
            }
            boolean shouldPrint = false;
            if (lastSessionTime != null) {
                if (Math.abs(new Date().getTime() - lastSessionTime.getTime()) < 5 * 60 * 1000) {
                    shouldPrint = true;
                }
            }
            // A new session starts only when neither the main activity nor the last session was active in the last five minutes
            if (!shouldCountAsSession && !shouldPrint) {
                onNewSession();
            }
        }
    }

    /**
     * Starts only in the free version, and only when the assets-install flag is absent or no user
     * dictionaries exist; the task runs with an empty argument array.
     */
    public void startSyncTask() {
        if (syncTask != null) {
            return;
        }
        boolean dicts = false;


        if (DictionaryManager.isFreeVersion()) {
            if (!getSettingsJson().has(Constants.finishedInstallDictsFromAssetsKey) || DictionaryManager.getInstance().countUserDicts() <= 0) {
                dicts = true;
            }
        }
        if (dicts && syncTask == null) {
             syncTask = new SyncTask(true);
             syncTask.execute(new String[0]);
        }
    }


    /**
     * Sync start and end callbacks drive the syncInProgress flag.
     */
    @Override
    public void onSyncStarted() {
        this.syncInProgress = true;
    }
    @Override
    public void onSyncCompleted() {
        this.syncInProgress = false;
    }

    public void showDropboxDeprecated()
    {
        Toast.makeText(getApplicationContext(), "Auto Backup with Dropbox is deprecated!", Toast.LENGTH_LONG).show();

    }

    /**
     * Skipped while a sync runs; each call creates a fresh UrlTask and keeps only the latest in
     * urlTask.
     */
    public void startUrlTask(String url, String caption) {
        if (syncInProgress) {
            return;
        }
        urlTask = new UrlTask();
        urlTask.owner = this;
        urlTask.execute(url, caption);

    }

    UrlTask urlTask;

    /**
     * Banner shared by every activity that asks for it; rebuilt when older than 15 minutes.
     */
    private AdView admobView;
    /**
     * Loaded interstitial ready to show; null while a load is pending, after a failed show, or
     * before the first load completes.
     */
    InterstitialAd admobInterstitial;
    /**
     * Time of the last interstitial impression, used only to bucket analytics events.
     */
    private Date lastAdImpressionTime;

    public static String getInterstitialAdUnitId(){
       return getInstance().getString(R.string.admob_interstitial_main);
    }

    public NativeAdsManager getNativeAds() {
        return nativeAds;
    }

    NativeAdsManager nativeAds;

    /**
     * When withFullAd is false and an ad is cached, nothing happens. Otherwise the cached ad is
     * discarded and an asynchronous load starts; the field stays null until onAdLoaded fills it,
     * and a failed load leaves it null so the next non-forced reload retries.
     */
    void loadFullAd(boolean withFullAd) {
        try {
            if (withFullAd == false && admobInterstitial != null) {
                logAnalyticsEvent("skip_load_full_admob", 1.0);
                return;
            }
            logAnalyticsEvent("admob_full_load", 1.0);
            lastAdLoadTime = new Date();


            {

                // A live main activity is preferred as the load context; otherwise the application
                // context is used.
                Context context = (currentMainActivity != null) ? currentMainActivity: this;
                String adUnitId = getInterstitialAdUnitId();
                admobInterstitial = null;

                InterstitialAd.load(context,adUnitId, new AdRequest.Builder().build(),
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                admobInterstitial = interstitialAd;
                                super.onAdLoaded(interstitialAd);
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                            }
                        });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Actions needed before the next action-triggered interstitial. With the defaults 5 and 10 and
     * two ads already shown this session, the result is 5 + 10 * 2 = 25. If only the second key is
     * missing, getInt throws after the first was read, so the configured start is kept with the
     * default loop.
     */
    public int getFullAdThreshold() {
        int start = 5;
        int loop = 10;
        try {
            start = getSettingsObject().getInt("and-first-wordview-count-full-ads");
            loop = getSettingsObject().getInt("and-wordview-count-full-ads");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return start + loop * getInstance().fullAdShownCount;
    }
    /** The backup interval changed: back up now if the new interval is already over. */
    public static void updateBackupSchedule() {
        getInstance().backupIfDue();
    }

    /**
     * Runs the backup synchronously on the calling thread whenever BackupManager reports one is
     * due.
     */
    public void backupIfDue() {
        if (BackupManager.getInstance().isBackupDue()) {
            BackupManager.getInstance().backup();
        }
    }

    /**
     * Posting to the main looper lets background threads call this; the toast is shown on the main
     * thread.
     */
    public void showToast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(DictBoxApp.getInstance(),message, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * The "" + prefix turns a null argument into the text "null" instead of failing; any logging
     * error is only printed.
     */
    public static void logSelectContent(String contentType, String itemId, String name) {
        try {

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "" + contentType);
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "" + itemId);
            bundle.putString(FirebaseAnalytics.Param.VALUE, "" + name);
            getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public String getStoreUrl() {
        return "market://details?id=com.dalvifen.dictboxpro";
    }

    /**
     * Checks only write access to external storage.
     */
    public boolean hasStoragePermission() {
        boolean ret = false;
        ret = hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return ret;
    }
    /**
     * checkSelfPermission returns 0 for a granted permission; below API 23 permissions are granted
     * at install, so the result is true.
     */
    public boolean hasPermission(String name) {
        boolean ret = false;
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(name) != 0 ) {
                ret = false;
            }
            else{
                ret = true;
            }
        }
        else{
            ret = true;
        }
        return ret;
    }

    /**
     * True only when live translation is enabled in settings and overlay drawing is allowed.
     */
    public static boolean isOverlayAllowed() {
        boolean ret = false;
        if (getSettingsJson().optBoolean(Constants.liveTranslationEnabledKey, false)) {
            if (DictBoxApp.canDrawOverlays()) {
                ret = true;
            }
        }
        return ret;

    }
    /**
     * Decided purely by a substring of the package name.
     */
    public static boolean isKidApp() {
        if (getInstance().getPackageName().indexOf("dictboxkid") >= 0) {
            return true;
        }
        return false;
    }

    /**
     * isAuto is true here, so the action-count threshold does not apply; no activity is passed to
     * show().
     */
    public boolean showFullAdWithCallback(boolean showAdEvenNotCanConditions, DownloadObserver observer) {
        return showFullAdInternal(true, showAdEvenNotCanConditions, observer, null);
    }

    /**
     * isAuto is false, so this path also requires the action count to reach getFullAdThreshold().
     */
    public void showFullAdFromActivity(Activity activity) {
        getInstance().showFullAdInternal(false, false, null, activity);
    }

    /**
     * Example: a 1080 x 2340 pixel screen at density 2.75 gives smallest 1080 and an ad width of
     * 1080 / 2.75 = 392.7, truncated to 392 dp.
     */
    private AdSize getAdaptiveBannerSize(Activity activity)
    {

        // Use the smaller screen dimension as the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float heightPixels = outMetrics.heightPixels;
        float smallest = Math.min(widthPixels, heightPixels);
        float density = outMetrics.density;

        float adWidthPixels = smallest;

        int adWidth = (int) (adWidthPixels / density);

        // Use the adaptive ad size
         return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * The missing load time defaults to a day ago so the first call always builds a banner. A new
     * banner starts hidden and becomes visible only in onAdLoaded, so a failed load takes no
     * space.
     */
    public AdView getBannerAdView(Activity activity) {
        logAnalyticsEvent("abanner_request_" + activity.getClass().getSimpleName(), 1.0);
        if (lastBannerLoadTime == null) {
            lastBannerLoadTime = new Date(new Date().getTime() - 86400 * 1000);
        }
        // Recreate the banner once the cached one is older than 15 minutes
        if (new Date().getTime() - lastBannerLoadTime.getTime() > 15 * 60 * 1000) {
            admobView = null;
        }
        if (admobView == null) {
            lastBannerLoadTime = new Date();
            logAnalyticsEvent("banner_admob_load", 1.0);
            admobView = new AdView(this);
            admobView.setAdUnitId(getString(R.string.admob_banner_main));
            admobView.setVisibility(View.GONE);
            AdRequest adRequest = new AdRequest.Builder().build();
            admobView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    logAnalyticsEvent("banner_admob_load_failed", 1.0);
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    logAnalyticsEvent("banner_admob_impression", 1.0);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    admobView.setVisibility(View.VISIBLE);
                    logAnalyticsEvent("banner_admob_loaded", 1.0);
                }
            });
            admobView.setAdSize(getAdaptiveBannerSize(activity));
            admobView.loadAd(adRequest);
        }
        return admobView;
    }

    /**
     * One exact package maps to "vi" and several package substrings map to "en"; any other package
     * uses its last two characters, so a package ending in "de" gives "de". A package name shorter
     * than two characters makes substring throw and keeps "en".
     */
    public String getAppLanguage() {
        if (getPackageName().equals("com.dalvifen.dictbox")) {
            return "vi";
        }
        else if (getPackageName().indexOf("dictsharp") >= 0) {
            return "en";
        }
        else if (getPackageName().indexOf("dictboxpic") >= 0) {
            return "en";
        }
        else if (getPackageName().indexOf("dictboxkid") >= 0) {
            return "en";
        }
        else if (getPackageName().indexOf("dictboxpro") >= 0) {
            return "en";
        }
        String lang = "en";
        try {
            lang = getPackageName().substring(getPackageName().length()- 2, getPackageName().length());
        }
        catch (Exception e) {

        }

        return lang;
    }

    /**
     * The whole lookup runs under a lock on this object, so each tracker type is created once.
     * Packages containing ".translator" or "translate.speak" replace the first APP_TRACKER with
     * one built from a different id.
     */
    public Tracker getTracker(TrackerType trackerType) {
        synchronized (this) {
            if (!trackers.containsKey(trackerType)) {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
                Tracker t;

                if (trackerType == TrackerType.APP_TRACKER) {
                    t = analytics.newTracker("UA-XXXXXXXX-1");
                } else {
                    t = analytics.newTracker(R.xml.global_tracker);
                }
                if (this.getPackageName().contains(".translator")) {
                    if (trackerType == TrackerType.APP_TRACKER) {
                        t = analytics.newTracker("UA-XXXXXXXX-2");
                    } else {
                        t = analytics.newTracker(R.xml.global_tracker);
                    }
                } else if (this.getPackageName().contains("translate.speak")) {
                    if (trackerType == TrackerType.APP_TRACKER) {
                        t = analytics.newTracker("UA-XXXXXXXX-3");
                    } else {
                        t = analytics.newTracker(R.xml.global_tracker);
                    }
                }

                trackers.put(trackerType, t);

            }
            return trackers.get(trackerType);
        }
    }

    /**
     * Gates: upgraded users never see ads; non-auto calls need the action count to reach the
     * threshold; unless alwaysShow, the last ad must be at least the configured number of seconds
     * ago, default 60. Example: an ad shown 45 s ago gives 45000 < 60000, so it is skipped. The
     * observer gets onDownloadFinished before the ad appears, or onDownloadFailed when nothing is
     * shown.
     */
    public boolean showFullAdInternal(boolean isAuto, boolean alwaysShow, DownloadObserver observer, Activity activity) {

        int thresh = getSettingsObject().optInt("db-tint-seconds-between-full-ads", 60);

        boolean ok = true;

        if (isUpgraded()) {
            ok = false;
        }
        if (!isAuto) {
            if (getAdActionCount() >= getFullAdThreshold()) {
            }
            else {
                ok = false;
            }
        }


        // Default 100000000 ms, about 27.8 hours, so with no previous ad the interval check
        // passes.
        long dur = 100000000;
        if (lastFullAdTime != null) {
            dur = new Date().getTime() - lastFullAdTime.getTime();
        }

        if (!alwaysShow) {
            if (Math.abs(dur) < thresh * 1000 ) {
                Log.e("", "Do not show full ads because of time span");
                logAnalyticsEvent("fullads_skip_becauseof_timespan", 1.0);
                ok = false;
            }
        }
        // Becomes true as soon as show() returns, even if the bookkeeping after it fails
        boolean result = false;
        boolean displayed = false;
        if (ok) {
            try {
                if (admobInterstitial != null) {
                    // After dismissal or a failed show a forced reload fetches a new ad, since a
                    // loaded interstitial can be shown only once.
                    admobInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            if (observer != null) {
                                observer.onDownloadFailed();
                            }
                            reloadFullAd(true);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            super.onAdFailedToShowFullScreenContent(adError);
                            admobInterstitial = null;
                            logAnalyticsEvent("admob_full_failed", 1.0);
                            if (observer != null) {
                                observer.onDownloadFailed();
                            }
                            reloadFullAd(true);

                        }

                        @Override
                        public void onAdImpression() {
                            logAnalyticsEvent("admob_full_loaded", 1.0);
                            lastAdImpressionTime = new Date();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            super.onAdShowedFullScreenContent();
                        }
                    });
                    // The observer hears success before show() is called.
                    if (observer != null) {
                        observer.onDownloadFinished();
                    }
                    admobInterstitial.show(activity);
                    result = true;
                    logAnalyticsEvent("fulladsshow_admob", 1.0);
                    // Measures the time since the previous impression, because this show's own
                    // impression arrives later through the callback; with no earlier impression it
                    // stays 0 and lands in the under-10-minute bucket.
                    long impressDur = 0;
                    if (lastAdImpressionTime != null) {
                        impressDur = new Date().getTime() - lastAdImpressionTime.getTime();
                    }
                    if (Math.abs(impressDur) > 10 * 60 * 1000) {
                        logAnalyticsEvent("fullads_cached_admob_greater_10min", 1.0);
                    }
                    else{
                        logAnalyticsEvent("fullads_cached_admob_smaller_10min", 1.0);
                    }
                    displayed = true;
                }

                // A shown ad raises the next threshold through fullAdShownCount and restarts the
                // minimum interval through lastFullAdTime.
                if (displayed) {
                    fullAdShownCount++;
                    lastFullAdTime = new Date();
                }
                else {
                    logAnalyticsEvent("should_show_full_but_no_ads", 1.0);
                    if (admobInterstitial != null) {
                        logAnalyticsEvent("should_show_full_but_admob_loading", 1.0);
                    }
                }
                result = displayed;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Every path that shows nothing tells the observer it failed, including exceptions and
        // closed gates.
        if (!result && observer != null) {
            observer.onDownloadFailed();
        }
        return result;
    }

    public void stopSessionManager() {
        if (sessionManager != null) {
            sessionManager.stop();

        }
    }
    /**
     * Linear scan in insertion order; entries with a null url never match, and no match returns
     * null.
     */
    public DictDownload findDownloadByUrl(String url) {
        Log.v("", "url: " + url);
        for (DictDownload download : downloads) {
            if (download.url != null && download.url.equals(url)) {
                return download;
            }
        }
        return null;
    }
    /**
     * NameNotFoundException means the package is absent, giving false; other failures propagate.
     */
    public static boolean isPackageInstalled(String packageName, Context context) {
        boolean ret = false;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            ret = true;

        } catch (PackageManager.NameNotFoundException e) {
            ret = false;
            e.printStackTrace();
        }

        return ret;
    }

    public DictionaryManager dictionaryManager;

    public AppState appState;

    /**
     * A null value removes the key. The change is in memory only until saveSettings runs; a
     * JSONException from put, for example a NaN number, returns false.
     */
    public static boolean putSetting(String key, Object val) {
        try {
            if (val!=null) {
                getSettingsJson().put(key, val);
            }
            else{
                getSettingsJson().remove(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    public static void removeSetting(String key) {
        putSetting(key, null);
    }

    /**
     * Locks the settings object so concurrent saves write whole snapshots one at a time; failures
     * are only logged by message.
     */
    public static void saveSettings() {
        try {
            synchronized (DictBoxApp.getSettingsJson()) {

                FileUtils.writeStringToFile(new File(DictBoxApp.getInstance().getPreferencesPath()), DictBoxApp.getSettingsJson().toString());
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                android.util.Log.d("", e.getMessage());
            }
        }
    }
    /**
     * True if the package name contains "pro", an ad-free purchase or pro app was detected, the
     * user_upgraded setting is set, or billing reports premium; the checks stop at the first true
     * one.
     */
    public static boolean isUpgraded() {
        return getInstance().getPackageName().indexOf("pro") >= 0 ||
                getInstance().adFreePurchased ||
                getInstance().proAppInstalled || getSettingsJson().optBoolean("user_upgraded", false) || getInstance().getBillingHelper().isPremium();
    }
    /**
     * Construction errors are printed and leave billingHelper null.
     */
    private void initBillingHelper() {
        try {
             billingHelper = new PremiumManager(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PremiumManager getBillingHelper() {
        return billingHelper;
    }

    /**
     * Created in onCreate and stopped by stopSessionManager.
     */
    private static SessionManager sessionManager;
    /**
     * Actions counted this session toward the next interstitial; reset by onNewSession.
     */
    private int adActionCount;
    Date lastBannerLoadTime;
    /**
     * Interstitials shown this session; each one adds the loop step to getFullAdThreshold.
     */
    private int fullAdShownCount;

    public int getAdActionCount() {
        return adActionCount;
    }

    /**
     * Counts 0 through 10 each get their own analytics event; anything higher shares one event.
     */
    public void setAdActionCount(int ac) {
        adActionCount = ac;
        if (adActionCount <= 10) {
            logAnalyticsEvent("ad_action_count_" + adActionCount, 1.0);
        }
        else{
            logAnalyticsEvent("ad_action_count_greater_than_10", 1.0);
        }
    }

    public int getAppOpenCount() {
        return appOpenCount;
    }

    /**
     * Increments the open count in settings memory only, and resets the per-session ad counters so
     * the threshold returns to its start value. If the last ad load was more than 2 * 1000 * 60 *
     * 20 = 2400000 ms (40 minutes) ago, a forced reload replaces the stale ad; with no load yet,
     * dur stays 0 and no reload happens.
     */
    private void onNewSession() {
        lastSessionTime = new Date();
        appOpenCount = getSettingsJson().optInt("APPOPENCOUNT") + 1;
        putSetting("APPOPENCOUNT", appOpenCount);
        fullAdShownCount = 0;
        adActionCount = 0;
        double dur = 0;
        if (lastAdLoadTime != null) {
            dur =  new Date().getTime() - lastAdLoadTime.getTime();
        }
        if (dur > 2 * 1000 * 60 * 20) {
            reloadFullAd(true);
            logAnalyticsEvent("reload_fullad_becauseof_long_cache", 1.0);
        }
        logAnalyticsEvent("new_new_app_session", 1.0);
    }

    /**
     * Applies the saved theme mode, not a language: 0 follows the system, 1 forces light, 2 forces
     * dark, and any other value changes nothing. The night bits are cleared with the mask and the
     * chosen bits ORed in. From API 17 a new context with that configuration is returned; older
     * versions update the resources in place and return the same context.
     */
    public Context applyLanguageConfig(Context context) {
        Resources resources = context.getResources();
        int uiMode = resources.getConfiguration().uiMode;
        int nightMode = AppSettings.getThemeMode(context);
        if (nightMode != 0) {
            if (nightMode != 1) {
                if (nightMode == 2) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    logSelectContent("", "", "");
                    uiMode = (uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
                }
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                uiMode = (uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_NO;
            }
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.uiMode = uiMode;
        if (Build.VERSION.SDK_INT >= 17) {
            context = context.createConfigurationContext(configuration);
        } else {
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return context;
    }

    /**
     * Clears the dictionary cache entries before passing the event on.
     */
    @Override
    public void onLowMemory() {
        android.util.Log.v("", "Low memory");
        DictionaryManager.getInstance().clearCacheEntries();
        super.onLowMemory();
    }

    /**
     * Lazily created under the class lock, so one instance is shared by all logging calls.
     */
    public static synchronized FirebaseAnalytics getFirebaseAnalytics(){
        if(firebaseAnalytics == null){
            firebaseAnalytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(getInstance());
        }
        return firebaseAnalytics;
    }
    /**
     * Spaces and hyphens become underscores, the name gets a "zzz_" prefix and is cut to 40
     * characters, the event name limit of the analytics library. Example: "reload full-ad" becomes
     * "zzz_reload_full_ad". Errors are printed, never thrown.
     */
    public static void logAnalyticsEvent(String event, double value) {
        try {
            event = event.replace(" ", "_");
            event = event.replace("-", "_");
            Bundle bundle = new Bundle();
            bundle.putDouble("value", value);
            String outpuEvent = "zzz_" + event;
            outpuEvent = outpuEvent.substring(0, Math.min(40, outpuEvent.length()));
            getFirebaseAnalytics().logEvent(outpuEvent, bundle);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adding the same listener twice has no effect; the check uses equals.
     */
    public void addDownloadListener(DictDownload.DictDownloadListener listener) {
        if (downloadListeners.indexOf(listener) < 0) {
            downloadListeners.add(listener);
        }
    }

    public void removeDownloadListener(DictDownload.DictDownloadListener listener) {
        downloadListeners.remove(listener);
    }

    /**
     * Relays each state change to every registered listener in registration order.
     */
    @Override
    public void onDownloadStateChanged(DictDownload download, int state) {
        for (DictDownload.DictDownloadListener listener : downloadListeners) {
            listener.onDownloadStateChanged(download, state);
        }
    }
    /**
     * Listeners are notified before the download leaves the running list.
     */
    @Override
    public void onDownloadFinished(DictDownload download, boolean ok) {
        for (DictDownload.DictDownloadListener listener : downloadListeners) {
            listener.onDownloadFinished(download, ok);
        }
        downloads.remove(download);
    }

    /**
     * This object becomes the download's listener, so finishing removes it from downloads;
     * allowMobile false restricts it to Wi-Fi. The URL is passed as the task argument on the
     * shared thread pool, not stored on the download.
     */
    public void addDownload(String url, boolean allowMobile) {
        Log.v("", "url: " + url);
        DictDownload download = new DictDownload();
        download.listener = this;
        download.wifiOnly = !allowMobile;
        downloads.add(download);
        AppSettings.executeOnThreadPool(download, new String[]{url});
    }

    /**
     * Folder name under external storage used by both data-dir helpers.
     */
    static String dataFolderName = "dictboxdata";
    @Override
    public void onCreate() {
        try {
            // Loads the AsyncTask class on the main thread before anything else uses it; any
            // failure is only printed.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        super.onCreate();

        // Ad SDK initialization is asynchronous; completion is only logged.
        com.google.android.gms.ads.MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
               Log.v("dbx", "init ads done");
            }
        });

        try {
            // Registers a fixed list of device ids as test devices for ad requests; any failure is
            // printed and ignored.
            List<String> testDeviceIds = Arrays.asList("CDA5A88D130BEA0EA9E222E4264FDAE7", "A8CBCC1AB888FB9D3275A6DF29C6E21A", "4480E8BDB7C6845753A929D63FD24D4E", "734A1F8D087E5520ABDEEADB64E11A00", "BBD0E82AD30583036183FCE83530DF0C", "DDF297A03D6A7053203B95B5BE01878E");
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        sessionManager = new SessionManager(this);
        // Assigned before settings load and every later step, since they reach the app through
        // getInstance().
        instance = this;

        // A missing or invalid preferences file yields empty settings instead of a failure.
        if (settingsJson == null) {
            try {
                String contents = FileUtils.readFileToString(new File(getPreferencesPath()), Charset.forName("UTF-8"));
                settingsJson = new JSONObject(contents);
            } catch (Exception e) {
                settingsJson = new JSONObject();

            }

        }
        // Creates the shared data folder; if the path exists as a file, it is deleted and the
        // folder created again. Errors are ignored.
        try {
            File froot = new File(getSharedDataDir());
             froot.mkdirs();
            if (!froot.exists() || !froot.isDirectory()){
                froot.delete();
                froot.mkdirs();
            }

        } catch (Exception e) {

        }
        // Must precede anything that calls isUpgraded, which reads the billing helper.
        initBillingHelper();

        appStartTime = new Date();
        // The download lists exist only from here on; download methods need them.
        downloadListeners = new ArrayList<DictDownload.DictDownloadListener>();
        downloads = new ArrayList<DictDownload>();
        // The process start always counts as a new session, before any main activity resumes.
        onNewSession();
        WordListManager.getInstance();
        dictionaryManager = new DictionaryManager(true);
        dictionaryManager.reloadDicts();


        try {
            AppSettings.loadScreenType();
        } catch (Exception e) {
            e.printStackTrace();
        }


        initImageLoader();

        checkProAppInstalled();
        logAnalyticsEvent("apponcreate", 1.0);
        try{

            // Sync start failures are printed and do not stop app startup.
            FirebaseSyncManager.getInstance().startSync(false);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Observes the whole process rather than single activities.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());
    }
    /**
     * Only the background transition has an effect; the foreground handler is empty.
     */
    public class AppLifecycleListener implements LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onMoveToForeground() {
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onMoveToBackground() {
            inBackground = true;

        }
    }

    static FirebaseAnalytics firebaseAnalytics;


    /**
     * Only ever sets the flag to true; an uninstall is not reflected until the process restarts.
     */
    public void checkProAppInstalled() {
        if (isPackageInstalled("com.dalvifen.dictboxpro", this)) {
            proAppInstalled = true;
        }
    }


    /**
     * Hooks with empty bodies; calling them has no effect.
     */
    public void onAnyActivityCreated(Activity activity) {

    }
    public void onAnyActivityDestroyed(Activity activity) {
    }

    public void prepare() {
    }


    /**
     * Configures the shared image loader once with a placeholder icon, memory and disk caching, no
     * image scaling, seven threads and priority 4. The Handler is built on the thread running
     * onCreate, the main thread, so display callbacks are posted there. The loader must be
     * initialized before any image request.
     */
    private void initImageLoader() {
        com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_action_android_app)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.NONE)
                .handler(new Handler())
                .build();

        com.nostra13.universalimageloader.core.ImageLoaderConfiguration config = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .threadPoolSize(7)
                .threadPriority(4)
                .build();

        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);
    }
}
