/* Stand-in for Google Mobile Ads (no served version has both the API the app calls and the older one the ad SDK's AdMob adapters call): a plain ad that shows a placeholder. */
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
