/*
 * Sends a category-count string, filled into the configured "post_categories_count" body. It tells
 * the callback only whether a non-empty response came back: success carries no value, and failure
 * carries a fixed message.
 */
package app.network.task;

import android.content.Context;

import app.ConfigRegistry;
import app.log.FileLogger;
import b.a.e.m.HttpRequest;
import app.util.ApiConstants;
import app.util.RequestBuilder;
import app.util.ValidationUtils;

public final class SendCategoryTask extends AsyncRequestTask<String> {
    public HttpRequest request;
    public SendCategoryCallback resultDelegate;
    /**
     * Placed in the request body by fillCategoryParams.
     */
    public String categoriesCount;

    public SendCategoryTask(Context context, String categoriesCount, SendCategoryCallback resultDelegate) {
        super(context);
        this.request = ConfigRegistry.getInstance().getRequest("post_categories_count");
        this.categoriesCount = categoriesCount;
        this.resultDelegate = resultDelegate;
    }

    @Override
    public String getParams() {
        if (request != null && ValidationUtils.isNonEmpty(request.getBody())) {
            return RequestBuilder.fillCategoryParams(context, request.getBody(), categoriesCount);
        }
        return "";
    }

    @Override
    public String getUrl() {
        String url = "";
        if (request != null && ValidationUtils.isNonEmpty(request.getBody())) {
            url = request.getUrl();
            // When baseUrl contains the test id, the fixed production prefix is swapped for it.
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
            FileLogger.logDebug("resultDelegate for SendCategoryTask not present, cannot notify result!");
            return;
        }
        if (ValidationUtils.isNonEmpty(response)) {
            // null is passed because the callback's success type is Void.
            resultDelegate.onSuccess(null);
        } else {
            resultDelegate.onFailure("failed to send category data!");
        }
    }

    /**
     * Void success with a String failure message.
     */
    public interface SendCategoryCallback extends ResultCallback2<Void, String> {
    }

}
