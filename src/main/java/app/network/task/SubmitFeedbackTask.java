/*
 * Sends one ad-feedback entry to the "submit_feedback" endpoint. The configured body is filled
 * with event parameters from the TextCreative, and the URL may be moved onto a test base URL. The
 * result is only logged, together with the feedback text.
 */
package app.network.task;

import android.content.Context;

import app.ConfigRegistry;
import app.log.FileLogger;
import b.a.e.m.HttpRequest;
import b.a.e.m.TextCreative;
import app.util.ApiConstants;
import app.util.RequestBuilder;
import app.util.ValidationUtils;

public final class SubmitFeedbackTask extends AsyncRequestTask<String> {

    public HttpRequest request;
    public TextCreative feedback;

    public SubmitFeedbackTask(Context context, TextCreative feedback) {
        super(context);
        // Null when unconfigured; each hook then falls back to an empty body, an empty URL or GET.
        this.request = ConfigRegistry.getInstance().getRequest("submit_feedback");
        this.feedback = feedback;
    }

    @Override
    public String getParams() {
        if (request != null && ValidationUtils.isNonEmpty(request.getBody())) {
            return RequestBuilder.fillEventParams(context, request.getBody(), feedback);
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
        // Both log lines name the offer by feedback.getText().
        FileLogger.logInfo(ValidationUtils.isNonEmpty(response) ? "successfully sent ad-feedback for offerId: " + feedback.getText() : "failed to send ad-feedback for offerId: " + feedback.getText());
    }
}
