/*
 * Covers what the SDK sends beyond the ads themselves: impression, quartile, click and failure
 * trackers, the feedback form, web page permission requests, session counters sent at the next
 * start, in-game asset fetching, and the debug log export and share. Tests read the server's
 * tracker calls by prefix through received and call. showVideoAd brings the rewarded video to the
 * prepared state. tearDown also resets the file logger's static switch and file, which the log
 * test turns on.
 */
package com.tellalin;

import static com.tellalin.TellalinAdsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.webkit.PermissionRequest;
import android.widget.ListView;

import com.tellalin.example.PublisherExample;
import com.tellalin.igaservice.IGAServiceProvider;
import com.tellalin.sdk.TellalinAdActivity;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ads.player.layout.InfoOverlayView;
import adserver.AdServer;
import app.AdSdk;
import app.ad.fragment.VideoAdFragment;
import app.ad.view.VideoPlayerView;
import app.ads.session.SessionManager;
import app.feedback.webview.FeedbackChromeClient;
import app.iga.IgaServiceProvider;
import app.log.FileLogger;
import b.a.e.m.AppPreferences;

/**
 * Tracking, sessions, in-game ads, feedback and the log export, against the stand-in
 * ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class AdTrackingTest {
    AdServer server;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new AdServer("demo-app", "demo-key");
        activity = TellalinAdsTest.freshHost(server);
    }

    @After
    public void tearDown() {
        server.stop();
        // FileLogger's fields are static, so if logging were left on it would carry into later
        // tests.
        FileLogger.enabled = false;
        FileLogger.logFile = null;
    }

    public boolean received(String prefix) {
        return server.trackerCalls.stream().anyMatch(call -> call.startsWith(prefix));
    }

    public String call(String prefix) {
        // Returns the first matching call, or an empty string when none came, so a failed
        // assertion shows a readable mismatch.
        return server.trackerCalls.stream().filter(call -> call.startsWith(prefix)).findFirst().orElse("");
    }

    /**
     * The publisher caches and shows the rewarded video; the ad activity it starts is built, and
     * its player reports the 15-second video as prepared, as the media player would.
     */
    public VideoAdFragment showVideoAd(PublisherExample publisher) throws Exception {
        publisher.start(activity, "demo-app", "demo-key");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent shown = shadowOf(activity).getNextStartedActivity();
        TellalinAdActivity ad = Robolectric.buildActivity(TellalinAdActivity.class, shown).setup().get();
        // The ad activity's first fragment is the video fragment for this screen.
        VideoAdFragment fragment = (VideoAdFragment) ad.getFragmentManager().getFragments().get(0);
        VideoPlayerView player = fragment.presenter.adLayout.getTellalinVideoView();
        String video = shadowOf(player).getVideoURIString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(15000, 0));
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(video);
        mediaPlayer.prepare();
        shadowOf(player).setDuration(15000);
        // Calls the view's own onPrepared with the prepared player, as the platform would. Nothing
        // idles the looper here, so callers wait or idle themselves.
        player.onPrepared(mediaPlayer);
        return fragment;
    }

    @Test
    public void showingAnAdSendsItsTrackersAndReportsTheOneThatFails() throws Exception {
        PublisherExample publisher = new PublisherExample(AdServer.VIDEO_SCREEN);
        VideoAdFragment ad = showVideoAd(publisher);
        await(() -> received("impression?offer=vid-1"));

        // 12 s of 15 s is 80 %, past the 25 %, 50 % and 75 % points, so all three quartile
        // trackers are due. Each poll advances the clock 250 ms so that the position checks get to
        // run.
        ad.presenter.adLayout.getTellalinVideoView().seekTo(12000);
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return received("thirdQuartile?offer=vid-1");
        });
        assertTrue(received("firstQuartile?offer=vid-1") && received("midpoint?offer=vid-1"));
        ad.presenter.adLayout.getScreenLayout().getTellalinClickThroughView().performClick();
        await(() -> received("click?offer=vid-1") && received("failed?"));

        assertTrue(publisher.events.contains("clicked"));
        // The failure report carries the failing tracker's full URL, URL-encoded (here the vendor
        // impression URL), plus the offer id.
        assertEquals("failed?url=" + URLEncoder.encode(server.baseUrl + "vendor/impression?offer=vid-1", "UTF-8") + "&offer=vid-1",
                call("failed?"));
    }

    @Test
    public void feedbackFormOpensDuringAnAdAndItsAnswersReachTheServer() throws Exception {
        AppPreferences.getSharedInstance(activity).setGdprConsent("device-ad-id");
        PublisherExample publisher = new PublisherExample(AdServer.VIDEO_SCREEN);
        InfoOverlayView feedback = showVideoAd(publisher).presenter.adLayout.getTellalinFeedbackLayout();

        feedback.infoButton.performClick();
        assertTrue(feedback.isPanelVisible());
        assertEquals(server.baseUrl + "templates/feedback.html", shadowOf(feedback.infoPanel).getLastLoadedUrl());
        String answers = new JSONObject().put("gender", "f").put("age", "25-34").put("reason", "too loud").toString();
        shadowOf(feedback.infoPanel).getWebViewClient().shouldOverrideUrlLoading(feedback.infoPanel,
                "feedback://submit?params=" + URLEncoder.encode(answers, "UTF-8"));
        await(() -> received("feedback?"));

        // The server receives gender as sex and the reason form-encoded, with its space as "+".
        // watched is 0.0, since the video is still at its start.
        assertEquals("feedback?appId=demo-app&offer=vid-1&sex=f&age=25-34&reason=too+loud&watched=0.0", call("feedback?"));
    }

    @Test
    public void anAdPageGetsCameraAndMicrophoneOnlyOnceTheAppHoldsBoth() {
        List<String> answers = new CopyOnWriteArrayList<>();
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(server.baseUrl); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { answers.add("granted"); }
            public void deny() { answers.add("denied"); }
        };
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        new FeedbackChromeClient(activity, null).onPermissionRequest(request);
        // With only the camera granted, the request is neither granted nor denied, and the
        // activity asks for both permissions in one request.
        assertTrue(answers.isEmpty());
        assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        new FeedbackChromeClient(activity, null).onPermissionRequest(request);
        // Once both permissions are held, the same request is granted.
        assertEquals(List.of("granted"), answers);
    }

    @Test
    public void sessionCountersAreSentAtTheNextStart() throws Exception {
        PublisherExample publisher = new PublisherExample("home");
        publisher.start(activity, "demo-app", "demo-key");
        await(() -> !publisher.events.isEmpty());
        // Sets in-game data that the next start is expected to report.
        new IgaServiceProvider().updateIGAData("level=3");
        UUID first = SessionManager.getActiveSessionId();
        CountDownLatch saved = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so once this latch drops, every task
        // queued on it earlier has finished before the new host is built.
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        await(() -> saved.getCount() == 0);

        activity = TellalinAdsTest.freshHost(server);
        TellalinAds.setTellalinConfig("demo-app", "demo-key", activity);
        await(() -> received("session?") && received("network_event?") && received("iga?"));

        // The session report is URL-encoded JSON; the match finds s_id followed by the first
        // session's id.
        assertTrue(call("session?"), call("session?").contains("s_id%22%3A%22" + first));
        assertEquals("network_event?appId=demo-app&events=[{\"network_id\":101,\"event\":2,\"count\":1}]", call("network_event?"));
        assertTrue(call("iga?"), call("iga?").startsWith("iga?appId=demo-app&data=level%3D3&minutes="));
    }

    @Test
    public void inGameAssetsAreFetchedAndReported() throws Exception {
        List<String> reports = new CopyOnWriteArrayList<>();
        TellalinAds.setTellalinConfig("demo-app", "demo-key", activity);
        // The listener is set on the SDK instance after configuration, so fetchAssets reports to
        // it.
        AdSdk.getInstance().igaListener = new IGAServiceProvider.AssetListener() {
            @Override
            public void onAssetsReady(String placementId, String assets) {
                reports.add(assets);
            }

            @Override
            public void onAssetsFailed(String placementId, String error) {
                reports.add("failed " + error);
            }
        };
        IgaServiceProvider provider = new IgaServiceProvider();
        provider.fetchAssets(AdServer.IGA_SCREEN);
        await(() -> !reports.isEmpty());

        // The assets arrive as one JSON object with a key for each type in IGA_TYPES.
        JSONObject assets = new JSONObject(reports.get(0));
        for (String type : AdServer.IGA_TYPES) {
            JSONObject asset = assets.getJSONObject(type);
            assertEquals("iga-" + type.toLowerCase(), asset.getString("offerId"));
            assertEquals(type, asset.getString("igaType"));
            assertTrue(type, new File(asset.getString("path")).length() > 0);
        }
        assertTrue(new File(assets.getJSONObject("HOARDING").getString("iconPath")).length() > 0);
        JSONObject collectible = assets.getJSONObject("COLLECTIBLE");
        // The collectible has no icon: its iconPath is empty, and it carries an error message.
        assertEquals("", collectible.getString("iconPath"));
        assertTrue(collectible.getString("errorMessage").length() > 0);

        // The click number passed, 2, becomes part of the tracker path.
        provider.trackFUClick(2, assets.getJSONObject("FU").getString("igaFUClickUrl"));
        await(() -> received("fu_click2?offer=iga-fu"));
    }

    @Test
    public void logIsExportedToTheChosenFolderOrShared() throws Exception {
        // Makes external storage mounted and writable and creates the folder the picker is
        // expected to list.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File exports = new File(Environment.getExternalStorageDirectory(), "exports");
        assertTrue(exports.mkdirs());
        TellalinAds.Debugging.shouldDebug(activity, true);
        TellalinAds.setTellalinConfig("demo-app", "demo-key", activity);
        await(() -> AdSdk.getInstance().getAdNetworks() != null);

        TellalinAds.Debugging.exportLog(activity);
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView folders = picker.getListView();
        // The folder list is searched by name and the "exports" entry clicked, which opens a new
        // dialog titled with that folder's path.
        for (int i = 0; i < folders.getCount(); i++) {
            if ("exports".equals(folders.getItemAtPosition(i))) shadowOf(picker).clickOnItem(i);
        }
        picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(exports.getAbsolutePath(), shadowOf(picker).getTitle().toString());
        // Confirming writes adsdklogs.txt into the folder, and idling runs the posted work.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String exported = new String(Files.readAllBytes(new File(exports, "adsdklogs.txt").toPath()));
        // The log holds a line from the configuration run, found by the text "AdNetworksV3".
        assertTrue(exported, exported.contains("AdNetworksV3"));

        // Another app finds the shared log through the app's content URI.
        FileLogger.shareLog(activity);
        // The share is started inside an outer intent that carries the send intent in
        // EXTRA_INTENT. Its stream is a content URI, not a file path.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // Querying that URI through the app's resolver returns a row whose display name includes
        // the app id.
        try (Cursor log = activity.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(log.moveToFirst());
            assertEquals("adsdklogs_demo-app.txt", log.getString(log.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
    }
}
