package com.tellalin.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import ad.campaign.model.AdCampaign;
import ad.campaign.model.NativeCampaign;
import ad.campaign.model.VideoCampaign;
import app.AdSdk;
import app.ad.AdType;
import app.ad.fragment.CardFragment;
import app.ad.fragment.ImaWebFragment;
import app.ad.fragment.MediaFragment;
import app.ad.fragment.MraidFragment;
import app.ad.fragment.VideoAdFragment;
import app.ad.fragment.VpaidFragment;
import app.ads.moat.MoatTrackerManager;
import app.log.FileLogger;
import app.model.AdRecord;
import app.util.CardFactory;
import app.util.CommonUtils;
import b.a.e.m.AppPreferences;

/**
 * Shows a cached full-screen ad, started by HouseAdNetwork.displayOffer with the campaign, the
 * config and the network in its extras: the start card if the campaign has one, then the ad in
 * the fragment its kind needs, then the end card. The fragments report to it when the ad shows,
 * pauses and closes; a relaunch from a replay button plays the ad again, or opens the end card
 * from the video.
 */
public class TellalinAdActivity extends Activity {
    public AdCampaign campaign;
    public AdConfig config;
    public AdRecord networkInfo;
    public boolean isSecondaryAd;
    public boolean e;
    public Fragment current;
    public boolean onEndCard;
    /**
     * The ad has shown, has closed, and its last close said it ran to the end.
     */
    public boolean shown, closed, completed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!readExtras(getIntent())) {
            finish();
            return;
        }
        FrameLayout container = new FrameLayout(this);
        container.setId(1017);
        setContentView(container);
        if (CardFactory.isCardPresent(campaign, 1)) {
            showCard(1);
        } else {
            showAd();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!readExtras(intent)) return;
        if (!onEndCard && CardFactory.isCardPresent(campaign, 2)) {
            showCard(2);
        } else {
            showAd();
        }
    }

    public final boolean readExtras(Intent intent) {
        campaign = (AdCampaign) intent.getSerializableExtra("AD_CAMPAIGN");
        config = (AdConfig) intent.getSerializableExtra("AD_CONFIG");
        networkInfo = (AdRecord) intent.getSerializableExtra("AD_NETWORK_INFO");
        if (campaign == null || config == null) return false;
        MoatTrackerManager.getInstance().initTracker(campaign);
        return true;
    }

    public final Bundle arguments() {
        Bundle args = new Bundle();
        args.putSerializable("AD_CAMPAIGN", campaign);
        args.putSerializable("AD_CONFIG", config);
        args.putSerializable("AD_NETWORK_INFO", networkInfo);
        return args;
    }

    /**
     * HTML creatives show as MRAID, VAST VPAID and IMA ads in their web players, 360 videos in the
     * 360 player, and every other video in the video player.
     */
    public final void showAd() {
        Fragment fragment;
        if (CommonUtils.isValidString(campaign.getHtmlTemplate(this))) {
            fragment = new MraidFragment();
        } else if (campaign instanceof VideoCampaign) {
            fragment = new VpaidFragment();
        } else if (campaign instanceof NativeCampaign && ((NativeCampaign) campaign).getResponseAd().imaTracking) {
            fragment = new ImaWebFragment();
        } else if (campaign.isMutedByDefault()) {
            fragment = new MediaFragment();
        } else {
            fragment = new VideoAdFragment();
        }
        onEndCard = false;
        show(fragment, arguments());
    }

    /**
     * Placement 1 is the start card, 2 the end card; HTML cards (media type 2) show as MRAID.
     */
    public final void showCard(int placement) {
        Bundle args = arguments();
        args.putBoolean("is_card_type_start", placement == 1);
        Fragment fragment;
        if (campaign.getCreativeByType(placement).getMediaType() == 2) {
            args.putBoolean("is_mraid_ad_type_card", true);
            fragment = new MraidFragment();
        } else {
            fragment = new CardFragment();
        }
        onEndCard = placement == 2;
        show(fragment, args);
    }

    public final void show(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        current = fragment;
        getFragmentManager().beginTransaction().replace(1017, fragment).commitAllowingStateLoss();
    }

    /**
     * The ad or a card is on screen; the ad itself counts as displayed.
     */
    public void onAdShown(AdType type) {
        if (type == AdType.AD_TYPE_TELLALIN) {
            displayed();
        }
    }

    /**
     * The video players report here when their first frame shows.
     */
    public void onAdPaused(AdType type) {
        if (type == AdType.AD_TYPE_TELLALIN) {
            displayed();
        }
    }

    public final void displayed() {
        if (!shown && !closed) {
            shown = true;
            AdSdk.getInstance().getTracker().notifyAdLoaded(config, networkInfo);
        }
    }

    /**
     * The ad failed while showing.
     */
    public void b(AdType type) {
        AdSdk.getInstance().reportError(config, "error showing ad: " + config.toStringForLog(), networkInfo);
    }

    /**
     * Closing the start card starts the ad; closing the ad opens its end card, if any; closing
     * the end card, or an ad with none, ends the show.
     */
    public void onAdClosed(AdType type, boolean isDismissed, boolean isFinished) {
        if (type == AdType.AD_TYPE_START_CARD) {
            showAd();
            return;
        }
        if (type == AdType.AD_TYPE_TELLALIN) {
            completed = isFinished;
            if (!onEndCard && CardFactory.isCardPresent(campaign, 2)) {
                showCard(2);
                return;
            }
        }
        if (closed) return;
        closed = true;
        AdSdk.getInstance().notifyAdClosed(config, networkInfo, completed);
        finish();
    }

    /**
     * Back dismisses the part on screen the way its fragment allows, unless the server disabled
     * it.
     */
    @Override
    public void onBackPressed() {
        if (AppPreferences.getSharedInstance(this).getBackDisableFlag() == 1) {
            FileLogger.logInfo("back is disabled for ads");
        } else if (current instanceof VideoAdFragment) {
            ((VideoAdFragment) current).release();
        } else if (current instanceof MediaFragment) {
            ((MediaFragment) current).release();
        } else if (current instanceof CardFragment) {
            ((CardFragment) current).releaseCard();
        } else if (current instanceof MraidFragment) {
            ((MraidFragment) current).onTimeout();
        } else if (current instanceof VpaidFragment) {
            ((VpaidFragment) current).stopAd();
        } else if (current instanceof ImaWebFragment) {
            ((ImaWebFragment) current).finishAd(false);
        }
    }

    /**
     * Back from the page or app a click opened (request 100): a video that the click paused plays
     * on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && current instanceof VideoAdFragment) {
            ((VideoAdFragment) current).presenter.restartPlayback();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (current instanceof MraidFragment) {
            ((MraidFragment) current).handlePermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
