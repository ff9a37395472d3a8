/*
 * Wraps a bound Custom Tabs service binder together with the component it came from.
 * bindCustomTabsService starts the binding. Once the connection delivers a client, newSession
 * registers an in-process callback stub with the service and returns a CustomTabsSession holding
 * the same service, stub and component. Remote failures become null or false rather than being
 * thrown.
 */
package androidx.browser.customtabs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

/**
 * The constructor is package-private, so callers outside the package get instances only from the
 * connection's onServiceConnected.
 */
public class CustomTabsClient {
    private final android.support.customtabs.ICustomTabsService service;
    private final ComponentName componentName;

    CustomTabsClient(android.support.customtabs.ICustomTabsService service, ComponentName componentName) {
        this.service = service;
        this.componentName = componentName;
    }

    /**
     * The package is pinned only when packageName is non-empty, so null or an empty string lets
     * the system resolve any provider of the action. The result is bindService's answer, and the
     * client itself arrives later through connection.onCustomTabsServiceConnected.
     * BIND_AUTO_CREATE creates the service if needed, and BIND_WAIVE_PRIORITY keeps this binding
     * from raising the service's process priority.
     */
    public static boolean bindCustomTabsService(Context context, String packageName, CustomTabsServiceConnection connection) {
        Intent intent = new Intent("android.support.customtabs.action.CustomTabsService");
        if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
    }

    public CustomTabsSession newSession(CustomTabsCallback callback) {
        // Each event is forwarded to the callback on the main thread
        android.support.customtabs.ICustomTabsCallback.Stub stub = new android.support.customtabs.ICustomTabsCallback.Stub() {
            // There is one handler per session, tied to the main looper, so each callback runs on
            // the UI thread whichever binder thread delivered the event.
            private Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void onNavigationEvent(int navigationEvent, Bundle extras) {
                final Bundle extras1 = extras;
                // With a null callback every event is dropped, but the stub is still registered
                // with the service.
                if (callback == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onNavigationEvent(navigationEvent, extras1);
                    }
                });
            }

            @Override
            public void extraCallback(String callbackName, Bundle args) throws RemoteException {
                final Bundle extras1 = args;
                if (callback == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.extraCallback(callbackName, extras1);
                    }
                });
            }

            @Override
            public void onPostMessage(String message, Bundle extras) throws RemoteException {
                final Bundle extras1 = extras;
                if (callback == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPostMessage(message, extras1);
                    }
                });
            }

            @Override
            public void onMessageChannelReady(Bundle extras) throws RemoteException {
                final Bundle extras1 = extras;
                if (callback == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onMessageChannelReady(extras1);
                    }
                });
            }

            @Override
            public void onRelationshipValidationResult(int relation, Uri requestedOrigin, boolean result, Bundle extras) throws RemoteException {
                final Uri origin2 = requestedOrigin;
                if (callback == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onRelationshipValidationResult(relation, origin2, result, extras);
                    }
                });
            }
        };
        // No session is returned when the service's newSession returns false or throws.
        try {
            // The stub's binder is what the service sees as the session, and the same stub is
            // stored in the session so getBinder returns it later.
            if (!service.newSession(stub)) {
                return null;
            }
        } catch (RemoteException ex) {
            return null;
        }
        return new CustomTabsSession(service, stub, componentName);
    }

    /**
     * Flags are passed through unchanged. A RemoteException, for example from a dead service,
     * yields false just like a refused warmup.
     */
    public boolean warmup(long flags) {
        try {
            return service.warmup(flags);
        } catch (RemoteException ex) {
            return false;
        }
    }
}
