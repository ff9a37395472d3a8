/* Stand-in for the Google Drive Android API's Metadata: see Drive. */
package com.google.android.gms.drive;

import java.util.Date;

public abstract class Metadata {
    public abstract String getTitle();

    public abstract DriveId getDriveId();

    public abstract boolean isFolder();

    public abstract boolean isTrashed();

    public abstract boolean isEditable();

    public abstract Date getModifiedDate();

    public abstract String getMimeType();
}
