/*
 * Runs the SDK behind other ad networks' adapter entry points. These are the MoPub native and
 * rewarded custom events, driven through MoPubExample by class name with server extras, and the
 * AdMob network the SDK takes up during configuration. Each test starts a new AdServer for a given
 * app id and clears static adapter state before building the host. Results are read from the
 * events that MoPubExample or PublisherExample record.
 */
package com.tellalin;

import static com.tellalin.TellalinAdsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.google.android.gms.ads.AdView;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.TellalinMoPubCustomEventNative;
import com.mopub.mobileads.TellalinMoPubVideoNativeAd;
import com.tellalin.AdMob.TellalinIntAdMobNetwork;
import com.tellalin.example.MoPubExample;
import com.tellalin.example.PublisherExample;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.pokktnativead.TellalinNativeAdLayout;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import adserver.AdServer;
import app.AdSdk;

/**
 * The adapters that outer ad networks load: MoPub's custom events and the AdMob network the
 * SDK loads by the server's className.
 */
@RunWith(RobolectricTestRunner.class)
public class AdNetworkAdaptersTest {
    static final String NATIVE = "com.mopub.mobileads.TellalinMoPubCustomEventNative";
    static final String REWARDED = "com.mopub.mobileads.TellalinMoPubCustomRewardedVideo";
    AdServer server;

