/*
 * Downloads whatever the given URL returns with a plain GET and no body. It passes the raw text to
 * the callback, or a fixed failure message when the response is null or empty.
 */
package app.network.task;

import android.content.Context;

import app.log.FileLogger;
import app.util.ValidationUtils;

public final class GetHtmlTask extends AsyncRequestTask<String> {

    public HtmlCallback resultDelegate;
    public String url;

    public GetHtmlTask(Context context, String url, HtmlCallback resultDelegate) {
        super(context);
        this.context = context;
        this.url = url;
        this.resultDelegate = resultDelegate;
    }

    @Override
    public String getParams() {
        return "";
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String parseResponse(String response) {
        return response;
    }

    @Override
    public void onPostExecute(String response) {
        if (resultDelegate == null) {
            FileLogger.logDebug("resultDelegate for GetHTMLTask not present, cannot notify result!");
            return;
        }
        // An empty body is reported the same way as a failed request.
        if (ValidationUtils.isNonEmpty(response)) {
            FileLogger.logDebug("Got response of :" + url);
            resultDelegate.onSuccess(response);
        } else {
            resultDelegate.onFailure("failed to load html content!");
        }
    }

    /**
     * Success carries the downloaded text, failure a fixed message.
     */
    public interface HtmlCallback extends ResultCallback2<String, String> {
    }

    public void onStatusUpdate(String value) {
        // do nothing
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }
}
