/* Stand-in for the AR viewer module (com.tellalin.sdk.ar.viewer), which is not part of this source: the members the SDK calls; this device has no AR, so nothing is shown. */
package com.tellalin.sdk.ar.viewer;

import android.content.Context;
import android.view.View;

public class TellalinARDirector {
    public static final TellalinARDirector instance = new TellalinARDirector();

    public static TellalinARDirector getInstance() {
        return instance;
    }

    public boolean checkARCoreSupported(Context context) {
        return false;
    }

    public boolean showCurrentAd(Context context, View overlay, String html) {
        return checkARCoreSupported(context);
    }
}
