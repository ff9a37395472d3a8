package app.iga2;

import app.network.task.ResultCallback2;

import ad.campaign.model.AdCampaign;

import app.util.CommonUtils;

/**
 * Stores the main file path and completes the asset, waiting for the icon when the campaign has
 * one.
 */
public  class AssetCallback implements ResultCallback2<String, String> {

    public final CampaignCallback campaignCallback;
    public final AdCampaign campaign;

    public AssetCallback(CampaignCallback campaignCallback, AdCampaign campaign) {
        this.campaignCallback = campaignCallback;
        this.campaign = campaign;
    }

    @Override
    public void onSuccess(String path) {

        campaignCallback.asset.path = path;

        // Without an icon the asset completes right away. With one, it completes here only if the
        // icon download has ended (its path or its error is set); otherwise IconCallback completes it.
        boolean complete = true;
        if (CommonUtils.isValidString(campaign.bidToken)) {

            complete = complete && CommonUtils.isValidString(campaign.bidToken);
            complete = complete && (CommonUtils.isValidString(campaignCallback.asset.iconPath)
                    || CommonUtils.isValidString(campaignCallback.asset.errorMessage));
        }

        if (complete) {
            campaignCallback.callback.onResult(path);
        }
    }

    /**
     * Records the error on the asset and still reports, so the pending count advances.
     */
    @Override
    public void onFailure(String error) {

        campaignCallback.asset.errorMessage = error;
        campaignCallback.callback.onResult(error);
    }
}
