package app.devicemonitor;

import app.orientation.PositionListener;

/**
 * Receives item, progress and playback state changes from an ad.
 */
public interface AdListener2 {
    void onItemChanged(PositionListener positionListener);
    void onProgress(int progress);
    void onPause();
    void onStart();
    void onStop();
}
