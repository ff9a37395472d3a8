/*
 * Stand-in (shared by the Google Sign-In and Google Drive stand-ins): the client end of an API whose
 * work is done on the device itself, so a GoogleApiClient that adds it connects at once, with no
 * Google Play services to bind to.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

public final class LocalApiClient implements Api.Client {
    private final Looper looper;
    private final ConnectionCallbacks callbacks;
    private boolean connected;

    LocalApiClient(Looper looper, ConnectionCallbacks callbacks) {
        this.looper = looper;
        this.callbacks = callbacks;
    }

    /** An API named name whose client is a LocalApiClient. */
    public static <O extends Api.ApiOptions> Api<O> api(String name) {
        return new Api<>(name, new Api.AbstractClientBuilder<LocalApiClient, O>() {
            @Override
            public LocalApiClient buildClient(Context context, Looper looper, ClientSettings settings, O options,
                    ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
                return new LocalApiClient(looper, callbacks);
            }
        }, new Api.ClientKey<LocalApiClient>());
    }

    public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
        new Handler(looper).post(() -> {
            connected = true;
            callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS));
        });
    }

    public void disconnect(String reason) { connected = false; }
    public void disconnect() { connected = false; }
    public boolean isConnected() { return connected; }
    public boolean isConnecting() { return false; }

    /** Asked for once the binding is reported; there is no remote service, so it is ready at once. */
    public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {
        new Handler(looper).post(() -> callbacks.onConnected(null));
    }

    public boolean requiresSignIn() { return false; }
    public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { callbacks.onSignOutComplete(); }
    public boolean requiresAccount() { return false; }
    public boolean requiresGooglePlayServices() { return false; }
    public boolean providesSignIn() { return false; }
    public Intent getSignInIntent() { return null; }
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
    public IBinder getServiceBrokerBinder() { return null; }
    public Feature[] getRequiredFeatures() { return new Feature[0]; }
    public String getEndpointPackageName() { return "com.google.android.gms"; }
    public int getMinApkVersion() { return 0; }
    public Feature[] getAvailableFeatures() { return new Feature[0]; }
    public Set<Scope> getScopesForConnectionlessNonSignIn() { return Collections.emptySet(); }
    public String getLastDisconnectMessage() { return null; }
}
