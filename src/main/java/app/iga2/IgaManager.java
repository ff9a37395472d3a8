/*
 * Fetches in-game ad assets for four fixed slots: FU, BANNER, HOARDING and COLLECTIBLE. start
 * clears the slots, and tryNetwork takes the first ad network that is initialised and supports the
 * placement config. For each slot it requests a campaign with a cloned config set to that slot's
 * type and size. CampaignCallback downloads the files, and each slot's completion, success or
 * failure, raises downloadedCount and calls reportAssets. Once every slot has reported, the assets
 * go out as JSON through AdSdk, or an error is reported if none has a file path.
 */
package app.iga2;

import app.devicemonitor.Callback;
import app.network.task.ResultCallback2;

import app.AdSdk;
import app.log.FileLogger;
import app.network.task.DownloadFileTask;
import app.network.task.FailedTrackerTask;
import app.network.task.GetAdTask;
import app.util.CommonUtils;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetwork;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IgaManager {

    /**
     * Maps slot name to asset; filled in the constructor and changed in place by reset and the
     * campaign callbacks.
     */
    public Map<String, IgaAsset> assets = null;
    /**
     * Number of slots that have finished since the last reset, whatever their outcome.
     */
    public int downloadedCount = 0;

    public IgaManager() {

        assets = new HashMap<>();
        assets.put("FU", IgaAsset.create("FU", 1, 1, 1));
        assets.put("BANNER", IgaAsset.create("BANNER", 512, 256, 2));
        assets.put("HOARDING", IgaAsset.create("HOARDING", 512, 512, 2));
        assets.put("COLLECTIBLE", IgaAsset.create("COLLECTIBLE", 64, 64, 2));
    }

    /**
     * sizeType 1 fires the asset's impression URL and any other value its tracking URL; an unknown
     * slot name does nothing. The offerId goes in the third argument, where GestureController
     * passes its sessionId.
     */
    public void preloadAsset(Context context, int sizeType, String assetType) {
        IgaAsset asset = assets.get(assetType);
        if (asset != null) {
            String trackerUrl = sizeType == 1 ? asset.primaryUrl : asset.secondaryUrl;
            new FailedTrackerTask(context, trackerUrl, asset.offerId).executeAsync();
        }
    }

    /**
     * With four slots, the first three completions only raise downloadedCount to 3; the fourth
     * makes it 4 and lets reportAssets build the payload.
     */
    public final void fetchCampaign(Context context, IgaAsset asset, AdNetwork adNetwork, AdConfig config) {

        requestCampaign(context, asset, adNetwork, config, new Callback<String>() {
            @Override
            public void onResult(String message) {
                downloadedCount++;
                reportAssets(config);
            }
        });
    }

    public final void requestCampaign(Context context, IgaAsset asset, AdNetwork adNetwork, AdConfig config, Callback<String> callback) {

        GetAdTask task = new GetAdTask(context, adNetwork, config, new CampaignCallback(this, asset, config, context, callback));
        task.executeAsyncSerial();
    }

    /**
     * A failure with a null callback is only logged.
     */
    public final void downloadAsset(Context context, String url, String filename, String folder, ResultCallback2<String, String> callback) {

        DownloadFileTask task = new DownloadFileTask(context, url, filename, folder, new DownloadFileTask.ProgressListener() {
            @Override
            public void onSuccess(String path) {
                FileLogger.logDebug("successfully downloaded asset: " + path);
                callback.onSuccess(path);
            }

            @Override
            public void onFailure(String error) {
                FileLogger.logDebug("failed to download asset " + url + ", error: " + error);
                if (callback == null) {
                    return;
                }

                callback.onFailure(error);
            }

            @Override
            public void onProgress(double i) {

            }
        });
        task.executeAsyncSerial();
    }

    /**
     * reset runs first so that paths and the count from an earlier run are not counted again.
     */
    public void start(Context context, List<AdNetwork> adNetworks, String placementId) {
        reset();
        AdConfig config = new AdConfig(placementId);
        tryNetwork(config, adNetworks.listIterator(), context);
    }

    public final void reportAssets(AdConfig config) {

        int total = assets.size();
        int done = countReadyAssets();
        // Waits until every slot has reported; done counts the slots that have a valid file path.
        if (downloadedCount < total) {
            return;
        }

        FileLogger.logDebug("all IGA assets are ready!");
        // If no slot got a file, an error is sent instead of assets.
        if (done < 1) {
            AdSdk.getInstance().reportError(config, "assets are not downloaded!");
            return;
        }

        JSONObject jsonAssets = new JSONObject();
        // Every slot is sent, failed ones included with their errorMessage; a slot whose JSON
        // fails to build is logged and left out.
        for (String key : assets.keySet()) {
            JSONObject jsonAsset = new JSONObject();
            try {
                IgaAsset asset = assets.get(key);
                jsonAsset.put("offerId", asset.offerId);
                jsonAsset.put("path", asset.path);
                jsonAsset.put("iconPath", asset.iconPath);
                jsonAsset.put("width", asset.width);
                jsonAsset.put("height", asset.height);
                jsonAsset.put("igaType", asset.igaType);
                jsonAsset.put("igaContainerType", asset.igaContainerType);
                jsonAsset.put("igaFUClickUrl", asset.clickUrl);
                jsonAsset.put("errorMessage", asset.errorMessage);

                jsonAssets.put(key, jsonAsset);
            } catch (JSONException ex) {
                FileLogger.logThrowable(ex);
            }
        }

        AdSdk.getInstance().sendAssets(config, jsonAssets.toString());
    }

    /**
     * Skips networks recursively until one is initialised and supports adConfig; running out of
     * networks, including with an empty list, reports an error. That one network serves all slots,
     * and a campaign failure does not move on to the next network.
     */
    public final void tryNetwork(AdConfig adConfig, ListIterator<AdNetwork> iterator, Context context) {
        if (iterator == null || !iterator.hasNext()) {
            AdSdk.getInstance().reportError(adConfig, "invalid or no IGA supporting ad-networks!");
            return;
        }

        AdNetwork adNetwork = iterator.next();
        if (!adNetwork.isInitialised() || !adNetwork.supportsAdConfig(adConfig)) {
            tryNetwork(adConfig, iterator, context);
            return;
        }

        for (String key : assets.keySet()) {
            IgaAsset asset = assets.get(key);
            if (asset == null) {
                continue;
            }

            // Each slot gets its own clone carrying that slot's type and size.
            AdConfig config = adConfig.clone();
            config.igaType = asset.igaType;
            config.sWidth = asset.width;
            config.sHeight = asset.height;

            fetchCampaign(context, asset, adNetwork, config);
        }
    }

    public final void reset() {

        // Sets every slot's strings to empty and the count to zero; sizes and types stay as they
        // are.
        for (String key : assets.keySet()) {
            IgaAsset asset = assets.get(key);
            if (asset == null) {
                continue;
            }

            asset.offerId = "";
            asset.path = "";
            asset.iconPath = "";
            asset.clickUrl = "";
            asset.primaryUrl = "";
            asset.secondaryUrl = "";
            asset.errorMessage = "";
        }

        downloadedCount = 0;
    }

    public final int countReadyAssets() {

        int count = 0;
        for (String key : assets.keySet()) {
            IgaAsset asset = assets.get(key);
            if (asset == null) {
                continue;
            }

            if (!CommonUtils.isValidString(asset.path)) {
                continue;
            }

            count++;
        }

        return count;
    }

    /**
     * Post-increment returns the count before adding one: a count of 2 returns 2 and leaves 3.
     */
    public static int incrementDownloaded(IgaManager manager) {
        return manager.downloadedCount++;
    }

    /**
     * CampaignCallback starts its icon and main file downloads through this forwarder.
     */
    public static void startDownload(IgaManager manager, Context context, String url, String filename, String folder, ResultCallback2<String, String> callback) {
        manager.downloadAsset(context, url, filename, folder, callback);
    }

    /**
     * Forwards to reportAssets, which acts only once every slot has reported.
     */
    public static void notifyAssetsReady(IgaManager manager, AdConfig config) {
        manager.reportAssets(config);
    }
}
