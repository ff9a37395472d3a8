/*
 * Plays a 360-degree video ad through an Android MediaPlayer, rendered by an MDVRLibrary onto the
 * layout's GL view, with downloaded images placed in the scene as hotspots. On its first call,
 * setupPlayer creates the player, binds its listeners and calls show. show picks a streamed or
 * cached-file URI and starts asynchronous preparation, and the prepared callback starts playback
 * through resumeVideo and startPlayback. Playback starts only while resume is allowed and the
 * player is prepared. The activity pause and resume hooks toggle that flag, pause or resume the VR
 * library, and unregister or register a settings observer that copies the system music volume into
 * the mute state. savedPosition carries the playhead across pauses, and completion or a player
 * error releases the player and hands control to the presenter's completion or load-error path.
 */
package app.ad.card;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import ads.player.layout.GlPlayerView;
import app.ad.VideoEvent;
import b.a.e.m.ImageAsset;
import b.a.e.m.Place;
import ad.campaign.model.AdCampaign;
import app.ads.moat.AdEventType;
import app.ads.moat.MoatTrackerManager;
import app.log.FileLogger;
import app.model.AdRecord;
import app.network.task.GetImageTask;
import app.devicemonitor.SettingsObserver;
import app.util.CommonUtils;
import app.util.OfferRepository;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk360ext.md360director.vrlib.MD360Director;
import com.tellalin.sdk360ext.md360director.vrlib.MD360DirectorFactory;
import com.tellalin.sdk360ext.md360director.vrlib.MDVRLibrary;
import com.tellalin.sdk360ext.md360director.vrlib.model.MDHotspot;
import com.tellalin.sdk360ext.md360director.vrlib.model.MDHotspotBuilder;
import com.tellalin.sdk360ext.md360director.vrlib.model.MDPosition;
import com.tellalin.sdk360ext.md360director.vrlib.plugins.MDHotspotPlugin;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * VideoAdView - plays a 360 degree video ad with image hotspots.
 */
public class VideoAdView extends VideoAdPresenter {


    /**
     * Last music-stream volume read from the AudioManager; closeAd writes it back to the system,
     * and unmuting raises it to at least 3 first.
     */
    protected int volume;
    /**
     * Playhead in milliseconds captured on each pause; startPlayback seeks back to it, and
     * getPlayheadMillis reports it while the player's own position is lower.
     */
    private int savedPosition;
    private boolean muted = false;
    /**
     * Set only by the prepared callback and cleared in releasePlayer; it gates startPlayback,
     * getDuration2 and touch forwarding to the VR library.
     */
    private boolean prepared = false;
    /**
     * Set by the completion listener and cleared when a prepared player is attached; canSkipNow
     * returns it directly.
     */
    private boolean completed = false;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private SettingsObserver settingsObserver;
    /**
     * Null until setupPlayer runs; the touch listener and addHotspot dereference it without a
     * check.
     */
    private MDVRLibrary vrLibrary;


    /**
     * Creates the video ad view.
     *
     * @param applicationContext   related to app or activity.
     * @param adCampaign         campaign meta data.
     * @param adRecord          config meta.
     * @param config            viewConfig configuration data.
     */
    public VideoAdView(final Context applicationContext,
                       final AdCampaign adCampaign,
                       final AdRecord adRecord,
                       final AdConfig config) {
        super(applicationContext, adCampaign, adRecord, config);
    }


    /**
     * The other methods reach every view through adLayout, so this view has to exist before
     * setupPlayer binds listeners to it.
     */
    @Override
    public View createView() {
        adLayout = new GlPlayerView(context);
        return adLayout;
    }

