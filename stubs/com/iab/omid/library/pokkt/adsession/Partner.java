/* Stand-in for the IAB Open Measurement SDK (relocated as com.iab.omid.library.pokkt), which no registry serves: the members OmidManager calls. */
package com.iab.omid.library.pokkt.adsession;

public final class Partner {
    public final String name, version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static Partner createPartner(String name, String version) {
        if (name == null || name.isEmpty() || version == null || version.isEmpty())
            throw new IllegalArgumentException("partner name and version are required");
        return new Partner(name, version);
    }
}
