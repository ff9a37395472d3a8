/*
 * Declares video player events a host receives: errors, pause, start, info, buffering,
 * preparation, completion, fallback, mute changes and empty stops.
 */
package app.devicemonitor;

import android.media.MediaPlayer;

public interface PlayerHost {

    void onVideoError(String error);

    void onVideoPaused();

    void onVideoStarted();

    void onVideoInfo(int info);

    void onBufferProgress(int percent);

    void onMediaPrepared(MediaPlayer mp);

    void onVideoComplete();

    void onPlaybackFallback();

    void onMuteChanged(boolean muted);

    void onStopEmpty();
}
