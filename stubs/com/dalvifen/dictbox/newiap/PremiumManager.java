/*
 * Stand-in for the Play Billing client behind the premium upgrade: the store cannot be reached
 * here, so no purchase is ever found and the user is not premium.
 */
package com.dalvifen.dictbox.newiap;

import android.content.Context;

public class PremiumManager {
    private boolean purchased;

    public PremiumManager(Context context) {
    }

    public boolean isPremium() {
        return purchased;
    }
}
