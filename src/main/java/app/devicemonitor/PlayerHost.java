package app.devicemonitor;

import android.media.MediaPlayer;

/**
 * Receives playback lifecycle events from a MediaPlayer-based player.
 */
public interface PlayerHost {

    void onTitleChanged(String title);

    void onPauseRequested();

    void onPlay();

    void onSeek(int quartile);

    void onBuffering(int value);

    void onPrepared(MediaPlayer mp);

    void onCompletion();

    void onError();

    void onPlayingChanged(boolean status);

    void onRelease();
}
