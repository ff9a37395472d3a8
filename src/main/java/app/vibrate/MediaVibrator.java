/*
 * Vibrates the device at set positions of a MediaPlayer's playback, using a table parsed from JSON
 * whose keys are positions in milliseconds and whose values are comma-separated vibration
 * patterns. initialize parses the table, then starts a HandlerThread loop that polls the player
 * about every 10 ms, plus the length of any pattern it just played. setMediaPlayer supplies the
 * player through a weak reference. stop and resume toggle polling, and release ends the loop and
 * quits the thread. The flags shared between threads are volatile, and the pattern map is filled
 * before the thread starts.
 */
package app.vibrate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;

import app.log.FileLogger;
import app.util.ValidationUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Vibrates as per media player's running position, using a background thread.
 */

public class MediaVibrator {

    static final String TAG = "a.a.e.v.a";

    /**
     * Key of the pattern chosen by the latest successful vibrateIfDue; the loop reads it to fetch
     * the pattern.
     */
    private long vibratePosition;
    /**
     * Key that last fired, which stops one key from firing again while the playhead stays within
     * 50 ms of it; null once the playhead moves further away.
     */
    private Long lastVibratedPosition;
    private volatile boolean enabled = true;
    private volatile boolean hasPlayer = false;
    private volatile boolean running = true;
    private Vibrator vibrator;
    private HashMap<Long, long[]> patterns = new HashMap<Long, long[]>();
    private WeakReference<MediaPlayer> playerRef;
    private final VibrationThread vibrationThread;
    private final String patternJson;

    /**
     * Only creates the thread; initialize starts it.
     */
    public MediaVibrator(final String threadName, final Context context, final String patternJson) {
        this.vibrationThread = new VibrationThread(threadName);
        this.patternJson = patternJson;
    }

    /**
     * Does nothing beyond logging without vibrator hardware. For example, {"1500":"0,200,100,200"}
     * maps key 1500 to [0,200,100,200]. Any parse error ends parsing, and the thread is then never
     * started.
     */
    public void initialize(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (null != vibrator && vibrator.hasVibrator()) {
            try {
                final JSONObject jsonObject = new JSONObject(patternJson);
                final Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    final String patternStr = jsonObject.optString(key, "");
                    final String[] patternsStrArr = patternStr.split(",");
                    if (patternsStrArr.length > 0) {
                        final long[] longPatterns = new long[patternsStrArr.length];
                        for (int i = 0; i < patternsStrArr.length; i++) {
                            // Blank entries keep the default 0 in their slot.
                            if (ValidationUtils.isNonEmpty(patternsStrArr[i])) {
                                longPatterns[i] = Long.parseLong(patternsStrArr[i].trim());
                            }
                        }
                        patterns.put(Long.parseLong(key.trim()), longPatterns);
                    }
                }
                vibrationThread.start();
                vibrationThread.postVibrationLoop();
            } catch (Throwable e) {
                FileLogger.logThrowable(e);
            }
        } else {
            FileLogger.logError("Vibrator is not supported by hardware");
        }
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        // A null argument is ignored and keeps the current player; the weak reference lets the
        // player be collected, after which polling finds nothing and never vibrates.
        if (mediaPlayer != null) {
            this.playerRef = new WeakReference<MediaPlayer>(mediaPlayer);
            this.hasPlayer = true;
        }
    }

    /**
     * Loops through the saved patterns and if a pattern position is same or closer than
     * 50ms to the running media, remembers that position as the one to vibrate for.
     *
     * @return true if vibration is due, false otherwise.
     */
    private boolean vibrateIfDue() {
        // For example, with key 1500 and the player at 1470, the distance is 30 ms, so it fires
        // and key 1500 is remembered. At 1490 it is skipped as already fired. A throwable from the
        // player, such as one from a released player, drops it until setMediaPlayer is called
        // again.
        try {
            if (hasPlayer && null != playerRef && null != playerRef.get()) {
                final int position = playerRef.get().getCurrentPosition();
                if (null != lastVibratedPosition && Math.abs(lastVibratedPosition - position) > 50) {
                    lastVibratedPosition = null;
                }
                /**
                 * Keeping threshold +-50ms to check if vibration is due.
                 */
                for (Long vibratePos : patterns.keySet()) {
                    if (!vibratePos.equals(lastVibratedPosition) && Math.abs(vibratePos - position) <= 50) {
                        vibratePosition = vibratePos;
                        lastVibratedPosition = vibratePos;
                        FileLogger.logDebug(TAG + " vibrate now : cur " + position + " vibratePos " + vibratePosition);
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            FileLogger.logErrorThrowable("MediaPlayer not available", e);
            hasPlayer = false;
            playerRef = null;
            return false;
        }
        return false;
    }

    @SuppressLint("MissingPermission")
    public void stop() {
        // After stop, resume re-enables polling, but hasPlayer stays false until a player is set
        // again.
        this.enabled = false;
        this.hasPlayer = false;
        if (null != vibrator) {
            vibrator.cancel();
        }
    }

    public void resume() {
        this.enabled = true;
    }

    public void release() {
        // Both loops exit on their next check, letting the posted runnable return so the looper
        // can quit.
        this.enabled = false;
        this.running = false;
        vibrationThread.quit();
    }

    private class VibrationThread extends HandlerThread {

        private Handler handler;

        VibrationThread(final String name) {
            super(name);
        }

        /**
         * The handler needs the thread's looper, so this must follow start. The posted runnable
         * then occupies the thread until release.
         */
        private void postVibrationLoop() {
            if (null == handler) {
                this.handler = new Handler(getLooper());
            }
            handler.post(new Runnable() {
                @Override
                @SuppressLint("MissingPermission")
                public void run() {
                    int duration;
                    while (running) {
                        while (enabled) {
                            // Base poll interval is 10 ms. After a vibration it grows by the
                            // pattern's total, e.g. [0,200,100,200] gives 510 ms, so the pattern
                            // plays out before the next poll.
                            duration = 10;
                            try {
                                if (null != vibrator && vibrateIfDue()) {
                                    final long[] pattern = patterns.get(vibratePosition);
                                    // A repeat index of -1 plays the pattern once.
                                    vibrator.vibrate(pattern, -1);
                                    for (int i = 0; i < pattern.length; i++) {
                                        duration += pattern[i];
                                    }
                                }
                            } catch (Throwable e) {
                                FileLogger.logErrorThrowable(TAG + " thread crash ", e);
                                // After a failure the sleep is skipped and polling retries at
                                // once.
                                continue;
                            }
                            try {
                                Thread.sleep(duration);
                            } catch (final Throwable ignore) {

                            }
                        }
                    }
                }
            });
        }
    }

}
