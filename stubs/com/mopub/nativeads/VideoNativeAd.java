/* Stand-in for MoPub (the served SDK loads and reports custom events only through its own ad server, which cannot be had): called members only. */
package com.mopub.nativeads;

import android.view.View;

/**
 * A native ad that plays in a MediaLayout; once destroyed it is invalidated.
 */
public abstract class VideoNativeAd extends BaseNativeAd {
    private boolean invalidated;

    public void prepare(View view) {
    }

    public void clear(View view) {
    }

    public void destroy() {
        invalidated = true;
    }

    public void render(MediaLayout mediaLayout) {
    }

    public boolean isInvalidated() {
        return invalidated;
    }
}
