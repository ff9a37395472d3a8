/* Stand-in for MoPub (the served SDK loads and reports custom events only through its own ad server, which cannot be had): called members only. */
package com.mopub.nativeads;

import android.content.Context;
import android.widget.RelativeLayout;

/** The part of a native ad's view that holds its media. */
public class MediaLayout extends RelativeLayout {
    public MediaLayout(Context context) {
        super(context);
    }
}
