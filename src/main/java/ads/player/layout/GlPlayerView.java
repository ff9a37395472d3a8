package ads.player.layout;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.View;

import app.util.ApiConstants;

public class GlPlayerView extends AdPlayerLayout {
    public SurfaceHolder surfaceHolder;

    public GlPlayerView(Context context){
        super(context);
    }

    @Override
    public View getTellalinPlayerView() {
        // Builds a new surface each call and keeps its holder, so getTellalinSurfaceholder returns
        // null until this has run and then the holder of the latest view.
        GLSurfaceView playerView = new GLSurfaceView(context);
        surfaceHolder = playerView.getHolder();
        playerView.setId(ApiConstants.requestCodeOne);
        return playerView;
    }

    @Override
    public SurfaceHolder getTellalinSurfaceholder() {
        return surfaceHolder;
    }
}
