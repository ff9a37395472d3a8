/*
 * Holds one session's state: the service binder, the callback stub registered with it and the
 * service component. All fields are fixed at construction. The package-private getters expose the
 * callback binder, which identifies the session, and the component.
 */
package androidx.browser.customtabs;

import android.content.ComponentName;
import android.os.IBinder;

/**
 * Created only by CustomTabsClient.newSession after the service's newSession succeeds.
 */
public final class CustomTabsSession {
    private final Object lock = new Object();
    private final android.support.customtabs.ICustomTabsService service;
    private final android.support.customtabs.ICustomTabsCallback callback;
    private final ComponentName componentName;

    CustomTabsSession(android.support.customtabs.ICustomTabsService service, android.support.customtabs.ICustomTabsCallback callback, ComponentName componentName) {
        this.service = service;
        this.callback = callback;
        this.componentName = componentName;
    }

    IBinder getBinder() {
        return this.callback.asBinder();
    }

    ComponentName getComponentName() {
        return componentName;
    }

}
