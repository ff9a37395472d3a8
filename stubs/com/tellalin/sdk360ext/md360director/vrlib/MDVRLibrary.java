/* Stand-in for the 360-video module (MD360 player, relocated as com.tellalin.sdk360ext.md360director.vrlib), which is not part of this source: the members VideoAdView calls; it renders nothing. */
package com.tellalin.sdk360ext.md360director.vrlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.Surface;

import com.tellalin.sdk360ext.md360director.vrlib.model.MDHotspot;
import com.tellalin.sdk360ext.md360director.vrlib.plugins.MDHotspotPlugin;

import java.util.ArrayList;
import java.util.List;

public class MDVRLibrary {
    public static final int DISPLAY_MODE_NORMAL = 101;
    public static final int INTERACTIVE_MODE_MOTION_WITH_TOUCH = 5;

    public interface IBitmapCallback { void onProvideBitmap(Bitmap bitmap); }
    public interface IBitmapProvider { void onProvideBitmap(IBitmapCallback callback); }
    public interface ITouchPickListener { void onHotspotHit(MDHotspot hotspot, MotionEvent event); }
    public interface IOnSurfaceReadyCallback { void onSurfaceReady(Surface surface); }
    public interface INotSupportCallback { void onNotSupport(int mode); }

    public final GLSurfaceView view;
    public final List<MDHotspotPlugin> plugins = new ArrayList<>();

    MDVRLibrary(GLSurfaceView view) {
        this.view = view;
    }

    public static Builder with(Activity activity) {
        return new Builder();
    }

    public void onTextureResize(float width, float height) {}
    public void notifyPlayerChanged() {}
    public void onPause(Context context) {}
    public void onResume(Context context) {}
    public void onOrientationChanged(Activity activity) {}
    public void onDestroy() {}

    public boolean forceTouchEvent(MotionEvent event) {
        return false;
    }

    public void addPlugin(MDHotspotPlugin plugin) {
        plugins.add(plugin);
    }

    public static class Builder {
        /**
         * Each builder setter here returns the builder without keeping its argument, so the
         * asVideo callback is never given a Surface and the display, interactive and director
         * settings have no effect; the real builder keeps these settings for build and hands the
         * video Surface to that callback once it is ready.
         */
        public Builder displayMode(int mode) { return this; }
        public Builder interactiveMode(int mode) { return this; }
        public Builder asVideo(IOnSurfaceReadyCallback callback) { return this; }
        public Builder ifNotSupport(INotSupportCallback callback) { return this; }
        public Builder directorFactory(MD360DirectorFactory factory) { return this; }

        public MDVRLibrary build(GLSurfaceView view) {
            return new MDVRLibrary(view);
        }
    }
}
