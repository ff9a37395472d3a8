/*
 * Parses a native campaign's extra actions into its asset list and, as playback progresses, shows
 * or hides each asset's view according to a time window, firing its tracking URLs once the view is
 * visible. updateIconVisibility relies on parseActions having filled the assets, and changes the
 * assets in place: it stores derived durations, resets bad offsets and marks URLs as tracked.
 */
package app.util;

import android.content.Context;
import android.view.View;

import ad.campaign.model.AdCampaign;
import ad.campaign.model.NativeCampaign;
import app.ad.parse.AdResponseParser;
import app.log.FileLogger;
import app.network.task.FailedTrackerTask;
import app.vast.TrackingUrl;
import b.a.e.m.AdResponse;

public class IconHelper {

    public static void parseActions(final NativeCampaign campaign){
        try{
            // Only a non-blank extraActions string replaces the assets; on a parse failure the
            // earlier assets stay.
            if(CommonUtils.isValidString(campaign.getResponseAd().extraActions)){
                campaign.setAssets(AdResponseParser.parseExtraActions(campaign.getResponseAd().adId, campaign.getResponseAd().extraActions));
            }
        }
        catch (final Exception e){
            FileLogger.logErrorThrowable("Failed To Parse Actions !", e);
        }
    }

    public static void updateIconVisibility(final Context context, final int progress, final AdCampaign camp){
        for (final AdResponse ad: camp.getAssets()) {
            // averagePrice serves as the start offset and bidPrice as the visible duration; a zero
            // or negative offset means the view is always shown.
            if(ad.getAveragePrice() > 0){
                try {
                    final double offset = ad.getAveragePrice();
                    // A missing duration is derived once and stored on the asset: campaign price
                    // 2.5 gives 2500.
                    if(ad.getBidPrice()==0.0)
                        ad.setBidPrice(camp.getPrice() * 1000.0);
                    final double viewDuration = ad.getBidPrice();
                    if(ad.getSession() == null){
                        continue;
                    }
                    // The window is half-open; with offset 5000 and duration 3000, the view shows
                    // for progress 5000 through 7999.
                    if(progress >= offset && progress < (offset + viewDuration)){
                        // Only GONE and VISIBLE are switched, so a view set to INVISIBLE elsewhere
                        // is left alone.
                        if(ad.getSession().getVisibility()== View.GONE){
                            ad.getSession().setVisibility(View.VISIBLE);
                            FileLogger.logInfo("ICON - VISIBLE");
                        }
                    } else {
                        if(ad.getSession().getVisibility()== View.VISIBLE){
                            FileLogger.logInfo("ICON - GONE");
                            ad.getSession().setVisibility(View.GONE);
                        }
                    }
                }catch (final Throwable t){
                    FileLogger.logErrorThrowable("Could not parse icon offset: "+ad.getAveragePrice(), t);
                    // Resetting the offset to zero sends later calls to the always-visible branch,
                    // so the error is logged only once.
                    ad.setAveragePrice(0.0);
                }
            }
            else {
                // Assets without a view are skipped entirely, including their tracking URLs.
                if(ad.getSession()==null)
                    continue;
                ad.getSession().setVisibility(View.VISIBLE);
            }

            if(ad.getSession()!=null && ad.getSession().getVisibility() == View.VISIBLE){
                if(ad.getBackupAds().size()>0) {
                    for (final TrackingUrl url : ad.getBackupAds()){
                        if(!url.isTracked() && ValidationUtils.isNonEmpty(url.getUrl())){
                            // Marked before firing, so repeated progress updates send each URL at
                            // most once.
                            url.setTracked(true);
                            new FailedTrackerTask(context.getApplicationContext(), url.getUrl().trim(), ad.getAdUnitId()).executeAsync();
                        }
                    }
                }
            }

        }
    }
}
