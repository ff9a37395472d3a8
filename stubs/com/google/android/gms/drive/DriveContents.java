/* Stand-in for the Google Drive Android API's DriveContents: see Drive. */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.InputStream;
import java.io.OutputStream;

public interface DriveContents {
    InputStream getInputStream();

    OutputStream getOutputStream();

    void discard(GoogleApiClient client);
}
