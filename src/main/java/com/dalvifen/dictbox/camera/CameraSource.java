/*
 * Opens a camera with requested settings, shows its preview and takes still pictures. The builder
 * writes straight into one private instance and build returns it. start calls createCamera, which
 * picks the first camera with the requested facing and applies the closest preview size and
 * frame-rate range, the orientation, focus and flash, then previews on the holder. cameraLock
 * guards the camera across start, stop, setFlashMode, zoom, takePicture and the picture callback.
 * After stop, start opens the camera again with the same settings.
 */
package com.dalvifen.dictbox.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * Opens one camera of the device (android.hardware.Camera), shows its preview on a surface and
 * takes still pictures, with the preview size, frame rate, flash and focus modes asked for through
 * its builder when the camera supports them.
 */
public class CameraSource {
    private static final String TAG = "CameraSource";

    /** Receives each picture taken, decoded. */
    public interface CameraCallback {
        void onBitmapCaptured(Bitmap bitmap);
    }

    public interface ShutterCallback {
        void onShutter();
    }

    /** Receives the JPEG bytes of a picture taken. */
    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    private final Context context;
    private final CameraCallback callback;
    /**
     * Defaults used when the builder sets nothing: the back camera, 1024x768 and 30 fps, each
     * matched to the closest supported value.
     */
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private float requestedFps = 30.0f;
    /**
     * Null flash or focus mode leaves the camera's own setting.
     */
    private String flashMode;
    private String focusMode;
    /**
     * Guards camera against calls from different threads, including the picture callback.
     */
    private final Object cameraLock = new Object();
    private Camera camera;

    private CameraSource(Context context, CameraCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static class CameraSourceBuilder {
        /**
         * The builder keeps a reference to the instance it builds, so builder setters called after
         * build still change it.
         */
        private final CameraSource source;

        public CameraSourceBuilder(Context context, CameraCallback callback) {
            source = new CameraSource(context, callback);
        }

        public CameraSourceBuilder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public CameraSourceBuilder setRequestedPreviewSize(int width, int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public CameraSourceBuilder setRequestedFps(float fps) {
            source.requestedFps = fps;
            return this;
        }

        public CameraSourceBuilder setFlashMode(String mode) {
            source.flashMode = mode;
            return this;
        }

        public CameraSourceBuilder setFocusMode(String mode) {
            source.focusMode = mode;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }

    /** Opens the camera, if it is not open yet, and starts its preview on the given surface. */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        synchronized (cameraLock) {
            // Calling start on an open camera does nothing; the new holder is ignored.
            if (camera == null) {
                camera = createCamera();
                try {
                    camera.setPreviewDisplay(holder);
                    camera.startPreview();
                } catch (IOException | RuntimeException e) {
                    // On failure the camera is released and cleared so the next start opens it
                    // anew; the exception still reaches the caller.
                    camera.release();
                    camera = null;
                    throw e;
                }
            }
        }
        return this;
    }

    /** Stops the preview and closes the camera; start opens it again. */
    public void stop() {
        synchronized (cameraLock) {
            if (camera != null) {
                // The preview is stopped before the camera is released.
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Same as stop: start can open the camera again afterwards.
     */
    public void release() {
        stop();
    }

    public Camera getCamera() {
        // Read without the lock; null whenever the camera is closed.
        return camera;
    }

    public void setFlashMode(String mode) {
        synchronized (cameraLock) {
            // The mode is stored even with the camera closed, so createCamera applies it on the
            // next start; parameters are only pushed when the device supports the mode.
            flashMode = mode;
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                if (applyFlashMode(parameters)) {
                    camera.setParameters(parameters);
                }
            }
        }
    }

    /** Zooms by the factor of a pinch: 2 moves up by the whole zoom range, 0.5 down by half of it. */
    public void zoom(float scale) {
        synchronized (cameraLock) {
            if (camera == null) {
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isZoomSupported()) {
                return;
            }
            int max = parameters.getMaxZoom();
            // With max 30 and zoom 10, scale 1.5 gives 10 + 0.5 * 30 = 25, and scale 0.5 gives 10
            // - 15 = -5, clamped to 0.
            int zoom = Math.round(parameters.getZoom() + (scale - 1) * max);
            parameters.setZoom(Math.max(0, Math.min(max, zoom)));
            camera.setParameters(parameters);
        }
    }

    /**
     * Takes a picture; the JPEG goes to the picture callback and, decoded, to the camera callback.
     * The preview starts again afterwards, as taking a picture stops it.
     */
    public void takePicture(final ShutterCallback shutter, final PictureCallback picture) {
        synchronized (cameraLock) {
            if (camera == null) {
                return;
            }
            // No raw-data callback is passed; only the shutter and JPEG callbacks are used.
            camera.takePicture(new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    if (shutter != null) {
                        shutter.onShutter();
                    }
                }
            }, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera cam) {
                    if (picture != null) {
                        picture.onPictureTaken(data);
                    }
                    if (callback != null && data != null) {
                        // The callback gets the result of BitmapFactory.decodeByteArray, which is
                        // null when the bytes cannot be decoded.
                        callback.onBitmapCaptured(BitmapFactory.decodeByteArray(data, 0, data.length));
                    }
                    // The callback runs after takePicture has returned and left the outer lock, so
                    // the lock is taken again and the camera checked, since stop may have closed
                    // it in between.
                    synchronized (cameraLock) {
                        if (camera != null) {
                            camera.startPreview();
                        }
                    }
                }
            });
        }
    }

