/*
 * Tracks device tilt from the accelerometer and tells a PositionListener whether the device is
 * held at an expected angle. start registers for sensor events, and each event passes through
 * onSensorChanged into processSensorData, which accumulates absolute gravity values and derives
 * roll and pitch. About once per second, while no listener is set, it learns a baseline from the
 * averaged magnitudes. Once a listener is set and tracking is on, it instead compares the baseline
 * heading with the live angles through updatePosition and calls onInPosition or onOutOfPosition.
 * The rotation recorded in setListener selects landscape or portrait rules from AngleThresholds,
 * and release clears the state for the next session.
 */
package app.orientation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import app.AdSdk;
import app.log.FileLogger;
import b.a.e.m.AppPreferences;
import app.devicemonitor.AdListener2;

public class OrientationTracker implements SensorEventListener, AdListener2 {

    /**
     * Being static, this count is shared by every instance; it counts events since the last
     * resetAverages and is the divisor for the baseline averages.
     */
    public static long sampleCount = 0L;
    public final AngleThresholds thresholds;
    public static AdListener2 instance;
    /**
     * Holds computeRoll of the latest X and Z gravity, 0 to 359 degrees.
     */
    public double rollAngle;
    public SensorManager sensorManager;
    public PositionListener listener;
    /**
     * Holds computePitch of the latest Y and Z gravity, in the same range.
     */
    public double pitchAngle;
    /**
     * These are running sums of absolute gravity per axis since the last reset; dividing by
     * sampleCount gives averageX and averageY.
     */
    public double sumAbsX;
    public double sumAbsY;
    public double sumAbsZ;
    public double averageX;
    public double averageY;
    /**
     * Gravity Z at the last baseline sample, paired with the averages in computeHeading.
     */
    public double referenceZ;
    public long lastUpdateTime;
    public long lastEventTime;
    /**
     * Time of the last in-position result, or of start or reset; time spent out of position is
     * measured from it against resetIntervalMs.
     */
    public long lastStableTime;
    /**
     * Set from setListener or setDisplayRotation, it picks landscape or portrait rules; the -1
     * left by release matches neither, so those checks fail.
     */
    public int displayRotation;
    /**
     * In milliseconds; the two-minute default is replaced in start by the stored pause duration.
     */
    public int resetIntervalMs = 120000;
    public float[] sensorValues = new float[3];
    /**
     * Rotation when sensing began, used to choose the axis swap in computeHeading; -1 matches no
     * case there and leaves the offsets at zero.
     */
    public int startRotation = -1;
    public float gravityX = 0.0f;
    public float gravityY = 0.0f;
    public float gravityZ = 0.0f;
    /**
     * Set by resetAverages, and while it is true updatePosition reports in position; within this
     * class only release clears it.
     */
    public boolean resetPending = false;
    public int positionState = -1; // -1 = unknown, 0 = reset, 1 = near average, 2 = facing user, 3 = flat

    public OrientationTracker() {
        this.thresholds = new AngleThresholds();
    }

    @Override
    public void release() {
        // The current rotation becomes the frame for the next baseline, and -1 disables the angle
        // checks until setListener runs.
        startRotation = getDisplayRotation();
        displayRotation = -1;
        // The order matters: resetAverages sets resetPending true and positionState 0, so the two
        // assignments after it must follow to leave a cleared state.
        resetAverages();
        resetPending = false;
        positionState = -1;
        listener = null;
    }

    @Override
    public void setListener(PositionListener listener) {
        this.listener = listener;
        // The rotation at attach time fixes which threshold family isFacingUser and isNearAverage
        // use for this session.
        displayRotation = getDisplayRotation();
    }

