/*
 * Starts background downloads of ad support assets: a gesture data archive, an IMA wrapper HTML
 * page, a VPAID HTML page, the Open Measurement JS, and the interstitial border and close-button
 * images. Each method reads its source URL from AppPreferences and stops early when no URL is set
 * or the asset is already present. The three text assets are fetched with GetHtmlTask, and on
 * success they are stored in static string fields that all callers share. A static task field per
 * text asset blocks a second start while one is pending or running. Errors raised while starting a
 * download are logged, not thrown to the caller.
 */
package app.api;

import android.content.Context;
import android.os.AsyncTask;

import app.gesture.GestureController;

import app.log.FileLogger;

import app.network.task.DownloadFileTask;
import app.network.task.GetHtmlTask;

import app.util.CacheUtils;
import app.util.CommonUtils;
import app.util.ValidationUtils;

import ads.omid.OmidManager;

import b.a.e.m.AppPreferences;

/**
 * All state is static and shared by every caller of these methods, so the running-task checks and
 * stored downloads apply process-wide rather than per instance.
 */
public class AdAssetDownloader {


    public static String imaHtmlPath = "";
    /**
     * IMA HTML
     */
    public static GetHtmlTask htmlWrapperTask;
    /**
     * Holds the IMA wrapper HTML after a successful download; while CommonUtils.isValidString
     * accepts it, downloadHtmlWrapper does nothing, and a failed download leaves it as it was so
     * the next call tries again.
     */
    public static String htmlWrapperData = "";
    /**
     * VPAID HTML
     */
    public static GetHtmlTask vpaidHtmlTask;
    /**
     * Filled by the VPAID download callback; once valid it stops further VPAID downloads.
     */
    public static String vpaidHtmlData = "";
    /**
     * Open Measurement JS
     */
    public static GetHtmlTask omServiceJsTask;
    /**
     * Filled by the OM JS download callback; once valid it stops further OM JS downloads.
     */
    public static String omJsData = "";


    /**
     * Start a job to download gesture files.
     */
    public static void fetchGestures(Context context) {
        try {
            String message;
            // An interval of zero or less turns gesture fetching off entirely.
            if (AppPreferences.getSharedInstance(context).getGestureFetchInterval() > 0) {
                // Seconds since the last fetch: the stored time is taken as milliseconds,
                // subtracted from now and divided by 1000. For example, a fetch two hours ago
                // gives 7200, which exceeds an interval of 3600 and so triggers a new fetch.
                final long lastFetched =
                        (System.currentTimeMillis() - AppPreferences.getSharedInstance(context)
                                .getLastGestureFetched()) / 1000;
                if (lastFetched > AppPreferences.getSharedInstance(context).getGestureFetchInterval()) {
                    String apkPath = AppPreferences.getInstance(context).getGestureDataZipUrl();
                    if (CommonUtils.isValidString(apkPath)) {
                        GestureController g = new GestureController();
                        // The download is handed to GestureController.initLibrary with the archive
                        // URL; returning here means the log call below only runs when no fetch was
                        // started.
                        g.initLibrary(context, apkPath);
                        return;
                    } else {
                        message = "Gesture path not found";
                    }
                } else {
                    message = "gesture last fetched at :" + lastFetched;
                }
            } else {
                message = "gesture fetch not enabled";
            }
            // Each skipped case reaches this log call with its own reason.
            FileLogger.logError(message);
        } catch (Throwable e) {
            FileLogger.logErrorThrowable("Gesture fetch failed ", e);
        }
    }


    /**
     * Start job to download IMA SDK wrapper HTML page
     *
     * @param context application context
     */
    public static void downloadHtmlWrapper(Context context) {
        try {
            // A task that is still PENDING or RUNNING blocks a second start; a null or FINISHED
            // task lets a new one be built.
            if (htmlWrapperTask != null && (htmlWrapperTask.getStatus() == AsyncTask.Status.RUNNING
                    || htmlWrapperTask.getStatus() == AsyncTask.Status.PENDING)) {
                FileLogger.logDebug(
                        "Cancel Task : htmlWrapperTask Already Running");
                return;
            }
            String url = AppPreferences.getInstance(context).getHtmlWrapperPath();
            // Nothing is fetched when no URL is configured or the page has already been
            // downloaded.
            if (!ValidationUtils.isNonEmpty(url) || CommonUtils.isValidString(htmlWrapperData)) {
                return;
            }
            htmlWrapperTask = new GetHtmlTask(context, url, new GetHtmlTask.HtmlCallback() {
                @Override
                public void onSuccess(final String html) {
                    // Storing the page here is what makes later calls skip the download.
                    htmlWrapperData = html;
                    FileLogger.logInfo("Successfully downloaded IMA HTML");
                }

                @Override
                public void onFailure(final String error) {
                    // Failure only logs, so htmlWrapperData stays as it was and a later call will
                    // retry.
                    FileLogger.logInfo("Failed to  download IMA HTML : " + error);
                }
            });
            htmlWrapperTask.onStatusUpdate("html_wrapper_path");
            // The task is assigned to the static field before it is executed, so a call arriving
            // during the download sees it as PENDING or RUNNING and returns.
            htmlWrapperTask.executeAsyncSerial();
        } catch (Throwable e) {
            FileLogger.logThrowable(e);
        }
    }

