package app.sdk.core.filter;

import android.content.Context;

import app.sdk.core.ApiRegistry;
import app.ad.ErrorCode;
import app.sdk.core.log.Logger;
import app.sdk.core.model.RequestConfig;
import app.sdk.core.net.BaseRequestTask;
import app.network.task.HttpMethod;
import app.sdk.core.net.ResultListener;
import app.sdk.core.util.ApiEndpoints;
import app.sdk.core.util.CategoryStore;
import app.sdk.core.util.RequestParams;
import app.sdk.core.util.StringUtil;
import app.sdk.core.util.TextUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the package to category list from the server and stores it.
 */
public final class FetchCategoryTask extends BaseRequestTask<String> {
    /**
     * Holds the last failure text that onPostExecute reports to the listener.
     */
    public String errorMessage = "";
    /**
     * The request config is looked up once, when the task is built; a null config leaves the URL
     * and params empty and the method GET.
     */
    public final RequestConfig requestConfig = ApiRegistry.getInstance().getRequestConfig("get_apps_list");
    public Listener listener;

    public FetchCategoryTask(Context context, Listener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public String getRequestParams() {
        RequestConfig config = requestConfig;
        if (config != null && StringUtil.isNotEmpty(config.getParams())) {
            return RequestParams.encode(context, requestConfig.getParams());
        }
        return "";
    }

    @Override
    public String getUrl() {
        RequestConfig config = requestConfig;
        String url;
        if (config != null && StringUtil.isNotEmpty(config.getUrl())) {
            url = requestConfig.getUrl();
            // The fixed prefix is swapped for the base URL only when that base URL contains the
            // host token; otherwise the config URL is used as given.
            if (ApiEndpoints.baseUrl.contains(ApiEndpoints.hostToken)) {
                url = url.replace("https://ads.example/api/", ApiEndpoints.baseUrl);
            }
        } else {
            url = "";
        }
        return url;
    }

    @Override
    public HttpMethod getMethod() {
        RequestConfig config = requestConfig;
        if (config != null) {
            return config.getMethod();
        }
        return HttpMethod.GET;
    }

    @Override
    public String processResponse(String response) {
        try {
            if (TextUtil.hasText(response)) {
                JSONArray apps = new JSONObject(response).optJSONArray("apps");
                if (apps != null && apps.length() > 0) {
                    HashMap<String, String> map = new HashMap<>();
                    for (int i = 0; i < apps.length(); i++) {
                        JSONObject app = apps.optJSONObject(i);
                        // A null entry in the array throws here; the catch then sets the error and
                        // the task fails as a whole.
                        String bundleName = app.optString("bundleName");
                        String categoryName = app.optString("iabCategoryName");
                        if (TextUtil.hasText(bundleName) && TextUtil.hasText(categoryName)) {
                            String bundle = bundleName.trim();
                            String category = categoryName.trim();
                            // With duplicate bundle names the later category wins, after a
                            // warning.
                            if (map.containsKey(bundle)) {
                                Logger.warn("Duplicate:" + bundle + " " + category);
                            }
                            map.put(bundle, category);
                        }
                    }
                    // An empty string means success; an empty list or a failed save falls through
                    // and returns null.
                    if (map.size() > 0 && CategoryStore.save(context, map)) {
                        return "";
                    }
                }
            }
        } catch (Throwable e) {
            errorMessage = ErrorCode.ERROR_UNKNOWN.toString();
            Logger.error("Category request failed ", e);
        }
        // This overwrites the message set in the catch, so every failure reports this same text.
        errorMessage = "Failed to get category data";
        return null;
    }

    @Override
    public void onPostExecute(String result) {
        Listener listener = this.listener;
        if (listener == null) {
            Logger.debug("resultDelegate for FetchCategoryTask not present, cannot notify result!");
            return;
        }
        // Only null means failure; processResponse returns "" on success.
        if (result != null) {
            listener.onSuccess(result);
            return;
        }
        Logger.error(errorMessage);
        this.listener.onFailure(errorMessage);
    }

    public interface Listener extends ResultListener<String, String> {}
}