    /**
     * Returns the angle of the vector (-x, -z) in degrees, rounded to whole degrees and moved from
     * -180..180 into 0..359. Example: x 0 and z 9.8 give atan2 of −180, which becomes 180; x −9.8
     * and z 0 give 90.
     */
    public final double computeRoll(double rollOffsetX, double rollOffsetZ) {
        double roll = Math.round(Math.toDegrees(Math.atan2(-rollOffsetX, -rollOffsetZ)));
        return (roll < 0.0) ? 360.0 + roll : roll;
    }

    /**
     * Checks run in a fixed priority, and true means in position: a pending reset first, then
     * nearness to the baseline, then facing the user when X or Y gravity is noticeable, then
     * flatness. Each branch logs only when positionState changes, so the log records transitions.
     */
    public final boolean updatePosition(double averagePosition) {
        if (resetPending) {
            if (positionState != 0) {
                FileLogger.logDebug("DevicePosition = reset enabled");
                positionState = 0;
            }
            return true;
        }
        if (isNearAverage(averagePosition)) {
            if (positionState != 1) {
                FileLogger.logDebug("DevicePosition = close to average : avgInclination :" + averagePosition);
                positionState = 1;
            }
            return true;
        }

        // Math.round on a float gives an int, so this asks whether |X| or |Y| is at least 0.5;
        // when both are below that, the device counts as flat and only the angle comparison
        // applies.
        if (Math.abs(Math.round(gravityX)) > 0 || Math.abs(Math.round(gravityY)) > 0) {
            if (isFacingUser(false)) {
                if (positionState != 2) {
                    FileLogger.logDebug("DevicePosition = facing user");
                    positionState = 2;
                }
                return true;
            }
        } else if (isAngleChanged(getCurrentRollAngle(), averagePosition)) {
            if (positionState != 3) {
                FileLogger.logDebug("DevicePosition = has become flat");
                positionState = 3;
            }
            return false;
        }

        return false;
    }

    /**
     * Treats start and end as an arc on the circle. The span from start to end is folded into
     * 0..359, and at 180 or more the bounds swap so the other arc is tested. Example: 60 to 310
     * spans 250, swaps to 310..60, and because start exceeds end the test becomes angle ≥ 310 or
     * angle ≤ 60. In contrast, 95 to 265 spans 170 and tests 95 ≤ angle ≤ 265.
     */
    public final boolean isInCircularRange(double angle, double startAngle, double endAngle) {
        double span = ((endAngle - startAngle) % 360.0 + 360.0) % 360.0;
        if (span >= 180.0) {
            double tmp = endAngle;
            endAngle = startAngle;
            startAngle = tmp;
        }
        if (startAngle <= endAngle) {
            return angle >= startAngle && angle <= endAngle;
        }
        return angle >= startAngle || angle <= endAngle;
    }

