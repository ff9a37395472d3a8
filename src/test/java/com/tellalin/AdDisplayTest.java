/*
 * Drives full-screen video, MRAID web ads, banners and native ads end to end against an AdServer
 * created for each test. It checks the events the publisher example records, the tracker calls the
 * server receives, and what the ad views show. Most tests follow the same path: the publisher
 * example starts the SDK on the host activity, the test waits for an activity start to be
 * recorded, builds the SDK's ad activity from that intent, and then calls the video view's or web
 * view's listeners itself in place of the platform. show() keeps its ActivityController in a
 * field, so a later step can apply a configuration change to that same activity.
 */
package com.tellalin;

import static com.tellalin.TellalinAdsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.tellalin.example.PublisherExample;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.pokktnativead.TellalinNativeAd;
import com.tellalin.sdk.pokktnativead.TellalinNativeAdLayout;
import com.tellalin.sdk.userinterface.view.layout.TellalinMRAIDViewLayout;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import adserver.AdServer;
import app.AdSdk;
import app.ad.card.VideoAdPresenter;
import ads.player.layout.AdPlayerLayout;
import app.ad.fragment.CardFragment;
import app.ad.fragment.MraidFragment;
import app.ad.fragment.VideoAdFragment;
import app.ad.view.VideoPlayerView;
import app.banner.BannerUnit;
import app.util.CacheUtils;
import app.util.OfferRepository;

@RunWith(RobolectricTestRunner.class)
public class AdDisplayTest {
    AdServer server;
    Activity host;

