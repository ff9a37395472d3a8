/* Stand-in for the IAB Open Measurement SDK (relocated as com.iab.omid.library.pokkt), which no registry serves: the members OmidManager calls. */
package com.iab.omid.library.pokkt.adsession;

import java.net.URL;

public final class VerificationScriptResource {
    public final String vendorKey, parameters;
    public final URL url;

    private VerificationScriptResource(String vendorKey, URL url, String parameters) {
        this.vendorKey = vendorKey;
        this.url = url;
        this.parameters = parameters;
    }

    public static VerificationScriptResource createVerificationScriptResourceWithParameters(String vendorKey, URL url, String parameters) {
        return new VerificationScriptResource(vendorKey, url, parameters);
    }

    public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(String vendorKey, URL url) {
        return new VerificationScriptResource(vendorKey, url, null);
    }
}