    private Camera createCamera() throws IOException {
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        // No camera with the requested facing ends in IOException; camera stays null in start.
        if (cameraId == -1) {
            throw new IOException("Could not find the requested camera");
        }
        Camera cam = Camera.open(cameraId);
        Camera.Parameters parameters = cam.getParameters();

        Camera.Size size = closestSize(parameters.getSupportedPreviewSizes());
        // closestSize gives null when the camera reports no sizes; the preview size then stays as
        // it is.
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }

        // The picture is rotated by the angle between the camera sensor and the screen, and the
        // preview turned to match.
        int degrees = 0;
        // ROTATION_0 falls through the switch and leaves degrees at 0.
        switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        int angle;
        int displayAngle;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera with orientation 270 on a screen at rotation 0: angle 270, displayAngle
            // (360 - 270) % 360 = 90. Back camera with orientation 90 at rotation 90: angle (90 -
            // 90 + 360) % 360 = 0, and the preview is turned the same.
            angle = (info.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360; // mirrored
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        parameters.setRotation(angle);
        cam.setDisplayOrientation(displayAngle);

        if (focusMode != null) {
            List<String> modes = parameters.getSupportedFocusModes();
            if (modes != null && modes.contains(focusMode)) {
                parameters.setFocusMode(focusMode);
            } else {
                // An unsupported focus mode is only logged; the camera keeps its default.
                Log.i(TAG, "Focus mode " + focusMode + " is not supported on this device");
            }
        }
        // The result is ignored here because setParameters runs once below anyway.
        applyFlashMode(parameters);
        cam.setParameters(parameters);
        return cam;
    }

    /**
     * Returns whether the mode was set, so setFlashMode calls setParameters only when something
     * changed.
     */
    private boolean applyFlashMode(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFlashModes();
        if (flashMode != null && modes != null && modes.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
            return true;
        }
        return false;
    }

    private Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Distance is the sum of the width and height differences: asking for 1024x768,
                // 1280x720 scores 256 + 48 = 304 and 960x720 scores 64 + 48 = 112, so 960x720
                // wins. On a tie the earlier size stays, since the comparison is strict.
                int diff = Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
                if (diff < bestDiff) {
                    best = size;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    private int[] closestFpsRange(List<int[]> ranges) {
        // Ranges are in frames per second times 1000.
        int fps = (int) (requestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (ranges != null) {
            for (int[] range : ranges) {
                // For 30000, the range 15000 to 30000 scores 15000 and 30000 to 30000 scores 0, so
                // the fixed 30 fps range is chosen.
                int diff = Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                        + Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                if (diff < bestDiff) {
                    best = range;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }
}
