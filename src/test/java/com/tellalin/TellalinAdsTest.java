/*
 * Robolectric tests that run the SDK against a local AdServer on the loopback interface and check
 * what it fetched, stored, cached and showed. setUp builds a new server and a fresh host activity
 * for each test, and tearDown stops that server. Each test starts SDK work through TellalinAds or
 * PublisherExample, or parses VAST directly, then uses await to let background work and
 * main-looper callbacks run until a condition holds. freshHost must run before the SDK starts,
 * because it points ApiConstants at this server's base URL.
 */
package com.tellalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.tellalin.example.PublisherExample;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ad.campaign.model.DisplayCampaign;
import adserver.AdServer;
import app.AdSdk;
import app.ConfigRegistry;
import app.ads.moat.MoatTrackerManager;
import app.adcache.AdCacheManager;
import app.api.AdAssetDownloader;
import app.ads.session.SessionManager;
import app.model.HouseAdNetwork;
import app.network.task.GetAdNetworksTask;
import app.util.ApiConstants;
import app.util.CacheUtils;
import app.util.OfferRepository;
import app.vast.VastParser;
import b.a.e.m.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class TellalinAdsTest {
    AdServer server;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        // The app id and key must match those each test passes to the SDK. The server checks appId
        // and the MD5 token against them and answers status 0 on a mismatch.
        server = new AdServer("demo-app", "demo-key");
        activity = freshHost(server);
    }

    /**
     * The SDK keeps its state in statics; each test starts from a fresh app, pointed at the
     * server, in a host activity with the SDK's permissions.
     */
    public static Activity freshHost(AdServer server) {
        AdSdk.instance = null;
        AppPreferences.instance = null;
        SessionManager.starting.set(false);
        SessionManager.activeSession = null;
        GetAdNetworksTask.instance = null;
        ConfigRegistry.getInstance().apis.clear();
        AdAssetDownloader.imaHtmlPath = "";
        AdCacheManager.slotLocks.clear();
        MoatTrackerManager.instance = null;
        // Both URLs must be set before any SDK call. adNetworksUrl ends in "?" so that query
        // parameters can be appended directly, and its path matches the server's AdNetworksV3
        // handler.
        ApiConstants.baseUrl = server.baseUrl;
        ApiConstants.adNetworksUrl = server.baseUrl + "AdNetworksV3?";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        return activity;
    }

    @After
    public void tearDown() {
        // stop(0) closes the listener without waiting for exchanges still in progress, so the next
        // test gets a new server on a new port.
        server.stop();
    }

    /**
     * Each pass runs the tasks queued on the main looper and then sleeps 20 ms, so callbacks the
     * SDK posts to the main thread can make the condition true. The test fails once 20 seconds
     * have passed. A condition that is already true returns before the looper is idled.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    @Test
    public void initialiseFetchesNetworksAndSettingsAndStartsSession() throws Exception {
        TellalinAds.setTellalinConfig("demo-app", "demo-key", activity);
        await(() -> AdSdk.getInstance().getAdNetworks() != null);

        HouseAdNetwork network = (HouseAdNetwork) AdSdk.getInstance().getAdNetworks().get(0);
        assertEquals(AdServer.NETWORK_ID, network.getAdNetworkInfo().getId());
        assertTrue(network.isTellalinNetwork());
        AppPreferences prefs = AppPreferences.getInstance(activity);
        // The value is a string because the server sends max_cached_videos as "2".
        assertEquals("2", prefs.getMaxCachedVideos());
        assertEquals("Skip now and lose the reward?", prefs.getSkipConfirmMessage());
        assertNotNull(ConfigRegistry.getInstance().getRequest("session_tracker"));
        assertNotNull(SessionManager.getActiveSessionId());
        await(prefs::isAppInstallTrackerFired);
        // The install tracker is a GET whose params begin with "?appId=". The server records the
        // part of the path after track/, then "?", then the raw query, so the recorded entry
        // starts "app_install?appId=demo-app&udid=".
        assertTrue(server.trackerCalls.stream().anyMatch(call -> call.startsWith("app_install?appId=demo-app&udid=")));
    }

    @Test
    public void vastVideoIsCachedStoredAndShown() throws Exception {
        PublisherExample publisher = new PublisherExample(AdServer.VIDEO_SCREEN);
        publisher.start(activity, "demo-app", "demo-key");
        await(() -> !publisher.events.isEmpty());

        // 5.0 is the reward the server writes into the vc extension of vid-1's VAST.
        assertEquals("cached true 5.0 ", publisher.events.get(0));
        File media = new File(CacheUtils.buildCachePath(activity, server.baseUrl + "media/vid-1.mp4", AdServer.NETWORK_ID, CacheUtils.getPvDirName()));
        // 4096 is the fixed byte count the server writes for every non-PNG media file.
        assertEquals(4096, media.length());
        await(() -> OfferRepository.getOfferIds(activity).contains("vid-1"));
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(TellalinAdActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("vid-1", ((ad.campaign.model.AdCampaign) shown.getSerializableExtra("AD_CAMPAIGN")).getAppName());
    }

    @Test
    public void vastPercentOffsetsAndOutOfRangeSizesAreRead() throws Exception {
        VastParser parser = new VastParser();
        parser.parse("<VAST version=\"3.0\"><Ad id=\"pct-1\"><InLine><AdSystem>adserver</AdSystem><Creatives>"
                + "<Creative><Linear skipoffset=\"10%\"><Duration>00:00:30</Duration><TrackingEvents>"
                + "<Tracking event=\"progress\" offset=\"50%\"><![CDATA[" + server.baseUrl + "track/half]]></Tracking></TrackingEvents>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\"><![CDATA["
                + server.baseUrl + "media/pct-1.mp4]]></MediaFile></MediaFiles></Linear></Creative>"
                + "<Creative><CompanionAds><Companion width=\"99999999999\" height=\"250\"><StaticResource creativeType=\"image/png\"><![CDATA["
                + server.baseUrl + "media/pct-1.png]]></StaticResource></Companion></CompanionAds></Creative>"
                + "</Creatives></InLine></Ad></VAST>", activity);

        assertEquals(0, parser.getErrorCode());
        // skipoffset 10% of the 00:00:30 duration is 3 s, which is 3000 ms.
        assertEquals(3000, parser.skipOffset, 0.1);
        // A progress offset of 50% of 30 s is 15000 ms.
        assertEquals(15000, parser.trackers.get("progress").get(0).getOffset(), 0.1);
        // The companion's width is outside int range, yet the test expects the companion still to
        // be read, keeping its height of 250.
        assertEquals(1, parser.companionAds.size());
        assertEquals(250, parser.companionAds.get(0).height);
    }

    @Test
    public void aWrapperWhoseTagCannotBeFetchedEndsWithNoAd() throws Exception {
        VastParser parser = new VastParser();
        parser.parse("<VAST version=\"3.0\"><Ad id=\"wrap-1\"><Wrapper><AdSystem>adserver</AdSystem>"
                + "<VASTAdTagURI><![CDATA[" + server.baseUrl + "vast/none.xml]]></VASTAdTagURI>"
                + "<Impression><![CDATA[" + server.baseUrl + "track/wrap]]></Impression></Wrapper></Ad></VAST>", activity);

        // vast/none.xml has no handler on the server, so the fetch gets a 404, and the test
        // expects error code 301.
        assertEquals(301, parser.getErrorCode());
        // The wrapper's own Impression is still expected to be kept after the fetch fails.
        assertEquals(1, parser.trackers.get("Impression").size());
    }

    @Test
    public void jsonInterstitialIsCachedWithItsCard() throws Exception {
        PublisherExample publisher = new PublisherExample(AdServer.INTERSTITIAL_SCREEN);
        publisher.start(activity, "demo-app", "demo-key");
        await(() -> !publisher.events.isEmpty());

        // The JSON interstitial carries no vc, and the expected reward in the event is 0.0.
        assertEquals("cached true 0.0 ", publisher.events.get(0));
        HouseAdNetwork network = (HouseAdNetwork) AdSdk.getInstance().getAdNetworks().get(0);
        DisplayCampaign campaign = (DisplayCampaign) network.getCachedAd(new AdConfig(AdServer.INTERSTITIAL_SCREEN));
        assertEquals("int-1", campaign.getAppName());
        // "Open" is the link text in the server's interstitial_creative.
        assertTrue(campaign.getHtmlTemplate(activity).contains("Open"));
        // The end card's image is checked under the pi cache directory, keyed by its URL and the
        // house network id.
        await(() -> CacheUtils.isCached(activity, server.baseUrl + "media/int-1.png", AdServer.NETWORK_ID, CacheUtils.getPiDirName()));
    }

    @Test
    public void rejectedAdReplyIsReportedToTheDelegate() throws Exception {
        // The server has no campaign for the "home" screen and answers status 0. The expected
        // message text comes from the SDK.
        PublisherExample publisher = new PublisherExample("home");
        publisher.start(activity, "demo-app", "demo-key");
        await(() -> !publisher.events.isEmpty());

        // The event text is passed as the assertion message, so a failure shows what was actually
        // reported.
        assertTrue(publisher.events.get(0), publisher.events.get(0).startsWith("cached false 0.0 no home_false_NONE found, caching failed"));
        HouseAdNetwork network = (HouseAdNetwork) AdSdk.getInstance().getAdNetworks().get(0);
        // After the rejected reply, nothing is cached for the screen.
        assertNull(network.getCachedAd(new AdConfig("home")));
    }
}
