/* Stand-in for Google Mobile Ads (no served version has the API the app calls): a plain ad that shows a placeholder. */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
