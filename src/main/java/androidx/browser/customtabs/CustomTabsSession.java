package androidx.browser.customtabs;

import android.content.ComponentName;
import android.os.IBinder;

/**
 * Created only by CustomTabsClient.newSession after y5 succeeds.
 */
public final class CustomTabsSession {
    private final Object lock = new Object();
    private final c.a.a.b_2 service;
    private final c.a.a.a_2 callback;
    private final ComponentName componentName;

    CustomTabsSession(c.a.a.b_2 service, c.a.a.a_2 callback, ComponentName componentName) {
        this.service = service;
        this.callback = callback;
        this.componentName = componentName;
    }

    /**
     * Returns the binder of the callback stub given at creation.
     */
    IBinder getBinder() {
        return this.callback.asBinder();
    }

    ComponentName getComponentName() {
        return componentName;
    }

}
