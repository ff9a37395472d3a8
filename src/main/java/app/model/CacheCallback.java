/*
 * Receives the outcome of ensureAdAvailable for one AdConfig and turns it into the Double-or-error
 * reply that cacheAd's caller waits for. On success it rereads the campaign from the network's
 * cachedAds map, and queues background downloads for creative types 1 and 2 when their media type
 * is 1 and they are not on disk yet. It then either reports success at once or starts the
 * landing-asset download with a DownloadListener, which sends the final reply. adNetwork, config
 * and callback are public so DownloadListener and PostDownloadTask can reach them.
 */
package app.model;

import app.network.task.ResultCallback2;

import app.ad.ErrorCode;
import ad.campaign.model.AdCampaign;
import ad.campaign.model.AdCreative;
import app.log.FileLogger;
import app.network.task.DownloadFileTask;
import app.util.CacheUtils;
import app.util.CardFactory;

import com.tellalin.sdk.AdConfig;

public class CacheCallback implements ResultCallback2<AdCampaign,String> {

    public final HouseAdNetwork adNetwork;
    public final AdConfig config;
    /**
     * Raw type; its onSuccess receives a Double, as required by the ResultCallback2<Double, String>
     * handed to cacheAd.
     */
    public final ResultCallback2 callback;

    public CacheCallback(HouseAdNetwork adNetwork, AdConfig config, ResultCallback2 callback) {
        this.adNetwork = adNetwork;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public void onSuccess(final AdCampaign campaign)
    {
        try {
            // The campaign comes from cachedAds under config, not from the argument. deliverResult
            // stores it there just before calling onSuccess, so it is null here only if a timeout
            // or close removed it in between.
            final AdCampaign adCampaign = this.adNetwork.cachedAds.get(config);

            if (adCampaign == null) {
                callback.onFailure(ErrorCode.ERROR_NO_CAMPAIGN.getMessage());
                return;
            }

            // Looping campaigns download nothing here and report a load time of 0.
            if (adCampaign.isLooping()) {
                FileLogger.logInfo("offerId: " + adCampaign.getAppName() + " will play via IMA");
                callback.onSuccess(0D);
                return;
            }

            // Creative types 1 and 2 get the same treatment. Each download has a null listener, so
            // its outcome never reaches callback and this method carries on without waiting.
            if (CardFactory.isCardPresent(adCampaign, 1)) {
                AdCreative adCreative = adCampaign.getCreativeByType(1);
                if (1 == adCreative.getMediaType()) {
                    String fileName = CacheUtils.buildFileName(adCreative.getContentUrl(), adNetwork.networkInfo.getId());
                    // Check if the creative is already downloaded
                    boolean isCreativeCached = CacheUtils.isCached(adNetwork.context, adCreative.getContentUrl(), adNetwork.networkInfo.getId(), CacheUtils.getPiDirName());
                    if (!isCreativeCached) {
                        // Download the creative
                        new DownloadFileTask(adNetwork.context, adCreative.getContentUrl(), fileName, CacheUtils.getPiDirName(), null).executeAsyncSerial();
                    }
                }
            }

            if (CardFactory.isCardPresent(adCampaign, 2)) {
                AdCreative adCreative = adCampaign.getCreativeByType(2);
                if (1 == adCreative.getMediaType()) {
                    String fileName = CacheUtils.buildFileName(adCreative.getContentUrl(), adNetwork.networkInfo.getId());
                    // Check if the creative is already downloaded
                    boolean isCreativeCached = CacheUtils.isCached(adNetwork.context, adCreative.getContentUrl(), adNetwork.networkInfo.getId(), CacheUtils.getPiDirName());
                    if (!isCreativeCached) {
                        // Download the creative
                        new DownloadFileTask(adNetwork.context, adCreative.getContentUrl(), fileName, CacheUtils.getPiDirName(), null).executeAsyncSerial();
                    }
                }
            }

            String fileName = CacheUtils.buildFileName(adCampaign.getLandingUrl(), adNetwork.networkInfo.getId());
            // The landing asset goes to the archive folder when the MRAID version is "ar" and to
            // the pv folder otherwise. verifyCampaignForAdConfig builds the same name and folder
            // when it checks for the file.
            String folderName = "ar".equals(adCampaign.getMraidVersion()) ? CacheUtils.getArchiveDirName() : CacheUtils.getPvDirName();

            // Check if the file is already downloaded!
            if (adNetwork.verifyCampaignForAdConfig(config, true)) {
                FileLogger.logInfo("offerId: " + adCampaign.getAppName() + " file is already available at: " + fileName);
                callback.onSuccess(0D);
                return;
            }

            // Download the ad-asset for this campaign!
            new DownloadFileTask(adNetwork.context, adCampaign.getLandingUrl(), fileName, folderName, new DownloadListener(this,adCampaign)).executeAsyncSerial();
        } catch (Exception e) {
                    // Any exception while the downloads are being prepared ends as one generic
                    // failure message to the caller.
                    FileLogger.logErrorThrowable("failed to start download: ", e);
                    callback.onFailure("error starting download!");
        }
    }

    @Override
    public void onFailure(String errorMessage) {
        // Fetch failures pass through unchanged.
        callback.onFailure(errorMessage);
    }
}
