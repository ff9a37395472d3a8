/*
 * Fetches the ad-network list for an app id and key, sharing one in-flight request among all
 * callers. requestAdNetworks starts a task only when the static instance is null, and otherwise
 * just queues the listener. When the task finishes, notifyResults calls each queued listener,
 * clears the queue and resets instance, so the next request starts fresh. parseResponse turns the
 * body into AdRecords and then AdNetwork objects, and records an error message for the failure
 * callback.
 */
package app.network.task;

import android.content.Context;

import com.tellalin.sdk.adnetworks.AdNetwork;

import java.util.ArrayList;
import java.util.List;

import app.ad.ErrorCode;
import app.log.FileLogger;
import app.model.AdRecord;
import app.ad.parse.NetworkResponses;
import app.util.ApiConstants;
import app.util.RequestBuilder;
import app.exception.SdkException;

public final class GetAdNetworksTask extends AsyncRequestTask<List<AdNetwork>> {
    public String appId, appKey;
    public String error = "";

    /**
     * Guarded by lock. Listeners are deduplicated with contains, so the same listener queued twice
     * is notified once.
     */
    public static List<AdNetworksListener> pendingListeners = new ArrayList<>();
    public static final Object lock = new Object();

    public static GetAdNetworksTask instance = null;

    public GetAdNetworksTask(Context context, String appId, String appKey) {
        super(context);
        this.appId = appId;
        this.appKey = appKey;
        FileLogger.logDebug("GetAdNetworksTask is ready to execute!");
    }

    /**
     * The appId, appKey and context of a later caller are ignored while a request is in flight;
     * the caller only joins the existing one.
     */
    public static synchronized void requestAdNetworks(Context context, String appId, String appKey, AdNetworksListener listener) {
        if (instance == null) {
            instance = new GetAdNetworksTask(context, appId, appKey);
            instance.executeAsyncSerial();
        }

        synchronized (lock) {
            if (!pendingListeners.contains(listener))
                pendingListeners.add(listener);
        }
    }

    @Override
    public String getParams() {
        return RequestBuilder.buildRequestQuery(context, appId, appKey);
    }

    @Override
    public String getUrl() {
        return ApiConstants.adNetworksUrl;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public List<AdNetwork> parseResponse(String response) {
        // Stays null when parsing yields no records, so an empty list is reported as a failure
        // even when error is still empty.
        List<AdNetwork> adNetworks = null;

        try {
            List<AdRecord> adRecords = NetworkResponses.parseNetworkResponse(context, response);
            if (adRecords != null && !adRecords.isEmpty())
                adNetworks = NetworkResponses.createNetworks(context, adRecords);

        } catch (SdkException e) {
            error = e.getMessage();
            FileLogger.logError(error);
        } catch (Exception e) {
            error = ErrorCode.ERROR_UNKNOWN.toString();
            FileLogger.logErrorThrowable("Ad Network request failed ", e);
        }

        return adNetworks;
    }

    public final void notifyResults(List<AdNetwork> result) {
        synchronized (lock) {
            if (pendingListeners != null) {
                for (AdNetworksListener adNetworksListener : pendingListeners) {
                    if (adNetworksListener == null)
                        continue;

                    // On a null result each listener gets the failure prefix with error appended,
                    // which is just the prefix when error is empty.
                    if (result != null) {
                        adNetworksListener.onSuccess(result);
                    } else
                        adNetworksListener.onFailure("failed to get ad-networks " + error);
                }

                pendingListeners.clear();
                // Resetting instance here lets the next requestAdNetworks call start a new request
                // instead of waiting on one that has finished.
                instance = null;
            } else {
                FileLogger.logDebug("no subscribing resultDelegates for GetAdNetworksTask, cannot notify result!");
            }
        }

    }

    @Override
    public void onPostExecute(List<AdNetwork> result) {
        notifyResults(result);
    }

    public interface AdNetworksListener extends ResultCallback2<List<AdNetwork>, String> {
    }
}
