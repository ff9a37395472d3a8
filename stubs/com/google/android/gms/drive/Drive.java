/*
 * Stand-in for the Google Drive Android API (play-services-drive), which no registry serves and
 * whose service has been shut down. A client that adds Drive.API fails to connect with
 * API_UNAVAILABLE, and every Drive call answers with a failed status, as an unreachable service
 * would.
 */
package com.google.android.gms.drive;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

public final class Drive {
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Drive.API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
                @Override
                public Api.Client buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, ConnectionCallbacks callbacks,
                        OnConnectionFailedListener listener) {
                    return new UnreachableClient(looper);
                }
            }, new Api.ClientKey<Api.Client>());

    public static final DriveApi DriveApi = new DriveApi() {
        public PendingResult<DriveApi.DriveContentsResult> newDriveContents(GoogleApiClient client) {
            return failed();
        }

        public PendingResult<Status> requestSync(GoogleApiClient client) {
            return PendingResults.immediatePendingResult(UNAVAILABLE);
        }

        public DriveFolder getRootFolder(GoogleApiClient client) {
            return new Resource(null);
        }
    };

    static final Status UNAVAILABLE =
            new Status(CommonStatusCodes.API_NOT_CONNECTED, "Google Drive is not available");

    private Drive() {
    }

    /** A pending result that is already complete with a failed status. */
    @SuppressWarnings("unchecked")
    static <R extends Result> PendingResult<R> failed() {
        return PendingResults.immediateFailedResult((R) new Failure(), null);
    }

    static final class Failure implements DriveApi.MetadataBufferResult, DriveApi.DriveContentsResult,
            DriveFolder.DriveFolderResult, DriveFolder.DriveFileResult {
        public Status getStatus() { return UNAVAILABLE; }
        public MetadataBuffer getMetadataBuffer() { return new MetadataBuffer(); }
        public void release() { }
        public DriveContents getDriveContents() { return null; }
        public DriveFolder getDriveFolder() { return null; }
        public DriveFile getDriveFile() { return null; }
    }

    /** A folder or file handle; every request on it fails. */
    static final class Resource implements DriveFolder, DriveFile {
        private final DriveId id;

        Resource(DriveId id) { this.id = id; }
        public DriveId getDriveId() { return id; }
        public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient c, com.google.android.gms.drive.query.Query q) { return failed(); }
        public PendingResult<DriveFolderResult> createFolder(GoogleApiClient c, MetadataChangeSet s) { return failed(); }
        public PendingResult<DriveFileResult> createFile(GoogleApiClient c, MetadataChangeSet s, DriveContents d) { return failed(); }
        public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient c, int mode, DownloadProgressListener l) { return failed(); }
    }

    /** The Drive service end of a GoogleApiClient: every connection attempt fails. */
    private static final class UnreachableClient implements Api.Client {
        private final Looper looper;

        UnreachableClient(Looper looper) { this.looper = looper; }

        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            new Handler(looper).post(new Runnable() {
                public void run() {
                    callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.API_UNAVAILABLE));
                }
            });
        }
        public void disconnect(String reason) { }
        public void disconnect() { }
        public boolean isConnected() { return false; }
        public boolean isConnecting() { return false; }
        public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) { }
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
}
