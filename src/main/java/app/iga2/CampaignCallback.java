/*
 * Handles the campaign reply for one IGA asset slot: it copies the offer, click and tracker URLs
 * into the asset and starts the file downloads. AssetCallback, and IconCallback when there is an
 * icon, then decide from the asset's fields when callback fires. A failed campaign reports its
 * error to callback at once, so IgaManager still counts the slot.
 */
package app.iga2;

import app.devicemonitor.Callback;

import ad.campaign.model.AdCampaign;

import app.log.FileLogger;
import app.network.task.GetAdTask;
import app.util.CacheUtils;
import app.util.CommonUtils;

import android.content.Context;

import com.tellalin.sdk.AdConfig;

public class CampaignCallback implements GetAdTask.AdListener2 {

    public final IgaManager manager;

    public final IgaAsset asset;
    public final AdConfig config;
    public final Context context;

    public final Callback<String> callback;

    public CampaignCallback(IgaManager manager, IgaAsset asset, AdConfig config,
                            Context context, Callback<String> callback) {
        this.manager = manager;
        this.asset = asset;
        this.config = config;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onSuccess(AdCampaign campaign) {

        asset.offerId = campaign.getAppName();
        asset.clickUrl = campaign.clickUrl;
        asset.primaryUrl = campaign.impressionUrl;
        asset.secondaryUrl = campaign.trackingUrl;

        // adUnitId is the main file URL and bidToken the icon URL; both names take the extension
        // of adUnitId, so a 512x256 config gives 512x256 and icon512x256 followed by that
        // extension.
        String ext = CacheUtils.getFileExtension(campaign.adUnitId);

        String iconFileName = "icon" + config.sWidth + "x" + config.sHeight + ext;
        // The icon download starts first, and only when bidToken is set.
        if (CommonUtils.isValidString(campaign.bidToken)) {
            // download file and store in the provided folder.
            IgaManager.startDownload(manager, context, campaign.bidToken,
                    iconFileName, CacheUtils.getIgaDirName(), new IconCallback(this));
        }

        String filename = config.sWidth + "x" + config.sHeight + ext;
        IgaManager.startDownload(manager, context, campaign.adUnitId,
                filename, CacheUtils.getIgaDirName(), new AssetCallback(this, campaign));
    }

    @Override
    public void onFailure(String error) {

        FileLogger.logDebug("failed to receive campaign for " + config.sWidth +
                "x" + config.sHeight + ": " + error);

        callback.onResult(error);
    }
}
