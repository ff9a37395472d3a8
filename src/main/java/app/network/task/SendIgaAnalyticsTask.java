/*
 * Reports a session id and the time spent in that session to the "iga_tracker" endpoint. It tells
 * the callback whether a non-empty response came back. The constructor converts the duration to
 * minutes, and getParams fills both values into the configured body.
 */
package app.network.task;

import android.content.Context;

import app.ConfigRegistry;
import app.log.FileLogger;
import b.a.e.m.HttpRequest;
import app.util.ApiConstants;
import app.util.RequestBuilder;
import app.util.ValidationUtils;

public final class SendIgaAnalyticsTask extends AsyncRequestTask<String> {
    public HttpRequest request;
    public IgaAnalyticsCallback resultDelegate;
    /**
     * Session length in minutes. For example, 90000 ms passed to the constructor becomes 90000 /
     * 1000f / 60f = 1.5, and the float divisors keep the fraction.
     */
    public float timeSpent;
    public String sessionId;

    public SendIgaAnalyticsTask(Context context, String sessionId, long timeSpent, IgaAnalyticsCallback resultDelegate) {
        super(context);
        this.request = ConfigRegistry.getInstance().getRequest("iga_tracker");
        this.sessionId = sessionId;
        // milliseconds to minutes
        this.timeSpent = timeSpent / 1000f / 60f;
        this.resultDelegate = resultDelegate;
    }

    @Override
    public String getParams() {
        if (request != null && ValidationUtils.isNonEmpty(request.getBody())) {
            return RequestBuilder.fillSessionParams(context, request.getBody(), sessionId, timeSpent);
        }
        return "";
    }

    @Override
    public String getUrl() {
        String url = "";
        if (request != null && ValidationUtils.isNonEmpty(request.getUrl())) {
            url = request.getUrl();
            // When baseUrl contains the test id, it replaces the fixed production prefix.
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
        if (resultDelegate == null) {
            FileLogger.logDebug("resultDelegate for SendIGAAnalyticsTask not present, cannot notify result!");
            return;
        }
        if (ValidationUtils.isNonEmpty(response)) {
            // An empty response goes to onFailure; a non-empty one to onSuccess with null, since
            // the success type is Void.
            resultDelegate.onSuccess(null);
        } else {
            resultDelegate.onFailure("failed to send IGA Analytics data!");
        }
    }

    public interface IgaAnalyticsCallback extends ResultCallback2<Void, String> {
    }


}
