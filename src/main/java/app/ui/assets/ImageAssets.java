/*
 * Every getter draws a fresh bitmap through disc, so each call allocates a new one and callers may
 * keep or recycle it. getCloseButtonBitmap returns the same red drawing as getCloseIcon.
 */
package app.ui.assets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The player's icons: one solid disc each, in a colour that tells them apart.
 */
public class ImageAssets {

    /**
     * Draws the disc on a new 48 by 48 bitmap whose pixels start transparent.
     */
    public static Bitmap disc(int color) {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // Radius 22 around the centre (24, 24) leaves a 2-pixel margin on each side, so the
        // corners stay transparent.
        new Canvas(bitmap).drawCircle(24, 24, 22, paint);
        return bitmap;
    }

    public static Bitmap getCloseIcon() {
        return disc(Color.rgb(200, 40, 40));
    }

    public static Bitmap getCloseButtonBitmap() {
        return getCloseIcon();
    }

    public static Bitmap getPlayIcon() {
        return disc(Color.rgb(40, 160, 60));
    }

    public static Bitmap getPauseIcon() {
        return disc(Color.rgb(230, 160, 20));
    }

    public static Bitmap getReplayIcon() {
        return disc(Color.rgb(40, 90, 200));
    }

    public static Bitmap getInfoIcon() {
        return disc(Color.rgb(120, 120, 120));
    }

    public static Bitmap getBrandingIcon() {
        return disc(Color.rgb(140, 60, 170));
    }
}
