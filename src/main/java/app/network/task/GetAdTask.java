/*
 * Requests one ad campaign for a given ad network and ad configuration, then reports it or an
 * error string to an AdListener2. The request URL comes from the network's campaign id, completed
 * with screen parameters from the config. parseResponse turns the body into VAST content, checks
 * that the network supports the config, builds an AdCampaign and runs the category filter. A
 * filtered campaign fires its CPI_FILTER trackers and counts as a failure. Every failure leaves a
 * message in error, which onPostExecute appends to the failure callback.
 */
package app.network.task;

import android.content.Context;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetwork;

import java.util.List;

import ad.campaign.model.AdCampaign;
import ad.campaign.model.CampaignFactory;
import app.ad.ErrorCode;
import app.ad.VideoEvent;
import app.ad.parse.AdResponseParser;
import app.sdk.core.filter.CategoryFilter;
import app.log.FileLogger;
import app.util.ApiConstants;
import app.util.RequestBuilder;
import app.vast.TrackingUrl;
import app.exception.SdkException;

public final class GetAdTask extends AsyncRequestTask<AdCampaign> {
    public String error = "";

    public AdListener2 resultDelegate;
    public AdNetwork adNetwork;
    public AdConfig adConfig;

    public GetAdTask(Context context, AdNetwork adNetwork, AdConfig adConfig, AdListener2 resultDelegate) {
        super(context);
        this.adNetwork = adNetwork;
        this.adConfig = adConfig;
        this.resultDelegate = resultDelegate;
    }

    @Override
    public String getParams() {
        return "";
    }

    @Override
    public String getUrl() {
        // The campaign id is used as the URL template that fillScreenParams completes from context
        // and adConfig.
        String urlTemp = adNetwork.getAdNetworkInfo().getCampaignId();
        String url = RequestBuilder.fillScreenParams(context, urlTemp, adConfig);

        // When baseUrl contains the test play id, the fixed API prefix in the template is swapped
        // for baseUrl, so the request goes to the configured server.
        if (ApiConstants.baseUrl.contains(ApiConstants.testPlayId))
            url = url.replace("https://media.adserver.example/api/", ApiConstants.baseUrl);

        return url;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public AdCampaign parseResponse(String campaignUrl) {
        AdCampaign adCampaign = null;
        try {
            final String vastContent = AdResponseParser.parseAdMarkup(campaignUrl, adConfig);
            // This check runs after the markup is parsed, so an SdkException from parsing wins
            // over the unsupported-unit error.
            if (!adNetwork.getAdNetworkInfo().isEnabledFor(adConfig)) {
                error = "AdUnit Not Supported";
                return null;
            }

            adCampaign = CampaignFactory.createCampaignFromResponse(vastContent, context, adNetwork.getAdNetworkInfo(), adConfig);
            boolean isFiltered = CategoryFilter.shouldFilter(adCampaign, context);
            if (isFiltered) {
                error = "Invalid Campaign";
                FileLogger.logError("Invalid Campaign");
                if (adCampaign.getTrackingMap() != null) {
                    // Each CPI_FILTER tracker URL gets its own FailedTrackerTask started with
                    // executeAsync. The start is posted to the main thread even though this code
                    // runs on the worker thread.
                    List<TrackingUrl> failedTrackers = adCampaign.getTrackingMap().get(VideoEvent.CPI_FILTER.getLabel());
                    if (failedTrackers != null && !failedTrackers.isEmpty()) {
                        for (final TrackingUrl failedTracker : failedTrackers) {
                            new FailedTrackerTask(context, failedTracker.getUrl(), adCampaign.getAppName()).executeAsync();
                        }
                    }
                }
                return null;
            }

            // For a looping campaign the VAST content itself is stored as the session name.
            if (adCampaign.isLooping())
                adCampaign.setSessionName(vastContent);

            return adCampaign;
        } catch (SdkException e) {
            error = e.getMessage();
            FileLogger.logError(error);
        } catch (Throwable e) {
            error = ErrorCode.ERROR_UNKNOWN.toString();
            FileLogger.logErrorThrowable("Ad request failed ", e);
        }
        return null;
    }

    @Override
    public void onPostExecute(AdCampaign result) {
        if (resultDelegate == null) {
            FileLogger.logDebug("resultDelegate for GetAdTask not present, cannot notify result!");
            return;
        }

        if (result != null)
            resultDelegate.onSuccess(result);
        else resultDelegate.onFailure("failed to get ad with " + adConfig.toStringForLog() + "! " + error);
    }

    public interface AdListener2 extends ResultCallback2<AdCampaign, String> {
    }
}
