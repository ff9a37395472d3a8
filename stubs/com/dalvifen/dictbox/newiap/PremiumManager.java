/*
 * Stand-in for the Play Billing client behind the premium upgrade: the store cannot be reached
 * here, so no purchase is ever found and the user is not premium.
 */
package com.dalvifen.dictbox.newiap;

import android.content.Context;

import androidx.lifecycle.LifecycleObserver;

public class PremiumManager implements LifecycleObserver {
    private boolean purchased;

    public PremiumManager(Context context) {
    }

    public boolean isPremium() {
        return purchased;
    }

    /** The screen's lifecycle would connect and disconnect the billing client; there is none here. */
    public LifecycleObserver getLifecycleObserver() {
        return this;
    }

    /** Turns the billing client on or off; with no client, nothing changes (still not premium). */
    public void setEnabled(boolean enabled) {
    }
}
