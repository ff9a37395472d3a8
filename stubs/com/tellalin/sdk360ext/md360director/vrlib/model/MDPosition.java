/* Stand-in for the 360-video module (MD360 player, relocated as com.tellalin.sdk360ext.md360director.vrlib), which is not part of this source: the members VideoAdView calls; it renders nothing. */
package com.tellalin.sdk360ext.md360director.vrlib.model;

public class MDPosition {
    public double pixelX, pixelY;

    public static MDPosition newInstance() {
        return new MDPosition();
    }

    public MDPosition setPixelX(double x) {
        pixelX = x;
        return this;
    }

    public MDPosition setPixelY(double y) {
        pixelY = y;
        return this;
    }

    public MDPosition calculateLookAt(double maxRadius, double minRadius) {
        return this;
    }
}
