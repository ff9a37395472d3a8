/*
 * Sends event counts per network to the "network_event_tracker" endpoint. getParams turns the
 * EventCounter list into a JSON array through toJsonArray and fills it into the configured body.
 * onPostExecute tells the callback whether a non-empty response came back.
 */
package app.network.task;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ConfigRegistry;
import app.ads.session.EventCounter;
import app.log.FileLogger;
import b.a.e.m.HttpRequest;
import app.util.ApiConstants;
import app.util.RequestBuilder;
import app.util.ValidationUtils;

public final class SendNetworkTrackerTask extends AsyncRequestTask<String> {
    public HttpRequest request;
    public NetworkTrackerCallback resultDelegate;
    /**
     * Read when getParams builds the body; the constructor keeps the given list reference rather
     * than a copy.
     */
    public List<EventCounter> events;

    public SendNetworkTrackerTask(Context context, List<EventCounter> events, NetworkTrackerCallback resultDelegate) {
        super(context);
        this.request = ConfigRegistry.getInstance().getRequest("network_event_tracker");
        this.events = events;
        this.resultDelegate = resultDelegate;
    }

    /**
     * Each counter becomes an object such as {"network_id":..,"event":..,"count":3}. A counter
     * whose values fail to serialize is logged and left out, and the rest of the array is still
     * built.
     */
    public static JSONArray toJsonArray(List<EventCounter> eventCounters) {
        JSONArray data = new JSONArray();
        for (EventCounter eventCounter : eventCounters) {
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("network_id", eventCounter.getNetworkId());
                jsonObject.put("event", eventCounter.getEventCode());
                jsonObject.put("count", eventCounter.getCount());
            } catch (Throwable throwable) {
                FileLogger.logErrorThrowable("Creating Tracking json failed", throwable);
                // continue skips data.put, so a partly filled object is never added to the array.
                continue;
            }
            data.put(jsonObject);
        }
        return data;
    }

    @Override
    public String getParams() {
        if (request != null && ValidationUtils.isNonEmpty(request.getBody())) {
            return RequestBuilder.fillNetworkEventParams(context, request.getBody(), toJsonArray(events));
        }
        return "";
    }

    @Override
    public String getUrl() {
        String url = "";
        if (request != null && ValidationUtils.isNonEmpty(request.getUrl())) {
            url = request.getUrl();
            if (ApiConstants.baseUrl.contains(ApiConstants.testPlayId)) {
                // When baseUrl contains the test id, the fixed production prefix is replaced by
                // baseUrl.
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
            FileLogger.logDebug("resultDelegate for SendNetworkTrackerTask not present, cannot notify result!");
            return;
        }
        if (ValidationUtils.isNonEmpty(response)) {
            // The success type is Void, so null is passed.
            resultDelegate.onSuccess(null);
        } else {
            resultDelegate.onFailure("failed to send network tracker data!");
        }
    }

    public interface NetworkTrackerCallback extends ResultCallback2<Void, String> {
    }

}
