/* Stand-in for the AR viewer module (com.tellalin.sdk.ar.viewer), which is not part of this source: the members the SDK calls; this device has no AR, so nothing is shown. */
package com.tellalin.sdk.ar.viewer;

import android.content.Context;
import android.widget.FrameLayout;

public class BaseTellalinARViewLayout extends FrameLayout {
    public BaseTellalinARViewLayout(Context context) {
        super(context);
    }
}