    /**
     * Each test gets a new server and a host activity tied to it. JUnit runs tearDown after every
     * test, pass or fail, so the server is stopped either way.
     */
    @Before
    public void setUp() throws Exception {
        server = new AdServer("demo-app", "demo-key");
        host = TellalinAdsTest.freshHost(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Caches and shows the screen's ad as the publisher does, and opens the ad activity the SDK
     * starts.
     */
    ActivityController<TellalinAdActivity> adController;

    /**
     * Waiting uses peek, which leaves the intent queued. getNextStartedActivity then takes it off,
     * so later checks on the host see only newer starts. setup() takes the activity through
     * create, start and resume, and idling the main looper runs whatever those steps posted.
     */
    TellalinAdActivity show(PublisherExample publisher) throws Exception {
        publisher.start(host, "demo-app", "demo-key");
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        adController = Robolectric.buildActivity(TellalinAdActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return adController.get();
    }

    /**
     * The platform's video view prepares its media player and starts; here Robolectric's media
     * player plays the cached file.
     */
    static VideoPlayerView play(VideoAdPresenter presenter, int durationMillis) throws Exception {
        // Robolectric plays no real media, so the view only records the URI it was given, here the
        // cached file's path. Registering a duration for that path lets the shadow media player
        // accept it as a data source and prepare it.
        VideoPlayerView view = presenter.adLayout.getTellalinVideoView();
        String path = shadowOf(view).getVideoURIString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        // Gives the prepared player a 640 by 360 video size. The screen-fitting heights checked in
        // videoIsFittedToTheScreenAgainWhenItTurns follow from this 16:9 ratio.
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", 640);
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", 360);
        shadowOf(view).setDuration(durationMillis);
        // Calls the listener the SDK set on the view, as the platform would once preparation
        // finishes. The view's duration is set first so that the value is already in place when
        // the listener runs.
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        return view;
    }

    static void playTo(VideoPlayerView view, int millis) {
        // Seeking only moves the shadow view's position. Advancing the main looper by 200 ms runs
        // the delayed main-thread work that reacts to the new position.
        view.seekTo(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void rewardedVideoPlaysSkipsAfterOffsetRewardsAndEndsWithItsCard() throws Exception {
        PublisherExample publisher = new PublisherExample(AdServer.VIDEO_SCREEN);
        TellalinAdActivity ad = show(publisher);
        VideoAdPresenter presenter = ((VideoAdFragment) ad.current).presenter;
        VideoPlayerView video = play(presenter, 15000);
        // The trailing space is part of the recorded event text, so the exact match has to include
        // it.
        await(() -> publisher.events.contains("displayed true "));

        // At 2 s the skip button is hidden and the text counts 3 seconds left, which puts the skip
        // offset at 5 s. By 6 s the offset has passed and the button shows.
        playTo(video, 2000);
        View skip = presenter.adLayout.getScreenLayout().getTellalinSkipButton();
        assertEquals(View.GONE, skip.getVisibility());
        assertEquals("You can skip video in 3 seconds", presenter.adLayout.getScreenLayout().getTellalinSkipText().getText().toString());
        playTo(video, 6000);
        assertEquals(View.VISIBLE, skip.getVisibility());

        // Registers a handler for https view intents before the click-through is tried. The click
        // then starts the browser intent and pauses the video, and the result delivered back to
        // the ad activity resumes playback.
        install(Intent.ACTION_VIEW, "https", null);
        presenter.adLayout.getScreenLayout().getTellalinClickThroughView().performClick();
        Intent browser = shadowOf(ad).getNextStartedActivity();
        assertEquals("https://advertiser.example/vid-1", browser.getDataString());
        assertFalse(video.isPlaying());
        shadowOf(ad).receiveResult(browser, Activity.RESULT_OK, null);
        assertTrue(video.isPlaying());
        await(() -> publisher.events.contains("clicked"));

        // Completion is reported by calling the view's listener directly. On this rewarded path
        // that brings the 5.0 reward event, the end card, and a gratify call to the server.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        await(() -> publisher.events.contains("gratified 5.0"));
        assertTrue(ad.current instanceof CardFragment);
        await(() -> server.trackerCalls.contains("gratify?offer=vid-1"));
        CardFragment card = (CardFragment) ad.current;
        // The card's close button is found by its tag and is not visible at once, so the test
        // waits for it before clicking.
        await(() -> card.getView().findViewWithTag("tellalin_tag_img_btn_close").getVisibility() == View.VISIBLE);
        card.getView().findViewWithTag("tellalin_tag_img_btn_close").performClick();
        await(() -> publisher.events.contains("closed true"));
        assertTrue(ad.isFinishing());
    }

    @Test
    public void videoIsFittedToTheScreenAgainWhenItTurns() throws Exception {
        TellalinAdActivity ad = show(new PublisherExample(AdServer.VIDEO_SCREEN));
        AdPlayerLayout layout = ((VideoAdFragment) ad.current).presenter.adLayout;
        play(((VideoAdFragment) ad.current).presenter, 15000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(180, layout.playerView.getHeight());

        // Switches the qualifiers to landscape. configurationChange delivers the change to the
        // activity show() built, and the layout reference taken before the turn is then measured
        // again.
        RuntimeEnvironment.setQualifiers("+land");
        adController.configurationChange();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After the turn the layout is 470 wide and the player 264 high, which is 470 × 360 / 640
        // = 264.4 rounded down, so the 640 by 360 video is fitted to the new width.
        assertEquals(470, layout.getWidth());
        assertEquals(264, layout.playerView.getHeight());
    }

    @Test
    public void skippingIsRefusedBeforeTheOffsetAndAfterItAsksFirstAndForfeitsTheReward() throws Exception {
        PublisherExample publisher = new PublisherExample(AdServer.VIDEO_SCREEN);
        TellalinAdActivity ad = show(publisher);
        VideoAdPresenter presenter = ((VideoAdFragment) ad.current).presenter;
        VideoPlayerView video = play(presenter, 15000);
        // At 2 s, before the offset, back changes nothing: the video fragment stays and no dialog
        // appears.
        playTo(video, 2000);
        ad.onBackPressed();
        assertTrue(ad.current instanceof VideoAdFragment);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        playTo(video, 6000);
        // After the offset the skip button asks for confirmation first. Accepting moves to the end
        // card without a reward, so leaving the card reports closed false and no gratified event
        // is recorded.
        presenter.adLayout.getScreenLayout().getTellalinSkipButton().performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Skip now and lose the reward?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ad.current instanceof CardFragment);
        ad.onBackPressed();
        await(() -> publisher.events.contains("closed false"));
        assertFalse(publisher.events.toString(), publisher.events.stream().anyMatch(e -> e.startsWith("gratified")));
    }

    /**
     * The web view has loaded the page the ad put in it.
     */
    static TellalinMRAIDViewLayout loaded(TellalinAdActivity ad) {
        TellalinMRAIDViewLayout layout = ((MraidFragment) ad.current).layout;
        pageFinished(layout);
        return layout;
    }

    static void pageFinished(TellalinMRAIDViewLayout layout) {
        // Robolectric's web view does not run pages, so the test calls the client's onPageFinished
        // itself and then idles the looper to run whatever that posted.
        shadowOf(layout.webView).getWebViewClient().onPageFinished(layout.webView, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void jsonInterstitialShowsItsPageWithTheMraidScriptAndClosesToItsEndCard() throws Exception {
        PublisherExample publisher = new PublisherExample(AdServer.INTERSTITIAL_SCREEN);
        TellalinAdActivity ad = show(publisher);
        TellalinMRAIDViewLayout layout = loaded(ad);
        // loadDataWithBaseURL received the whole page: the MRAID script comes before the ad's own
        // markup, which keeps its closing link and tags.
        String page = shadowOf(layout.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.startsWith("<script>(function () {") && page.endsWith("<a href=\"https://example.com\">Open</a></body></html>"));
        await(() -> publisher.events.contains("displayed true "));

        // Closing the interstitial leads to the end card first; the ad is reported closed with
        // true, and the activity finishes, only when back leaves the card.
        layout.closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ad.current instanceof CardFragment);
        ad.onBackPressed();
        await(() -> publisher.events.contains("closed true"));
        assertTrue(ad.isFinishing());
    }

    @Test
    public void rewardedMraidAdCountsDownItsSkipDelayAndRewardsWhenItClosesItself() throws Exception {
        PublisherExample publisher = new PublisherExample(AdServer.MRAID_SCREEN);
        TellalinAdActivity ad = show(publisher);
        TellalinMRAIDViewLayout layout = loaded(ad);
        // The close button stays hidden while the skip delay counts down. At 2.1 s two seconds
        // remain, and after 5.1 s in all the button shows.
        assertEquals(View.GONE, layout.closeButton.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("You can skip ad in 2 seconds", layout.skipTextView.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, layout.closeButton.getVisibility());

        shadowOf(layout.webView).getWebViewClient().shouldOverrideUrlLoading(layout.webView, "mraid://close");
        await(() -> publisher.events.contains("closed true"));
        assertTrue(publisher.events.contains("gratified 2.0"));
        await(() -> server.trackerCalls.contains("gratify?offer=mraid-1"));
    }

    /**
     * A handler app for the intents a device has one for.
     */
    void install(String action, String scheme, String authority) {
        // Each scheme gets its own handler package, so repeated calls register separate apps. A
        // null authority leaves the filter matching any authority for that scheme.
        ComponentName app = new ComponentName("com.example." + scheme, "Handler");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        if (authority != null) filter.addDataAuthority(authority, null);
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void clicksInAnAdOpenTheBrowserStoreDialerAndCalendar() throws Exception {
        install(Intent.ACTION_VIEW, "https", null);
        install(Intent.ACTION_VIEW, "market", null);
        install(Intent.ACTION_INSERT, "content", "com.android.calendar");
        PublisherExample publisher = new PublisherExample(AdServer.MRAID_SCREEN);
        TellalinAdActivity ad = show(publisher);
        TellalinMRAIDViewLayout layout = loaded(ad);
        WebViewClient page = shadowOf(layout.webView).getWebViewClient();

        page.shouldOverrideUrlLoading(layout.webView, "https://advertiser.example/offer");
        Intent browser = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://advertiser.example/offer", browser.getAction() + " " + browser.getData());
        page.shouldOverrideUrlLoading(layout.webView, "mraid://open?url=" + Uri.encode("market://details?id=com.example.game"));
        assertEquals("market://details?id=com.example.game", shadowOf(ad).getNextStartedActivity().getDataString());
        page.shouldOverrideUrlLoading(layout.webView, "tel:+15550100");
        Intent dial = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:+15550100", dial.getAction() + " " + dial.getData());
        await(() -> publisher.events.stream().filter("clicked"::equals).count() == 3);

        String event = "{\"description\":\"Launch\",\"summary\":\"Game launch\",\"start\":\"2030-05-01T12:30+00:00\",\"end\":\"2030-05-01T13:30+00:00\"}";
        page.shouldOverrideUrlLoading(layout.webView, "mraid://createCalendarEvent?event=" + Uri.encode(event));
        // The calendar insert is started inside an outer intent that carries it in EXTRA_INTENT,
        // as a chooser does.
        Intent calendar = shadowOf(ad).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Launch", calendar.getStringExtra(CalendarContract.Events.TITLE));
        // The begin time is the event's start in epoch milliseconds: 12:30 at offset +00:00 is
        // 12:30 UTC.
        assertEquals(Instant.parse("2030-05-01T12:30:00Z").toEpochMilli(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // an evening event in another zone than the device's
        page.shouldOverrideUrlLoading(layout.webView, "mraid://createCalendarEvent?event=" + Uri.encode(event.replace("12:30+00:00", "20:00+01:00")));
        calendar = shadowOf(ad).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // 20:00 at +01:00 is 19:00 UTC, and the event's time zone comes from the offset as
        // GMT+01:00 rather than from the device's zone.
        assertEquals(Instant.parse("2030-05-01T19:00:00Z").toEpochMilli(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals("GMT+01:00", calendar.getStringExtra(CalendarContract.Events.EVENT_TIMEZONE));
    }

    @Test
    public void bannerLoadsIntoItsViewRefreshesAndIsDestroyed() throws Exception {
        TellalinBannerView banner = new TellalinBannerView(host);
        // The banner view is laid out at 320 by 50 in the host before the ad is requested into it.
        host.setContentView(banner, new ViewGroup.LayoutParams(320, 50));
        PublisherExample publisher = new PublisherExample(AdServer.BANNER_SCREEN);
        TellalinAds.setTellalinConfig("demo-app", "demo-key", host);
        TellalinAds.showAd(AdServer.BANNER_SCREEN, publisher, banner);
        await(() -> banner.getChildCount() > 0);
        TellalinMRAIDViewLayout first = (TellalinMRAIDViewLayout) banner.getChildAt(0);
        pageFinished(first);
        await(() -> publisher.events.contains("displayed true "));
        assertTrue(shadowOf(first.webView).getLastLoadDataWithBaseURL().data.contains("<div id=\"ad\">ban-1</div>"));

        // Advancing the clock 30 s lets the refresh run. A new child replaces the first one, and
        // the first one's web view is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> banner.getChildCount() > 0 && banner.getChildAt(0) != first);
        assertTrue(shadowOf(first.webView).wasDestroyCalled());

        // The unit is fetched before destroyBanner because that call empties the map. Keeping the
        // reference lets the test check afterwards that its refresh was cancelled.
        BannerUnit unit = AdSdk.getInstance().bannerManager.units.get(AdServer.BANNER_SCREEN);
        TellalinAds.destroyBanner(banner);
        assertEquals(0, banner.getChildCount());
        assertTrue(AdSdk.getInstance().bannerManager.units.isEmpty());
        assertFalse(unit.refreshScheduled);
    }

    /** Asks for the plain video screen's native ad; the delegate's other calls land in events. */
    TellalinNativeAd requestNativeAd(List<String> events) throws Exception {
        // A one-element array lets the anonymous delegate hand the ad back, since it can only
        // capture effectively final locals.
        TellalinNativeAd[] ready = new TellalinNativeAd[1];
        TellalinAds.setTellalinConfig("demo-app", "demo-key", host);
        TellalinAds.requestNativeAd(AdServer.PLAIN_VIDEO_SCREEN, new TellalinAds.NativeAdsDelegate() {
            public void adReady(String screenId, TellalinNativeAd nativeAd) { ready[0] = nativeAd; }
            public void adFailed(String screenId, String errorMessage) { events.add("failed " + errorMessage); }
            public void adClosed(String screenId, boolean isSuccess) { events.add("closed " + isSuccess); }
        });
        // Waits for either outcome, so on a failure this returns null and the message is left in
        // events.
        await(() -> ready[0] != null || !events.isEmpty());
        return ready[0];
    }

    @Test
    public void nativeAdIsLaidOutInThePublishersViewAndPlaysInline() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        TellalinNativeAd ad = requestNativeAd(events);
        // getMediaView builds the ad's view for the host. Placing it at 640 by 360 and idling lets
        // it lay out and create its player.
        host.setContentView(ad.getMediaView(host), new ViewGroup.LayoutParams(640, 360));
        shadowOf(Looper.getMainLooper()).idle();

        VideoAdPresenter presenter = ad.adLayout.player.presenter;
        // The native video plays inline: it is not full screen, and it sits inside the ad's own
        // layout.
        assertFalse(presenter.getAdConfig().isFullScreen);
        assertEquals(ad.adLayout, presenter.adLayout.getParent());
        VideoPlayerView video = play(presenter, 10000);
        // The URI is a local .mp4 path rather than an http URL, so the video was cached before
        // play.
        assertTrue(shadowOf(video).getVideoURIString().endsWith(".mp4") && !shadowOf(video).getVideoURIString().startsWith("http"));
        assertEquals(View.VISIBLE, presenter.adLayout.getScreenLayout().getOSPlayButton().getVisibility());
        // Finishing the video closes the native ad with true.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        await(() -> events.contains("closed true"));
        assertEquals(3, presenter.getPlayState());
        // The finished player no longer watches the volume setting.
        assertTrue(shadowOf(host.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }

    @Test
    public void nativeAdPlaysInALayoutThePublisherGivesWithoutAnId() throws Exception {
        TellalinNativeAd ad = requestNativeAd(new CopyOnWriteArrayList<>());
        TellalinNativeAdLayout layout = new TellalinNativeAdLayout(host);
        host.setContentView(layout, new ViewGroup.LayoutParams(640, 360));

        // setMediaView accepts a publisher layout that has no view id and puts the player inside
        // it.
        assertTrue(ad.setMediaView(layout, host));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(layout, ad.videoPlayer.presenter.adLayout.getParent());
    }

    @Test
    public void videoWhoseMediaIsMissingStreamsAndClosesWhenThePlayerFails() throws Exception {
        PublisherExample publisher = new PublisherExample(AdServer.PLAIN_VIDEO_SCREEN);
        // The activity is not built yet, so the cached video can be deleted first. The assert on
        // delete also proves the file was cached at the path buildCachePath gives.
        publisher.start(host, "demo-app", "demo-key");
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        String media = server.baseUrl + "media/nat-1.mp4";
        assertTrue(new File(CacheUtils.buildCachePath(host, media, AdServer.NETWORK_ID, CacheUtils.getPvDirName())).delete());
        TellalinAdActivity ad = Robolectric.buildActivity(TellalinAdActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        VideoPlayerView video = ((VideoAdFragment) ad.current).presenter.adLayout.getTellalinVideoView();
        // With the cached file gone, the view is given the server's media URL.
        assertEquals(media, shadowOf(video).getVideoURIString());
        await(() -> OfferRepository.getOfferIds(host).contains("nat-1"));
        // The offer is stored while the ad plays. A player error with MEDIA_ERROR_IO closes the ad
        // as unsuccessful, finishes the activity and drops the offer id.
        shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        await(() -> publisher.events.contains("closed false"));
        assertTrue(ad.isFinishing());
        await(() -> !OfferRepository.getOfferIds(host).contains("nat-1"));
    }
}
