/*
 * Sends one install notification built from the "app_install_tracker" request config. The body
 * gets the common parameters filled in, the URL may be moved onto a test base URL, and the method
 * comes from the config. A non-empty response records in shared preferences that the tracker has
 * fired; an empty one is only logged.
 */
package app.network.task;

import android.content.Context;

import app.ConfigRegistry;
import app.log.FileLogger;
import b.a.e.m.AppPreferences;
import b.a.e.m.HttpRequest;
import app.util.ApiConstants;
import app.util.RequestBuilder;
import app.util.ValidationUtils;

public final class AppInstallTask extends AsyncRequestTask<String> {

    public final HttpRequest trackerConfig;

    public AppInstallTask(Context context) {
        super(context);
        // May be null when the registry has no entry under this key; each hook below then falls
        // back to an empty body, an empty URL or GET.
        this.trackerConfig = ConfigRegistry.getInstance().getRequest("app_install_tracker");
    }

    @Override
    public String getParams() {
        if (trackerConfig != null && ValidationUtils.isNonEmpty(trackerConfig.getBody())) {
            return RequestBuilder.fillCommonParams(context, trackerConfig.getBody());
        }
        return "";
    }

    @Override
    public String getUrl() {
        String url = "";
        if (trackerConfig != null && ValidationUtils.isNonEmpty(trackerConfig.getUrl())) {
            url = trackerConfig.getUrl();
            // When the configured base URL contains the test id, the fixed production API prefix
            // is replaced by baseUrl; a URL without that prefix is left unchanged.
            if (ApiConstants.baseUrl.contains(ApiConstants.testPlayId)) {
                url = url.replace("https://vdo.adnetwork.example/api/", ApiConstants.baseUrl);
            }
        }
        return url;
    }

    @Override
    public HttpMethod getMethod() {
        if (trackerConfig != null) {
            return trackerConfig.getMethod();
        }
        return HttpMethod.GET;
    }

    @Override
    public String parseResponse(String response) {
        return response;
    }

    @Override
    public void onPostExecute(String response) {
        if (ValidationUtils.isNonEmpty(response)) {
            FileLogger.logInfo("successfully notified app install!");
            // Only a non-empty response sets the flag, so a failed call leaves it unset.
            AppPreferences.getSharedInstance(context).setAppInstallTrackerFired(true);
        } else {
            FileLogger.logInfo("failed to notify app install!");
        }
    }

}
