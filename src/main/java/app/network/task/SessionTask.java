/*
 * Sends session details to the configured "session_tracker" endpoint and reports the outcome to an
 * optional delegate. getParams and getUrl both require a config with a non-empty body and
 * otherwise return "". The HTTP method comes from the config, with GET as the fallback.
 * onPostExecute maps a non-empty response to onSuccess(null) and anything else to onFailure.
 */
package app.network.task;

import android.content.Context;

import org.json.JSONObject;

import app.log.FileLogger;
import app.util.ApiConstants;
import app.util.RequestBuilder;
import app.util.ValidationUtils;
import app.ConfigRegistry;
import b.a.e.m.HttpRequest;

/**
 * AsyncRequestTask implementation to send session details
 */
public final class SessionTask extends AsyncRequestTask<String> {

    public JSONObject data;

    public HttpRequest config = ConfigRegistry.getInstance().getRequest("session_tracker");

    public ResultDelegate resultDelegate;

    public SessionTask(Context context, JSONObject data, ResultDelegate delegate) {
        super(context);
        this.data = data;
        this.resultDelegate = delegate;
    }

    @Override
    public String getParams() {
        // The session JSON is turned into text and merged into the body template by
        // fillStatParams.
        return (config != null && ValidationUtils.isNonEmpty(config.getBody())) ? RequestBuilder.fillStatParams(context, config.getBody(),  data.toString()) : "";
    }

    @Override
    public String getUrl() {
        // This uses the same body check as getParams, so the URL and the parameters are either
        // both built or both "". The test-play-id prefix swap works the same way as in the tracker
        // tasks.
        return (config != null && ValidationUtils.isNonEmpty(config.getBody())) ? (ApiConstants.baseUrl.contains(ApiConstants.testPlayId)) ? config.getUrl().replace("https://vdo.adnet.example/api/", ApiConstants.baseUrl) : config.getUrl() : "";
    }

    @Override
    public HttpMethod getMethod() {
        return (config != null) ? config.getMethod() : HttpMethod.GET;
    }

    @Override
    public String parseResponse(String response) {
        return response;
    }

    @Override
    public void onPostExecute(String result) {
        // Without a delegate the result is only logged, and no callback runs.
        if (this.resultDelegate == null) {
            FileLogger.logDebug("resultDelegate for SendSessionDetailsTask not present, cannot notify result!");
            return;
        }

        if (ValidationUtils.isNonEmpty(result)) {
            this.resultDelegate.onSuccess(null);
        } else {
            this.resultDelegate.onFailure("failed to send session data!");
        }
    }

    public interface ResultDelegate extends ResultCallback2<Void, String> {
    }
}