    Activity start(String appId) throws Exception {
        server = new AdServer(appId, "demo-key");
        // Static fields outlive a single test in the same JVM, so the native ad and rewarded
        // listener are cleared before a new host is built.
        TellalinMoPubCustomEventNative.destroyAd();
        MoPubRewardedVideoManager.listener = null;
        return TellalinAdsTest.freshHost(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Every map starts with the demo app id and key. Pairs are read as key, value, key, value, and
     * later puts replace those defaults; an odd count throws ArrayIndexOutOfBoundsException at the
     * last key.
     */
    static Map<String, String> extras(String... pairs) {
        Map<String, String> extras = new HashMap<>();
        extras.put("TELLALIN_APP_ID", "demo-app");
        extras.put("TELLALIN_SEC_KEY", "demo-key");
        for (int i = 0; i < pairs.length; i += 2) extras.put(pairs[i], pairs[i + 1]);
        return extras;
    }

    @Test
    public void mopubNativeCustomEventGetsANativeAdFromTheSdk() throws Exception {
        MoPubExample mopub = new MoPubExample(start("demo-app"));
        // The first screen has no ad; the adapter goes on to the next one.
        mopub.loadNative(NATIVE, extras("SCREEN", "home," + AdServer.VIDEO_SCREEN));
        await(() -> !mopub.events.isEmpty());

        // The adapter reports the load and then an impression, in that order.
        assertEquals("[native loaded, impressed]", mopub.events.toString());
        TellalinMoPubVideoNativeAd ad = (TellalinMoPubVideoNativeAd) mopub.nativeAd;
        assertEquals("vid-1", ad.tellalinNativeAd.getAdCampaign().getAppName());
        assertTrue(mopub.mediaLayout.getChildAt(0) instanceof TellalinNativeAdLayout);
        // adMap keys the loaded ad by the screen that served it, not by the first screen asked
        // for.
        assertEquals(ad, TellalinMoPubVideoNativeAd.adMap.get(AdServer.VIDEO_SCREEN));
    }

    @Test
    public void mopubRewardedCustomEventLoadsShowsAndRewards() throws Exception {
        // This app's rewarded videos come through AdMob, whose stand-in plays one to its end when
        // its dialog is closed.
        MoPubExample mopub = new MoPubExample(start(AdServer.ADMOB_APP));
        // The reward name " coins " shows up trimmed in the rewarded event, and the skip time "5"
        // becomes the SDK's default skip time.
        mopub.loadRewarded(REWARDED, extras("TELLALIN_APP_ID", AdServer.ADMOB_APP, "SCREEN", AdServer.VIDEO_SCREEN,
                "TELLALIN_REWARD_NAME", " coins ", "TELLALIN_SKIP_TIME", "5"));
        // Two events, loaded and started, arrive before the dialog. Closing it brings rewarded and
        // closed.
        await(() -> mopub.events.size() == 2);
        assertEquals(5, AdSdk.getInstance().getViewConfig().getDefaultSkipTime());
        closeAdDialog();
        await(() -> mopub.events.size() == 4);

        assertEquals("[loaded, started, rewarded coins 1, closed]", mopub.events.toString());
        // Once the video has been shown, none is left available.
        assertFalse(mopub.rewardedVideo.hasVideoAvailable());
    }

    @Test
    public void mopubCustomEventsRefuseMissingServerExtras() throws Exception {
        MoPubExample mopub = new MoPubExample(start("demo-app"));
        // Three broken configurations: no security key, no SCREEN at all, and no app id. Each
        // fails with its format's configuration error without configuring the SDK, which the empty
        // app id afterwards shows.
        Map<String, String> noKey = extras("SCREEN", AdServer.VIDEO_SCREEN);
        noKey.remove("TELLALIN_SEC_KEY");
        mopub.loadNative(NATIVE, noKey);
        mopub.loadNative(NATIVE, extras());
        Map<String, String> noApp = extras();
        noApp.remove("TELLALIN_APP_ID");
        mopub.loadRewarded(REWARDED, noApp);

        assertEquals("[native failed NATIVE_ADAPTER_CONFIGURATION_ERROR, native failed NATIVE_ADAPTER_CONFIGURATION_ERROR,"
                + " load failed ADAPTER_CONFIGURATION_ERROR]", mopub.events.toString());
        assertEquals("", AdSdk.getInstance().getAppId());
    }

    /**
     * The ad shows as a dialog whose message is "Ad". Clicking its positive button and idling the
     * looper lets the close callbacks run.
     */
    static void closeAdDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Ad", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void admobNetworkCachesAndShowsInterstitialRewardedVideoAndBanner() throws Exception {
        Activity activity = start(AdServer.ADMOB_APP);
        TellalinAds.setTellalinConfig(AdServer.ADMOB_APP, "demo-key", activity);
        // The network list is set once configuration finishes. For this app, index 1 holds the
        // AdMob network.
        await(() -> AdSdk.getInstance().getAdNetworks() != null);
        TellalinIntAdMobNetwork admob = (TellalinIntAdMobNetwork) AdSdk.getInstance().getAdNetworks().get(1);
        assertTrue(admob.isInitialised());

        // The house network refuses both full-screen formats for this app, so AdMob serves them.
        PublisherExample interstitial = new PublisherExample(AdServer.INTERSTITIAL_SCREEN);
        TellalinAds.cacheAd(AdServer.INTERSTITIAL_SCREEN, interstitial);
        // Caching this screen also displays it, giving cached and displayed before the dialog, and
        // closing it adds closed. The cached event carries 0.0 here and 3.0 for the video.
        await(() -> interstitial.events.size() == 2);
        // Loaded ads are kept by their ad unit id.
        assertTrue(admob.adMobInterstitialManager.interstitialAds.containsKey("admob-unit/interstitial"));
        closeAdDialog();
        await(() -> interstitial.events.size() == 3);
        assertEquals("[cached true 0.0 , displayed true , closed true]", interstitial.events.toString());

        PublisherExample video = new PublisherExample(AdServer.VIDEO_SCREEN);
        TellalinAds.cacheAd(AdServer.VIDEO_SCREEN, video);
        await(() -> video.events.size() == 2);
        assertTrue(admob.adMobVideoAdManager.rewardedAds.containsKey("admob-unit/rewarded"));
        closeAdDialog();
        await(() -> video.events.size() == 4);
        assertEquals("[cached true 3.0 , displayed true , gratified 1.0, closed true]", video.events.toString());

        TellalinBannerView container = new TellalinBannerView(activity);
        activity.setContentView(container);
        PublisherExample banner = new PublisherExample("footer");
        TellalinAds.showAd("footer", banner, container);
        await(() -> !banner.events.isEmpty());
        assertEquals("[displayed true ]", banner.events.toString());
        // The footer banner is an AdMob AdView placed in the container with the app's banner unit
        // id.
        assertEquals("admob-unit/banner", ((AdView) container.getChildAt(0)).getAdUnitId());
    }
}
