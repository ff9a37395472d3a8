package com.dalvifen.dictbox;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvifen.idictboxfa.R;
import com.google.android.gms.ads.AdView;

/**
 * Base of the app's screens: shows the app's banner in the screen's ads container (hidden for
 * premium users or while a screen hides its ads), knows the night mode, and opens the upgrade.
 */
public class BaseAdActivity extends AppCompatActivity {
    protected boolean adsHidden;

    @Override
    protected void onResume() {
        super.onResume();
        refreshAdContainer();
    }

    public void refreshAdContainer() {
        ViewGroup container = findViewById(R.id.viewAdsContainer);
        if (container == null) {
            return;
        }
        if (adsHidden || DictBoxApp.isUpgraded()) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
            return;
        }
        AdView banner = DictBoxApp.getInstance().getBannerAdView(this);
        if (banner.getParent() != container) {
            if (banner.getParent() != null) {
                ((ViewGroup) banner.getParent()).removeView(banner);
            }
            container.addView(banner);
        }
        container.setVisibility(View.VISIBLE);
    }

    public void hideAdsIfPremium() {
        if (DictBoxApp.isUpgraded()) {
            refreshAdContainer();
        }
    }

    public boolean isNightMode() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Ad consent is asked by the ads service, which is a stand-in here. */
    public void showConsentDialogIfNeeded() {
    }

    /** Opens the store page of the premium version. */
    public void openPremiumScreen() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DictBoxApp.getInstance().getStoreUrl())));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
