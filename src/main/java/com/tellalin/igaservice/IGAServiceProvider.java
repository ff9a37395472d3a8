package com.tellalin.igaservice;

/**
 * What the in-game ad service asks of the SDK: the assets of a placement, a tracked click on the
 * full-unit asset, and the game's IGA data for the session.
 */
public interface IGAServiceProvider {
    void fetchAssets(String assets);

    void trackFUClick(int index, String trackerUrl);

    void updateIGAData(String data);

    /**
     * The game's side, handed to the SDK: hears the downloaded assets of a placement as JSON, or
     * why there are none.
     */
    interface AssetListener {
        void onAssetsReady(String placementId, String assets);

        void onAssetsFailed(String placementId, String error);
    }
}
