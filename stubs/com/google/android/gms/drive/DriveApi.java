/* Stand-in for the Google Drive Android API's DriveApi: see Drive. */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public interface DriveApi {
    PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client);

    PendingResult<Status> requestSync(GoogleApiClient client);

    DriveFolder getRootFolder(GoogleApiClient client);

    interface MetadataBufferResult extends Result {
        MetadataBuffer getMetadataBuffer();

        void release();
    }

    interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }
}
