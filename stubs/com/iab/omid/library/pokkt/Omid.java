/* Stand-in for the IAB Open Measurement SDK (relocated as com.iab.omid.library.pokkt), which no registry serves: the members OmidManager calls. */
package com.iab.omid.library.pokkt;

import android.content.Context;

public final class Omid {
    public static boolean active;

    public static String getVersion() {
        return "1.2.0";
    }

    public static boolean isCompatibleWithOmidApiVersion(String version) {
        return version != null && version.startsWith("1.");
    }

    public static boolean activateWithOmidApiVersion(String version, Context context) {
        active = isCompatibleWithOmidApiVersion(version) && context != null;
        return active;
    }
}