    /**
     * Builds a new VR library on every call, but only a call made while no player exists creates
     * the player, binds its listeners and starts loading through show.
     */
    public void setupPlayer(Activity activity) {
        vrLibrary = createVrLibrary(activity);
        if (null == mediaPlayer) {
            mediaPlayer = new MediaPlayer();
            bindPlaybackControls();
            show();
        }

        // Forwards the decoded video size so the VR library resizes the texture the frames are
        // drawn into.
        if (null != vrLibrary) {
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    vrLibrary.onTextureResize(width, height);
                }
            });
        }
    }

    /**
     * Releases the VR library's resources but leaves the field set.
     */
    public void destroyVrLibrary() {
        if (null != vrLibrary) {
            vrLibrary.onDestroy();
        }
    }

    /**
     * The settings observer is only created here and is registered in onActivityResume, so this
     * needs to run before the first resume.
     */
    @Override
    public void setCallback(VideoAdListener callback) {
        this.callback = callback;
        configureSkip();

        settingsObserver = new SettingsObserver(new Handler(), new SettingsObserver.OnChangeListener() {
            @Override
            public void onChange() {
                syncMuteState();
            }
        });

    }

    private boolean isPlayingNow() {
        return null != mediaPlayer && (mediaPlayer.isPlaying());
    }

    /**
     * Runs after normal completion: first the user reward, then the presenter's completion
     * handling.
     */
    private void resetPlayback() {
        gratifyUser();
        onPlaybackComplete();
    }

    /**
     * Shared exit to the presenter's load-error path, used for a null campaign, a failed load and
     * a player error.
     */
    private void finishAd() {
        onLoadError();
    }

    private void onBufferingUpdate2(final int percent) {
        onBufferProgress(percent);
    }

    /**
     * Called from the prepared callback. The scale is the width-to-height ratio in float division,
     * e.g. 1920x1080 gives about 1.78; a 0 height gives Infinity or NaN rather than an exception.
     */
    private void attachPlayer2(final MediaPlayer player) {
        completed = false;
        this.mediaPlayer = player;
        adLayout.setScale((float) player.getVideoWidth() / mediaPlayer.getVideoHeight(), false);
        onVideoStarted2();
        if (null != vrLibrary) {
            vrLibrary.notifyPlayerChanged();
        }
    }

    /**
     * The start event goes to Moat only while the presenter's started flag is unset. resumeVideo
     * can begin playback here because prepared is already true.
     */
    private void onVideoStarted2() {
        if (!started) {
            MoatTrackerManager.getInstance().getTracker().dispatchEvent2(context, AdEventType.AD_EVT_START, getPlayheadMillis());
        }

        resumeVideo();
        onVideoPrepared();

        // Muted maps to gain 0, unmuted to full gain 1; the audible level still follows the system
        // stream volume.
        int audioValue = (muted) ? 0 : 1;
        setVolume(audioValue, audioValue);

        // The progress bar's maximum is the duration in milliseconds, matching the values
        // onTimerTick reports.
        adLayout.getScreenLayout().getTellalinVideoProgressBar().setMax(getDuration2());
    }

    private void onMediaInfo(final int what) {
        onVideoInfo(what);
    }


    /**
     * Called by the settings observer on any system-setting change. It re-reads the music volume,
     * where any value above 0 unmutes and exactly 0 mutes, and failures are only logged.
     */
    private void syncMuteState() {
        try {
            if (null != audioManager) {
                volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                FileLogger.logInfo("Audio Current value " + volume);
                if (volume > 0) {
                    FileLogger.logDebug("UnMute The Player");
                    setVolume(1, 1);
                    muted = false;
                    setAudioButtonState(false);
                } else if (volume == 0) {
                    FileLogger.logDebug("Mute The Player");
                    setVolume(0, 0);
                    muted = true;
                    setAudioButtonState(true);
                }
            }
        } catch (Exception e) {
            FileLogger.logErrorThrowable("Setting observer failed", e);
        }
    }

    /**
     * Runs even when the player is already paused, so repeated calls re-record the position and
     * send another pause event each time.
     */
    public void pausePlayback2() {
        if (null != mediaPlayer) {

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }

            stopTimer();

            // Recorded after pausing, so the next startPlayback seeks to exactly this point.
            savedPosition = getPlayheadMillis();

            MoatTrackerManager.getInstance().getTracker().dispatchEvent2(context, AdEventType.AD_EVT_PAUSED, savedPosition);
        }
    }

    /**
     * Resume is blocked first, so a later resumeVideo does nothing until restartPlayback or
     * onActivityResume allows it again.
     */
    public void pauseAd() {
        setResumeAllowed(false);
        pausePlayback2();
    }


    /**
     * getPlayheadMillis - provides the current display time.
     *
     * @return milliseconds - current time position.
     */
    @Override
    public int getPlayheadMillis() {
        // Returns the larger of savedPosition and the live position. For example, a saved 12000
        // with the player at 11950 still reports 12000, and without a player the result is 0.
        if (null != mediaPlayer) {
            if (savedPosition > mediaPlayer.getCurrentPosition()) {
                return savedPosition;
            } else {
                return mediaPlayer.getCurrentPosition();
            }
        }
        return 0;
    }


    /**
     * start playing video from the saved position.
     */
    private void startPlayback() {
        // All three conditions must hold. The timer receives the remaining time, e.g. a 30000 ms
        // duration at a 12000 ms playhead gives 18000.
        if (null != mediaPlayer
                && isResumeAllowed()
                && prepared) {
            startTimer(getDuration2() - getPlayheadMillis(), 3);
            // Applies the current mute state to the player before it starts, so a player attached
            // after a mute change plays at the right gain.
            setMediaPlayerParameters(mediaPlayer);
            if (savedPosition > 0) {
                mediaPlayer.seekTo(savedPosition);
            }
            mediaPlayer.start();
            MoatTrackerManager.getInstance().getTracker().dispatchEvent2(context, AdEventType.AD_EVT_PLAYING, savedPosition);
        }
    }

    /**
     * allows the video to be resumed.
     */
    @Override
    public void restartPlayback() {
        // Only lifts the block; playback begins at the next resumeVideo.
        setResumeAllowed(true);
    }

    /**
     * Intentionally left empty.
     */
    public void refreshPlayer() {
    }

    /**
     * start the video ad player and start running video.
     */
    @Override
    public void show() {
        // The play-click event is sent only once, before the presenter marks the ad started.
        if (!started) {
            fireEvent(VideoEvent.VIDEO_EVENT_PLAY_BUTTON_CLICK);
        }

        try {

            if (null == campaign) {
                finishAd();
            } else {
                // This also fetches the AudioManager and settles the muted flag, which the
                // prepared callback later uses to set the player gain.
                updateControlVisibility();


                // Streamed ads play the campaign's landing URL; cached ads play a local file whose
                // path comes from the campaign's formatted template.
                if (!usesCachedVideo) {
                    String videoURL = campaign.getLandingUrl();
                    startVideo(Uri.parse(videoURL));
                } else {
                    String videoURL = campaign.getFormattedTemplate(context.getApplicationContext(),
                            networkInfo.getId());

                    FileLogger.logDebug("videoUrl: " + videoURL);

                    File videoFile = new File(videoURL);
                    // A missing cached file is reported as a file error, and the ad closes as
                    // neither dismissed nor finished.
                    if (!videoFile.exists()) {
                        FileLogger.logDebug("Video File does not exist");
                        fireEvent(VideoEvent.VIDEO_EVENT_FILE_ERROR);
                        closeAd(false, false);
                    } else {
                        startVideo(Uri.parse(videoURL));
                    }
                }

                // The use date is written on a background thread; this check runs even after the
                // missing-file close above.
                if (networkInfo.isReady()) {
                    CommonUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            OfferRepository.updateUseDate(context, campaign);
                        }
                    });
                }


            }

        } catch (final IOException e) {
            FileLogger.logErrorThrowable("Video Player Initialization Failed !", e);
            FileLogger.logDebug("Cannot play this Ad");
            finishAd();
        } catch (final Throwable e1) {
            FileLogger.logErrorThrowable("getVideoURL Failed !", e1);
            fireEvent(VideoEvent.VIDEO_EVENT_FILE_ERROR);
            closeAd(false, false);
        }
    }

    /**
     * Besides pausing, this blocks resume, stops the volume observer and pauses the VR library's
     * rendering and sensors.
     */
    public void onActivityPause(Activity activity) {
        pausePlayback2();

        setResumeAllowed(false);
        context.getContentResolver().unregisterContentObserver(settingsObserver);

        if (null != vrLibrary) {
            vrLibrary.onPause(activity);
        }
    }

    /**
     * The VR library resumes before resumeVideo. The observer watches all of Settings.System with
     * descendants, so any system-setting change triggers syncMuteState.
     */
    public void onActivityResume(Activity activity) {
        setResumeAllowed(true);
        adLayout.getScreenLayout().getImgIcon360().setVisibility(View.VISIBLE);

        if (null != vrLibrary) {
            vrLibrary.onResume(activity);
        }

        resumeVideo();

        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
        adLayout.getTellalinSurfaceholder().setFormat(PixelFormat.OPAQUE);
    }

    /**
     * The host stopped: playback pauses at its position, and the kept player resumes from there.
     */
    public void onVideoReadyHook() {
        // Unlike pauseAd, this leaves resume allowed, so the next resumeVideo restarts playback.
        pausePlayback2();
    }

    public void onOrientationChanged(Activity activity) {
        if (null != vrLibrary) {
            vrLibrary.onOrientationChanged(activity);
        }
    }

    @Override
    public void resumeVideo() {

        // Playback stays paused while the feedback panel or the skip dialog covers the video.
        if (adLayout.getTellalinFeedbackLayout() != null && adLayout.getTellalinFeedbackLayout().isPanelVisible()) {
            return;
        }

        if (skipDialog != null && skipDialog.isShowing()) {
            return;
        }

        this.startPlayback();

        // The buffering indicator is hidden only for streamed video, and only once the player is
        // actually playing.
        if (!usesCachedVideo && isPlayingNow()) {
            setViewVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
        }
    }

    @Override
    public void pausePlayback() {
        // The pause event fires only when something was playing, unlike a direct pausePlayback2
        // call.
        if (isPlayingNow()) {
            pausePlayback2();
            fireEvent(VideoEvent.VIDEO_EVENT_PAUSE);
        }
    }


    /**
     * The mapping is inverted: true, meaning muted, unchecks the audio button, and false checks
     * it.
     */
    private void setAudioButtonState(final boolean state) {

        if (state) {
            adLayout.getScreenLayout().getTellalinAudioStateButton().setChecked(false);
        } else {
            adLayout.getScreenLayout().getTellalinAudioStateButton().setChecked(true);
        }

    }

    private void setMediaPlayerParameters(MediaPlayer player) {
        int audioValue = (muted) ? 0 : 1;
        player.setVolume(audioValue, audioValue);
    }

    /**
     * The two arguments become the left and right channel gains, 0 or 1 in practice; without a
     * player this does nothing.
     */
    private void setVolume(final int currentVolume, final int maxVolume) {
        if (null == mediaPlayer) return;
        mediaPlayer.setVolume(currentVolume, maxVolume);
    }


    /**
     * Unmuting also writes the system music volume, raised to at least 3 (e.g. 0 becomes 3, 7
     * stays 7), with no flags so no volume UI appears. Muting only zeroes the player gain and
     * leaves the system volume alone. Any throwable is logged.
     */
    @Override
    public void toggleMute(View view) {
        try {
            if (muted) {
                FileLogger.logDebug("UnMute The Player");
                fireEvent(VideoEvent.VIDEO_EVENT_UNMUTE);
                setVolume(1, 1);
                if (volume < 3) {
                    volume = 3;
                }
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                muted = false;
                setAudioButtonState(false);
                MoatTrackerManager.getInstance().getTracker().setPlayerVolume(false);
            } else {
                FileLogger.logDebug("Mute The Player");
                fireEvent(VideoEvent.VIDEO_EVENT_MUTE);
                setVolume(0, 0);
                muted = true;
                setAudioButtonState(true);
                MoatTrackerManager.getInstance().getTracker().setPlayerVolume(true);
            }
        } catch (Throwable ex) {
            FileLogger.logError("Mute Failed");
        }
    }

    @Override
    public void closeAd(final boolean fromWindowDismiss, final boolean isComplete) {
        // The saved stream volume is written back only when the presenter's closeVideo reports
        // true.
        if (closeVideo(fromWindowDismiss, isComplete)) {
            if (null != audioManager) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            }
        }
        FileLogger.logDebug("Video Closed");
    }

    /**
     * Prepare and initialize the video display and other configuration.
     *
     * @param vidUri - url/path/uri of the video media file.
     * @throws IOException - on exception.
     */
    private void startVideo(final Uri vidUri) throws IOException {
        // Does nothing without a player. Hotspot downloads start before the source is set, and the
        // outcome of prepareAsync arrives through the prepared or error listeners bound in
        // bindPlaybackControls.
        if (null == this.mediaPlayer) return;
        addHotspots();
        mediaPlayer.setDataSource(context, vidUri);
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onTimerTick(final long time) {
        // Progress is reported only while playing, so ticks during pauses or buffering are
        // dropped.
        if (isPlayingNow()) {
            onPlaybackProgress(getPlayheadMillis(), getDuration2());
        }
    }

    @Override
    public void onTimerFinished() {

    }

    /**
     * release the resources and data setup.
     */
    public void releasePlayer() {
        // The player is stopped only if playing, then released and dropped. savedPosition always
        // ends at 0, so a new player starts from the beginning.
        if (null != mediaPlayer) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            savedPosition = getPlayheadMillis();
            mediaPlayer.release();
            prepared = false;
            mediaPlayer = null;
        }
        savedPosition = 0;
    }

    @Override
    public boolean canSkipNow() {
        // Skipping is allowed only after the video has played to completion.
        return completed;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void bindPlaybackControls() {
        // Below API 17, buffering percentages drive the progress UI; from API 17 on, info codes
        // do. Returning true from onInfo marks each code as handled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
                    onBufferingUpdate2(percent);
                }
            });
        } else {
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(final MediaPlayer player, final int what, final int extra) {
                    onMediaInfo(what);
                    return true;
                }
            });
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                // prepared must be set before attachPlayer2, because its playback start path
                // checks it.
                prepared = true;
                attachPlayer2(mp);
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(final MediaPlayer mp) {
                completed = true;
                // Sent before the player is released, so getDuration2 still reads the live
                // duration.
                MoatTrackerManager.getInstance().getTracker().dispatchEvent2(context, AdEventType.AD_EVT_COMPLETE, getDuration2());

                if (null == mp) {
                    return;
                }

                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    mp.setOnBufferingUpdateListener(null);
                }
                mp.stop();
                mp.release();
                mediaPlayer = null;
                stopTimer();
                resetPlayback();
            }
        });

        adLayout.getTellalinPlayerContainer().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch is consumed; before preparation touches are simply swallowed instead
                // of reaching the VR library.
                if (!prepared) {
                    return true;
                }
                vrLibrary.forceTouchEvent(event);
                return true;
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not also invoke
                // the completion listener; the ad exits through the load-error path.
                FileLogger.logError("Media Player Error. what : " + what + " extra : " + extra);
                FileLogger.logError("error playing video media, try again later!");
                if (null != mp) {
                    mp.stop();
                    mp.release();
                    mediaPlayer = null;
                }
                stopTimer();
                finishAd();
                return true;
            }
        });

        bindButtonListeners();
    }

    @Override
    public void updateControlVisibility() {
        super.updateControlVisibility();
        if (null == audioManager) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (null != audioManager) {
                volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (volume == 0) {
                    muted = true;
                    setAudioButtonState(true);
                } else {
                    muted = false;
                    setAudioButtonState(false);
                }
            }
        }
        if (!viewConfig.isAudioEnabled()) {
            muted = true;
            setAudioButtonState(true);
        }
    }

    @Override
    public int getDuration2() {
        // Reports 0 until the player is prepared, which also keeps the timer length and progress
        // maximum at 0 before then.
        return (null != mediaPlayer && prepared) ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public long getRemainingMillis() {
        // Also stores the result in the inherited remainingMillis field; e.g. 30000 - 12000 gives
        // 18000.
        remainingMillis = (getDuration2() - getPlayheadMillis());
        return remainingMillis;
    }

    /**
     * Starts one asynchronous image download per campaign extension, so hotspots are added in
     * whatever order the downloads finish. On success, the place's name becomes the asset URL,
     * latitude becomes X and longitude becomes Y. Every hotspot shares the campaign's max bid as
     * height and bid floor as width. Failures are only logged.
     */
    private void addHotspots() {
        final List<Place> extensionList = campaign.getExtensions();
        final double height = campaign.getMaxBid();
        final double width = campaign.getBidFloor();
        for (Place pl : extensionList) {
            String imageUrl = pl.getAddress();
            new GetImageTask(context.getApplicationContext(), imageUrl, new GetImageTask.ImageCallback() {
                @Override
                public void onSuccess(Bitmap b) {
                    ImageAsset asset = new ImageAsset();
                    asset.setUrl(pl.getName());
                    asset.setX(pl.getLatitude());
                    asset.setY(pl.getLongitude());
                    asset.setBitmap(b);
                    asset.setHeight(height);
                    asset.setWidth(width);
                    addHotspot(asset);
                }

                @Override
                public void onFailure(String error) {
                    FileLogger.logError("HotSpot Error = " + error);
                }
            }).executeAsync();
        }
    }

    /**
     * Width is passed as maxRadius and height as minRadius to calculateLookAt, and every hotspot
     * is a fixed 4x4. Clicks are received but ignored, and the plugin goes into vrLibrary, so
     * setupPlayer must have run first.
     */
    private void addHotspot(final ImageAsset hotSpot) {
        double mCx = hotSpot.getX();
        double mCy = hotSpot.getY();
        double maxRadius = hotSpot.getWidth();
        double minRadius = hotSpot.getHeight();
        String name = hotSpot.getUrl();
        Bitmap bitmap = hotSpot.getBitmap();

        MDPosition position = MDPosition.newInstance();
        position.setPixelX(mCx)
                .setPixelY(mCy)
                .calculateLookAt(maxRadius, minRadius);
        MDHotspotBuilder hotspotBuilder = MDHotspotBuilder.create()
                .size(4f, 4f)
                .provider(new MDVRLibrary.IBitmapProvider() {
                    @Override
                    public void onProvideBitmap(MDVRLibrary.IBitmapCallback callback) {
                        callback.onProvideBitmap(bitmap);
                    }
                })
                .position(position)
                .listenClick(new MDVRLibrary.ITouchPickListener() {
                    @Override
                    public void onHotspotHit(MDHotspot hotspot, MotionEvent event) {
                    }
                });

        MDHotspotPlugin hotspotPlugin = new MDHotspotPlugin(hotspotBuilder);
        vrLibrary.addPlugin(hotspotPlugin);
    }


    /**
     * Builds a normal-display, motion-plus-touch video renderer on the layout's GL view, with
     * empty surface-ready and not-supported callbacks and a default director for each index.
     */
    private MDVRLibrary createVrLibrary(Activity activity) {
        return MDVRLibrary.with(activity)
                .displayMode(MDVRLibrary.DISPLAY_MODE_NORMAL)
                .interactiveMode(MDVRLibrary.INTERACTIVE_MODE_MOTION_WITH_TOUCH)
                .asVideo(new MDVRLibrary.IOnSurfaceReadyCallback() {
                    @Override
                    public void onSurfaceReady(final Surface surface) {
                    }
                })
                .ifNotSupport(new MDVRLibrary.INotSupportCallback() {
                    @Override
                    public void onNotSupport(int mode) {
                    }
                })
                .directorFactory(new MD360DirectorFactory() {
                    @Override
                    public MD360Director createDirector(int index) {
                        return MD360Director.builder().build();
                    }
                })
                .build((GLSurfaceView) adLayout.get360TellalinVideoView());
    }

}
