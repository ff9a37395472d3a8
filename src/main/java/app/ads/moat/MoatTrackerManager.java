/*
 * Keeps one process-wide MoatTracker behind a lazily created singleton and rebuilds it from a new
 * campaign whenever the current one failed to enable; also forwards OMID setup with the
 * application context.
 */
package app.ads.moat;

import android.content.Context;

import ad.campaign.model.AdCampaign;
import ads.omid.OmidManager;

public class MoatTrackerManager {
    public static MoatTrackerManager instance;
    public MoatTracker tracker;

    public static synchronized MoatTrackerManager getInstance() {
        if (instance == null) {
            instance = new MoatTrackerManager();
        }
        return instance;
    }

    public MoatTracker getTracker() {
        return tracker;
    }

    /**
     * An enabled tracker is kept, so later campaigns' partner ids are ignored.
     */
    public void initTracker(AdCampaign campaign) {

        if (tracker == null) {
            tracker = new MoatTracker(campaign);
        } else if (!tracker.enabled) {
            tracker = new MoatTracker(campaign);
        }
    }

    public void initOmid(Context context) {
        OmidManager.getInstance().initialize(context.getApplicationContext(), "ExampleAds", "8.0.0");

    }

}
