/*
 * Keeps one process-wide Dropbox client built from an access token. initClient creates it only
 * when none exists, getClient returns it or throws, and reset drops it so the next initClient
 * builds a fresh one. requestor is read only while building, so changing it later has no effect
 * until after reset.
 */
package com.dalvifen.dictbox.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxHolder {

    @Nullable
    private static DbxClientV2 client;

    /** How the client reaches the Dropbox API; a test points it at a loopback server. */
    public static HttpRequestor requestor = new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient());

    public static DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }

    /**
     * While a client exists, a call with a different token is ignored; call reset first to switch
     * tokens.
     */
    public static void initClient(@NonNull String accessToken) {
        if (client == null) {
            DbxRequestConfig requestConfig =
                    DbxRequestConfig.newBuilder("Dict-Box")
                    .withHttpRequestor(requestor)
                    .build();

            client = new DbxClientV2(requestConfig, accessToken);
        }
    }

    public static boolean isInitialized() {
        return client != null;
    }

    public static void reset() {
        client = null;
    }

}
