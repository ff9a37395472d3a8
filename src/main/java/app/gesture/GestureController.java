/*
 * Runs a timed touch-gesture prompt over a host view. initLibrary downloads the gesture bundle and
 * unzips it into the cache folder pkt_gestures. loadGestures then loads the recognizer from that
 * folder and parses a gesture schedule keyed by start time. startGesture picks the gesture whose
 * time window contains the given time, covers parentView with a layer that holds a web view
 * showing the prompt GIF and an overlay that captures strokes, plays a background sound and starts
 * a countdown. A recognized stroke, or the countdown reaching its last second, leads to
 * showGestureResult, which shows a result GIF, fires a tracker and after one second lets
 * clearGesture tear the layer down.
 */
package app.gesture;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import b.a.e.m.AppPreferences;
import app.log.FileLogger;
import app.network.task.DownloadFileTask;
import app.network.task.FailedTrackerTask;
import app.util.CacheUtils;
import app.util.CommonUtils;
import app.util.ValidationUtils;
import app.util.ZipExtractor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class GestureController {

    /**
     * Sent with the success or failure tracker request in showGestureResult; set by loadGestures.
     */
    public String sessionId;
    /**
     * Background sound for the prompt; replaced on each attach and released by clearGesture when
     * still playing.
     */
    public MediaPlayer player;
    /**
     * Shows the prompt and result GIFs; removeGestureListener releases it and sets it to null, so
     * the next attach builds a new one.
     */
    public WebView webView;
    public ViewGroup parentView;
    public GestureListener listener;

    /**
     * True once releaseWebView has released the current web view, false again after a new one is
     * created; it stops a second release of the same view.
     */
    public boolean attached;
    /**
     * Full-size layer added to parentView while a prompt is shown; while it is non-null,
     * attachGestureListener refuses to attach another.
     */
    public RelativeLayout gestureLayer;

    /**
     * Gesture now being prompted, or null; showGestureResult and recognizeGesture do nothing
     * without it.
     */
    public GestureData activeGesture;
    /**
     * Gestures already shown, keyed by id; clearGesture moves activeGesture here.
     */
    public Hashtable<Long, GestureData> usedGestures;
    /**
     * Pending gestures keyed by start time; findGesture removes each one when it is picked, so a
     * gesture starts at most once per loaded schedule.
     */
    public Hashtable<Long, GestureData> gestures;

    /**
     * Recognizer loaded from the unzipped bundle by loadGestures; recognizeGesture calls it
     * directly.
     */
    public GestureLibrary gestureLibrary;
    /**
     * Holds either the prompt countdown from startTimer or the one-second result delay from
     * showGestureResult.
     */
    public CountDownTimer timer;

    /**
     * Events interception lets the overlay take touches from the views below once a stroke counts
     * as a gesture, and the multiple stroke type lets one gesture be drawn in several strokes
     * before it is reported.
     */
    public final GestureOverlayView createOverlay(Context context,
                                                  GestureOverlayView.OnGesturePerformedListener listener) {

        GestureOverlayView view = new GestureOverlayView(context);
        view.setEventsInterceptionEnabled(true);
        view.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
        view.setOrientation(GestureOverlayView.ORIENTATION_VERTICAL);
        view.addOnGesturePerformedListener(listener);

        return view;
    }

    /**
     * The transparent background lets the host content show around the GIF, and focus in touch
     * mode is turned off so touching the view does not give it focus.
     */
    public final WebView createWebView(Context context) {

        WebView webView = new WebView(context);
        webView.setFocusableInTouchMode(false);
        webView.setBackgroundColor(Color.TRANSPARENT);

        return webView;
    }

    /**
     * Each key of the gt object is a start time in milliseconds, matching the time passed to
     * startGesture. Each value gives the action name (atp), the timeout in ms (tmot, 5000 when
     * missing) and two tracker URLs. Entries whose value is not an object are skipped, and a
     * non-numeric key makes Long.parseLong throw, which loadGestures catches and reports through
     * onError.
     */
    public final Hashtable<Long, GestureData> parseGestures(JSONObject jsonGestures) {

        Hashtable<Long, GestureData> gestures = new Hashtable<>();
        Iterator<String> iterator = jsonGestures.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject jsonObject = jsonGestures.optJSONObject(key);
            if (jsonObject == null) {
                continue;
            }

            GestureData data = new GestureData();

            data.id = Long.parseLong(key);
            data.action = jsonObject.optString("atp");
            String message = jsonObject.optString("msg");
            data.timeout = jsonObject.optLong("tmot", 5000);

            data.successTracker = jsonObject.optString("success_tracker");
            data.failureTracker = jsonObject.optString("failure_tracker");

            gestures.put(data.id, data);
        }

        return gestures;
    }

    /**
     * Does nothing when no timer exists; setting the field to null lets later checks see that none
     * is running.
     */
    public final void cancelTimer() {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * A result of 0 means a wrong gesture and 1 a match; any other value is only stored, with no
     * GIF, tracker or listener call. The tracker request carries sessionId. The running countdown
     * is then replaced by a one-second timer whose end calls clearGesture, so the result stays on
     * screen for about a second.
     */
    public final void showGestureResult(int result) {

        if (activeGesture == null) {
            return;
        }

        String folder = webView.getContext().getCacheDir() + "/pkt_gestures";

        activeGesture.result = result;

        String trackingUrl = null;
        if (result == 0) {
            String path = folder + "/gestures_data/wrong.gif";
            loadGif(webView, path);

            trackingUrl = activeGesture.failureTracker;
            listener.onFailureTrack(activeGesture.action);
        } else if (result == 1) {
            String path = folder + "/gestures_data/banana.gif";
            loadGif(webView, path);

            trackingUrl = activeGesture.successTracker;
            listener.onSuccessTrack(activeGesture.action);
        }

        if (CommonUtils.isValidString(trackingUrl)) {
            new FailedTrackerTask(webView.getContext(), trackingUrl, sessionId).executeAsync();
        }

        // When this is reached from the prompt countdown's own onTick, cancelling it stops the
        // failure from being reported again on every later tick.
        timer.cancel();

        timer = new CountDownTimer(1000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // stop gesture listener.
                clearGesture();
            }
        };

        timer.start();
    }

    /**
     * If no window in the schedule contains time, nothing happens. Otherwise the listener's
     * onTimeout is called before the gesture becomes active and the countdown and overlay start.
     */
    public void startGesture(long time) {

        GestureData data = findGesture(time);
        if (data == null) {
            return; // no gesture found
        }

        if (listener != null) {
            FileLogger.logInfo("IMMERSION" + "listening for gesture: " + data.action);
            listener.onTimeout();
        }

        activeGesture = data;
        startTimer(activeGesture);
        attachGestureListener(activeGesture);
    }

    public final void attachGestureListener(GestureData gestureData) {

        // Only one prompt at a time: an existing layer means one is already attached.
        if (gestureLayer != null) {
            FileLogger.logInfo("attachGestureListenerWithItem: listener is already added!");
            return;
        }

        if (parentView == null || parentView.getContext() == null) {
            FileLogger.logError("attachGestureListenerWithItem: parent or context not available!");
            return;
        }

        gestureLayer = new RelativeLayout(parentView.getContext());

        parentView.addView(gestureLayer, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A newly created web view clears attached, so releaseWebView will release it later.
        if (webView == null) {
            // initialize webview.
            webView = createWebView(parentView.getContext());
            attached = false;
            gestureLayer.addView(webView, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        String folder = webView.getContext().getCacheDir() + "/pkt_gestures";
        // The prompt GIF is named after the action; for example, action swipe loads
        // gestures_data/swipe.gif from the unzipped bundle.
        String path = folder + "/gestures_data/" + gestureData.action + ".gif";
        loadGif(webView, path);

        GestureOverlayView gestureOverlay = createOverlay(parentView.getContext(),
                new GestureOverlayView.OnGesturePerformedListener() {
                    @Override
                    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
                        recognizeGesture(gesture);
                    }
                }
        );
        // The overlay is added after the web view, so it sits on top and receives the strokes.
        gestureLayer.addView(gestureOverlay, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Any earlier player is stopped and released first; if the sound file cannot be read, the
        // error is logged and the prompt continues without sound.
        try {
            if (player != null) {
                player.stop();
                player.release();

                player = null;
            }
            player = new MediaPlayer();
            player.setDataSource(folder + "/gestures_data/bg_humm.mp3");
            player.prepare();
            player.start();
        } catch (IOException ex) {
            FileLogger.logThrowable(ex);
        }
    }

    public final void loadGif(WebView webView, String path) {

        String htmlData = "<html><body>" +
                "    <table width='100%' height='100%'>" +
                "        <tr>" +
                "            <td align='center' valign='center'>" +
                "                <img src='" + TextUtils.htmlEncode(path) + "'>" +
                "            </td>" +
                "        </tr>" +
                "    </table>" +
                "</body></html>";

        webView.loadDataWithBaseURL("file:///", htmlData, "text/html", null, null);
    }

    /**
     * Returns and removes the first pending gesture whose window [id, id + timeout + 2000)
     * contains time. For id 10000 and timeout 5000 the window runs from 10000 to 16999, so time
     * 12000 matches and the stored timeout becomes 7000, which startTimer then uses. When windows
     * overlap, the Hashtable enumeration order decides, and that order is unspecified.
     */
    public final GestureData findGesture(long time) {

        if (gestures == null || gestures.size() < 1) {
            return null;
        }

        Enumeration<Long> iterator = gestures.keys();
        while (iterator.hasMoreElements()) {
            boolean found = false;

            long id = iterator.nextElement();
            GestureData data = gestures.get(id);

            long timeout = data.timeout + 2000; // add 2 seconds.
            found = time >= id && time < (id + timeout);

            if (found) {
                data.timeout = timeout;
                gestures.remove(id);

                return data;
            }
        }

        return null;
    }

    /**
     * Runs for gestureData.timeout ms with 100 ms ticks; the first tick with at most 1000 ms left
     * reports a failure, and showGestureResult replaces this timer. onFinish therefore clears the
     * gesture only when that replacement did not happen, for example when activeGesture was
     * already null.
     */
    public final void startTimer(GestureData gestureData) {

        timer = new CountDownTimer(gestureData.timeout, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

                if (millisUntilFinished <= 1000) {
                    showGestureResult(0); // failure
                }
            }

            @Override
            public void onFinish() {

                clearGesture();
            }
        };

        timer.start();
    }

    public boolean hasActiveGesture() {
        return activeGesture != null;
    }

    /**
     * The gesture is archived and the listener told before the timer, layer and web view are torn
     * down; the player is stopped only if it is still playing.
     */
    public final void clearGesture() {

        if (activeGesture != null) {

            usedGestures.put(activeGesture.id, activeGesture);
            activeGesture = null;
        }

        listener.onGestureDone();
        cancelTimer();
        removeGestureListener();

        if (player != null && player.isPlaying()) {
            player.stop();
            player.release();
            player = null;
        }
    }

    public void setListener(GestureListener listener) {
        this.listener = listener;
    }

    /**
     * Needs both the layer and the parent; the web view is released and set to null so the next
     * attach builds a fresh one.
     */
    public final void removeGestureListener() {

        if (gestureLayer == null) {
            FileLogger.logInfo("removeGestureListener: listener is not added!");
            return;
        }

        if (parentView == null) {
            FileLogger.logInfo("removeGestureListener: parent is not available!");
            return;
        }

        gestureLayer.removeView(webView);
        releaseWebView(webView);
        webView = null;

        parentView.removeView(gestureLayer);
        gestureLayer = null;
    }

    /**
     * The "attached" flag is set after a release and cleared when the next web view is created, so
     * each web view is released once. destroy is called only above KitKat.
     */
    public final void releaseWebView(WebView webView) {

        if (webView != null && !attached) {
            webView.clearHistory();

            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.loadUrl("about:blank");

            webView.onPause();
            webView.removeAllViews();
            webView.destroyDrawingCache();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                webView.destroy();
            }

            this.webView = null;
            attached = true;
        }
    }

    /**
     * Downloads the bundle as pkt_gestures_data.zip and unzips it into cacheDir/pkt_gestures; the
     * fetch time is stored only when unzipping succeeds, and the zip is deleted either way. A
     * download failure is only logged. loadGestures reads the files this unpacks.
     */
    public void initLibrary(final Context context, String gesturesUrl) {

        final String folder = context.getCacheDir() + "/pkt_gestures";

        DownloadFileTask task = new DownloadFileTask(context, gesturesUrl, "pkt_gestures_data.zip", "",
                new DownloadFileTask.ProgressListener() {
                    @Override
                    public void onSuccess(String path) {

                        ZipExtractor extractor = new ZipExtractor(path, folder);
                        try {
                            extractor.unzip();
                            AppPreferences.getSharedInstance(context).setLastGestureFetched(
                                    System.currentTimeMillis());
                        } catch (Exception ex) {
                            FileLogger.logErrorThrowable("failed to load gesture library!", ex);
                        }

                        CacheUtils.deleteFile(path);
                    }

                    @Override
                    public void onFailure(String error) {
                        FileLogger.logError("failed to initialize library!");
                    }

                    @Override
                    public void onProgress(double i) {

                    }
                }
        );

        task.executeAsyncSerial();
    }

    /**
     * If the library is missing or fails to reload, it is rebuilt from gestures_data/gestures; if
     * that also fails, onError is called and no schedule is parsed. An empty message changes
     * nothing and calls no listener method. A message without gt keeps the old schedule but still
     * stores sessionId and calls onFinish2.
     */
    public void loadGestures(Context context, String message, String sessionId) {

        boolean loaded = gestureLibrary == null ? false : gestureLibrary.load();

        if (!loaded) {
            try {
                String folder = context.getCacheDir() + "/pkt_gestures";
                gestureLibrary = GestureLibraries.fromFile(folder + "/gestures_data/gestures");
                loaded = gestureLibrary.load();
                if (!loaded) {
                    listener.onError("gesture library in not loaded, failed to init gestures!");
                    return;
                }
            } catch (Exception ex) {
                FileLogger.logErrorThrowable("failed to load gesture library!", ex);
                listener.onError("Failed to init gestures!");
                return;
            }
        }

        if (ValidationUtils.isNonEmpty(message)) {

            try {
                JSONObject jsonObject = new JSONObject(message);
                jsonObject = jsonObject.optJSONObject("gt");
                if (jsonObject != null) {
                    this.gestures = parseGestures(jsonObject);
                    // usedGestures is reset together with each new schedule.
                    this.usedGestures = new Hashtable<>();
                }

                this.sessionId = sessionId;
                listener.onFinish2();
            } catch (Throwable ex) {
                FileLogger.logThrowable(ex);
                listener.onError("failed to initialize gestures!");
            }
        }
    }

    /**
     * Only the top prediction counts, and only with a score above 1.0; a weaker stroke gives no
     * result and the countdown keeps running. The action comparison ignores case.
     */
    public final void recognizeGesture(Gesture gesture) {

        if (activeGesture == null) {
            FileLogger.logError("no active gesture, failed to process!");
            return;
        }

        ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);

        if (predictions.size() > 0 && predictions.get(0).score > 1.0) {

            String action = predictions.get(0).name;

            boolean matched = activeGesture.action.equalsIgnoreCase(action);
            showGestureResult(matched ? 1 : 0);
        }
    }

    public void setParent(ViewGroup parent) {
        this.parentView = parent;
    }

    /**
     * onTimeout is called when a gesture starts being prompted, onGestureDone from clearGesture,
     * onFinish2 after loadGestures parses a message, onSuccessTrack and onFailureTrack from
     * showGestureResult with the action, and onError when loading the library or the message
     * fails.
     */
    public interface GestureListener {

        void onTimeout();

        void onGestureDone();

        void onFinish2();

        void onSuccessTrack(String action);

        void onFailureTrack(String action);

        void onError(String error);
    }

    /**
     * Inner class tied to a controller instance. id is the window start from the JSON key; timeout
     * is in ms and grows by 2000 when the gesture is picked; result stays -1 until
     * showGestureResult sets it.
     */
    public class GestureData {

        public long id;
        public long timeout;

        public String action;
        public int result = -1;

        public String successTracker;
        public String failureTracker;
    }
}
