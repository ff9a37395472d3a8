package app.feedback.webview;

import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.ad.intent.AdIntentHandler;
import app.log.FileLogger;
import b.a.e.m.AppPreferences;
import b.a.e.m.TextCreative;
import ad.campaign.model.AdCampaign;
import app.network.task.SubmitFeedbackTask;
import app.util.ValidationUtils;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class FeedbackWebView extends BaseWebView {

    public OnReportSubmitListener reportListener;

    public ArrayList<View> subViews = new ArrayList<>();

    /**
     * failed is set by load errors and cleared at the start of every intercepted navigation.
     * submitted turns true once a feedback task is started, not when it finishes.
     */
    public boolean failed;
    public boolean submitted;

    public FeedbackWebView(Context context) {
        super(context);
    }

    @Override
    public void configure(final Context context, AdCampaign offer) {
        super.configure(context, offer);

        // The view lists itself among the views that getSubViews hands out.
        subViews.add(this);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                markLoadFailed();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                markLoadFailed();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                FileLogger.logDebug("shouldOverrideUrlLoading: " + url);

                // A new navigation clears any earlier failure flag.
                failed = false;

                try {
                    if (url.startsWith("feedback://")) {
                        String[] tmp = url.substring(11).split("\\?"); //11 is the length of feedback://

                        String action = tmp[0];

                        if ("submit".equalsIgnoreCase(action)) {
                            // The first seven characters of the query are skipped, and the rest is
                            // URL-decoded and parsed as a JSON form. Missing gender, age or reason
                            // keys arrive as empty strings.
                            String formToSubmit = URLDecoder.decode(tmp[1].substring(7), "UTF-8");

                            JSONObject json = new JSONObject(formToSubmit);

                            reportListener.onSubmit(json.optString("gender"), json.optString("age"), json.optString("reason"));
                        } else if ("close".equalsIgnoreCase(action)) {
                            reportListener.onClose();
                        }
                    } else {
                        // Non-feedback links open in an external browser rather than inside this
                        // view.
                        new AdIntentHandler(context).openBrowser(url);
                    }
                } catch (Throwable t) {
                    // Errors such as a submit link with no query, invalid JSON or no listener
                    // return false, so WebView loads the URL itself.
                    FileLogger.logThrowable(t);

                    return false;
                }

                // Returning true keeps WebView from loading the link.
                return true;
            }
        });

        setWebChromeClient(new WebChromeClient());

        String url = AppPreferences.getSharedInstance(context).getFeedbackHtmlPath();

        // With no stored path nothing is loaded, and the failure is only logged.
        if (ValidationUtils.isNonEmpty(url)) {
            loadUrl(url);
        } else {
            FileLogger.logError("Could not get Feedback URL");
        }
    }

    /**
     * Submits feedback
     */
    public boolean submitFeedback(final Context context, final String email, final String title, final String image,
                                  final AdCampaign offer, final String url) {
        // The campaign's app name is required. A null offer or context gives an empty name, and
        // the method then returns false without starting a task.
        final String appName = offer == null || context == null ? "" : offer.getAppName();

        if (ValidationUtils.isNonEmpty(appName)) {
            final TextCreative textCreative = new TextCreative();

            textCreative.setTitle(title);
            textCreative.setId(email);
            textCreative.setImageUrl(image);
            textCreative.setText(appName);
            // The report fields go into TextCreative slots: email as id, image as image URL, app
            // name as text and url as link.
            textCreative.setLinkUrl(url);

            final SubmitFeedbackTask submitFeedbackTask = new SubmitFeedbackTask(context, textCreative);

            submitFeedbackTask.executeAsync();
            submitted = true;

            return true;
        } else {
            FileLogger.logError("Failed to find offer id for submit feedback");

            return false;
        }
    }

    public final void markLoadFailed() {
        failed = true;

        FileLogger.logError("Could not load feedback html");
    }

    public ArrayList<View> getSubViews() {
        return subViews;
    }

    public void setOnReportSubmitListener(final OnReportSubmitListener reportAdListener) {
        this.reportListener = reportAdListener;
    }

    public interface OnReportSubmitListener {
        /**
         * Receives the form's gender, age and reason, in that order.
         */
        void onSubmit(String title, String description, String category);

        void onClose();
    }
}
