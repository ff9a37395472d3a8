package com.tellalin.example;

import android.app.Activity;

import com.tellalin.TellalinAds;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What a publisher app does with the SDK: initialise it with its app id and security key, cache an
 * ad for a screen, and show the ad once it is cached. Each callback is kept in events.
 */
public class PublisherExample implements TellalinAds.TellalinAdDelegate {
    public final String screenId;
    public final List<String> events = new CopyOnWriteArrayList<>();

    public PublisherExample(String screenId) {
        this.screenId = screenId;
    }

    public void start(Activity activity, String appId, String securityKey) {
        TellalinAds.setTellalinConfig(appId, securityKey, activity);
        TellalinAds.cacheAd(screenId, this);
    }

    @Override
    public void adCachingResult(String screenId, boolean isSuccess, double reward, String errorMessage) {
        events.add("cached " + isSuccess + " " + reward + " " + errorMessage);
        if (isSuccess) {
            TellalinAds.showAd(screenId, this, null);
        }
    }

    @Override
    public void adDisplayedResult(String screenId, boolean isSuccess, String errorMessage) {
        events.add("displayed " + isSuccess + " " + errorMessage);
    }

    @Override
    public void adClosed(String screenId, boolean isSuccess) {
        events.add("closed " + isSuccess);
    }

    @Override
    public void adClicked(String screenId) {
        events.add("clicked");
    }

    @Override
    public void adGratified(String screenId, double reward) {
        events.add("gratified " + reward);
    }
}