    /**
     * Download interstitial frames
     *
     * @param context application context
     */
    public static void downloadInterstitialFrames(final Context context) {
        try {
            //start interstitial frame download:
            String url = AppPreferences.getSharedInstance(context).getBorderImageUrl();
            // Without a border image URL the method returns here, so the close-button image is not
            // fetched either.
            if (!ValidationUtils.isNonEmpty(url)) {
                return;
            }
            // The cache file name is built from the URL and the TELLALIN tag, and isCached is
            // given the same URL, tag and directory, so a file already in the cache is not
            // downloaded again.
            String file = CacheUtils.buildFileName(url,
                    "TELLALIN");
            if (!CacheUtils.isCached(context, url, "TELLALIN",
                    CacheUtils.getPiDirName())) {
                DownloadFileTask interstitialDownloadTask =
                        new DownloadFileTask(context, url, file,
                                CacheUtils.getPiDirName(),
                                new DownloadFileTask.ProgressListener() {

                                    @Override
                                    public void onProgress(double progress) {
                                        // Progress arrives as a fraction; 0.42 is logged as 42%.
                                        FileLogger.logInfo("downloadInterstitialFrameData:  file download progress: " + (int) (progress * 100) + "%");
                                    }

                                    @Override
                                    public void onFailure(String error) {
                                        FileLogger.logInfo("downloadInterstitialFrameData:  file failed to download! error: " + error);
                                    }

                                    @Override
                                    public void onSuccess(String filePath) {
                                        FileLogger.logInfo("downloadInterstitialFrameData file downloaded at: " + filePath);
                                    }
                                });
                interstitialDownloadTask.executeAsyncSerial();
            }

            // The close-button image goes through the same URL check, cache check and download as
            // the border image.
            url = AppPreferences.getSharedInstance(context).getCloseButtonUrl();
            if (!ValidationUtils.isNonEmpty(url)) {
                return;
            }

            file = CacheUtils.buildFileName(url,
                    "TELLALIN");

            if (!CacheUtils.isCached(context, url, "TELLALIN",
                    CacheUtils.getPiDirName())) {
                DownloadFileTask closeButtonDownloadTask =
                        new DownloadFileTask(context, url, file,
                                CacheUtils.getPiDirName(),
                                new DownloadFileTask.ProgressListener() {


                                    @Override
                                    public void onProgress(double progress) {
                                        FileLogger.logInfo("downloadInterstitialFrameData:  file download progress: " + (int) (progress * 100) + "%");
                                    }

                                    @Override
                                    public void onFailure(String error) {
                                        FileLogger.logInfo("downloadInterstitialFrameData:  file failed to download! error: " + error);
                                    }

                                    @Override
                                    public void onSuccess(String filePath) {
                                        FileLogger.logInfo("downloadInterstitialFrameData file downloaded at: " + filePath);
                                    }
                                });
                closeButtonDownloadTask.executeAsyncSerial();

            }

        } catch (Exception e) {
            FileLogger.logErrorThrowable("failed to start download: ", e);
        }
    }


    /**
     * Downloads Open Measurement JS from server
     */
    public static void downloadOmJs(Context context) {
        // Open Measurement JS is only requested when OmidManager reports OM as available.
        if (!OmidManager.isOmAvailable()) {
            return;
        }

        try {
            // Same duplicate guard as the IMA download: a pending or running OM task ends the
            // call.
            if (omServiceJsTask != null && (omServiceJsTask.getStatus() == AsyncTask.Status.RUNNING
                    || omServiceJsTask.getStatus() == AsyncTask.Status.PENDING)) {
                FileLogger.logDebug(
                        "Cancel Task : omServiceJSTask Already Running");
                return;
            }
            String url = AppPreferences.getInstance(context).getOmJsServicePath();
            // A missing URL or already stored JS ends the call without a request.
            if (!ValidationUtils.isNonEmpty(url) || CommonUtils.isValidString(omJsData)) {
                return;
            }
            omServiceJsTask = new GetHtmlTask(context, url, new GetHtmlTask.HtmlCallback() {
                @Override
                public void onSuccess(final String js) {
                    // Keeping the script here stops later calls from downloading it again.
                    omJsData = js;
                    FileLogger.logInfo("Successfully downloaded OM JS");
                }

                @Override
                public void onFailure(final String error) {
                    FileLogger.logInfo("Failed to  download OM JS : " + error);
                }
            });
            omServiceJsTask.onStatusUpdate("om_js_service_path");
            omServiceJsTask.executeAsyncSerial();

        } catch (Throwable e) {
            FileLogger.logThrowable(e);
        }
    }

    /**
     * Start job to Download VPAID HTML static page
     *
     * @param context application context
     */
    public static void downloadVpaidHtml(final Context context) {
        try {
            // A pending or running VPAID task ends the call, as does a missing URL or already
            // stored HTML in the check below.
            if (vpaidHtmlTask != null && (vpaidHtmlTask.getStatus() == AsyncTask.Status.RUNNING
                    || vpaidHtmlTask.getStatus() == AsyncTask.Status.PENDING)) {
                FileLogger.logDebug(
                        "Cancel Task : vpaidHTMLTask Already Running");
                return;
            }
            String url = AppPreferences.getInstance(context).getVpaidHtmlWrapperPath();
            if (!ValidationUtils.isNonEmpty(url) || CommonUtils.isValidString(vpaidHtmlData)) {
                return;
            }
            vpaidHtmlTask = new GetHtmlTask(context, url, new GetHtmlTask.HtmlCallback() {
                @Override
                public void onSuccess(final String html) {
                    // Stored HTML makes later calls skip the request; on failure the field keeps
                    // its value so the next call retries.
                    vpaidHtmlData = html;
                    FileLogger.logInfo("Successfully downloaded VPAID HTML");
                }

                @Override
                public void onFailure(final String error) {
                    FileLogger.logInfo("Failed to  download VPAID HTML : " + error);
                }
            });

            vpaidHtmlTask.onStatusUpdate("vpaid_html_wrapper_path");
            vpaidHtmlTask.executeAsyncSerial();
        } catch (Throwable e) {
            FileLogger.logThrowable(e);
        }
    }

}
