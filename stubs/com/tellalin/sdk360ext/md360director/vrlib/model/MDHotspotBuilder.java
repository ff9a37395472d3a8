/* Stand-in for the 360-video module (MD360 player, relocated as com.tellalin.sdk360ext.md360director.vrlib), which is not part of this source: the members VideoAdView calls; it renders nothing. */
package com.tellalin.sdk360ext.md360director.vrlib.model;

import com.tellalin.sdk360ext.md360director.vrlib.MDVRLibrary;

public class MDHotspotBuilder {
    public MDPosition position;
    public MDVRLibrary.IBitmapProvider provider;
    public MDVRLibrary.ITouchPickListener clickListener;

    public static MDHotspotBuilder create() {
        return new MDHotspotBuilder();
    }

    public MDHotspotBuilder size(float width, float height) {
        return this;
    }

    public MDHotspotBuilder provider(MDVRLibrary.IBitmapProvider provider) {
        this.provider = provider;
        return this;
    }

    public MDHotspotBuilder position(MDPosition position) {
        this.position = position;
        return this;
    }

    public MDHotspotBuilder listenClick(MDVRLibrary.ITouchPickListener listener) {
        this.clickListener = listener;
        return this;
    }
}