    /**
     * displayRotation picks the family, the live rotation picks the threshold set, and the sign of
     * gravity Z picks the negative or positive primary range. In landscape the primary axis is
     * pitch and the second is roll, and portrait reverses them. With usePrimaryAxisOnly, as
     * isNearAverage passes, only the primary range is checked; otherwise both ranges must hold.
     */
    public final boolean isFacingUser(boolean usePrimaryAxisOnly) {
        int currentRotation = getDisplayRotation();
        if (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270) {
            int startAngle, endAngle, secondStart, secondEnd;
            if (currentRotation == Surface.ROTATION_90) {
                if (gravityZ < 0) {
                    startAngle = thresholds.getLandscapeNegativeStart();
                    endAngle = thresholds.getLandscapeNegativeEnd();
                } else {
                    startAngle = thresholds.getLandscapePositiveStart();
                    endAngle = thresholds.getLandscapePositiveEnd();
                }
                secondStart = thresholds.getLandscapeSecondStart();
                secondEnd = thresholds.getLandscapeSecondEnd();
            } else if (currentRotation == Surface.ROTATION_270) {
                if (gravityZ < 0) {
                    startAngle = thresholds.getReverseLandscapeNegativeStart();
                    endAngle = thresholds.getReverseLandscapeNegativeEnd();
                } else {
                    startAngle = thresholds.getReverseLandscapePositiveStart();
                    endAngle = thresholds.getReverseLandscapePositiveEnd();
                }
                secondStart = thresholds.getReverseLandscapeSecondStart();
                secondEnd = thresholds.getReverseLandscapeSecondEnd();
            } else {
                // Other rotation: zero ranges
                startAngle = endAngle = secondStart = secondEnd = 0;
            }

            if (usePrimaryAxisOnly) {
                if (isInRange(pitchAngle, startAngle, endAngle)) {
                    return true;
                }
            } else {
                if (isInRange(rollAngle, secondStart, secondEnd) &&
                    isInRange(pitchAngle, startAngle, endAngle)) {
                    return true;
                }
            }
        } else if (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180) {
            int startAngle, endAngle, secondStart, secondEnd;
            if (currentRotation == Surface.ROTATION_0) {
                if (gravityZ < 0) {
                    startAngle = thresholds.getPortraitNegativeStart();
                    endAngle = thresholds.getPortraitNegativeEnd();
                } else {
                    startAngle = thresholds.getPortraitPositiveStart();
                    endAngle = thresholds.getPortraitPositiveEnd();
                }
                secondStart = thresholds.getPortraitSecondStart();
                secondEnd = thresholds.getPortraitSecondEnd();
            } else if (currentRotation == Surface.ROTATION_180) {
                if (gravityZ < 0) {
                    startAngle = thresholds.getReversePortraitNegativeStart();
                    endAngle = thresholds.getReversePortraitNegativeEnd();
                } else {
                    startAngle = thresholds.getReversePortraitPositiveStart();
                    endAngle = thresholds.getReversePortraitPositiveEnd();
                }
                secondStart = thresholds.getReversePortraitSecondStart();
                secondEnd = thresholds.getReversePortraitSecondEnd();
            } else {
                // A live rotation outside the recorded family gives 0..0 ranges, which match only
                // an angle of exactly 0.
                startAngle = endAngle = secondStart = secondEnd = 0;
            }

            if (usePrimaryAxisOnly) {
                if (isInRange(rollAngle, startAngle, endAngle)) {
                    return true;
                }
            } else {
                if (isInRange(rollAngle, startAngle, endAngle) &&
                    isInRange(pitchAngle, secondStart, secondEnd)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps averageX and averageY into the frame of displayRotation by swapping and negating them.
     * For rotations 0, 90 and 180 the two flags act only together, since either one true gives the
     * same result; for 270, compensateX wins over compensateY. Any other rotation returns zeros.
     * Example: rotation 90, both flags false, averages X 2 and Y 7 give offsets 2 and −7.
     */
    public final double[] computeOffsets(boolean compensateX, boolean compensateY) {
        double offsetX = 0.0;
        double offsetY = 0.0;

        if (displayRotation == Surface.ROTATION_0) {
            offsetX = (compensateY || compensateX) ? averageX : averageY;
            offsetY = (compensateY || compensateX) ? averageY : averageX;
        }
        if (displayRotation == Surface.ROTATION_90) {
            offsetX = (compensateY || compensateX) ? averageY : averageX;
            offsetY = -((compensateY || compensateX) ? averageX : averageY);
        }
        if (displayRotation == Surface.ROTATION_180) {
            offsetX = (compensateY || compensateX) ? -averageX : -averageY;
            offsetY = -((compensateY || compensateX) ? averageY : averageX);
        }
        if (displayRotation == Surface.ROTATION_270) {
            offsetX = compensateX ? -averageY : (compensateY ? averageY : -averageX);
            offsetY = compensateX ? averageX : (compensateY ? -averageX : averageY);
        }

        return new double[]{offsetX, offsetY};
    }

    public final double computePitch(double pitchOffsetY, double pitchOffsetZ) {
        double pitch = Math.round(Math.toDegrees(Math.atan2(-pitchOffsetY, -pitchOffsetZ)));
        return (pitch < 0.0) ? 360.0 + pitch : pitch;
    }

    @Override
    public void setDisplayRotation(int rotation) {
        this.displayRotation = rotation;
    }

    /**
     * Builds a window of ±30 degrees around the baseline and wraps each bound into 0..360.
     * Example: baseline 10 gives bounds −20 and 40, which become 340 and 40, and isInCircularRange
     * then accepts angles ≥ 340 or ≤ 40. Landscape tests roll and portrait tests pitch, and in
     * both the primary facing range must also hold.
     */
    public final boolean isNearAverage(double baselinePosition) {
        int tolerance = 30;
        double startRoll = baselinePosition - tolerance;
        double endRoll = baselinePosition + tolerance;

        // Both pairs of bounds are computed the same way; landscape uses the first pair and
        // portrait the second.
        double startAngle = startRoll < 0 ? startRoll + 360 : startRoll > 360 ? startRoll - 360 : startRoll;
        double endAngle = endRoll < 0 ? endRoll + 360 : endRoll > 360 ? endRoll - 360 : endRoll;

        startRoll = startRoll < 0 ? 360 + startRoll : startRoll > 360 ? startRoll - 360 : startRoll;
        endRoll = endRoll < 0 ? 360 + endRoll : endRoll > 360 ? endRoll - 360 : endRoll;

        if (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270) {
            if (isInRange(rollAngle, startAngle, endAngle) && isFacingUser(true)) {
                return true;
            }
        } else if (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180) {
            if (isInRange(pitchAngle, startRoll, endRoll) && isFacingUser(true)) {
                return true;
            }
        }

        return false;
    }

    public final boolean isInRange(double value, double lower, double upper) {
        return isInCircularRange(value, lower, upper);
    }

    /**
     * Both branches make the same exact comparison; the rotation check only makes a
     * displayRotation outside 0 to 270 report no change.
     */
    public final boolean isAngleChanged(double startAngle, double currentAngle) {
        if (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270) {
            if (startAngle != currentAngle) {
                return true;
            }
        } else if (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180) {
            if (startAngle != currentAngle) {
                return true;
            }
        }

        return false;
    }

    /**
     * Turns the baseline averages into one angle that can be compared with getCurrentRollAngle.
     * startRotation picks the offset flags; then portrait display rotations take pitch from the Y
     * offset and referenceZ, and all others take roll from the X offset. Example: averageY 0 and
     * referenceZ −9 in portrait give a pitch of 0.
     */
    public final double computeHeading() {
        double[] offsets = new double[2];

        if (startRotation == Surface.ROTATION_0) {
            offsets = computeOffsets(true, false);
        } else if (startRotation == Surface.ROTATION_90) {
            offsets = computeOffsets(false, false);
        } else if (startRotation == Surface.ROTATION_180) {
            offsets = computeOffsets(false, true);
        } else if (startRotation == Surface.ROTATION_270) {
            offsets = computeOffsets(false, false);
        }

        double ratioX = offsets[0];
        double ratioY = offsets[1];

        return (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180)
            ? computePitch(ratioY, referenceZ)
            : computeRoll(ratioX, referenceZ);
    }

    /**
     * The live counterpart of computeHeading, with the same axis choice applied to the latest raw
     * gravity; it returns 0 when displayRotation is in neither family.
     */
    public final double getCurrentRollAngle() {
        if (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270) {
            return computeRoll(gravityX, gravityZ);
        } else if (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180) {
            return computePitch(gravityY, gravityZ);
        }
        return 0.0;
    }

    /**
     * Reads the default display's rotation through the SDK context, and reports ROTATION_0 when
     * there is no context or WindowManager.
     */
    public final int getDisplayRotation() {
        if (AdSdk.getInstance().getContext() != null) {
            WindowManager windowManager = (WindowManager) AdSdk.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                return windowManager.getDefaultDisplay().getRotation();
            }
        }
        return Surface.ROTATION_0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Every event updates gravity, the sums and both angles; only the once-per-second gate below
     * decides whether anything is evaluated.
     */
    public final void processSensorData() {
        gravityX = sensorValues[0];
        gravityY = sensorValues[1];
        gravityZ = sensorValues[2];

        sumAbsX += Math.abs(gravityX);
        sumAbsY += Math.abs(gravityY);
        sumAbsZ += Math.abs(gravityZ);

        rollAngle = computeRoll(gravityX, gravityZ);
        pitchAngle = computePitch(gravityY, gravityZ);

        // The gate runs on event timestamps, so evaluation happens about once per 1000 ms whatever
        // the sensor rate, and lastUpdateTime advances on every path through it.
        if (lastEventTime - lastUpdateTime >= 1000) {
            if (listener == null) {
                // With no listener the tracker is in baseline mode, taking the mean absolute X and
                // Y rounded to whole units and the latest Z as reference. Example: sums of 20.0
                // and 90.0 over 10 samples give 2 and 9.
                averageX = Math.round(sumAbsX / sampleCount);
                averageY = Math.round(sumAbsY / sampleCount);
                referenceZ = gravityZ;
            } else if (tracking) {
                double avgPosition = computeHeading();
                if (updatePosition(avgPosition)) {
                    listener.onInPosition();
                    lastStableTime = lastEventTime;
                }else {
                    listener.onOutOfPosition();
                    // The baseline is reset only after being out of position for at least
                    // resetIntervalMs since the last in-position moment; resetAverages also sets
                    // resetPending, so the next evaluation reports in position.
                    if ((lastEventTime - lastStableTime) >= resetIntervalMs) {
                        resetAverages();
                    }
                }
            }
            lastUpdateTime = lastEventTime;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        // Every event is counted, including non-accelerometer ones, and the averages divide by
        // this count.
        sampleCount++;
        lastEventTime = System.currentTimeMillis();

        if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Only accelerometer events replace the stored values; other events reprocess the last
            // reading.
            sensorValues = event.values.clone();
        }

        if (sensorValues != null) {
            processSensorData();
        }
    }

    /**
     * Clears the sums and the shared count, marks a reset as pending, and restarts the
     * out-of-position timer at the latest event time. averageX, averageY and referenceZ keep their
     * old values until baseline mode recomputes them.
     */
    public final void resetAverages() {
        sumAbsX = 0.0;
        sumAbsY = 0.0;
        sumAbsZ = 0.0;
        sampleCount = 0;
        resetPending = true;
        positionState = 0;
        lastStableTime = lastEventTime;
    }

    /**
     * Set by startTracking and stopTracking and off by default, so setting a listener alone
     * produces no callbacks.
     */
    public boolean tracking = false;

    @Override
    public void startTracking() {
        tracking = true;
    }

    @Override
    public void stopTracking() {
        tracking = false;
    }

    /**
     * Does nothing without the SDK context, and returns before registering if the sensor service
     * or accelerometer is missing, leaving startRotation unchanged.
     */
    public void start() {
        if (AdSdk.getInstance().getContext() != null) {
            instance = this;
            lastStableTime = System.currentTimeMillis();
            sensorManager = (SensorManager) AdSdk.getInstance().getContext().getSystemService(Context.SENSOR_SERVICE);

            if (sensorManager == null) return;

            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            if (accelerometer == null) return;

            // The stored pause duration is multiplied by 1000 to match the millisecond timestamps
            // it is compared against.
            resetIntervalMs = 1000 * AppPreferences.getSharedInstance(AdSdk.getInstance().getContext()).getViewablityPauseDuration();

            if (sensorManager != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
            // The rotation at registration becomes the frame for the baseline learned before a
            // listener is set.
            startRotation = getDisplayRotation();
        }
    }
}
