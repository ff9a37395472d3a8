/*
 * Pairs an image URL with its decoded Bitmap and a position and size held as doubles. With no
 * constructor, fields start at Java defaults, null and 0.0. Nothing here ties the bitmap to the
 * URL or checks the geometry.
 */
package b.a.e.m;

import android.graphics.Bitmap;

public class ImageAsset {
    public Bitmap bitmap;
    public double height;
    public String url;
    public double width;
    public double x;
    public double y;

    public String getUrl() {
        return url;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getY() {
        return y;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public double getWidth() {
        return width;
    }
}
