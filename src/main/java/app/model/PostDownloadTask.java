/*
 * Runs in the background after a landing asset downloads for a ready network. It first prunes
 * extra cached campaigns for this campaign. It then saves the offer with its file path, the video
 * cache TTL from preferences as a string, and the video download type. Only the save is guarded:
 * an exception there is logged, while an exception from pruning propagates out of run.
 */
package app.model;

import android.content.Context;

import app.ad.DownloadType;
import b.a.e.m.AppPreferences;
import ad.campaign.model.AdCampaign;
import app.log.FileLogger;
import app.util.CommonUtils;
import app.util.OfferRepository;

public class PostDownloadTask implements Runnable {

    public final DownloadListener downloadListener;
    public final String filePath;

    public PostDownloadTask(DownloadListener downloadListener, String filePath) {
        this.downloadListener = downloadListener;
        this.filePath = filePath;
    }

    @Override
    public void run() {
        Context context = downloadListener.cacheCallback.adNetwork.context;
        AdCampaign campaign = downloadListener.campaign;
        CommonUtils.deleteExtraCachedCampaigns2(context, campaign, downloadListener.cacheCallback.adNetwork.networkInfo);
        // Save the downloaded offer
        try {
            OfferRepository.saveOffer(context, downloadListener.campaign.getAppName(), Integer.toString(AppPreferences.getSharedInstance(context).getVideoCacheTtl()), downloadListener.campaign.getLandingUrl(), filePath, DownloadType.VIDEO_DOWNLOAD);
        } catch (Exception ex) {
            FileLogger.logThrowable(ex);
        }
    }
}
