package app.ad;

/**
 * Video Player State
 * Different States of Player
 */
public enum VideoPlayerState {

    /**
     * Declaration order defines ordinal values.
     */
    VIDEO_PLAYER_NONE, VIDEO_PLAYER_PLAY, VIDEO_PLAYER_PAUSE
}
