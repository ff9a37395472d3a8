/*
 * Holds one SurfaceView, laid out over the whole view, for a CameraSource's preview. start stores
 * the source and sets startRequested, and startIfReady opens the camera only once surfaceAvailable
 * is also true, whether start or surfaceCreated comes first. The flag clears after a successful
 * start, so a surface created again later does not restart the camera unless start is called
 * again.
 */
package com.dalvifen.dictbox.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Holds the surface that shows a CameraSource's preview; the camera starts once both the start was
 * asked for and the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView surfaceView;
    /**
     * Stays true until CameraSource.start succeeds, so a failed or early start is tried again when
     * the surface appears.
     */
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    // A failure here is only logged; startRequested stays set for the next
                    // surfaceCreated.
                    Log.e(TAG, "Could not start camera source.", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Losing the surface does not stop the camera.
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    /** The overlay draws over this view by itself; its graphics are given in view coordinates. */
    public void start(CameraSource cameraSource, GraphicOverlay<?> overlay) throws IOException {
        if (cameraSource == null) {
            // A null source stops the current one before the field is cleared.
            stop();
        }
        this.cameraSource = cameraSource;
        if (cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            // If this throws, startRequested is not cleared.
            cameraSource.start(surfaceView.getHolder());
            startRequested = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child, the surface included, fills the whole view.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
