/* Stand-in for MoPub (the served SDK loads and reports custom events only through its own ad server, which cannot be had): called members only. */
package com.mopub.common;

public class MoPubReward {
    private final String label;
    private final int amount;

    private MoPubReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }

    public static MoPubReward success(String label, int amount) {
        return new MoPubReward(label, amount);
    }

    public String getLabel() {
        return label;
    }

    public int getAmount() {
        return amount;
    }
}
