/*
 * Declares a position tracker with listener, display rotation, start, stop and release controls.
 */
package app.devicemonitor;

import app.orientation.PositionListener;

public interface AdListener2 {
    void setListener(PositionListener positionListener);
    void setDisplayRotation(int rotation);
    void stopTracking();
    void startTracking();
    void release();
}
