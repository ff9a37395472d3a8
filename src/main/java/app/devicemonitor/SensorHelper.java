/*
 * Listens to the accelerometer, and to the magnetometer when present, and turns readings into
 * three kinds of listener events: shakes, tilt directions and heading changes. start registers one
 * shared SensorEventListener for both sensors, and every event is ignored while registered is
 * false, including after stop clears it. A reading is processed only when more than 100 ms have
 * passed since the last processed one, and each event kind also has its own minimum gap. The
 * string setters keep the old gap or threshold when the text is empty or not an integer. The
 * availability checks cache their answers in nullable Booleans.
 */
package app.devicemonitor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.api.MraidListener;
import app.log.FileLogger;
import app.util.ValidationUtils;

import java.util.List;


/**
 * This class creates a sensor listener and detects device shaking or on any changes at orientation change
 */
public class SensorHelper {
    public SensorManager sensorManager;
    /**
     * Null means not yet checked. The availability methods fill these on their first call with a
     * non-null context.
     */
    public Boolean magnetometerAvailable;
    public Boolean accelerometerAvailable;
    /**
     * Holds azimuth, pitch and roll in radians, replaced by a new array on each successful
     * rotation matrix. Each slot stays -1 until that first happens.
     */
    public float[] orientation = new float[]{-1, -1, -1};
    public float accelerationX = 0;
    public float accelerationY = 0;
    public float accelerationZ = 0;
    public MraidListener listener;
    /**
     * This is the minimum change in the summed acceleration of all three axes, in m/s², that
     * counts as a shake.
     */
    public int shakeThreshold = 25;
    /**
     * These three fields are the minimum gaps, in milliseconds, between reported shakes,
     * directions and heading changes, respectively.
     */
    public int shakeInterval = 500;
    public int directionInterval = 200;
    public int rotationInterval = 100;
    /**
     * Checked at the top of every sensor event. Only the accelerometer's registerListener result
     * sets it, and stop clears it.
     */
    public boolean registered = false;
    /**
     * One instance serves both sensors. It keeps the latest copy of each sensor's values and the
     * nanosecond timestamps of the last processed reading and of the last shake, direction and
     * rotation checks.
     */
    public final SensorEventListener sensorListener = new SensorEventListener() {
        // Each flag marks a fresh reading from its sensor since the last heading computation. Both
        // are cleared when a heading is computed.
        public boolean magnetometerReady = false;
        public boolean accelerometerReady = false;
        public float[] magnetometerValues = null;
        public float[] accelerometerValues = null;
        public long timestamp = 0;
        public long elapsed = 0;
        public long lastUpdate = 0;
        public long lastShakeTime = 0;
        public long lastDirectionTime = 0;
        public long lastRotationTime = 0;
        public float lastAzimuth = 0;
        public float lastX = 0;
        public float lastY = 0;
        public float lastZ = 0;
        public float shakeForce = 0;

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (!registered) return;
            switch (event.sensor.getType()) {
                case Sensor.TYPE_MAGNETIC_FIELD:
                    magnetometerReady = true;
                    // Values are cloned because the framework may reuse event objects for later
                    // readings.
                    magnetometerValues = event.values.clone();
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    accelerometerReady = true;
                    accelerometerValues = event.values.clone();
                    break;
            }
            timestamp = event.timestamp;

            // Magnetometer events alone compute nothing, because an accelerometer reading is
            // needed for the baselines.
            if (!accelerometerReady) return;

            accelerationX = accelerometerValues[0];
            accelerationY = accelerometerValues[1];
            accelerationZ = accelerometerValues[2];

            // The first accelerometer reading only seeds the timestamps and baseline axes, so no
            // event can fire on it.
            if (lastUpdate == 0) {
                lastUpdate = timestamp;
                lastShakeTime = timestamp;
                lastDirectionTime = timestamp;
                lastRotationTime = timestamp;
                lastX = accelerationX;
                lastY = accelerationY;
                lastZ = accelerationZ;
                return;
            }

            // Converts nanoseconds to milliseconds. A skipped reading does not move the baseline,
            // so the next comparison still spans over 100 ms.
            elapsed = (timestamp - lastUpdate) / 1000000;

            if (elapsed > 100) {
                // Compares the sum of the three axes with the previous sum, so opposite changes on
                // different axes cancel out. Example: axes 30, 5 and 9.8 after 1, 5 and 9.8 give
                // |44.8 - 15.8| = 29, which is above the default 25.
                shakeForce = Math.abs((accelerationX + accelerationY + accelerationZ - lastX - lastY - lastZ));
                if (Float.compare(shakeForce, shakeThreshold) > 0) {
                    FileLogger.logDebug("shake force "+shakeForce);
                    if ((timestamp - lastShakeTime) / 1000000 >= shakeInterval) { // minimum gap in milliseconds between two reported shakes
                        FileLogger.logDebug("shake interval "+((timestamp - lastShakeTime) / 1000000));
                        listener.onVolumeChanged(shakeForce);

                    }
                    // This advances on every over-threshold reading, reported or not. A shake is
                    // therefore reported only after at least shakeInterval ms without one, and
                    // continuous shaking stays suppressed.
                    lastShakeTime = timestamp;
                }

                // The baseline moves to the current reading, so the next shake is measured against
                // the last processed reading.
                lastX = accelerationX;
                lastY = accelerationY;
                lastZ = accelerationZ;
                lastUpdate = timestamp;

                // A direction is chosen only when the X and Y magnitudes differ by more than 2.
                // The larger axis wins, and its sign picks the side: for example x = -6 and y = 1
                // give RIGHT. As with shakes, lastDirectionTime advances on every qualifying
                // reading, so the gap is measured from the last tilted reading.
                if (Float.compare(Math.abs(Math.abs(accelerationX) - Math.abs(accelerationY)), (float) 2) > 0) {
                    if ((timestamp - lastDirectionTime) / 1000000 >= directionInterval) {
                        if (Math.abs(accelerationX) > Math.abs(accelerationY)) {
                            if (accelerationX < 0) {
                                listener.onSetDimensions("RIGHT", accelerationX, accelerationY, accelerationZ);
                            } else if (accelerationX > 0) {
                                listener.onSetDimensions("LEFT", accelerationX, accelerationY, accelerationZ);
                            }
                        } else {
                            if (accelerationY < 0) {
                                listener.onSetDimensions("TOP", accelerationX, accelerationY, accelerationZ);
                            } else if (accelerationY > 0) {
                                listener.onSetDimensions("BOTTOM", accelerationX, accelerationY, accelerationZ);
                            }
                        }

                    }
                    lastDirectionTime = timestamp;
                }

                // A heading needs fresh readings from both sensors, so without a magnetometer this
                // branch never runs.
                if (accelerometerReady && magnetometerReady) {
                    // Returning early leaves both flags set, so the heading is retried on the next
                    // processed reading.
                    if ((timestamp - lastRotationTime) / 1000000 < rotationInterval) {
                        return;
                    }
                    // Clearing accelerometerReady also makes later magnetometer events return
                    // early until the next accelerometer event arrives.
                    magnetometerReady = accelerometerReady = false;
                    float[] r = new float[9];
                    float[] i = new float[9];
                    // getRotationMatrix returns false when the readings give no matrix, for
                    // example in free fall. In that case no heading is reported, but
                    // lastRotationTime still advances.
                    if (SensorManager.getRotationMatrix(r, i, accelerometerValues, magnetometerValues)) {
                        orientation = new float[3];
                        SensorManager.getOrientation(r, orientation);
                        // orientation contains: azimuth, pitch and roll
                        // Azimuth runs from -PI to PI, so a turn across that seam is the short way round.
                        float azimuthChange = Math.abs(orientation[0] - lastAzimuth);
                        // Reports only when the heading has moved at least 0.3 rad. For example,
                        // going from 3.1 to -3.1 gives a raw change of 6.2, but the short way
                        // round is about 0.08, so nothing fires. lastAzimuth moves only on a
                        // report, so slow drift builds up until it crosses the threshold.
                        if (Math.min(azimuthChange, (float) (2 * Math.PI) - azimuthChange) >= 0.3f) {
                            lastAzimuth = orientation[0];
                            listener.onAlphaChanged(orientation[0]);
                        }
                    }

                    lastRotationTime = timestamp;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Fetches the sensor manager as a side effect and caches the answer. A null context caches
     * false, while a missing sensor service returns false uncached, so a later call tries again.
     */
    public boolean isMagnetometerAvailable(Context context) {
        if (magnetometerAvailable == null) {
            if (context != null) {
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager == null) {
                    return false;
                }
                List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
                magnetometerAvailable = list.size() > 0;
            } else {
                magnetometerAvailable = false;
            }
        }
        return magnetometerAvailable;
    }

    /**
     * Follows the same caching rules. It also fills the magnetometer cache with the same context
     * before returning.
     */
    public boolean isAccelerometerAvailable(Context context) {
        if (accelerometerAvailable == null) {
            if (context != null) {
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager == null) {
                    return false;
                }
                List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
                accelerometerAvailable = list.size() > 0;
            } else {
                accelerometerAvailable = false;
            }
        }
        isMagnetometerAvailable(context);
        return accelerometerAvailable;
    }

    /**
     * Registers the shared listener on the first accelerometer and on the first magnetometer, if
     * there is one, both at game rate. With no accelerometer nothing is registered, the listener
     * is not stored and registered keeps its previous value.
     */
    public void start(Context context, MraidListener listener) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) return;
        List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (list.size() > 0) {
            Sensor s = list.get(0);
            registered = sensorManager.registerListener(sensorListener, s, SensorManager.SENSOR_DELAY_GAME);
            List<Sensor> list1 = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
            if (list1.size() > 0) {
                FileLogger.logDebug("Magnetic sensors found");
                sensorManager.registerListener(sensorListener, list1.get(0), SensorManager.SENSOR_DELAY_GAME);
            } else {
                FileLogger.logDebug("Magnetic sensors not found");
            }

            this.listener = listener;
        }
    }

    /**
     * Text that is not an integer is caught and logged, which keeps the previous value. Empty text
     * is ignored.
     */
    public void setRotationInterval(String interval) {
        try {
            if (ValidationUtils.isNonEmpty(interval)) {
                rotationInterval = Integer.parseInt(interval);
            }
        } catch (Throwable th) {
            FileLogger.logThrowable(th);
        }
    }

    /**
     * Each value is parsed on its own, so a bad threshold does not block a valid interval. For
     * example, ("30", "x") sets the threshold to 30 and keeps the old interval.
     */
    public synchronized void setThresholdAndInterval(String threshold, String interval) {

        try {
            if (ValidationUtils.isNonEmpty(threshold)) {
                int threhold = Integer.parseInt(threshold);
                shakeThreshold = threhold;
            }

        } catch (Throwable th) {
            FileLogger.logThrowable(th);
        }

        try {
            if (ValidationUtils.isNonEmpty(interval)) {
                int threhold = Integer.parseInt(interval);
                shakeInterval = threhold;
            }
        } catch (Throwable th) {
            FileLogger.logThrowable(th);
        }
    }

    public boolean isActive() {
        return registered;
    }

    /**
     * Clearing registered first makes any event still being delivered return immediately.
     */
    public void stop() {
        registered = false;
        try {
            if (sensorManager != null) {
                FileLogger.logDebug("Stop Accelerometer manager");
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception ex) {
            FileLogger.logErrorThrowable("Stop Accelerometer manager failed", ex);
        }
    }

    /**
     * Uses the same parse rules as the other setters. The new gap applies from the next tilted
     * reading.
     */
    public void setDirectionInterval(String interval) {
        synchronized (this) {
            try {
                if (ValidationUtils.isNonEmpty(interval)) {
                    int threhold = Integer.parseInt(interval);
                    directionInterval = threhold;
                }
            } catch (Throwable th) {
                FileLogger.logThrowable(th);
            }
        }
    }
}
