/*
 * Sends a tracker request with GET in the background, and if it fails, reports the failure to a
 * configured endpoint. doInBackground calls getUrl, which trims the tracker URL and fills in the
 * session macro, then fetches it. An unsuccessful status or an exception leads to
 * sendFailedTracker, which builds a report URL with buildFailedUrl and fetches that. The
 * "failed_tracker" request config is read when each instance is created. The task's result is the
 * response event name on success and null otherwise.
 */
package app.network.task;

import android.content.Context;

import java.util.UUID;

import app.exception.SdkException;
import app.ads.session.SessionManager;
import app.log.FileLogger;
import app.util.ApiConstants;
import app.util.HttpUtils;
import app.util.RequestBuilder;
import app.util.ValidationUtils;
import app.ConfigRegistry;
import b.a.e.m.HttpRequest;

/**
 * AsyncRequestTask implementation to send trackers, reporting failures to the failed tracker endpoint
 */
public final class FailedTrackerTask extends AsyncRequestTask<String> {

    /**
     * getUrl overwrites this field with the trimmed, macro-filled value, so later calls work on
     * the already-substituted URL.
     */
    public String trackerUrl;

    /**
     * May be null; in that case buildFailedUrl returns "".
     */
    public HttpRequest config = ConfigRegistry.getInstance().getRequest("failed_tracker");

    public String extraParams;

    public FailedTrackerTask(Context c, String trackerUrl, String extra_params) {
        super(c);
        this.trackerUrl = trackerUrl;
        this.extraParams = extra_params;
    }

    @Override
    public String getParams() {
        return "";
    }

    @Override
    public String getUrl() {
        trackerUrl = trackerUrl.trim();

        try {
            // fill in the active session id macro
            if (trackerUrl.contains("[TELLALIN_SESSION_ID]")) {
                UUID activeSessionId = SessionManager.getActiveSessionId();
                // With no active session the macro is replaced by an empty string, so the tracker
                // is still sent.
                trackerUrl = trackerUrl.replace("[TELLALIN_SESSION_ID]", activeSessionId != null ? activeSessionId.toString() : "");
            }
        } catch (Exception e) {

            // If substitution throws, the tracker itself is not sent. The report URL is returned
            // instead, and doInBackground fetches that.
            return buildFailedUrl(trackerUrl);
        }

        FileLogger.logDebug("Sending Tracker = " + trackerUrl);
        return trackerUrl;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String parseResponse(String s) {
        return s;
    }

    @Override
    public String doInBackground(Void... args) {
        String tag = FailedTrackerTask.class.getSimpleName();
        FileLogger.logDebug("executing " + tag + "...");
        String url = null;
        try {
            url = getUrl();
           FileLogger.logTracker("Calling SendTrackerTask with url " + url);
           FileLogger.logDebug("Calling SendTrackerTask with url " + url);

            NetworkEventStatus networkStatus = HttpUtils.fetch(url, context);
            FileLogger.logDebug(tag + ", response: " + networkStatus.toString());
            // A false status sends the failure report with the URL as it was after substitution.
            if (networkStatus.status) {
                FileLogger.logInfo("successfully sent tracker!");
                return parseResponse(networkStatus.eventName);
            } else {
                FileLogger.logInfo("failed to send tracker!");
                sendFailedTracker(url);
            }
        }
        catch (Exception exp) {
            // url is still null here if getUrl itself threw before returning.
            sendFailedTracker(url);
            FileLogger.logErrorThrowable("failed to execute " + tag + "!", exp);
        }
        return null;
    }

    @Override
    public void onPostExecute(String result) {

    }


    public final String buildFailedUrl(String url) {
        String failedUrl = "";

        // All four checks must pass; otherwise "" is returned, and sendFailedTracker passes that
        // empty string to HttpUtils.fetch.
        if (config != null && ValidationUtils.isNonEmpty(url) && ValidationUtils.isNonEmpty(config.getUrl()) && ValidationUtils.isNonEmpty(config.getBody())) {
            // When the SDK base URL contains the test play id, the fixed API prefix in the
            // configured URL is replaced with ApiConstants.baseUrl. Otherwise the configured URL
            // is used unchanged.
            String baseUrl = (ApiConstants.baseUrl.contains(ApiConstants.testPlayId)) ? config.getUrl().replace("https://vdo.adnet.example/api/", ApiConstants.baseUrl) : config.getUrl();
            // The body template is filled with the tracker URL and extraParams and appended
            // directly to the base URL, so the report goes out as a GET query.
            failedUrl = baseUrl + RequestBuilder.fillOfferParams(context, config.getBody(), url, extraParams);
            FileLogger.logTracker("Calling SendTrackerTask Failed with url " + failedUrl);
        }

        return failedUrl;
    }

    public final void sendFailedTracker(String url) {
        try {

            String failedUrl = buildFailedUrl(url);
            FileLogger.logDebug("Calling SendFailedTrackerTask with url " + failedUrl);

            NetworkEventStatus networkStatus = HttpUtils.fetch(failedUrl, context);
            FileLogger.logDebug("SendFailedTracker response: " + networkStatus.toString());
        } catch (SdkException exp) {
            FileLogger.logErrorThrowable("SendFailedTracker failed with ", exp);
        }

    }
}
