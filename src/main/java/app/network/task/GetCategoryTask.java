/*
 * Fetches the "get_categories" list, matches it against the packages installed on the device and
 * reports a count per category to the callback. parseResponse builds a JSON object such as
 * {"games":2}, or sets errorMessage and returns null when nothing matches or parsing fails.
 * onPostExecute then calls onSuccess with that JSON text or onFailure with errorMessage.
 * errorMessage is written in parseResponse and read in onPostExecute, so it must be set before the
 * result is delivered.
 */
package app.network.task;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ConfigRegistry;
import app.ad.ErrorCode;
import app.log.FileLogger;
import b.a.e.m.HttpRequest;
import app.util.ApiConstants;
import app.util.CommonUtils;
import app.util.RequestBuilder;
import app.util.ValidationUtils;

public final class GetCategoryTask extends AsyncRequestTask<String> {

    public final HttpRequest request;
    public CategoryCallback resultDelegate;
    /**
     * Stays empty when the response is blank or its "response" field is empty, so onFailure can
     * receive an empty string.
     */
    public String errorMessage = "";

    public GetCategoryTask(Context context, CategoryCallback resultDelegate) {
        super(context);
        // Null when no such request is configured; the hooks then fall back to an empty body, an
        // empty URL and GET.
        this.request = ConfigRegistry.getInstance().getRequest("get_categories");
        this.resultDelegate = resultDelegate;
    }

    @Override
    public String getParams() {
        if (request != null && ValidationUtils.isNonEmpty(request.getBody())) {
            return RequestBuilder.fillCommonParams(context, request.getBody());
        }
        return "";
    }

    @Override
    public String getUrl() {
        String url = "";
        if (request != null && ValidationUtils.isNonEmpty(request.getUrl())) {
            url = request.getUrl();
            // Moves the fixed production prefix onto baseUrl when that base URL contains the test
            // id.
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
        try {
            if (CommonUtils.isValidString(response)) {
                // Package names of all installed apps, used as the lookup set for each key of the
                // server list.
                List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

                List<String> mPackage = new ArrayList<>();
                for (ApplicationInfo applicationInfo : packages) {
                    mPackage.add(applicationInfo.packageName);
                }
                // The list arrives as a JSON string under "response" and is parsed again as an
                // array of objects, each mapping a package name to its category.
                String result = new JSONObject(response).optString("response").trim();
                if (ValidationUtils.isNonEmpty(result)) {
                    JSONArray array = new JSONArray(result);
                    JSONObject categoryData = new JSONObject();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        if (object != null) {
                            Iterator<String> keys = object.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // Example: entries {"a.b":"games"} and {"c.d":"games"} with both
                                // packages installed give {"games":2}; keys for packages that are
                                // not installed are skipped.
                                if (mPackage.contains(key)) {
                                    // A value that is not a string throws ClassCastException,
                                    // which the catch below turns into ERROR_UNKNOWN and a null
                                    // result.
                                    String category = (String) object.get(key);
                                    int categoryCount = categoryData.optInt(category, 0);
                                    categoryData.put(category, categoryCount + 1);
                                }
                            }
                        }
                    }
                    FileLogger.logInfo("Category data :" + categoryData.toString());
                    if (categoryData.length() > 0) {
                        return categoryData.toString();
                    } else {
                        errorMessage = "Failed to get matching category";
                    }

                }
            }
        } catch (Exception e) {
            errorMessage = ErrorCode.ERROR_UNKNOWN.toString();
            FileLogger.logErrorThrowable("Category request failed ", e);
        }
        // null tells onPostExecute to report failure with whatever errorMessage holds.
        return null;
    }

    @Override
    public void onPostExecute(String response) {
        if (resultDelegate == null) {
            FileLogger.logDebug("resultDelegate for GetCategoryTask not present, cannot notify result!");
            return;
        }
        if (response != null) {
            resultDelegate.onSuccess(response);
        } else {
            resultDelegate.onFailure(errorMessage);
        }
    }

    /**
     * Success carries the category-count JSON text, failure the error message.
     */
    public interface CategoryCallback extends ResultCallback2<String, String> {
    }

}
