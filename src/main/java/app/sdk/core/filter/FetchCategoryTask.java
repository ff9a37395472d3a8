/*
 * Requests the package-to-category list described by the get_apps_list request config and saves it
 * through OfferRepository, which CategoryFilter later reads. getUrl, getParams and getMethod
 * describe the request, falling back to an empty URL and body and GET when no config is found.
 * parseResponse turns the body into "" for success or null for failure, setting errorMessage, and
 * onPostExecute reports that outcome to the listener.
 */
package app.sdk.core.filter;

import android.content.Context;

import app.ConfigRegistry;
import app.ad.ErrorCode;
import app.log.FileLogger;
import b.a.e.m.HttpRequest;
import app.network.task.AsyncRequestTask;
import app.network.task.HttpMethod;
import app.network.task.ResultCallback2;
import app.util.ApiConstants;
import app.util.OfferRepository;
import app.util.RequestBuilder;
import app.util.ValidationUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the package to category list from the server and stores it.
 */
public final class FetchCategoryTask extends AsyncRequestTask<String> {
    public String errorMessage = "";
    /**
     * Looked up once per task and may be null, which each request getter checks before use.
     */
    public final HttpRequest requestConfig = ConfigRegistry.getInstance().getRequest("get_apps_list");
    public Listener listener;

    public FetchCategoryTask(Context context, Listener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public String getParams() {
        HttpRequest config = requestConfig;
        if (config != null && ValidationUtils.isNonEmpty(config.getBody())) {
            // Common parameters are filled into the configured body template.
            return RequestBuilder.fillCommonParams(context, requestConfig.getBody());
        }
        return "";
    }

    @Override
    public String getUrl() {
        HttpRequest config = requestConfig;
        String url;
        if (config != null && ValidationUtils.isNonEmpty(config.getUrl())) {
            url = requestConfig.getUrl();
            // When the base URL contains the test id, the fixed prefix of the configured URL is
            // swapped for the base URL; other URLs pass unchanged.
            if (ApiConstants.baseUrl.contains(ApiConstants.testPlayId)) {
                url = url.replace("https://ads.example/api/", ApiConstants.baseUrl);
            }
        } else {
            url = "";
        }
        return url;
    }

    @Override
    public HttpMethod getMethod() {
        HttpRequest config = requestConfig;
        if (config != null) {
            return config.getMethod();
        }
        return HttpMethod.GET;
    }

    @Override
    public String parseResponse(String response) {
        try {
            if (ValidationUtils.isNonEmpty(response)) {
                JSONArray apps = new JSONObject(response).optJSONArray("apps");
                if (apps != null && apps.length() > 0) {
                    HashMap<String, String> map = new HashMap<>();
                    // Bundle and category names are trimmed, entries missing either are skipped,
                    // and a repeated bundle is logged and then overwritten by the later entry.
                    for (int i = 0; i < apps.length(); i++) {
                        JSONObject app = apps.optJSONObject(i);
                        String bundleName = app.optString("bundleName");
                        String categoryName = app.optString("iabCategoryName");
                        if (ValidationUtils.isNonEmpty(bundleName) && ValidationUtils.isNonEmpty(categoryName)) {
                            String bundle = bundleName.trim();
                            String category = categoryName.trim();
                            if (map.containsKey(bundle)) {
                                FileLogger.logInfo("Duplicate:" + bundle + " " + category);
                            }
                            map.put(bundle, category);
                        }
                    }
                    // Success needs at least one kept entry and a true result from the save; every
                    // other path, an exception included, falls through to null.
                    if (map.size() > 0 && OfferRepository.saveCategories(context, map)) {
                        return "";
                    }
                }
            }
        } catch (Throwable e) {
            errorMessage = ErrorCode.ERROR_UNKNOWN.toString();
            FileLogger.logErrorThrowable("Category request failed ", e);
        }
        errorMessage = "Failed to get category data";
        return null;
    }

    @Override
    public void onPostExecute(String result) {
        // Without a listener the result is dropped after logging.
        Listener listener = this.listener;
        if (listener == null) {
            FileLogger.logDebug("resultDelegate for FetchCategoryTask not present, cannot notify result!");
            return;
        }
        // Only null means failure; parseResponse returns "" on success.
        if (result != null) {
            listener.onSuccess(result);
            return;
        }
        FileLogger.logError(errorMessage);
        this.listener.onFailure(errorMessage);
    }

    public interface Listener extends ResultCallback2<String, String> {}
}
