/*
 * Bridges the IGA service interface to the SDK singleton: asset fetches and click tracking are
 * forwarded to AdSdk, and IGA data updates are saved through SessionManager.
 */
package app.iga;

import app.ads.session.SessionManager;

import app.AdSdk;

import com.tellalin.igaservice.IGAServiceProvider;

public class IgaServiceProvider implements IGAServiceProvider {

    @Override
    public void fetchAssets(String assets) {
        AdSdk.getInstance().fetchAssets(assets);
    }

    @Override
    public void trackFUClick(int index, String trackerUrl) {
        AdSdk.getInstance().trackFUClick(index, trackerUrl);
    }

    @Override
    public void updateIGAData(String data) {
        // An update is dropped when AdSdk has no context yet.
        if (AdSdk.getInstance().getContext() != null) {
            SessionManager.updateIgaData(AdSdk.getInstance().getContext(), data);
        }
    }
}
