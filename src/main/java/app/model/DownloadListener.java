/*
 * Tracks the landing-asset download started by CacheCallback and completes that callback's reply.
 * Progress is only logged. On failure the campaign is dropped from cachedAds and the error is
 * passed on. On success it reports the elapsed seconds if config is still cached, and for a ready
 * network it hands cleanup and saving to PostDownloadTask on a background thread.
 */
package app.model;

import ad.campaign.model.AdCampaign;
import app.log.FileLogger;
import app.network.task.DownloadFileTask;
import app.util.CommonUtils;

public class DownloadListener implements DownloadFileTask.ProgressListener {

    public final CacheCallback cacheCallback;
    public final AdCampaign campaign;
    /**
     * Milliseconds at construction, held as a double so the division later keeps fractions; for
     * example, 2,500 ms elapsed gives a load time of 2.5.
     */
    public final double startTime;

    public DownloadListener(CacheCallback cacheCallback, AdCampaign campaign) {
        this.cacheCallback = cacheCallback;
        this.campaign = campaign;
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public void onProgress(double progress) {
        // progress is a fraction, and the cast truncates, so 0.456 logs as 45%.
        int percentage = (int) (progress * 100);
        FileLogger.logInfo("offerId: " + this.campaign.getAppName() + " file download progress: " + percentage + "%");
    }

    @Override
    public void onFailure(String errorMessage) {
        FileLogger.logInfo("offerId: " + this.campaign.getAppName() + " file failed to download! error: " + errorMessage);
        // Failed to download the file!, cleaning up...
        this.cacheCallback.adNetwork.removeFromCache(this.cacheCallback.config);
        this.cacheCallback.callback.onFailure(errorMessage);
    }

    @Override
    public void onSuccess(String filePath) {
        // Send success to the caller!
        if (this.cacheCallback.adNetwork.cachedAds.get(this.cacheCallback.config) != null) {
            FileLogger.logInfo("offerId: " + this.campaign.getAppName() + " file downloaded at: " + filePath);
            double endTime = System.currentTimeMillis();
            double loadTime = (endTime - this.startTime) / 1000;
            this.cacheCallback.callback.onSuccess(loadTime);
        }

        // Clean up extra cached campaigns and save the offer in the background
        if(cacheCallback.adNetwork.networkInfo.isReady()) {
            // This runs even when no success was sent because config had already left the cache.
            Runnable runnable = new PostDownloadTask(this, filePath);
            CommonUtils.runInBackground(runnable);
        }

    }
}
