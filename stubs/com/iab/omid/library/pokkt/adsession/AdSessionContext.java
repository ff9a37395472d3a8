/* Stand-in for the IAB Open Measurement SDK (relocated as com.iab.omid.library.pokkt), which no registry serves: the members OmidManager calls. */
package com.iab.omid.library.pokkt.adsession;

import android.webkit.WebView;

import java.util.List;

public final class AdSessionContext {
    public final Partner partner;
    public final WebView webView;
    public final String omidJs;
    public final List<VerificationScriptResource> verificationScriptResources;

    private AdSessionContext(Partner partner, WebView webView, String omidJs, List<VerificationScriptResource> resources) {
        this.partner = partner;
        this.webView = webView;
        this.omidJs = omidJs;
        this.verificationScriptResources = resources;
    }

    /**
     * The customReferenceData argument is dropped in both factories here, whereas the real context
     * keeps it for the session.
     */
    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView, String customReferenceData) {
        return new AdSessionContext(partner, webView, null, null);
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJs, List<VerificationScriptResource> resources, String customReferenceData) {
        return new AdSessionContext(partner, null, omidJs, resources);
    }
}
