/*
 * A VideoView that plays an ad video and reports each player event to a PlayerHost. setListener
 * must be called before playback, because it registers this view for the MediaPlayer callbacks and
 * builds the volume observer, which notifies the listener. pause and resume keep the position and
 * the VIDEO_PLAYER_PAUSE or VIDEO_PLAYER_PLAY state. They also unregister and register the
 * observer for system settings, so volume changes are tracked only while playing. The completed
 * flag stops pause and resume from acting on a finished video until restart or start clears it.
 */
package app.ad.view;

import app.devicemonitor.PlayerHost;
import app.devicemonitor.SettingsObserver;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.widget.VideoView;

import app.log.FileLogger;
import app.ad.VideoPlayerState;
import app.ad.card.VideoAdPresenter;

/**
 * The type Video player view.
 */ // Custom video player
public class VideoPlayerView extends VideoView implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public PlayerHost listener;
    public SettingsObserver volumeObserver;
    public AudioManager audioManager;
    /**
     * Starts as VIDEO_PLAYER_NONE, so the first resume does not report a start; only a PAUSE to
     * PLAY change does.
     */
    public VideoPlayerState playerState = VideoPlayerState.VIDEO_PLAYER_NONE;
    /**
     * Filled in from the prepared, info and buffering callbacks, and cleared by suspend; setMuted
     * relies on it.
     */
    public MediaPlayer mediaPlayer;
    public boolean muted = false;
    public boolean hasError;
    public boolean completed = false;
    public VideoAdPresenter presenter;
    /**
     * Milliseconds from getCurrentPosition; resume seeks here, and restart resets it to 0.
     */
    public int savedPosition;
    /**
     * Stream music volume read from the AudioManager; it is refreshed by the observer and written
     * back to the stream by setMuted and suspend.
     */
    public int savedVolume;

    /**
     * Instantiates a new Video player view.
     *
     * @param context the context
     */
    public VideoPlayerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Sets listener.
     *
     * @param observer the observer
     */
    public void setListener(PlayerHost observer) {
        listener = observer;
        setOnPreparedListener(this);
        // The info listener exists only from API 17; older versions register for buffering updates
        // in onPrepared instead.
        if (Build.VERSION.SDK_INT >= 17) {
            setOnInfoListener(this);
        }
        setOnCompletionListener(this);
        setOnErrorListener(this);
        // Must come after listener is set, because the first volume read reports to it at once.
        initVolumeObserver();
    }

    /**
     * Sets muted.
     *
     * @param status the status
     */
    public void setMuted(boolean status) {
        // Setting volume may not work
        try {
            if (status) {
                muted = true;
                mediaPlayer.setVolume(1, 1);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            } else {
                muted = false;
                mediaPlayer.setVolume(0, 0);
            }
        } catch (Throwable t) {
            FileLogger.logError("Mute Failed");
        }
    }

    /**
     * Is completed boolean.
     *
     * @return the boolean
     */
    public boolean isCompleted() {
        return completed;
    }

    /**
     * Restart.
     */
    public void restart() {
        // completed is cleared first because resume does nothing while it is true.
        completed = false;
        savedPosition = 0;
        resume();
    }

    // Observe volume setting changes to update state
    public final void initVolumeObserver() {
        // The AudioManager and the starting volume are fetched only once; later calls just replace
        // the observer.
        if (audioManager == null) {
            audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            muted = savedVolume != 0;
            listener.onMuteChanged(muted);
        }
        // new Handler() binds to the calling thread's looper, so this must run on a looper thread
        // such as the UI thread.
        volumeObserver = new SettingsObserver(new Handler(), new SettingsObserver.OnChangeListener() {
            @Override
            public void onChange() {
                try {
                    if (audioManager == null)
                        return;

                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                    FileLogger.logInfo("Audio Current value " + savedVolume);

                    // A stream volume of 0 silences the player, and any positive volume restores
                    // full player volume; for example, volume 7 sets 1,1 and volume 0 sets 0,0.
                    if (savedVolume > 0) {
                        FileLogger.logDebug("UnMute The Player");
                        if (mediaPlayer != null) {
                            mediaPlayer.setVolume(1, 1);
                        }
                        muted = true;
                        listener.onMuteChanged(true);
                    } else if (savedVolume == 0) {
                        FileLogger.logDebug("Mute The Player");
                        if (mediaPlayer != null) {
                            mediaPlayer.setVolume(0, 0);
                        }
                        muted = false;
                        listener.onMuteChanged(false);
                    }
                } catch (Exception e) {
                    FileLogger.logErrorThrowable("Setting observer failed", e);
                }
            }
        });
    }

    /**
     * When the media content buffer updated
     */
    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
        mediaPlayer = player;
        listener.onBufferProgress(percent);
    }

    /**
     * When the playing media has completed
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        completed = true;
        // Saved so the final position is kept; later pause and resume calls return early while
        // completed is true.
        savedPosition = getCurrentPosition();
        listener.onVideoComplete();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        hasError = true;
        listener.onVideoError("MediaPlayer = " + player + "what = " + what + "extra = " + extra);
        // Returning false leaves the error unhandled, so MediaPlayer goes on to call onCompletion
        // as well.
        return false;
    }

    /**
     * Contains callback for the information about what is happening during the media playback.
     * available from Android API 17
     */
    @Override
    public boolean onInfo(MediaPlayer player, int what, int arg2) {
        mediaPlayer = player;
        listener.onVideoInfo(what);
        // Returning false marks the info as not consumed; it only informs the listener.
        return false;
    }

    /**
     * Called when video view is ready to play
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        mediaPlayer = player;
        if (Build.VERSION.SDK_INT < 17) {
            player.setOnBufferingUpdateListener(this);
        }
        listener.onMediaPrepared(player);
        // The black background covers the video surface, so it is cleared once the media is ready
        // and frames can show.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Notify the presenter of focus changes
        presenter.onFocusChanged(hasFocus);
    }

    /**
     * Helper function to pause the video
     */
    @Override
    public void pause() {

        // remove observer to setting resources
        getContext().getContentResolver().unregisterContentObserver(volumeObserver);
        // The observer is removed before this check, so even a finished video stops tracking
        // volume.
        if (completed)
            return;
        super.pause();
        // save current position
        savedPosition = getCurrentPosition();
        // The pause is reported only when leaving PLAY, so repeated pauses report once.
        if (playerState == VideoPlayerState.VIDEO_PLAYER_PLAY)
            listener.onVideoPaused();
        playerState = VideoPlayerState.VIDEO_PLAYER_PAUSE;
    }

    /**
     * Helper function to resume video playback
     */
    @Override
    public void resume() {
        if (completed)
            return;
        // Resumes from the saved position, which is 0 on the first play and after restart.
        seekTo(savedPosition);
        start();
        // add the volume observer to the settings
        ContentResolver contentResolver = getContext().getContentResolver();
        // Watches all of Settings.System, including child URIs, so volume changes reach the
        // observer while playing.
        contentResolver.registerContentObserver(
                Settings.System.CONTENT_URI, true,
                volumeObserver
        );
        // The current muted value is applied again after start, because the player may have been
        // recreated since it was last set.
        setMuted(muted);

        if (playerState == VideoPlayerState.VIDEO_PLAYER_PAUSE)
            listener.onVideoStarted();
        playerState = VideoPlayerState.VIDEO_PLAYER_PLAY;
    }

    /**
     * Sets presenter.
     *
     * @param presenter the presenter
     */ // Need a reference to notify back focus change
    public void setPresenter(VideoAdPresenter presenter) {
        this.presenter = presenter;
    }

    public void setVideoPlayerState(VideoPlayerState playerState) {
        // Only PLAY and PAUSE act; any other state leaves the player as it is.
        if (playerState == VideoPlayerState.VIDEO_PLAYER_PLAY) {
            resume();
        } else if (playerState == VideoPlayerState.VIDEO_PLAYER_PAUSE) {
            pause();
        }
    }

    @Override
    public void start() {
        super.start();
        // Starting clears completed, so pause and resume work again after a replay.
        completed = false;
        listener.onPlaybackFallback();
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        listener.onStopEmpty();
    }

    /**
     * Restores the saved volume before suspending
     */
    @Override
    public void suspend() {
        if (audioManager != null) {
            // The stream volume is written back before the player is released.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        }
        // Dropped so no later volume call touches a released player; the next onPrepared sets it
        // again.
        mediaPlayer = null;
        super.suspend();
    }
}
