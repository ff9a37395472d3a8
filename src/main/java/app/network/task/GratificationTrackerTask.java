/*
 * Sends a "gratification_tracker" event with no callback. The configured body is filled with
 * network parameters from the given MetricValue, the URL may be moved onto a test base URL, and
 * the outcome is only logged.
 */
package app.network.task;

import android.content.Context;

import app.ConfigRegistry;
import app.log.FileLogger;
import b.a.e.m.HttpRequest;
import b.a.e.m.MetricValue;
import app.util.ApiConstants;
import app.util.RequestBuilder;
import app.util.ValidationUtils;

public final class GratificationTrackerTask extends AsyncRequestTask<String> {

    public HttpRequest request;
    public final MetricValue gratificationData;

    public GratificationTrackerTask(Context context, MetricValue gratificationData) {
        super(context);
        // Null when unconfigured; the hooks then yield an empty body, an empty URL and GET.
        this.request = ConfigRegistry.getInstance().getRequest("gratification_tracker");
        this.gratificationData = gratificationData;
    }

    @Override
    public String getParams() {
        if (request != null && ValidationUtils.isNonEmpty(request.getBody())) {
            return RequestBuilder.fillNetworkParams(context, request.getBody(), gratificationData);
        }
        return "";
    }

    @Override
    public String getUrl() {
        String url = "";
        if (request != null && ValidationUtils.isNonEmpty(request.getUrl())) {
            url = request.getUrl();
            // With a base URL containing the test id, the fixed production prefix is replaced by
            // baseUrl; other URLs pass through unchanged.
            if (ApiConstants.baseUrl.contains(ApiConstants.testPlayId)) {
                url = url.replace("https://vdo.adnetwork.example/api/", ApiConstants.baseUrl);
            }
        }
        return url;
    }

    @Override
    public HttpMethod getMethod() {
        if (request != null) {
            return request.getMethod();
        }
        return HttpMethod.GET;
    }

    @Override
    public String parseResponse(String response) {
        return response;
    }

    @Override
    public void onPostExecute(String response) {
        // Any non-empty response counts as success; its content is not read.
        FileLogger.logInfo(ValidationUtils.isNonEmpty(response) ? "successfully sent mediation gratify" : "failed to sent mediation gratify");
    }


}
