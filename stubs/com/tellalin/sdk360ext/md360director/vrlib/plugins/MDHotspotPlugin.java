/* Stand-in for the 360-video module (MD360 player, relocated as com.tellalin.sdk360ext.md360director.vrlib), which is not part of this source: the members VideoAdView calls; it renders nothing. */
package com.tellalin.sdk360ext.md360director.vrlib.plugins;

import com.tellalin.sdk360ext.md360director.vrlib.model.MDHotspotBuilder;

public class MDHotspotPlugin {
    public final MDHotspotBuilder builder;

    public MDHotspotPlugin(MDHotspotBuilder builder) {
        this.builder = builder;
    }
}
