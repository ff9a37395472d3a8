/* Stand-in for Google Mobile Ads (no served version has the API the app calls): a plain ad that shows a placeholder. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
