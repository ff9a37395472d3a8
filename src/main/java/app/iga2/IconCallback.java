package app.iga2;

import app.network.task.ResultCallback2;

import app.util.CommonUtils;

/**
 * Stores the downloaded icon path and completes the asset if the main file is already there.
 */
public class IconCallback implements ResultCallback2<String, String> {

    public final CampaignCallback campaignCallback;

    public IconCallback(CampaignCallback campaignCallback) {
        this.campaignCallback = campaignCallback;
    }

    @Override
    public void onSuccess(String path) {

        IgaAsset asset = campaignCallback.asset;
        asset.iconPath = path;

        // Whichever of the icon and main downloads finishes second reports completion, so the
        // result is sent only once.
        if (CommonUtils.isValidString(asset.path)) {
            campaignCallback.callback.onResult(path);
        }
    }

    /**
     * The asset goes on without its icon: the error is kept, and the result is sent here if the
     * main file is already there, else by AssetCallback.
     */
    @Override
    public void onFailure(String error) {

        IgaAsset asset = campaignCallback.asset;
        asset.errorMessage = error;

        if (CommonUtils.isValidString(asset.path)) {
            campaignCallback.callback.onResult(error);
        }
    }
}
