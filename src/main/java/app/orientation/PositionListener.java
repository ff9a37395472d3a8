/*
 * Receives OrientationTracker's once-per-second in-position or out-of-position result.
 */
package app.orientation;

public interface PositionListener {

  void onOutOfPosition();

  void onInPosition();
}
