/*
 * Callback contract with four playback hooks for an ad view.
 */
package app.api;

public interface AdViewCallback {
    void onPause();

    void onResume();

    void onMute();

    void onUnmute();
}
